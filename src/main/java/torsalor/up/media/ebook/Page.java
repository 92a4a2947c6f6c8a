/*
 * Represents one ebook page: it gathers lines until its content rectangle is full, then renders
 * them into a bitmap with an optional header and footer. A paginator checks canAdd() before each
 * add() and starts the next page from clone(), which copies only the layout. add() also builds up
 * the page's plain text, which containsText() searches together with indexTitles. The public index
 * field numbers the footer.
 */
package torsalor.up.media.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;

import torsalor.up.media.StyleSheet;

public class Page {	
	/**
	 * Supplies the bitmap size and the page total shown in the footer.
	 */
	private final PageFactory mFactory;
	
	private final int mWidth;
	private final int mHeight;
	private final String mVerticalAlign;
	/**
	 * Content area: the header is drawn above its top edge and the footer below its bottom edge.
	 */
	private final Rect mRect;
	private final Drawable mBackground;
	private final ArrayList<LineInterface> mLines;
	/**
	 * Sum of the heights of all added lines; it drives canAdd() and vertical alignment.
	 */
	private int mContentHeight = 0;
	
	private final StyleSheet mHeaderStyle;
	private final String mHeaderText;
	private final boolean mHeaderLine;
	private final Paint mHeaderPaint;
	
	private final StyleSheet mFooterStyle;
	private final String mFooterText;
	private final boolean mFooterLine;
	private final Paint mFooterPaint;
	
	public Page(PageFactory factory, String verticalAlign, Rect rect, Drawable bg, StyleSheet headerStyle, StyleSheet footerStyle) {
		mFactory = factory;
		mWidth = factory.mWidth;
		mHeight = factory.mHeight;
		mVerticalAlign = verticalAlign;
		mRect = rect;
		mBackground = bg;
		mLines = new ArrayList<LineInterface>();
		
		mHeaderStyle = headerStyle;
		if (headerStyle != null) {
			mHeaderText = headerStyle.label;
			// A horizontal_line value of "true", in any letter case, turns on the rule line.
			mHeaderLine = headerStyle.horizontal_line.equalsIgnoreCase("true") ? true : false;
			mHeaderPaint = PageFactory.getPaint(headerStyle);
		} else {
			mHeaderText = null;
			mHeaderLine = false;
			mHeaderPaint = null;
		}
		
		mFooterStyle = footerStyle;
		if (footerStyle != null) {
			mFooterText = footerStyle.label;
			mFooterLine = footerStyle.horizontal_line.equalsIgnoreCase("true") ? true : false;
			mFooterPaint = PageFactory.getPaint(footerStyle);
		} else {
			mFooterText = null;
			mFooterLine = false;
			mFooterPaint = null;
		}
	}
	
	/**
	 * Takes its layout from a page-break line.
	 */
	public Page(PageFactory factory, PageBreakLine line) {
		this(factory, line.verticalAlign, line.rect, line.background, line.headerStyle, line.footerStyle);
	}
	
	/**
	 * Lines, text, index and indexTitles are not copied, so the new page starts empty but keeps
	 * inheriteTitle.
	 */
	@Override
	public Page clone() {
		Page newPage = new Page(mFactory, mVerticalAlign, mRect, mBackground, mHeaderStyle, mFooterStyle);
		newPage.inheriteTitle = this.inheriteTitle;
		return newPage;
	}
	
	public boolean canAdd(LineInterface newLine) {
		// The comparison is strict: with a rect height of 800, content of 700 and a 100-pixel
		// line, 800 is not less than 800, so the line is rejected.
		return (getContentHeight() + newLine.getHeight()) < getRect().height() ? true : false;
	}
	
	public void add(LineInterface line) {
		mLines.add(line);
		mContentHeight += line.getHeight();
		// The HTML is converted to plain text so that search matches the visible words rather than
		// the markup.
		if (line.getText() != null) mText += Html.fromHtml(line.getText()).toString();
	}
	
	public boolean isNull() {
		if (mLines == null || mLines.size() == 0) return true;
		return false;
	}
	
	public Rect getRect() {
		return mRect;
	}
	
	public int getContentHeight() {
		return mContentHeight;
	}
	
	/**
	 * Returns null for a page without lines or on any exception; otherwise it returns a full-size
	 * ARGB bitmap.
	 */
	public Bitmap draw() {
		Bitmap bitmap = null;
		try {
			if (isNull()) return bitmap;
			bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			if (mBackground != null) mBackground.draw(canvas);
			int y = 0;
			if (mVerticalAlign.equalsIgnoreCase("middle")||mVerticalAlign.equalsIgnoreCase("center")) {
				// With a top of 100, a height of 800 and content of 500, middle alignment starts
				// the lines at y = 250.
				y = mRect.top + Math.round((mRect.height() - mContentHeight) / 2);
			} else if (mVerticalAlign.equalsIgnoreCase("bottom")) {
				y = mRect.bottom - mContentHeight;
			} else {
				y = mRect.top;
			}
			for (int i=0; i<mLines.size(); i++) {
				LineInterface line = mLines.get(i);
				Rect r = new Rect(mRect.left, y, mRect.right, y+line.getHeight());
				line.draw(canvas, r);
				y = r.bottom;
			}
			if (mHeaderPaint != null && mHeaderText != null && mHeaderText.length() > 0) {
				int hy = 0;
				if (mHeaderLine) {
					// With a rule, the text baseline sits 22 px above the content top. Without
					// one, it is centred in the top band: a top of 60 and a text size of 30 give a
					// baseline of 45.
					canvas.drawLine(mRect.left, mRect.top-12, mRect.right, mRect.top-10, mHeaderPaint);
					hy = mRect.top - 12 - 10;
				} else {
					hy = (mRect.top/2 + (int)mHeaderPaint.getTextSize()/2);
				}
				canvas.drawText(mHeaderText, TextLine.getOriginX(mRect, mHeaderPaint), hy, mHeaderPaint);
			}
			if (mFooterPaint != null) {
				String footer = "";
				// An empty, null or "pagenumber" label shows the page number. For index 2, a total
				// of 10 gives "3/10", and a total of 0 gives just "3".
				if (mFooterText == null || mFooterText.length() == 0 || mFooterText.equalsIgnoreCase("pagenumber")) {
					final int total = mFactory.getTotal();
					final String s = total > 0 ? "/"+total : "";
					footer = (index + 1) + s;
				} else {
					footer = mFooterText;
				}
				// A "hidden" footer, in any letter case, returns before the footer is drawn; the
				// lines and header are already on the bitmap.
				if (footer.toLowerCase().equals("hidden")) return bitmap;
				int fy = 0;
				if (mFooterLine) {
					canvas.drawLine(mRect.left, mRect.bottom+10, mRect.right, mRect.bottom+12, mFooterPaint);
					// With a bottom edge of 900 and a text size of 30, the footer baseline is at
					// 946.
					fy = mRect.bottom + 16 + (int)mFooterPaint.getTextSize();
				} else {
					// With a bottom edge of 900, a page height of 1000 and a text size of 30, the
					// baseline is at 963, centred in the bottom band.
					fy = mRect.bottom + (mHeight - mRect.bottom)/2 + (int)mFooterPaint.getTextSize()/2 - 2;
				}
				canvas.drawText(footer, TextLine.getOriginX(mRect, mFooterPaint), fy, mFooterPaint);
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Searched by containsText(), and used by the viewer to choose table-of-contents pages.
	 */
	public ArrayList<String> indexTitles = new ArrayList<String>();
	public String inheriteTitle = null;
	/**
	 * Zero-based; the footer displays it plus one.
	 */
	public int index = 0;
	private String mText = "";
	
	/**
	 * A case-sensitive substring match that checks the index titles first and then the page text.
	 */
	public boolean containsText(String text) {
		for (int i=0; i<indexTitles.size(); i++) {
			if (indexTitles.get(i).contains(text)) return true;
		}
		return mText.contains(text);
	}
}
