/*
 * Builds a vertical form for writing a question: an optional title row, a "content" header whose
 * button reveals that title row, a multi-line text area, and a row of attachment thumbnails with
 * an add button. Attachments are kept as path or URL strings in one list. The add menu,
 * preloading, the long-press delete action and the getters all share that list. After most
 * changes, refreshAttachment redraws the thumbnail table and hides it when the list is empty.
 * Callers read the title, the content and the list, and isReady requires at least 20 characters of
 * trimmed content.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageSelector;
import torsalor.up.media.finger.FingerDrawing;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnEditText;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.ImageTable;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.LineVertical;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.TextButton;

public class InputerOfContent extends LinearLayout {
	
	private final NozaLayout upLayout;
	private final Context context;
	private final ContentInputLine title;
	private final TextArea content;
	/**
	 * Ordered attachment paths and URLs. getAttachments returns this same instance, so changes a
	 * caller makes show up here. Both addAttachment methods drop blanks and duplicates, but set
	 * does not.
	 */
	private final ArrayList<String> attachList = new ArrayList<String>();
	private final ImageTable pics;
	private final ImageButton addPic;
	private final TextButton showTitle;
	private final HintLine contentTitleLine;
	
	public InputerOfContent(final NozaLayout upLayout, final boolean isShowTitle) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		super.setBackgroundColor(Color.TRANSPARENT);
		super.setPadding(0, 0, 0, 0);
		super.setOrientation(VERTICAL);
		
		// The hint depends on isShowTitle. When it is false, the row starts hidden and the
		// showTitle button in the content header is visible instead, so exactly one of the two
		// shows at start.
		title = new ContentInputLine(context, 
				R.string.title, isShowTitle ? R.string.question_group_title_hint : R.string.question_title_hint);		
		if (!isShowTitle) title.setVisibility(GONE);
		
		content = new TextArea(context, R.string.hint_content_20);
		content.setMinHeight(Noza.scale(240));
		
		// The thumbnail table stays hidden until the list holds at least one entry.
		pics = new ImageTable(upLayout.user, Noza.scale(108), Skin.BG);
		pics.setVisibility(GONE);
		
		// By default the add button opens the attachment-source menu and appends whatever comes
		// back through the private addAttachment. setAddPic can replace this action.
		addPic = new ImageButton(context,
				R.drawable.chat_image, new Runnable() { public void run() {
					addExtraAttachments(upLayout, new FileManager.OnFilesSelected() {
						public void run(ArrayList<String> files) {
							addAttachment(files);
						}
			});}});
		addPic.setPadding(Noza.scale(12), Noza.scale(10), Noza.scale(12), Noza.scale(10));
		
		final LinearLayout picsLayout = new LinearLayout(context);
		picsLayout.setOrientation(HORIZONTAL);
		picsLayout.setGravity(Gravity.TOP);
		picsLayout.setBackgroundColor(Color.TRANSPARENT);
		picsLayout.addView(pics, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		picsLayout.addView(new Blank(context, LayoutParams.FILL_PARENT, 10, 1));
		picsLayout.addView(addPic, Noza.scale(88), Noza.scale(84));
		
		showTitle = new TextButton(context, 
				context.getString(R.string.show_title), 12, Skin.COLOR, Color.TRANSPARENT, 
				Color.LTGRAY, new Runnable() { public void run() {
			showTitle();
		}});
		showTitle.setPadding(Noza.scale(20), Noza.scale(5), Noza.scale(20), Noza.scale(5));
		if (isShowTitle) showTitle.setVisibility(GONE);
		
		// The reveal-title button sits at the right end of the content header line.
		contentTitleLine = new HintLine(context, R.string.content, showTitle);
		
		super.addView(title);
		super.addView(new Line(context));
		super.addView(contentTitleLine);
		super.addView(new Line(context));
		super.addView(content, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(picsLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	public InputerOfContent(final NozaLayout upLayout) {
		this(upLayout, false);
	}
	
	/**
	 * Replaces the whole list rather than appending. Entries keep their order, and blank or
	 * repeated entries are skipped: ["a", " ", "a", "b"] gives ["a", "b"]. The caller's getters
	 * are used instead of the default icon, popup and delete behaviour. A later refreshAttachment
	 * puts the defaults back.
	 */
	public void addAttachment(final ArrayList<String> urls,
			final ImageTable.ObjectGetter thumbnailGetter, final ImageTable.ObjectGetter picGetter, final ImageTable.ObjectGetter longPressGetter) {
		attachList.clear();
		for (int i = 0; i < urls.size(); i ++) {
			final String path = urls.get(i);
			if (path != null && !path.trim().equals("") && !attachList.contains(path)) attachList.add(path);
		}
		
		final String[] tmp = new String[attachList.size()];
		for (int i = 0; i < attachList.size(); i ++) tmp[i] = attachList.get(i);
		pics.set(tmp, thumbnailGetter, picGetter, longPressGetter, false, null);
		pics.setVisibility(attachList.size() == 0 ? GONE : VISIBLE);
	}
	
	/**
	 * Appends to the current list without duplicates. For example, [a] plus [a, c] gives [a, c].
	 * It then redraws with the default getters.
	 */
	private void addAttachment(final ArrayList<String> files) {
		for (int i = 0; i < files.size(); i ++) {
			final String path = files.get(i);
			if (path != null && !path.trim().equals("") && !attachList.contains(path)) attachList.add(path);
		}
		refreshAttachment();
	}
	
	/**
	 * Replaces the click action of the add button, including the default menu.
	 */
	public void setAddPic(final Runnable runnable) {
		addPic.setClickRunnable(runnable);
	}
	
	/**
	 * Shows the title row and hides the reveal button even when titleStr is empty.
	 */
	public void setTitle(final String titleStr) {
		title.setVisibility(VISIBLE);
		title.input.setText(titleStr);
		showTitle.setVisibility(GONE);
	}
	
	/**
	 * Overwrites the header label text as well as the body text.
	 */
	public void setContent(final String contentTitle, final String contentStr) {
		contentTitleLine.textView.setText(contentTitle);
		content.setText(contentStr);
	}
	
	/**
	 * Focuses the title input and asks for the soft keyboard implicitly. The reveal button is then
	 * hidden so it cannot be pressed twice.
	 */
	private void showTitle() {
		title.setVisibility(VISIBLE);
		title.input.requestFocus();
		 InputMethodManager imm = ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
         imm.showSoftInput(title.input, InputMethodManager.SHOW_IMPLICIT);
		showTitle.setVisibility(GONE);
	}
	
	public int getAttachmentSize() {
		return attachList.size();
	}
	
	/**
	 * Applies the title and content only when they are non-blank. Pictures and then links are
	 * appended without clearing or duplicate checks, so calling this twice doubles the entries. A
	 * null preload changes nothing and skips the redraw.
	 */
	public void set(final QuestionBody preload) {
		if (preload != null) {
			if (preload.title != null && preload.title.trim().length() > 0) {
				title.setVisibility(VISIBLE);
				title.input.setText(preload.title);
				showTitle.setVisibility(GONE);
			}
			if (preload.content != null && preload.content.trim().length() > 0) {
				content.setText(preload.content);
			}
			if (preload.pictures != null && preload.pictures.length > 0)
				for (int i = 0; i < preload.pictures.length; i ++) attachList.add(preload.pictures[i]);
			if (preload.links != null && preload.links.length > 0)
				for (int i = 0; i < preload.links.length; i ++) attachList.add(preload.links[i]);
			refreshAttachment();
		}
	}
	
	/**
	 * Length is measured after trimming. 19 characters shows an alert that reuses the hint text
	 * and returns false, while 20 passes.
	 */
	public boolean isReady() {
		final String contentStr = getContent();
		if (contentStr.length() < 20) {
			Alert.alert(context, R.string.hint_content_20);
			return false;
		} else return true;
	}
	
	public ArrayList<String> getAttachments() {
		return attachList;
	}
	
	/**
	 * Returns true only when the title row is visible and its trimmed text is empty. A hidden
	 * title never counts as missing.
	 */
	public boolean isNullTitle() {
		return title.getVisibility() == View.VISIBLE && getTitle().length() == 0;
	}
	
	public String getTitle() {
		return title.input.getText().toString().trim();
	}
	
	public String getContent() {
		return content.getText().toString().trim();
	}
	
	/**
	 * Copies the list into an array and passes three per-entry getters to the table. These give,
	 * in order, the file icon as thumbnail, a tap action that opens the file popup, and a
	 * long-press action that opens a delete menu.
	 */
	public void refreshAttachment() {
		final String[] tmp = new String[attachList.size()];
		for (int i = 0; i < attachList.size(); i ++) tmp[i] = attachList.get(i);
		pics.set(tmp,
				new ImageTable.ObjectGetter() { public Object run(int index, final String path) {
			return FileListeners.getFileIcon(upLayout, path);
		}}, new ImageTable.ObjectGetter() { public Object run(int index, final String path) {
			return new Runnable() { public void run() {
				FileListeners.popup(upLayout, path);
			}};
		}}, new ImageTable.ObjectGetter() { public Object run(int index, final String path) {
			return new Runnable() { public void run() {
				final MenuList menu = new MenuList(context);
				menu.addLine(R.string.delete, new Runnable() { public void run() {
					Menu.hide(context);
					// Removes the first string equal to this path. The table is then rebuilt from
					// the shortened list, so later entries shift left.
					attachList.remove(path);
					refreshAttachment();
				}});
				Menu.show(menu);
			}};
		}}, false, null);
		pics.setVisibility(attachList.size() == 0 ? GONE : VISIBLE);
	}
	
	/**
	 * Shows a menu of four attachment sources. Each source hides the menu first and hands its
	 * result to the callback as a list. A null callback is tolerated, and the result is simply
	 * dropped.
	 */
	private static void addExtraAttachments(final NozaLayout upLayout, final FileManager.OnFilesSelected onFilesSelected) {
		final Context context = upLayout.context;
		final MenuList menu = new MenuList(context);
		menu.addLine(R.string.image, new Runnable() { public void run() {
			Menu.hide(context);
			new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
				public void run(ArrayList<String> files) {
					if (onFilesSelected != null) onFilesSelected.run(files);
				}
			});
		}});
		menu.addLine(R.string.fingerdrawing, new Runnable() { public void run() {
			Menu.hide(context);
			// A drawing yields one string, which is wrapped in a single-element list.
			new FingerDrawing(upLayout, new Storage.StringRunnable() { public void run(final String rtn) {
				final ArrayList<String> files = new ArrayList<String>();
				files.add(rtn);
				if (onFilesSelected != null) onFilesSelected.run(files);
			}});
		}});
		menu.addLine(R.string.link, new Runnable() { public void run() {
			Menu.hide(context);
			new Prompt(context, context.getString(R.string.hint_url), null, "",
					Gravity.CENTER, true, false, new Storage.StringRunnable() { public void run(String input) {
						// Blank input shows a toast and adds nothing.
						if (input.trim().length() == 0) {
							Alert.toast(upLayout.context, R.string.hint_url);
							return;
						} else {
							// Assume http when the address has no scheme
							if (!input.contains(":")) input = "http://" + input;
							final ArrayList<String> files = new ArrayList<String>();
							files.add(input);
							if (onFilesSelected != null) onFilesSelected.run(files);
						}
					}});
		}});
		menu.addLine(R.string.file, new Runnable() { public void run() {
			Menu.hide(context);
			// The file browser starts at the SD card root and allows several files to be selected
			// at once.
			new FileManager(upLayout, Storage.getSdCardRoot(), 
					FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null, new FileManager.OnFilesSelected() {
				public void run(ArrayList<String> files) {
					if (onFilesSelected != null) onFilesSelected.run(files);
				}
			});
		}});
		Menu.show(menu);
	}
	
	/**
	 * Multi-line text box with text anchored at the top left, used for the question body.
	 */
	public static class TextArea extends CnEditText {

		public TextArea(final Context context, final int hint) {
			this(context, context.getString(hint));
		}
		
		public TextArea(final Context context, final String hint) {
			super(context);
			final int padding = Noza.scale(12);
			super.setPadding(padding, padding, padding, padding);
			super.setBackgroundColor(Skin.BG);
			super.setGravity(Gravity.LEFT | Gravity.TOP);
			super.setTextColor(Color.DKGRAY);
			super.setTextSize(16);
			super.setSingleLine(false);
			super.setHintTextColor(Color.LTGRAY);
			super.setHint(hint);
		}	
		
	}
	
    /**
     * Header row whose label takes the remaining width through weight 1. When a button is given,
     * it follows a small spacer at the right end. With a null button, the label fills the row
     * alone.
     */
    public static class HintLine extends LinearLayout {
    	
    	public final CnTextView textView;

		public HintLine(final Context context, final int text, final View button) {
			super(context);
			super.setBackgroundColor(Skin.BG_PRESSED);
			super.setOrientation(HORIZONTAL);
			super.setGravity(Gravity.CENTER_VERTICAL);
			textView = new CnTextView(context);
			textView.setPadding(Noza.scale(20), Noza.scale(10), Noza.scale(20), Noza.scale(10));
			textView.setBackgroundColor(Skin.BG_PRESSED);
			textView.setSingleLine();
			textView.setTextSize(16);
			textView.setTextColor(Color.DKGRAY);
			textView.setText(text);			
			
			super.addView(textView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			if (button != null) {
				super.addView(new Blank(context, Noza.scale(10), 10, 0));
				super.addView(button);
			}
			super.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
    }
    
    /**
     * Labelled single-line input: a fixed-width label, a vertical divider, then the input
     * stretched across the remaining width. The input is public so the owner can read and set its
     * text.
     */
    public static class ContentInputLine extends LinearLayout {
    	
    	public final CnEditText input;

		public ContentInputLine(final Context context, final int text, final int hint) {
			super(context);
			super.setBackgroundColor(Skin.BG_PRESSED);
			super.setOrientation(HORIZONTAL);
			super.setGravity(Gravity.CENTER_VERTICAL);
			final CnTextView textView = new CnTextView(context);
			textView.setBackgroundColor(Skin.BG_PRESSED);
			textView.setPadding(Noza.scale(20), Noza.scale(10), Noza.scale(20), Noza.scale(10));
			textView.setTextSize(16);
			textView.setTextColor(Color.DKGRAY);
			textView.setSingleLine();
			textView.setText(text);
			
			input = new CnEditText(context);
			input.setBackgroundColor(Skin.BG);
			input.setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
			input.setTextSize(16);
			input.setTextColor(Color.DKGRAY);
			input.setSingleLine();
			input.setHintTextColor(Color.LTGRAY);
			input.setHint(hint);
			super.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			super.addView(new LineVertical(context));
			super.addView(input, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			super.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
    }
	
}
