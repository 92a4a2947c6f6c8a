/*
 * Paged emoji keyboard. Each row of the Emojis table becomes one 3×7 page of image buttons, and a
 * tap sends that emoji's Emoji.LIST string to onInsertSmiley. Every page is built up front and
 * held in views; the pager adapter only attaches and detaches these same instances. Page changes
 * update a dot indicator below the pager, and tapping the indicator opens the full EmojiSelector
 * dialog with the same callback.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Emoji;
import torsalor.up.standard.clazz.TouchListener;

public class EmojiSelectorLayout extends LinearLayout {
	
	public EmojiSelectorLayout(NozaLayout upLayout, Storage.StringRunnable onInsertSmiley) {
		super(upLayout.context);
		
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.onInsertSmiley = onInsertSmiley;
		
		this.setBackgroundColor(Skin.BG);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		// One page per Emojis row; the list's size drives both the adapter count and the indicator
		// dot count.
		views = new ArrayList<EmojiLayout>();
		for (int i = 0; i < Emojis.length; i++) {
			views.add(new EmojiLayout(context, i, onInsertSmiley));
		}
		
		sign = new SmallSignLayout();
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		pager.setAdapter(new PagerAdapter() {
			// Only detaches the cached page; the same object is re-added when the pager
			// instantiates that index again.
			@Override
			public void destroyItem(View viewPager, int index, Object object) {
				((ViewPager)viewPager).removeView(views.get(index));
			}
			@Override
			public void finishUpdate(View view) {}
			@Override
			public int getCount() {
				return views.size();
			}
			@Override
			public Object instantiateItem(View viewPager, int index) {
				final View child = views.get(index);
				((ViewPager)viewPager).addView(child);
				return child;
			}
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {}
			// Nothing is saved, so the pager does not preserve page state through this adapter.
			@Override
			public Parcelable saveState() {
				return null;
			}
			@Override
			public void startUpdate(View view) {}
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int position) {
				sign.setSign(views.size(), position);
			}
        });
        this.addView(new Line(context));
        // Pager height comes from the page layout's own formula so all three rows fit exactly.
        this.addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, EmojiLayout.getLayoutHeight()));
		this.addView(sign, new LayoutParams(LayoutParams.MATCH_PARENT, Noza.scale(60)));
		// Draws the indicator for the first page, since no page-selected event reports the initial
		// position.
		sign.setSign(views.size(), 0);
	}
	
	private final NozaLayout upLayout;
	private final Context context;
	private final Storage.StringRunnable onInsertSmiley;
	private final ViewPager pager;
	private final SmallSignLayout sign;
	private final ArrayList<EmojiLayout> views;
	
	public static class EmojiLayout extends LinearLayout {
		
		/**
		 * Static so getLayoutHeight can compute a page's height before any page exists.
		 */
		static int padding = Noza.scale(10);
		static int textHeight = Noza.scale(42);
		
		public EmojiLayout(
				Context context, 
				final int emojiType,
				final Storage.StringRunnable onInsertSmiley) {
			super(context);
			
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER);
			this.setPadding(padding, padding, padding, 0);
			
			// Three rows of seven emoji buttons per page
			for (int i = 0; i < 3; i++) {
				final LinearLayout line = new LinearLayout(context);
				line.setBackgroundColor(Skin.BG);
				line.setOrientation(LinearLayout.HORIZONTAL);
				line.setGravity(Gravity.CENTER);
				line.setPadding(padding, padding, padding, padding);
				for (int j = 0; j < 7; j++) {
					// Row i, column j maps to entry i*7+j, e.g. i=2, j=6 gives 20, so each table
					// row needs at least 21 ids.
					final int emojiIndex = Emojis[emojiType][i * 7 + j];
					// The button starts with a blank image resource that the next line replaces
					// with the emoji drawable.
					final ImageButton button = new ImageButton(context, R.drawable.sign_blank, new Runnable() {
						public void run() {
							if (onInsertSmiley != null) {
								onInsertSmiley.run(Emoji.LIST[emojiIndex]);
							}
						}
					});
					button.setImageDrawable(Drawables.getDrawable(context, "resource://emoji_" + emojiIndex));
					// Weight 1 on all seven buttons splits the row width equally.
					line.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, textHeight, 1));
				}
				this.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
		
		public static int getLayoutHeight() {
			// Each row is textHeight plus top and bottom padding, and the page adds only top
			// padding. With the 42 and 10 bases that is (42+20)*3+10 = 196 before scaling.
			return (textHeight + padding * 2) * 3 + padding;
		}
	}
	
	/**
	 * Page-dot indicator drawn on a canvas, with a bitmap in a square at its right edge; tapping
	 * anywhere opens the full emoji dialog.
	 */
	private class SmallSignLayout extends FrameLayout {
		private int total = 0;
		private int current = 0;
		private final int signRadius = Noza.scale(6);
		private final int signPadding = Noza.scale(6);
		private final Paint paint;
		
		public SmallSignLayout() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					// The dialog receives the same callback, so its confirmed string is inserted
					// just as a single tap would be.
					new EmojiSelector(upLayout, onInsertSmiley);
				}
			}, null));
		}
		public void setSign(int total, int current) {
			this.total = total;
			this.current = current;
			// Stores the values and schedules a redraw rather than drawing now.
			this.postInvalidate();
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Fewer than two pages, or an out-of-range current page, draws nothing, including the
			// bitmap.
			if (total < 2 || current >= total) return;
			int y = getHeight() / 3;
			// Each dot takes signRadius plus padding on both sides; with four pages at base 6 that
			// is (6+12)*4 = 72 before scaling, centered by the next line.
			int sw = (signRadius + signPadding * 2) * total;
			int x = (this.getWidth() - sw) / 2;
			for (int i = 0; i < total; i++) {
				paint.setColor((i == current) ? Color.GRAY : Color.LTGRAY);
				RectF r = new RectF(x + signPadding, y, x + signPadding + signRadius, y + signRadius);
				canvas.drawOval(r, paint);
				x += (signRadius + signPadding * 2);
			}
			// Scaled into a square as tall as the view at its right edge.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_emoji_more);
			canvas.drawBitmap(
					bitmap, 
					new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), 
					new Rect(getWidth()-getHeight(), 0, getWidth(), getHeight()),
					paint);
		}
	}
	
	/**
	 * Each inner array is one page of 21 ids, read row by row as 3×7. An id indexes Emoji.LIST and
	 * names the emoji_ drawable.
	 */
	private static final int [][] Emojis = {
		{
			349, 359, 85, 86, 360,
			357, 343, 344, 94, 348,
			95, 362, 363, 341, 352,
			96, 350, 355, 347, 340,
			97
		},
		{
			87, 342, 353, 345, 346,
			88, 361, 354, 358, 356,
			351, 377, 368, 165, 13,
			372, 371, 16, 370, 15,
			12
		},
		{
			33, 34, 303, 106, 2,
			49, 51, 68, 70, 320,
			321, 326, 337, 111, 73,
			75, 72, 74, 71, 153,
			152
		},
		{
			261, 186, 283, 200, 201,
			465, 466, 256, 199, 197,
			195, 207, 208, 209, 210,
			211, 212, 213, 214, 215,
			216
		}
	};
}
