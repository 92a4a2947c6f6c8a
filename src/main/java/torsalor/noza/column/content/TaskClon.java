/*
 * Shows the task contents of the source column in a selectable list and copies the chosen tasks,
 * shifted by whole days, into one or more target columns. loadItems fetches pages into docs, and
 * getItemView binds each row once its mix has loaded. Rows and the select-all button toggle
 * entries in selections. The scope menu and the column picker share scope, scopeLabel and
 * columnList. On OK, the earliest start and a picked date give a day offset, and after
 * confirmation delayAndSubmit builds one submission per column and selection. Submissions go to
 * TaskSubmitter, whose completion dismisses the dialog and runs onAdd.
 */
package torsalor.noza.column.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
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
import torsalor.noza.column.ColumnFixedList;
import torsalor.noza.column.ColumnMembers;
import torsalor.noza.column.Follow;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Mix;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.DatePicker;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.StringListSelector;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TextButton;
import torsalor.up.util.layout.TitleInputer;

public class TaskClon extends UpListDialog {

	/**
	 * Holds the loaded contents in server order. A newest load replaces it and paging appends to
	 * it, and its last element's id is the paging cursor.
	 */
	private final ArrayList<Doc> docs = new ArrayList<Doc>();
	/**
	 * Holds selected items as the same objects that sit in docs. Toggling relies on contains and
	 * remove.
	 */
	private final ArrayList<Doc> selections = new ArrayList<Doc>();

	private final TextButton selectAll;

	/**
	 * Holds the target columns and starts as just tgtColumn. A label lookup or the column picker
	 * replaces it, and choosing members or clearing the scope resets it to tgtColumn.
	 */
	private final ArrayList<Column> columnList = new ArrayList<Column>();
	private TitleInputer columnInputer = null;

	/**
	 * Label and member scopes exclude each other: choosing a label empties scope, and choosing
	 * members nulls scopeLabel.
	 */
	private String scopeLabel = null;
	private ArrayList<Follow> scope = new ArrayList<Follow>();
	private final TitleInputer scopeInputer;

	private final Column srcColumn;

	public TaskClon(final UpLayout upLayout, final Column srcColumn, final Column tgtColumn, final Runnable onAdd) {
		super(upLayout, R.string.notask, false, false, true);
		this.srcColumn = srcColumn;

		frame.title.setText(R.string.select_task);
		// Clears everything when anything is selected, otherwise selects every loaded doc. For
		// example, with 1 of 10 selected, a tap leaves 0 selected, not 10.
		selectAll = setTextButton(R.string.selectall, new Runnable() {
			@Override
			public void run() {
				if (selections.size() > 0) {
					selections.clear();
				} else {
					for (int i = 0; i < docs.size(); i += 1) {
						selections.add(docs.get(i));
					}
				}
				selectAll.setText((selections.size() > 0) ? R.string.deselectall : R.string.selectall);
				list.refreshList();
			}
		});

		// Opens a menu with three lines: pick a label, pick members, or clear the scope.
		scopeInputer = new TitleInputer(context, R.string.scope, R.string.choose_scope_hint, new Runnable() {
			@Override
			public void run() {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.label, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Show label
						String url = "http://column.app.example/label/list.php";
						url += "?" + upLayout.user.getUrlArgu();
						url += "&user_id=" + upLayout.user.id;
						Progress.show(context, context.getString(R.string.waiting));
						Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								Progress.hide(context);
								Alert.toast(context, rtn);
							}
						}, new Utils.StringListRunnable() {
							@Override
							public void run(ArrayList<String> list) {
								Progress.hide(context);
								new StringListSelector(upLayout, context.getString(R.string.label), list, new Utils.StringRunnable() {
									@Override
									public void run(final String rtn) {
										// Choosing a label drops any member scope before the
										// column lookup starts.
										scope = new ArrayList<Follow>();
										scopeLabel = rtn;
										scopeInputer.setText(context.getString(R.string.left_) + context.getString(R.string.label) + context.getString(R.string.right_) + scopeLabel);
										// Fetches the columns carrying the label off the UI
										// thread, then applies the reply on the UI thread.
										new Thread() {
											public void run() {
												String url = "http://column.app.example/label/list.php";
												url += "?" + upLayout.user.getUrlArgu();
												url += "&user_id=" + upLayout.user.id;
												url += "&label=" + Encode.encode(scopeLabel);
												final String columnsWithLabel = Network.getContent(context, url);
												((Activity) context).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Drops a stale reply if another label was chosen
														// while this request ran.
														if (!rtn.equals(scopeLabel)) return;
														// With no columns for the label, the target falls
														// back to tgtColumn alone.
														if (columnsWithLabel == null || columnsWithLabel.trim().length() == 0) {
															columnList.clear();
															columnList.add(tgtColumn);
															columnInputer.setText(tgtColumn.name);
														} else {
															// The reply is comma-separated column ids. Only
															// cached columns the user coaches or assists whose
															// id is listed are kept, and their names are joined
															// with commas. For example, a reply of "12,40" where
															// only 12 is coached leaves columnList holding
															// column 12.
															String[] cids = columnsWithLabel.split(",");
															ArrayList<String> clist = new ArrayList<String>();
															for (int i = 0; i < cids.length; i += 1) {
																clist.add(cids[i]);
															}
															columnList.clear();
															String cnames = "";
															for (int i = 0; i < upLayout.user.columnCache.size(); i += 1) {
																Column c = upLayout.user.columnCache.get(i);
																if (c.isCoachOrAssistant() && clist.contains(c.id)) {
																	columnList.add(c);
																	if (cnames.trim().length() > 0) {
																		cnames += ",";
																	}
																	cnames += c.name;
																}
															}
															columnInputer.setText(cnames);
														}
														// Labels starting with "__" get a different hint.
														Alert.alert(context, rtn.startsWith("__") ? R.string.hint_label_2 : R.string.hint_label);
													}
												});
											};
										}.start();
									}
								});
							}
						});
					}
				});
				menu.addLine(R.string.member, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Multiple selection is enabled, and getSelected hands back the current
						// scope as the existing choice.
						ColumnMembers.select(upLayout, tgtColumn, null, new Follow.OnFollowsReady() {
							@Override
							public void run(ArrayList<Follow> follows) {
								scopeLabel = null;
								scope = follows;
								String names = "";
								for (int i = 0; i < follows.size(); i += 1) {
									Follow follow = follows.get(i);
									if (names.length() > 0) {
										names += ",";
									}
									// Each name is the user's own profile name, else the follow's
									// shown name, else the raw user id.
									if (upLayout.user.id.equalsIgnoreCase(follow.user_id)) {
										names += upLayout.user.profile.getUserName(context);
									} else if (follow.userItem != null) {
										names += follow.userItem.getShownName(upLayout.user);
									} else {
										names += follow.user_id;
									}
								}
								scopeInputer.setText(names);
								// A member scope pins the target to tgtColumn only.
								columnList.clear();
								columnList.add(tgtColumn);
								columnInputer.setText(tgtColumn.name);
							}

							@Override
							public boolean isMultipleSelection() {
								return true;
							}

							public ArrayList<Follow> getSelected() {
								return scope;
							}
						}, true);
					}
				});
				menu.addLine(R.string.clear, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						scopeLabel = null;
						scope = new ArrayList<Follow>();
						scopeInputer.setText("");
						columnList.clear();
						columnList.add(tgtColumn);
						columnInputer.setText(tgtColumn.name);
					}
				});
				Menu.show(menu);
			}
		});

		columnInputer = new TitleInputer(context, R.string.column, R.string.choose_column_hint, new Runnable() {
			@Override
			public void run() {
				// Column choice is refused while a member scope is set. A label scope leaves scope
				// empty, so the picker still opens.
				if (scope != null && scope.size() > 0) {
					Alert.alert(context, R.string.error_scope);
				} else {
					// The current columnList is passed in, and the callback then rebuilds it from
					// the returned columns.
					new ColumnFixedList(upLayout, columnList, new Column.OnColumnsReady() {
						@Override
						public void run(ArrayList<Column> rtn) {
							columnList.clear();
							String cnames = "";
							for (int i = 0; i < rtn.size(); i += 1) {
								Column c = rtn.get(i);
								columnList.add(c);
								if (cnames.trim().length() > 0) {
									cnames += ",";
								}
								cnames += c.name;
							}
							columnInputer.setText(cnames);
						}
					});
				}
			}
		});

		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(scopeInputer);
		frame.header.addView(new Line(context));
		frame.header.addView(columnInputer);
		frame.header.addView(new Line(context));

		// The initial target is tgtColumn, so OK works without touching either inputer.
		columnList.add(tgtColumn);
		columnInputer.setText(tgtColumn.name);
		
		setOk(new Runnable() {
			@Override
			public void run() {
				if (selections.size() == 0) {
					Alert.toast(context, R.string.select_task);
					return;
				}
				// Finds the earliest start among the selections, with -1 as the not-yet-set
				// marker. For example, starts on days 5 and 3 give day 3.
				long start = -1;
				for (int i = 0; i < selections.size(); i += 1) {
					Content c = (Content) selections.get(i);
					long s = c.getStart();
					if (start < 0 || start > s) {
						start = s;
					}
				}
				final String date = Utils.getStandardDate(start);
				final String hint = context.getString(R.string.select_task_date_hint).replace("{date}", date);
				new DatePicker(upLayout, date, hint, new Utils.StringRunnable() {
					@Override
					public void run(final String input) {
						// Both dates are taken at midnight, so the offset counts whole days. For
						// example, earliest day D and a pick of D+3 give 3, and an earlier pick
						// gives a negative offset.
						long from = Utils.string2Timestamp(date + " 00:00:00");
						long to = Utils.string2Timestamp(input + " 00:00:00");
						final int offset = (int) ((to - from) / (24 * 3600 * 1000));
						String cfm = context.getString(R.string.select_task_date_cfm);
						cfm = cfm.replace("{date1}", date).replace("{date2}", input);
						cfm = cfm.replace("{offset}", offset + "");
						Confirm.confirm(context, cfm, new Runnable() {
							@Override
							public void run() {
								delayAndSubmit(offset, onAdd);
							}
						}, null);
					}
				});
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Refreshes the layout's pending state whenever the dialog closes, whether after a
				// submit or a cancel.
				upLayout.refreshPending();
				System.gc();
			}
		});
		list.refreshData(150);
		MobclickAgent.onEvent(getContext(), "dialog_task_clon");
	}

	private void delayAndSubmit(final int delayDays, final Runnable onAdd) {
		// Converts days to minutes for mix.delay and to milliseconds for the dates. For example, 2
		// days give 2880 minutes and 172,800,000 ms.
		final long delayMinutes = delayDays * 24 * 60;
		final long delayMillis = delayMinutes * 60 * 1000;
		final String scopeString = TaskAdd.getScopeStr(scopeLabel, scope);

		final ArrayList<TaskSubmitter.TaskToSubmit> tasks = new ArrayList<TaskSubmitter.TaskToSubmit>();

		// Builds one submission per column and selection, column by column. For example, 2 columns
		// and 3 tasks give 6 entries.
		for (int count = 0; count < columnList.size(); count += 1) {
			Column col = columnList.get(count);
			for (int i = 0; i < selections.size(); i += 1) {
				Content c = (Content) selections.get(i);
				final Mix mix = c.getMix();
				// The mix is delayed only on the first column pass, so each selected content is
				// delayed once, not once per column.
				if (count == 0) mix.delay(upLayout.user, delayMinutes);

				// Start and expire come from each content's own times plus the delay.
				final String start = Utils.getStandardDate(c.getStart() + delayMillis);
				final String expire = Utils.getStandardDate(c.getExpire() + delayMillis);

				tasks.add(new TaskSubmitter.TaskToSubmit(col, mix, scopeString, start, expire, null));
			}
		}

		// The dialog closes and onAdd runs only from TaskSubmitter's completion.
		new TaskSubmitter(upLayout, tasks, new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (onAdd != null) {
					onAdd.run();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return docs.size();
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so a passed view is reused instead of building a new one.
		if (convertView == null) {
			convertView = new TaskSelectorItemView();
		}
		try {
			final TaskSelectorItemView itemView = (TaskSelectorItemView) convertView;
			final Content item = (Content) docs.get(position);
			// Tags the row with the item id, so the async loadMix callback binds only if the row
			// still shows the same item after recycling.
			itemView.setTag(item.getId());

			// Uncached rows stay invisible until set makes them visible again.
			if (!item.isCached()) {
				itemView.setBlank();
			}
			item.loadMix(new Runnable() {
				@Override
				public void run() {
					if (item.getId().equals(itemView.getTag())) {
						itemView.set(item);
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
		// A newest load sends total 0 and no lastid. Paging sends the loaded count and the last
		// id.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		String url = "http://domain.app.example/content/content_list.php";
		// The host comes from replacing the "domain" placeholder with the source column's domain.
		url = url.replace("domain", srcColumn.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + srcColumn.id;
		url += "&user_id=";
		url += "&type=task";
		url += "&mode=0";
		url += "&province=" + Uri.encode(upLayout.user.profile.province);
		url += "&city=" + Uri.encode(upLayout.user.profile.city);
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
					// On a newest load, docs is cleared even when parsing yields null, and the
					// list is refreshed either way.
					ArrayList<Doc> newDoc = Content.parseContentLines(upLayout.user, lines);
					if (getNewest) {
						docs.clear();
					}
					if (newDoc != null) {
						for (int i = 0; i < newDoc.size(); i += 1) {
							docs.add(newDoc.get(i));
						}
					}
					list.refreshList();
					if (getNewest) {
						list.setHeaderLastUpdate();
						// After a newest load, the header timestamp updates and the list scrolls
						// back to the top.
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
	 * Row view showing a task summary and a tick icon whose image reflects whether the item is
	 * selected.
	 */
	private class TaskSelectorItemView extends LinearLayout {

		private final TaskList.TaskSummaryView content;
		private final ImageView icon;

		public TaskSelectorItemView() {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Skin.BG);
			final int padding = UpLayout.scale(10);
			// The right padding is three times the others, leaving room beside the icon.
			setPadding(padding, padding, padding * 3, padding);

			content = new TaskList.TaskSummaryView(context);
			content.setPadding(0, 0, padding * 2, 0);
			addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			icon = new ImageView(context);
			addView(icon, UpLayout.scale(32), UpLayout.scale(32));
		}

		public void setBlank() {
			this.setVisibility(View.INVISIBLE);
		}

		/**
		 * Binds only when the item's mix is present. Otherwise the row keeps its prior state and
		 * visibility.
		 */
		public void set(final Doc item) {
			if (item.getMix() != null) {
				content.set((Content) item, false);
				icon.setImageResource(selections.contains(item) ? R.drawable.sign_ok : R.drawable.sign_blank);
				// The first callback toggles the item in selections and updates the select-all
				// text. The second loads the mix and opens TaskDialog, refreshing the list when
				// that closes.
				this.setOnTouchListener(new TouchListener(this, new Runnable() {
					@Override
					public void run() {
						if (selections.contains(item)) {
							selections.remove(item);
						} else {
							selections.add(item);
						}
						selectAll.setText((selections.size() > 0) ? R.string.deselectall : R.string.selectall);
						list.refreshList();
					}
				}, new Utils.OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						item.loadMix(new Runnable() {
							@Override
							public void run() {
								TaskDialog.open(upLayout, (Content) item, new Runnable() {
									@Override
									public void run() {
										list.refreshList();
									}
								});
							}
						});

					}
				}).setBg(Skin.BG, Skin.BG_PRESSED));
				this.setVisibility(View.VISIBLE);
			}
		}
	}
}
