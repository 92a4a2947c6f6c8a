/*
 * A status row that shows one of three states (spinner, success icon or failure icon) beside an
 * HTML message. setRunning, setSucceed and setFailed each switch the visible icon inside
 * runOnUiThread, so they can be called from a worker thread provided the context is an Activity.
 * setSucceed and setFailed can arm a click action. A tap runs that action, on a new thread if
 * requested, and then puts the row back into the running state with the last running title.
 */
package torsalor.up.standard.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;

public class LineProgress extends LinearLayout {
	
	public final ProgressBar progress;
	public final ImageView succeed;
	public final ImageView failed;
	public final CnTextView text;
	
	public LineProgress(Context context) {
		super(context);
		
		final int scaledPadding = Noza.scale(15);
		final int preferredHeight = Noza.scale(56);
		final int preferredIconSize = Noza.scale(48);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setPadding(scaledPadding, scaledPadding, scaledPadding, scaledPadding);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		progress = new ProgressBar(context);
		this.addView(progress, new LinearLayout.LayoutParams(preferredHeight, preferredHeight));
		
		succeed = new ImageView(context);
		succeed.setImageResource(R.drawable.sign_ok);
		succeed.setVisibility(View.GONE);
		this.addView(succeed, new LinearLayout.LayoutParams(preferredIconSize, preferredIconSize));
		
		failed = new ImageView(context);
		failed.setImageResource(R.drawable.sign_attention);
		failed.setVisibility(View.GONE);
		this.addView(failed, new LinearLayout.LayoutParams(preferredIconSize, preferredIconSize));
		
		text = new CnTextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.LEFT);
		text.setTextSize(14);
		text.setTextColor(Skin.COLOR);
		text.setPadding(Noza.scale(10), 0, 0, 0);
		
		this.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Tapping runs the armed action and then calls setRunning, which disarms it, so each
		// action fires at most once per setSucceed or setFailed call. mRunningTitle is passed back
		// in, so the last running message is shown again.
		this.setOnTouchListener(new TouchListener(this, new Runnable() {
			@Override
			public void run() {
				if (mClickRunnable != null) {
					if (mNewThread) {
						new Thread(mClickRunnable).start();
					} else {
						mClickRunnable.run();
					}
					setRunning(mRunningTitle);
				}
			}
		}, null));
	}
	
	/**
	 * These fields are set by the state methods and read by the tap handler.
	 */
	private String mRunningTitle = null;
	private Runnable mClickRunnable = null;
	private boolean mNewThread = false;
	
	@SuppressWarnings("deprecation")
	public void setRunning(final String title) {
		mRunningTitle = title;
		// Entering the running state disarms any click action, so taps during work do nothing.
		mClickRunnable = null;
		mNewThread = false;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.GONE);
				if (mRunningTitle != null) {
					text.setText(Html.fromHtml(mRunningTitle));
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public void setSucceed(final String title, final Runnable clickRunnable, final boolean newThread) {
		mClickRunnable = clickRunnable;
		mNewThread = newThread;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.VISIBLE);
				failed.setVisibility(View.GONE);
				// A null title keeps the current message text; setFailed follows the same rule.
				if (title != null) {
					text.setText(Html.fromHtml(title));
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public void setFailed(final String title, final Runnable clickRunnable, final boolean newThread) {
		mClickRunnable = clickRunnable;
		mNewThread = newThread;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.VISIBLE);
				if (title != null) {
					text.setText(Html.fromHtml(title));
				}
			}
		});
	}
	
	/**
	 * Both visibility changes go through runOnUiThread so they can be called off the UI thread.
	 * The context must be an Activity, or the cast throws.
	 */
	public void show() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hide() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}
	
}
