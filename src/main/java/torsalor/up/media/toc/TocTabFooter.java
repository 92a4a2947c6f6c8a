/*
 * Builds a horizontal footer bar of equally weighted tabs, each a thin indicator image above a
 * label that switches among normal, pressed and selected looks. Touching a tab drives its look. A
 * selectable tab also clears every sibling before selecting itself, and then the tab's callback
 * runs. selectTab and signTab post their work to the UI thread to switch the selection or set a
 * badge, and each tab draws its badge over its own content.
 */
package torsalor.up.media.toc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.up.media.Drawables;

public class TocTabFooter extends LinearLayout {
	
	/**
	 * Text colors for the three looks; the same strings also feed the indicator drawables, so
	 * changing one changes both.
	 */
	public final static String PRESSED_COLOR = "#3FA5D6";
	public final static String SELECTED_COLOR = "#FFFFFF";
	public final static String NORMAL_COLOR = "#888888";
	
	public TocTabFooter(Context context, boolean selectable) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Skin.TITLE_BG);
		setGravity(Gravity.CENTER_VERTICAL);
	}
	
	public void addTab(int resId, Runnable runnable, boolean selectable, boolean isSelected) {
		addTab(getContext().getString(resId), runnable, selectable, isSelected);
	}
	
	public void addTab(String text, Runnable runnable, boolean selectable, boolean isSelected) {
		final TocTabFooter.TocFooterTab button = new TocFooterTab(getContext(), text, runnable, selectable, isSelected);
		// Width FILL_PARENT with weight 1 makes all tabs share the bar's width equally.
		this.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
	}
	
	/**
	 * The context must be an Activity, since the cast happens before posting. The tab at index
	 * gets the selected look and flag and every other tab the normal one; an out-of-range index
	 * leaves all tabs normal.
	 */
	public void selectTab(final int index) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					for(int i = 0; i < getChildCount(); i++) {
						// A child that is not a TocFooterTab throws here, and the empty catch ends
						// the loop, leaving later tabs unchanged.
						final TocTabFooter.TocFooterTab view = (TocTabFooter.TocFooterTab)getChildAt(i);
						if (i == index) {
							view.select();
							view.setSelected(true);
						} else {
							view.normal();
							view.setSelected(false);
						}
					}
				} catch(Exception e) {}
			}
		});
	}
	
	/**
	 * Sets or clears the badge only on the tab at index; other tabs keep theirs.
	 */
	public void signTab(final int index, final boolean sign) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					for(int i = 0; i < getChildCount(); i++) {
						final TocTabFooter.TocFooterTab view = (TocTabFooter.TocFooterTab)getChildAt(i);
						if (i == index) {
							if (sign) {
								view.setSign();
							} else {
								view.clearSign();
							}
						}
					}
				} catch(Exception e) {}
			}
		});
	}
	
	public static class TocFooterTab extends LinearLayout {
		/**
		 * Badge top offset and edge length in pixels, used by onDraw.
		 */
		int sign_padding = Noza.scale(10);
		int sign_size = Noza.scale(20);
		
		/**
		 * Drawable resource id of the badge, or -1 for none; onDraw draws only when it is
		 * positive.
		 */
		private int sign = -1;
		
		private final ImageView tab;
		public final TextView text;
		private final Drawable normalDrawable;
		private final Drawable pressedDrawable;
		private final Drawable selectedDrawable;
		
		public TocFooterTab(Context context, String label, final Runnable onClick, final boolean selectable, boolean isSelected) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			// Setting a background also clears the flag that stops a LinearLayout from calling
			// onDraw, so the badge can be drawn.
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(Noza.scale(12), Noza.scale(18), Noza.scale(12), Noza.scale(12));		
			setGravity(Gravity.CENTER_HORIZONTAL);
			
			// The three drawables differ only in the middle color constant and are built once per
			// tab.
			normalDrawable = Drawables.getDrawable(context, "#000000+" + NORMAL_COLOR + "+#000000/2");
			pressedDrawable = Drawables.getDrawable(context, "#000000+" + PRESSED_COLOR + "+#000000/2");
			selectedDrawable = Drawables.getDrawable(context, "#000000+" + SELECTED_COLOR + "+#000000/2");
			
			tab = new ImageView(context);
			tab.setImageDrawable(normalDrawable);
			
			text = new TextView(context);
			text.setTextSize(13);
			text.setTextColor(Color.GRAY);
			text.setGravity(Gravity.CENTER);
			text.setMaxLines(2);
			text.setText(label);
			text.setPadding(0, Noza.scale(5), 0, 0);
			
			this.addView(tab, new LinearLayout.LayoutParams(Noza.scale(36), Noza.scale(7)));
			this.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			setClickable(true);
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A selectable tab that is already selected consumes every event by returning
					// true, so it ignores touches; otherwise returning false lets the view's
					// normal click handling go on.
					if (!selectable || !v.isSelected()) {
						final int action = event.getAction();
						final float x = event.getX();
						final float y = event.getY();
						if (action == MotionEvent.ACTION_DOWN) {
							press();
						} else if (action == MotionEvent.ACTION_UP) {
							// The release must land strictly inside the tab's bounds; a release
							// outside neither selects nor calls back.
							if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
								if (selectable) {
									// Selection is exclusive across the parent, which must hold
									// only TocFooterTab children or the cast throws.
									final LinearLayout parent = (LinearLayout)v.getParent();
									for (int i = 0; i < parent.getChildCount(); i++) {
										final TocFooterTab view = (TocFooterTab)parent.getChildAt(i);
										view.normal();
										view.setSelected(false);
									}
									setSelected(true);
									select();
								} else {
									normal();
								}
								// The click sound plays only when a callback exists.
								if (onClick != null) {
									playSoundEffect(SoundEffectConstants.CLICK);
									onClick.run();
								}
							}
						} else if (action == MotionEvent.ACTION_MOVE) {
							// Dragging outside the bounds drops the pressed look.
							if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) normal();
						} else if (action == MotionEvent.ACTION_CANCEL) {
							normal();
						}
						return false;
					}
					return true;
				}			
			});
			
			// The starting selection applies the look and the flag without running the callback.
			if (isSelected) { select(); setSelected(true); }
		}
		
		public void setSign() {
			setSign(R.drawable.sign_new);
		}
		
		public void setSign(int resId) {
			sign = resId;
			// postInvalidate may be called off the UI thread; the next draw shows or hides the
			// badge.
			postInvalidate();
		}
		
		public void clearSign() {
			sign = -1;
			postInvalidate();
		}
		
		public void normal() {
			tab.setImageDrawable(normalDrawable);
			text.setTextColor(Color.parseColor(NORMAL_COLOR));
		}
		
		public void press() {
			tab.setImageDrawable(pressedDrawable);
			text.setTextColor(Color.parseColor(PRESSED_COLOR));
		}
		
		public void select() {
			tab.setImageDrawable(selectedDrawable);
			text.setTextColor(Color.parseColor(SELECTED_COLOR));
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (sign > 0) {
				// The bitmap is decoded anew on each draw; a null result skips the badge.
				Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), sign);
				if (s != null) {
					Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
					// Puts the badge just right of the indicator but keeps it inside the tab's
					// right edge: with tab.getRight() 90, a scaled gap of 5, a width of 100 and
					// sign_size 20, left is min(95, 80) = 80.
					int left = Math.min(tab.getRight() + Noza.scale(5), getWidth() - sign_size);
					Rect dst = new Rect(left, sign_padding, left + sign_size, sign_padding + sign_size);					
					canvas.drawBitmap(s, src, dst, null);
				}
			}
		}
	}
}
