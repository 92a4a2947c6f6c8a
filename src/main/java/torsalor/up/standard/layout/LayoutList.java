/*
 * Stacks rows vertically and inserts a 1-pixel divider line before every row except the first.
 * LayoutListLine is the row: an optional icon, a title, an optional value and an optional trailing
 * action icon, laid out horizontally, with title and value rendered as HTML. addLine(String,
 * Runnable) adds the next arrow only when a runnable is given, and that runnable becomes the row's
 * tap action.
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

public class LayoutList extends LinearLayout {
	
	public LayoutList(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);
	}
	
	public void addLine(int titleId, Runnable runnable) {
		addLine(getContext().getString(titleId), runnable);
	}
	
	public void addLine(String title, Runnable runnable) {
		// The divider goes in only when the list already has a child, so no divider sits above the
		// first row.
		if (this.getChildCount() > 0) this.addView(new Line(getContext(), Skin.LINE));
		LayoutListLine line;
		if (runnable == null) {
			line = new LayoutListLine(getContext(), null, title);
		} else {
			line = new LayoutListLine(getContext(), null, title, R.drawable.next, runnable);
		}
		this.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void addLine(LayoutListLine line) {
		if (this.getChildCount() > 0) this.addView(new Line(getContext(), Skin.LINE));
		this.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public static class LayoutListLine extends LinearLayout {
		
		/**
		 * The title width in unscaled units used when a value shares the row. It is public and
		 * static, so changing it affects every row built afterwards.
		 */
		public static int TITLE_WIDTH = 135;
		
		public final ImageButton icon;
		public final SignTextView titleView;
		public final SignTextView valueView;
		public final ImageView actionIcon;
		
		/**
		 * Read at tap time rather than captured, so setRunnable can swap the action later.
		 */
		Runnable mActionRunnable = null;
		
		public LayoutListLine(Context context, Drawable iconDrawable, int iconSize, final Runnable iconRunnable, String title, String value, int actionIconId, Runnable actionRunnable) {
			super(context);
			
			mActionRunnable = actionRunnable;
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(Color.WHITE);
			this.setGravity(Gravity.CENTER_VERTICAL);
			final int margin = Noza.scale(20);
			final int padding = Noza.scale(15);
			this.setPadding(margin, padding, margin, padding);
			
			// The icon sits in a frame 16 units wider than itself. For example, iconSize 96 gives
			// a 96 square inside a 112 by 96 box, leaving a gap before the title.
			if (iconDrawable != null) {
				final FrameLayout iconBg = new FrameLayout(context);
				iconBg.setBackgroundColor(Color.TRANSPARENT);
				icon = new ImageButton(context, iconDrawable, new Runnable() {
					@Override
					public void run() {
						if (iconRunnable != null) iconRunnable.run();
					}
				});
				final int iconSizeScaled = Noza.scale(iconSize);
				iconBg.addView(icon, new LayoutParams(iconSizeScaled, iconSizeScaled));
				this.addView(iconBg, new LayoutParams(iconSizeScaled + Noza.scale(16), iconSizeScaled));
			} else {
				icon = null;
			}
			if (title != null) {
				titleView = new SignTextView(context);
				titleView.setBackgroundColor(Color.TRANSPARENT);
				titleView.setGravity(Gravity.LEFT);
				titleView.setTextSize(16);
				titleView.setTextColor(Skin.COLOR);
				titleView.setText(Html.fromHtml(title));
				titleView.setPadding(0, 0, Noza.scale(10), 0);
				// With a value, the title takes a fixed TITLE_WIDTH column and the value gets
				// weight 1 for the rest; without a value, the title takes all free width.
				if (value != null) {
					this.addView(titleView, new LayoutParams(Noza.scale(TITLE_WIDTH), LayoutParams.WRAP_CONTENT));
				} else {
					this.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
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
				valueView.setPadding(0, 0, Noza.scale(10), 0);
				valueView.setSingleLine(false);
				this.addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			} else {
				valueView = null;
			}
			// Zero or negative ids mean no action icon; the short constructors pass -1.
			if (actionIconId > 0) {
				actionIcon = new ImageView(context);
				actionIcon.setImageResource(actionIconId);
				actionIcon.setPadding(0, 0, Noza.scale(10), 0);
				this.addView(actionIcon, new LayoutParams(Noza.scale(36), Noza.scale(36)));
			} else {
				actionIcon = null;
			}
			
			// The touch listener is attached only when a non-null action is given at construction,
			// so a row built without one never responds to taps.
			if (actionRunnable != null) {
				this.setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						if (mActionRunnable != null) mActionRunnable.run();
					}
				}, null).setBg(Color.WHITE, Color.LTGRAY));
			}
		}
		
		public LayoutListLine(Context context, String title, String value) {
			this(context, null, 96, null, title, value, -1, null);
		}
		
		public LayoutListLine(Context context, int titleId, int valueId, int actionIconId, Runnable actionRunnable) {
			this(context, null, 96, null, context.getString(titleId), context.getString(valueId), actionIconId, actionRunnable);
		}
		
		public LayoutListLine(Context context, String title, String value, int actionIconId, Runnable actionRunnable) {
			this(context, null, 96, null, title, value, actionIconId, actionRunnable);
		}
		
		/**
		 * Takes effect only on rows built with a non-null action, because only those have the
		 * touch listener. Passing null stops taps from doing anything.
		 */
		public void setRunnable(Runnable actionRunnable) {
			mActionRunnable = actionRunnable;
		}
		
		/**
		 * Requires a row built with a value, since valueView is null otherwise.
		 */
		public LayoutListLine setValueColor(int color) {
			valueView.setTextColor(color);
			return this;
		}
		
	}
	
}
