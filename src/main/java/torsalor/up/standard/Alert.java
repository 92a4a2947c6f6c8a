/*
 * Shows a message dialog with one button, and short toasts, with all UI work done on the UI
 * thread. The public alert overloads resolve string resources and then post the work to the UI
 * thread by casting the context to an Activity. The private constructor then builds, shows and
 * sizes the dialog. The message is parsed as HTML. The OK button bar comes from
 * Confirm.DialogYesNo, and it dismisses the dialog before running the optional callback.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import torsalor.noza.Noza;
import torsalor.up.standard.layout.CnTextView;

public class Alert extends Dialog {
	public static void alert(final Context context,final int msgRes) {
		Alert.alert(context,msgRes,null);
	}
	public static void alert(final Context context,final String msg) {
		Alert.alert(context,msg,null);
	}
	public static void alert(final Context context,final int msgRes,final Runnable yesRunnable) {
		Alert.alert(context,context.getString(msgRes),yesRunnable);
	}
	/**
	 * The context must be an Activity, because any other Context makes this cast throw a
	 * ClassCastException.
	 */
	public static void alert(final Context context,final String msg,final Runnable yesRunnable) {
		((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The constructor shows the dialog itself, so the new object does not need to be
				// kept.
				new Alert(context,msg,yesRunnable);
			}
		});
	}
	private Alert(final Context context,final String msg,final Runnable yesRunnable) {
		super(context, android.R.style.Theme_Panel);
		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setBackgroundColor(Color.WHITE);
		final CnTextView msgView = new CnTextView(context);
		msgView.setPadding(Noza.scale(30), Noza.scale(30), Noza.scale(30), Noza.scale(25));
		msgView.setGravity(Gravity.LEFT|Gravity.TOP);
		msgView.setTextColor(Skin.COLOR);
		msgView.setTextSize(16);
		msgView.setLineSpacing(0, (float)1.25);
		msgView.setMinimumWidth(Noza.scale(240));
		msgView.setMaxHeight(Noza.screenHeight *3 / 4);
		msgView.setText(Html.fromHtml(msg));
		mLinearLayout.addView(msgView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// With showNo set to false the bar shows only the OK button, and its no-action is null.
		final Confirm.DialogYesNo dialogYesNo = new Confirm.DialogYesNo(context,new Runnable(){
			@Override
			public void run() {
				Alert.this.dismiss();
				if (yesRunnable!=null) yesRunnable.run();
			}
		},null,false);
		mLinearLayout.addView(dialogYesNo);			
		Window mWindow = this.getWindow();
		// requestFeature has to be called before setContentView, because Android rejects it once
		// content is set.
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// If a callback is given, the back key cannot close the dialog, so the user has to press
		// OK and the callback always runs. If there is no callback, back simply dismisses it.
		this.setCancelable(yesRunnable!=null?false:true);
		this.setContentView(mLinearLayout);
		// The window attributes are changed after show(). The width is the screen width minus
		// Confirm.DIALOG_WIDTH_MINUS; for example, a 1080 px screen with a margin of 360 px gives
		// a 720 px dialog.
		this.show();
		WindowManager.LayoutParams p = mWindow.getAttributes();
		p.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		p.windowAnimations = android.R.style.Animation_Dialog;
		p.gravity = Gravity.CENTER;
		p.width = Noza.screenWidth - Confirm.DIALOG_WIDTH_MINUS;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.dimAmount=0.5f;
		mWindow.setAttributes(p);
	}
	/**
	 * A Toast has to be created on a thread that has a Looper, so it is also posted to the UI
	 * thread.
	 */
	public static void toast(final Context context,final String msg) {
		((Activity)context).runOnUiThread(new Runnable(){
	    	@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	    	}
		});
	}
	public static void toast(final Context context,final int msgRes) {
		((Activity)context).runOnUiThread(new Runnable(){
	    	@Override
			public void run() {
				Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
	    	}
	    });
	}
}
