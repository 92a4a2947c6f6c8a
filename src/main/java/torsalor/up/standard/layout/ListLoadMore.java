/*
 * A list footer swaps between a "read more" button and a progress line. The button runs the given
 * load action, and callers then switch states with showProgress, hideProgress or showError. Each
 * switch is posted to the UI thread, so they may be called from background work, but the context
 * must be an Activity.
 */
package torsalor.up.standard.layout;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;

public class ListLoadMore extends LinearLayout {

	private final Runnable runnable;
	private final FrameButton button;
	private final LineProgress progress;
	
	/**
	 * A null runnable is allowed; the button then does nothing when pressed.
	 */
	public ListLoadMore(Context context, final Runnable runnable) {
		super(context);
		this.runnable = runnable;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Skin.BG);
		final int fp = Noza.scale(15);
		setPadding(fp, fp, fp, fp);
		
		progress = new LineProgress(context);
		progress.setRunning(context.getString(R.string.waiting_refresh));
		// The progress line starts hidden, so only the button shows until a load begins.
		progress.setVisibility(View.GONE);
		addView(progress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		button = new FrameButton(context, context.getString(R.string.readmore), Skin.COLOR_DARK, Skin.BG, 0.5F, new Runnable() {
			@Override
			public void run() {
				if (runnable != null) runnable.run();
			}});
		addView(button, new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(56)));
	}
	
	public void showProgress() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setVisibility(View.GONE);
				// Resets the running text each time, replacing any earlier failure message set by
				// showError.
				progress.setRunning(getContext().getString(R.string.waiting_refresh));
				progress.setVisibility(View.VISIBLE);
			}});
	}
	
	public void hideProgress() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
			}});
	}
	
	public void showError(final String error) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setVisibility(View.GONE);
				// Hands the same load action to the failed progress view, so the error state is
				// tied to reloading from here.
				progress.setFailed(error, runnable, true);
				progress.setVisibility(View.VISIBLE);
			}});
	}
	
}
