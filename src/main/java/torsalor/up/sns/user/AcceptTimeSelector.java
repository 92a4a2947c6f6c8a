/*
 * Offers a dialog in which the user picks one of five accept-time codes, plus a helper that turns
 * a stored code back into display text. The constructor builds a title and five SelectorLine rows,
 * shows the dialog at once and then sizes its window. Each row dismisses the dialog before passing
 * its code to the caller's IntRunnable. getAcceptTimeString maps user.profile.accept_time to the
 * same strings used as row labels. SelectorLine is a tappable row with a text, an arrow icon and
 * an optional smaller hint below.
 */
package torsalor.up.sns.user;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Line;

public class AcceptTimeSelector extends Dialog {

	public AcceptTimeSelector(final NozaLayout upLayout, final Storage.IntRunnable onAcceptTimeSelected) {
		super(upLayout.context, android.R.style.Theme_Panel);
		
		final Context context = upLayout.context;
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Skin.TITLE_BG);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setLayoutParams(params);
		
		final TextView title = new TextView(context);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setGravity(Gravity.LEFT);
		title.setTextSize(16);
		title.setTextColor(Skin.TITLE_COLOR);
		// The title string is parsed as HTML, so markup in the resource shows as formatting.
		title.setText(Html.fromHtml(context.getString(R.string.randomchat_time_hint)));
		title.setPadding(Noza.scale(30), Noza.scale(20), Noza.scale(30), Noza.scale(20));
		title.setSingleLine(false);
		title.setLineSpacing(Noza.scale(6), 1);
		mLinearLayout.addView(title);
		// Accept time codes: 0 always, 1 day, 2 evening, 3 evening and weekend, -1 never
		mLinearLayout.addView(new Line(context,Skin.TITLE_BG_PRESSED));
		// Rows that pass -1 as the hint id get no hint view. Every row calls dismiss() before the
		// callback, so the dialog is already closed when the caller reacts to the choice.
		mLinearLayout.addView(new SelectorLine(context,R.string.accepttime_always_yes,-1,new Runnable() {
			@Override
			public void run() { dismiss();onAcceptTimeSelected.run(0); }
		}),params);
		mLinearLayout.addView(new Line(context,Skin.TITLE_BG_PRESSED));
		mLinearLayout.addView(new SelectorLine(context,R.string.accepttime_day,R.string.accepttime_day_hint,new Runnable() {
			@Override
			public void run() { dismiss();onAcceptTimeSelected.run(1);}
		}),params);
		mLinearLayout.addView(new Line(context,Skin.TITLE_BG_PRESSED));
		mLinearLayout.addView(new SelectorLine(context,R.string.accepttime_evening,R.string.accepttime_evening_hint,new Runnable() {
			@Override
			public void run() { dismiss();onAcceptTimeSelected.run(2); }
		}),params);
		mLinearLayout.addView(new Line(context,Skin.TITLE_BG_PRESSED));
		mLinearLayout.addView(new SelectorLine(context,R.string.accepttime_eveningandweekend,R.string.accepttime_eveningandweekend_hint,new Runnable() {
			@Override
			public void run() { dismiss();onAcceptTimeSelected.run(3);}
		}),params);
		mLinearLayout.addView(new Line(context,Skin.TITLE_BG_PRESSED));
		mLinearLayout.addView(new SelectorLine(context,R.string.accepttime_always_no,-1,new Runnable() {
			@Override
			public void run() { dismiss();onAcceptTimeSelected.run(-1);}
		}),params);
		
		// requestFeature has to come before setContentView, because Android rejects window feature
		// requests once content is added.
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(mLinearLayout);
		// show() runs inside the constructor, so creating a selector is enough to display it.
		show();
		
		// Attributes are applied after show(). The width is the host layout's width minus
		// Noza.scale(120): with a 1080-wide layout and a scale result of 180, the dialog is 900
		// wide. The height wraps the rows.
		WindowManager.LayoutParams attr = window.getAttributes();  
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation_Dialog;
        attr.alpha = 1.0f;
        attr.gravity = Gravity.CENTER;
        attr.width = upLayout.getWidth()-Noza.scale(120);
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attr);
	}
	
	/**
	 * Any code outside -1 to 3, such as 7, falls back to the always-accept string, the same as 0.
	 * user.profile and user.context must be non-null.
	 */
	public static String getAcceptTimeString(User user){
		return user.profile.accept_time==-1? user.context.getString(R.string.accepttime_always_no)
				:user.profile.accept_time==0?user.context.getString(R.string.accepttime_always_yes)
				:user.profile.accept_time==1? user.context.getString(R.string.accepttime_day)
				:user.profile.accept_time==2?user.context.getString(R.string.accepttime_evening)
				:user.profile.accept_time==3?user.context.getString(R.string.accepttime_eveningandweekend)
				:user.context.getString(R.string.accepttime_always_yes);
	}
	
	/**
	 * The first horizontal line holds the text and a next icon. hintView exists only when a hint
	 * string is given and is null otherwise, so callers must check it before use.
	 */
	public static class SelectorLine extends LinearLayout{

		public final TextView valueView;
		public final ImageView actionIcon;
		public final TextView hintView;
		/**
		 * The touch wrapper below reads this field at each tap, so assigning a new Runnable after
		 * construction changes what a tap does. Null makes taps do nothing.
		 */
		public Runnable runnable = null;
		
		public SelectorLine(Context context,String text,String hint,Runnable run) {
			super(context);
			this.runnable = run;
			this.setOrientation(VERTICAL);
			this.setBackgroundColor(Skin.TITLE_BG);
			this.setPadding(Noza.scale(20),Noza.scale(15),Noza.scale(20),Noza.scale(15));
			
			LinearLayout line1 = new LinearLayout(context);
			line1.setOrientation(HORIZONTAL);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setGravity(Gravity.CENTER_VERTICAL);
			
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(16);
			valueView.setTextColor(Skin.TITLE_COLOR);
			valueView.setText(text);
			valueView.setPadding(Noza.scale(10), 0, Noza.scale(10), 0);
			valueView.setSingleLine(false);
			// Weight 1 lets the text take all width left after the fixed-size icon.
			line1.addView(valueView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
			
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(R.drawable.next);
			line1.addView(actionIcon,new LinearLayout.LayoutParams(Noza.scale(24), Noza.scale(24)));
			
			addView(line1,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			if(hint!=null){
				hintView = new TextView(context);
				hintView.setBackgroundColor(Color.TRANSPARENT);
				hintView.setGravity(Gravity.LEFT);
				hintView.setTextSize(11);
				hintView.setTextColor(Skin.TITLE_COLOR_DARK);
				hintView.setText(hint);
				hintView.setPadding(Noza.scale(10), Noza.scale(6), Noza.scale(36), 0);
				hintView.setSingleLine(false);
				addView(hintView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}else{
				hintView = null;
			}
			
			// TouchListener gets a wrapper rather than runnable itself, so the null check and the
			// field's current value apply on every tap.
			this.setOnTouchListener(new TouchListener(this,new Runnable() {
				@Override
				public void run() {
					if(runnable!=null) runnable.run();
				}
			},null).setBg(Skin.TITLE_BG, Skin.TITLE_BG_PRESSED));
		}

		/**
		 * The hint is looked up only when its id is above zero, so -1 or 0 means no hint view.
		 */
		public SelectorLine(Context context,int text,int hint,Runnable runnable) {
			this(context,context.getString(text),hint>0?context.getString(hint):null,runnable);
		}
		/**
		 * Text-only form that never builds a hint view.
		 */
		public SelectorLine(Context context,String text,Runnable runnable) {
			this(context,text,null,runnable);
		}
	}
	
}
