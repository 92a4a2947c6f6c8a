/*
 * A vertical menu stacks rows that can each hold an optional icon, a title, a value text and an
 * action arrow. Every addLine overload puts a thin divider Line before the new row only when the
 * list already has children, so dividers fall between rows and never above the first. Rows with an
 * action get a touch listener that shows a pressed background and runs the action.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.clazz.TouchListener;

public class MenuList extends LinearLayout {
	
	static class MenuListLine extends LinearLayout {
		
		/**
		 * A public mutable width in unscaled units. A change only affects rows built afterwards.
		 */
		public static int TITLE_WIDTH = 135;
		
		public final ImageButton icon;
		public final CnTextView titleView;
		public final CnTextView valueView;
		public final ImageView actionIcon;
		/**
		 * The touch callback reads this field when it fires, so setting it later changes what a
		 * tap runs. It can only add a tap action if a non-null one was given at construction,
		 * since the listener is attached only then.
		 */
		public Runnable mActionRunnable = null;
		
		/**
		 * Each optional part is skipped when its argument is null, or for actionIconId when it is
		 * not above zero, and its field stays null. Callers must null-check icon, titleView,
		 * valueView and actionIcon.
		 */
		private MenuListLine(
				final Context context,
				Drawable iconDrawable,
				int iconSize, 
				final Runnable iconRunnable,
				String title,
				String text,
				int actionIconId,
				final Runnable actionRunnable) {
			super(context);
			mActionRunnable = actionRunnable;
			setOrientation(HORIZONTAL);
			setBackgroundColor(Color.WHITE);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(Noza.scale(25), Noza.scale(15), Noza.scale(25), Noza.scale(15));
			
			if (iconDrawable!=null) {
				FrameLayout iconFrame = new FrameLayout(context);
				iconFrame.setBackgroundColor(Color.TRANSPARENT);
				icon = new ImageButton(context, iconDrawable, new Runnable() {
					@Override
					public void run() {if (iconRunnable!=null) iconRunnable.run();}
				});
				int size = Noza.scale(iconSize);
				iconFrame.addView(icon, new LinearLayout.LayoutParams(size, size));
				// The frame is 16 units wider than the icon, which leaves a gap between the icon
				// and the text after it.
				addView(iconFrame, new LinearLayout.LayoutParams(Noza.scale(16) + size, size));
			} else icon = null;
			
			if (title!=null) {
				titleView = new CnTextView(context);
				titleView.setBackgroundColor(Color.TRANSPARENT);
				titleView.setGravity(Gravity.LEFT);
				titleView.setTextSize(15);
				titleView.setTextColor(Skin.COLOR);
				titleView.setText(Html.fromHtml(title));
				titleView.setPadding(0, 0, Noza.scale(10), 0);
				// With a value beside it, the title gets the fixed TITLE_WIDTH column. Alone, it
				// takes all remaining width through weight 1.
				if (text!=null) addView(titleView, new LinearLayout.LayoutParams(Noza.scale(TITLE_WIDTH), LayoutParams.WRAP_CONTENT));
				else addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			} else titleView = null;
			
			if (text!=null) {
				valueView = new CnTextView(context);
				valueView.setBackgroundColor(Color.TRANSPARENT);
				valueView.setGravity(Gravity.LEFT);
				valueView.setTextSize(15);
				valueView.setTextColor(Skin.COLOR);
				// Both title and value are parsed as HTML, so markup in them renders, and literal
				// angle brackets or ampersands must be escaped.
				valueView.setText(Html.fromHtml(text));
				valueView.setPadding(0, 0, Noza.scale(10), 0);
				// Only the value may wrap onto several lines; the title keeps the text view's
				// default.
				valueView.setSingleLine(false);
				addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			} else valueView = null;
			
			if (actionIconId>0) {
				actionIcon = new ImageView(context);
				actionIcon.setImageResource(actionIconId);
				actionIcon.setPadding(0, 0, Noza.scale(10), 0);
				addView(actionIcon, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(36)));
			} else actionIcon = null;
			
			if (mActionRunnable!=null) {
				setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {if (mActionRunnable!=null) mActionRunnable.run();}
				}, null).setBg(Color.WHITE, Skin.BG_PRESSED));
			}
		}
		
		private MenuListLine(final Context context, String title, String value) {
			// An iconSize of 96 goes unused here because no icon drawable is passed, and -1 means
			// no action icon.
			this(context, null, 96, null, title, value, -1, null);
		}
		
		private MenuListLine(final Context context, int title, int value, int actionIconId, final Runnable actionRunnable) {
			this(context, null, 96, null, context.getString(title), context.getString(value), actionIconId, actionRunnable);
		}
		
		private MenuListLine(final Context context, String title, String value, int actionIconId, final Runnable actionRunnable) {
			this(context, null, 96, null, title, value, actionIconId, actionRunnable);
		}

	}
	
	public MenuList(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void addLine(int title, Runnable runnable) {
		this.addLine(getContext().getString(title), runnable);
	}
	
	public void addLine(int title, String value) {
		this.addLine(getContext().getString(title), value);
	}

	public void addLine(String title, String value) {
		if (getChildCount()>0) addView(new Line(getContext(), Skin.BG_PRESSED, 1));
		MenuListLine line = new MenuListLine(getContext(), title, value);
		addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * The title is passed as the value text, so it fills the row and may wrap. A non-null runnable
	 * adds the next arrow and makes the row tappable.
	 */
	public void addLine(String title, final Runnable runnable) {
		if (getChildCount()>0) addView(new Line(getContext(), Skin.BG_PRESSED, 1));
		MenuListLine line;
		if (runnable==null) line = new MenuListLine(getContext(), null, title);
		else line = new MenuListLine(getContext(), null, title, R.drawable.next, runnable);
		addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(int icon, int title, final Runnable runnable) {
		this.addLine(icon, getContext().getString(title), runnable);
	}
	
	public void addLine(int icon, String title, final Runnable runnable) {
		if (getChildCount()>0) addView(new Line(getContext(), Skin.BG_PRESSED, 1));
		MenuListLine line;
		// Icon rows use size 48. As in the text-only overload, the title becomes the value text.
		if (runnable==null) line = new MenuListLine(getContext(), getContext().getResources().getDrawable(icon), 48, null, null, title, -1, null);
		else line = new MenuListLine(getContext(), getContext().getResources().getDrawable(icon), 48, null, null, title, R.drawable.next, runnable);
		addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Accepts a prebuilt row, still adding the divider rule.
	 */
	public void addLine(MenuListLine line) {
		if (getChildCount()>0) addView(new Line(getContext(), Skin.BG_PRESSED, 1));
		addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
}
