/*
 * Builds the top bar of the alarm screen: the alarm's icon, its source shown as name and optional
 * time, and a looping voice animation with a seconds counter. The caller drives the bar through
 * startAnimation, stopAnimation and setProgress. setProgress posts its update through
 * runOnUiThread, so it may be called from any thread, provided the layout's context is an
 * Activity.
 */
package torsalor.up.util.alarm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.DrawableVoice;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class AlarmRunnerHeader extends LinearLayout {
	
	/**
	 * Kept for the inner PlayProgress views and for the Activity cast in setProgress.
	 */
	private final Context context;
	private final PlayProgress playProgress;
		
	public AlarmRunnerHeader(UpLayout upLayout, Alarm alarm) {
		super(upLayout.context);
		// The context must be assigned before PlayProgress is built, because that inner class
		// creates its views from this field.
		context = upLayout.context;
		
		final ImageButton icon = new ImageButton(upLayout.context, R.drawable.icon, null);
		playProgress = new PlayProgress();
		
		final CnTextView name = new CnTextView(upLayout.context);
		name.setTextColor(Color.WHITE);
		name.setBackgroundColor(Color.TRANSPARENT);
		name.setTextSize(16);
		name.setBold(true);
		
		final CnTextView time = new CnTextView(upLayout.context);
		time.setTextColor(Color.WHITE);
		time.setBackgroundColor(Color.TRANSPARENT);
		time.setTextSize(15);
		time.setBold(true);
		
		final LinearLayout body = new LinearLayout(context);
		body.setBackgroundColor(Color.TRANSPARENT);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
		body.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		body.addView(time, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		this.setOrientation(HORIZONTAL);
		this.setBackgroundColor(Skin.TRANSPARENT_DARK);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
		this.addView(icon, UpLayout.scale(72), UpLayout.scale(72));
		// Weight 1 gives the text column all width left between the fixed 72-unit icon and the
		// progress block.
		this.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		this.addView(playProgress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// A source of the form "name>>>time" is shown on two lines.
		String source = alarm.getShownSource(upLayout.user);
		if (source.contains(">>>")) {
			// The -1 limit keeps trailing empty parts, so "Alarm>>>" still yields parts[1] as "".
			// With "a>>>b>>>c", only "a" and "b" are shown.
			String[] parts = source.split(">>>", -1);
			name.setText(parts[0]);
			time.setText(parts[1]);
		} else {
			name.setText(source);
			time.setVisibility(View.GONE);
		}
		// The icon is set after the layout is built, using the user's data to pick the image.
		alarm.setIcon(icon, upLayout.user);
	}
	
	public void startAnimation() {
		playProgress.animation.start();
	}
	
	public void stopAnimation() {
		playProgress.animation.stop();
	}
	
	/**
	 * Truncates milliseconds to whole seconds, e.g. 12,345 shows "12'". The text is set on the UI
	 * thread through the Activity.
	 */
	public void setProgress(final long millis) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playProgress.progress.setText((millis / 1000) + "'");
			}
		});
	}
	
	/**
	 * Inner, not static, because it builds its views from the outer context.
	 */
	private class PlayProgress extends LinearLayout {
		final AnimationDrawable animation;
		final CnTextView progress;
		public PlayProgress() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER);
			
			animation = new DrawableVoice(context);
			// Looping keeps the animation running until stopAnimation is called.
			animation.setOneShot(false);
			final ImageView icon = new ImageView(context);
			icon.setImageDrawable(animation);
			
			progress = new CnTextView(context);
			progress.setTextColor(Color.WHITE);
			progress.setBackgroundColor(Color.TRANSPARENT);			
			progress.setTextSize(10);
			progress.setSingleLine();
			progress.setBold(true);
			
			this.addView(icon, UpLayout.scale(72), UpLayout.scale(45));
			this.addView(progress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}		
	}

}
