/*
 * Shows a single full-screen, blocking spinner with an HTML message over the current activity, and
 * removes it on request. The static show and hide methods post their work to the activity's UI
 * thread and share the one cached instance. They swallow every Exception and Error, so callers
 * never see a failure. show builds a new instance only when none is cached or the cached one
 * belongs to another activity. It then calls start to set the message, the cancel behaviour and
 * the window size.
 */
package torsalor.up.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnTextView;

public class Progress extends Dialog {

	public static final int DIALOG = 0;
	public static final int NONE = 1;
	public static final int PULLDOWN = 2;
	public static final int LOADMORE = 3;

	/**
	 * There is at most one instance. Repeated show calls from the same activity reuse it until
	 * hide clears it; a show from another activity replaces it.
	 */
	private static Progress mProgressDialog = null;
	CnTextView progressMessage;

	/**
	 * A context that is not an Activity makes this call do nothing, since runOnUiThread is reached
	 * only through an Activity.
	 */
	public static void show(final Context context, final String message,
			final Runnable cancelRunnable) {
		try {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						try {
							// A dialog owned by another activity is dismissed and dropped so the
							// new one attaches to this activity. A failed dismiss is ignored
							// because the reference is cleared anyway.
							if (mProgressDialog != null
									&& mProgressDialog.getOwnerActivity() != context) {
								try {
									mProgressDialog.dismiss();
								} catch (Exception e) {
								}
								mProgressDialog = null;
							}
							if (mProgressDialog == null) {
								mProgressDialog = new Progress(context);
								mProgressDialog.setOwnerActivity((Activity) context);
							}
							mProgressDialog.start(message, cancelRunnable);
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	public static void show(final Context context, final String message) {
		show(context, message, null);
	}

	/**
	 * Dismisses whichever instance is cached, whatever activity owns it; the context only supplies
	 * the UI thread.
	 */
	public static void hide(final Context context) {
		try {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the view tree once per instance: a translucent frame centring an inner panel that
	 * holds the spinner and the message. The dialog starts non-cancelable, and start adjusts this
	 * on each call.
	 */
	private Progress(Context context) {
		super(context, android.R.style.Theme_Panel);
		
		final int pPadding=UpLayout.scale(30);
		
		final LinearLayout frame = new LinearLayout(context);
		frame.setBackgroundColor(Skin.TRANSPARENT_LIGHT);
		frame.setGravity(Gravity.CENTER);
		frame.setPadding(pPadding, pPadding, pPadding, pPadding);
		
		LinearLayout progressInner = new LinearLayout(context);
		progressInner.setOrientation(LinearLayout.VERTICAL);
		progressInner.setBackgroundResource(R.drawable.bg_dialog);
		progressInner.setGravity(Gravity.CENTER);
		progressInner.setPadding(pPadding, pPadding, pPadding, pPadding);
		
		MyProgress progress = new MyProgress(context);
		int progressSize = UpLayout.scale(54);
		progressInner.addView(progress, new LinearLayout.LayoutParams(
				progressSize, progressSize));
		progressMessage = new CnTextView(context);
		progressMessage.setPadding(0, UpLayout.scale(15), 0, 0);
		progressMessage.setGravity(Gravity.CENTER);
		progressMessage.setTextColor(Color.WHITE);
		progressMessage.setTextSize(14);
		progressMessage.setMaxWidth(UpLayout.scale(240));
		progressMessage.setBackgroundColor(Color.TRANSPARENT);
		progressInner.addView(progressMessage,
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
		
		frame.addView(progressInner,new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		frame.setFocusable(false);
		final Window window = getWindow();
		// requestFeature has to run before setContentView below, as Android requires for window
		// features.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(frame);

		setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes only the search key. Other keys, including back, get
				// normal dialog handling, which cancels only when start made the dialog
				// cancelable.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	private void start(final String message, final Runnable cancelRunnable) {
		progressMessage.setText(Html.fromHtml(message));
		if (cancelRunnable == null) {
			setCancelable(false);
		} else {
			setCancelable(true);
			setCanceledOnTouchOutside(false);
			// On a reused instance this replaces the listener. When cancelRunnable is null the old
			// listener stays, but setCancelable(false) keeps the back key from triggering it.
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelRunnable.run();
				}
			});
		}
		show();
		// These attributes are set on every start, after show. They stretch the window to the full
		// screen so the translucent frame covers it with the panel centred.
		final Window window = getWindow();
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.CENTER;
		attr.width = LayoutParams.MATCH_PARENT;
		attr.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
	}

	/**
	 * Spinner whose indeterminate animation comes from the app's progress drawable.
	 */
	public static class MyProgress extends ProgressBar {
		public MyProgress(Context context) {
			super(context);
			setIndeterminateDrawable(Drawables.getDrawable(context,
					R.drawable.xml_progress));
		}
	}
}
