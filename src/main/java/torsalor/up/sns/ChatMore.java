/*
 * Builds a panel for adding content to a message: a three-page pager holding a smiley grid, an
 * attachment page and a list of often-used phrases, with a page indicator and a row of tab labels
 * below it. Clicking a label calls setIndex, which moves the pager, and page changes reported
 * through the indicator recolor the labels, so tabs and pages stay in step either way. The three
 * page views are built once in the constructor and reused by the adapter. Each page passes its
 * result out through one of the callbacks given to the constructor, and addCustom feeds a new
 * phrase into the stored history shown on the third page.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.Storage.StringRunnable;
import torsalor.up.file.FileManager;
import torsalor.up.file.FileManager.OnFilesSelected;
import torsalor.up.media.ImageSelector;
import torsalor.up.media.finger.FingerDrawing;
import torsalor.up.sns.CustomHistory.SelectorLine;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ViewPagerIndicator;

public class ChatMore extends LinearLayout {
	
	private final NozaLayout upLayout;
	private final Context context;
	/**
	 * The three page views live as long as the panel, and the adapter adds and removes these same
	 * instances rather than building new ones.
	 */
	private final SmileyLayout smileyLayout;
	private final CustomLayout customLayout;
	private final AttachLayout attachLayout;
	private final MoreHeader tab;
	private final ViewPager pager;
	private final ViewPagerIndicator indicator;
	
	/**
	 * The callbacks receive a chosen smiley string, a phrase to fill into the text, and a list of
	 * file paths to share.
	 */
	public ChatMore(NozaLayout upLayout, StringRunnable onInsertSmiley, StringRunnable onFillText, OnFilesSelected onShareFiles) {
		super(upLayout.context);
		this.upLayout = upLayout;
		context = upLayout.context;
		
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		
		final int padding = Noza.scale(6);
		final int count = 10;
		// The width is read once here, so the panel relies on upLayout already having been laid
		// out. Ten cells span the width minus both paddings: a width of 720 with padding 12 gives
		// (720 - 24) / 10 = 69, and integer division drops any remainder.
		final int itemSize = ((upLayout.getWidth() - 2 * padding)) / count;
		
		smileyLayout = new SmileyLayout(context, new StringRunnable() {
			@Override
			public void run(String smiley) {onInsertSmiley.run(smiley);}
		}, itemSize, padding);
		customLayout = new CustomLayout(onFillText);
		attachLayout = new AttachLayout(onShareFiles);
		
		tab = new MoreHeader();
		pager = new ViewPager(context);
		pager.setBackgroundColor(Color.WHITE);
		// Page indexes map 0 to smileys, 1 to attachments and 2 to phrases, the same order as the
		// labels in MoreHeader.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {return 3;}
			@Override
			public boolean isViewFromObject(View view, Object object) {return view == object;}
			// Removes the same kept instance that instantiateItem added for this index, so a page
			// that scrolls back in is added again as the same object.
			@Override
			public void destroyItem(View viewPager, int index, Object object) {
				((ViewPager) viewPager).removeView((index == 0) ? smileyLayout : ((index == 1) ? attachLayout : customLayout));
			}
			@Override
			public void finishUpdate(View view) {}
			@Override
			public Object instantiateItem(View viewPager, int index) {
				// The view itself serves as the page key, which is why isViewFromObject compares
				// by identity.
				final View view = (index == 0) ? smileyLayout : ((index == 1) ? attachLayout : customLayout);
				((ViewPager) viewPager).addView(view);
				return view;
			}
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {}
			// No pager state is saved or restored.
			@Override
			public Parcelable saveState() {return null;}
			@Override
			public void startUpdate(View container) {}
		});
		
		// Swipes reach the tab labels only through this listener, which keeps the highlighted
		// label on the current page.
		indicator = new ViewPagerIndicator(context);
		indicator.setViewPager(pager);
		indicator.setSelectedColor(Skin.COLORFUL_LIGHT);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int index, float offset, int pixel) {}
			@Override
			public void onPageSelected(int index) {tab.setSelection(index);}
		});
		
		addView(new Line(context));
		// The pager is tall enough for five rows of cells plus both paddings: with the 69-pixel
		// cell and padding 12 above, 69 * 5 + 24 = 369.
		addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemSize * (count / 2) + 2 * padding));
		addView(new Line(context, Skin.COLORFUL));
		addView(indicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Noza.scale(5)));
		addView(tab, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(new Blank(context, LayoutParams.MATCH_PARENT, Noza.scale(5), 0));
		
		// Records a Umeng analytics event each time a panel is built.
		MobclickAgent.onEvent(getContext(), "chat_more");
	}
	
	/**
	 * Called from a label click; it recolors the labels at once and scrolls the pager to the page
	 * with animation.
	 */
	private void setIndex(int index) {
		tab.setSelection(index);
		pager.setCurrentItem(index, true);
	}
	
	/**
	 * CustomHistory.add ignores a string already present; otherwise it puts the string first and
	 * rewrites the user's file. The adapter refresh then redraws the phrase list.
	 */
	public void addCustom(String str) {
		customLayout.history.add(str);
		customLayout.adapter.notifyDataSetChanged();
		Alert.toast(upLayout.context, R.string.added);
	}
	
	/**
	 * Lists the phrase history: a tap passes the phrase to onFillText, and a long press offers
	 * deletion only for phrases the user added.
	 */
	private class CustomLayout extends ListView {
		
		public CustomLayout(final StringRunnable onFillText) {
			// Uses ChatMore's context field, which the outer constructor sets before this layout
			// is built.
			super(context);
			
			setBackgroundColor(Color.TRANSPARENT);
			setDividerHeight(1);
			setCacheColorHint(Color.TRANSPARENT);
			adapter = new BaseAdapter() {
				@Override
				public int getCount() {return history.size();}
				@Override
				public Object getItem(int position) {return position;}
				@Override
				public long getItemId(int position) {return position;}
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Rows are recycled, so both handlers are reassigned on every bind to capture
					// the current position and string.
					if (convertView == null) convertView = new SelectorLine(getContext());
					// Entries are rendered as HTML, with image tags resolved through the smiley
					// drawable getter.
					final String str = history.get(position);
					((SelectorLine) convertView).valueView.setText(Html.fromHtml(str, new SmileyLayout.SmileyDrawableGetter(context), null));
					((SelectorLine) convertView).runnable = new Runnable() {
						@Override
						public void run() {onFillText.run(str);}
					};
					((SelectorLine) convertView).longPress = new Runnable() {
						@Override
						public void run() {
							// Built-in phrases are always the last PRE_DEFINE.length entries,
							// because CustomHistory appends them after the loaded lines and add
							// inserts at the front. For example, with 15 entries and 12 built-in
							// ones, only positions 0 to 2 show the menu.
							if (position < getCount() - CustomHistory.PRE_DEFINE.length) {
								final MenuList menu = new MenuList(context);
								menu.addLine(R.string.delete, new Runnable() {
									@Override
									public void run() {
										// The menu is hidden first, then the entry is removed,
										// which also rewrites the saved file, and the list is
										// redrawn.
										Custom.hide(context);
										history.remove(position);
										CustomLayout.this.adapter.notifyDataSetChanged();
									}
								});
								Custom.show(menu);
							}
						}
					};
					return convertView;
				}
			};
			setAdapter(adapter);
		}
		
		/**
		 * Field initializers run before the constructor body, so history is already loaded when
		 * the adapter above is created and queried.
		 */
		final CustomHistory history = new CustomHistory(upLayout.user);
		
		final BaseAdapter adapter;
		
	}
	
	/**
	 * One row of three buttons for the album picker, the file browser and finger drawing, each
	 * forwarding its chosen paths to onShareFiles.
	 */
	private class AttachLayout extends LinearLayout {
		
		public AttachLayout(final OnFilesSelected onShareFiles) {
			super(context);
			final int padding = Noza.scale(8);
			final int spacing = Noza.scale(15);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(spacing, spacing, spacing, spacing);
			
			final LinearLayout line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			
			final ImageButton album = new ImageButton(context, R.drawable.chat_more_album, new Runnable() {
				@Override
				public void run() {new ImageSelector(upLayout, new OnFilesSelected() {
					@Override
					public void run(ArrayList<String> files) {onShareFiles.run(files);}
				});}
			});
			album.setPadding(padding, padding, padding, padding);
			
			// Opens the file browser at the SD card root in multi-file selection mode.
			final ImageButton file = new ImageButton(context, R.drawable.chat_more_file, new Runnable() {
				@Override
				public void run() {new FileManager(upLayout, Storage.getSdCardRoot(), FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new FileManager.OnFilesSelected() {
					@Override
					public void run(ArrayList<String> files) {onShareFiles.run(files);}
				});}
			});
			file.setPadding(padding, padding, padding, padding);
			
			final ImageButton fingerDrawing = new ImageButton(context, R.drawable.chat_more_finger, new Runnable() {
				@Override
				public void run() {new FingerDrawing(upLayout, new StringRunnable() {
					@Override
					public void run(String arg) {
						// A drawing yields one path, which is wrapped in a list so it goes through
						// the same callback as the other two buttons.
						final ArrayList<String> file = new ArrayList<String>();
						file.add(arg);
						onShareFiles.run(file);
					}
				});}
			});
			fingerDrawing.setPadding(padding, padding, padding, padding);
			
			final int itemSize = Noza.scale(108);
			// Equal widths and equal weights give each button a third of the row.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemSize, 1);
			line1.addView(album, params);
			line1.addView(file, params);
			line1.addView(fingerDrawing, params);
			addView(line1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
	}
	
	/**
	 * The tab labels, added in pager order, each jumping to its page on click.
	 */
	private class MoreHeader extends LinearLayout {
		
		public MoreHeader() {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Color.WHITE);
			
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			addView(getHeader(R.string.smiley, 0), params);
			addView(getHeader(R.string.image, 1), params);
			addView(getHeader(R.string.oftenuse, 2), params);
		}
		
		private TextView getHeader(final int res, final int index) {
			final TextView view = new TextView(context);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(15);
			view.setTextColor(Skin.COLOR);
			view.setPadding(0, Noza.scale(6), 0, Noza.scale(6));
			view.setText(res);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {setIndex(index);}
			});
			return view;
		}
		
		/**
		 * Highlights the label at index and resets the others. Casting every child to TextView
		 * holds because the constructor adds only getHeader views.
		 */
		public void setSelection(int index) {
			for (int i = 0; i < getChildCount(); i++) {
				final TextView view = (TextView)getChildAt(i);
				if (i == index) view.setTextColor(Skin.COLORFUL);
				else view.setTextColor(Skin.COLOR);
			}
		}
		
	}
}
