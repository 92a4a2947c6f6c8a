/*
 * A vertical list of rows in which each addLine inserts a 1-pixel Line before the new row once the
 * list has children, so dividers separate rows. LayoutListLine lays out an optional icon, title,
 * value and action icon; each part is created only when its argument is given, and its field is
 * null otherwise. A tap runs whatever runnable setRunnable last stored, but the touch listener is
 * attached only when a runnable was passed at construction.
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
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;

public class LayoutList extends LinearLayout {
	
	public LayoutList(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);
	}
	
	public void addLine(int title, Runnable runnable) {
		addLine(getContext().getString(title), runnable);
	}
	
	/**
	 * Both branches pass null as the title and the text as the value, so the text lands in
	 * valueView, which fills the row. A non-null runnable also adds the next arrow and makes the
	 * row tappable.
	 */
	public void addLine(String title, Runnable runnable) {
		if (this.getChildCount() > 0) {
			this.addView(new Line(getContext(), Skin.LINE, 1));
		}
		LayoutListLine line;
		if (runnable == null) {
			line = new LayoutListLine(getContext(), null, title);
		} else {
			line = new LayoutListLine(getContext(), null, title, R.drawable.next, runnable);
		}
		this.addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(LayoutListLine line) {
		if (this.getChildCount() > 0) {
			this.addView(new Line(getContext(), Skin.LINE, 1));
		}
		this.addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public static class LayoutListLine extends LinearLayout {
		
		public final ImageButton icon;
		public final SignTextView titleView;
		public final SignTextView valueView;
		public final ImageView actionIcon;
		/**
		 * Read only while the constructor runs, so changing it on an existing row has no effect;
		 * use setTitleWidth instead.
		 */
		public int TITLE_WIDTH = 135;
		
		/**
		 * Read at tap time, so setRunnable can swap the action after construction.
		 */
		Runnable mActionRunnable = null;
		
		public LayoutListLine(final Context context,
				Drawable iconDrawable, int iconSize, final Runnable iconRunnable,
				String title, String value, int actionIcon, final Runnable actionRunnable) {
			super(context);
			
			mActionRunnable = actionRunnable;
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Color.WHITE);
			this.setGravity(Gravity.CENTER_VERTICAL);
			int padding = UpLayout.scale(20);
			int verticalPadding = UpLayout.scale(15);
			this.setPadding(padding, verticalPadding, padding, verticalPadding);
			
			if (iconDrawable != null) {
				FrameLayout iconFrame = new FrameLayout(context);
				iconFrame.setBackgroundColor(Color.TRANSPARENT);
				this.icon = new ImageButton(context, iconDrawable, new Runnable() {
					@Override
					public void run() {
						if (iconRunnable != null) iconRunnable.run();
					}
				});
				// The frame is 16 scaled pixels wider than the icon: for iconSize 96 it is
				// scale(16) + scale(96) wide and scale(96) tall, leaving a gap before the title.
				int thumbSize = UpLayout.scale(iconSize);
				iconFrame.addView(icon, new LinearLayout.LayoutParams(thumbSize, thumbSize));
				this.addView(iconFrame, new LinearLayout.LayoutParams(UpLayout.scale(16) + thumbSize, thumbSize));
			} else {
				this.icon = null;
			}
			
			if (title != null) {
				titleView = new SignTextView(context);
				titleView.setBackgroundColor(Color.TRANSPARENT);
				titleView.setGravity(Gravity.LEFT);
				titleView.setTextSize(16);
				titleView.setTextColor(Skin.COLOR);
				titleView.setText(Html.fromHtml(title));
				titleView.setPadding(0, 0, UpLayout.scale(10), 0);
				// With a value beside it, the title gets a fixed TITLE_WIDTH column; without one
				// it takes the whole remaining width.
				if (value != null) {
					this.addView(titleView, new LinearLayout.LayoutParams(UpLayout.scale(TITLE_WIDTH), LayoutParams.WRAP_CONTENT));
				} else {
					this.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				}
			} else {
				titleView = null;
			}
			
			if (value != null) {
				valueView = new SignTextView(context);
				valueView.setBackgroundColor(Color.TRANSPARENT);
				valueView.setGravity(Gravity.LEFT);
				valueView.setTextSize(16);
				valueView.setTextColor(Skin.COLOR);
				valueView.setText(Html.fromHtml(value));
				valueView.setPadding(0, 0, UpLayout.scale(10), 0);
				valueView.setSingleLine(false);
				this.addView(valueView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			} else {
				valueView = null;
			}
			
			// The shorter constructors pass -1, so any value of zero or below means no action
			// icon.
			if (actionIcon > 0) {
				this.actionIcon = new ImageView(context);
				this.actionIcon.setImageResource(actionIcon);
				this.actionIcon.setPadding(0, 0, UpLayout.scale(10), 0);
				this.addView(this.actionIcon, new LinearLayout.LayoutParams(UpLayout.scale(36), UpLayout.scale(36)));
			} else {
				this.actionIcon = null;
			}
			
			// Without an actionRunnable here, no touch listener exists, and a later setRunnable
			// does nothing on tap.
			if (actionRunnable != null) {
				this.setOnTouchListener(new TouchListener(this, 
					new Runnable() {
						@Override
						public void run() {
							if (mActionRunnable != null) {
								mActionRunnable.run();
							}
						}
					},
					null
				).setBg(Color.WHITE, Color.LTGRAY));
			}
		}
		
		/**
		 * The convenience constructors default to no leading icon, a nominal icon size of 96 and,
		 * for this one, no action.
		 */
		public LayoutListLine(Context context, String title, String value) {
			this(context, null, 96, null, title, value, -1, null);
		}
		
		public LayoutListLine(Context context, int title, int value, int actionIcon, final Runnable actionRunnable) {
			this(context, null, 96, null, context.getString(title), context.getString(value), actionIcon, actionRunnable);
		}
		
		public LayoutListLine(Context context, String title, String value, int actionIcon, final Runnable actionRunnable) {
			this(context, null, 96, null, title, value, actionIcon, actionRunnable);
		}
		
		public void setRunnable(Runnable runnable) {
			this.mActionRunnable = runnable;
		}
		
		/**
		 * Requires a row built with a value, since valueView is null otherwise.
		 */
		public LayoutListLine setValueColor(int color) {
			this.valueView.setTextColor(color);
			return this;
		}
		
		/**
		 * Requires both a title and a value, because both views are resized.
		 */
		public LayoutListLine setTextSize(int size) {
			titleView.setTextSize(size);
			valueView.setTextSize(size);
			return this;
		}
		
		/**
		 * Replaces the title's layout params with a fixed scaled width and no weight, overriding
		 * the fill layout used when the row has no value.
		 */
		public LayoutListLine setTitleWidth(int width, boolean isBold) {
			titleView.setLayoutParams(new LinearLayout.LayoutParams(UpLayout.scale(width), LayoutParams.WRAP_CONTENT));
			titleView.setBold(isBold);
			return this;
		}
		
	}
	
}
