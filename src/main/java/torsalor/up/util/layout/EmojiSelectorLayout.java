/*
 * Builds a paged emoji keyboard with one EmojiLayout page per row of the Emojis table, shown in a
 * ViewPager with a SmallSignLayout dot strip below it. The constructor creates every page up
 * front, so the adapter only attaches and detaches those same views. The page-change listener
 * keeps the dots in step with the pager. Each emoji button turns its table value into a string and
 * passes it to onInsertSmiley, while the last cell of each page runs onBack. The public height
 * tells a parent how much room the pager and strip need.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Emoji;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class EmojiSelectorLayout extends LinearLayout {

	private final UpLayout upLayout;
	private final Context context;
	private final Utils.StringRunnable onInsertSmiley;
	private final SmallSignLayout sign;
	/**
	 * Pager height plus the 60-unit indicator strip; the Line added above them is not counted.
	 */
	public final int height;
	private final ViewPager pager;

	/**
	 * Every page, built once in the constructor and kept for the layout's lifetime; the adapter
	 * indexes into this list by page position.
	 */
	private final ArrayList<EmojiLayout> views;

	public EmojiSelectorLayout(UpLayout _uiCenter, Utils.StringRunnable onInsertSmiley, Runnable onBack) {
		super(_uiCenter.context);
		this.upLayout = _uiCenter;
		this.context = upLayout.context;
		this.onInsertSmiley = onInsertSmiley;
		setBackgroundColor(Skin.BG);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		views = new ArrayList<EmojiLayout>();
		for (int i = 0; i < Emojis.length; i++) {
			views.add(new EmojiLayout(context, i, onInsertSmiley, onBack));
		}

		// All pages share the same fixed grid, so the first page's height sizes the pager.
		int layoutHeight = views.get(0).getLayoutHeight();

		sign = new SmallSignLayout();
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);

		pager.setAdapter(new PagerAdapter() {
			@Override
			public void startUpdate(View container) {
			}

			@Override
			public Object instantiateItem(View container, int position) {
				// Reuses the prebuilt page rather than creating one, so the view itself serves as
				// the adapter's key object.
				View view = views.get(position);
				((ViewPager) container).addView(view);
				return view;
			}

			// Detaches the page from the pager but keeps it in views, so the same page can be
			// attached again when the user swipes back.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity match works because instantiateItem returns the page view itself as its
				// key.
				return view == object;
			}

			@Override
			public void finishUpdate(View container) {
			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// Redraws the dots with the newly selected page highlighted.
				sign.setSign(views.size(), index);
			}

			@Override
			public void onPageScrolled(int index, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int index) {
			}
		});

		addView(new Line(context));
		addView(pager, new LayoutParams(LayoutParams.FILL_PARENT, layoutHeight));
		addView(sign, new LayoutParams(LayoutParams.FILL_PARENT, UpLayout.scale(60)));
		// Starts the dots on page 0 so they are drawn before any swipe.
		sign.setSign(views.size(), 0);
		this.height = UpLayout.scale(60) + layoutHeight;
	}

	/**
	 * One page of three rows with seven equal-width buttons each. Cells take table entries in
	 * order as i * 7 + j, and the bottom-right cell (row 2, column 6) becomes the back button, so
	 * indices 0 through 19 of a row are read, matching each row's 20 entries.
	 */
	public static class EmojiLayout extends LinearLayout {

		int padding = UpLayout.scale(10);
		int textHeight = UpLayout.scale(42);

		public EmojiLayout(Context context, final int emojiType, final Utils.StringRunnable onInsertSmiley, Runnable onBack) {
			super(context);
			setBackgroundColor(Skin.BG);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);

			setPadding(padding, padding, padding, 0);

			for (int i = 0; i < 3; i++) {
				LinearLayout line = new LinearLayout(context);
				line.setBackgroundColor(Skin.BG);
				line.setOrientation(HORIZONTAL);
				line.setGravity(Gravity.CENTER);

				line.setPadding(padding, padding, padding, padding);

				for (int j = 0; j < 7; j++) {
					ImageButton button;

					if ((i == 2) && (j == 6)) {
						button = new ImageButton(context, R.drawable.backspace, onBack);
					} else {
						// Table value for this cell; index 20 is never reached because cell (2, 6)
						// is handled above.
						final int emojiIndex = Emojis[emojiType][i * 7 + j];
						button = new ImageButton(context, R.drawable.sign_blank, new Runnable() {
							@Override
							public void run() {
								if (onInsertSmiley != null) {
									String text;
									// Values past the end of Emoji.LIST continue into
									// Emoji.SMILEY: value minus Emoji.LIST.length is the SMILEY
									// index, and the drawable name below uses the same offset.
									if (emojiIndex > Emoji.LIST.length - 1) {
										text = Emoji.SMILEY[emojiIndex - Emoji.LIST.length];
									} else {
										text = Emoji.LIST[emojiIndex];
									}
									onInsertSmiley.run(text);
								}
							}
						});

						if (emojiIndex > Emoji.LIST.length - 1) {
							button.setImageDrawable(Drawables.getDrawable(context,
									"resource://smiley_" + (emojiIndex - Emoji.LIST.length)));
						} else {
							button.setImageDrawable(Drawables.getDrawable(context, "resource://emoji_" + emojiIndex));
						}
					}
					// Weight 1 with equal heights splits each row's width evenly among its seven
					// buttons.
					line.addView(button, new LayoutParams(LayoutParams.FILL_PARENT, textHeight, 1));
				}
				addView(line, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}

		/**
		 * Three rows, each its button height plus top and bottom row padding, plus the page's own
		 * top padding; with scaled values 42 and 10 this is (42 + 20) * 3 + 10 = 196.
		 */
		public int getLayoutHeight() {
			return (textHeight + padding * 2) * 3 + padding;
		}

	}

	/**
	 * Page indicator that draws one dot per page and an image at its right end; a touch anywhere
	 * on it constructs an EmojiSelector with the same UpLayout and insert callback.
	 */
	private class SmallSignLayout extends FrameLayout {

		private int total = 0;
		private int current = 0;

		private final int signRadius = UpLayout.scale(6);
		private final int signPadding = UpLayout.scale(6);

		private final Paint paint;

		public SmallSignLayout() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);

			paint = new Paint();
			paint.setStyle(Style.FILL);

			setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					new EmojiSelector(upLayout, onInsertSmiley);
				}
			}, null));
		}

		public void setSign(int total, int current) {
			this.total = total;
			this.current = current;
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Nothing is drawn for a single page or an out-of-range current index.
			if ((total < 2) || (current >= total))
				return;

			int y = getHeight() / 3;
			// Each dot occupies a slot of signRadius plus padding on both sides, and the row of
			// slots is centred; with 5 pages and both values at 6 the row is (6 + 12) * 5 = 90
			// wide, starting at (width - 90) / 2.
			int sw = (signRadius + signPadding * 2) * total;
			int x = (getWidth() - sw) / 2;
			for (int i = 0; i < total; i++) {
				paint.setColor((i == current) ? Color.GRAY : Color.LTGRAY);
				// The oval is signRadius wide and tall, inset by signPadding within its slot, a
				// third of the way down the strip.
				canvas.drawOval(new RectF(x + signPadding, y, x + signPadding + signRadius, y + signRadius), paint);
				x += signRadius + signPadding * 2;
			}

			// The image is scaled into a square at the right edge whose side equals the strip's
			// height.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_emoji_more);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(getWidth()
					- getHeight(), 0, getWidth(), getHeight()), paint);

		}

	}

	/**
	 * Each row is one page in pager order, and the grid reads the first 20 entries of a row.
	 * Values below Emoji.LIST.length index that list, and larger ones are offset into
	 * Emoji.SMILEY.
	 */
	private static final int[][] Emojis = { { 471, 472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484,
			485, 486, 487, 488, 489, 490 }, { 491, 492, 493, 494, 495, 496, 497, 498, 499, 500, 501, 502, 503, 504,
			505, 506, 507, 508, 509, 510 },
			{ 511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527, 528, 529, 530 },
			{ 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550 },
			{ 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 165, 370, 368, 377, 360, 361, 357, 363, 94, 96 } };

}
