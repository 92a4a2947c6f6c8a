/*
 * A horizontal playback bar: a seek bar that reports its position when the user lets go, a
 * pause/resume toggle and a stop button, each forwarding to optional callbacks. setMax and
 * setProgress post to the UI thread, so a player can call them from any thread, provided the
 * context is an Activity.
 */
package torsalor.up.media.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.FrameButton;

public class PlayBar extends LinearLayout {
	
	private final SeekBar seekBar;
	private final FrameButton pause;
	private final FrameButton stop;
	
	public PlayBar(final Context context, final Storage.IntRunnable onSeek, final Runnable onPause, final Runnable onResume, final Runnable onStop) {
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.TRANSPARENT);
		final int padding = Noza.scale(15);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		seekBar = new SeekBar(context);
		// Starts at a range of 0–100 until setMax changes it.
		seekBar.setMax(100);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar sb) {}
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
				// Only the release of a drag reports, so a seek fires once per gesture with the
				// final value.
				if (onSeek != null) onSeek.run(seekBar.getProgress());
			} 
		});
        addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        
        pause = new FrameButton(context, context.getString(R.string.pause), Color.WHITE, Color.BLACK, Noza.scale(5), new Runnable() { @Override public void run() {
			// The button's current label decides the state: while it reads the pause string, a
			// press pauses and changes the label; otherwise a press resumes.
			if (pause.getText().toString().equals(context.getString(R.string.pause))) {
				pause.setText(R.string.goahead);
				if (onPause != null) onPause.run();
			} else {
				pause.setText(R.string.pause);
				if (onResume != null) onResume.run();
			}
		}});
		pause.setTextSize(12);
		stop = new FrameButton(context, context.getString(R.string.stop), Color.WHITE, Color.BLACK, Noza.scale(5), new Runnable() { @Override public void run() {
			if (onStop != null) onStop.run();
		}});
		stop.setTextSize(12);
		addView(new Blank(context, padding, padding, 0));
		addView(pause, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(48)));
		addView(stop, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(48)));
	}
	
	public void setMax(final int max) {
		((Activity) getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			// Any exception from the seek bar is swallowed, so a late update after the view has
			// gone does nothing.
			try{ seekBar.setMax(max); }catch(Exception e){}
		}});
	}
	
	public void setProgress(final int progress) {
		((Activity) getContext()).runOnUiThread(new Runnable() { @Override public void run() {
			try{ seekBar.setProgress(progress); }catch(Exception e){}
		}});
	}
	
	public void restore() {
		// Resets only the label, without calling onResume, so the next press is treated as a
		// pause.
		pause.setText(R.string.pause);
	}

}
