/*
 * A status row showing one of three icons (spinner, success mark or failure mark) beside an
 * HTML-formatted label. setRunning, setSucceed and setFailed store their state on the caller's
 * thread and post the icon change to the UI thread, so worker threads may call them. The context
 * must be an Activity. After a success or failure, a tap runs the stored action, either inline or
 * on a new thread, but first switches the row back to running so one result arms its action once.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.Progress;

public class LineProgress extends LinearLayout {
	
	public final Progress.MyProgress progress;
	public final CnTextView text;
	public final ImageView succeed;
	public final ImageView failed;
	/**
	 * Remembered so a tap can return to the last running label.
	 */
	private String mRunningTitle = null;
	/**
	 * Null while running, which makes taps do nothing until setSucceed or setFailed arms an
	 * action.
	 */
	private Runnable mClickRunnable = null;
	private boolean mNewThread = false;
	
	public LineProgress(Context context) {
		super(context);
		
		int margin = UpLayout.scale(15);
		int iconSize = UpLayout.scale(48);
		this.setOrientation(HORIZONTAL);
		this.setPadding(margin, margin, margin, margin);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		progress = new Progress.MyProgress(context);
		this.addView(progress, new LinearLayout.LayoutParams(iconSize, iconSize));
		
		succeed = new ImageView(context);
		succeed.setImageResource(R.drawable.sign_ok);
		succeed.setVisibility(View.GONE);
		this.addView(succeed, new LinearLayout.LayoutParams(iconSize, iconSize));
		
		failed = new ImageView(context);
		failed.setImageResource(R.drawable.sign_attention);
		failed.setVisibility(View.GONE);
		this.addView(failed, new LinearLayout.LayoutParams(iconSize, iconSize));
		
		text = new CnTextView(context);
		text.setBackgroundColor(Color.TRANSPARENT);
		text.setGravity(Gravity.LEFT);
		text.setTextSize(14);
		text.setTextColor(Skin.COLOR);
		text.setPadding(UpLayout.scale(10), 0, 0, 0);
		this.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		this.setOnTouchListener(new TouchListener(this, new Runnable() {
			@Override
			public void run() {
				if (mClickRunnable != null) {
					// Copied first because setRunning clears both fields.
					Runnable action = mClickRunnable;
					boolean newThread = mNewThread;
					// Before the action starts, the row goes back to running under the last running
					// title, so a second tap cannot repeat it.
					setRunning(mRunningTitle);
					if (newThread) {
						// On a new thread the action must report back through setSucceed or
						// setFailed, which post their UI changes themselves.
						new Thread(action).start();
					} else {
						action.run();
					}
				}
			}
		}, null));
	}
	
	/**
	 * A null title keeps the current label text. The posted runnable reads mRunningTitle when it
	 * runs, so a later setRunning call wins.
	 */
	public void setRunning(final String title) {
		mRunningTitle = title;
		mClickRunnable = null;
		mNewThread = false;
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.VISIBLE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.GONE);
				if (mRunningTitle != null) text.setText(Html.fromHtml(mRunningTitle));
			}
		});
	}
	
	/**
	 * A null title keeps the current label, and a null clickRunnable leaves the row inert on tap.
	 */
	public void setSucceed(final String title, Runnable clickRunnable, boolean newThread) {
		mClickRunnable = clickRunnable;
		mNewThread = newThread;
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.VISIBLE);
				failed.setVisibility(View.GONE);
				if (title != null) text.setText(Html.fromHtml(title));
			}
		});
	}
	
	/**
	 * Mirrors setSucceed but shows the failure mark; the stored action can serve as a retry.
	 */
	public void setFailed(final String title, Runnable clickRunnable, boolean newThread) {
		mClickRunnable = clickRunnable;
		mNewThread = newThread;
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.GONE);
				succeed.setVisibility(View.GONE);
				failed.setVisibility(View.VISIBLE);
				if (title != null) text.setText(Html.fromHtml(title));
			}
		});
	}
	
	/**
	 * show and hide post the visibility change so background threads can call them.
	 */
	public void show() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hide() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		});
	}
	
}
