/*
 * A vertical menu made of MenuListLine rows, with a Line separator in BG_PRESSED added before
 * every row except the first. Overloads that take string resource ids resolve them and delegate to
 * the String versions. Overloads that take a runnable add the "next" drawable as an action icon
 * and make the row tappable; the others add neither. MenuListLine builds the icon, title, value
 * and action icon, each optional, and leaves the field of any part it does not build null.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;

public class MenuList extends LinearLayout {
	
	public MenuList(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void addLine(int title, Runnable runnable) {
		addLine(getContext().getString(title),runnable);
	}
	
	public void addLine(int title, Runnable runnable, CartoonView.BitmapGetter signBitmapGetter) {
		addLine(getContext().getString(title),runnable,signBitmapGetter);
	}
	
	public void addLine(int title, String info) {
		addLine(getContext().getString(title),info);
	}
	
	public void addLine(String title, String info) {
		// getChildCount()>0 puts separators only between rows. For example, three addLine calls
		// give row, separator, row, separator, row: five children.
		if (getChildCount()>0) addView(new Line(getContext(),Skin.BG_PRESSED,1));
		final MenuListLine line = new MenuListLine(getContext(),title,info);
		addView(line,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(String title, Runnable runnable) {
		addLine(title,runnable,null);
	}
	
	public void addLine(String title, Runnable runnable, CartoonView.BitmapGetter signBitmapGetter) {
		if (getChildCount()>0) addView(new Line(getContext(),Skin.BG_PRESSED,1));
		final MenuListLine line;
		if (runnable==null) {
			line = new MenuListLine(getContext(),null,title);
		} else {
			line = new MenuListLine(getContext(),null,title,R.drawable.next,runnable);
		}
		if (signBitmapGetter!=null) line.valueView.setSign(signBitmapGetter);
		addView(line,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(int icon, int title, Runnable runnable) {
		addLine(icon,getContext().getString(title),runnable);
	}
	
	public void addLine(int icon,String title,Runnable runnable) {
		if (getChildCount()>0) addView(new Line(getContext(),Skin.BG_PRESSED,1));
		final MenuListLine line;
		if (runnable==null) {
			// Passes the text as the value, an icon size of 48, and -1 as actionImg for no action
			// icon.
			line = new MenuListLine(getContext(),Drawables.getDrawable(getContext(),icon),48,
					null,null,title,-1,null);
		} else {
			line = new MenuListLine(getContext(),Drawables.getDrawable(getContext(),icon),48,
					null,null,title,R.drawable.next,runnable);
		}
		addView(line,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(MenuListLine menuListLine) {
		if (getChildCount()>0) addView(new Line(getContext(),Skin.BG_PRESSED,1));
		addView(menuListLine,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Lays out its parts left to right: the icon inside a frame, then title, value and action
	 * icon. Each part is added only when its argument is given.
	 */
	public static class MenuListLine extends LinearLayout {
		
		public final ImageButton icon;
		public final SignTextView titleView;
		public final SignTextView valueView;
		public final ImageView actionIcon;
		/**
		 * This value is read inside the constructor, after field initializers run, so assigning it
		 * on a finished row does not change that row's layout.
		 */
		public int TITLE_WIDTH = 135;
		
		public Runnable mActionRunnable = null;

		public MenuListLine(
				Context context, Drawable icon,int iconSize,
				final Runnable onIcon, String title, String value,
				int actionImg, Runnable actionRunnable) {
			super(context);
			mActionRunnable = actionRunnable;
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Color.WHITE);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(
					UpLayout.scale(25),UpLayout.scale(15),
					UpLayout.scale(25),UpLayout.scale(15));
			if (icon!=null) {
				FrameLayout iconView = new FrameLayout(context);
				iconView.setBackgroundColor(Color.TRANSPARENT);
				this.icon = new ImageButton(context,icon,new Runnable() {
					@Override
					public void run() {
						if (onIcon!=null) onIcon.run();
					}
				});
				final int size = UpLayout.scale(iconSize);
				iconView.addView(this.icon,new LinearLayout.LayoutParams(size,size));
				addView(
						iconView,
						new LinearLayout.LayoutParams(
								UpLayout.scale(16)+size,
								size
								));
			} else {
				this.icon = null;
			}
			if (title!=null) {
				this.titleView = new SignTextView(context);
				titleView.setBackgroundColor(Color.TRANSPARENT);
				titleView.setGravity(Gravity.LEFT);
				titleView.setTextSize(15);
				titleView.setTextColor(Skin.COLOR);
				// Title and value are parsed as HTML, so markup in them is rendered, and
				// characters such as "<" or "&" are read as markup.
				titleView.setText(Html.fromHtml(title));
				titleView.setPadding(0,0,UpLayout.scale(10),0);
				// With a value, the title takes a fixed width of scale(TITLE_WIDTH) and the value
				// takes the weighted rest. Without one, the title itself takes the remaining
				// width.
				if (value!=null) {
					
					addView(titleView,new LinearLayout.LayoutParams(
							UpLayout.scale(TITLE_WIDTH),
							LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					addView(
							titleView,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT,1));
				}
			} else {
				this.titleView = null;
			}
			if (value!=null) {
				valueView = new SignTextView(context);
				valueView.setBackgroundColor(Color.TRANSPARENT);
				valueView.setGravity(Gravity.LEFT);
				valueView.setTextSize(15);
				valueView.setTextColor(Skin.COLOR);
				valueView.setText(Html.fromHtml(value));
				valueView.setPadding(0,0,UpLayout.scale(10),0);
				valueView.setSingleLine(false);
				addView(valueView,new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,1));
			} else {
				valueView = null;
			}
			// Convenience constructors pass -1 for "no action icon"; any positive resource id adds
			// one.
			if (actionImg>0) {
				actionIcon = new ImageView(context);
				actionIcon.setImageResource(actionImg);
				actionIcon.setPadding(0, 0, UpLayout.scale(10), 0);
				addView(actionIcon,new LinearLayout.LayoutParams(
						UpLayout.scale(36),
						UpLayout.scale(36)));
			} else {
				actionIcon = null;
			}
			if (mActionRunnable!=null) {
				setOnTouchListener(new TouchListener(this,new Runnable() {
					@Override
					public void run() {
						if (mActionRunnable!=null) mActionRunnable.run();
					}
				},null).setBg(Color.WHITE, Skin.BG_PRESSED));
			}
		}
		
		public MenuListLine(Context context, String title, String value) {
			// The icon is null, so the size 96 has no effect.
			this(context,null,96,null,title,value,-1,null);
		}
		
		public MenuListLine(Context context, int title, int value, int actionImg, Runnable actionRunnable) {
			this(context,
					null,96,null,
					context.getString(title),
					context.getString(value),
					actionImg,actionRunnable);
		}
		
		public MenuListLine(Context context, String title, String value, int actionImg, Runnable actionRunnable) {
			this(context,null,96,null,title,value,actionImg,actionRunnable);
		}
	}
	
	
}
