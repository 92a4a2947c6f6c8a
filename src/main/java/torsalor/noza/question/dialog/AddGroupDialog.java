/*
 * Lets the user compose a question group from three parts: a title, content and attachments
 * entered in the header, an ordered list of chosen questions, and a list of score-range results in
 * the footer. The constructor wraps the question ListView with a header view and a footer view. It
 * can prefill all three parts from a preloaded body. OK checks the title and question count, then
 * turns items and results into strings for SetupDialog.setupAndUpload. Closing the dialog offers
 * to save a draft whenever needSave finds any input. ResultLayout reads itemList's summed score
 * range to bound each result it edits.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.GroupItem;
import torsalor.noza.question.GroupResult;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.column.Column;
import torsalor.noza.question.column.ColumnsDialog;
import torsalor.noza.question.layout.InputerOfContent;
import torsalor.noza.question.layout.InputerOfOption;
import torsalor.noza.question.layout.QList;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;

/**
 * The dialog owns the three editors below; OK, save and needSave read all three, so a new part
 * must be added to each of them.
 */
public class AddGroupDialog extends UpDialog {
	
	private final InputerOfContent contentInputer;
	private final ResultLayout resultList;
	/**
	 * Assigned after the footer buttons that use it are built; their runnables only run on a
	 * click, by which time the constructor has finished.
	 */
	private final GroupItemList itemList;
	
	/**
	 * Opens an empty dialog; every set call below returns early on a null body.
	 */
	public AddGroupDialog(final NozaLayout upLayout) {
		this(upLayout, null);
	}
	
	/**
	 * preload, when not null, fills the title, content, questions and results from an existing
	 * body such as a draft.
	 */
	public AddGroupDialog(final NozaLayout upLayout, final QuestionBody preload) {
		super(upLayout, false);
		frame.title.setText(R.string.question_group_add);
		// The title-bar menu offers two commands: save the current input as a draft, or open a
		// stored draft.
		frame.titleLayout.setMenu(new Runnable() {		
			@Override
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.save_draft), new Runnable() {
					@Override
					public void run() {
						// A null callback makes save show a toast on success instead of running a
						// follow-up, so the dialog stays open.
						save(null);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.open_draft), new Runnable() {
					@Override
					public void run() {
						new DraftDialog(upLayout, new QuestionBody.BodyRunnable() {
							@Override
							public void run(final QuestionBody body) {
								// This dialog is dismissed before the chosen draft is opened, so
								// the draft replaces it rather than stacking on top.
								dismiss();
								DraftDialog.openDraft(upLayout, body);
							}
						});
					}
				}));
				// The dropdown is given the title bar's current height so it appears below the
				// bar.
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		contentInputer = new InputerOfContent(upLayout, true);
		// Header of the question list: the content inputer followed by the hint line that titles
		// the question list.
		final LinearLayout listTitle = new LinearLayout(context);
		listTitle.setOrientation(LinearLayout.VERTICAL);
		listTitle.addView(contentInputer);
		listTitle.addView(new Line(context));
		listTitle.addView(new InputerOfContent.HintLine(context, R.string.question_group_list_title, null));
		listTitle.addView(new Line(context));
		listTitle.addView(new Blank(context, Noza.scale(5)));
		
		// Built before the footer because the footer embeds it between its hint line and the
		// add-result button.
		resultList = new ResultLayout();
		final LinearLayout resultTitle = new LinearLayout(context);
		resultTitle.setOrientation(LinearLayout.VERTICAL);
		resultTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		resultTitle.addView(new Blank(context, Noza.scale(15)));
		// Appends questions at the end: insert(size) with 3 items opens the source menu and puts
		// the new questions at index 3, after the last one.
		resultTitle.addView(new ImageButton(getContext(), R.drawable.chat_attachment, new Runnable() {
			public void run() {
				itemList.insert(itemList.size());
			}
		}), new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
		resultTitle.addView(new Blank(context, Noza.scale(15)));
		resultTitle.addView(new Line(context));
		resultTitle.addView(new InputerOfContent.HintLine(context, R.string.question_group_result_title, null));
		resultTitle.addView(new Line(context));
		resultTitle.addView(new Blank(context, Noza.scale(5)));
		resultTitle.addView(resultList);
		resultTitle.addView(new Blank(context, Noza.scale(15)));
		// A result can only be added once the question list passes isReady, since result bounds
		// come from the questions' summed scores; isReady shows its own toast when it fails.
		resultTitle.addView(new ImageButton(getContext(), R.drawable.chat_attachment, new Runnable() {
			public void run() {
				if (itemList.isReady()) {
					resultList.insert(resultList.size());
				}
			}
		}), new LinearLayout.LayoutParams(Noza.scale(64), Noza.scale(64)));
		resultTitle.addView(new Blank(context, Noza.scale(40)));
		// max -1 disables the upper bound, because isReady only checks max when it is above zero;
		// min 2 requires at least two questions.
		itemList = new GroupItemList(upLayout, -1, 2, listTitle, resultTitle, new Storage.IntRunnable(){
			public void run(final int size) { }
		});
		itemList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) { }
			
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// firstVisibleItem counts the header as row 0, so the go-top button shows once the
				// second question row or a later one is at the top.
				if (firstVisibleItem > 1) {
					frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							itemList.setSelection(0);
						}
					});
				} else {
					frame.surprise.hideGoTop();
				}
			}
		});
		frame.content.addView(itemList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Checks run in order: a missing title alerts first, then the inputer and the list each
		// report their own problem and stop the upload. After a successful upload the dialog
		// closes and the user's groups are shown.
		super.setOk(new Runnable() {
			@Override
			public void run() {
				if (contentInputer.isNullTitle()) {
					Alert.alert(upLayout.context, R.string.question_group_title_hint);
					return;
				}
				if (!contentInputer.isReady() || !itemList.isReady()) return;
				final String title = contentInputer.getTitle();
				final String questionList = itemList.getItemsString();
				final String groupResult = resultList.getItemsString();
				// Questions and results travel as the concatenated strings built by the two
				// getItemsString methods, together with the inputer's title, content and
				// attachments.
				SetupDialog.setupAndUpload(upLayout, title, contentInputer.getContent(), contentInputer.getAttachments(),
					null, null, questionList, groupResult, null,
					new Question.QuestionRunnable() {
						@Override
						public void run(final Question question) {
							dismiss();
							ModeDialog.openMyGroup(upLayout);
						}
					});
			}
		});
		// Runs when the user closes the dialog. With unsaved input it asks first. Choosing save
		// closes only if save succeeds, since save runs its callback only on success. Choosing not
		// to save closes at once.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				if (needSave()) {
					Confirm.confirm(context, context.getString(R.string.save_draft_ask),
						context.getString(R.string.save), new Runnable() {
							@Override
							public void run() {
								save(new Runnable(){
									@Override
									public void run() {
										dismiss();
									}
								});
							}
						},
						context.getString(R.string.notsave), new Runnable() {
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
		// Logs an analytics event each time the dialog is built.
		MobclickAgent.onEvent(this.getContext(), "dialog_question_add_group");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { }
		});
		// Each set call ignores a null body. The two lists append what they parse, so calling set
		// twice would duplicate entries.
		contentInputer.set(preload);
		itemList.set(preload);
		resultList.set(preload);
		// Content is shown with a short delay after the dialog opens
		frame.content.setVisibility(View.INVISIBLE);
		// The Handler is bound to the constructing thread's looper, so the content becomes visible
		// on that thread 150 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				frame.content.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
	
	/**
	 * True when any part has input: title or content text, one or more attachments, a question or
	 * a result. && binds tighter than ||, so the attachment size is only read when the list is not
	 * null.
	 */
	private boolean needSave() {
		return contentInputer.getTitle().length() > 0 ||
			contentInputer.getContent().length() > 0 ||
			contentInputer.getAttachments() != null && contentInputer.getAttachments().size() > 0 ||
			itemList.size() > 0 ||
			resultList.size() > 0;
	}
	
	/**
	 * Builds a draft body from the current input. Null title and content become empty strings.
	 * Attachments are copied into links, options are set to null and xml to an empty string. The
	 * questions and results are stored as their item strings. On a true result from saveDraft it
	 * runs onSave, or shows a toast when onSave is null. A false result shows nothing. Any Error
	 * or Exception is shown as a toast of its message.
	 */
	private void save(final Runnable onSave) {
		try {
			final QuestionBody body = new QuestionBody();
			body.title = contentInputer.getTitle();
			if (body.title == null) body.title = "";
			body.content = contentInputer.getContent();
			if (body.content == null) body.content = "";
			final ArrayList<String> attachments = contentInputer.getAttachments();
			if (attachments != null) {
				body.links = new String[attachments.size()];
				for (int i=0; i<attachments.size(); i++) {
					body.links[i] = attachments.get(i);
				}
			}
			body.options = null;
			body.xml = "";
			body.groupItems = itemList.getItemsString();
			body.groupResult = resultList.getItemsString();
			final boolean success = body.saveDraft(upLayout.user);
			if (success) {
				if (onSave != null) {
					onSave.run();
				} else {
					Alert.toast(context, R.string.file_save_succeed);
				}
			}
		} catch (Error e) {
			Alert.toast(context, e.getLocalizedMessage());
		} catch (Exception e) {
			Alert.toast(context, e.getLocalizedMessage());
		}
	}
	
	/**
	 * A ListView of GroupItem rows with optional header and footer views. Every change to items is
	 * followed by notifyDataSetChanged, and additions and deletions also report the new count
	 * through onNumberChanged.
	 */
	public static class GroupItemList extends ListView {
		
		/**
		 * Backing list for the adapter; adapter positions index into it directly, because ListView
		 * leaves out header and footer rows when calling getView.
		 */
		final ArrayList<GroupItem> items = new ArrayList<GroupItem>();
		final NozaLayout upLayout;
		final Context context;
		
		private final Storage.IntRunnable onNumberChanged;
		/**
		 * max and min take effect only when above zero; isReady treats zero or a negative value as
		 * no bound.
		 */
		private final int max;
		private final int min;
		final BaseAdapter adapter;
		
		public GroupItemList(final NozaLayout upLayout, final int max, final int min, final View header, final View footer, final Storage.IntRunnable onNumberChanged) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.onNumberChanged = onNumberChanged;
			this.max = max;
			this.min = min;
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setDividerHeight(0);
			this.setFadingEdgeLength(0);
			
			// Header and footer are added before setAdapter, which older Android versions require.
			if (header != null) addHeaderView(header);
			if (footer != null) addFooterView(footer);
			adapter = new BaseAdapter() {
				@Override
				public View getView(final int position, final View convertView, final ViewGroup parent) {
					final View view;
					if (convertView == null) {
						final GroupListItem groupListItem = new GroupListItem(upLayout);
						view = groupListItem;
					} else {
						view = convertView;
					}
					// key and position are captured when the row is bound; the menus below act on
					// these values.
					final GroupItem key = items.get(position);
					((GroupListItem)view).set(
						key,
						new Runnable() {
							public void run() {
								// Tapping a row loads the question body and opens it in BodyDialog
								// for that item.
								key.load(upLayout, new QuestionBody.BodyRunnable() {
									@Override
									public void run(final QuestionBody body) {
										new BodyDialog(upLayout, body, key);
									}
								});
							}
						}, new Runnable() {
							// The edit button opens a menu to set scores, clear scores (only if
							// some exist), insert before or after, and move one step up or down
							// when a neighbour exists on that side.
							public void run() {
								final MenuList menu = new MenuList(context);
								menu.addLine(R.string.question_group_setscore, new Runnable() {
									public void run() {
										Menu.hide(context);
										new AddGroupScoreSetup(upLayout, key, new Runnable() {
											@Override
											public void run() {
												// After the score setup finishes, refreshing redraws
												// the row's score line from key.scores.
												adapter.notifyDataSetChanged();
											}
										});
									}
								});
								if (key.scores.size() > 0) {
									menu.addLine(R.string.question_group_clearscore, new Runnable() {
										public void run() {
											Menu.hide(context);
											key.scores.clear();
											adapter.notifyDataSetChanged();
										}
									});
								}
								menu.addLine(R.string.mixcontent_insertbefore, new Runnable() {
									public void run() {
										Menu.hide(context);
										new Handler().postDelayed(new Runnable() {
											public void run() {
												// New questions go to this row's index, pushing this
												// row down; insert(position + 1) below puts them
												// right after it.
												insert(position);
											}
										}, 100);
									}
								});
								menu.addLine(R.string.mixcontent_insertafter, new Runnable() {
									public void run() {
										Menu.hide(context);
										new Handler().postDelayed(new Runnable() {
											public void run() {
												insert(position + 1);
											}
										}, 100);
									}
								});
								if (position > 0) {
									menu.addLine(R.string.mixcontent_movebefore, new Runnable() {
										public void run() {
											Menu.hide(context);
											// Example: [A,B,C] with B at 1 becomes [A,C] and then
											// [B,A,C]; the position > 0 guard keeps position - 1
											// in range.
											items.remove(key);
											items.add(position - 1, key);
											adapter.notifyDataSetChanged();
										}
									});
								}
								if (position < items.size() - 1) {
									menu.addLine(R.string.mixcontent_moveafter, new Runnable() {
										public void run() {
											Menu.hide(context);
											// Example: [A,B,C] with B at 1 becomes [A,C] and then
											// [A,C,B]; the guard above keeps position + 1 no
											// larger than the shortened size.
											items.remove(key);
											items.add(position + 1, key);
											adapter.notifyDataSetChanged();
										}
									});
								}
								Menu.show(menu);
							}
						}, new Runnable() {
							public void run() {
								// Deletion needs confirmation; cancelling does nothing.
								Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
									public void run() {
										Menu.hide(context);
										items.remove(key);
										adapter.notifyDataSetChanged();
										if (onNumberChanged != null) onNumberChanged.run(items.size());
									}
								}, new Runnable() {
									public void run() { }
								});
							}
						}
					);
					return view;
				}
				@Override
				public int getCount() {
					return items.size();
				}
				// getItem returns the position rather than the GroupItem, and item ids equal
				// positions, so callers must look up items themselves.
				@Override
				public Object getItem(final int position) {
					return position;
				}
				@Override
				public long getItemId(final int position) {
					return position;
				}
			};
			setAdapter(adapter);
		}
		
		/**
		 * Checks in order and toasts the first failure. With min 2 and max -1: 0 items gives the
		 * select hint, 1 gives the minimum hint, and 5 passes. The exact-count message appears
		 * only when min equals a positive max.
		 */
		public boolean isReady() {
			final int size = items.size();
			if (size == 0) {
				Alert.toast(upLayout.context, R.string.hint_selectquestion);
				return false;
			}
			if (max > 0 && min == max && size != max) {
				// The {max} placeholder in the string resource is replaced with the number.
				Alert.toast(upLayout.context, context.getString(R.string.hint_selectquestion_must).replace("{max}", "" + max));
				return false;
			}
			if (min > 0 && size < min) {
				Alert.toast(upLayout.context, context.getString(R.string.hint_selectquestion_min).replace("{min}", "" + min));
				return false;
			}
			if (max > 0 && size > max) {
				Alert.toast(upLayout.context, context.getString(R.string.hint_selectquestion_max).replace("{max}", "" + max));
				return false;
			}
			return true;
		}
		
		/**
		 * Shows a menu of question sources: one line for each selectable mode, then owned columns
		 * and followed columns. Each path ends in a QuestionSelector whose callback hands the
		 * chosen keys to addItem at the captured position.
		 */
		public void insert(final int position) {
			final MenuList menu = new MenuList(context);
			for (int i=0; i<QList.SELECTABLE.length; i++) {
				final int mode = QList.SELECTABLE[i];
				menu.addLine(QList.getModeTitle(context, mode, null), new Runnable() {
					public void run() {
						Menu.hide(context);
						// Mode 104 selects questions by label
						if (mode == QList.MODE_LABEL) {
							new LabelsDialog(upLayout, null, new Storage.StringRunnable() {
								@Override
								public void run(final String label) {
									new QuestionSelector(upLayout, new QuestionSelector.OnKeysSelected() {
										@Override
										public void run(final ArrayList<QuestionSelector.QuestionKey> newKeys) {
											addItem(newKeys, position);
										}
										@Override
										public int getMode() {
											return QList.MODE_LABEL;
										}
										@Override
										public String getLabel() {
											return label;
										}
										@Override
										public Column getColumn() {
											return null;
										}
									});
								}
							}, true);
						} else {
							new QuestionSelector(upLayout, new QuestionSelector.OnKeysSelected() {
								@Override
								public void run(final ArrayList<QuestionSelector.QuestionKey> newKeys) {
									addItem(newKeys, position);
								}
								@Override
								public int getMode() {
									return mode;
								}
								@Override
								public String getLabel() {
									return null;
								}
								@Override
								public Column getColumn() {
									return null;
								}
							});
						}
					}
				});
			}
			menu.addLine(context.getString(R.string.myownedcolumn), new Runnable() {
				public void run() {
					Menu.hide(context);
					// Lists columns the current user owns; the chosen column is passed to the
					// selector as both the label (its name) and the column.
					new ColumnsDialog(upLayout, ColumnsDialog.MODE_OWNED, upLayout.user.id, null, new Column.OnColumnReady() {
						@Override
						public void run(final Column column) {
							new QuestionSelector(upLayout, new QuestionSelector.OnKeysSelected() {
								@Override
								public void run(final ArrayList<QuestionSelector.QuestionKey> newKeys) {
									addItem(newKeys, position);
								}
								@Override
								public int getMode() {
									return QList.MODE_COLUMN;
								}
								@Override
								public String getLabel() {
									return column.name;
								}
								@Override
								public Column getColumn() {
									return column;
								}
							});
						}
					}, true);
				}
			});
			menu.addLine(context.getString(R.string.myorderedcolumn), new Runnable() {
				public void run() {
					Menu.hide(context);
					// Same flow as above, but lists the columns the user follows.
					new ColumnsDialog(upLayout, ColumnsDialog.MODE_FOLLOW, upLayout.user.id, null, new Column.OnColumnReady() {
						@Override
						public void run(final Column column) {
							new QuestionSelector(upLayout, new QuestionSelector.OnKeysSelected() {
								@Override
								public void run(final ArrayList<QuestionSelector.QuestionKey> newKeys) {
									addItem(newKeys, position);
								}
								@Override
								public int getMode() {
									return QList.MODE_COLUMN;
								}
								@Override
								public String getLabel() {
									return column.name;
								}
								@Override
								public Column getColumn() {
									return column;
								}
							});
						}
					}, true);
				}
			});
			Menu.show(menu);
		}
		
		/**
		 * Walks newKeys backwards and inserts each at the same index, so the final order matches
		 * the selection. Example: keys [K1,K2,K3] at 2 into [A,B,C] gives [A,B,K1,K2,K3,C].
		 * position must lie between 0 and size, or add throws. An empty selection changes nothing
		 * but still notifies and reports the count.
		 */
		public void addItem(final ArrayList<QuestionSelector.QuestionKey> newKeys, final int position) {
			for (int i=newKeys.size()-1; i>=0; i--) {
				final QuestionSelector.QuestionKey key = newKeys.get(i);
				final GroupItem item = new GroupItem();
				item.contentId = key.cid;
				item.domain = key.cdomain;
				item.userId = key.uid;
				items.add(position, item);
			}
			adapter.notifyDataSetChanged();
			if (onNumberChanged != null) onNumberChanged.run(items.size());
		}
		
		public int size() {
			return items.size();
		}
		
		/**
		 * Sums every item's minimum and maximum score into {min, max}. Example: items scoring 0..5
		 * and 1..3 give {1, 8}; an empty list gives {0, 0}. ResultLayout passes this range to the
		 * result setup.
		 */
		private int[] getRange() {
			int min = 0;
			int max = 0;
			if (items != null) {
				for (int i=0; i<items.size(); i++) {
					final GroupItem key = items.get(i);
					min += key.getMinScore();
					max += key.getMaxScore();
				}
			}
			final int[] range = {min, max};
			return range;
		}
		
		/**
		 * Concatenates each item's toString in list order with nothing added between them; an
		 * empty list yields an empty string. This string is what gets uploaded and saved as
		 * groupItems.
		 */
		public String getItemsString() {
			String questionList = "";
			if (items != null) {
				for (int i=0; i<items.size(); i++) {
					questionList += items.get(i).toString();
				}
			}
			return questionList;
		}
		
		/**
		 * Appends the parsed items without clearing existing ones. A null body or an empty parse
		 * leaves the list as it was and skips the notify.
		 */
		public void set(final QuestionBody body) {
			if (body == null) return;
			final ArrayList<GroupItem> groupItems = GroupItem.parse(body);
			if (groupItems == null || groupItems.size() == 0) return;
			for (int i=0; i<groupItems.size(); i++) {
				items.add(groupItems.get(i));
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Row view: a white bordered card with an icon, a title of up to two lines and a hidden score
	 * line. Remove and edit buttons overlay the card's top-right corner through the FrameLayout.
	 * ResultLayout reuses this view without the icon.
	 */
	public static class GroupListItem extends FrameLayout {
		
		protected final NozaLayout upLayout;
		protected final Context context;
		final ImageView icon;
		final CnTextView title;
		final CnTextView scores;
		private final Border container;
		final ResourceButton edit;
		final ResourceButton remove;
		final LinearLayout buttons;
		
		public GroupListItem(final NozaLayout upLayout) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			
			// The row is inset by 10 scaled units at the sides and 5 at the top and bottom; the
			// card gets 10 on every side.
			final int padding = Noza.scale(10);
			final int spadding = Noza.scale(5);
			this.setPadding(padding, spadding, padding, spadding);
			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			title = new CnTextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextSize(15);
			title.setTextColor(Skin.COLOR);
			title.setSingleLine(false);
			title.setMaxLines(2);
			title.setText(R.string.waiting);
			scores = new CnTextView(context);
			scores.setBackgroundColor(Color.TRANSPARENT);
			scores.setTextSize(12);
			scores.setTextColor(Skin.COLOR_DARK);
			scores.setSingleLine(false);
			scores.setVisibility(View.GONE);
			final LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setPadding(padding, 0, 0, 0);
			layout.addView(title, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layout.addView(scores, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			container = new Border(context, Skin.LINE);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.CENTER_VERTICAL);
			container.setBackgroundColor(Color.WHITE);
			container.setPadding(padding, padding, padding, padding);
			container.addView(icon, new LinearLayout.LayoutParams(
				Noza.scale(64), Noza.scale(64)));
			container.addView(layout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			container.setClickable(true);
			this.addView(container, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			edit = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_edit, R.drawable.button_edit_pressed), null);
			remove = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_delete, R.drawable.button_delete_pressed), null);
			buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.RIGHT | Gravity.TOP);
			final int buttonSize = Noza.scale(36);
			// Both buttons are 36 scaled units square; remove sits left of edit in the
			// right-aligned row.
			buttons.addView(remove, buttonSize, buttonSize);
			buttons.addView(edit, buttonSize, buttonSize);
			buttons.setVisibility(View.GONE);
			this.addView(buttons, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Resets the row to its waiting state before loading, so a recycled view never shows the
		 * previous item's title, scores or buttons. The tag holds this item's unique id, which the
		 * load callback checks.
		 */
		public void set(final GroupItem key, final Runnable onClick, final Runnable onEdit, final Runnable onRemove) {
			container.setOnTouchListener(
				new TouchListener(container, onClick, null)
					.setBg(Color.WHITE, Color.LTGRAY)
			);
			
			final String qid = key.getUniqueId();
			setTag(qid);
			buttons.setVisibility(View.GONE);
			title.setText(R.string.waiting);
			scores.setVisibility(View.GONE);
			key.load(upLayout, new QuestionBody.BodyRunnable() {
				@Override
				public void run(final QuestionBody body) {
					// Skip if this view has been recycled for another item meanwhile
					if (!qid.equals(getTag())) return;
					// A blank or missing title falls back to the body's content summary.
					if (body.title != null && body.title.trim().length() > 0) {
						title.setEmojiText(body.title.trim());
					} else {
						title.setEmojiText(body.contentSummary.trim());
					}
					body.setIcon(upLayout.user, icon);
					
					// Each scored option adds "(label:score)", with the label from
					// InputerOfOption.getOptionsIndex, in the iteration order of the scores map's
					// key set.
					if (key.scores == null || key.scores.size() == 0) {
						scores.setVisibility(View.GONE);
					} else {
						String s = "";
						final Iterator<Integer> it = key.scores.keySet().iterator();
						while (it.hasNext()) {
							final Integer option = it.next();
							final int score = key.scores.get(option);
							s += "(" + InputerOfOption.getOptionsIndex(option) + ":" + score + ")";
						}
						scores.setText(s);
						scores.setVisibility(View.VISIBLE);
					}
					
					// Buttons are wired and shown only after the body loads, so a row still
					// showing the waiting text cannot be edited or removed.
					remove.setClickRunnable(onRemove);
					edit.setClickRunnable(onEdit);
					buttons.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Inner class, so it uses the dialog's upLayout and itemList. It holds no adapter; refresh
	 * rebuilds one view per result after every change.
	 */
	private class ResultLayout extends LinearLayout {
		
		private final ArrayList<GroupResult> items = new ArrayList<GroupResult>();
		
		public ResultLayout() {
			super(upLayout.context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.VERTICAL);
		}
		
		public void insert(final int position) {
			// Opens the result setup with a fresh GroupResult bounded by the questions' current
			// score range; the result is added at position only when setup reports it ready.
			new AddGroupResultSetup(upLayout, itemList.getRange(), new GroupResult(), new GroupResult.OnGroupResultReady() {
				@Override
				public void run(GroupResult result) {
					items.add(position, result);
					refresh();
				}
			});
		}
		
		/**
		 * Rebuilds every result row. Each row hides the icon and shows "from -- to" with the
		 * minute_short string after each bound, with the description below it. For example, from
		 * 60 and to 80 give "60", the unit, " -- ", "80" and the unit.
		 */
		public void refresh() {
			removeAllViews();
			for (int i=0; i<items.size(); i++) {
				final GroupResult result = items.get(i);
				// The index captured for the menu stays valid until the next refresh, and every
				// change here ends in one.
				final int position = i;
				final GroupListItem itemView = new GroupListItem(upLayout);
				itemView.icon.setVisibility(View.GONE);
				final String s = context.getString(R.string.minute_short);
				itemView.title.setText(result.from + s + " -- " + result.to + s);
				itemView.scores.setEmojiText(result.desc);
				itemView.scores.setVisibility(View.VISIBLE);
				itemView.remove.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
							@Override
							public void run() {
								// Removes by object, then rebuilds the rows.
								items.remove(result);
								refresh();
							}
						}, new Runnable() {
							@Override
							public void run() { }
						});
					}
				});
				// The edit button opens a menu of actions; tapping the card itself opens the setup
				// directly.
				final Runnable edit = new Runnable() {
					public void run() {
						final MenuList menu = new MenuList(context);
						menu.addLine(R.string.edit, new Runnable() {
							public void run() {
								Menu.hide(context);
								// The existing result is passed in and the callback only rebuilds
								// views, so the list keeps the same object at the same index.
								new AddGroupResultSetup(upLayout, itemList.getRange(), result, new GroupResult.OnGroupResultReady() {
									@Override
									public void run(final GroupResult result) {
										refresh();
									}
								});
							}
						});
						menu.addLine(R.string.mixcontent_insertbefore, new Runnable() {
							public void run() {
								Menu.hide(context);
								new Handler().postDelayed(new Runnable() {
									public void run() {
										insert(position);
									}
								}, 100);
							}
						});
						menu.addLine(R.string.mixcontent_insertafter, new Runnable() {
							public void run() {
								Menu.hide(context);
								new Handler().postDelayed(new Runnable() {
									public void run() {
										insert(position + 1);
									}
								}, 100);
							}
						});
						if (position > 0) {
							menu.addLine(R.string.mixcontent_movebefore, new Runnable() {
								public void run() {
									Menu.hide(context);
									// Same reorder as in GroupItemList; for example, the result at
									// 2 in [R0,R1,R2] moves to give [R0,R2,R1].
									items.remove(result);
									items.add(position - 1, result);
									refresh();
								}
							});
						}
						if (position < items.size() - 1) {
							menu.addLine(R.string.mixcontent_moveafter, new Runnable() {
								public void run() {
									Menu.hide(context);
									items.remove(result);
									items.add(position + 1, result);
									refresh();
								}
							});
						}
						Menu.show(menu);
					}
				};
				itemView.edit.setClickRunnable(edit);
				itemView.container.setOnTouchListener(
					new TouchListener(itemView.container, new Runnable() {
						public void run() {
							new AddGroupResultSetup(upLayout, itemList.getRange(), result, new GroupResult.OnGroupResultReady() {
								@Override
								public void run(final GroupResult result) {
									refresh();
								}
							});
						}
					}, null).setBg(Color.WHITE, Color.LTGRAY)
				);
				// Buttons are shown at once because result data is local and needs no loading.
				itemView.buttons.setVisibility(View.VISIBLE);
				this.addView(itemView, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
		
		public int size() {
			return items.size();
		}
		
		/**
		 * Concatenates each result's toString in order with nothing between them; no results gives
		 * an empty string, saved as groupResult.
		 */
		public String getItemsString() {
			String groupResults = "";
			if (items != null) {
				for (int i=0; i<items.size(); i++) {
					groupResults += items.get(i).toString();
				}
			}
			return groupResults;
		}
		
		/**
		 * Appends the parsed results without clearing existing ones and rebuilds the rows; a null
		 * body or an empty parse leaves them unchanged.
		 */
		public void set(final QuestionBody body) {
			if (body == null) return;
			final ArrayList<GroupResult> groupResult = GroupResult.parse(body);
			if (groupResult == null || groupResult.size() == 0) return;
			for (int i=0; i<groupResult.size(); i++) {
				items.add(groupResult.get(i));
			}
			refresh();
		}
	}
	
}
