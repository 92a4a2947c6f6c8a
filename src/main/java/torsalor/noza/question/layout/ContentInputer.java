/*
 * Builds the editing form for a question: a title row that starts hidden, a header row whose
 * button reveals that title, a multi-line content area, and a strip of attachment thumbnails with
 * an add button. Attachment paths are kept in attachList. The file picker callback, preloading
 * through set and the delete menu item each change that list and then rebuild the thumbnail table
 * through refreshAttachment, which also hides the table while the list is empty. Callers read the
 * result back with getTitle, getContent and getAttachments, and use isReady and isNullTitle for
 * validation.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.QuestionContent;
import torsalor.noza.question.QuestionUtil;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ImageTable;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.TextButton;
import torsalor.up.standard.layout.VLine;

public class ContentInputer extends LinearLayout {
	
	/**
	 * Passed on to FileListeners for thumbnail icons and file popups, and to QuestionUtil when
	 * picking files.
	 */
	private final NozaLayout upLayout;
	private final Context context;
	private final ContentInputLine title;
	private final TextArea content;
	private final ImageTable pics;
	private final ImageButton addPic;
	private final TextButton showTitle;
	private final HintLine contentTitleLine;
	
	/**
	 * Ordered attachment paths that the thumbnail table is rebuilt from; getAttachments hands out
	 * this same list, so changes made through it do not refresh the thumbnails until
	 * refreshAttachment runs.
	 */
	private final ArrayList<String> attachList = new ArrayList<String>();
	
	public ContentInputer(final NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setPadding(0, 0, 0, 0);
		this.setOrientation(LinearLayout.VERTICAL);
		
		// The title stays hidden until the show-title button, setTitle, or set with a non-blank
		// title makes it visible; isNullTitle only reports an empty title while it is visible.
		title = new ContentInputLine(context, R.string.title, R.string.question_title_hint);
		title.setVisibility(View.GONE);
		
		content = new TextArea(context, R.string.hint_content_20);
		content.setMinHeight(Noza.scale(240));
		
		pics = new ImageTable(upLayout.user, Noza.scale(108), Skin.BG);
		pics.setVisibility(View.GONE);
		
		// The default click opens the extra-attachment picker and appends the chosen files through
		// the private addAttachment; setAddPic can replace this click action.
		addPic = new ImageButton(context, R.drawable.chat_image, new Runnable() {
			@Override
			public void run() {
				QuestionUtil.addExtraAttachments(upLayout, new FileManager.OnFilesSelected() {
					@Override
					public void run(ArrayList<String> files) {
						addAttachment(files);
					}
				});
			}
		});
		addPic.setPadding(Noza.scale(12), Noza.scale(10), Noza.scale(12), Noza.scale(10));
		
		LinearLayout picsLayout = new LinearLayout(context);
		picsLayout.setOrientation(LinearLayout.HORIZONTAL);
		picsLayout.setGravity(Gravity.TOP);
		picsLayout.setBackgroundColor(Color.TRANSPARENT);
		picsLayout.addView(pics, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		picsLayout.addView(new Blank(context, LayoutParams.MATCH_PARENT, 10, LinearLayout.VERTICAL));
		picsLayout.addView(addPic, Noza.scale(88), Noza.scale(84));
		
		showTitle = new TextButton(context, context.getString(R.string.show_title), 12, Skin.COLOR, Color.TRANSPARENT, Color.LTGRAY, new Runnable() {
			@Override
			public void run() {
				showTitle();
			}
		});
		showTitle.setPadding(Noza.scale(20), Noza.scale(5), Noza.scale(20), Noza.scale(5));
		contentTitleLine = new HintLine(context, R.string.content, showTitle);
		
		this.addView(title);
		this.addView(new Line(context));
		this.addView(contentTitleLine);
		this.addView(new Line(context));
		this.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(picsLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Replaces the whole list rather than appending, skipping null, whitespace-only and repeated
	 * paths, and uses the caller's three getters instead of the ones refreshAttachment builds. For
	 * example, ["a", " ", "a", "b"] leaves ["a", "b"] and shows the table. A later
	 * refreshAttachment call, such as after the file picker, swaps in its own getters.
	 */
	public void addAttachment(ArrayList<String> urls, ImageTable.ObjectGetter thumbnailGetter, ImageTable.ObjectGetter picGetter, ImageTable.ObjectGetter longPressGetter) {
		attachList.clear();
		for (int i = 0; i < urls.size(); i ++) {
			final String path = urls.get(i);
			if (path == null || path.trim().equals("")) continue;
			if (attachList.contains(path)) continue;
			attachList.add(path);
		}
		final String[] tmp = new String[attachList.size()];
		for (int i = 0; i < attachList.size(); i ++) tmp[i] = attachList.get(i);
		pics.set(tmp, thumbnailGetter, picGetter, longPressGetter);
		pics.setVisibility((attachList.size() == 0) ? View.GONE : View.VISIBLE);
	}
	/**
	 * Appends to the current list with the same null, blank and duplicate filtering. It then
	 * rebuilds the table with the default getters.
	 */
	private void addAttachment(ArrayList<String> files) {
		for (int i = 0; i < files.size(); i ++) {
			final String path = files.get(i);
			if (path == null || path.trim().equals("")) continue;
			if (attachList.contains(path)) continue;
			attachList.add(path);
		}
		refreshAttachment();
	}
	
	public void setAddPic(Runnable runnable) {
		addPic.setClickRunnable(runnable);
	}
	
	/**
	 * Reveals the title field and hides the show-title button, whose only job is to reveal that
	 * field.
	 */
	public void setTitle(String titleStr) {
		title.setVisibility(View.VISIBLE);
		title.input.setText(titleStr);
		showTitle.setVisibility(View.GONE);
		
	}
	/**
	 * Replaces the header label, which defaults to the content string resource.
	 */
	public void setContent(String contentTitle, String contentStr) {
		contentTitleLine.textView.setText(contentTitle);
		content.setText(contentStr);
		
	}
	
	/**
	 * Focus is requested before asking the input method to show, so the soft keyboard opens on the
	 * title field. The button then hides itself because the title cannot be revealed twice.
	 */
	private void showTitle() {
		title.setVisibility(View.VISIBLE);
		title.input.requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(title.input, InputMethodManager.SHOW_IMPLICIT);
		showTitle.setVisibility(View.GONE);
	}
	
	public int getAttachmentSize() {
		return attachList.size();
	}
	
	/**
	 * A null preload changes nothing. A blank title or blank content leaves the current field as
	 * it is. Pictures and then links are appended as given, without the blank or duplicate
	 * filtering of addAttachment. The table is refreshed even when nothing was added.
	 */
	public void set(QuestionContent preload) {
		if (preload != null) {
			if (preload.title != null && preload.title.trim().length() > 0) {
				this.title.setVisibility(View.VISIBLE);
				this.title.input.setText(preload.title);
				showTitle.setVisibility(View.GONE);
			}
			if (preload.content != null && preload.content.trim().length() > 0) {
				this.content.setText(preload.content);
			}
			if (preload.pictures != null && preload.pictures.length > 0) {
				for (int i = 0; i < preload.pictures.length; i ++) {
					attachList.add(preload.pictures[i]);
				}
			}
			if (preload.links != null && preload.links.length > 0) {
				for (int i = 0; i < preload.links.length; i ++) {
					attachList.add(preload.links[i]);
				}
			}
			refreshAttachment();
		}
	}
	
	/**
	 * The check uses the trimmed content, so "   hello   " counts as 5 characters, which fails and
	 * shows the hint alert. The title is not checked here.
	 */
	public boolean isReady() {
		final String contentStr = getContent();
		if (contentStr.length() < 20) {
			Alert.alert(context, R.string.hint_content_20);
			return false;
		}
		return true;
	}
	
	public ArrayList<String> getAttachments() {
		return attachList;
	}
	
	/**
	 * A hidden title never counts as empty. A visible title counts as empty when it is blank after
	 * trimming.
	 */
	public boolean isNullTitle() {
		return (title.getVisibility() == View.VISIBLE && getTitle().length() == 0);
	}
	public String getTitle() {
		return title.input.getText().toString().trim();
	}
	public String getContent() {
		return content.getText().toString().trim();
	}
	
	/**
	 * Multi-line editor whose text and hint start at the top-left corner instead of the vertical
	 * centre.
	 */
	public static class TextArea extends EditText {
		public TextArea(Context context, int hint) {
			this(context, context.getString(hint));
		}
		public TextArea(Context context, String hint) {
			super(context);
			final int padding = Noza.scale(12);
			this.setPadding(padding, padding, padding, padding);
			this.setBackgroundColor(Skin.BG);
			this.setGravity(Gravity.TOP | Gravity.LEFT);
			this.setTextColor(Color.DKGRAY);
			this.setTextSize(16);
			this.setSingleLine(false);
			this.setHintTextColor(Color.LTGRAY);
			this.setHint(hint);
		}
	}
	
	/**
	 * The label gets weight 1 so that it takes the free width and pushes the optional button to
	 * the right end. textView is public so setContent can change the label.
	 */
	public static class HintLine extends LinearLayout {
		public final TextView textView;
		public HintLine(Context context, int text, View button) {
			super(context);
			this.setBackgroundColor(Skin.BG_PRESSED);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			textView = new TextView(context);
			textView.setPadding(Noza.scale(20), Noza.scale(10), Noza.scale(20), Noza.scale(10));
			textView.setBackgroundColor(Skin.BG_PRESSED);
			textView.setSingleLine();
			textView.setTextSize(16);
			textView.setTextColor(Color.DKGRAY);
			textView.setText(text);
			
			this.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
			if (button != null) {
				this.addView(new Blank(context, Noza.scale(10), 10, LinearLayout.HORIZONTAL));
				this.addView(button);
			}
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Copies the list into an array and gives the table three getters for each path. The first
	 * returns the file icon. The second returns a runnable that opens the file popup. The third
	 * returns a runnable that shows a menu with a delete item.
	 */
	public void refreshAttachment() {
		final String[] tmp = new String[attachList.size()];
		for (int i = 0; i < attachList.size(); i ++) tmp[i] = attachList.get(i);
		pics.set(tmp, new ImageTable.ObjectGetter() {
			@Override
			public Object run(final int index, final String path) {
				return FileListeners.getFileIcon(upLayout, path);
			}
		}, new ImageTable.ObjectGetter() {
			@Override
			public Object run(final int index, final String path) {
				return new Runnable() {
					@Override
					public void run() {
						FileListeners.popup(upLayout, path);
					}
				};
			}
		}, new ImageTable.ObjectGetter() {
			@Override
			public Object run(final int index, final String path) {
				return new Runnable() {
					@Override
					public void run() {
						final MenuList listLayout = new MenuList(context);
						listLayout.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								// The dialog is hidden before the list changes. remove(Object)
								// drops the first entry equal to path, and the rebuild then also
								// hides the table if the list became empty.
								Custom.hide(context);
								attachList.remove(path);
								refreshAttachment();
							}
						});
						Custom.show(listLayout, null, false);
					}
				};
			}
		});
		pics.setVisibility((attachList.size() == 0) ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * A fixed-width label, a vertical divider, then a single-line input that takes the remaining
	 * width through weight 1.
	 */
	public static class ContentInputLine extends LinearLayout {
		public final EditText input;
		
		public ContentInputLine(Context context, int text, int hint) {
			super(context);
			this.setBackgroundColor(Skin.BG_PRESSED);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
			final TextView textView = new TextView(context);
			textView.setBackgroundColor(Skin.BG_PRESSED);
			textView.setPadding(Noza.scale(20), Noza.scale(10), Noza.scale(20), Noza.scale(10));
			textView.setTextSize(16);
			textView.setTextColor(Color.DKGRAY);
			textView.setSingleLine();
			textView.setText(text);
			
			input = new EditText(context);
			input.setBackgroundColor(Skin.BG);
			input.setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
			input.setTextSize(16);
			input.setTextColor(Color.DKGRAY);
			input.setSingleLine();
			input.setHintTextColor(Color.LTGRAY);
			input.setHint(hint);
			
			this.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(new VLine(context));
			this.addView(input, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
	
}
