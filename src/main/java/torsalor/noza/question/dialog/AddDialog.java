/*
 * Composes a new question from a title, body text, attachments and a list of options, optionally
 * prefilled from a QuestionBody. OK checks both inputers and passes the values to
 * SetupDialog.setupAndUpload. On success it closes this dialog and opens the user's own questions.
 * The title menu saves or opens drafts. Closing the dialog asks whether to save a draft when
 * needSave detects input, and save builds the QuestionBody that is written as the draft.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionBody;
import torsalor.noza.question.layout.InputerOfContent;
import torsalor.noza.question.layout.InputerOfOption;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Dropdown;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Line;

public class AddDialog extends UpDialog {
	
	private final InputerOfContent contentInputer;
	private final InputerOfOption options;
	
	public AddDialog(final NozaLayout upLayout) {
		this(upLayout, null);
	}
	
	public AddDialog(final NozaLayout upLayout, QuestionBody preload) {
		super(upLayout, true);
		
		frame.title.setText(R.string.question_add);
		// The dropdown is built on every menu tap and positioned by the title bar height.
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
				commands.add(new Dropdown.Command(R.drawable.web_saveas, context.getString(R.string.save_draft), new Runnable() {
					@Override
					public void run() {
						save(null);
					}
				}));
				commands.add(new Dropdown.Command(R.drawable.web_favorite_page, context.getString(R.string.open_draft), new Runnable() {
					@Override
					public void run() {
						new DraftDialog(upLayout, new QuestionBody.BodyRunnable() {
							@Override
							public void run(QuestionBody body) {
								// Opening a draft closes this dialog and reopens the draft through
								// DraftDialog.openDraft rather than loading it here.
								AddDialog.this.dismiss();
								DraftDialog.openDraft(upLayout, body);
							}
						});
					}
				}));
				new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
			}
		});
		
		contentInputer = new InputerOfContent(upLayout);
		// Preloaded options go to the option inputer here; the preloaded content is applied later
		// by contentInputer.set.
		options = new InputerOfOption(upLayout, preload == null ? null : preload.options);
		
		frame.content.setOrientation(LinearLayout.VERTICAL);
		
		frame.content.addView(contentInputer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new InputerOfContent.HintLine(context, R.string.option, null));
		frame.content.addView(new Line(context));
		frame.content.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		this.setOk(new Runnable() {
			@Override
			public void run() {
				// Submission stops when getOptions returns null or the content inputer reports it
				// is not ready.
				final ArrayList<String> optionList = options.getOptions();
				
				if(optionList == null) return;
				if (!contentInputer.isReady()) return;
				// A blank title needs confirmation. If the user accepts, the question uploads with
				// an empty title.
				if (contentInputer.isNullTitle()) {
					Confirm.confirm(context, R.string.question_title_blank_hint, new Runnable() {
						@Override
						public void run() {
							SetupDialog.setupAndUpload(upLayout, 
									"", contentInputer.getContent(), 
									contentInputer.getAttachments(), 
									optionList, null, 
									new Question.QuestionRunnable() {
								@Override
								public void run(Question q) {
									AddDialog.this.dismiss();
									ModeDialog.openMy(upLayout);
								 }
							});
						}
						  
					}, null);					
				} else {
					SetupDialog.setupAndUpload(upLayout, 
							contentInputer.getTitle(), contentInputer.getContent(), 
							contentInputer.getAttachments(), 
							optionList, null, 
							new Question.QuestionRunnable() {
						@Override
						public void run(Question q) {
							AddDialog.this.dismiss();
							ModeDialog.openMy(upLayout);
						} 
					});
				}
			}
		});
		
		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				// Saving passes dismiss as onSave, so the dialog closes only when saveDraft
				// succeeds. "Not save" closes without saving.
				if (needSave()) {
					Confirm.confirm(context, 
							context.getString(R.string.save_draft_ask),
							context.getString(R.string.save), 
					new Runnable() {
						@Override
						public void run() {
							save(new Runnable() {
								@Override
								public void run() {
									dismiss();
								}
							});
						}
					}, 
					context.getString(R.string.notsave), 
					new Runnable() {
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
		
		// Logs an analytics event each time the dialog is constructed.
		MobclickAgent.onEvent(this.getContext(), "dialog_question_add");
		
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		
		contentInputer.set(preload);
		
		// The content starts invisible and appears 150 ms after construction.
		frame.content.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				frame.content.setVisibility(View.VISIBLE);
			}
		}, 150);
	}
	
	/**
	 * Input counts as unsaved if the title or content is non-empty, any attachment exists, or
	 * there are more than 3 options. For example, 3 options with empty fields closes directly,
	 * while 4 options triggers the save prompt.
	 */
	private boolean needSave() {
		if ((contentInputer.getTitle().length() > 0) ||
				(contentInputer.getContent().length() > 0) ||
				((contentInputer.getAttachments() != null) && (contentInputer.getAttachments().size() > 0)) ||
				(options.getOptionSize() > 3)
				) {
			return true;
		} else {
			return false;
		}
	}
	
	private void save(final Runnable onSave) {
		try {
			QuestionBody body = new QuestionBody();
			
			body.title = contentInputer.getTitle();
			// Null title and content are stored as empty strings.
			if (body.title == null) body.title = "";
			
			body.content = contentInputer.getContent();
			if (body.content == null) body.content = "";
			
			ArrayList<String> attachments = contentInputer.getAttachments();
			if (attachments != null) {
				// Attachments are copied into the links array; links stay unset when there are no
				// attachments.
				body.links = new String[attachments.size()];
				for (int i = 0; i < attachments.size(); i++) body.links[i] = attachments.get(i);
			}
			
			body.options = options.getOptions();
			
			// A null option list ends the save without a message.
			if (body.options == null) return;
			
			body.xml = "";
			boolean success = body.saveDraft(upLayout.user);
			// On success, onSave runs if given; otherwise a toast confirms. A false result shows
			// nothing, and thrown errors are toasted.
			if (success) {
				if (onSave != null) onSave.run();
				else Alert.toast(context, R.string.file_save_succeed);
			}
		} catch (Error e) {
			Alert.toast(context, e.getLocalizedMessage());
		} catch (Exception e) {
			Alert.toast(context, e.getLocalizedMessage());
		}
	}
}
