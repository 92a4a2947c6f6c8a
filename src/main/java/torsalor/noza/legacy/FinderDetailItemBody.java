/*
 * Shows one question item as a card: a bordered container holds the item's text and pictures and a
 * list of answer options, and a Sign view on top draws a generated corner badge. The view is built
 * once and filled again by each set() call. set() swaps the badge bitmap and refills the content.
 * It then shows or hides the options and makes the container open the item's detail dialog on tap.
 * The inner options list creates its rows once and only restyles and shows or hides them. A tap on
 * a row submits that option through QuestionUtil.answer when the item's vote check passes.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.dialog.QuestionDetailDialog;
import torsalor.noza.question.layout.OptionView;
import torsalor.noza.question.layout.Sign;
import torsalor.up.standard.Alert;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.IntegratedLayout;

public class FinderDetailItemBody extends FrameLayout {
	
	/**
	 * Item shown by the last set() call; null until set() has run once.
	 */
	Question question = null;
	
	private final Context context;
	private final NozaLayout upLayout;
	private final IntegratedLayout content;
	
	public final FinderDetailItemOptions options;
	final Drawable blank = new ColorDrawable(Color.LTGRAY);
	private final Sign sign;
	/**
	 * Bordered block holding the content and the options. Its touch listener is replaced on every
	 * set() call that has a body.
	 */
	Border container;
	
	public FinderDetailItemBody(final NozaLayout upLayout) {
		super(upLayout.context);
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		// Bottom padding is zero, so stacked cards are spaced only by their top padding.
		this.setPadding(BorderText.itemPadding,BorderText.itemPadding,BorderText.itemPadding,0);
		
		final int padding = Noza.scale(12f);
		container = new Border(upLayout.context,Skin.BLOCK_LINE);
		container.setBackgroundColor(Skin.BLOCK_BG);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(padding,padding,padding,padding);
		
		content = new IntegratedLayout(upLayout,LinearLayout.LayoutParams.MATCH_PARENT,Noza.scale(10f));
		content.setPadding(Noza.scale(10f),Noza.scale(10f),Noza.scale(10f),Noza.scale(15f));
		options = new FinderDetailItemOptions();
		container.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		container.addView(options);
		this.addView(container, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		sign = new Sign(context);
		// Added after the container, so FrameLayout draws the sign over the card. 1200f/9.375f is
		// 128f, the same size that getIndexBitmap passes to Noza.scale for its square bitmap.
		this.addView(sign, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Noza.scale(1200f/9.375f)));
	}
	
	/**
	 * A negative selection means no option is chosen yet, and index is printed as "No.<index>" on
	 * the badge. The sign is updated even when the item has no body.
	 */
	public void set(final Question group, final Question item, final boolean withAnswer, final int index, final int selection, final Runnable onDetailDismiss, final Storage.IntRunnable onAnswered) {
		question = item;
		
		// Each call creates a new bitmap, so the previous one is recycled first to free its pixel
		// memory before the reference is overwritten.
		if (sign.bmp!=null) sign.bmp.recycle();
		// Items without options are drawn with the group sign
		sign.bmp = getIndexBitmap(this.getContext(),index,item.optionTotal==0,question.category);
		// postInvalidate makes the sign redraw with the new bitmap.
		sign.postInvalidate();
		sign.setVisibility(View.VISIBLE);
		
		// When the body is null, the content, options and touch listener keep whatever an earlier
		// set() call gave them.
		if (item.body == null) return;
		// Any Error or Exception while filling the views is shown as a toast instead of crashing
		// the list.
		try {
			content.set(item.body.title, item.body.contentSummary, item.body.pictures);
			if (item.optionTotal == 0) {
				options.setVisibility(View.GONE);
			} else {
				options.set(group, item, selection, withAnswer, onAnswered);
				options.setVisibility(View.VISIBLE);
			}
			
			container.setClickable(true);
			// A tap on the card opens the detail dialog for this item and passes onDetailDismiss
			// through. The two colours are handed to TouchListener.setBg.
			container.setOnTouchListener(new TouchListener(container,new Runnable() {
				public void run() {
					QuestionDetailDialog.open(upLayout, item, onDetailDismiss);
				}
			},null).setBg(Skin.BLOCK_BG, Color.parseColor("#F7F7F7")));
		} catch(Error e) {
			Alert.toast(upLayout.context, "Error:" + e.getLocalizedMessage());
		} catch(Exception e) {
			Alert.toast(upLayout.context, "Exception:" + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Draws the badge on an s2 by s2 ARGB bitmap. For a group item, a sign drawable is first
	 * stretched over the whole bitmap, and the find variant is chosen when the category equals the
	 * find title string. Then a coloured right triangle with legs s1 is filled in the top-right
	 * corner, and the index text is drawn along its diagonal. For example, if Noza.scale returned
	 * 60, 128 and 10, the triangle would span (68,0), (128,0) and (128,60), and the text line
	 * would run from (78,0) to (128,50).
	 */
	private static Bitmap getIndexBitmap(final Context context, final int index, final boolean isGroup, final String category) {
		final String txt = "No." + String.valueOf(index);
		final int s1 = Noza.scale(60f);
		final int s2 = Noza.scale(128f);
		final int p = Noza.scale(10f);
		
		final Bitmap rtn = Bitmap.createBitmap(s2, s2, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(rtn);
		
		if (isGroup) {
			int res;
			if (context.getString(R.string.chemical_title_find).equals(category)) {
				res = R.drawable.sign_surveyfind;
			} else {
				res = R.drawable.sign_survey;
			}
			
			final Bitmap group = BitmapFactory.decodeResource(context.getResources(), res);
			canvas.drawBitmap(group, new Rect(0,0,group.getWidth(),group.getHeight()), new Rect(0,0,s2,s2), null);
		}
		
		// Corner triangle in the top right
		Path path = new Path();
		path.moveTo(s2-s1, 0);
		path.lineTo(s2, 0);
		path.lineTo(s2, s1);
		path.close();
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Skin.COLORFUL);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		
		// Diagonal path for the index text
		path.reset();
		// The line is parallel to the triangle's hypotenuse but inset by p. With centre alignment
		// and zero offsets, the text is centred along this line with its baseline on it.
		path.moveTo(s2-s1+p, 0);
		path.lineTo(s2, s1-p);
		
		// reset() clears the anti-aliasing and fill style set for the triangle before the text
		// paint is configured.
		paint.reset();
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(Noza.scale(12f));
		canvas.drawTextOnPath(txt, path, 0, 0, paint);
		
		return rtn;
	}
	
	/**
	 * Option rows for one item. Child i is always the OptionView for option i, which set() relies
	 * on through getChildAt(i).
	 */
	private class FinderDetailItemOptions extends LinearLayout {
		
		public FinderDetailItemOptions() {
			super(upLayout.context);
			this.setBackgroundColor(Color.parseColor("#F7F7F7"));
			this.setOrientation(VERTICAL);
			this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			final int padding = Noza.scale(10f);
			this.setPadding(padding, padding, padding, padding);
			// Exactly MAX_OPTIONS rows are created, all hidden, and nothing else is added. The
			// index passed to each OptionView matches its child position.
			for (int i=0;i<Question.MAX_OPTIONS;i++) {
				final OptionView line = new OptionView(context,i);
				line.setVisibility(View.GONE);
				this.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		
		public void set(final Question group, final Question item, final int selection, final boolean withAnswer, final Storage.IntRunnable onAnswered) {
			final QuestionContent body = item.body;
			// Returns without touching any row when there are no options, so rows keep their state
			// from the previous item.
			if (item.body==null || body.options==null || body.options.size()==0) return;
			
			for (int i=0;i<Question.MAX_OPTIONS;i++) {
				OptionView line = (OptionView)this.getChildAt(i);
				
				if (body.options!=null && i<body.options.size()) {
					final int optionIndex = i;
					// The last argument is true only when answers are not shown and nothing is
					// selected yet.
					line.set(body.options.get(i), new Runnable() {
						public void run() {
							// optionIndex is a final copy of i so the click runnable captures this
							// row's index. The answer is sent only when checkVote() returns true.
							if (item.checkVote()) {
								QuestionUtil.answer(upLayout,item,"",optionIndex,"","",onAnswered,null,withAnswer,true);
							}
						}
					}, !withAnswer && selection<0);
					
					// With no selection, every row uses the colourful normal style with a line
					// added. Otherwise only the selected row is bold and colourful, the others
					// turn dark, and the line is removed from all of them.
					if (selection<0) {
						line.text.setTextColor(Skin.COLORFUL_TEXT);
						line.text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						line.text.addLine();
					} else {
						if (selection == i) {
							line.text.setTextColor(Skin.COLORFUL_TEXT);
							line.text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
							line.text.removeLine();
						} else {
							line.text.setTextColor(Skin.COLOR_DARK);
							line.text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
							line.text.removeLine();
						}
					}
					line.text.setSingleLine(false);
					line.setVisibility(View.VISIBLE);
				} else {
					line.setVisibility(View.GONE);
				}
			}
		}
		
	}
	
}
