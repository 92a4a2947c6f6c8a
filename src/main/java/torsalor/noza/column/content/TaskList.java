/*
 * Lists a column's tasks page by page and lets the user open one, or pick one when a selection
 * callback is given. loadItems asks the server either for the newest page, which replaces docs, or
 * for the page after the last loaded id, which is appended. getItemView then fills recycled
 * TaskItemView rows as each task's content loads. In browse mode, coaches and assistants also get
 * a header to add tasks, a button that opens TaskDeleter and a long-press menu to withdraw single
 * tasks, each reloading or redrawing this list when done. TaskItemView is also used by
 * TaskDeleter.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnViewer;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.util.Cacher;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.AnimActionView;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.MenuList;

public class TaskList extends UpListDialog {
	
	private final Column column;
	/**
	 * Passed unchanged as the mode query parameter.
	 */
	private final int mode;
	/**
	 * When non-null the dialog acts as a picker: tapping a task hands it to this callback and
	 * closes, and the add, withdraw and long-press actions are left out.
	 */
	private final Doc.OnDocReady onSelected;
	
	/**
	 * Loaded tasks in server order; the id of the last one is the paging cursor for the next
	 * request.
	 */
	private final ArrayList<Doc> docs = new ArrayList<Doc>();

	public TaskList(UpLayout upLayout, Column column, int mode, Doc.OnDocReady onSelected) {
		super(upLayout, R.string.notask, false, false, true);
		this.column = column;
		this.mode = mode;
		this.onSelected = onSelected;
		
		frame.title.setText(R.string.task);
		// Management actions appear only for coaches or assistants, and only when not picking a
		// task.
		if(column.isCoachOrAssistant() && onSelected==null) {
			list.addHeaderView(new AnimActionView(upLayout, R.drawable.add_task, R.string.add_task, R.string.add_task_hint, new Runnable() {
				@Override
				public void run() {
					new TaskAdd(upLayout, column, null, new Runnable() {
						@Override
						public void run() {
							list.refreshData(0);
						}
					});
				}
			}));
			setTextButton(R.string.withdraw_task, new Runnable() {
				@Override
				public void run() {
					new TaskDeleter(upLayout, column, new Runnable() {
						@Override
						public void run() {
							list.refreshData(0);
						}
					});
				}
			});
		}

		// On close the layout is asked to refresh its pending state before garbage collection is
		// requested.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				upLayout.refreshPending();
				System.gc();
			}
		});
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_task_list");
	}
	
	/**
	 * Browse-mode constructor with no selection callback.
	 */
	public TaskList(UpLayout upLayout, Column column, int mode) {
		this(upLayout, column, mode, null);
	}

	@Override
	public int getItemCount() {
		return docs.size();
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new TaskItemView(upLayout);
		}
		try {
			final TaskItemView itemView = (TaskItemView) convertView;
			final Content item = (Content) docs.get(position);
			// Tags the row with the task id; the loadMix callback fills the row only while that
			// tag still matches, so a row recycled during loading is not overwritten.
			itemView.setTag(item.getId());
			if (!item.isCached()) {
				itemView.setBlank();
			}

			item.loadMix(new Runnable() {
				@Override
				public void run() {
					if (item.getId().equals(itemView.getTag())) {
						try {
							itemView.set(column, item);
							// Tap behaviour depends on the mode: in picker mode the freshly loaded
							// item goes to onSelected and the dialog closes; otherwise TaskDialog
							// opens and the rows are redrawn when it finishes.
							itemView.setRunnable(new Runnable() {
								@Override
								public void run() {
									item.loadMix(new Runnable() {
										@Override
										public void run() {
											if(onSelected!=null) {
												onSelected.run(item);
												dismiss();
											} else {
												TaskDialog.open(upLayout, item, new Runnable() {
													@Override
													public void run() {
														list.refreshList();
													}
												});
											}
										}
									});
								}
							}, !item.canManage() || onSelected!=null ? null : new Utils.OnMotionEvent() {
								@Override
								public void run(MotionEvent event) {
									// The long-press listener is passed only for items that
									// canManage accepts outside picker mode; this check also
									// requires the coach or assistant role before the withdraw
									// menu opens.
									if(!column.isCoachOrAssistant() || onSelected!=null) return;
									MenuList menu = new MenuList(context);
									menu.addLine(R.string.withdraw, new Runnable() {
										@Override
										public void run() {
											Menu.hide(context);
											Confirm.confirm(context, context.getString(R.string.cfm_withdraw), new Runnable() {
												@Override
												public void run() {
													// The shared docs list is handed to remove, and the
													// rows are redrawn once it reports back.
													item.remove(docs, new Runnable() {
														@Override
														public void run() {
															list.refreshList();
														}
													});
												}
											}, null);
										}
									});
									Menu.show(menu);
								}
							}, new Runnable() {
								@Override
								public void run() {
									// The icon opens the column that owns the task, by its
									// columnId, and redraws this list afterwards.
									ColumnViewer.open(upLayout, item.columnId, new Runnable() {
										@Override
										public void run() {
											list.refreshList();
										}
									});
								}
							});
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {
		}
		return convertView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// Decides between a fresh first page and the next page; the same flag later decides
		// whether to replace or append.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		// "domain" is swapped for the column's own subdomain
		String url = "http://domain.service.example/content/content_list.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;
		url += "&user_id=";
		url += "&type=task";
		url += "&mode=" + mode;
		// The user's profile province and city are URI-encoded so spaces or non-ASCII names stay
		// valid in the query.
		url += "&province=" + Uri.encode(upLayout.user.profile.province) + "&city=" + Uri.encode(upLayout.user.profile.city);
		// Paging cursor: a fresh load sends total=0 and no lastid; with 20 tasks loaded, the next
		// page sends total=20 and lastid set to the 20th task's id.
		url += "&total=" + (getNewest ? 0 : docs.size());
		if (!getNewest && docs.size() > 0) {
			url += "&lastid=" + docs.get(docs.size() - 1).getId();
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
					ArrayList<Doc> newDoc = Content.parseContentLines(upLayout.user, lines);
					// Only a fresh load clears old rows; a next-page load appends to them, and a
					// null parse result adds nothing.
					if (getNewest) {
						docs.clear();
					}
					if (newDoc != null) {
						for (int i = 0; i < newDoc.size(); i++) {
							docs.add(newDoc.get(i));
						}
					}
					list.refreshList();
					// The update time and the scroll to the top happen only on a fresh load, so
					// paging keeps the user's scroll position.
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				} catch (Error e) {
					list.showError(String.valueOf(e));
				} catch (Exception e) {
					list.showError(String.valueOf(e));
				}
			}
		});
	}
	
	/**
	 * One task row: a clickable icon on the left and a TaskSummaryView filling the rest; the icon
	 * shows a blank sign until set supplies one.
	 */
	public static class TaskItemView extends LinearLayout {
		
		private final UpLayout upLayout;

		private final ImageButton icon;
		private final TaskSummaryView content;
		
		public TaskItemView(UpLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			
			setBackgroundColor(Skin.BG);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			int padding = UpLayout.scale(10);
			setPadding(padding, padding, padding, padding);
			icon = new ImageButton(upLayout.context, R.drawable.sign_blank, null);
			addView(icon, UpLayout.scale(96), UpLayout.scale(96));
			content = new TaskSummaryView(upLayout.context);
			content.setPadding(padding, 0, 0, 0);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * INVISIBLE rather than GONE keeps the row's height, so the list does not jump while
		 * content loads.
		 */
		public void setBlank() {
			setVisibility(INVISIBLE);
		}
		
		/**
		 * Does nothing until the item's content is loaded, so a blanked row stays hidden; the
		 * column's icon is used when known, otherwise the file_waiting image.
		 */
		public void set(Column column, Doc item) {
			if(item.getMix()!=null) {
				content.set((Content)item, true);
				if(column!=null && column.icon!=null) {
					Cacher.setRectIcon(upLayout.user, icon, column.icon);
				} else {
					icon.setImageResource(R.drawable.file_waiting);
				}
				setVisibility(VISIBLE);
			}
		}
		
		/**
		 * One TouchListener handles the tap, the optional long press and the pressed background;
		 * TaskDeleter passes null for both the long press and the icon click.
		 */
		public void setRunnable(Runnable runnable, Utils.OnMotionEvent onLongPress, final Runnable onIconClick) {
			setClickable(true);
			setOnTouchListener(new TouchListener(this, runnable, onLongPress).setBg(Skin.BG, Skin.BG_PRESSED));
			icon.setClickRunnable(onIconClick);
		}
		
	}
	
	/**
	 * Text part of a task row: an alarm icon and the title on top, one line of summary, then the
	 * period and a status label at the bottom.
	 */
	public static class TaskSummaryView extends LinearLayout {
		
		/**
		 * Hidden by default and shown only for tasks whose first buttons item carries a time.
		 */
		private final ImageView alarmButtons;
		private final CnTextView titleView;
		private final CnTextView textView;
		private final CnTextView period;
		private final CnTextView status;

		public TaskSummaryView(Context context) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.VERTICAL);

			int padding = UpLayout.scale(2);
			
			alarmButtons = new ImageView(context);
			alarmButtons.setPadding(0, padding, UpLayout.scale(5), padding);
			alarmButtons.setImageResource(R.drawable.message_alarm);
			alarmButtons.setVisibility(View.GONE);
			
			titleView = new CnTextView(context);
			titleView.setTextColor(Skin.COLOR);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setSingleLine();
			titleView.setTextSize(16f);
			titleView.setHintTextColor(Skin.COLOR_DARK);
			titleView.setHint(R.string.notitle);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout headerLine = new LinearLayout(context);
			headerLine.setOrientation(LinearLayout.HORIZONTAL);
			headerLine.setGravity(Gravity.CENTER_VERTICAL);
			headerLine.setBackgroundColor(Color.TRANSPARENT);
			headerLine.addView(alarmButtons, UpLayout.scale(30), UpLayout.scale(35));
			headerLine.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

			textView = new CnTextView(context);
			textView.setTextColor(Skin.COLOR);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextSize(12f);
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
			
			period = new CnTextView(context);
			period.setTextColor(Skin.COLORFUL);
			period.setBackgroundColor(Color.TRANSPARENT);
			period.setTextSize(10f);
			
			status = new CnTextView(context);
			status.setTextColor(Skin.COLORFUL);
			status.setBackgroundColor(Color.TRANSPARENT);
			status.setTextSize(10f);
			
			LinearLayout footerLine = new LinearLayout(context);
			footerLine.setOrientation(LinearLayout.HORIZONTAL);
			footerLine.setGravity(Gravity.CENTER_VERTICAL);
			footerLine.setPadding(0, UpLayout.scale(5), 0, 0);
			footerLine.setBackgroundColor(Color.TRANSPARENT);
			footerLine.addView(period, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			footerLine.addView(status, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			addView(headerLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(footerLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		public void set(Content task, boolean showStatus) {
			Mix mix = task.getMix();
			if (mix != null) {
				String titleStr = mix.getTitle();
				String summary = mix.getSummary();
				try {
					// A blank or whitespace-only title falls back to the summary, so a task
					// without a title still shows text.
					if(titleStr==null || titleStr.trim().equals("")) {
						titleView.setEmojiText(summary==null ? "" : summary);
					} else {						
						titleView.setEmojiText(titleStr);
					}
					textView.setEmojiText(summary==null ? "" : summary);
					period.setText(task.getTaskPeriod());
					
					// Only the first buttons item is checked: a non-blank time shows the alarm
					// icon, while no items or a blank time hide it.
					ArrayList<Item> buttons = mix.getItems("buttons");
					if (buttons.size() == 0) {
						alarmButtons.setVisibility(View.GONE);
					} else {
						ItemButtons button = (ItemButtons) buttons.get(0);
						String time = button.getTime();
						if (time.trim().length() > 0) {
							alarmButtons.setImageResource(R.drawable.message_alarm);
							alarmButtons.setVisibility(View.VISIBLE);
						} else {
							alarmButtons.setVisibility(View.GONE);
						}
					}
					
					// Status compares the current clock in milliseconds with the task's start and
					// expire: with start 1000 and expire 2000, now 500 gives early, 1500 normal
					// and 2500 late. Each branch sets all four text colours, because the view may
					// be recycled from another task.
					if (showStatus) {
						long current = System.currentTimeMillis();
						if(current < task.getStart()) {
							status.setText(R.string.task_status_early);
							status.setTextColor(Skin.COLOR);
							period.setTextColor(Skin.COLOR);
							titleView.setTextColor(Skin.COLOR);
							textView.setTextColor(Skin.COLOR);
						} else if(current > task.getExpire()) {
							status.setText(R.string.task_status_late);
							status.setTextColor(Skin.COLOR_DARK);
							period.setTextColor(Skin.COLOR_DARK);
							titleView.setTextColor(Skin.COLOR_DARK);
							textView.setTextColor(Skin.COLOR_DARK);
						} else {
							status.setText(R.string.task_status_normal);
							status.setTextColor(Skin.COLORFUL);
							period.setTextColor(Skin.COLORFUL);
							titleView.setTextColor(Skin.COLOR);
							textView.setTextColor(Skin.COLOR);
						}
					}
				} catch(Error e) {
				} catch(Exception e) {}
			}
		}

	}
	
}
