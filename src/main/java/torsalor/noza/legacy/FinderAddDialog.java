/*
 * Gathers a find request (a title, text content, at least three photo attachments and at least ten
 * chosen questions), uploads it as a question and then answers that question with the ids of the
 * chosen ones. open loads basic info through FinderInfo before building the dialog. The dialog
 * opens the photo picker 150 ms after construction, and confirming the picker adds attachments and
 * then opens the question selector. The OK button checks the inputer and the GroupItemList, chains
 * QuestionUtil.upload into QuestionUtil.answer, and on the answer callback dismisses and opens the
 * user's find list.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionKey;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.dialog.QuestionModeDialog;
import torsalor.noza.question.dialog.QuestionSelectorDialog;
import torsalor.noza.question.layout.ContentInputer;
import torsalor.noza.question.layout.SimpleQuestionView;
import torsalor.up.file.ImageViewer;
import torsalor.up.sns.PhotoList;
import torsalor.up.sns.PhotoListDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageTable;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;

public class FinderAddDialog extends UpDialog {

	/**
	 * Holds the title, content and attachments; its attachment count is what the OK button checks
	 * against the three-photo minimum.
	 */
	private final ContentInputer contentInputer;
	/**
	 * The question list has no upper limit (-1) and a minimum of 10, the same bounds the selector
	 * reports through getMax and getMin.
	 */
	private final GroupItemList itemList;

	/**
	 * The dialog is built only once FinderInfo reports the basic info, so info is set in the
	 * constructor.
	 */
	public static void open(final NozaLayout upLayout) {
		new FinderInfo(upLayout, new FinderInfo.OnFindBasicInfoReady() {
			@Override
			public void run(FinderInfo.FindBasicInfo info) {
				new FinderAddDialog(upLayout, info);
			}
		});
	}

	private FinderAddDialog(final NozaLayout upLayout, final FinderInfo.FindBasicInfo info) {
		super(upLayout, false);

		frame.title.setText(R.string.chemical_title_find);

		contentInputer = new ContentInputer(upLayout);
		// The title is prefilled from info; if the user clears it, the OK handler falls back to
		// info.getTitle().
		contentInputer.setTitle(info.getTitle());
		contentInputer.setContent(
				context.getString(R.string.chemical_find_add_content),
				info.toString());
		// The inputer's add-picture action reopens the picker with followWithSelectQuestion false,
		// so adding photos later does not reopen the question selector.
		contentInputer.setAddPic(new Runnable() {
			@Override
			public void run() {
				selectPhoto(false);
			}
		});
		final TextButton addQuestion = new TextButton(
				context, context.getString(R.string.chemical_find_addquestion),
				12, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
					@Override
					public void run() {
						selectQuestion();
					}
				});
		addQuestion.setPadding(Noza.scale(20), Noza.scale(5), Noza.scale(20),
				Noza.scale(5));
		final LinearLayout listTitle = new LinearLayout(context);
		listTitle.setOrientation(LinearLayout.VERTICAL);
		listTitle.addView(contentInputer);
		listTitle.addView(new Line(context));
		listTitle.addView(new ContentInputer.HintLine(context,
				R.string.survey_list_title, addQuestion));
		listTitle.addView(new Line(context));
		
		// listTitle is the list header, so the inputer and hint lines scroll with the questions.
		// The count callback does nothing because the size is read only when OK is pressed.
		itemList = new GroupItemList(upLayout, -1, 10, listTitle, null,
				new Storage.IntRunnable() {
					@Override
					public void run(int size) {

					}
				});
		// Rows show no delete menu, so the question set changes only through a new selection,
		// which replaces the whole list.
		itemList.deleteable = false;
		frame.content.addView(itemList, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));
		frame.buttons.addView(
				new ResourceButton(context, new ResourceButton.ButtonResource(
						R.drawable.button_ok, R.drawable.button_ok_pressed),
						new Runnable() {
							@Override
							public void run() {
								// Each isReady shows its own toast on failure; because of && the
								// item list is checked only if the inputer passes.
								if (contentInputer.isReady()
										&& itemList.isReady()) {
									// Three matches the photo picker's minimum. With 2 attachments
									// the toast reuses the photo title string and nothing is
									// uploaded.
									if (contentInputer.getAttachmentSize() < 3) {
										Alert.toast(upLayout.context,
												R.string.chemical_find_photo_title);
									} else {
										final String s = contentInputer
												.isNullTitle() ? info.getTitle()
												: contentInputer.getTitle();
										final ArrayList<QuestionKey> keys = itemList
												.getList();
										QuestionUtil.upload(upLayout,
												info.settings, s,
												contentInputer.getContent(),
												contentInputer.getAttachments(),
												null, keys, null,
												new QuestionUtil.QuestionRunnable() {
													@Override
													public void run(
															Question question) {
														try {
															// Joins qid values with commas: keys with qid 7, 12
															// and 30 give "7,12,30". isReady has already
															// required at least ten keys.
															String itemIds = "";
															for (int i = 0; i < keys
																	.size(); i++) {
																if (itemIds
																		.length() > 0)
																	itemIds += ",";
																itemIds += keys
																		.get(i).qid;
															}
															// The answer goes to the question just created; its
															// callback ignores the int, closes this dialog and
															// then opens the find list.
															QuestionUtil
																	.answer(upLayout,
																			question,
																			itemIds,
																			0,
																			"",
																			"",
																			new Storage.IntRunnable() {
																				@Override
																				public void run(
																						int rating) {
																					dismiss();
																					QuestionModeDialog
																							.openMyFind(upLayout);
																				}
																			},
																			null,
																			true,
																			true);
														} catch (Exception e) {
															// Any exception while building or sending the answer
															// is shown as a toast, and the dialog stays open.
															Alert.toast(
																	upLayout.context,
																	"Exception:"
																			+ e.getLocalizedMessage());
														}
													}
												});
									}
								}
							}
						}), new LinearLayout.LayoutParams(Noza.scale(160),
						Noza.scale(60)));
		frame.buttons.addView(new Blank(context, Noza.scale(10)));

		MobclickAgent.onEvent(getContext(), "dialog_finder_add");

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		// Start with the photo picker, which then opens the question selector
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				selectPhoto(true);
			}
		}, 150);

	}

	/**
	 * Passing appendable false means each confirmed selection replaces the list as the full set.
	 */
	private void selectQuestion() {
		new QuestionSelectorDialog(upLayout, new QuestionUtil.OnQuestionKeysSelected() {
			@Override
			public void run(ArrayList<QuestionKey> newKeys) {
				itemList.addItem(newKeys, false);
			}

			@Override
			public String getTitle() {
				return context.getString(R.string.chemical_find_question_title);
			}

			@Override
			public boolean isCancelable() {
				return false;
			}

			@Override
			public void onCreate(final QuestionSelectorDialog dialog) {
				// With fewer than ten candidate questions the minimum cannot be met. The alert's
				// action opens the question mode dialog, then refreshes the selector so new
				// questions appear.
				if (dialog.questionSelector.questions.size() < 10) {
					Alert.alert(context, R.string.chemical_find_no_question,
							new Runnable() {
								@Override
								public void run() {
									QuestionModeDialog.open(upLayout, 0, null,
											new Runnable() {
												@Override
												public void run() {
													dialog.questionSelector
															.refresh();
												}
											});
								}
							});
				}
			}

			@Override
			public int getMax() {
				return -1;
			}
			
			@Override
			public int getMin() {
				return 10;
			}

			@Override
			public int getMode() {
				return 102;
			}

			@Override
			public String getLabel() {
				return null;
			}
		});
	}

	/**
	 * followWithSelectQuestion is true only for the automatic first open from the constructor.
	 */
	private void selectPhoto(final boolean followWithSelectQuestion) {
		PhotoListDialog.open(upLayout, new PhotoListDialog.OnPhotosSelected() {
			@Override
			public void run(ArrayList<PhotoList.PhotoItem> photos) {
				final ArrayList<String> urls = new ArrayList<String>();
				// Only the photo field of each selected item is passed on as the attachment url.
				for (int i = 0; i < photos.size(); i++)
					urls.add(photos.get(i).photo);
				// Three getters per url: a thumbnail address built from the url-encoded path, a
				// click action that opens the full image in ImageViewer, and a third action that
				// does nothing.
				contentInputer.addAttachment(urls, new ImageTable.ObjectGetter() {
					@Override
					public Object run(int index, String url) {
						return "http://photo.sample.example/thumbnail.php?path="
								+ Uri.encode(url);
					}
				}, new ImageTable.ObjectGetter() {
					@Override
					public Object run(int index, final String url) {
						return new Runnable() {
							@Override
							public void run() {
								ImageViewer.view(upLayout, url);
							}
						};
					}
				}, new ImageTable.ObjectGetter() {
					@Override
					public Object run(int index, String url) {
						return new Runnable() {
							@Override
							public void run() {
								
							}
						};
					}
				});
				if (followWithSelectQuestion) {
					selectQuestion();
				}
			}

			@Override
			public int getMaxSelection() {
				return -1;
			}

			@Override
			public int getMinSelection() {
				return 3;
			}

			@Override
			public String getTitle() {
				return context.getString(R.string.chemical_find_photo_title);
			}

			@Override
			public void onCreate(final PhotoListDialog dialog) {
				// With fewer than three photos in the list the picker cannot meet its minimum, so
				// the alert's action starts adding a photo on the same dialog.
				if (dialog.list.photos.size() < 3) {
					Alert.alert(context, R.string.chemical_find_no_photo, 
							new Runnable() {
								@Override
								public void run() {
									dialog.addPhoto();
								}
					});
				}
			}
		});
	}

	/**
	 * A ListView of question keys with an optional header and footer. Its bounds are checked in
	 * isReady, and an optional listener gets the new size after each add or delete.
	 */
	public static class GroupItemList extends ListView {
		final Context context;
		private final NozaLayout upLayout;

		final ArrayList<QuestionKey> items = new ArrayList<QuestionKey>();
		final BaseAdapter adapter;
		/**
		 * Read on every getView, so a change affects only rows bound afterwards.
		 */
		public boolean deleteable = true;

		private final Storage.IntRunnable onNumberChanged;

		/**
		 * isReady treats a max or min of 0 or below as no bound.
		 */
		private final int max;
		private final int min;

		public GroupItemList(final NozaLayout upLayout, final int max, final int min,
				View header, View footer, final Storage.IntRunnable onNumberChanged) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.onNumberChanged = onNumberChanged;
			this.max = max;
			this.min = min;
			
			setBackgroundColor(Skin.BG);
			setCacheColorHint(Color.TRANSPARENT);
			setDividerHeight(0);
			setFadingEdgeLength(0);
			if (header != null) addHeaderView(header);
			if (footer != null) addFooterView(footer);

			adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Rows are recycled, and set rebinds the key and the delete action each time.
					if (convertView == null)
						convertView = new SimpleQuestionView(upLayout);
					final QuestionKey key = items.get(position);
					((SimpleQuestionView) convertView).set(key,
							deleteable ? new Runnable() {
								@Override
								public void run() {
									final MenuList menu = new MenuList(context);
									menu.addLine(R.string.delete,
											new Runnable() {
												@Override
												public void run() {
													Custom.hide(context);
													// Removes the captured key rather than a position,
													// so the right entry goes even after rows shift.
													items.remove(key);
													adapter.notifyDataSetChanged();
													if (onNumberChanged != null)
														onNumberChanged
																.run(items.size());
												}
											});
									Custom.show(menu);
								}
							} : null);
					return convertView;
				}

				@Override
				public int getCount() {
					return items.size();
				}

				// Returns the position itself, not the key.
				@Override
				public Object getItem(int position) {
					return position;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}
			};
			setAdapter(adapter);
		}

		/**
		 * Checks run in order and stop at the first failure, each showing one toast. With min 10
		 * and max -1, 0 items give the select-question hint, 6 items give the minimum hint with
		 * {min} replaced by 10, and 12 items pass since there is no max. When min equals a
		 * positive max, the exact-count message is used instead.
		 */
		public boolean isReady() {
			final int size = items.size();
			if (size == 0) {
				Alert.toast(upLayout.context, R.string.hint_selectquestion);
				return false;
			}
			if (max > 0 && min == max && size != max) {
				Alert.toast(upLayout.context,
						context.getString(R.string.hint_selectquestion_must).replace("{max}", max + ""));
				return false;
			}
			if (min > 0 && size < min) {
				Alert.toast(upLayout.context,
						context.getString(R.string.hint_selectquestion_min).replace("{min}", min + ""));
				return false;
			}
			if (max > 0 && size > max) {
				Alert.toast(upLayout.context,
						context.getString(R.string.hint_selectquestion_max).replace("{max}", max + ""));
				return false;
			}
			return true;
		}

		/**
		 * A key already present is moved to the end instead of being added twice, since contains
		 * and remove use QuestionKey's equals. Appending [b, c] to [a, b] gives [a, b, c];
		 * appending [c, a] gives [b, c, a].
		 */
		public void addItem(ArrayList<QuestionKey> newKeys, boolean appendable) {
			if (!appendable)
				items.clear();
			for (int i = 0; i < newKeys.size(); i++) {
				final QuestionKey key = newKeys.get(i);
				if (items.contains(key))
					items.remove(key);
				items.add(key);
			}
			adapter.notifyDataSetChanged();
			if (onNumberChanged != null)
				onNumberChanged.run(items.size());
		}

		public int size() {
			return items.size();
		}

		/**
		 * Returns the backing list itself, so callers see later changes to it.
		 */
		public ArrayList<QuestionKey> getList() {
			return items;
		}

	}
}
