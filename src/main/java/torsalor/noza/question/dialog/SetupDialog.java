/*
 * Shows a settings dialog for a question (category, column, scope, who may answer, maximum
 * answers) and, on submit, hands a filled QuestionSettings to an OnQuestionSet callback. Three
 * static entry points build it: setupAndUpload uploads a new question with the chosen settings,
 * setup sends the settings for an existing question to the server and copies them into the
 * Question inside the request's callback, and setupByManager passes them to a caller-supplied
 * callback. Each setting row is an InputerWithOption whose button toggles a hidden SelectorLayout
 * below it, and picks write into the one shared settings object and refresh the row text. Column
 * options load asynchronously after construction, and the column row stays hidden until they
 * arrive or the question already has a column.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.column.Column;
import torsalor.noza.question.column.Column.OnColumnsReady;
import torsalor.up.sns.user.MySex.SexSelectorLayout;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.Storage.IntRunnable;
import torsalor.up.standard.Storage.StringRunnable;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.InputerWithOption;
import torsalor.up.standard.layout.ResourceButton.ButtonResource;
import torsalor.up.standard.layout.SelectorLayout;
import torsalor.up.standard.layout.Splitter;
import torsalor.up.standard.layout.TextButton;

public class SetupDialog extends UpDialog {

	/**
	 * Callback run on submit, after the max-answer checks pass and the dialog has been dismissed.
	 */
	public static abstract class OnQuestionSet {
		public abstract void run(QuestionSettings settings);
	}

	/**
	 * Each selector is paired with the row that follows it: the row shows the current value, and
	 * the selector is the pick list that its button opens and closes.
	 */
	private final SelectorLayout categorySelector;
	private final InputerWithOption categoryLine;
	private final SelectorLayout columnSelector;
	private final InputerWithOption columnLine;
	private final SelectorLayout scopeSelector;
	private final InputerWithOption scopeLine;
	private final SexSelectorLayout sexSelector;
	private final InputerWithOption sexLine;
	/**
	 * Has no selector; its text is only read back and parsed when the user submits.
	 */
	private final InputerWithOption maxLine;
	/**
	 * Holds the max-answer and who-can-answer rows and starts hidden until the expand button in
	 * AdvanceTitle is pressed.
	 */
	private final LinearLayout advance;
	
	/**
	 * Stays null until retrieveMyColumn returns; column picks look the chosen name up in this
	 * list.
	 */
	private ArrayList<Column> columns = null;

	/**
	 * Short form that passes null for the group items, group result and preApp arguments.
	 */
	public static void setupAndUpload(final NozaLayout upLayout, final String title, final String content, final ArrayList<String> attachList, final ArrayList<String> optionList, final String xml, final Question.QuestionRunnable onReady) {
		setupAndUpload(upLayout, title, content, attachList, optionList, xml, null, null, null, onReady);
	}
	
	/**
	 * Builds the dialog with no question, so every setting starts from the QuestionSettings
	 * defaults, and uploads the question together with the chosen settings on submit.
	 */
	public static void setupAndUpload(final NozaLayout upLayout, final String title, final String content, final ArrayList<String> attachList, final ArrayList<String> optionList, final String xml, final String groupItems, final String groupResult, final String preApp, final Question.QuestionRunnable onReady) {
		new SetupDialog(upLayout, false, (Question) null, new OnQuestionSet() {
			public void run(QuestionSettings settings) {
				Question.upload(upLayout, settings, title, content, attachList, optionList, xml, groupItems, groupResult, preApp, onReady);
			}
		});
	}

	/* setup question */

	public static void setup(final NozaLayout upLayout, final Question question, final Runnable onSubmit) {
		// All settings go out as query arguments, with the text values passed through
		// Storage.encode; the local Question is changed only inside the runnable given to exec, so
		// it keeps its old values until that runs.
		new SetupDialog(upLayout, false, question, new OnQuestionSet() {
			public void run(QuestionSettings settings) {
				String url = "http://questions.example/question_setup.php?" + upLayout.user.getUrlArgu();
				url += "&qid=" + question.id;
				url += "&user_score_access=" + upLayout.user.profile.score_access;
				url += "&max_answer=" + String.valueOf(settings.maxAnswer);
				url += "&column_id=" + settings.columnId;
				url += "&column_name=" + Storage.encode(settings.columnName);
				url += "&category=" + Storage.encode(settings.category);
				url += "&target_sex=" + settings.targetSex;
				url += "&only_friend=" + settings.onlyFriend;
				url += "&disallow_comment=" + 0;
				url += "&disallow_chat=" + 1;
				upLayout.exec(url, new Runnable() {
					public void run() {
						question.columnId = settings.columnId;
						question.columnName = settings.columnName;
						question.category = settings.category;
						question.targetSex = settings.targetSex;
						question.maxAnswer = settings.maxAnswer;
						// A question that was public (0) changes scope only when the new value is
						// -1 or 1, which also clears disabled. Otherwise the new value is always
						// stored, and a switch to public sets disabled to 1 when canCheckFree() is
						// false; for example, onlyFriend -1 with new value 0 and no free check
						// gives disabled 1 and onlyFriend 0.
						if (question.onlyFriend == 0) {
							if (settings.onlyFriend == -1 || settings.onlyFriend == 1) {
								question.disabled = 0;
								question.onlyFriend = settings.onlyFriend;
							}
						} else {
							if (settings.onlyFriend == 0 && !upLayout.user.profile.canCheckFree()) {
								question.disabled = 1;
							}
							question.onlyFriend = settings.onlyFriend;
						}
						// onSubmit is optional.
						if (onSubmit != null) onSubmit.run();
					}
				});
			}
		});
	}

	/**
	 * Manager mode skips the max-answer bounds check, and its column, scope and who-can-answer
	 * rows get no toggle action.
	 */
	public static void setupByManager(NozaLayout upLayout, Question question, OnQuestionSet onQuestionSet) {
		new SetupDialog(upLayout, true, question, onQuestionSet);
	}

	private final Context context;
	private final QuestionSettings settings;

	private SetupDialog(final NozaLayout upLayout, final boolean isManager, final Question question, final OnQuestionSet onQuestionSet) {
		super(upLayout, true);
		this.frame.title.setText(R.string.question_settings);
		context = upLayout.context;
		// Category defaults to the "life" label, then update overwrites every field from the
		// question when one is given.
		settings = new QuestionSettings();
		settings.category = context.getString(R.string.category_life);
		settings.update(question);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		/* category */

		final ArrayList<String> categories = new ArrayList<String>();
		categories.add(context.getString(R.string.category_work));
		categories.add(context.getString(R.string.category_life));
		categories.add(context.getString(R.string.category_rumor));
		// A pick stores the label itself as the category, closes the list and switches the row
		// button back to the closed drawable.
		categorySelector = new SelectorLayout(context, categories, new StringRunnable() {
			public void run(String rtn) {
				settings.category = rtn;
				categoryLine.setText(settings.category);
				categorySelector.setVisibility(View.GONE);
				categoryLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
			}
		});
		categorySelector.setPadding(Noza.scale(150), 0, Noza.scale(72), Noza.scale(25));
		categorySelector.setSelection(settings.category);
		categorySelector.setVisibility(View.GONE);
		// Toggle pattern used by every row: button_top drawables while the list is open,
		// button_bottom while it is closed.
		categoryLine = new InputerWithOption(context, R.string.category, settings.category, new Runnable() {
			public void run() {
				if (categorySelector.getVisibility() == View.GONE) {
					categorySelector.setVisibility(View.VISIBLE);
					categoryLine.setButtonResource(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed));
				} else {
					categorySelector.setVisibility(View.GONE);
					categoryLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
				}
			}
		}).setSelectOnly();
		
		/* column */

		columnSelector = new SelectorLayout(context, null, null);
		columnSelector.setPadding(Noza.scale(150), 0, Noza.scale(72), Noza.scale(25));
		columnSelector.setVisibility(View.GONE);
		if (isManager) {
			columnLine = new InputerWithOption(context, R.string.column, settings.getColumnText(context), null, false).setSelectOnly(); 
		} else {
			columnLine = new InputerWithOption(context, R.string.column, settings.getColumnText(context), new Runnable() {
				public void run() {
					if (columnSelector.getVisibility() == View.GONE) {
						columnSelector.setVisibility(View.VISIBLE);
						columnLine.setButtonResource(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed));
					} else {
						columnSelector.setVisibility(View.GONE);
						columnLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
					}
				}
			}, false).setSelectOnly();
		}
		// Hidden when the question has no column. The column callback shows the row again once at
		// least one column arrives.
		if (question == null || question.columnId == null || question.columnId.trim().equals("")) {
			columnLine.setVisibility(View.GONE);
		}
		
		/* scope */

		final ArrayList<String> scopes = new ArrayList<String>();
		scopes.add(context.getString(R.string.scope_public));
		scopes.add(context.getString(R.string.scope_private));
		scopeSelector = new SelectorLayout(context, scopes, new StringRunnable() {
			public void run(String rtn) {
				// Only the private label maps to -1 and everything else maps to 0, so this dialog
				// never produces 1, while getFriendText treats any nonzero value as private.
				settings.onlyFriend = rtn.equalsIgnoreCase(context.getString(R.string.scope_private)) ? -1 : 0;
				scopeLine.setText(settings.getFriendText(context));
				scopeSelector.setVisibility(View.GONE);
				scopeLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
			}
		});
		scopeSelector.setPadding(Noza.scale(150), 0, Noza.scale(72), Noza.scale(25));
		scopeSelector.setSelection(settings.getFriendText(context));
		scopeSelector.setVisibility(View.GONE);
		if (isManager) {
			scopeLine = new InputerWithOption(context, R.string.is_public, settings.getFriendText(context), null).setSelectOnly();
		} else {
			scopeLine = new InputerWithOption(context, R.string.is_public, settings.getFriendText(context), new Runnable() {
				public void run() {
					if (scopeSelector.getVisibility() == View.GONE) {
						scopeSelector.setVisibility(View.VISIBLE);
						scopeLine.setButtonResource(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed));
					} else {
						scopeSelector.setVisibility(View.GONE);
						scopeLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
					}
				}
			}).setSelectOnly();
		}

		/* targetSex */

		final ArrayList<Integer> sexSelections = settings.getTargetSexList();
		sexSelector = new SexSelectorLayout(context, new IntRunnable() {
			public void run(int in) {
				// Tapping a value toggles it in the list. The cast makes remove drop the value
				// rather than the entry at that index. The list is then sorted and rebuilt as
				// bracketed text, so with [0,2] a tap on 1 gives "[0][1][2]". An empty list gives
				// "", which getTargetSexText shows as everyone.
				if (sexSelections.contains(in)) {
					sexSelections.remove((Integer) in);
				} else {
					sexSelections.add(in);
				}
				Collections.sort(sexSelections);
				sexSelector.setSelection(sexSelections);
				settings.targetSex = "";
				for (int i = 0; i < sexSelections.size(); i++) {
					settings.targetSex += "[" + sexSelections.get(i) + "]";
				}
				sexLine.setText(settings.getTargetSexText(context));
			}
		}, 14);
		sexSelector.setPadding(Noza.scale(120), Noza.scale(15), Noza.scale(42), Noza.scale(15));
		sexSelector.setSelection(sexSelections);
		sexSelector.setVisibility(View.GONE);
		if (isManager) {
			sexLine = new InputerWithOption(context, R.string.who_can_answer, settings.getTargetSexText(context), null).setSelectOnly().setSingleLine(false);
		} else {
			sexLine = new InputerWithOption(context, R.string.who_can_answer, settings.getTargetSexText(context), new Runnable() {
				public void run() {
					if (sexSelector.getVisibility() == View.GONE) {
						sexSelector.setVisibility(View.VISIBLE);
						sexLine.setButtonResource(new ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed));
					} else {
						sexSelector.setVisibility(View.GONE);
						sexLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
					}
				}
			}).setSelectOnly().setSingleLine(false);
		}
		
		/* maxanswer */

		if (!isManager && question == null) {
			String limit = upLayout.context.getString(R.string.hint_maxanswer_limit).replace("{max}", String.valueOf(upLayout.user.profile.getMaxAnswer())).replace("{min}", String.valueOf(10));
			maxLine = new InputerWithOption(context, R.string.maxanswer, String.valueOf(settings.maxAnswer), null).setInputType(InputType.TYPE_CLASS_NUMBER).setHelp(limit);
		} else {
			maxLine = new InputerWithOption(context, R.string.maxanswer, String.valueOf(settings.maxAnswer), null).setSelectOnly();
		}

		// Advanced section order: max answers, spacer, who-can-answer row, its selector, spacer.
		advance = new LinearLayout(context);
		advance.setBackgroundColor(Color.TRANSPARENT);
		advance.setOrientation(LinearLayout.VERTICAL);
		advance.addView(maxLine, params);
		advance.addView(new Blank(context, Noza.scale(20)));
		advance.addView(sexLine, params);
		advance.addView(sexSelector, params);
		advance.addView(new Blank(context, Noza.scale(20)));
		advance.setVisibility(View.GONE);

		// Main order is column, category, scope, then the advance header and the collapsible
		// advanced section.
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setPadding(Noza.scale(30), Noza.scale(40), Noza.scale(30), Noza.scale(40));
		frame.content.addView(columnLine, params);
		frame.content.addView(columnSelector, params);
		frame.content.addView(categoryLine, params);
		frame.content.addView(categorySelector, params);
		frame.content.addView(scopeLine, params);
		frame.content.addView(scopeSelector, params);
		frame.content.addView(new AdvanceTitle(), params);
		frame.content.addView(advance, params);

		setSubmit(new Runnable() {
			public void run() {
				// Text that is not a number parses to 0. Non-managers must stay within 10 up to
				// the profile maximum, both ends inclusive; with a maximum of 200, entering 250
				// shows the error ending in 200 and leaves the dialog open.
				settings.maxAnswer = Utilities.getInt(maxLine.getText(), 0);
				if (!isManager) {
					if (settings.maxAnswer > upLayout.user.profile.getMaxAnswer()) {
						Alert.alert(context, context.getString(R.string.hint_maxanswer_error_max) + upLayout.user.profile.getMaxAnswer());
						return;
					}
					if (settings.maxAnswer < 10) {
						Alert.alert(context, context.getString(R.string.hint_maxanswer_error_min) + 10);
						return;
					}
				}
				// The dialog is dismissed before the callback runs, so the callback sees the final
				// settings with the dialog already closed.
				dismiss();
				onQuestionSet.run(settings);
			}
		});

		// Records a Umeng analytics event each time the dialog is built.
		MobclickAgent.onEvent(this.getContext(), "dialog_question_settings");
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		});

		// Only column authors (profile value 2) may move the question into one of their columns
		if ((!isManager || question == null || upLayout.user.id.equals(question.userId)) && upLayout.user.profile.column_author == 2) {
			// A null or empty result leaves the column row as it was. Otherwise the options are
			// the "not in column" label followed by the name of every column that has both an id
			// and a name.
			Column.retrieveMyColumn(upLayout, new OnColumnsReady() {
				public void run(ArrayList<Column> rtn) {
					columns = rtn;
					if (columns == null || columns.size() == 0) {
						return;
					}
					final ArrayList<String> array = new ArrayList<String>(); 
					array.add(context.getString(R.string.notincolumn));
					for (int i=0; i<columns.size(); i++) {
						Column c = columns.get(i);
						if (c.id != null && c.name != null) {
							array.add(c.name);
						}
					}
					columnSelector.setOptions(array, new StringRunnable() {
						public void run(String name) {
							// Choosing "not in column" clears both id and name.
							if (name.equals(context.getString(R.string.notincolumn))) {
								settings.columnId = "";
								settings.columnName = "";
							} else {
								// Names are matched ignoring case and the first match wins, so two
								// columns with the same name always resolve to the earlier one.
								for (int i=0; i<columns.size(); i++) {
									Column c = columns.get(i);
									if (c.id != null && c.name != null && c.name.equalsIgnoreCase(name)) {
										settings.columnId = c.id;
										settings.columnName = c.name;
										break;
									}
								}
							}
							columnLine.setText(settings.getColumnText(context));
							columnSelector.setVisibility(View.GONE);
							columnLine.setButtonResource(new ButtonResource(R.drawable.button_bottom, R.drawable.button_bottom_pressed));
						}
					});
					// Preselects the current column, or the "not in column" label when the name is
					// blank, and then shows the row.
					columnSelector.setSelection(settings.getColumnText(context));
					columnLine.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Plain holder for the editable values. Defaults are 100 answers, public scope, all eight
	 * target values and no column.
	 */
	public static class QuestionSettings {
		public int maxAnswer = 100;
		public String category = "";
		public int onlyFriend = 0;
		/**
		 * Bracketed list of integers from 0 to 7, for example "[1][3]".
		 */
		public String targetSex = "[0][1][2][3][4][5][6][7]";
		public String columnId = "";
		public String columnName = "";
		public void update(Question question) {
			if (question != null) {
				maxAnswer = question.maxAnswer;
				category = question.category;
				onlyFriend = question.onlyFriend;
				targetSex = question.targetSex;
				columnId = question.columnId;
				columnName = question.columnName;
			}
		}
		public String getColumnText(Context context) {
			// A blank name, including one made only of spaces, shows the "not in column" label.
			return (columnName.trim().length() == 0) ? context.getString(R.string.notincolumn) : columnName;
		}
		public String getFriendText(Context context) {
			return context.getString((onlyFriend == 0) ? R.string.scope_public : R.string.scope_private);
		}
		public String getTargetSexText(Context context) {
			// Empty text or the full set shows the "all" label. Otherwise the outer brackets are
			// stripped, the text is split on "][", entries that are not integers or fall outside 0
			// to 7 are skipped, and the names are joined with commas, so "[1][3]" gives the names
			// for 1 and 3.
			if (targetSex.equals("") || targetSex.equals("[0][1][2][3][4][5][6][7]")) {
				return context.getString(R.string.chemical_sex_all);
			} else {
				String rtn = "";
				String[] arr = targetSex.substring(1, targetSex.length() - 1).split("\\]\\[");
				for (int i=0; i<arr.length; i++) {
					int v = Utilities.getInt(arr[i], -1);
					if (v < 0 || v > 7) continue;
					if (!rtn.equals("")) rtn += ",";
					rtn += Profile.getSexName(context, v);
				}
				return rtn;
			}			
		}
		/**
		 * Uses the same parse as getTargetSexText but returns the integers; null or empty text
		 * gives an empty list.
		 */
		public ArrayList<Integer> getTargetSexList() {
			ArrayList<Integer> rtn = new ArrayList<Integer>();
			if (targetSex == null || targetSex.length() <= 0) return rtn;
			String[] arr = targetSex.substring(1, targetSex.length() - 1).split("\\]\\[");
			for (int i=0; i<arr.length; i++) {
				int v = Utilities.getInt(arr[i], -1);
				if (v < 0 || v > 7) continue;
				rtn.add(v);
			}
			return rtn;
		}
	}
	
	/**
	 * Header made of a splitter labelled "advance" with a one-shot expand button. Pressing it
	 * hides the button and shows the advanced section, and nothing collapses the section again.
	 */
	private class AdvanceTitle extends LinearLayout {
		private final TextButton button;
		public AdvanceTitle() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			button = new TextButton(context, context.getString(R.string.expand), 12, Skin.COLORFUL_TEXT, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
				public void run() {
					button.setVisibility(View.GONE);
					advance.setVisibility(View.VISIBLE);
				}
			});
			button.setPadding(Noza.scale(15), Noza.scale(5), Noza.scale(15), Noza.scale(5));
			addView(new Blank(context, Noza.scale(40)));
			addView(new Splitter(context, R.string.advance, Skin.COLOR_DARK), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, Noza.scale(10)));
			addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, Noza.scale(10)));
		}
	}

}
