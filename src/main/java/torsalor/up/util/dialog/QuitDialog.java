/*
 * Builds and immediately shows a centered quit prompt with a message, a clear-cache checkbox row
 * and yes/no buttons. On yes with the box unchecked, the process exits at once. With it checked,
 * the dialog shows a progress hint and deletes the user's cache directory and the app cache
 * directory on a background thread. It then clears the user and returns to the UI thread to hide
 * the hint and exit. The nested row keeps its state in a public flag that the yes callback reads
 * when pressed; no only dismisses.
 */
package torsalor.up.util.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class QuitDialog extends Dialog {
	
	public QuitDialog(final UpLayout upLayout) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		final Context context = upLayout.getContext();
		// The row starts unchecked, so the default quit path skips cache clearing.
		final CheckLine check = new CheckLine(context, R.string.settings_clearcache, false);
		check.setPadding(UpLayout.scale(30), 0, UpLayout.scale(30), UpLayout.scale(15));
		final CnTextView messageView = new CnTextView(context);
		messageView.setPadding(UpLayout.scale(30), UpLayout.scale(35), UpLayout.scale(30), UpLayout.scale(5));
		messageView.setGravity(Gravity.TOP | Gravity.LEFT);
		messageView.setTextColor(Skin.COLOR);
		messageView.setTextSize(16);
		messageView.setLineSpacing(0, 1.25f);
		messageView.setMinimumWidth(UpLayout.scale(240));
		messageView.setText(R.string.cfm_quitapp);
		// The yes runnable reads check.isChecked at press time, so toggles made after construction
		// decide which branch runs.
		final Confirm.DialogYesNo yesno = new Confirm.DialogYesNo(context, new Runnable() {
			@Override
			public void run() {
				if (!check.isChecked) {
					// The analytics agent is told about the kill before System.exit(0) ends the
					// process.
					MobclickAgent.onKillProcess(context);
					System.exit(0);
				} else {
					Progress.show(context, context.getString(R.string.hint_clearcache));
					// Deletion runs off the UI thread so the progress hint can be drawn while
					// files are removed.
					new Thread() {
						@Override
						public void run() {
							// Each removal has its own try, so a failure in the first still lets
							// the second run, and neither stops the exit below.
							try {Utils.removeFiles(Utils.getCacheDir(upLayout.user.id));} catch (Exception e) {}
							try {Utils.removeFiles("file://" + context.getCacheDir().getAbsolutePath());} catch (Exception e) {}
							upLayout.user.clear();
							System.gc();
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Progress.hide(context);
									MobclickAgent.onKillProcess(context);
									System.exit(0);
								}
							});
						}
					}.start();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Declining only closes the dialog; the app keeps running.
				QuitDialog.this.dismiss();
			}
		}, true);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(messageView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(check, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(yesno, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		final Window window = getWindow();
		// requestFeature must come before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(layout);
		// Shown from the constructor, so callers only need to construct it.
		this.show();
		// Attributes are adjusted after show(). The width is the host width minus scale(120): for
		// example, a 1080-wide host with scale(120) = 180 gives 900.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.gravity = Gravity.CENTER;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.width = upLayout.getWidth() - UpLayout.scale(120);
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.dimAmount = 0.5f;
		window.setAttributes(attr);
	}

	/**
	 * Horizontal row where both the image button and the label flip the same flag and swap the
	 * check drawable to match.
	 */
	public static class CheckLine extends LinearLayout {
		
		/**
		 * Public and mutable; QuitDialog reads it directly when the user confirms.
		 */
		public boolean isChecked = false;
		public final ImageButton checkbox;
		public final CnTextView checkboxHint;
		
		public CheckLine(Context context, int text, boolean checked) {
			super(context);
			// The starting state picks the first drawable, so the image agrees with the flag
			// before any tap.
			this.isChecked = checked;
			checkbox = new ImageButton(context, 
					this.isChecked ? R.drawable.check_on : R.drawable.check_off, 
					new Runnable() {
				@Override
				public void run() {
					isChecked = !isChecked;
					checkbox.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
				}
			});
			checkboxHint = new CnTextView(context);
			checkboxHint.setPadding(UpLayout.scale(8), 0, 0, 0);
			checkboxHint.setTextSize(16);
			checkboxHint.setTextColor(Skin.COLOR);
			checkboxHint.setText(text);
			// The label toggles too, so tapping the text works like tapping the box.
			checkboxHint.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					isChecked = !isChecked;
					checkbox.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
				}
			});
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			addView(checkbox, new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT));
			addView(checkboxHint, new LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT));
		}
		
	}

}
