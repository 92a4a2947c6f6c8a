/*
 * A TextView that renders emoji or HTML with inline images and paints two overlays on top of its
 * text in onDraw: a numbered badge and a sign bitmap. setEmojiText turns emoji into img tags, and
 * EmojiDrawableGetter resolves them to drawables fitted to the current line spacing.
 * setClickMethod swaps link spans so that clicks go through Url.open.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Drawables;
import torsalor.up.util.Emoji;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class CnTextView extends TextView {
	
	private int topNumber = 0;
	private CartoonView.BitmapGetter bitmapGetter = null;
	/**
	 * Side length of the sign drawn in the top-right corner. It is public so callers can change it
	 * before the next draw.
	 */
	public int sign_size = UpLayout.scale(24);
	
	public CnTextView(Context context) { super(context); }
	
	/**
	 * Zero or less hides the badge.
	 */
	public void setTopNumber(int number) {
		topNumber = number;
		postInvalidate();
	}
	public void setSign() {
		setSign(R.drawable.sign_new);
	}
	public void setSign(CartoonView.BitmapGetter bitmapGetter) {
		this.bitmapGetter = bitmapGetter;
		postInvalidate();
	}
	/**
	 * The resource is decoded again on every draw, because onDraw recycles each bitmap it gets.
	 */
	public void setSign(final int sign) {
		bitmapGetter = new CartoonView.BitmapGetter() { public Bitmap get() {
			return BitmapFactory.decodeResource(getContext().getResources(), sign);
		}};
		postInvalidate();
	}
	public void clearSign() {
		bitmapGetter = null;
		postInvalidate();
	}
	public void setBold(boolean bold) {
		if (bold) setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		else setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}
	public void setShadow() {
		setShadowLayer(UpLayout.scale(5), UpLayout.scale(3), UpLayout.scale(3), Color.BLACK);
	}
	public void setEmojiText(String text) {
		// Ampersands and angle brackets are escaped first so only the img tags inserted below parse as markup.
		String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		for (int i = 0; i < Emoji.LIST.length; i++) {
			html = html.replace(Emoji.LIST[i], "<img src='resource://emoji_" + i + "'/>");
		}
		for (int i = 0; i < Emoji.SMILEY.length; i++) {
			html = html.replace(Emoji.SMILEY[i], "<img src='resource://smiley_" + i + "'/>");
		}
		// Html.fromHtml treats newlines as whitespace, so they become br tags to keep line breaks.
		String htmlWithBreaks = html.replace("\n", "<br>");		
		int textSize = (int) this.getTextSize();
		// Space between lines beyond the text size, passed on so emoji images can fill it.
		int lineSpaceInterval = this.getLineHeight() - textSize;
		super.setText(Html.fromHtml(htmlWithBreaks, new EmojiDrawableGetter(getContext(), textSize, lineSpaceInterval), null));
	}
	public void setHtml(String html) {
		int textSize = (int) this.getTextSize();
		int lineSpaceInterval = this.getLineHeight() - textSize;
		super.setText(Html.fromHtml(html, new EmojiDrawableGetter(getContext(), textSize, lineSpaceInterval), null));
	}
	
	public static class EmojiDrawableGetter implements Html.ImageGetter {
		
		final Context context;
		private final int textSize;
		private final int lineSpaceInterval;
		private final int size = UpLayout.scale(32);
		
		public EmojiDrawableGetter(Context context, int textSize, int lineSpaceInterval) {
			this.context = context;
			this.textSize = textSize;
			this.lineSpaceInterval = lineSpaceInterval;
		}
		
		@Override
		public Drawable getDrawable(String source) {
			Drawable result = null;
			// With little line spacing, the image is a size-by-size square. With more, the icon is
			// drawn at the top of a taller transparent bitmap. For example, with size 32, textSize
			// 24, lineSpaceInterval 10 and scale(1) at 1, topMovement is 5 and the bitmap is 32 by
			// 37.
			if (lineSpaceInterval <= UpLayout.scale(5)) {
				result = Drawables.getDrawable(context, source);
				result.setBounds(0, 0, size, size);
			} else {
				Resources res = context.getResources();
				int resID = res.getIdentifier(source.substring(11), "drawable", context.getPackageName());
				Bitmap src = BitmapFactory.decodeResource(res, resID);
				int topMovement = (size - textSize) / 2 + UpLayout.scale(1);
				Bitmap dst = Bitmap.createBitmap(size, size + lineSpaceInterval - topMovement, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(dst);		
	            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, size, size), null);		
	            result = new BitmapDrawable(context.getResources(), dst);
	            result.setBounds(0, 0, size, size + lineSpaceInterval - topMovement);
			}
			return result;
		}
		
	}
	
	/**
	 * Replaces each URLSpan over the same range with one that opens via Url.open. Auto-link is
	 * switched off so setText adds no default spans. Text that is not Spannable is left unchanged.
	 */
	public void setClickMethod(final UpLayout upLayout) {
		CharSequence text = getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) text;
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);			
			for (final URLSpan url : urls) {
				final String link = url.getURL();
				URLSpan myURLSpan = new URLSpan(link) { public void onClick(View widget) { 
					Url.open(upLayout, link);
				}};
				style.removeSpan(url);
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			setAutoLinkMask(0);
			setText(style);
		}
	}
	public void setTextSelectable(boolean selectable) {
		try {
			// Looked up by reflection, so the call is skipped where TextView lacks the method.
			Method method = Utils.getMethod(TextView.class, "setTextIsSelectable");
			if (method != null) method.invoke(this, selectable);
		} catch (Exception e) { }
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The badge is 20 scaled px wide, inset from top and right by the larger of the padding
		// and 10 scaled px; its bitmap is built and recycled on every draw.
		if (topNumber > 0) {
			int size = UpLayout.scale(20);
			Bitmap ball = Drawables.getNumberRoundRedBitmap(topNumber);
			int top = Math.max(getPaddingTop(), UpLayout.scale(10));
			int right = Math.max(getPaddingRight(), UpLayout.scale(10));
			RectF dst = new RectF(getWidth() - right - size, top, getWidth() - right, top + size);
			canvas.drawBitmap(ball, new Rect(0, 0, ball.getWidth(), ball.getHeight()), dst, null);	
			ball.recycle();
		}
		if (bitmapGetter != null) {
			// The bitmap is recycled right after drawing, so the getter must return one that
			// nothing else uses.
			Bitmap bm = bitmapGetter.get();
			if (bm != null) {
				Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
				Rect dst = new Rect(getWidth() - sign_size, 0, getWidth(), sign_size);
				canvas.drawBitmap(bm, src, dst, null);
				bm.recycle();
			}
		}
	}

}
