/*
 * Builds a two-page dialog: a category browser listing coaches and a label search, switched by a
 * slider tab header or by swiping. The category page asks the server for the user ids in the
 * chosen category and section. It resolves each id to a UserItem for display, caching it in map.
 * The bound map records which id each recycled row view currently shows, so a slow lookup cannot
 * draw over a row reused for another user. Picking a label opens a CoachByLabel list for it.
 */
package torsalor.noza.column;

import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.doc.LabelsDialog;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CategoryLayout;
import torsalor.up.util.layout.SliderTabHeader;

public class CoachCategory extends UpDialog {
	private final ArrayList<String> items = new ArrayList<String>();
	private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();
	/**
	 * Row view to the user id it was last bound to; an entry is overwritten each time its row is
	 * rebound.
	 */
	private final HashMap<View, String> bound = new HashMap<View, String>();
	private final SliderTabHeader header;
	private final CategoryLayout categories;
	private final LabelsDialog.LabelsSearchLayout labels;
	private final ViewPager pager;

	/**
	 * Private constructor; open is the entry point, and the dialog shows itself from the base
	 * class.
	 */
	private CoachCategory(UpLayout upLayout) {
		super(upLayout, false);
		frame.title.setVisibility(View.GONE);
		header = new SliderTabHeader(context, Skin.BG);
		// The tab callbacks read pager only when a tab is tapped, by which point the constructor
		// has assigned it, so creating the tabs first is safe.
		header.addTab(R.string.category, new Runnable() {
			public void run() {
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.label, new Runnable() {
			public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		header.setCurrent(0);
		// Index 1 places the tabs after the first child of the title bar, taking the spare width
		// through weight 1.
		frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// INVISIBLE rather than GONE keeps the progress view's space in the title bar; the label
		// page receives it to show its own loading state.
		frame.titleLayout.progress.setVisibility(View.INVISIBLE);

		categories = new CategoryLayout(upLayout) {
			@Override
			public int getItemCount() {
				return CoachCategory.this.items.size();
			}

			@Override
			protected View getItemView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ColumnCategory.CategoryItemView(upLayout);
				}
				final ColumnCategory.CategoryItemView itemView = (ColumnCategory.CategoryItemView) convertView;
				final String userid = CoachCategory.this.items.get(position);
				// Recorded before the lookup so the callback can tell whether this view still
				// belongs to userid.
				CoachCategory.this.bound.put(itemView, userid);
				if (CoachCategory.this.map.containsKey(userid)) {
					final UserItem userItem = CoachCategory.this.map.get(userid);
					itemView.set(userItem, new Runnable() {
						public void run() {
							UserProfile.open(upLayout, userItem.id);
						}
					});
				} else {
					UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
						public void run(final UserItem userItem) {
							CoachCategory.this.map.put(userid, userItem);
							// The reply is cached either way but is drawn only if the view was not
							// rebound while the lookup ran.
							if (!userid.equals(CoachCategory.this.bound.get(itemView))) {
								return;
							}
							itemView.set(userItem, new Runnable() {
								public void run() {
									UserProfile.open(upLayout, userItem.id);
								}
							});
						}
					});
				}
				return convertView;
			}

			@Override
			protected final void loadItems(int loadMode) {
				// The category layout's current category and section are appended only when they
				// are set, so with neither chosen the bare list URL is requested.
				String url = toc.href + "?" + upLayout.user.getUrlArgu();
				if (currentCategory != null) {
					url += "&category=" + Encode.encode(currentCategory.title);
				}
				if (currentSection != null) {
					url += "&section=" + Encode.encode(currentSection.title);
				}
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					public void run(String rtn) {
						list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					public void run(ArrayList<String> lines) {
						try {
							// Each load replaces the whole list rather than paging; blank lines
							// are dropped, and the view scrolls back to the top.
							CoachCategory.this.items.clear();
							for (int i = 0; i < lines.size(); i++) {
								final String userid = lines.get(i);
								if (userid.trim().length() > 0) {
									CoachCategory.this.items.add(userid);
								}
							}
							list.refreshList();
							list.setHeaderLastUpdate();
							list.setSelection(0);
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				});
			}
		};

		labels = new LabelsDialog.LabelsSearchLayout(upLayout, frame.titleLayout.progress) {
			@Override
			protected void open(String item) {
				// Opens a new label list dialog for the chosen label; nothing here keeps a
				// reference to it.
				new CoachByLabel(upLayout, item);
			}

			@Override
			protected String getLoadUrl() {
				return "http://column.sample.example/label/list.php";
			}
		};

		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// Both pages are built once in this constructor; the adapter only adds and removes those
		// same two views, so their state survives page switches.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public void destroyItem(View viewPager, int index, Object object) {
				// Index 0 is always the category page and any other index the label page, matching
				// getCount of 2.
				if (index == 0) {
					((ViewPager) viewPager).removeView(categories);
				} else {
					((ViewPager) viewPager).removeView(labels);
				}
			}

			@Override
			public void finishUpdate(View view) {
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object instantiateItem(View viewPager, int index) {
				View view;
				if (index == 0) {
					view = categories;
				} else {
					view = labels;
				}
				((ViewPager) viewPager).addView(view, 0);
				return view;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so identity comparison
				// is enough.
				return view == object;
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// Returns null, and restoreState ignores its input, so no pager state survives a
				// restore.
				return null;
			}

			@Override
			public void startUpdate(View view) {
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Forwards the swipe offset so the header's indicator follows the finger between
				// tabs.
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}
			@Override public void onPageSelected(int position) {
				header.setCurrent(position);
				System.gc();
			}
		});

		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Starts the category page from the category list URL carrying the user's arguments, while
		// the label page begins loading on its own.
		categories.init("http://column.sample.example/category_coach.php?" + upLayout.user.getUrlArgu(), false);
		labels.refresh(150);
	}

	public static void open(final UpLayout upLayout) {
		new CoachCategory(upLayout);
	}
}
