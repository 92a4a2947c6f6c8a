/*
 * Shows a centred, dimmed confirm dialog for quitting the app, with a checkbox to clear caches
 * first. Confirming without the box ticked reports the process kill to MobclickAgent and calls
 * System.exit(0) right away. With it ticked, a progress indicator is shown, a background thread
 * deletes the user's cache directory and then the app's cache directory, and back on the UI thread
 * it hides the progress and exits the same way. Declining only dismisses the dialog.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.layout.CnTextView;

public class QuitDialog extends Dialog {
	
	/**
	 * The dialog shows itself from the constructor, so creating it is enough to display it.
	 */
	public QuitDialog(final NozaLayout upLayout) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		final Context context = upLayout.getContext();
		
		// Cache clearing is opt-in: the box starts unticked.
		final CheckLine check = new CheckLine(context, R.string.settings_clearcache, false);
		check.setPadding(Noza.scale(30), 0, Noza.scale(30), Noza.scale(15));
		
		final CnTextView messageView = new CnTextView(context);
		messageView.setPadding(Noza.scale(30), Noza.scale(35), Noza.scale(30), Noza.scale(5));
		messageView.setGravity(Gravity.TOP | Gravity.LEFT);
		messageView.setTextColor(Skin.COLOR);
		messageView.setTextSize(16);
		messageView.setLineSpacing(0, 1.25f);
	    messageView.setMinimumWidth(Noza.scale(240));
	    messageView.setText(R.string.cfm_quitapp);
	    
	    final Confirm.DialogYesNo yesno = new Confirm.DialogYesNo(context, new Runnable(){
			@Override
			public void run() {
				if (!check.checkbox.isChecked()){
					MobclickAgent.onKillProcess(context);
					System.exit(0);
				} else{
				    Progress.show(context, context.getString(R.string.hint_clearcache));
				    // Deleting runs off the UI thread, so the progress indicator can stay on
				    // screen while the files are removed.
				    new Thread(){
		    			@Override
		    			public void run() {
		    				try{
		    					// Each deletion has its own try, so a failure on the user cache
		    					// still lets the app cache be cleared and the exit still happens.
		    					Storage.removeFiles(Storage.getCacheDir(upLayout.user.id));
		    				} catch (Exception e) {}
		    				try{
		    					Storage.removeFiles("file://" + context.getCacheDir().getAbsolutePath());
		    				} catch (Exception e) {}
		    				System.gc();
		    				((Activity)context).runOnUiThread(new Runnable(){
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
	    }, new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
	    }, true);
	    
	    
	    final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(yesno, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		final Window window = getWindow();
		// Android requires requestFeature to come before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		show();
		// The size and animation are applied after show(), once the window is set up. For example,
		// if the layout is 1080 wide and Noza.scale(120) gives 180, the dialog is 900 wide.
		final WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		params.windowAnimations = android.R.style.Animation_Dialog;
		params.width = upLayout.getWidth() - Noza.scale(120);
   		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
   		params.dimAmount = 0.5f;
   		window.setAttributes(params);
	}
	
	/**
	 * A horizontal row with a checkbox and a text label; callers read its state through the public
	 * checkbox field.
	 */
	public class CheckLine extends LinearLayout {
		public final CheckBox checkbox;
		public CheckLine(final Context context, final int TextId, final boolean defaultChecked) {
			super(context);
			checkbox = new CheckBox(context);
			checkbox.setChecked(defaultChecked);
			final CnTextView checkboxHint = new CnTextView(context);
			checkboxHint.setPadding(Noza.scale(8), 0, 0, 0);
			checkboxHint.setTextSize(16);
			checkboxHint.setTextColor(Skin.COLOR);
			checkboxHint.setText(TextId);
			// Tapping the label toggles the checkbox too
			checkboxHint.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					checkbox.setChecked(!checkbox.isChecked());
				}
			});
			this.setOrientation(CheckLine.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(checkbox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.addView(checkboxHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}
}
