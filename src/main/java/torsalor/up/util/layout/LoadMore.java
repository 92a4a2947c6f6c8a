/*
 * A footer that swaps between a "read more" FrameButton and a LineProgress bar. showProgress,
 * hideProgress and showError each post their view changes with runOnUiThread, so a loader on
 * another thread may call them. This requires the view's context to be an Activity, because the
 * cast throws ClassCastException otherwise.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class LoadMore extends LinearLayout {
	
	private final Runnable runnable;
	private final FrameButton button;
	public final LineProgress progress;
	
	public LoadMore(Context context, final Runnable runnable) {
		super(context);
		this.runnable = runnable;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Skin.BG);
		final int padding = UpLayout.scale(15);
		setPadding(padding,padding,padding,padding);
		progress = new LineProgress(context);
		// The bar is prepared in its running state but hidden until showProgress.
		progress.setRunning(context.getString(R.string.waiting_refresh));
		progress.setVisibility(View.GONE);
		this.addView(progress,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		button = new FrameButton(
				context,
				context.getString(R.string.readmore),
				Skin.COLOR_DARK,Skin.BG,
				0.5f,new Runnable() {
			@Override
			public void run() {
				// A LoadMore built with a null runnable still shows the button, but tapping it
				// does nothing.
				if (runnable!=null) runnable.run();
			}
		});
		this.addView(button,new LinearLayout.LayoutParams(
				UpLayout.scale(150),
				UpLayout.scale(56)));
	}
	
	public void showProgress() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setVisibility(View.GONE);
				// setRunning is repeated because showError may have left the bar in its failed
				// state.
				progress.setRunning(getContext().getString(R.string.waiting_refresh));
				progress.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hideProgress() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void showError(final String error) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setVisibility(View.GONE);
				// Passes the error message together with the same load runnable the button uses.
				progress.setFailed(error,runnable,true);
				progress.setVisibility(View.VISIBLE);
			}
		});
	}
	
}
