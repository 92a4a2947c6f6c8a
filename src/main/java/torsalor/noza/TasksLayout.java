/*
 * Shows the user's columns as a list of cards: each card has a column image with an overlay, then
 * one row per task. loadItems builds the columns list from the user's column cache, leaving out
 * fans-type columns, and sorts it. getItemView then binds each card through CombinedItemView,
 * which passes the column on to HeaderLayout and ContentLayout. Icon bitmaps (keyed by cache path)
 * and chart bitmaps (keyed by column id) share list.bitmapCache, and a pull-down load drops the
 * chart entries. Rows are recycled, so every async callback checks that the view still shows the
 * same column or task before it writes its result.
 */
package torsalor.noza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.column.CoachMenu;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnCache;
import torsalor.noza.column.ColumnChat;
import torsalor.noza.column.ColumnJoinChat;
import torsalor.noza.column.ColumnViewer;
import torsalor.noza.column.Follow;
import torsalor.noza.column.content.Content;
import torsalor.noza.column.content.RecordPagerByUserAndColumn;
import torsalor.noza.column.content.TaskDialog;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.RatingDialog;
import torsalor.up.util.file.LineChart;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.CnListView;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.PromotionLayout;
import torsalor.up.util.layout.RatingView;

/**
 * List frame that feeds the base CnListFrame a header, an item count and item views from columns,
 * and refills columns in loadItems.
 */
public class TasksLayout extends CnListFrame {

	/**
	 * Backing data for getItemCount and getItemView. loadItems rebuilds it in non-pull-down modes,
	 * and the rating dialog re-sorts it in place with the same comparator.
	 */
	private final ArrayList<Column> columns = new ArrayList<Column>();

	/**
	 * Styles the list dark gray with no dividers or scrollbars and clears its cover, then calls
	 * refreshList once so the styling shows before any data is loaded.
	 */
	public TasksLayout(UpLayout upLayout) {
		super(upLayout, R.string.nocolumn_add, false, false, false);
		setBackgroundColor(Color.DKGRAY);

		list.setBackgroundColor(Color.DKGRAY);
		list.loadMore.setBackgroundColor(Color.DKGRAY);
		list.loadMore.progress.text.setTextColor(Skin.TITLE_COLOR_DARK);
		list.noHistory.setBackgroundColor(Color.DKGRAY);
		list.header.setBackgroundColor(Skin.BG);
		list.setDividerHeight(0);
		list.setVerticalScrollBarEnabled(false);
		list.setHorizontalScrollBarEnabled(false);
		list.setCover(null);
		list.refreshList();
	}

	@Override
	public void refreshData(int deleyMillis) {
		super.refreshData(deleyMillis);
		if (header != null) {
			((PromotionLayout) header).load("http://user.app.example/promotion.php?" + upLayout.user.getUrlArgu());
		} else {
			Alert.toast(context, "HeaderView is null.");
		}
	}

	@Override
	protected View getHeaderView() {
		return new PromotionLayout(upLayout);
	}

	@Override
	protected int getItemCount() {
		return columns.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new CombinedItemView();
		}
		final CombinedItemView itemView = (CombinedItemView) convertView;
		itemView.set(columns.get(position), list.isScrolling());
		return convertView;
	}

	@Override
	protected final void loadItems(int loadMode) {
		try {
			if (loadMode == CnListView.LOAD_PULLDOWN) {
				// Drop the cached charts and sync with the server
				for (int i = 0; i < columns.size(); i++) {
					list.bitmapCache.remove(columns.get(i).id);
				}
				upLayout.sync();
			} else {
				// columns is cleared only after this read returns, so a read that throws leaves
				// the previous list in place.
				upLayout.user.columnCache.read();
				columns.clear();
				for (int i = 0; i < upLayout.user.columnCache.size(); i++) {
					final Column column = upLayout.user.columnCache.get(i);
					// Fans-type columns are skipped. Every other column has its task number
					// refreshed before it is added.
					if (!column.isTypeFans()) {
						column.refreshTaskNumber();
						columns.add(column);
					}
				}
				// Sorting happens after the whole list is built, so the order depends only on the
				// comparator and not on the cache order.
				Collections.sort(columns, new ColumnCache.CompratorForColumn(upLayout.user));
				list.setHeaderLastUpdate();
				list.refreshList();
			}
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	/**
	 * One card per column. A FrameLayout stacks HeaderLayout over the column image, and
	 * ContentLayout with the task rows sits below. iconCache holds the cache path of the most
	 * recent image request, so a late decode meant for a previous binding is thrown away.
	 */
	private class CombinedItemView extends FrameLayout {

		private final int iconWidth;
		private final int iconHeight;
		private final LinearLayout layout;
		private final ImageButton icon;
		private final HeaderLayout headerLayout;
		private final ContentLayout contentLayout;
		private String iconCache;

		public CombinedItemView() {
			super(context);
			setBackgroundColor(Skin.BG);

			// The image fills the screen width at half that height; a 1080-pixel-wide screen gives
			// a 1080×540 banner.
			iconWidth = UpLayout.SCREEN_WIDTH;
			iconHeight = iconWidth / 2;

			layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.DKGRAY);
			layout.setPadding(0, 0, 0, UpLayout.scale(30));

			// The click runnable is empty here. set installs real click and long-press actions on
			// every bind so that they capture the current column.
			icon = new ImageButton(context, new ColorDrawable(Color.TRANSPARENT), new Runnable() {
				@Override
				public void run() {
				}
			});
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			headerLayout = new HeaderLayout();
			final FrameLayout iconFrame = new FrameLayout(context);
			iconFrame.setBackgroundColor(Color.TRANSPARENT);
			// Both children get the same size in the same FrameLayout, so the header is drawn
			// exactly over the image.
			iconFrame.addView(icon, iconWidth, iconHeight);
			iconFrame.addView(headerLayout, iconWidth, iconHeight);

			contentLayout = new ContentLayout();

			layout.addView(iconFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * While the list scrolls (waiting), this uses a thumbnail path and the soft-reference
		 * memory cache. Otherwise it uses the full icon, decodes it bounded to iconWidth, and does
		 * not store it in memory. A null icon sets iconCache to null, so no pending load can match
		 * it in the UI-thread check.
		 */
		private void setImage(final Column column, final boolean waiting) {
			if (column.icon == null) {
				iconCache = null;
				icon.setImageResource(R.drawable.sign_blank);
			} else {
				String path;
				if (waiting) {
					path = Url.getThumbnailPath(upLayout.user, column.icon, 320);
				} else {
					path = column.icon;
				}
				final String cache = Utils.getCachePath(path, upLayout.user.id);
				iconCache = cache;
				if (waiting) {
					// The soft reference may have been cleared by the garbage collector. In that
					// case the stale entry is removed and loading goes on below.
					if (list.bitmapCache.containsKey(cache)) {
						final SoftReference<Bitmap> br = list.bitmapCache.get(cache);
						if (br != null && br.get() != null) {
							icon.setImageBitmap(br.get());
							return;
						} else {
							list.bitmapCache.remove(cache);
						}
					}
					// When the file is already on disk, the previous image stays shown until the
					// callback replaces it, instead of flashing the blank sign.
					if (!Cacher.isCacheReady(upLayout.user, path)) {
						icon.setImageResource(R.drawable.sign_blank);
					}
				}
				new Cacher(upLayout.user.context).run(path, cache, new Runnable() {
					@Override
					public void run() {
						// Thumbnails are decoded as they are. Full images go through
						// getBoundedBitmap with iconWidth as the bound. A null decode changes
						// nothing.
						Bitmap b;
						if (waiting) {
							b = BitmapFactory.decodeFile(Uri.parse(cache).getPath());
						} else {
							b = Drawables.getBoundedBitmap(cache, iconWidth);
						}
						if (b != null) {
							if (waiting) {
								// Only thumbnails enter the memory cache. Removing the key before
								// put replaces any entry added by another load for the same path.
								list.bitmapCache.remove(cache);
								list.bitmapCache.put(cache, new SoftReference<Bitmap>(b));
							}
							final Bitmap bitmap = b;
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Drops results for a recycled view. If the card was rebound
									// from column A to column B while A's image was loading,
									// iconCache now holds B's path and A's bitmap is not shown.
									if (cache.equals(iconCache)) {
										icon.setImageBitmap(bitmap);
									}
								}
							});
						}
					}
				});
			}
		}

		/**
		 * Binds the image, click and long-press actions, task rows and header for one column. A
		 * tap opens the chat when the follow is OK; otherwise it opens the column viewer and
		 * redraws the list when that closes. A long press shows a manage entry for coaches and
		 * assistants and a quit entry for everyone else.
		 */
		public void set(final Column column, final boolean waiting) {
			if (column != null) {
				try {
					setImage(column, waiting);
					icon.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							if (column.isFollowOk()) {
								new ColumnChat(upLayout, column);
							} else {
								ColumnViewer.open(upLayout, column.id, new Runnable() {
									@Override
									public void run() {
										list.refreshList();
									}
								});
							}
						}
					});
					icon.setLongPressRunnable(new Runnable() {
						@Override
						public void run() {
							final MenuList menu = new MenuList(context);
							if (column.isCoachOrAssistant()) {
								menu.addLine(R.string.managecolumn, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										new CoachMenu(upLayout, column, new Runnable() {
											@Override
											public void run() {
												list.refreshList();
											}
										});
									}
								});
							} else {
								menu.addLine(R.string.quitcolumn, new Runnable() {
									@Override
									public void run() {
										Menu.hide(context);
										column.quitFollow(upLayout);
									}
								});
							}
							Menu.show(menu);
						}
					});
					contentLayout.set(column, waiting);
					headerLayout.set(column, waiting);
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Overlay with a top row (unread badge, title, rating stars) and a bottom row (chart thumbnail
	 * my7day and the coach button). chartColumn records which column last asked for a chart, so
	 * late chart results for a reused view are not displayed.
	 */
	private class HeaderLayout extends LinearLayout {

		private final CnTextView title;
		private final ImageView notice;
		private final RatingView star;
		private final ImageButton coach;
		private final ImageButton my7day;
		private Column chartColumn;

		public HeaderLayout() {
			super(context);
			setOrientation(LinearLayout.VERTICAL);

			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(22);
			title.setTextColor(Color.WHITE);
			title.setSingleLine();
			title.setBold(true);
			title.setShadow();
			title.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
			title.setEllipsize(TextUtils.TruncateAt.END);
			notice = new ImageView(context);
			notice.setScaleType(ImageView.ScaleType.FIT_START);
			star = new RatingView(context, 0, 18, false, null);

			final LinearLayout headerLayout = new LinearLayout(context);
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);
			headerLayout.setGravity(Gravity.CENTER_VERTICAL);
			headerLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			headerLayout.addView(notice, UpLayout.scale(32), UpLayout.scale(32));
			headerLayout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			headerLayout.addView(star, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			coach = new ImageButton(context, R.drawable._coach, new Runnable() {
				@Override
				public void run() {
				}
			});
			coach.setVisibility(View.GONE);

			my7day = new ImageButton(context, R.drawable.sign_blank, new Runnable() {
				@Override
				public void run() {
				}
			});
			my7day.setScaleType(ImageView.ScaleType.FIT_XY);

			final LinearLayout footerLayout = new LinearLayout(context);
			footerLayout.setOrientation(LinearLayout.HORIZONTAL);
			footerLayout.setGravity(Gravity.BOTTOM);
			footerLayout.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			// The chart area is half the screen width by a quarter of it; 1080 gives 540×270.
			footerLayout.addView(my7day, UpLayout.SCREEN_WIDTH / 2, UpLayout.SCREEN_WIDTH / 4);
			footerLayout.addView(new Blank(context, ViewGroup.LayoutParams.MATCH_PARENT, 10, 1));
			footerLayout.addView(coach, UpLayout.scale(42), UpLayout.scale(42));

			addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(footerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		/**
		 * Shows the column's chart from list.bitmapCache under column.id when the soft reference
		 * still holds a bitmap. Otherwise it shows the blank sign and fetches the chart from the
		 * server.
		 */
		private void retrievePolyLine(final Column column) {
			if (column != null) {
				chartColumn = column;
				if (list.bitmapCache.containsKey(column.id)) {
					final SoftReference<Bitmap> ref = list.bitmapCache.get(column.id);
					if (ref != null && ref.get() != null) {
						my7day.setImageBitmap(ref.get());
						return;
					}
				}
				list.bitmapCache.remove(column.id);
				my7day.setImageResource(R.drawable.sign_blank);

				// The host comes from replacing the literal "domain" in the template with
				// column.domain. The query then carries the user's URL arguments, the column id
				// and the user id.
				String url = "http://domain.app.example/content/alarmaction_report_polyline_simple.php"
						.replace("domain", column.domain);
				url += "?" + upLayout.user.getUrlArgu();
				url += "&column_id=" + column.id;
				url += "&user_id=" + upLayout.user.id;

				// The error callback does nothing and caches nothing, so the next bind of this
				// column tries the request again.
				Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String error) {
					}
				}, new Utils.StringRunnable() {
					@Override
					public void run(String xml) {
						try {
							final LineChart.PolyLines units = new LineChart.PolyLines(upLayout.user).parse(xml);
							// Only the first item of the first category is drawn. A reply with no
							// categories or no items caches the blank sign instead, so the column
							// is not requested again until a pull-down load clears the entry.
							if (units != null && units.categories.size() != 0 && units.categories.get(0).items.size() != 0) {
								final LineChart.PolyLineGenerator generator = new LineChart.PolyLineGenerator();
								generator.set(units.categories.get(0).items.get(0));
								final Bitmap bitmap = generator.getBitmap(UpLayout.SCREEN_WIDTH / 4, Color.TRANSPARENT, false);
								list.bitmapCache.put(column.id, new SoftReference<Bitmap>(bitmap));
								// The bitmap is cached even when the view has moved on to another
								// column. It is displayed only if chartColumn is still this exact
								// column object.
								if (chartColumn == column) {
									my7day.setImageBitmap(bitmap);
								}
							} else {
								list.bitmapCache.put(column.id, new SoftReference<Bitmap>(BitmapFactory.decodeResource(context.getResources(), R.drawable.sign_blank)));
							}
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				});
			}
		}

		/**
		 * Binds the title, badge, stars, coach button and chart. The badge counts unread messages
		 * plus unread documents, so 3 and 2 show a badge of 5, and a total of 0 hides it.
		 */
		public void set(final Column column, final boolean waiting) {
			if (column != null) {
				try {
					title.setText(column.name);
					final int noticeTotal = column.current_message_unread + column.current_document_unread;
					if (noticeTotal > 0) {
						notice.setImageBitmap(Drawables.getNumberRoundRedBitmap(noticeTotal));
						notice.setVisibility(View.VISIBLE);
					} else {
						notice.setVisibility(View.GONE);
					}
					star.setRating(column.getFollowPriority());
					// A new rating is applied locally first: the list is re-sorted and redrawn at
					// once. It is then sent to the server, and when that call finishes a pull-down
					// load drops cached charts and syncs.
					star.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new RatingDialog(upLayout, star.getRating(), new Utils.IntRunnable() {
								@Override
								public void run(final int rating) {
									column.setFollowPriority(rating);
									Collections.sort(columns, new ColumnCache.CompratorForColumn(upLayout.user));
									list.refreshList();
									Network.exec(upLayout.user, "http://follow.app.example/rating.php?column_id=" + column.id + "&priority=" + rating + "&" + upLayout.user.getUrlArgu(), new Runnable() {
										@Override
										public void run() {
											loadItems(CnListView.LOAD_PULLDOWN);
										}
									});
								}
							});
						}
					});
					// The coach button shows only for coaches and assistants, with the
					// pending-follow count on it. For other columns it is hidden, so a recycled
					// card never keeps a previous column's button.
					if (column.isCoachOrAssistant()) {
						coach.setTopNumber(column.current_follow_pending);
						coach.setClickRunnable(new Runnable() {
							@Override
							public void run() {
								new CoachMenu(upLayout, column, new Runnable() {
									@Override
									public void run() {
										list.refreshList();
									}
								});
							}
						});
						coach.setVisibility(View.VISIBLE);
					} else {
						coach.setVisibility(View.GONE);
					}
					retrievePolyLine(column);
					my7day.setClickRunnable(new Runnable() {
						@Override
						public void run() {
							RecordPagerByUserAndColumn.open(upLayout, column, 2);
						}
					});
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Holds one TaskSummaryView per task of the column and reuses existing children across binds.
	 * Surplus children are hidden, not removed. When there are no tasks, the first child becomes a
	 * status row.
	 */
	private class ContentLayout extends LinearLayout {

		public ContentLayout() {
			super(context);
			setBackgroundColor(Color.WHITE);
			setOrientation(LinearLayout.VERTICAL);
		}

		public void set(final Column column, final boolean waiting) {
			if (column != null) {
				try {
					final ArrayList<Content> tasks = upLayout.user.taskCache.getTasks(column);
					final int childCount = getChildCount();
					if (tasks.size() > 0) {
						int i;
						// Reuses existing rows. With 3 rows and 2 tasks, rows 0 and 1 are rebound
						// and row 2 is hidden. Each row is tagged with its task, and the loadMix
						// callback fills the row only if the tag still points to that task.
						if (childCount > 0) {
							for (i = 0; i < childCount; i++) {
								final TaskSummaryView summaryView = (TaskSummaryView) getChildAt(i);
								if (i < tasks.size()) {
									final Content task = tasks.get(i);
									summaryView.setTag(task);
									task.loadMix(new Runnable() {
										@Override
										public void run() {
											if (summaryView.getTag() == task) summaryView.set(task, true);
										}
									});
									summaryView.setVisibility(View.VISIBLE);
								} else {
									summaryView.setVisibility(View.GONE);
								}
							}
						}
						// Adds rows for tasks beyond the current children; 2 rows and 5 tasks adds
						// 3 new rows, which are visible by default.
						if (childCount < tasks.size()) {
							for (i = childCount; i < tasks.size(); i++) {
								final Content task = tasks.get(i);
								final TaskSummaryView summaryView = new TaskSummaryView();
								addView(summaryView);
								summaryView.setTag(task);
								task.loadMix(new Runnable() {
									@Override
									public void run() {
										if (summaryView.getTag() == task) summaryView.set(task, true);
									}
								});
							}
						}
					} else {
						// Shows a progress dialog, looks up the follow status, and hides the
						// dialog again. With a follow it opens the join chat, which refreshes the
						// list data when it finishes; without one it shows a toast.
						final Runnable openJoinChat = new Runnable() {
							@Override
							public void run() {
								Progress.show(context, context.getString(R.string.waiting));
								column.retrieveFollowStatus(upLayout, new Follow.OnFollowReady() {
									@Override
									public void run(Follow follow) {
										Progress.hide(context);
										if (follow == null) {
											Alert.toast(context, "Follow item is not found.");
										} else {
											new ColumnJoinChat(upLayout, column, follow, new Runnable() {
												@Override
												public void run() {
													list.refreshData(-1);
												}
											});
										}
									}
								});
							}
						};
						// Status row when there are no tasks. A column that is followed OK shows
						// the notasktoday text and takes no taps. Pending and blacklisted columns
						// show a hint, and tapping the row opens the join chat.
						if (childCount > 0) {
							for (int i = 0; i < childCount; i++) {
								final TaskSummaryView summaryView = (TaskSummaryView) getChildAt(i);
								if (i == 0) {
									if (column.isFollowOk()) {
										summaryView.alarmButtons.setImageResource(R.drawable.unhappy);
										summaryView.titleView.setText(R.string.notasktoday);
										summaryView.titleView.setTextColor(Skin.COLOR_DARK);
										summaryView.setOnTouchListener(null);
									} else if (column.isFollowPending()) {
										summaryView.alarmButtons.setImageResource(R.drawable.sign_warning);
										summaryView.titleView.setText(R.string.hint_column_status_pending);
										summaryView.titleView.setTextColor(Skin.COLOR);
										summaryView.setOnTouchListener(new TouchListener(summaryView, openJoinChat, null));
									} else if (column.isFollowBlack()) {
										summaryView.alarmButtons.setImageResource(R.drawable.sign_attention);
										summaryView.titleView.setText(R.string.hint_column_status_denyed);
										summaryView.titleView.setTextColor(Skin.COLOR);
										summaryView.setOnTouchListener(new TouchListener(summaryView, openJoinChat, null));
									}
									summaryView.period.setText("");
									summaryView.drawBottomLine = true;
									summaryView.setVisibility(View.VISIBLE);
								} else {
									summaryView.setVisibility(View.GONE);
								}
							}
						} else {
							// No rows exist yet, so one status row is created with the same
							// three-way choice.
							final TaskSummaryView summaryView = new TaskSummaryView();
							addView(summaryView);
							if (column.isFollowOk()) {
								summaryView.alarmButtons.setImageResource(R.drawable.unhappy);
								summaryView.titleView.setText(R.string.notasktoday);
								summaryView.titleView.setTextColor(Skin.COLOR_DARK);
								summaryView.setOnTouchListener(null);
							} else if (column.isFollowPending()) {
								summaryView.alarmButtons.setImageResource(R.drawable.sign_warning);
								summaryView.titleView.setText(R.string.hint_column_status_pending);
								summaryView.titleView.setTextColor(Skin.COLOR);
								summaryView.setOnTouchListener(new TouchListener(summaryView, openJoinChat, null));
							} else if (column.isFollowBlack()) {
								summaryView.alarmButtons.setImageResource(R.drawable.sign_attention);
								summaryView.titleView.setText(R.string.hint_column_status_denyed);
								summaryView.titleView.setTextColor(Skin.COLOR);
								summaryView.setOnTouchListener(new TouchListener(summaryView, openJoinChat, null));
							}
							summaryView.period.setText("");
							summaryView.drawBottomLine = true;
							summaryView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * One task row: status icon, title and period text. When drawBottomLine is set, onDraw draws a
	 * one-pixel divider along the bottom.
	 */
	private class TaskSummaryView extends LinearLayout {

		private boolean drawBottomLine = true;

		private final Paint p = new Paint();
		private final ImageView alarmButtons;
		private final CnTextView titleView;
		private final CnTextView period;

		public TaskSummaryView() {
			super(context);

			p.setColor(Skin.COLOR_DARK);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);

			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			// A ViewGroup skips onDraw unless it has a background, so this transparent background
			// is what lets the bottom line be drawn.
			setBackgroundColor(Color.TRANSPARENT);
			final int padding = UpLayout.scale(12);
			setPadding(padding, padding, padding, padding);

			alarmButtons = new ImageView(context);
			alarmButtons.setImageResource(R.drawable.message_alarm);

			titleView = new CnTextView(context);
			titleView.setTextColor(Skin.COLOR);
			titleView.setPadding(UpLayout.scale(5), 0, UpLayout.scale(5), 0);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setSingleLine();
			titleView.setTextSize(14);
			titleView.setHintTextColor(Skin.COLOR);
			titleView.setHint(R.string.notitle);
			titleView.setEllipsize(TextUtils.TruncateAt.END);

			period = new CnTextView(context);
			period.setTextColor(Skin.COLOR_DARK);
			period.setBackgroundColor(Color.TRANSPARENT);
			period.setTextSize(10);

			addView(alarmButtons, UpLayout.scale(24), UpLayout.scale(24));
			addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			addView(period, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Needs the task's mix to be loaded: when it is null the method shows a toast and returns
		 * without touching the row. Tasks not yet started or already expired get a status word and
		 * a dark title; current tasks show today or their period.
		 */
		public void set(final Content task, final boolean drawBottomLine) {
			this.drawBottomLine = drawBottomLine;
			final Mix mix = task.getMix();
			if (mix == null) {
				Alert.toast(context, "mix is null.");
				return;
			}
			final String titleStr = mix.getTitle();
			final String summary = mix.getSummary();
			try {
				if (task.hasStarted() == false) {
					period.setText(R.string.task_status_early);
					titleView.setTextColor(Skin.COLOR_DARK);
				} else if (task.hasExpired()) {
					period.setText(R.string.task_status_late);
					titleView.setTextColor(Skin.COLOR_DARK);
				} else {
					if (task.isToday()) {
						period.setText(R.string.today);
					} else {
						period.setText(task.getTaskPeriod());
					}
					titleView.setTextColor(Skin.COLOR);
				}
				// A blank title falls back to the summary. A null summary gives empty text, which
				// leaves the notitle hint in view.
				if (titleStr == null || titleStr.trim().equals("")) {
					titleView.setEmojiText(summary == null ? "" : summary);
				} else {
					titleView.setEmojiText(titleStr);
				}
				// An unread task shows the new sign. Otherwise, with no buttons item the icon is
				// unhappy; when there is any alarm item, or the first button has a non-blank time,
				// the alarm icon is on; in every other case it is disabled.
				if (task.unread) {
					alarmButtons.setImageResource(R.drawable.sign_new);
				} else {
					final ArrayList<Item> buttons = mix.getItems("buttons");
					final ArrayList<Item> alarms = mix.getItems("alarm");
					if (buttons.size() == 0) {
						alarmButtons.setImageResource(R.drawable.unhappy);
					} else {
						final ItemButtons button = (ItemButtons) buttons.get(0);
						if (alarms.size() > 0 || button.getTime().trim().length() > 0) {
							alarmButtons.setImageResource(R.drawable.message_alarm);
						} else {
							alarmButtons.setImageResource(R.drawable.message_alarm_disabled);
						}
					}
				}
				// A tap on a task whose mix has no items deletes the cached mix file and syncs, so
				// the mix is fetched again. Otherwise it opens the task dialog, which can drop
				// this column's chart from the cache and refresh the list data. A long press
				// offers delete, which asks for confirmation before it cancels the task and
				// refreshes the main screen.
				setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						if (task.getMix().getItemCount() == 0) {
							final File file = new File(Uri.parse(Mix.getMixCachePath(upLayout.user, task.mixUrl)).getPath());
							file.delete();
							Progress.show(context, context.getString(R.string.waiting));
							upLayout.sync();
						} else {
							TaskDialog.open(upLayout, task, new Runnable() {
								@Override
								public void run() {
									list.bitmapCache.remove(task.columnId);
								}
							}, new Runnable() {
								@Override
								public void run() {
									list.refreshData(-1);
								}
							});
						}
					}
				}, new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								Confirm.confirm(context, context.getString(R.string.task_canceltask_cfm), new Runnable() {
									@Override
									public void run() {
										task.cancel(new Runnable() {
											@Override
											public void run() {
												upLayout.refreshMain();
											}
										});
									}
								}, null);
							}
						});
						Menu.show(menu);
					}
				}).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
			} catch (Error e) {
			} catch (Exception e) {
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (drawBottomLine) {
				canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, p);
			}
		}
	}

}
