/*
 * Builds and runs the dialog for composing a task: a mixed-content list (MixView) framed by a
 * header of four pickers (period, repeat, scope, columns) and a footer of content-adding buttons.
 * The pickers write into shared fields (start, expire, repeatList, scopeLabel/scope, columnList)
 * that the submit runnable validates and that submit() expands into TaskSubmitter jobs. The
 * showDayOnSetAlarm flag on the MixView doubles as the repeat switch: true means a single period,
 * false means one task per chosen weekday inside the period. Every path that changes the mix calls
 * refreshFunctionSign so the footer marks stay in step with what the mix still needs.
 */
package torsalor.noza.column.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnFixedList;
import torsalor.noza.column.ColumnMembers;
import torsalor.noza.column.ColumnSelectorOwned;
import torsalor.noza.column.Follow;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Item;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixDraft;
import torsalor.up.mix.MixDraftDialog;
import torsalor.up.mix.MixView;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.util.Encode;
import torsalor.up.util.Function;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebWindow;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.FuntionsDialog;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.PeriodPicker;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.StringListSelector;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.dialog.WeekdaySelector;
import torsalor.up.util.layout.FunctionsLayout;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.TitleInputer;

/**
 * A dialog whose constructor wires all listeners; the dialog itself keeps its state only in the
 * fields below.
 */
public class TaskAdd extends UpDialog {
	private FunctionsLayout addButtons = null;

	private TitleInputer periodInputer = null;
	private TitleInputer repeatInputer = null;
	private TitleInputer scopeInputer = null;
	private TitleInputer columnInputer = null;

	/**
	 * Dates as strings that Utils.string2Timestamp accepts after a time suffix is appended; both
	 * start as today, so the default period is one day.
	 */
	private String start = null;
	private String expire = null;

	/**
	 * Target columns; final, so every picker clears and refills it in place rather than replacing
	 * it, and it holds at least the dialog's own column after construction.
	 */
	private final ArrayList<Column> columnList = new ArrayList<Column>();
	/**
	 * Null means no repeat; otherwise the weekday names chosen, as produced by
	 * WeekdaySelector.getWeekday.
	 */
	private ArrayList<String> repeatList = null;
	/**
	 * A label scope and a member scope exclude each other: picking a label empties scope, picking
	 * members nulls the label, and clear resets both.
	 */
	private String scopeLabel = null;
	private ArrayList<Follow> scope = new ArrayList<Follow>();

	protected final MixView mixList;

	public TaskAdd(final UpLayout upLayout, final Column column, final Mix preload,
			final Runnable onContentAdd) {
		super(upLayout, false);

		// The title menu offers draft save and open, web import from the clipboard, and two
		// imports from other owned columns.
		frame.title.setText(context.getString(R.string.add_task));
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();

				commands.add(new Dropdown.Command(R.drawable.web_saveas, context
						.getString(R.string.save_draft), new Runnable() {
					@Override
					public void run() {
						MixDraft.save(upLayout.user, mixList.mix);
					}
				}));

				commands.add(new Dropdown.Command(R.drawable.web_favorite_page,
						context.getString(R.string.open_draft), new Runnable() {
							@Override
							public void run() {
								new MixDraftDialog(upLayout,
										new Mix.OnMixReady() {
											@Override
											public void run(final Mix mix) {
												if ((mix != null) && (mix.size() > 0)) {
													mixList.set(mix);
													refreshFunctionSign(addButtons);
												} else {
													Alert.alert(upLayout.context,
															R.string.open_draft_error);
												}
											}
										});
							}
						}));

				commands.add(new Dropdown.Command(R.drawable.web_open, context
						.getString(R.string.web_import), new Runnable() {
					@Override
					public void run() {
						final String text = Utils.getCopyText(context);
						if (text == null) {
							Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
						} else {
							final String check = text.toLowerCase().trim();
							if ((!check.startsWith("http://")) && (!check.startsWith("https://"))) {
								Alert.alert(context,
										R.string.open_address_in_clipboard_address_error);
							} else {
								WebWindow.open(upLayout, text, new Mix.OnMixReady() {
									@Override
									public void run(final Mix mix) {
										mixList.set(mix);
										refreshFunctionSign(addButtons);
									}
								});
							}
						}
					}
				}));

				commands.add(new Dropdown.Command(
						R.drawable.web_lesson,
						context.getString(R.string.import_task_from_other_column_single),
						new Runnable() {
							@Override
							public void run() {
								new ColumnSelectorOwned(upLayout, context
										.getString(R.string.myownedcolumn), null,
										new Column.OnColumnReady() {
											@Override
											public void run(final Column rtn) {
												// Single import: pick an owned column, then one task
												// from it, then load that task's mix asynchronously
												// and replace the current mix only when it is
												// non-empty.
												new TaskList(upLayout, rtn, 0,
														new Doc.OnDocReady() {
															@Override
															public void run(final Doc doc) {
																doc.loadMix(new Runnable() {
																	@Override
																	public void run() {
																		final Mix mix = doc.getMix();
																		if ((mix != null)
																				&& (mix.size() > 0)) {
																			mixList.set(mix);
																			refreshFunctionSign(addButtons);
																		} else {
																			Alert
																					.alert(
																							upLayout.context,
																							R.string.open_existing_error);
																		}
																	}
																});
															}
														});
											}
										});
							}
						}));

				commands.add(new Dropdown.Command(
						R.drawable.web_lesson,
						context.getString(R.string.import_task_from_other_column),
						new Runnable() {
							@Override
							public void run() {
								// Whole-column import closes this dialog first and hands the
								// source column, this dialog's column and the callback to
								// TaskClon.
								dismiss();
								new ColumnSelectorOwned(upLayout, context
										.getString(R.string.myownedcolumn), null,
										new Column.OnColumnReady() {
											@Override
											public void run(final Column rtn) {
												new TaskClon(upLayout, rtn, column, onContentAdd);
											}
										});
							}
						}));
				// The dropdown is placed below the title bar by passing the title layout's height.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});

		// Footer buttons append new items to the end of the mix (index -1).
		addButtons = new FunctionsLayout(context) {
			@Override
			protected ArrayList<Function> getFunctions() {
				return TaskAdd.this.getFunctions(new Item.OnItemsReady() {
					@Override
					public void run(final ArrayList<Item> items) {
						mixList.addItems(items, -1);
						refreshFunctionSign(addButtons);
					}
				});
			}
		};
		final LinearLayout footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.setBackgroundColor(Skin.BG);
		footer.setGravity(Gravity.CENTER);
		footer.addView(addButtons);
		footer.setPadding(0, UpLayout.scale(20), 0, UpLayout.scale(50));

		final String today = Utils.getDate();
		start = today;
		expire = today;
		periodInputer = new TitleInputer(context, R.string.dates,
				-1, new Runnable() {
					@Override
					public void run() {
						new PeriodPicker(upLayout, start, expire, new PeriodPicker.OnPeriodReady() {
							@Override
							public void run(final String start_, final String expire_) {
								start = start_;
								expire = expire_;
								setPeriod();
							}
						});
					}
				});
		// Fills the period field with today before the picker has been used.
		setPeriod();

		scopeInputer = new TitleInputer(context, R.string.scope, R.string.choose_scope_hint,
				new Runnable() {
					@Override
					public void run() {
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.label, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								// Fetches the user's label list; the error callback only shows the
								// returned text as a toast.
								String url = "http://column.host.example/label/list.php";
								url = url + "?" + upLayout.user.getUrlArgu();
								url = url + "&user_id=" + upLayout.user.id;
								Progress.show(context, context.getString(R.string.waiting));
								Network.getLines(upLayout.user, url,
										new Utils.StringRunnable() {
											@Override
											public void run(final String rtn) {
												Progress.hide(context);
												Alert.toast(context, rtn);
											}
										}, new Utils.StringListRunnable() {
											@Override
											public void run(final ArrayList<String> list) {
												Progress.hide(context);
												new StringListSelector(upLayout, context
														.getString(R.string.label), list,
														new Utils.StringRunnable() {
															@Override
															public void run(final String rtn) {
																// Choosing a label drops any member scope before the
																// label's columns are resolved on a background
																// thread.
																scope = new ArrayList<Follow>();
																scopeLabel = rtn;
																scopeInputer
																		.setText(context
																				.getString(R.string.left_)
																				+ context
																						.getString(R.string.label)
																				+ context
																						.getString(R.string.right_)
																				+ scopeLabel);
																new Thread() {
																	@Override
																	public void run() {
																		String url = "http://column.host.example/label/list.php";
																		url = url
																				+ "?"
																				+ upLayout.user
																						.getUrlArgu();
																		url = url
																				+ "&user_id="
																				+ upLayout.user.id;
																		url = url
																				+ "&label="
																				+ Encode
																						.encode(rtn);
																		// Network.getContent blocks, which is why this runs
																		// on its own thread; the result is handled back on
																		// the UI thread.
																		final String columnsWithLabel = Network
																				.getContent(context,
																						url);
																		((Activity) context)
																				.runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						// Drops a stale reply: if the user picked another
																						// label or cleared the scope meanwhile, scopeLabel
																						// no longer equals rtn and nothing changes.
																						if (!rtn.equals(scopeLabel)) {
																							return;
																						}
																						// An empty reply falls back to the dialog's own
																						// column as the only target.
																						if ((columnsWithLabel == null)
																								|| (columnsWithLabel
																										.trim()
																										.length() == 0)) {
																							columnList
																									.clear();
																							columnList
																									.add(column);
																							columnInputer
																									.setText(column.name);
																						} else {
																							// The reply is a comma-separated id list; for ids
																							// "7,9" only cached columns with id 7 or 9 where the
																							// user is coach or assistant are kept, and their
																							// names are joined with commas.
																							final String[] cids = columnsWithLabel
																									.split(",");
																							final ArrayList<String> clist = new ArrayList<String>();
																							for (int i = 0; i < cids.length; i++) {
																								clist
																										.add(cids[i]);
																							}
																							columnList
																									.clear();
																							String cnames = "";
																							for (int i = 0; i < upLayout.user.columnCache
																									.size(); i++) {
																								final Column c = upLayout.user.columnCache
																										.get(i);
																								if (c
																										.isCoachOrAssistant()
																										&& clist
																												.contains(c.id)) {
																									columnList
																											.add(c);
																									if (cnames
																											.trim()
																											.length() > 0) {
																										cnames += ",";
																									}
																									cnames += c.name;
																								}
																							}
																							columnInputer
																									.setText(cnames);
																						}
																						// Labels starting with "__" get a different hint;
																						// getScopeStr also turns such labels into an empty
																						// scope string.
																						final int i = scopeLabel
																								.startsWith("__") ? R.string.hint_label_2
																								: R.string.hint_label;
																						Alert
																								.alert(
																										context,
																										i);
																					}
																				});
																	}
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
								// Member scope is multiple choice and pre-selects the current
								// scope; the chosen members pin the targets back to the dialog's
								// own column.
								ColumnMembers.select(upLayout, column, null,
										new Follow.OnFollowsReady() {
											@Override
											public void run(final ArrayList<Follow> follows) {
												scopeLabel = null;
												scope = follows;
												String names = "";
												for (int i = 0; i < follows.size(); i++) {
													final Follow follow = follows.get(i);
													if (names.length() > 0) {
														names += ",";
													}
													// The current user is shown by profile name, others
													// by shown name, or by raw user id when no user item
													// is loaded.
													if (upLayout.user.id
															.equalsIgnoreCase(follow.user_id)) {
														names += upLayout.user.profile
																.getUserName(context);
													} else {
														if (follow.userItem != null) {
															names += follow.userItem
																	.getShownName(upLayout.user);
														} else {
															names += follow.user_id;
														}
													}
												}
												scopeInputer.setText(names);
												columnList.clear();
												columnList.add(column);
												columnInputer.setText(column.name);
											}

											@Override
											public boolean isMultipleSelection() {
												return true;
											}

											@Override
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
								columnList.add(column);
								columnInputer.setText(column.name);
							}
						});
						Menu.show(menu);
					}
				});

		repeatInputer = new TitleInputer(context, R.string.repeat, R.string.repeat_no,
				new Runnable() {
					@Override
					public void run() {
						final MenuList menu = new MenuList(context);
						// Each repeat choice also flips showDayOnSetAlarm and refreshes the list,
						// so submit and the buttons function switch between single-period and
						// repeat modes.
						menu.addLine(R.string.repeat_no, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								repeatList = null;
								repeatInputer.setText(R.string.repeat_no);
								mixList.showDayOnSetAlarm = true;
								mixList.refresh();
							}
						});
						menu.addLine(R.string.repeat_day_1, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								repeatList = new ArrayList<String>();
								// Every day means all seven names from getWeekday(1..7).
								for (int i = 1; i <= 7; i++) {
									repeatList.add(WeekdaySelector.getWeekday(context, i));
								}
								repeatInputer.setText(R.string.repeat_day_1);
								mixList.showDayOnSetAlarm = false;
								mixList.refresh();
							}
						});
						menu.addLine(R.string.repeat_select, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								new WeekdaySelector(upLayout, context
										.getString(R.string.weekday_select_title), repeatList,
										new Utils.StringListRunnable() {
											@Override
											public void run(final ArrayList<String> strList) {
												repeatList = strList;
												// The selector result is normalised: null means no
												// repeat, all seven days shows as every day,
												// anything else lists the chosen days in weekday
												// order 1 to 7 rather than selection order.
												if (repeatList == null) {
													repeatInputer.setText(R.string.repeat_no);
													mixList.showDayOnSetAlarm = true;
													mixList.refresh();
												} else if (repeatList.size() == 7) {
													repeatInputer.setText(R.string.repeat_day_1);
													mixList.showDayOnSetAlarm = false;
													mixList.refresh();
												} else {
													String str = "";
													for (int i = 1; i <= 7; i++) {
														final String day = WeekdaySelector
																.getWeekday(context, i);
														if (repeatList.contains(day)) {
															if (str.length() > 0) {
																str += ",";
															}
															str += day;
														}
													}
													repeatInputer.setText(str);
													mixList.showDayOnSetAlarm = false;
													mixList.refresh();
												}
											}
										});
							}
						});
						Menu.show(menu);
					}
				});
		repeatInputer.setText(R.string.repeat_no);

		columnInputer = new TitleInputer(context, R.string.column, R.string.choose_column_hint,
				new Runnable() {
					@Override
					public void run() {
						// While a member scope is set the columns can't be changed, since member
						// scope keeps the dialog's own column as the single target.
						if ((scope != null) && (scope.size() > 0)) {
							Alert.alert(context, R.string.error_scope);
						} else {
							new ColumnFixedList(upLayout, columnList,
									new Column.OnColumnsReady() {
										@Override
										public void run(final ArrayList<Column> rtn) {
											columnList.clear();
											String cnames = "";
											for (int i = 0; i < rtn.size(); i++) {
												final Column c = rtn.get(i);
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

		final LinearLayout header = new LinearLayout(context);
		header.setBackgroundColor(Skin.BG);
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(periodInputer);
		header.addView(new Line(context));
		header.addView(repeatInputer);
		header.addView(new Line(context));
		header.addView(scopeInputer);
		header.addView(new Line(context));
		header.addView(columnInputer);
		header.addView(new Line(context));
		// Items inserted through the inline functions dialog go in at the tapped index; the footer
		// buttons are hidden while that dialog is open and shown again on its dismiss.
		mixList = new MixView(upLayout, frame.surprise, header, footer, true, true,
				new FuntionsDialog.OnShowFunctionsDialog() {
					@Override
					public void run(final Point point, final int index) {
						addButtons.setVisibility(View.INVISIBLE);
						final FuntionsDialog functionsDialog = new FuntionsDialog(context, point) {
							@Override
							protected ArrayList<Function> getFunctions() {
								return TaskAdd.this.getFunctions(new Item.OnItemsReady() {
									@Override
									public void run(final ArrayList<Item> items) {
										mixList.addItems(items, index);
										refreshFunctionSign(addButtons);
										dismiss();
									}
								});
							}
						};
						functionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(final DialogInterface dialog) {
								addButtons.setVisibility(View.VISIBLE);
							}
						});
						refreshFunctionSign(functionsDialog.buttons);
					}
				}, new Runnable() {
					@Override
					public void run() {
						refreshFunctionSign(addButtons);
					}
				});
		frame.content.addView(mixList);

		setSubmit(new Runnable() {
			@Override
			public void run() {
				// Submit checks in order: a target column, a non-empty mix, at least one text
				// item, exactly one buttons item, and a set period; the first failure alerts and
				// stops.
				if (columnList.size() == 0) {
					Alert.alert(context, R.string.choosecolumn);
				} else if (mixList.mix.size() == 0) {
					Alert.alert(context, R.string.hint_content_mix_null);
				} else if (mixList.mix.getNumber("text") == 0) {
					Alert.alert(context, R.string.hint_content_mix_text);
				} else {
					final ArrayList<Item> buttons = mixList.mix.getItems("buttons");
					if (buttons.size() == 0) {
						Alert.alert(upLayout.context, R.string.hint_content_mix_buttons);
					} else if (buttons.size() > 1) {
						Alert.alert(upLayout.context, R.string.hint_content_mix_buttons_1);
					} else if ((start == null) || (expire == null)) {
						Alert.toast(context, "Start or expire is null.");
					} else {
						// Single-period mode: each buttons item's time must fall between start
						// 00:00:00 and expire 23:59:59, while alarms may be earlier than start but
						// not later than expire.
						if (mixList.showDayOnSetAlarm) {
							for (int i = 0; i < buttons.size(); i++) {
								final ItemButtons button = (ItemButtons) buttons.get(i);
								if (!checkPeriod(button.getTimeStamp(), button.getMessage(), false)) {
									return;
								}
							}
							final ArrayList<Item> alarms = mixList.mix.getItems("alarm");
							if (alarms.size() > 0) {
								for (int i = 0; i < alarms.size(); i++) {
									final ItemAlarm alarm = (ItemAlarm) alarms.get(i);
									if (!checkPeriod(alarm.getTimeStamp(), alarm.getMessage(), true)) {
										return;
									}
								}
							}
						} else {
							// Repeat mode needs weekdays and a period longer than one day, since
							// start equal to expire is refused.
							if (repeatList == null) {
								Alert.toast(context, "Repeat List is null.");
								return;
							}
							if (start.equalsIgnoreCase(expire)) {
								Alert.alert(context, R.string.repeat_period_error);
								return;
							}
						}
						// A blank title only needs a confirmation before submitting.
						if (mixList.mix.getTitle().trim().length() == 0) {
							Confirm.confirm(upLayout.context, upLayout.context
									.getString(R.string.title_blank_hint), new Runnable() {
								@Override
								public void run() {
									submit(onContentAdd);
								}
							}, null);
						} else {
							submit(onContentAdd);
						}
					}
				}
			}
		});

		// Closing with content asks whether to save a draft; saving requires a non-blank title,
		// and declining closes without saving.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (mixList.mix.size() > 0) {
					Confirm.confirm(context, context.getString(R.string.save_draft_ask), context
							.getString(R.string.save), new Runnable() {
						@Override
						public void run() {
							final String titleText = mixList.mix.getTitle();
							if ((titleText == null) || (titleText.trim().length() == 0)) {
								Alert.alert(context, R.string.save_draft_error);
							} else {
								MixDraft.save(upLayout.user, mixList.mix);
								dismiss();
							}
						}
					}, context.getString(R.string.notsave), new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					}, true);
				} else {
					dismiss();
				}
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				System.gc();
			}
		});

		// Initial state: footer marks from the empty mix and the dialog's own column as the only
		// target.
		refreshFunctionSign(addButtons);
		columnList.clear();
		columnList.add(column);
		columnInputer.setText(column.name);
		MobclickAgent.onEvent(upLayout.context, "dialog_task_add");

		// After 150 ms a forbidden user gets the dialog closed; otherwise the preload mix is
		// loaded into the list.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (upLayout.user.isForbidden()) {
					dismiss();
				} else {
					mixList.set(preload);
					refreshFunctionSign(addButtons);
				}
			}
		}, 150);
	}

	/**
	 * Builds one TaskSubmitter job per target; it closes the dialog and runs onContentAdd once
	 * those jobs are done.
	 */
	private void submit(final Runnable onContentAdd) {
		final String scopeString = getScopeStr(scopeLabel, scope);
		final ArrayList<TaskSubmitter.TaskToSubmit> tasks = new ArrayList<TaskSubmitter.TaskToSubmit>();
		// Single-period mode gives one job per column spanning start to expire with no calendar.
		if (mixList.showDayOnSetAlarm) {
			for (int count = 0; count < columnList.size(); count++) {
				Column col = columnList.get(count);
				tasks.add(new TaskSubmitter.TaskToSubmit(col, mixList.mix, scopeString, start,
						expire, null));
			}
		} else {
			// Repeat mode gives columns times matching days jobs, each a one-day period; for
			// example 2 columns and 3 matching days make 6 jobs. A null calendar list means
			// getCalendars already alerted, so nothing is submitted.
			final ArrayList<Calendar> calendars = getCalendars();
			if (calendars == null) {
				return;
			}
			for (int count = 0; count < columnList.size(); count++) {
				final Column col = columnList.get(count);
				for (int i = 0; i < calendars.size(); i++) {
					final Calendar c = calendars.get(i);
					final String date = Utils.calendar2date(c);
					tasks.add(new TaskSubmitter.TaskToSubmit(col, mixList.mix, scopeString, date,
							date, c));
				}
			}
		}
		new TaskSubmitter(upLayout, tasks, new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (onContentAdd != null) {
					onContentAdd.run();
				}
			}
		});
	}

	/**
	 * Walks the period a day at a time from start midnight and keeps each day whose weekday is in
	 * repeatList.
	 */
	private ArrayList<Calendar> getCalendars() {
		final ArrayList<Calendar> calendars;
		final long startMillis = Utils.string2Timestamp(start + " 00:00:00");
		final long endMillis = Utils.string2Timestamp(expire + " 23:59:59");
		// 86,400,000 ms; the limit compares against 180 of these, so the period may span at most
		// 180 days.
		final long day = 24 * 3600 * 1000;
		if (endMillis - startMillis > 180 * day) {
			Alert.alert(context, R.string.repeat_period_toolong);
			calendars = null;
		} else {
			calendars = new ArrayList<Calendar>();
			// The loop starts at midnight of each day and stops before expire 23:59:59; a
			// three-day period runs for day one, two and three, and the next step passes the end.
			for (long i = startMillis; i < endMillis; i += day) {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(i);
				// DAY_OF_WEEK gives Sunday 1 to Saturday 7; after subtracting one and mapping 0 to
				// 7, Monday is 1 and Sunday 7, the numbering getWeekday uses in the repeat menu.
				int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 0=Sunday
				if (weekday == 0) {
					weekday = 7;
				}
				final String t = WeekdaySelector.getWeekday(context, weekday);
				if (repeatList.contains(t)) {
					calendars.add(calendar);
				}
			}
			// An empty result alerts and returns null so submit stops.
			if (calendars.size() == 0) {
				Alert.alert(context, R.string.repeat_period_nothing);
				return null;
			}
		}
		return calendars;
	}

	/**
	 * Encodes the scope: a label gives "[label:name]" unless it starts with "__", which gives "";
	 * members give one bracketed user id each, so ids a and b give "[a][b]"; no scope gives "".
	 */
	public static String getScopeStr(final String scopeLabel, final ArrayList<Follow> scope) {
		String scopeStr = "";
		if (scopeLabel != null) {
			if (scopeLabel.startsWith("__")) {
				scopeStr = "";
			} else {
				scopeStr = "[label:" + scopeLabel + "]";
			}
		} else if ((scope == null) || (scope.size() == 0)) {
			scopeStr = "";
		} else {
			if ((scope != null) && (scope.size() > 0)) {
				for (int i = 0; i < scope.size(); i++) {
					scopeStr += "[" + scope.get(i).user_id + "]";
				}
			}
		}
		return scopeStr;
	}

	/**
	 * Guarded because it may run before periodInputer is built; equal dates show one month-day,
	 * otherwise a range using the end of expire.
	 */
	private void setPeriod() {
		if (periodInputer != null) {
			if (start.trim().equals(expire.trim())) {
				periodInputer.setText(Utils.getChineseMonthAndDay(context, Utils
						.string2Timestamp(start + " 00:00:00")));
			} else {
				periodInputer.setText(Utils.getChineseMonthAndDay(context, Utils
						.string2Timestamp(start + " 00:00:00"))
						+ " ~ "
						+ Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(expire
								+ " 23:59:59")));
			}
		}
	}

	/**
	 * Returns false after alerting when a non-zero time is outside the period; canBeEarly skips
	 * the lower bound, and a zero time always passes.
	 */
	private boolean checkPeriod(final long time, String title, final boolean canBeEarly) {
		boolean rtn = true;
		if (time != 0) {
			// Long titles are shortened for the message: a 20-character title becomes its first 12
			// characters plus seven dots.
			if (title.length() > 12) {
				title = title.substring(0, 12) + ".......";
			}
			if (!canBeEarly) {
				if (time < Utils.string2Timestamp(start + " 00:00:00")) {
					Alert.alert(context,
							context.getString(R.string.hint_buttons_alarm_error1).replace(
									"{title}", title));
					rtn = false;
				} else if (time > Utils.string2Timestamp(expire + " 23:59:59")) {
					Alert.alert(context,
							context.getString(R.string.hint_buttons_alarm_error2).replace(
									"{title}", title));
					rtn = false;
				}
			} else {
				if (time > Utils.string2Timestamp(expire + " 23:59:59")) {
					Alert.alert(context,
							context.getString(R.string.hint_alarm_error).replace("{title}", title));
					rtn = false;
				}
			}
		}
		return rtn;
	}

	/**
	 * Positions 0 and 7 match the text and buttons entries in getFunctions' order; a mark shows
	 * what the mix still lacks, and the buttons entry is hidden once one buttons item exists,
	 * matching submit's limit of one.
	 */
	private void refreshFunctionSign(final FunctionsLayout addButtons) {
		final int numberText = mixList.mix.getNumber("text");
		if (numberText == 0) {
			addButtons.setSign(0);
		} else {
			addButtons.clearSign(0);
		}
		final int numberButtons = mixList.mix.getNumber("buttons");
		if (numberButtons == 0) {
			addButtons.setSign(7);
			addButtons.setVisible(7, true);
		} else {
			addButtons.clearSign(7);
			addButtons.setVisible(7, false);
		}
	}

	/**
	 * The order here sets the positions used by refreshFunctionSign; every function adds through
	 * the same callback, so the caller chooses where items go.
	 */
	private ArrayList<Function> getFunctions(final Item.OnItemsReady onReady) {
		final ArrayList<Function> functions = new ArrayList<Function>();
		functions.add(new Function.FunctionText(upLayout, onReady));
		functions.add(new Function.FunctionImage(upLayout, onReady));
		functions.add(new Function.FunctionLink(upLayout, onReady));
		functions.add(new Function.FunctionMp3(upLayout, onReady));
		functions.add(new Function.FunctionMp4(upLayout, onReady));
		functions.add(new Function.FunctionLocation(upLayout, onReady));
		functions.add(new Function.FunctionSingleChoice(upLayout, onReady));
		functions.add(new Function.FunctionButtons(upLayout, onReady, new Utils.BolleanGetter() {
			@Override
			public boolean get() {
				// Tells the buttons function whether single-period mode is on, returning true
				// while mixList is still unassigned.
				return mixList == null ? true : mixList.showDayOnSetAlarm;
			}
		}));
		functions.add(new Function.FunctionMore(upLayout, onReady));
		return functions;
	}
}
