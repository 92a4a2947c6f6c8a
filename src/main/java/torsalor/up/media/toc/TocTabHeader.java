/*
 * Builds a horizontal header bar of equally weighted text tabs whose selection shows only as a
 * bright or dark label color. Touching a tab gives pressed feedback and runs its callback but does
 * not change the selection. The selection changes only through the constructor flag or selectTab,
 * which recolors every tab. signTab posts to the UI thread to set or clear a badge drawn beside a
 * tab's label.
 */
package torsalor.up.media.toc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Skin;

public class TocTabHeader extends LinearLayout {
	
	public TocTabHeader(Context context, boolean selectable) {
		super(context);
		setBackgroundColor(Skin.TITLE_BG);
		setOrientation(LinearLayout.HORIZONTAL);		
	}
	
	public void addTab(int resId, Runnable runnable, boolean selectable, boolean isSelected) {
		addTab(getContext().getString(resId), runnable, selectable, isSelected);
	}
	
	public void addTab(String text, Runnable runnable, boolean selectable, boolean isSelected) {
		final TocHeaderTab button = new TocHeaderTab(getContext(), text, runnable, selectable, isSelected);
		// Width FILL_PARENT with weight 1 shares the bar equally among the tabs.
		this.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
	}
	
	/**
	 * Runs directly on the calling thread, unlike signTab, so callers must already be on the UI
	 * thread. Nothing happens when index has no child or that tab is already selected; otherwise
	 * every tab turns dark and unselected before the chosen one turns bright.
	 */
	public void selectTab(final int index) {
		try {
			// A child of another type throws a ClassCastException here, and the empty catch
			// swallows it.
			final TocHeaderTab button = (TocHeaderTab)getChildAt(index);
			if (button != null && !button.isSelected()) {
				for(int i = 0; i < getChildCount(); i++) {
					final TocHeaderTab tab = (TocHeaderTab)getChildAt(i);
					tab.value.setTextColor(Skin.TITLE_COLOR_DARK);
					tab.setSelected(false);
				}
				button.value.setTextColor(Skin.TITLE_COLOR);
				button.setSelected(true);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * The context must be an Activity; only the tab at index changes.
	 */
	public void signTab(final int index, final boolean sign) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					for(int i = 0; i < getChildCount(); i++) {
						final TocTabHeader.TocHeaderTab tab = (TocTabHeader.TocHeaderTab)getChildAt(i);
						if (i == index) {
							if (sign) {
								tab.setSign();
							} else {
								tab.clearSign();
							}
						}
					}
				} catch(Exception e) {}
			}
		});
	}
	
	public static class TocHeaderTab extends LinearLayout {
		/**
		 * Edge length in pixels of the square badge drawn by onDraw.
		 */
		public int sign_size = Noza.scale(20);
		
		/**
		 * Badge resource id, or -1 for none; onDraw draws only when it is positive.
		 */
		private int sign = -1;
		
		public final TextView value;
		public TocHeaderTab(Context context, String text, final Runnable runnable, final boolean selectable, boolean isSelected) {
			super(context);
			// The transparent background also lets this LinearLayout's onDraw run, which the badge
			// relies on.
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			// Set before the touch listener exists, so a tab that starts selected and is
			// selectable already ignores touches.
			setSelected(isSelected);
			
			value = new TextView(getContext());
			value.setBackgroundColor(Color.TRANSPARENT);
			value.setTextColor(isSelected ? Skin.TITLE_COLOR : Skin.TITLE_COLOR_DARK);
			value.setTextSize(13);
			value.setGravity(Gravity.CENTER);
			value.setSingleLine(true);
			value.setText(text);
			int p1 = Noza.scale(3);
			int p2 = Noza.scale(15);
			value.setPadding(p1, p2, p1, p2);
			
			this.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			setClickable(true);
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A selectable tab that is selected consumes all events and reacts to none;
					// otherwise returning false keeps the default click handling.
					if (!selectable || !isSelected()) {
						final int action = event.getAction();
						final float x = event.getX();
						final float y = event.getY();
						if (action == MotionEvent.ACTION_DOWN) {
							setBackgroundColor(Skin.TITLE_BG_PRESSED);
						} else if (action == MotionEvent.ACTION_UP) {
							// A release always clears the pressed background. The callback runs
							// only when the release is strictly inside the bounds and a callback
							// exists.
							setBackgroundColor(Color.TRANSPARENT);
							if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight() && runnable != null) {
								playSoundEffect(SoundEffectConstants.CLICK);
								runnable.run();
							}
						} else if (action == MotionEvent.ACTION_MOVE) {
							// Dragging outside the bounds drops the pressed color.
							if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) setBackgroundColor(Color.TRANSPARENT);
						} else if (action == MotionEvent.ACTION_CANCEL) {
							setBackgroundColor(Color.TRANSPARENT);
						}
						return false;
					}
					return true;
				}			
			});
		}
		
		public void setSign() {
			setSign(R.drawable.sign_new);
		}
		
		public void setSign(int resId) {
			sign = resId;
			// postInvalidate may be called off the UI thread; the next draw shows the change.
			postInvalidate();
		}
		
		public void clearSign() {
			sign = -1;
			postInvalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			if (sign > 0) {
				// Decoded on every draw; a null bitmap skips the badge.
				Bitmap s = BitmapFactory.decodeResource(getContext().getResources(), sign);
				if (s != null) {
					Rect src = new Rect(0, 0, s.getWidth(), s.getHeight());
					int top = Noza.scale(12);
					// The badge's left edge is the label's right edge, at a fixed scaled top of
					// 12, drawn as a sign_size square.
					Rect dst = new Rect(value.getRight(), top, value.getRight() + sign_size, top + sign_size);					
					canvas.drawBitmap(s, src, dst, null);
				}
			}
		}
	}
}
