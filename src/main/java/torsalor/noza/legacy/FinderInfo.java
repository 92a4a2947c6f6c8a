/*
 * Dialog that collects the fields of a find post: name, self comment, target, allowed sexes and a
 * free message. On OK it copies them into a FindBasicInfo and passes it to the caller's callback.
 * FindBasicInfo takes its defaults from the user and string resources and turns the fields into a
 * post body through a placeholder template. Each field is an InputLine row. Three rows have a pick
 * button: two open menus that write a fixed resource string into the edit, and the sex row uses a
 * selector that stores the choice as a bracketed list in the question settings.
 */
package torsalor.noza.legacy;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.dialog.QuestionSetupDialog;
import torsalor.up.sns.TargetSexSelector;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Custom;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.LineInput;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.ResourceButton;

public class FinderInfo extends UpDialog {
	
	/**
	 * Values of a find post. The constructor fills defaults from the user and resources, and the
	 * dialog's OK button overwrites the public fields.
	 */
	public static class FindBasicInfo {
		public String name = "";
		public String location = "";
		public String selfComment = "";
		public String target = "";
		public String message = "";
		private final User user;
		public QuestionSetupDialog.QuestionSettings settings;
		
		public FindBasicInfo(final User user) {
			this.user = user;
			name = user.profile.username;
			// A null username becomes empty because String.replace in toString throws
			// NullPointerException on a null replacement.
			if (name==null) name = "";
			location = user.getDefaultNickname();
			selfComment = user.context.getString(R.string.chemical_find_comment_good);
			target = user.context.getString(R.string.chemical_find_target_knowme);
			message = user.context.getString(R.string.chemical_find_add_content_message);
			settings = new QuestionSetupDialog.QuestionSettings();
			// The category is set to the same find title string that
			// FinderDetailItemBody.getIndexBitmap compares against.
			settings.category = user.context.getString(R.string.chemical_title_find);
		}
		
		/**
		 * Replaces every occurrence of each placeholder in the template, then appends a blank line
		 * and the message. For example, the template "{name} in {location}" with name "A" and
		 * location "B" gives "A in B\n\n" followed by the message.
		 */
		public String toString() {
			String rtn = user.context.getString(R.string.chemical_find_add_content_default);
			rtn = rtn.replace("{location}", location);
			rtn = rtn.replace("{name}", name);
			rtn = rtn.replace("{selfComment}", selfComment);
			rtn = rtn.replace("{target}", target);
			return rtn + "\n\n" + message;
		}
		
		/**
		 * Fills the {sex} placeholder with the user's sex name and {target} with the current
		 * target.
		 */
		public String getTitle() {
			return user.context.getString(R.string.chemical_find_add_title).replace("{sex}", Profile.getSexName(user.context, user.sex)).replace("{target}", target);
		}
		
	}
	
	/**
	 * Callback that receives the filled info after the dialog has been dismissed.
	 */
	public static abstract class OnFindBasicInfoReady {
		public abstract void run(final FindBasicInfo info);
	}

	final FindBasicInfo info;
	final InputLine targetSexInput;
	final InputLine nameInput;
	final InputLine selfCommentInput;
	final InputLine targetInput;
	final InputLine message;
	
	public FinderInfo(final NozaLayout upLayout, final OnFindBasicInfoReady onFinish) {
		super(upLayout,true);
		frame.title.setText(R.string.chemical_title_find);
		
		final BorderText textHelp = new BorderText(context);
		textHelp.setText(R.string.chemical_find_help);
		
		final ResourceButton.ButtonResource res = new ResourceButton.ButtonResource(R.drawable.button_query,R.drawable.button_query_pressed);
		
		info = new FindBasicInfo(upLayout.user);
		targetSexInput = new InputLine(context, R.string.who_can_join, InputType.TYPE_CLASS_TEXT, R.string.who_can_join, info.settings.getTargetSexText(context), res,new Runnable() {
			public void run() {
				selectTarget();
			}
		});
		// The edit is disabled, so the text can change only through selectTarget.
		targetSexInput.edit.setEnabled(false);

		nameInput = new InputLine(context, R.string.chemical_find_name, InputType.TYPE_CLASS_TEXT, R.string.chemical_find_name, info.name, null, null);
		// Each menu entry hides the open menu before writing its fixed string into the edit.
		selfCommentInput = new InputLine(context, R.string.chemical_find_look, InputType.TYPE_CLASS_TEXT, R.string.chemical_find_look, info.selfComment, res, new Runnable() {
			public void run() {
				final MenuList menu = new MenuList(context);
				menu.addLine(R.string.chemical_find_comment_prefect, new Runnable() {
					public void run() {
						Custom.hide(context);
						selfCommentInput.edit.setText(R.string.chemical_find_comment_prefect);
					}
				});
				menu.addLine(R.string.chemical_find_comment_good, new Runnable() {
					public void run() {
						Custom.hide(context);
						selfCommentInput.edit.setText(R.string.chemical_find_comment_good);
					}
				});
				menu.addLine(R.string.chemical_find_comment_average, new Runnable() {
					public void run() {
						Custom.hide(context);
						selfCommentInput.edit.setText(R.string.chemical_find_comment_average);
					}
				});
				Custom.show(menu);
			}
		});
		
		targetInput = new InputLine(context, R.string.chemical_find_target, InputType.TYPE_CLASS_TEXT, R.string.chemical_find_target, info.target, res, new Runnable() {
			public void run() {
				final MenuList menu = new MenuList(context);
				menu.addLine(R.string.chemical_find_target_friend, new Runnable() {
					public void run() {
						Custom.hide(context);
						targetInput.edit.setText(R.string.chemical_find_target_friend);
					}
				});
				menu.addLine(R.string.chemical_find_target_knowme, new Runnable() {
					public void run() {
						Custom.hide(context);
						targetInput.edit.setText(R.string.chemical_find_target_knowme);
					}
				});
				menu.addLine(R.string.chemical_find_target_lover, new Runnable() {
					public void run() {
						Custom.hide(context);
						targetInput.edit.setText(R.string.chemical_find_target_lover);
					}
				});
				menu.addLine(R.string.chemical_find_target_marriage, new Runnable() {
					public void run() {
						Custom.hide(context);
						targetInput.edit.setText(R.string.chemical_find_target_marriage);
					}
				});
				Custom.show(menu);
			}
		});

		message = new InputLine(context, R.string.chemical_find_message, InputType.TYPE_CLASS_TEXT, R.string.chemical_find_message, info.message, null, null);
		// The message is the only multi-line field.
		message.edit.setSingleLine(false);
		
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final int padding = Noza.scale(20f);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(textHelp, param);
		frame.content.addView(new Blank(context,padding));
		frame.content.addView(nameInput,param);
		frame.content.addView(selfCommentInput,param);
		frame.content.addView(targetInput,param);
		frame.content.addView(targetSexInput,param);
		frame.content.addView(new Blank(context,padding));
		frame.content.addView(message,param);
		
		frame.buttons.setBackgroundColor(Skin.BG_PRESSED);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(new Blank(context,Noza.scale(10f)));
		// Blank trimmed inputs fall back to defaults: name to the profile username, target to the
		// know-me string and comment to the good string. The message has no fallback and may end
		// up empty.
		frame.buttons.addView(new ResourceButton(context,new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed),new Runnable() {
			public void run() {
				String strName = nameInput.edit.getText().toString().trim();
				if (strName.length()==0) strName = upLayout.user.profile.username;
				String strTarget = targetInput.edit.getText().toString().trim();
				if (strTarget.length()==0) strTarget = context.getString(R.string.chemical_find_target_knowme);
				String strSelfComment = selfCommentInput.edit.getText().toString().trim();
				if (strSelfComment.length()==0) strSelfComment = context.getString(R.string.chemical_find_comment_good);
				
				info.name = strName;
				// Catches a null or blank username left over from the fallback above and replaces
				// it with the name-null string.
				if (info.name==null || info.name.trim().equals("")) info.name = context.getString(R.string.chemical_find_name_null);
				// The location is not editable in this dialog; it is read again from the user
				// here.
				info.location = upLayout.user.getDefaultNickname();
				info.target = strTarget;
				info.selfComment = strSelfComment;
				info.message = message.edit.getText().toString().trim();
				
				// The dialog is dismissed before the callback runs, so the callback can open
				// another dialog.
				dismiss();
				if (onFinish!=null) onFinish.run(info);
			}
		}), new LinearLayout.LayoutParams(Noza.scale(160f),Noza.scale(60f)));
		frame.buttons.addView(new Blank(context,Noza.scale(10f)));
	}
	
	/**
	 * The chosen sexes are sorted and joined as bracketed numbers, so a choice of 2 and 1 is
	 * stored as "[1][2]", and an empty choice stores "". The row text is then rebuilt from the
	 * settings.
	 */
	private void selectTarget() {
		new TargetSexSelector(upLayout,info.settings.getTargetSexList(),new Storage.IntListRunnable() {
			public void run(final ArrayList<Integer> sexes) {
				Collections.sort(sexes);
				info.settings.targetSex = "";
				for (int i=0;i<sexes.size();i++) info.settings.targetSex += "[" + sexes.get(i) + "]";
				targetSexInput.edit.setText(info.settings.getTargetSexText(context));
			}
		});
	}
	
	
	/**
	 * Horizontal row with a fixed-width coloured title, a spacer, a weighted edit and an optional
	 * square pick button.
	 */
	public static class InputLine extends LinearLayout {
		public ResourceButton pick;
		public final LineInput edit;
		private final TextView title;
		
		public InputLine(final Context context, final int titleText, final int inputType, final int hintText, final String defaultValue, final ResourceButton.ButtonResource pickRes, final Runnable pickRunnable) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.BOTTOM);
			final int padding = Noza.scale(5f);
			this.setPadding(padding, padding, padding, padding);
			
			title = new TextView(context);
			title.setTextSize(14f);
			title.setTextColor(Color.WHITE);
			title.setBackgroundColor(Skin.COLORFUL);
			title.setPadding(padding, padding, padding, padding);
			title.setGravity(Gravity.CENTER);
			title.setText(titleText);
			
			edit = new LineInput(context);
			edit.setSingleLine(true);
			edit.setTextSize(15f);
			edit.setInputType(inputType);
			edit.setHintTextColor(Skin.COLOR_DARK);
			edit.setHint(hintText);
			edit.setSelectAllOnFocus(false);
			// A null or blank default is not written, so the hint stays visible.
			if (defaultValue!=null && defaultValue.trim().length()>0) {
				edit.setText(defaultValue);
			}
			
			this.addView(title,new LinearLayout.LayoutParams(Noza.scale(120f),LinearLayout.LayoutParams.WRAP_CONTENT));
			this.addView(new Blank(context,Noza.scale(10f),10,0));
			// Weight 1 lets the edit take all width left after the title, the spacers and the
			// button.
			this.addView(edit,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
			
			// The pick button and its spacer are added only when a button resource is given;
			// otherwise pick stays null.
			if (pickRes!=null) {
				pick = new ResourceButton(context,pickRes,pickRunnable);
				this.addView(new Blank(context,Noza.scale(10f),10,0));
				this.addView(pick,Noza.scale(42f),Noza.scale(42f));
			}
		}
		
	}
	
}
