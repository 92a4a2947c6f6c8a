/*
 * Shows a dialog listing columns fetched from a server for one mode, with an optional user id,
 * label and search query. The constructor sets the title by mode and adds a creator header for the
 * user's own owned list or a sort-filter button in manager mode, then starts a load. loadItems
 * builds the request, turns each returned line into a Column and fills the items list that
 * getItemCount and getItemView read. Tapping a row either hands the column to a supplied callback
 * and closes the dialog, or opens a viewer; long-press offers coach or management actions
 * depending on mode and user rights.
 */
package torsalor.noza.column;

import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.R;
import torsalor.up.sns.user.My;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.TextButton;

public class ColumnList extends UpListDialog {
	
	/**
	 * Prefix recognised by open; whatever follows it is parsed as the mode number.
	 */
	public static final String SHORTCUT = "columnlist:";
	
	public static void open(final UpLayout upLayout, final String url) {
		// Other strings are ignored; for "columnlist:3" the mode is 3, and a suffix Utils.getInt
		// cannot read falls back to the default 0 passed here.
		if (url == null || !url.startsWith(SHORTCUT)) return;
		final int mode = Utils.getInt(url.substring(SHORTCUT.length()), 0);
		// Built with no user, label, search or callback; the instance is not kept.
		new ColumnList(upLayout, mode, null, null, false);
	}
	
	private final int mode;
	private final String userid;
	private final String label;
	/**
	 * When set, a tapped row is passed here and the dialog closes instead of opening the viewer.
	 */
	private final Column.OnColumnReady onColumnReady;
	public ColumnList(final UpLayout upLayout, final int mode, final String userid, final String label, final boolean canSearch, final Column.OnColumnReady onColumnReady) {
		// The last flag is false only for follow, owned and company modes, the same three that
		// loadItems requests without a lastid.
		super(upLayout, R.string.nocolumn, canSearch, false, mode != Column.MODE_FOLLOW && mode != Column.MODE_OWNED && mode != Column.MODE_COMPANY);
		this.mode = mode;
		this.userid = userid;
		this.label = label;
		this.onColumnReady = onColumnReady;
		if (canSearch) {
			frame.title.setText(R.string.search);
		} else {
			if (mode == Column.MODE_OWNED) {
				// A null userid means the current user's own list; the id comparison ignores case.
				if (userid == null || userid.equalsIgnoreCase(upLayout.user.id)) {
					frame.title.setText(R.string.myownedcolumn);
					// Only the current user's owned list gets the creator header; the sync
					// callback refreshes it so its gray state follows the latest profile.
					final ColumnCreatorLayout creator = new ColumnCreatorLayout();
					list.addHeaderView(creator);
					upLayout.user.sync(new Runnable() {
						@Override
						public void run() {
							creator.refresh();
						}
					}, null);
				} else {
					frame.title.setText(R.string.taownedcolumn);
				}
			} else if (mode == Column.MODE_FOLLOW) {
				if (userid == null || userid.equalsIgnoreCase(upLayout.user.id)) {
					frame.title.setText(R.string.myjoinedcolumn);
				} else {
					frame.title.setText(R.string.tajoinedcolumn);
				}
			} else if (mode == Column.MODE_RECOMMEND) {
				frame.title.setText(R.string.setpriority);
			} else if (mode == Column.MODE_NEW) {
				frame.title.setText(R.string.latest);
			} else if (mode == Column.MODE_HOT) {
				frame.title.setText(R.string.hottest);
			} else if (mode == Column.MODE_LABEL) {
				frame.title.setText(label);
			} else if (mode == Column.MODE_PENDING) {
				frame.title.setText(R.string.pending);
			} else if (mode == Column.MODE_DENYED) {
				frame.title.setText(R.string.denyed_column);
			} else if (mode == Column.MODE_ORG) {
				frame.title.setText(R.string.column_org);
			} else if (mode == Column.MODE_COACH) {
				frame.title.setText(R.string.column_coach);
			} else if (mode == Column.MODE_SELF) {
				frame.title.setText(R.string.column_self);
			} else if (mode == Column.MODE_WORK) {
				frame.title.setText(R.string.column_work);
			} else if (mode == Column.MODE_FANS) {
				frame.title.setText(R.string.column_fans);
			} else if (mode == Column.MODE_ACTIVE) {
				frame.title.setText(R.string.activest);
			} else if (mode == Column.MODE_COMPANY) {
				frame.title.setText(label);
			} else if (mode == Column.MODE_MANAGER) {
				frame.title.setText(R.string.active);
				// Manager mode adds a title-bar button labelled with the current sort filter;
				// tapping it opens a dropdown of all filters with a check mark on the active one.
				filter = new TextButton(context, context.getString(getFilterName(0)), 13, Skin.TITLE_COLOR_DARK, Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
					@Override
					public void run() {
						final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
						// 16 matches cases 0 to 15 of getFilterName; any higher index would show
						// the unknown label.
						for (int i = 0; i < 16; i++) {
							final int index = i;
							commands.add(new Dropdown.Command(
								currentfilter == index ? R.drawable.sign_ok : R.drawable.sign_blank,
								context.getString(getFilterName(index)),
								new Runnable() {
									@Override
									public void run() {
										// Picking the active filter does nothing; otherwise the
										// index is stored before refreshData(-1) so the reload
										// sends the new filter.
										if (currentfilter != index) {
											currentfilter = index;
											filter.setText(getFilterName(index));
											list.refreshData(-1);
										}
									}
								}
							));
						}
						// The dropdown is placed using the title bar's height.
						new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
					}
				});
				final int padding = UpLayout.scale(12);
				filter.setPadding(padding, padding, padding * 2, padding);
				frame.titleLayout.addView(filter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		// Starts the first load once title, header and filter button are in place.
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_column_list");
	}
	
	public ColumnList(final UpLayout upLayout, final int mode, final String userid, final String label, final boolean canSearch) {
		this(upLayout, mode, userid, label, canSearch, null);
	}
	
	/**
	 * Maps a filter index to its label: follows, tasks, documents and actions in blocks of four,
	 * each as number desc, number inc, last desc, last inc, so 5 gives task number inc.
	 */
	private static int getFilterName(final int number) {
		switch (number) {
		case 0: return R.string.active_follow_number_desc;
		case 1: return R.string.active_follow_number_inc;
		case 2: return R.string.active_follow_last_desc;
		case 3: return R.string.active_follow_last_inc;
		case 4: return R.string.active_task_number_desc;
		case 5: return R.string.active_task_number_inc;
		case 6: return R.string.active_task_last_desc;
		case 7: return R.string.active_task_last_inc;
		case 8: return R.string.active_document_number_desc;
		case 9: return R.string.active_document_number_inc;
		case 10: return R.string.active_document_last_desc;
		case 11: return R.string.active_document_last_inc;
		case 12: return R.string.active_action_number_desc;
		case 13: return R.string.active_action_number_inc;
		case 14: return R.string.active_action_last_desc;
		case 15: return R.string.active_action_last_inc;
		default: return R.string.unknown;
		}
	}
	
	/**
	 * Filled by loadItems and trimmed by the manage callback; getItemCount and getItemView read
	 * it.
	 */
	private final ArrayList<Column> items = new ArrayList<Column>();
	
	@Override
	protected int getItemCount() {
		return items.size();
	}
	
	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every call must reset the row fully through setColumn.
		if (convertView == null) convertView = new ColumnItemView(upLayout);
		final Column item = items.get(position);
		final Utils.OnMotionEvent longpress;
		// Long-press is chosen in order: coach or assistant columns in owned mode, then any column
		// for users who can manage, otherwise none.
		if (mode == Column.MODE_OWNED && item.isCoachOrAssistant()) {
			longpress = new Utils.OnMotionEvent() {
				@Override
				public void run(final MotionEvent event) {
					// Zero or self-type columns open the coach menu; a positive disabled value
					// shows the pending hint and a negative one the denied hint, each leading to
					// the viewer on confirm.
					if (item.disabled == 0 || item.isTypeSelf()) {
						new CoachMenu(upLayout, item, new Runnable() {
							@Override
							public void run() {
								list.refreshList();
							}
						});
					} else if (item.disabled > 0) {
						Confirm.confirm(context, R.string.hint_column_pending_coach, new Runnable() {
							@Override
							public void run() {
								ColumnViewer.open(upLayout, item, new Runnable() {
									@Override
									public void run() {
										list.refreshList();
									}
								});
							}
						}, null);
					} else if (item.disabled < 0) {
						Confirm.confirm(context, R.string.hint_column_denyed_coach, new Runnable() {
							@Override
							public void run() {
								ColumnViewer.open(upLayout, item, new Runnable() {
									@Override
									public void run() {
										list.refreshList();
									}
								});
							}
						}, null);
					}
				}
			};
		} else if (upLayout.user.canManage) {
			longpress = new Utils.OnMotionEvent() {
				@Override
				public void run(final MotionEvent event) {
					item.manage(upLayout, new Runnable() {
						@Override
						public void run() {
							// After managing, a column whose disabled value no longer fits the
							// list is dropped: pending keeps 1, denied keeps -1, other modes keep
							// 0, owned keeps all. A pending column that moves to 0 leaves the
							// pending list.
							if (mode != Column.MODE_OWNED) {
								if (mode == Column.MODE_PENDING) {
									if (item.disabled != 1) {
										items.remove(item);
									}
								} else if (mode == Column.MODE_DENYED) {
									if (item.disabled != -1) {
										items.remove(item);
									}
								} else if (item.disabled != 0) {
									items.remove(item);
								}
							}
							list.refreshList();
						}
					});
				}
			};
		} else {
			longpress = null;
		}
		((ColumnItemView) convertView).setColumn(item, mode == Column.MODE_FOLLOW ? userid : null, mode == Column.MODE_MANAGER || mode == Column.MODE_OWNED ? Column.INFO_ALL : Column.INFO_CREATE_MEMBER_CARDLAST, new Runnable() {
			@Override
			public void run() {
				// Dismisses before delivering, so the callback runs with the dialog already
				// closing.
				if (onColumnReady != null) {
					dismiss();
					onColumnReady.run(item);
				} else {
					ColumnViewer.open(upLayout, item, new Runnable() {
						@Override
						public void run() {
							list.refreshList();
						}
					});
				}
			}
		}, longpress, new Runnable() {
			@Override
			public void run() {
				list.refreshList();
			}
		});
		return convertView;
	}
	
	/**
	 * Manager-mode sort filter index, sent as the filter parameter on every request; starts at 0.
	 */
	private int currentfilter = 0;
	private TextButton filter = null;
	
	@Override
	protected final void loadItems(final int loadMode) {
		// True for a reload from the top, false when appending the next page.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		final String query = list.getQuery();
		String url = "http://column.service.example/list.php?" + upLayout.user.getUrlArgu();
		url += ("&mode=" + mode);
		url += ("&filter=" + currentfilter);
		if (userid != null) url += "&userid=" + userid;
		// The label goes through Encode and the query through Uri.encode; a blank or
		// whitespace-only query is not sent.
		if (label != null) url += "&label=" + Encode.encode(label);
		if (query != null && query.trim().length() > 0) url += "&query=" + Uri.encode(query);
		// Paged lists continue after the last loaded item
		if (mode != Column.MODE_OWNED && mode != Column.MODE_FOLLOW && mode != Column.MODE_COMPANY && !getNewest && items.size() > 0) {
			// Hot mode pages by the last item's follow_number rather than its id, so a last item
			// with follow_number 42 adds lastid=42.
			if (mode == Column.MODE_HOT) {
				url += "&lastid=" + items.get(items.size() - 1).follow_number;
			} else {
				url += "&lastid=" + items.get(items.size() - 1).id;
			}
		}
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(final String rtn) {
				// Failure text is shown in the list's error area.
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(final ArrayList<String> lines) {
				try {
					// Owned and follow lists are rebuilt on every load; other modes clear only on
					// a reload from the top and otherwise append.
					if (getNewest || mode == Column.MODE_OWNED || mode == Column.MODE_FOLLOW) items.clear();
					for (int i = 0; i < lines.size(); i++) {
						final Column item = new Column(upLayout.user, lines.get(i));
						// Lines that give no id are skipped.
						if (item.id != null) {
							// Other modes merge cached column state into each item; follow mode
							// uses the raw server data.
							if (mode != Column.MODE_FOLLOW) upLayout.user.columnCache.updateColumnByCache(item);
							items.add(item);
						}
					}
					// Follow mode is sorted with the cache comparator, then follow-black entries
					// are removed walking backwards so removal does not shift unvisited indices.
					if (mode == Column.MODE_FOLLOW) Collections.sort(items, new ColumnCache.CompratorForColumn(upLayout.user));
					if (mode == Column.MODE_FOLLOW) {
						for (int i = items.size() - 1; i >= 0; i--) {
							if (items.get(i).isFollowBlack()) items.remove(i);
						}
					}
					list.refreshList();
					// Only a reload from the top stamps the header time and scrolls to the first
					// row.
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
	
	/**
	 * Header offering column creation: a normal row and a self-type row with a divider between
	 * them.
	 */
	private class ColumnCreatorLayout extends LinearLayout {
		
		private final ColumnCreatorLine normal;
		private final ColumnCreatorLine self;
		
		public ColumnCreatorLayout() {
			super(context);
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.VERTICAL);
			// An empty type string stands for the normal column type; its title is then replaced
			// with the create_column text.
			normal = new ColumnCreatorLine("", R.string.column_create_onlycoach);
			normal.titleView.setText(R.string.create_column);
			self = new ColumnCreatorLine("self", R.string.column_create_anyone);
			final LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			addView(normal, lpn);
			addView(new Line(context));
			addView(self, lpn);
			refresh();
		}
		
		private void refresh() {
			// Normal creation is grayed unless profile.is_coach is exactly 2; self-type creation
			// is never grayed.
			final boolean gray = upLayout.user.profile.is_coach != 2;
			normal.set(gray);
			self.set(false);
		}
		
	}
	
	/**
	 * One tappable row for a column type: icon and title, a description, and an optional hint
	 * line.
	 */
	private class ColumnCreatorLine extends LinearLayout {
		
		private final String type;
		private final CnTextView titleView, messageView, hintView;
		
		public ColumnCreatorLine(final String type, final int hint) {
			super(context);
			this.type = type;
			final ImageView iconView = new ImageView(context);
			iconView.setImageResource(Column.getColumnTypeIcon(type));
			titleView = new CnTextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setTextColor(Skin.COLOR);
			titleView.setTextSize(16);
			titleView.setBold(true);
			titleView.setPadding(UpLayout.scale(10), 0, 0, 0);
			titleView.setText(context.getString(R.string.create) + Column.getColumnTypeName(context, type));
			final LinearLayout titleLine = new LinearLayout(context);
			titleLine.setBackgroundColor(Color.TRANSPARENT);
			titleLine.setOrientation(LinearLayout.HORIZONTAL);
			titleLine.setGravity(Gravity.CENTER_VERTICAL);
			titleLine.addView(iconView, UpLayout.scale(24), UpLayout.scale(24));
			titleLine.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			messageView = new CnTextView(context);
			messageView.setPadding(UpLayout.scale(35), UpLayout.scale(5), UpLayout.scale(10), UpLayout.scale(5));
			messageView.setBackgroundColor(Color.TRANSPARENT);
			messageView.setTextColor(Skin.COLOR);
			messageView.setTextSize(13);
			messageView.setText(Column.getColumnTypeHint(context, type));
			hintView = new CnTextView(context);
			hintView.setBackgroundColor(Color.TRANSPARENT);
			hintView.setTextColor(Skin.COLORFUL);
			hintView.setTextSize(11);
			hintView.setPadding(UpLayout.scale(35), 0, 0, 0);
			// A hint of 0 or less leaves the hint view empty and, below, unattached.
			if (hint > 0) hintView.setText(hint);
			this.setBackgroundColor(Skin.BG);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			addView(titleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (hint > 0) addView(hintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// This listener only shows the pressed background; set replaces it with one that acts
			// on tap.
			this.setOnTouchListener(new TouchListener(this, null, null).setBg(Color.WHITE, Skin.BG_PRESSED));
		}
		
		/**
		 * Must run before a tap does anything; ColumnCreatorLayout calls it through refresh, also
		 * after user sync.
		 */
		public void set(final boolean gray) {
			My.refreshSign();
			titleView.setTextColor(gray ? Skin.COLOR_DARK : Skin.COLOR);
			messageView.setTextColor(gray ? Skin.COLOR_DARK : Skin.COLOR);
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {
					// A grayed row asks for confirmation, with the type name put into the message,
					// then opens CoachEditor with an empty callback; an active row opens
					// ColumnEditor for a new column of this type and reloads the list when it
					// finishes.
					if (gray) {
						Confirm.confirm(context, context.getString(R.string.only_coach_can_create).replace("{name}", Column.getColumnTypeName(context, type)), new Runnable() {
							@Override
							public void run() {
								new CoachEditor(upLayout, new Runnable() {
									@Override	
									public void run() {
									}
								});
							}
						}, null);
					} else {
						new ColumnEditor(upLayout, null, type, new Runnable() {
							@Override
							public void run() {
								list.refreshData(-1);
							}
						});
					}
				}
			}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		}
		
	}
	
}
