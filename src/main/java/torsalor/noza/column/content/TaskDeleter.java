/*
 * Shows, in a dialog, the task contents of one column filtered by an earliest start date and a
 * publication scope, and lets a coach or assistant withdraw all of them with one request. The two
 * header inputers change the start and scope fields and then reload the list. loadItems builds its
 * query from those same fields, and the withdraw button sends them again to the removal endpoint,
 * so what is withdrawn follows the current filter rather than individual rows. Rows are
 * TaskList.TaskItemView instances filled asynchronously, and tapping one opens the task in
 * TaskDialog.
 */
package torsalor.noza.column.content;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.doc.Doc;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.DatePicker;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TitleInputer;

public class TaskDeleter extends UpListDialog {
	
	/**
	 * Holds the rows currently shown; loadItems replaces its whole contents on each load, and its
	 * size decides whether withdraw has anything to do.
	 */
	private final ArrayList<Doc> docs = new ArrayList<Doc>();
	
	private final Column column;
	
	private TitleInputer startInputer = null;
	private TitleInputer scopeInputer = null;
	
	/**
	 * Scope filter in three states: null means all scopes and sends no scope parameter, an empty
	 * string means no scope, and any other value is the string chosen in ScopeSelector.
	 */
	private String scope = null;
	/**
	 * Earliest start date, initialised from Utils.getDate and replaced only through DatePicker; it
	 * is always sent as the start parameter.
	 */
	private String start = Utils.getDate();
	
	public TaskDeleter(final UpLayout upLayout, final Column column, final Runnable onFinished) {
		super(upLayout, R.string.notask, false, false, false);
		this.column = column;
		
		frame.title.setText(R.string.withdraw_task);
		
		startInputer = new TitleInputer(context, R.string.task_earliest_start, R.string.task_earliest_start, new Runnable() {
			@Override
			public void run() {
				new DatePicker(upLayout, start, context.getString(R.string.choose_datestart_for_delete), new Utils.StringRunnable() {
					@Override
					public void run(String s) {
						// Reloads only when the picked date differs, so confirming the same date
						// again costs no request.
						if (!start.equals(s)) {						
							start = s;
							startInputer.setText(s);
							list.refreshData(0);
						}
					}
				});
			}
		});
		startInputer.setText(start);
		
		scopeInputer = new TitleInputer(context, R.string.task_public_scope, R.string.task_public_scope, new Runnable() {
			@Override
			public void run() {
				MenuList menu = new MenuList(context);
				menu.addLine(R.string.choose_scope_all, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Choosing all while scope is already null does nothing; each option
						// reloads only on a real change.
						if (scope != null) {
							scope = null;
							scopeInputer.setText(R.string.choose_scope_all);
							list.refreshData(0);
						}
					}
				});
				menu.addLine(R.string.choose_scope_none, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						// Comparing from the literal works while scope is null, so switching from
						// all (null) to none (empty) counts as a change.
						if (!"".equals(scope)) {
							scope = "";
							scopeInputer.setText(R.string.choose_scope_none);
							list.refreshData(0);
						}
					}
				});
				menu.addLine(R.string.choose_scope, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						new ScopeSelector(upLayout, column, new ScopeSelector.OnScopeSelected() {
							@Override
							public void run(String scopeStr, String shownString) {
								if (!scopeStr.equals(scope)) {
									scope = scopeStr;
									scopeInputer.setText(shownString);
									list.refreshData(0);
								}
							}
						});
					}
				});
				Menu.show(menu);
			}
		});
		scopeInputer.setText(R.string.choose_scope_all);
		
		frame.header.setBackgroundColor(Skin.BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(startInputer);
		frame.header.addView(new Line(context));
		frame.header.addView(scopeInputer);
		frame.header.addView(new Line(context));

		// The withdraw action checks the role, then that the loaded list is not empty, then asks
		// for confirmation; only after all three is the removal request sent.
		setBottomButton(R.string.withdraw, new Runnable() {
			@Override
			public void run() {
				if (!column.isCoachOrAssistant()) {
					Alert.toast(context, "Illegal operation.");
				} else if (docs.size() == 0) {
					Alert.alert(context, R.string.nothing_to_withdraw);
				} else {
					Confirm.confirm(context, context.getString(R.string.cfm_withdraw), new Runnable() {
						@Override
						public void run() {
							// "domain" is swapped for the column's own subdomain
							String url = "http://domain.service.example/content/content_remove_all.php".replace("domain", column.domain);
							url += "?" + upLayout.user.getUrlArgu();
							url += "&column_id=" + column.id;
							// Scope is left out for all (null) but sent empty for none, matching
							// loadItems so the removal uses the same filter as the shown list.
							if (scope != null) url += "&scope=" + Encode.encode(scope);
							url += "&start=" + Encode.encode(start);
							Network.exec(upLayout.user, url, new Runnable() {
								@Override
								public void run() {
									// Runs only once the request completes; the dialog closes
									// first, then onFinished lets the caller reload its own list.
									dismiss();
									if (onFinished != null) {
										onFinished.run();
									}
								}
							});
						}
					}, null);
				}
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				System.gc();
			}
		});
		
		list.refreshData(150);
	}

	@Override
	public int getItemCount() {
		return docs.size();
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// Recycles convertView when given; tagging the row with the item id lets the asynchronous
		// loadMix callback tell whether the view still belongs to this item.
		if (convertView == null) {
			convertView = new TaskList.TaskItemView(upLayout);
		}
		try {
			final TaskList.TaskItemView itemView = (TaskList.TaskItemView) convertView;
			final Content item = (Content) docs.get(position);
			itemView.setTag(item.getId());
			// Hides uncached rows until their content arrives, so a recycled view does not briefly
			// show another task.
			if (!item.isCached()) {
				itemView.setBlank();
			}
			item.loadMix(new Runnable() {
				@Override
				public void run() {
					// Skips stale results: if the view was rebound to another item while loading,
					// its tag no longer matches this id.
					if (item.getId().equals(itemView.getTag())) {
						try {
							itemView.set(column, item);
							// Tapping reloads the content before opening TaskDialog, and closing
							// that dialog redraws the rows; no long-press or icon action is passed
							// here.
							itemView.setRunnable(new Runnable() {
								@Override
								public void run() {
									item.loadMix(new Runnable() {
										@Override
										public void run() {
											TaskDialog.open(upLayout, item, new Runnable() {
												@Override
												public void run() {
													list.refreshList();
												}
											});
										}
									});
								}
							}, null, null);
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {}
		return convertView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		// Ignores loadMode: every load fetches the whole filtered list with mode fixed at 6 and an
		// empty user_id, with no paging parameters.
		String url = "http://domain.service.example/content/content_list.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;
		url += "&user_id=";
		url += "&type=task";
		url += "&mode=6";
		url += "&start=" + Encode.encode(start);
		if (scope != null) {
			url += "&scope=" + Encode.encode(scope);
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
					// Clearing before adding makes each load replace the rows rather than append;
					// a null parse result leaves the list empty.
					docs.clear();
					if (newDoc != null) {
						for (int i = 0; i < newDoc.size(); i++) {
							docs.add(newDoc.get(i));
						}
					}
					list.refreshList();
					list.setHeaderLastUpdate();
					list.setSelection(0);
				} catch (Error e) {
					list.showError(String.valueOf(e));
				} catch (Exception e) {
					list.showError(String.valueOf(e));
				}
			}
		});
	}
}
