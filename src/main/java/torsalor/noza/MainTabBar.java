/*
 * Draws the bottom navigation bar of four tabs for a six-page pager: the first tab stands for all
 * three question pages, and the others stand for pages 3, 4 and 5. Taps report a pager index
 * through onSetIndex. The owner feeds pager scrolls into onPageScrolled and settled pages into
 * selectTab, and together these move a highlight rectangle that onDraw paints from mCurrentPage
 * and mPositionOffset. A blank gap of blankWidth sits between the second and third tabs.
 * currentQuestions remembers the last question page, so returning to the first tab reopens it.
 */
package torsalor.noza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.standard.layout.SignImageView;

public class MainTabBar extends LinearLayout {

	/**
	 * Horizontal gap between tabs two and three, twice MainButton.radius; width is each tab's base
	 * share of the rest. For example, screenWidth 1080 and blankWidth 120 give width 240, and tabs
	 * of 240, 300, 300 and 240 that sum to 1080.
	 */
	private final int blankWidth;
	private final int width;
	public static final int height = Noza.scale(72);
	private final Paint mPaint;
	/**
	 * Highlight state read by onDraw: mCurrentPage is the tab index 0–3, and mPositionOffset is
	 * the scroll fraction toward the next tab.
	 */
	float mPositionOffset = 0;
	int mCurrentPage = 0;
	/**
	 * currentQuestions is the question page (0–2) that the first tab reopens; currentSelected is
	 * the last pager index passed to setCurrentItem.
	 */
	int currentQuestions = 0;
	int currentSelected = 0;
	private final Context context;
	private final NozaLayout upLayout;

	public MainTabBar(final NozaLayout upLayout, final Storage.IntRunnable onSetIndex) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
		blankWidth = MainButton.radius * 2;
		width = (Noza.screenWidth - blankWidth) / 4;

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Skin.TITLE_BG_PRESSED);
		mPaint.setStyle(Paint.Style.FILL);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(Skin.TITLE_BG);
		this.setGravity(Gravity.CENTER_VERTICAL);

		final MainTab b1 = new MainTab(context, R.string.app_name, R.drawable.question, R.drawable.question__, new Runnable() {
			@Override
			public void run() {
				onSetIndex.run(currentQuestions);
			}
		}, true, true);
		final MainTab b2 = new MainTab(context, R.string.discover, R.drawable.discover, R.drawable.discover__, new Runnable() {
			@Override
			public void run() {
				remember();
				onSetIndex.run(3);
			}
		}, true, false);
		final MainTab b3 = new MainTab(context, R.string.chat, R.drawable.chat, R.drawable.chat__, new Runnable() {
			@Override
			public void run() {
				remember();
				onSetIndex.run(4);
			}
		}, true, false);
		final MainTab b4 = new MainTab(context, R.string.me, R.drawable.me, R.drawable.me__, new Runnable() {
			@Override
			public void run() {
				remember();
				onSetIndex.run(5);
			}
		}, true, false);

		// The padding pushes the icons of tabs two and three away from the middle, leaving half
		// the gap inside each tab.
		b2.setPadding(0, 0, blankWidth / 2, 0);
		b3.setPadding(blankWidth / 2, 0, 0, 0);
		this.addView(b1, width, height);
		this.addView(b2, width + blankWidth / 2, height);
		this.addView(b3, width + blankWidth / 2, height);
		this.addView(b4, width, height);
	}

	// Keeps the last selected question page so the first tab can return to it
	private void remember() {
		if (currentSelected <= 2)
			currentQuestions = currentSelected;
	}

	/**
	 * Places the highlight over the current tab and slides it by the offset. For example, on tab 2
	 * with getWidth 1080, width 240 and offset 0.5, right is 1080 - 240 + 120 = 960 and left is
	 * 720. Moves between tabs two and three span width plus blankWidth so the highlight crosses
	 * the gap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left, right;
		if (mCurrentPage == 0) {
			left = width * mPositionOffset;
			right = left + width;
		} else if (mCurrentPage == 1) {
			left = mPositionOffset > 0 ? width + (width + blankWidth) * mPositionOffset : width + width * mPositionOffset;
			right = left + width;
		} else if (mCurrentPage == 2) {
			right = mPositionOffset > 0 ? this.getWidth() - width + width * mPositionOffset : this.getWidth() - width
					+ (width + blankWidth) * mPositionOffset;
			left = right - width;
		} else if (mCurrentPage == 3) {
			right = this.getWidth() + width * mPositionOffset;
			left = right - width;
		} else {
			// An out-of-range page resets to pager index 3, which maps to tab 1, and nothing is
			// drawn this frame.
			setCurrentItem(3);
			return;
		}
		canvas.drawRect(new Rect((int) left, 0, (int) right, this.getHeight()), mPaint);
	}

	/**
	 * Pager positions 0 and 1 lie wholly within the first tab, so they leave the highlight alone.
	 * Position 2 moves it only once it starts sliding toward page 3 (offset above 0). Later
	 * positions map to the position minus 2, and 5 or more gives 3.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (position <= 1)
			return;
		else if (position == 2) {
			if (!(positionOffset > 0))
				return;
			mCurrentPage = 0;
		} else if (position == 3)
			mCurrentPage = 1;
		else if (position == 4)
			mCurrentPage = 2;
		else
			mCurrentPage = 3;
		this.mPositionOffset = positionOffset;
		// postInvalidate schedules onDraw and may be called off the UI thread.
		this.postInvalidate();
	}

	/**
	 * Maps a pager index to a tab the same way selectTab does and records the index, also keeping
	 * it as currentQuestions when it is a question page.
	 */
	private void setCurrentItem(final int index) {
		if (index == 0 || index == 1 || index == 2)
			mCurrentPage = 0;
		else if (index == 3)
			mCurrentPage = 1;
		else if (index == 4)
			mCurrentPage = 2;
		else
			mCurrentPage = 3;
		currentSelected = index;
		if (index <= 2) {
			currentQuestions = index;
		}
		this.postInvalidate();
	}

	public void refreshSign() {
		// Badges the third tab (chat) when there is a system notice, an unread message or a
		// pending request, and clears the badge otherwise.
		signTab(2, upLayout.user.signSystemNotice || upLayout.user.hasUnRead() || upLayout.hasUnAcceptRequest());
	}

	public void selectTab(final int index) {
		if (index == 0 || index == 1 || index == 2) {
			exexSelectTab(0);
		} else {
			if (index == 3) {
				exexSelectTab(1);
			} else if (index == 4) {
				exexSelectTab(2);
			} else {
				exexSelectTab(3);
			}
		}
		// Tab visuals change at once; the highlight snaps to the tab 150 ms later with its offset
		// zeroed. new Handler() binds to the calling thread's Looper, so this must run on a thread
		// that has one, such as the UI thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mPositionOffset = 0;
				setCurrentItem(index);
			}
		}, 150);
	}

	private void exexSelectTab(final int index) {
		// Any exception, such as a child that is not a MainTab, ends the loop and is ignored.
		try {
			for (int i = 0; i < this.getChildCount(); i++) {
				final MainTab view = (MainTab) this.getChildAt(i);
				if (i == index) {
					view.select();
					view.setSelected(true);
				} else {
					view.normal();
					view.setSelected(false);
				}
			}
		} catch (Exception e) {
		}
	}

	private void signTab(final int index, final boolean sign) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < MainTabBar.this.getChildCount(); i++) {
						final MainTab view = (MainTab) MainTabBar.this.getChildAt(i);
						if (i == index) {
							if (sign) {
								view.setSign();
							} else {
								view.clearSign();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * One icon-over-label tab: icon1 is shown when pressed or selected, and icon2 otherwise.
	 * select() and press() differ only in where they are called.
	 */
	public static class MainTab extends LinearLayout {

		public final TextView text;
		private final SignImageView tab;
		private final int icon1, icon2;

		public MainTab(Context context, final int label, final int icon1, final int icon2, final Runnable onClick,
				final boolean selectable, final boolean isSelected) {
			super(context);
			this.icon1 = icon1;
			this.icon2 = icon2;
			tab = new SignImageView(context);
			this.text = new TextView(context);

			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER);
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tab.setPadding(0, Noza.scale(8), 0, 0);
			tab.setImageResource(icon2);
			this.text.setTextSize(12);
			this.text.setTextColor(Skin.TITLE_COLOR_DARK);
			this.text.setGravity(Gravity.CENTER);
			this.text.setSingleLine();
			this.text.setText(label);
			addView(tab, new LinearLayout.LayoutParams(Noza.scale(68), Noza.scale(40)));
			addView(this.text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			setClickable(true);
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true swallows touches on a selectable tab that is already
					// selected, so tapping the current tab does not run onClick again.
					if (selectable && v.isSelected()) {
						return true;
					}
					final int motion = event.getAction();
					final float x = event.getX();
					final float y = event.getY();
					if (motion == MotionEvent.ACTION_DOWN) {
						press();
					} else if (motion == MotionEvent.ACTION_UP) {
						// A release counts as a tap only inside the view's bounds. Selecting first
						// deselects every sibling, which requires each sibling to be a MainTab.
						if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
							if (selectable) {
								final LinearLayout parent = (LinearLayout) v.getParent();
								for (int i = 0; i < parent.getChildCount(); i++) {
									((MainTab) parent.getChildAt(i)).normal();
									((MainTab) parent.getChildAt(i)).setSelected(false);
								}
								setSelected(true);
								select();
							} else {
								normal();
							}
							if (onClick != null) {
								playSoundEffect(SoundEffectConstants.CLICK);
								onClick.run();
							}
						}
					} else if (motion == MotionEvent.ACTION_MOVE) {
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
							normal();
						}
					} else if (motion == MotionEvent.ACTION_CANCEL) {
						normal();
					}
					// Returning false leaves the event to the view's other handling.
					return false;
				}
			});
			// Only the look is selected here; isSelected() stays false, so the first tap on this
			// tab still runs onClick.
			if (isSelected)
				select();
		}

		public void setSign() {
			tab.setSign(R.drawable.sign_new);
		}

		public void setSign(int sign) {
			tab.setSign(sign);
		}

		public void clearSign() {
			tab.clearSign();
		}

		public void normal() {
			tab.setImageResource(icon2);
			text.setTextColor(Skin.TITLE_COLOR_DARK);
		}

		public void press() {
			tab.setImageResource(icon1);
			text.setTextColor(Skin.TITLE_COLOR);
		}

		public void select() {
			tab.setImageResource(icon1);
			text.setTextColor(Skin.TITLE_COLOR);
		}
	}
}
