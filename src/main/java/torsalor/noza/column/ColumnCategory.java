/*
 * Shows a dialog holding two ViewPager pages switched by a two-tab slider header: a paged list of
 * columns filtered by category and section, and a label search. The column page fetches server
 * lines into the shared items list, clearing it on a refresh and appending on later pages. Tapping
 * a row opens ColumnViewer, and users with canManage also get management on long press. Picking a
 * label opens a ColumnList in label mode. Header and pager keep each other in step: tabs move the
 * pager, and page scrolling and selection update the header.
 */
package torsalor.noza.column;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.doc.LabelsDialog;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Border;
import torsalor.up.util.layout.CategoryLayout;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageHeader;
import torsalor.up.util.layout.SliderTabHeader;

public class ColumnCategory extends UpDialog {
	
	/**
	 * Backs the category list; filled by loadItems and pruned when a managed column becomes
	 * disabled.
	 */
	private final ArrayList<Column> items = new ArrayList<Column>();
	
	private final SliderTabHeader header;
	private final CategoryLayout categories;
	private final LabelsDialog.LabelsSearchLayout labels;
	private final ViewPager pager;
	
	/**
	 * All setup happens in the constructor, so the created instance is not kept.
	 */
	public static void open(UpLayout upLayout) {
		new ColumnCategory(upLayout);
	}
	private ColumnCategory(final UpLayout upLayout) {
		super(upLayout, false);

		frame.title.setVisibility(View.GONE);
		
		header = new SliderTabHeader(context, Skin.BG);
		// The tab runnables read pager, which is assigned further down the constructor; they only
		// run on taps after construction has finished.
		header.addTab(R.string.category, new Runnable() {
			@Override public void run() {
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.label, new Runnable() {
			@Override public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		header.setCurrent(0);
		// Inserted at index 1 of the title bar with weight 1 so the tabs take the remaining width.
		frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		frame.titleLayout.progress.setVisibility(View.INVISIBLE);
		
		categories = new CategoryLayout(upLayout) {
			@Override protected int getItemCount() {
				return items.size();
			}
			@Override protected View getItemView(final int position, View convertView, ViewGroup parent) {
				// Row views are recycled through convertView, so set() must rebind image, text and
				// listeners on every call.
				if (convertView == null) convertView = new CategoryItemView(upLayout);
				final Column column = items.get(position);
				((CategoryItemView) convertView).set(column, new Runnable() {
					@Override public void run() {
						ColumnViewer.open(upLayout, column, null);
					}
				}, upLayout.user.canManage ? new Utils.OnMotionEvent() {
					@Override public void run(MotionEvent motionEvent) {
						column.manage(upLayout, new Runnable() {
							@Override public void run() {
								// A column that management left disabled is dropped before the
								// list redraws.
								if (column.disabled != 0) items.remove(column);
								list.refreshList();
							}
						});
					}
				} : null);
				return convertView;
			}
			@Override protected final void loadItems(final int loadMode) {
				// shouldGetLatest chooses between a full refresh and loading the next page.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = toc.href + "?" + upLayout.user.getUrlArgu();
				if (currentCategory != null) url += "&category=" + Encode.encode(currentCategory.title);
				if (currentSection != null) url += "&section=" + Encode.encode(currentSection.title);
				// For a next-page load the id of the last loaded item is appended, e.g. items
				// ending with id 42 add &lastid=42; refreshes and empty lists send none.
				if (!getNewest && items.size() > 0) url += "&lastid=" + items.get(items.size() - 1).id;
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override public void run(final String rtn) {
						list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					@Override public void run(ArrayList<String> lines) {
						try {
							// Clearing happens only in the success callback, so a failed refresh
							// leaves the old items on screen.
							if (getNewest) items.clear();
							for (int i = 0; i < lines.size(); i++) {
								final Column item = new Column(upLayout.user, lines.get(i));
								if (item.id != null) items.add(item);
							}
							list.refreshList();
							// Only a refresh updates the last-update header and scrolls back to
							// the top.
							if (getNewest) {
								list.setHeaderLastUpdate();
								list.setSelection(0);
							}
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				});
			}
		};
		
		labels = new LabelsDialog.LabelsSearchLayout(upLayout, frame.titleLayout.progress) {
			@Override protected void open(String item) {
				new ColumnList(upLayout, Column.MODE_LABEL, null, item, false);
			}
			@Override protected String getLoadUrl() {
				return "http://column.host.example/label/list.php";
			}
		};
		
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		pager.setAdapter(new PagerAdapter() {
			// Both pages are single views built once; destroy and instantiate only detach and
			// reattach categories at index 0 and labels at any other index.
			@Override public void destroyItem(View viewPager, int index, Object object) {
				if (index == 0) {
					((ViewPager) viewPager).removeView(categories);
				} else {
					((ViewPager) viewPager).removeView(labels);
				}
			}
			@Override public void finishUpdate(View container) {}
			@Override public int getCount() {
				return 2;
			}
			@Override public Object instantiateItem(View viewPager, int index) {
				final View view = index == 0 ? categories : labels;
				((ViewPager) viewPager).addView(view, 0);
				return view;
			}
			@Override public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override public void restoreState(Parcelable state, ClassLoader loader) {}
			@Override public Parcelable saveState() {
				return null;
			}
			@Override public void startUpdate(View container) {}
		});
	    
	    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}
			@Override
			public void onPageSelected(int position) {
				header.setCurrent(position);
				// Requests a garbage collection after each page change.
				System.gc();
			}
    	});

		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// Both pages start loading during construction, not when first shown.
		categories.init("http://column.host.example/category.php?" + upLayout.user.getUrlArgu(), true);
		labels.refresh(150);
	}
	
	/**
	 * Card row with an image header, grey description and a footer with an optional sign icon; one
	 * set() overload binds a user profile, the other a column.
	 */
	public static class CategoryItemView extends FrameLayout {
		private final UpLayout upLayout;
		private final Context context;
		
		private final Border layout;
		private final ImageHeader header;
		private final CnTextView description;
		private final CnTextView footer;
		private final ImageView sign;

		public CategoryItemView(UpLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			final Context context = this.context = upLayout.context;
			
			// No bottom padding, so stacked cards are separated only by each card's top padding.
			final int padding = UpLayout.scale(12f);
			setPadding(padding, padding, padding, 0);
			setBackgroundColor(Color.TRANSPARENT);
			
			layout = new Border(context, Skin.LINE);
			layout.setBackgroundColor(Color.WHITE);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			header = new ImageHeader(upLayout, null, null, null, UpLayout.scale(180f), true);
			header.line.setPadding(UpLayout.scale(15f), UpLayout.scale(12f), UpLayout.scale(0f), UpLayout.scale(12f));
			header.title.setTextSize(14f);
			
			description = new CnTextView(context);
			description.setTextColor(Color.GRAY);
			description.setBackgroundColor(Color.TRANSPARENT);
			description.setTextSize(13f);
			description.setPadding(padding, padding, padding, 0);
			
			footer = new CnTextView(context);
			footer.setTextColor(Color.GRAY);
			footer.setBackgroundColor(Color.TRANSPARENT);
			footer.setTextSize(11f);
			
			sign = new ImageView(upLayout.context);
			sign.setImageResource(R.drawable.emoji_13);
			sign.setVisibility(View.GONE);
			
			final LinearLayout footerLayout = new LinearLayout(context);
			footerLayout.setOrientation(LinearLayout.HORIZONTAL);
			footerLayout.setBackgroundColor(Color.TRANSPARENT);
			footerLayout.setGravity(Gravity.CENTER_VERTICAL);
			footerLayout.setPadding(padding, padding, padding, padding);
			footerLayout.addView(sign, UpLayout.scale(24f), UpLayout.scale(24f));
			footerLayout.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			layout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(description, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(footerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		public void set(UserItem userItem, Runnable onClick) {
			try {
				// Image is sized to the screen width minus 225 scaled units, 180 scaled units
				// high.
				Cacher.setEmergingImage(upLayout.user, header.image, userItem.profile.photo, UpLayout.SCREEN_WIDTH - UpLayout.scale(225f), UpLayout.scale(180f));
				// Coach name is preferred; an empty or null one falls back to the profile's user
				// name.
				header.setTitle(userItem.profile.coach_name != null && userItem.profile.coach_name.length() > 0 ? userItem.profile.coach_name : userItem.profile.getUserName(context));
				String intro = userItem.profile.coach_intro.trim();
				if (intro.length() > 0) {
					// Intros over 70 characters are cut to 70 plus six dots, e.g. 100 characters
					// become 76.
					if (intro.length() > 70) intro = intro.substring(0, 70) + "......";
					description.setText(intro);
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}
				footer.setText(userItem.profile.getCity(context) + ", " + userItem.profile.getDistance(upLayout.user, false));
				sign.setVisibility(View.GONE);
				// Profile rows get a tap handler and pressed background but no long press.
				layout.setOnTouchListener(new TouchListener(layout, onClick, null).setBg(Color.WHITE, Skin.BG_PRESSED));
			} catch (Exception e) {}
		}
		
		public void set(final Column column, Runnable onClick, Utils.OnMotionEvent onLongPress) {
			try {
				Cacher.setEmergingImage(upLayout.user, header.image, column.icon, UpLayout.SCREEN_WIDTH - UpLayout.scale(225f), UpLayout.scale(180f));
				header.setTitle(column.name);
				// Unlike the profile overload, the column intro is not trimmed and the description
				// stays visible even when empty.
				String intro = column.intro;
				if (intro.length() > 70) intro = intro.substring(0, 70) + "......";
				description.setText(intro);
				footer.setText(column.getStatus(context, 2));
				// Both branches set visibility and padding because the view is recycled; a
				// positive priority shows the sign and indents the footer by 10 scaled units.
				if (column.priority <= 0) {
					sign.setVisibility(View.GONE);
					footer.setPadding(0, 0, 0, 0);
				} else{
					sign.setVisibility(View.VISIBLE);
					footer.setPadding(UpLayout.scale(10f), 0, 0, 0);
				}
				// Any failure while binding is swallowed, leaving the row partly bound.
				layout.setOnTouchListener(new TouchListener(layout, onClick, onLongPress).setBg(Color.WHITE, Skin.BG_PRESSED));
			} catch (Exception e) {}
		}
		
	}
}
