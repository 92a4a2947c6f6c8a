/*
 * Shows a dialog with six swipeable pages: four ranked column lists (recommended, active, hot,
 * latest), a category browser and a coach browser. A SliderTabHeader and a ViewPager are kept in
 * step both ways: each tab's click sets both to the same index, and the pager's scroll and
 * selection events drive the header. Each page fetches lines with Network.getLines, turns them
 * into Column objects or user ids, and redraws with refreshList. The list tiles share a
 * soft-reference bitmap cache. The static dialog field is set by the constructor and cleared on
 * dismiss, and open() builds a pager only while it is null.
 */
package torsalor.noza.column;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.UserProfile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CategoryLayout;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.SliderTabHeader;

public class ColumnPager extends UpDialog {
	
	/**
	 * Holds the pager that is showing, or null. open() reads it to avoid stacking a second pager.
	 */
	public static ColumnPager dialog = null;
	
	/**
	 * The constructor is private and registers the instance itself, so the new object needs no
	 * assignment here. If a pager is already open, the call does nothing.
	 */
	public static void open(final UpLayout upLayout) {
		if (dialog == null) {
			new ColumnPager(upLayout);
		}
	}
	
	//Layout
	
	private final SliderTabHeader header;
	/**
	 * Pages 4 and 5. Both start from a URL given to init, and their loadItems add the current
	 * category and section as query arguments.
	 */
	private final CategoryLayout categories;
	private final CategoryLayout coaches;
	/**
	 * Pages 0 to 3. Each is a ColumnPageList with its own server mode and status format.
	 */
	private final CnListFrame good;
	private final CnListFrame active;
	private final CnListFrame hot;
	private final CnListFrame latest;
	/**
	 * Its adapter hands out the same six long-lived views through getView, so a page keeps its
	 * loaded data when it is paged away and back.
	 */
	private final ViewPager pager;
	
	private ColumnPager(final UpLayout upLayout) {
		super(upLayout, false);
		
		frame.content.setBackgroundColor(Color.DKGRAY);
		
		frame.title.setVisibility(View.GONE);
		// The order of the addTab calls must match getView's index mapping (0 good through 5
		// coaches), because each runnable uses its position for both the header and the pager.
		header = new SliderTabHeader(context, Skin.BG);
		header.addTab(R.string.setpriority, 15, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.activest, 15, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		header.addTab(R.string.hottest, 15, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(2);
				pager.setCurrentItem(2, true);
			}
		});
		header.addTab(R.string.latest, 15, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(3);
				pager.setCurrentItem(3, true);
			}
		});
		header.addTab(R.string.category, 15, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(4);
				pager.setCurrentItem(4, true);
			}
		});
		header.addTab(R.string.coach, 15, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(5);
				pager.setCurrentItem(5, true);
			}
		});
		// Starts on tab 0 to match the pager's first item.
		header.setCurrent(0);
		// Inserted as child 1 of the title bar with weight 1, so the tabs take the remaining
		// width.
		frame.titleLayout.addView(header, 1,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, 1));
		
		// The search menu is offered only once the user's profile info is ready. It closes this
		// pager before opening a ColumnList in MODE_NEW.
		if (upLayout.user.profile.isInfoReady()) {
			frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_search);
			frame.titleLayout.setMenu(new Runnable() {
				@Override
				public void run() {
					dismiss();
					new ColumnList(upLayout, Column.MODE_NEW, null, null, true);
				}
			});
		}
		
		// Category page. items holds the Column rows for the current category and section, in
		// server order.
		categories = new CategoryLayout(upLayout) {
			private final ArrayList<Column> items = new ArrayList<Column>();
			
			@Override
			protected int getItemCount() {
				return items.size();
			}
			
			@Override
			protected View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ColumnCategory.CategoryItemView(upLayout);
				}
				final Column column = items.get(position);
				((ColumnCategory.CategoryItemView) convertView).set(column, new Runnable() {
					@Override
					public void run() {
						final Runnable openColumn = new Runnable() {
							@Override
							public void run() {
								ColumnViewer.open(upLayout, column, new Runnable() {
									@Override
									public void run() {
										list.refreshList();
									}
								});
							}
						};
						// Users whose profile info isn't ready get a registration prompt instead
						// of the viewer. When the viewer closes, the list is refreshed.
						if (!upLayout.user.profile.isInfoReady()) {
							Alert.alert(ColumnPager.this.context, R.string.register_cfm);
						} else {
							openColumn.run();
						}
					}
				}, upLayout.user.canManage ? new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						column.manage(upLayout, new Runnable() {
							@Override
							public void run() {
								// After management, a column with a nonzero disabled flag is
								// removed from items before the redraw.
								if (column.disabled != 0) {
									items.remove(column);
								}
								list.refreshList();
							}
						});
					}
				} : null);
				return convertView;
			}
			
			@Override
			protected final void loadItems(final int loadMode) {
				// A fresh load replaces items. Otherwise the next page is requested after the last
				// loaded id.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = toc.href + "?" + upLayout.user.getUrlArgu();
				if (currentCategory != null) {
					url += "&category=" + Encode.encode(currentCategory.title);
				}
				if (currentSection != null) {
					url += "&section=" + Encode.encode(currentSection.title);
				}
				// Example: with 20 items loaded, paging adds lastid=items.get(19).id. With no
				// items the argument is left out, so the first page comes back.
				if (!getNewest && items.size() > 0) {
					url += "&lastid=" + items.get(items.size() - 1).id;
				}
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						// On failure the returned message is shown in the list, and items stays as
						// it was.
						list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> lines) {
						// Any Error or Exception thrown while parsing or redrawing is caught here
						// and not reported.
						try {
							if (getNewest) {
								items.clear();
							}
							for (int i = 0; i < lines.size(); i++) {
								Column item = new Column(upLayout.user, lines.get(i));
								// Lines whose parsed Column has a null id are skipped.
								if (item.id != null) {
									items.add(item);
								}
							}
							list.refreshList();
							// Only a fresh load stamps the header time and scrolls to the top. An
							// appended page keeps the scroll position.
							if (getNewest) {
								list.setHeaderLastUpdate();
								list.setSelection(0);
							}
						} catch (final Error e) {
						} catch (final Exception e) {
						}
					}
				});
			}
		};
		
		// Coach page. items holds user id strings. userItemMap keeps each UserItem once retrieved,
		// so binding the row again needs no second lookup.
		coaches = new CategoryLayout(upLayout) {
			private final ArrayList<String> items = new ArrayList<String>();
			private final HashMap<String, UserItem> userItemMap = new HashMap<String, UserItem>();
			
			@Override
			public int getItemCount() {
				return items.size();
			}
			
			@Override
			protected View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ColumnCategory.CategoryItemView(upLayout);
				}
				final ColumnCategory.CategoryItemView itemView = (ColumnCategory.CategoryItemView) convertView;
				final String userid = items.get(position);
				// The tag records which user this recycled view shows now. The async callback
				// below checks it.
				itemView.setTag(userid);
				if (userItemMap.containsKey(userid)) {
					final UserItem userItem = userItemMap.get(userid);
					final Runnable openUser = new Runnable() {
						@Override
						public void run() {
							UserProfile.open(upLayout, userItem, true, false, new Runnable() {
								@Override
								public void run() {
									list.refreshList();
								}
							});
						}
					};
					itemView.set(userItem, new Runnable() {
						@Override
						public void run() {
							if (!upLayout.user.profile.isInfoReady()) {
								Alert.alert(ColumnPager.this.context, R.string.register_cfm_user);
							} else {
								openUser.run();
							}
						}
					});
				} else {
					// The user is not cached yet, so it is fetched asynchronously. The row keeps
					// its earlier content until the callback binds it.
					UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
						@Override
						public void run(final UserItem userItem) {
							final Runnable openUser = new Runnable() {
								@Override
								public void run() {
									UserProfile.open(upLayout, userItem, true, false, new Runnable() {
										@Override
										public void run() {
											list.refreshList();
										}
									});
								}
							};
							// The result is cached even if the view was rebound meanwhile, so the
							// next bind of this id reads it from the map.
							userItemMap.put(userid, userItem);
							// If scrolling has reused this view for another user, binding here
							// would show the wrong person, so the callback stops.
							if (!userid.equals(itemView.getTag())) {
								return;
							}
							itemView.set(userItem, new Runnable() {
								@Override
								public void run() {
									if (!upLayout.user.profile.isInfoReady()) {
										Alert.alert(ColumnPager.this.context, R.string.register_cfm_user);
									} else {
										openUser.run();
									}
								}
							});
						}
					});
				}
				return convertView;
			}
			
			// Coaches have no paging. loadMode is not used: every load clears items and reloads
			// the whole id list.
			@Override
			protected final void loadItems(final int loadMode) {
				String url = toc.href + "?" + upLayout.user.getUrlArgu();
				if (currentCategory != null) {
					url += "&category=" + Encode.encode(currentCategory.title);
				}
				if (currentSection != null) {
					url += "&section=" + Encode.encode(currentSection.title);
				}
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> lines) {
						try {
							items.clear();
							for (int i = 0; i < lines.size(); i++) {
								String userid = lines.get(i);
								// Lines that are empty or only whitespace are skipped.
								if (userid.trim().length() > 0) {
									items.add(userid);
								}
							}
							list.refreshList();
							list.setHeaderLastUpdate();
							list.setSelection(0);
						} catch (final Error e) {
						} catch (final Exception e) {
						}
					}
				});
			}
		};
		
		// The info mode picks the status that Column.getStatus formats for each tile. hot uses
		// INFO_CREATE_MEMBER_ACTIONNUMBER and the other lists use INFO_CREATE_MEMBER_CARDLAST.
		good = new ColumnPageList(upLayout, Column.MODE_RECOMMEND, Column.INFO_CREATE_MEMBER_CARDLAST);
		active = new ColumnPageList(upLayout, Column.MODE_ACTIVE, Column.INFO_CREATE_MEMBER_CARDLAST);
		hot = new ColumnPageList(upLayout, Column.MODE_HOT, Column.INFO_CREATE_MEMBER_ACTIONNUMBER);
		latest = new ColumnPageList(upLayout, Column.MODE_NEW, Column.INFO_CREATE_MEMBER_CARDLAST);
		
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// Uses the View-based PagerAdapter callbacks. Each page object is its view, and
		// isViewFromObject checks that by identity.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public void destroyItem(View viewPager, int index, Object object) {
				View view = getView(index);
				((ViewPager) viewPager).removeView(view);
			}
			
			@Override
			public void finishUpdate(View container) {}
			
			@Override
			public int getCount() {
				// Fixed at six, matching the tabs and getView.
				return 6;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public Object instantiateItem(View viewPager, int index) {
				// The persistent page view is added at child index 0. destroyItem removes the same
				// view, so the page is detached, not destroyed.
				View view = getView(index);
				((ViewPager) viewPager).addView(view, 0);
				return view;
			}
			
			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {}
			
			@Override
			public Parcelable saveState() {
				// No state is saved, so restoreState has nothing to restore.
				return null;
			}
			
			@Override
			public void startUpdate(View container) {}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Passes scroll progress on so the header indicator follows the swipe between
				// tabs.
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the highlighted tab in step when the page changes by swipe.
				header.setCurrent(position);
				System.gc();
			}
		});
		
		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
				
		good.refreshData(150);
		active.refreshData(400);
		hot.refreshData(650);
		latest.refreshData(900);
		// Each browser gets its table-of-contents URL with the user's query arguments appended.
		// Its loadItems later build on toc.href.
		categories.init("http://column.site.example/category.php?" + upLayout.user.getUrlArgu(), true);
		coaches.init("http://column.site.example/category_coach.php?" + upLayout.user.getUrlArgu(), false);
		
		// Set here and cleared on dismiss, so open() refuses a second pager only while this one is
		// showing.
		dialog = this;
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ColumnPager.dialog = null;
				System.gc();
			}
		});
		
		MobclickAgent.onEvent(getContext(), "dialog_column_pager");
	}
	
	/**
	 * Maps a page index to its view: 0 good, 1 active, 2 hot, 3 latest, 4 categories. Any other
	 * index, out-of-range values included, returns coaches.
	 */
	private View getView(int index) {
		View view;
		if (index == 0) {
			view = good;
		} else if (index == 1) {
			view = active;
		} else if (index == 2) {
			view = hot;
		} else if (index == 3) {
			view = latest;
		} else if (index == 4) {
			view = categories;
		} else {
			view = coaches;
		}
		return view;
	}
	
	/**
	 * Shared by every PagerListItemView. It holds decoded thumbnails keyed by local cache path,
	 * through soft references the VM may clear when memory is low. A cleared entry is removed the
	 * next time it is looked up.
	 */
	private final HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * A ranked list page. mode selects the server list, and infoMode selects the status line shown
	 * on each tile.
	 */
	private class ColumnPageList extends CnListFrame {
		private final ArrayList<Column> columns = new ArrayList<Column>();
		private final int mode;
		private final int infoMode;
		
		public ColumnPageList(UpLayout upLayout, int mode, int infoMode) {
			super(upLayout, R.string.nocolumn, false, true, false);
			this.mode = mode;
			
			list.setBackgroundColor(Color.DKGRAY);
			list.loadMore.setBackgroundColor(Color.DKGRAY);
			list.loadMore.progress.text.setTextColor(Skin.TITLE_COLOR_DARK);
			list.noHistory.setBackgroundColor(Color.DKGRAY);
			list.header.setBackgroundColor(Skin.BG);
			list.footer.setBackgroundColor(Skin.BG);
			list.setVerticalScrollBarEnabled(false);
			list.setCover(null);
			list.setDividerHeight(0);
			list.setRefreshText(R.string.refresh_release, R.string.refresh_pulldown,
					R.string.refresh_ongoing, true);
			list.setRefreshText(R.string.refresh_release2, R.string.refresh_pullup2,
					R.string.refresh_ongoing2, false);
					
			this.infoMode = infoMode;
		}
		
		@Override
		protected int getItemCount() {
			return columns.size();
		}
		
		@Override
		protected View getItemView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new PagerListItemView();
			}
			// list.isScrolling() is passed as waiting, so a tile bound during a fling loads a 320
			// thumbnail through the memory cache instead of the full image.
			final Column item = columns.get(position);
			((PagerListItemView) convertView).setColumn(item, list.isScrolling(), infoMode,
					new Runnable() {
						@Override
						public void run() {
							final Runnable openColumn = new Runnable() {
								@Override
								public void run() {
									ColumnViewer.open(upLayout, item, new Runnable() {
										@Override
										public void run() {
											refreshList();
										}
									});
								}
							};
							// As on the category page, users whose profile info isn't ready get a
							// registration prompt. Closing the viewer refreshes this list.
							if (!upLayout.user.profile.isInfoReady()) {
								Alert.alert(context, R.string.register_cfm);
							} else {
								openColumn.run();
							}
						}
					}, upLayout.user.canManage ? new Runnable() {
						@Override
						public void run() {
							item.manage(upLayout, new Runnable() {
								@Override
								public void run() {
									// A column that was disabled while being managed is removed
									// from this page.
									if (item.disabled != 0) {
										columns.remove(item);
									}
									list.refreshList();
								}
							});
						}
					} : null);
			return convertView;
		}
		
		@Override
		protected void loadItems(final int loadMode) {
			// A fresh load clears columns. Otherwise lastid continues from the last loaded row.
			final boolean getNewest = list.shouldGetLatest(loadMode);
			String url = "http://column.site.example/list.php?" + upLayout.user.getUrlArgu();
			url += "&mode=" + mode;
			url += "&filter=-1";
			if (!getNewest && columns.size() > 0) {
				// mode 7 pages by follower count instead of column id
				if (mode == Column.MODE_HOT) {
					url += "&lastid=" + columns.get(columns.size() - 1).follow_number;
				} else {
					url += "&lastid=" + columns.get(columns.size() - 1).id;
				}
			}
			Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
				@Override
				public void run(String rtn) {
					list.showError(rtn);
				}
			}, new Utils.StringListRunnable() {
				@Override
				public void run(ArrayList<String> lines) {
					try {
						if (getNewest) {
							columns.clear();
						}
						for (int i = 0; i < lines.size(); i++) {
							Column item = new Column(upLayout.user, lines.get(i));
							if (item.id != null) {
								// Each parsed column goes through the user's column cache before
								// it is listed.
								upLayout.user.columnCache.updateColumnByCache(item);
								columns.add(item);
							}
						}
						list.refreshList();
						if (getNewest) {
							list.setHeaderLastUpdate();
							list.setSelection(0);
						}
					} catch (final Error e) {
					} catch (final Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * A full-width tile: an image as wide as the screen and half as tall, with name, intro and
	 * status text laid over it.
	 */
	private class PagerListItemView extends FrameLayout {
		
		private final int iconWidth;
		private final int iconHeight;
		
		public final ImageButton icon;
		public final CnTextView name;
		public final CnTextView intro;
		public final CnTextView status;
		
		public PagerListItemView() {
			super(ColumnPager.this.context);
			this.setBackgroundColor(Color.DKGRAY);
			
			iconWidth = UpLayout.SCREEN_WIDTH;
			// Example: on a 720 px wide screen the tile is 720 x 360.
			iconHeight = iconWidth / 2;
			final int padding = UpLayout.scale(15);
			
			icon = new ImageButton(ColumnPager.this.context, R.drawable.sign_blank, null) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					canvas.drawColor(Skin.TRANSPARENT);
				}
			};
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			LinearLayout layout = new LinearLayout(ColumnPager.this.context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			
			name = new CnTextView(ColumnPager.this.context);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setPadding(padding, padding, padding, padding / 2);
			name.setTextColor(Color.WHITE);
			name.setTextSize(22);
			name.setBold(true);
			name.setShadow();
			name.setSingleLine();
			name.setEllipsize(TextUtils.TruncateAt.END);
			
			intro = new CnTextView(ColumnPager.this.context);
			intro.setBackgroundColor(Color.TRANSPARENT);
			intro.setPadding(padding, 0, padding, padding);
			intro.setTextColor(Color.WHITE);
			intro.setTextSize(13);
			intro.setShadow();
			
			status = new CnTextView(ColumnPager.this.context);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setPadding(padding, padding, padding, padding);
			status.setTextColor(Skin.TITLE_COLOR_DARK);
			status.setTextSize(10);
			status.setShadow();
			status.setGravity(Gravity.RIGHT);
			
			layout.addView(name, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(intro, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1));
			layout.addView(status, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					
			// Both children get the same size, so the text layer covers the image exactly.
			addView(icon, iconWidth, iconHeight);
			addView(layout, iconWidth, iconHeight);
		}
		
		/**
		 * With waiting, it loads a 320 thumbnail and uses the shared soft cache. Otherwise it
		 * fetches the full icon and decodes it bounded to iconWidth, without caching it in memory.
		 */
		private void setImage(final Column column, final boolean waiting) {
			if (column.icon == null) {
				icon.setImageResource(R.drawable.sign_blank);
			} else {
				final String path;
				if (waiting) {
					path = Url.getThumbnailPath(upLayout.user, column.icon, 320);
				} else {
					path = column.icon;
				}
				final String cache = Utils.getCachePath(path, upLayout.user.id);
				if (waiting) {
					if (bitmapCache.containsKey(cache)) {
						SoftReference<Bitmap> br = bitmapCache.get(cache);
						// A missing or cleared reference is dropped, so the image is decoded again
						// below.
						if (br == null || br.get() == null) {
							bitmapCache.remove(cache);
						} else {
							PagerListItemView.this.icon.setImageBitmap(br.get());
							return;
						}
					}
					// If the file is already on disk, the current image stays until decoding
					// finishes. Otherwise the placeholder shows meanwhile.
					if (!Cacher.isCacheReady(upLayout.user, path)) {
						icon.setImageResource(R.drawable.sign_blank);
					}
				}
				// The Cacher callback decodes the file. The view changes only inside
				// runOnUiThread.
				new Cacher(upLayout.user.context).run(path, cache, new Runnable() {
					@Override
					public void run() {
						final Bitmap b;
						if (waiting) {
							b = BitmapFactory.decodeFile(Uri.parse(cache).getPath());
						} else {
							b = Drawables.getBoundedBitmap(cache, iconWidth);
						}
						if (b != null) {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (waiting) {
										bitmapCache.remove(cache);
										bitmapCache.put(cache, new SoftReference<Bitmap>(b));
									}
									// The image is applied only if the tag still holds this
									// column's id, because the view may have been rebound while
									// the image loaded.
									if (column.id.equals(PagerListItemView.this.getTag())) {
										PagerListItemView.this.icon.setImageBitmap(b);
									}
								}
							});
						}
					}
				});
			}
		}
		
		public void setColumn(final Column column, final boolean waiting, final int infoMode,
				final Runnable onClick, final Runnable onLongPress) {
			// The tag is set before setImage starts any load, so the image callbacks compare
			// against this column.
			setTag(column.id);
			name.setEmojiText(column.name);
			String introText = column.getSlogan();
			final int maxSloganLength = 40;
			// Example: a 55-character slogan becomes its first 40 characters followed by "...".
			if (introText.length() > maxSloganLength) {
				introText = introText.substring(0, maxSloganLength) + "...";
			}
			// A company that is not blank is put in front, wrapped in the left_ and right_
			// strings.
			if (column.company != null && column.company.trim().length() > 0) {
				introText = context.getString(R.string.left_) + column.company
						+ context.getString(R.string.right_) + introText;
			}
			intro.setEmojiText(introText);
			setImage(column, waiting);
			icon.setClickRunnable(onClick);
			icon.setLongPressRunnable(onLongPress);
			// INFO_NONE shows no status line. Other info modes let Column format the status text.
			if (infoMode == Column.INFO_NONE) {
				status.setVisibility(View.GONE);
			} else {
				status.setText(column.getStatus(context, infoMode));
				status.setVisibility(View.VISIBLE);
			}
		}
	}
}
