/*
 * Builds and shows, all from its constructor, a panel dialog for editing a question's category,
 * answer cap, answer scope and allowed sexes. A QuestionSettings instance holds the working
 * values. It starts from defaults, takes the life category, and then copies from the given
 * question if there is one. Each tappable row edits those settings and calls refresh, which
 * rewrites all four value texts. Whether a row can be tapped depends on isManager and on whether a
 * question was passed. Confirming checks the answer-count bounds for non-managers, dismisses, then
 * hands the settings to the callback; cancelling only dismisses.
 */
package torsalor.noza.question.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.up.sns.TargetSexSelector;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;

public class QuestionSetupDialog extends Dialog {
	
	private final Context context;
	
	private final MenuList.MenuListLine categoryLine;
	private final MenuList.MenuListLine maxLine;
	private final MenuList.MenuListLine friendLine;
	private final MenuList.MenuListLine sexLine;
	
	/**
	 * Mutable holder of the edited values; the dialog's handlers write its public fields directly
	 * and the same instance is passed to onQuestionSet on confirm.
	 */
	public static class QuestionSettings {
		public int maxAnswer = 100;
		public String category = "";
		public int onlyFriend = 0;
		// Allowed sexes, each written as "[n]" with n in 0..7
		public String targetSex = "[0][1][2][3][4][5][6][7]";
		/**
		 * Copies all four fields from q; a null q leaves the current values untouched.
		 */
		public void update(Question q) {
			if (null != q) {
				maxAnswer = q.maxAnswer;
				category = q.category;
				onlyFriend = q.onlyFriend;
				targetSex = q.targetSex;
			}
		}
		public String getFriendText(Context context) {
			return context.getString((onlyFriend == 0) ? R.string.scope_public : R.string.scope_private);
		}
		public String getTargetSexText(Context context) {
			// Both an empty string and the full set of eight show the single "all" text rather
			// than a list of names.
			if ((targetSex.equals("")) || (targetSex.equals("[0][1][2][3][4][5][6][7]"))) return context.getString(R.string.chemical_sex_all);
			String result = "";
			// Drops the first and last character and splits on "][", so "[1][3]" becomes "1][3"
			// and then {"1","3"}, giving two names joined by a comma; entries that fail to parse
			// or fall outside 0..7 are skipped.
			String[] targetSexArray = targetSex.substring(1, targetSex.length() - 1).split("\\]\\[");
			for (int i = 0; i < targetSexArray.length; i++) {
				int sex = Utilities.getInt(targetSexArray[i], -1);
				if (sex < 0 || sex > 7) continue;
				if (!result.equals("")) result += ",";
				result += Profile.getSexName(context, sex);
			}
			return result;
		}
		public ArrayList<Integer> getTargetSexList() {
			ArrayList<Integer> result = new ArrayList<Integer>();
			// An empty or null string gives an empty list here, even though getTargetSexText shows
			// an empty string as "all".
			if ((null == targetSex) || (targetSex.length() <= 0)) return result;
			String[] targetSexArray = targetSex.substring(1, targetSex.length() - 1).split("\\]\\[");
			for (int i = 0; i < targetSexArray.length; i++) {
				int sex = Utilities.getInt(targetSexArray[i], -1);
				if (sex < 0 || sex > 7) continue;
				result.add(sex);
			}
			return result;
		}
	}
	private final QuestionSettings settings;
	
	@SuppressWarnings("deprecation")
	public QuestionSetupDialog(final NozaLayout upLayout, final boolean isManager, final Question q, final QuestionUtil.OnQuestionSet onQuestionSet) {
		super(upLayout.context, android.R.style.Theme_Panel);
		this.context = upLayout.context;
		
		settings = new QuestionSettings();
		// Set before update so that a passed question's category replaces this default.
		settings.category = context.getString(R.string.category_life);
		settings.update(q);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A fixed title width makes the value columns of all four rows line up.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(Noza.scale(120), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// When the category can't be changed, the row is built without an arrow or tap action, so
		// it only displays the value.
		if (canChangeCategory(isManager, q)) {
			categoryLine = new MenuList.MenuListLine(context, context.getString(R.string.category), "", R.drawable.next, new Runnable() {
				public void run() {
					MenuList menu = new MenuList(context);
					menu.addLine(R.string.category_work, new Runnable() {
						public void run() {
							// Hides the open menu before applying the choice and refreshing the
							// row text.
							Custom.hide(context);
							settings.category = context.getString(R.string.category_work);
							refresh();
						}
					});
					menu.addLine(R.string.category_life, new Runnable() {
						public void run() {
							Custom.hide(context);
							settings.category = context.getString(R.string.category_life);
							refresh();
						}
					});
					menu.addLine(R.string.category_rumor, new Runnable() {
						public void run() {
							Custom.hide(context);
							settings.category = context.getString(R.string.category_rumor);
							refresh();
						}
					});
					Custom.show(menu);
				}
			});
		} else {
			categoryLine = new MenuList.MenuListLine(context, context.getString(R.string.category), "");
		}
		categoryLine.titleView.setLayoutParams(titleParams);
		
		// Managers get read-only scope and sex rows.
		if (isManager) {
			friendLine = new MenuList.MenuListLine(context, context.getString(R.string.is_public), "");
		} else {
			friendLine = new MenuList.MenuListLine(context, context.getString(R.string.is_public), "", R.drawable.next, new Runnable() {
				public void run() {
					// Toggles between 0 and -1; any other nonzero value also becomes 0.
					settings.onlyFriend = (settings.onlyFriend == 0) ? -1 : 0;
					refresh();
				}
			});
		}
		friendLine.titleView.setLayoutParams(titleParams);
		
		if (isManager) {
			sexLine = new MenuList.MenuListLine(context, context.getString(R.string.who_can_answer), "");
		} else {
			sexLine = new MenuList.MenuListLine(context, context.getString(R.string.who_can_answer), "", R.drawable.next, new Runnable() {
				public void run() {
					new TargetSexSelector(upLayout, settings.getTargetSexList(), new Storage.IntListRunnable() {
						public void run(ArrayList<Integer> sexs){
							// Sorting keeps the stored string in ascending order, so picking 3
							// then 1 stores "[1][3]"; an empty selection stores "", which then
							// displays as "all".
							Collections.sort(sexs);
							settings.targetSex = "";
							for (int i = 0; i < sexs.size(); i++) settings.targetSex += "[" + sexs.get(i) + "]";
							refresh();
						}
					});
				}
			});
		}
		sexLine.titleView.setLayoutParams(titleParams);
		// The answer cap can be edited only by a non-manager creating a new question (q is null).
		if ((!isManager) && (null == q)) {
			maxLine = new MenuList.MenuListLine(context, context.getString(R.string.answer_number), "", R.drawable.next, new Runnable() {
				public void run() {
					// The hint shows the range from 10 to the profile's current maximum.
					final String limit = upLayout.context.getString(R.string.hint_maxanswer_limit)
							.replace("{max}", String.valueOf(upLayout.user.profile.getMaxAnswer()))
							.replace("{min}", String.valueOf(10));
					new Prompt(upLayout.context, upLayout.context.getString(R.string.hint_maxanswer_pre) + limit,
							String.valueOf(settings.maxAnswer), 2, true, false, new Storage.StringRunnable() {
						public void run(String value) {
							// Unparseable input falls back to the current value. Out-of-range
							// input shows the limit and keeps the old value; with a profile
							// maximum of 200, entering 5 is rejected and 150 is accepted.
							int maxAnswer = Utilities.getInt(value, settings.maxAnswer);
							if (maxAnswer > upLayout.user.profile.getMaxAnswer()|| (maxAnswer < 10)) {
								Alert.alert(context, limit);
							} else {
								settings.maxAnswer = maxAnswer;
								refresh();
							}
						}
					});
				}
			});
		} else {
			maxLine = new MenuList.MenuListLine(context, context.getString(R.string.answer_number), "");
		}
		maxLine.titleView.setLayoutParams(titleParams);
		
		LinearLayout body = new LinearLayout(context);
		body.setBackgroundColor(Color.TRANSPARENT);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setGravity(Gravity.CENTER);
		int padding = Noza.scale(20);
		body.setPadding(padding, padding, padding, padding);

		body.addView(categoryLine, params);
		body.addView(new Line(context));
		body.addView(maxLine, params);
		body.addView(new Line(context));
		body.addView(sexLine, params);
		body.addView(new Line(context));
		body.addView(friendLine, params);

		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Skin.TITLE_BG);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(params);
		layout.addView(new Prompt.Header(context, context.getString(R.string.question_settings)), params);
		layout.addView(body, params);
		layout.addView(new Prompt.YesNo(context, new Runnable() {
			public void run() {
				// The bounds are checked again on confirm because the starting value (the default
				// 100 or the question's value) never passed the prompt. With a profile maximum of
				// 50, the default 100 triggers the alert and the dialog stays open.
				if (!isManager) {
					if (settings.maxAnswer > upLayout.user.profile.getMaxAnswer()) {
						Alert.alert(context, context.getString(R.string.hint_maxanswer_error_max) + upLayout.user.profile.getMaxAnswer());
						return;
					} else if (settings.maxAnswer < 10) {
						Alert.alert(context, context.getString(R.string.hint_maxanswer_error_min) + 10);
						return;
					}
				}
				// The dialog is dismissed before the callback receives the settings.
				dismiss();
				onQuestionSet.run(settings);
			}
		}, new Runnable() {
			public void run() {
				dismiss();
			}
		}, true), params);
		
		Window window = getWindow();
		// Android requires requestFeature to be called before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		// The window is shown before its attributes are changed; its width is the layout's width
		// minus 120 scaled units.
		this.show();
		
		WindowManager.LayoutParams attrs = window.getAttributes(); 
		attrs.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attrs.windowAnimations = android.R.style.Animation_Dialog;
		attrs.alpha = 1.0f;
		attrs.gravity = Gravity.CENTER;
		attrs.width = upLayout.getWidth() - Noza.scale(120);
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attrs);
		
		// Fills the value views for the first time; until this call the rows were created with
		// empty values.
		refresh();
		
		MobclickAgent.onEvent(getContext(), "dialog_question_settings");
		setOnDismissListener(new OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
	}
	
	/**
	 * A new question always allows a category change. An existing one with no options never does,
	 * not even for managers. Otherwise managers may change it, and other users only when the
	 * question is disabled or its scope is nonzero.
	 */
	private boolean canChangeCategory(boolean isManager, Question q) {
		if (null == q) return true;
		if (q.optionTotal == 0) return false;
		if (isManager) return true;
		return (q.disabled != 0 || q.onlyFriend != 0);
	}
	
	/**
	 * Rewrites every row from settings, so each handler needs only to change a field and call
	 * this.
	 */
	private void refresh() {
		categoryLine.valueView.setText(settings.category);
		maxLine.valueView.setText(String.valueOf(settings.maxAnswer));
		friendLine.valueView.setText(settings.getFriendText(context));
		sexLine.valueView.setText(settings.getTargetSexText(context));
	}
}
