/*
 * Shows a confirmation dialog with two buttons, and provides the DialogYesNo button bar that Alert
 * also uses. The public confirm overloads fill in a resource message and the platform OK and
 * Cancel labels, then all lead to one method. That method posts construction of the dialog to the
 * UI thread and reports any failure as a toast. The constructor builds the same layout as Alert,
 * and each button dismisses the dialog before running its own callback. Whether back or an outside
 * touch can close the dialog depends on alwaysCancelable and on whether a no-callback was given.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.TextButton;

public class Confirm extends Dialog {
	/**
	 * This is evaluated once, when the class is initialised, so it holds whatever Noza.scale
	 * returned at that moment. Alert uses it as well.
	 */
	public static final int DIALOG_WIDTH_MINUS = Noza.scale(120);

	public static void confirm(final Context context,final int msgRes,final Runnable yesRunnable,final Runnable noRunnable) {
		Confirm.confirm(context,context.getString(msgRes),yesRunnable,noRunnable);
	}
	public static void confirm(final Context context,final String msg,final Runnable yesRunnable,final Runnable noRunnable) {
		Confirm.confirm(context,msg,context.getString(android.R.string.ok),yesRunnable,context.getString(android.R.string.cancel),noRunnable);
	}
	public static void confirm(final Context context,final String msg,final String yesButton,final Runnable yesRunnable,final String noButton,final Runnable noRunnable) {
		Confirm.confirm(context,msg,yesButton,yesRunnable,noButton,noRunnable,false);
	}
	/**
	 * runOnUiThread runs the action at once when called on the UI thread. In that case failures
	 * inside the constructor land in these catch blocks. When called from another thread, only the
	 * cast and the posting are covered.
	 */
	public static void confirm(final Context context,final String msg,final String yesButton,final Runnable yesRunnable,final String noButton,final Runnable noRunnable,final boolean alwaysCancelable) {
		try {
			((Activity)context).runOnUiThread(new Runnable(){
		    	@Override
				public void run() {
					new Confirm(context,msg,yesButton,yesRunnable,noButton,noRunnable,alwaysCancelable);
		    	}
			});
		} catch (final Error ex) {
			Alert.toast(context, ex.getLocalizedMessage());
		} catch (final Exception ex) {
			Alert.toast(context, ex.getLocalizedMessage());
		}
	}
	private Confirm(final Context context,final String msg,final String yesButton,final Runnable yesRunnable,final String noButton,final Runnable noRunnable,final boolean alwaysCancelable) {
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
		msgView.setMaxHeight(Noza.screenHeight * 3 / 4);
		msgView.setText(Html.fromHtml(msg));
		mLinearLayout.addView(msgView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		final DialogYesNo dialogYesNo = new DialogYesNo(context,yesButton,new Runnable(){
			@Override
			public void run() {
				Confirm.this.dismiss();
				if (yesRunnable!=null) yesRunnable.run();
			}
		}, noButton, new Runnable(){
			@Override
			public void run() {
				Confirm.this.dismiss();
				if (noRunnable!=null) noRunnable.run();
			}
		},true);
		mLinearLayout.addView(dialogYesNo);			
		Window mWindow = this.getWindow();
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// When alwaysCancelable is true, back and an outside touch both close the dialog.
		// Otherwise they close it only when noRunnable is null. Cancelling runs neither callback,
		// so a given no-callback cannot be skipped by cancelling. For example, confirm(ctx, msg,
		// yes, null) can be cancelled, but confirm(ctx, msg, yes, no) cannot.
		if (alwaysCancelable) {
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
		} else {
			this.setCancelable(noRunnable==null?true:false);
			this.setCanceledOnTouchOutside(noRunnable==null?true:false);
		}
		this.setContentView(mLinearLayout);
		// As in Alert, the window is shown first and then sized to the screen width minus
		// DIALOG_WIDTH_MINUS, with the background dimmed to half.
		this.show();
		WindowManager.LayoutParams p = mWindow.getAttributes();
		p.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		p.windowAnimations = android.R.style.Animation_Dialog;
		p.gravity = Gravity.CENTER;
		p.width = Noza.screenWidth - DIALOG_WIDTH_MINUS;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.dimAmount=0.5f;
		mWindow.setAttributes(p);
	}
	/**
	 * A horizontal button bar: an optional cancel button, a vertical divider, then the confirm
	 * button. The buttons share the width through equal weights, and a one-pixel top border is
	 * drawn in onDraw.
	 */
	public static class DialogYesNo extends LinearLayout {
		public final Paint paint = new Paint();
		public final TextButton cancel;
		public final TextButton confirm;
		/**
		 * The border is drawn along y=0, the row that the 1 px top padding keeps free of children.
		 */
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
	    }
		public DialogYesNo(final Context context,final Runnable yesRunnable,final Runnable noRunnable,final boolean showNo) {
			this(context,context.getString(android.R.string.ok),yesRunnable,context.getString(android.R.string.cancel),noRunnable,showNo);
		}
		public DialogYesNo(final Context context,final String yesButton,final Runnable yesRunnable,final String noButton,final Runnable noRunnable,final boolean showNo) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Skin.LINE);
			paint.setStrokeWidth(1);
			this.setBackgroundColor(Color.WHITE);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER);
			this.setPadding(0, 1, 0, 0);
            final int dp = Noza.scale(20);
            // When showNo is false, cancel stays null, so any code that reads this field has to
            // check for null.
            if (showNo) {
				cancel = new TextButton(context,noButton,16,Skin.COLOR,Color.WHITE,Skin.BG_PRESSED,new Runnable(){
					@Override
					public void run() {
						if (noRunnable!=null) noRunnable.run();
					}
				});
				cancel.setPadding(0, dp, 0, dp);
				// Each button has a weight of 1, so two buttons split the width evenly. A lone
				// confirm button fills the whole bar.
				this.addView(cancel,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
				this.addView(new LineVertical(context));
            } else cancel = null;
			confirm = new TextButton(context,yesButton,16,Skin.COLOR,Color.WHITE,Skin.BG_PRESSED,new Runnable(){
				@Override
				public void run() {
					if (yesRunnable!=null) yesRunnable.run();
				}
			});
			confirm.setPadding(0, dp, 0, dp);
			this.addView(confirm,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		}
		
	}
}
