/*
 * Shows search hits as a full-screen, slightly transparent list. Each Page becomes one row per
 * index title, or one untitled row if it has none. Tapping a row moves the EBoView to that page
 * and closes the dialog. When no rows result, the notfound text is shown instead. The dialog shows
 * itself at the end of its own constructor, so callers only need to construct it.
 */
package torsalor.up.media.ebook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.up.standard.layout.RoundRectText;

public class EboSearchResultDialog extends Dialog {
	
	public EboSearchResultDialog(EBoView pageView, ArrayList<Page> result, String notfound) {
		super(pageView.getContext(), android.R.style.Theme_Panel);
		final Context mContext = pageView.getContext();
		
		final ArrayList<TableOfContents> mList = new ArrayList<TableOfContents>();
		// Null pages are skipped; for example a page with index 4 and titles A and B yields two
		// rows, A and B, both labelled page 5.
		for (int i=0; i<result.size(); i++) {
			final Page p = result.get(i);
			if (p == null) continue;
			if (p.indexTitles == null || p.indexTitles.size() == 0) {
				mList.add(new TableOfContents("", p.index));
			} else {
				for (int j=0; j<p.indexTitles.size(); j++) {
					mList.add(new TableOfContents(p.indexTitles.get(j), p.index));
				}
			}
		}
		
		final FrameLayout container = new FrameLayout(mContext);
		container.setBackgroundColor(Color.BLACK);
		
		if (mList.size() == 0) {
			final TextView mTextView = new TextView(mContext);
			mTextView.setBackgroundColor(Color.TRANSPARENT);
			final int p = Noza.scale(15);
			mTextView.setPadding(p, p, p, p);
			mTextView.setTextSize(16);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setTextColor(Color.WHITE);
			mTextView.setSingleLine(false);
			mTextView.setText(notfound);
			container.addView(mTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		} else {
			final ListView mResourceView = new ListView(mContext) {
				// A transparent solid-color hint makes the list blend its fading edges rather than
				// paint them with an opaque color over the black container.
				public int getSolidColor() {
					return Color.TRANSPARENT;
				}
			};
			mResourceView.setBackgroundColor(Color.TRANSPARENT);
			mResourceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final TableOfContents page = mList.get(position);
					pageView.setPageIndex(page.index);
					EboSearchResultDialog.this.dismiss();
				}
			});
			final BaseAdapter mResourceAdapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows are only ever created as SearchResultView, so the cast on a recycled
					// view holds; the number shown is index + 1 because indices start at zero.
					if (convertView == null) convertView = new SearchResultView(mContext);
					final TableOfContents page = mList.get(position);
					((SearchResultView)convertView).set((page.title == null ? "" : page.title), String.valueOf(page.index + 1));
					return convertView;
				}
				@Override
				public int getCount() {return mList.size();}
				@Override
				public Object getItem(int position) {return position;}
				@Override
				public long getItemId(int position) {return position;}
			};
			mResourceView.setAdapter(mResourceAdapter);
			container.addView(mResourceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		}
		
		final Window window = this.getWindow();
		// requestFeature has to come before setContentView, or Android throws; the back key
		// cancels the dialog but touches outside it do not.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(container);
		this.show();
		
		// These attributes stretch the dialog to fill the screen at 90% opacity with the standard
		// dialog animation.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.9F;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
	}

	public static class SearchResultView extends LinearLayout {
		private final RoundRectText pageNumber;
		private final TextView pageTitle;
		public SearchResultView(Context context) {
			super(context);
			final int p = Noza.scale(15);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER);
			this.setPadding(p, p, p, p);
			
			pageNumber = new RoundRectText(context);
			pageNumber.paint.setColor(Color.parseColor("#4394BC"));
			
			pageTitle = new TextView(context);
			pageTitle.setBackgroundColor(Color.TRANSPARENT);
			pageTitle.setPadding(0, 0, p, 0);
			pageTitle.setTextSize(16);
			pageTitle.setTextColor(Color.WHITE);
			pageTitle.setSingleLine(false);
			
			// Weight 1 lets the title take all width left after the page-number badge, which sits
			// at the right sized to its text; the title's right padding keeps the two apart.
			this.addView(pageTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
			this.addView(pageNumber, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		public void set(String title, String index) {
			pageNumber.setText(index);
			pageTitle.setText(title);
		}
	}
	
	public static class TableOfContents {
		/**
		 * The title is empty for pages without index titles, and index is the page index later
		 * passed to setPageIndex.
		 */
		public final String title;
		public final int index;
		public TableOfContents(String title, int index) {
			this.title = title;
			this.index = index;
		}
	}
	
}
