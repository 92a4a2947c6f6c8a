/*
 * Builds the dialog for writing a mixed-content question: a hidden-by-default title line, a
 * MixList editor for the body, and an option inputer, all stacked inside the dialog frame.
 * Confirming checks the options and a 20-character minimum body, uploads the MixList media, then
 * hands title, text, attachment, options and XML to SetupDialog and opens ModeDialog.openMy when
 * that finishes. The title-bar menu saves a draft or opens one through DraftDialog. Closing asks
 * to save a draft only when needSave finds edits. A draft passed as preload is loaded 150 ms after
 * construction, and the content area stays invisible until then.
 */
package torsalor.noza.question.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.layout.InputerOfContent;
import torsalor.noza.question.layout.InputerOfOption;
import torsalor.up.media.mix.MixList;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.Skin;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.TextButton;

public class AddMixDialog extends UpDialog {
	
	private final InputerOfContent.ContentInputLine title;
	private final TextButton showTitle;
	private final InputerOfContent.HintLine contentTitleLine;
	private final MixList mixList;
	private final InputerOfOption options;
	
	public AddMixDialog(final NozaLayout upLayout) { this(upLayout, null); }
	
	public AddMixDialog(final NozaLayout upLayout, final QuestionBody preload) {
		super(upLayout, false);
		this.frame.title.setText(
				this.context.getString(R.string.question_add) + "--" +
						this.context.getString(R.string.mixcontent)
		);
		
		// The menu is built fresh on each tap, so both commands capture upLayout and this dialog
		// at that moment.
		this.frame.titleLayout.setMenu(new Runnable(){
			public void run() {
				final ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_saveas,
						AddMixDialog.this.context.getString(R.string.save_draft), 
						new Runnable() {
					public void run() {
						// Passing null makes save toast success instead of running a callback, so
						// the dialog stays open after a manual draft save.
						AddMixDialog.this.save(null);
					}
				}));
					commands.add(new Dropdown.Command(R.drawable.web_favorite_page,
							AddMixDialog.this.context.getString(R.string.open_draft), 
							new Runnable() {
						public void run() {
							// Choosing a draft closes this dialog first, then reopens the chosen
							// body through DraftDialog.openDraft, which replaces the current
							// editor rather than merging into it.
							new DraftDialog(upLayout, new QuestionBody.BodyRunnable(){
								public void run(QuestionBody body) {
									AddMixDialog.this.dismiss();
									DraftDialog.openDraft(upLayout, body);
								}
							});
						}
					}));
				// The dropdown receives the title bar's current height, which is only meaningful
				// once the frame has been laid out.
				new Dropdown(upLayout, commands, AddMixDialog.this.frame.titleLayout.getHeight());
			}
		});
		
		final LinearLayout titleLayout = new LinearLayout(this.context);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		titleLayout.setBackgroundColor(Color.TRANSPARENT);
		this.title = new InputerOfContent.ContentInputLine(this.context, R.string.title, R.string.question_title_hint);
		this.title.setVisibility(View.GONE);
		// Tapping the button reveals the title input, focuses it, asks for the soft keyboard and
		// hides the button itself, so the title line cannot be collapsed again from here.
		this.showTitle = new TextButton(this.context, this.context.getString(R.string.show_title), 12, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable(){
			public void run() {
				AddMixDialog.this.title.setVisibility(View.VISIBLE);
				AddMixDialog.this.title.input.requestFocus();
				final InputMethodManager imm = (InputMethodManager) AddMixDialog.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(AddMixDialog.this.title.input, InputMethodManager.HIDE_IMPLICIT_ONLY);
				AddMixDialog.this.showTitle.setVisibility(View.GONE);
			}
		});
		this.showTitle.setPadding(Noza.scale(20), Noza.scale(5), Noza.scale(20), Noza.scale(5));
		this.contentTitleLine = new InputerOfContent.HintLine(this.context, R.string.content, this.showTitle);
		titleLayout.addView(this.title);
		titleLayout.addView(new Line(this.context));
		titleLayout.addView(this.contentTitleLine);
		titleLayout.addView(new Line(this.context));
		
		// Options come from the draft when one is given; otherwise InputerOfOption starts from its
		// own defaults.
		this.options = new InputerOfOption(upLayout, (preload == null) ? null : preload.options);
		final LinearLayout optionLayout = new LinearLayout(this.context);
		optionLayout.setOrientation(LinearLayout.VERTICAL);
		optionLayout.setBackgroundColor(Color.TRANSPARENT);
		optionLayout.addView(new Line(this.context));
		optionLayout.addView(new InputerOfContent.HintLine(this.context, R.string.option, null));
		optionLayout.addView(new Line(this.context));
		optionLayout.addView(this.options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		this.mixList = new MixList(upLayout, titleLayout, optionLayout, true);
		this.mixList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(
					AbsListView view, 
					int firstVisibleItem, 
					int visibleItemCount, 
					int totalItemCount) {
				// The go-top button appears once the first visible row index exceeds 1, e.g. at 2,
				// and jumping back sets the selection to row 0.
				if (firstVisibleItem > 1) {
					AddMixDialog.this.frame.surprise.showGoTop(
							new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), 
							new Runnable(){ public void run() { AddMixDialog.this.mixList.setSelection(0); } });
				} else {
					AddMixDialog.this.frame.surprise.hideGoTop();
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});
		this.frame.content.addView(this.mixList);
		
		setOk(new Runnable(){
			public void run() {
				// A null option list stops the OK action silently, with no alert raised here.
				final ArrayList<String> optionList = AddMixDialog.this.options.getOptions();
				if (optionList == null) return;
				final String content = AddMixDialog.this.mixList.getText();
				// Length is measured after trimming, so 19 visible characters padded with spaces
				// are rejected while 20 pass.
				if (content.trim().length() < 20) {
					Alert.alert(AddMixDialog.this.context, R.string.hint_content_mix_20);
					return;
				}
				// The text is read before upload, but attachment and XML are read inside the
				// callback, so they reflect the state after MixList.upload completes.
				AddMixDialog.this.mixList.upload(new Runnable() {
					public void run() {
						SetupDialog.setupAndUpload(upLayout,
								AddMixDialog.this.title.input.getText().toString().trim(),
								content,
								AddMixDialog.this.mixList.getAttachment(), 
								optionList, 
								AddMixDialog.this.mixList.getXML(),
								new Question.QuestionRunnable(){ public void run(Question rtnQuestion) {
									AddMixDialog.this.dismiss();
									ModeDialog.openMy(upLayout);
								} });
					}
				});
			}
		});
		// Closing goes through this check: with no edits it dismisses directly; otherwise the user
		// chooses between saving a draft first or discarding.
		setDismissRunnable(new Runnable(){
			public void run() {
				if (AddMixDialog.this.needSave()) {
					Confirm.confirm(AddMixDialog.this.context, 
							AddMixDialog.this.context.getString(R.string.save_draft_ask), 
							AddMixDialog.this.context.getString(R.string.save), 
							new Runnable() {
						public void run() {
							// Dismissal runs only if save succeeds; a failed or aborted save
							// leaves the dialog open.
							AddMixDialog.this.save(new Runnable(){ public void run() { AddMixDialog.this.dismiss(); }});
						}
					}, 
							AddMixDialog.this.context.getString(R.string.notsave), 
							new Runnable() {
						public void run() {
							AddMixDialog.this.dismiss();
						}
					}, true);
				} else {
					AddMixDialog.this.dismiss();
				}
			}
		});
		MobclickAgent.onEvent(getContext(), "dialog_question_add_mix");
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { }
		});
		// The content is hidden so the preload step can fill it after the 150 ms delay before
		// anything is drawn.
		this.frame.content.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					if (preload != null) {
						if ((preload.title != null) && (preload.title.length() > 0)) {
							AddMixDialog.this.title.setVisibility(View.VISIBLE);
							AddMixDialog.this.title.input.setText(preload.title);
							AddMixDialog.this.showTitle.setVisibility(View.GONE);
						}
						AddMixDialog.this.mixList.set(preload.xml);
					}
				} catch (Exception e) { Alert.toast(upLayout.context, "QuestionAddMixDialog.preload:" + e.getLocalizedMessage()); }
				AddMixDialog.this.frame.content.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
	
	/**
	 * Any non-blank title, non-empty MixList XML, or more than three options counts as an edit,
	 * e.g. four options alone triggers the save prompt.
	 */
	private boolean needSave() {
		return (this.title.input.getText().toString().trim().length() > 0)
		|| (this.mixList.getXML().length() > 0)
		|| (this.options.getOptionSize() > 3);
	}
	/**
	 * Assembles a QuestionBody from the current inputs, replacing null text fields with empty
	 * strings, and stores it through saveDraft for the current user. Both Error and Exception are
	 * caught and shown as a toast, so a failed save never propagates to the caller.
	 */
	private void save(final Runnable onSave) {
		try {
			final QuestionBody body = new QuestionBody();
			body.title = this.title.input.getText().toString().trim();
			if (body.title == null) body.title = "";
			body.content = this.mixList.getText();
			if (body.content == null) body.content = "";
			body.options = this.options.getOptions();
			// Null options abort the save without a toast and without running onSave.
			if (body.options == null) return;
			body.xml = this.mixList.getXML();
			if (body.xml == null) body.xml = "";
			final boolean success = body.saveDraft(this.upLayout.user);
			if (success) {
				if (onSave != null) onSave.run();
				else Alert.toast(this.context, R.string.file_save_succeed);
			}
		} catch (java.lang.Error e) { Alert.toast(this.context, e.getLocalizedMessage());
		} catch (Exception e) { Alert.toast(this.context, e.getLocalizedMessage()); }
	}
	
}
