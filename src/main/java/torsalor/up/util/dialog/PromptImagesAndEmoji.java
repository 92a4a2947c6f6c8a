/*
 * A dialog that collects a multi-line message with emoji and a list of attachment paths or URLs,
 * then passes both to an OnImagesAndEmojiReady callback. The constructor places an EmojiInputer
 * above an ImageAddLayout in frame.content and puts the emoji selector in frame.buttons, which the
 * smiley control shows and hides. The OK button checks the image and text requirements, hides the
 * soft keyboard, and 100 ms later dismisses the dialog and delivers the results. ImageAddLayout
 * owns attachList; every add or delete rebuilds its ImageTable from that list. The title back
 * button, and the dismiss runnable when the selector is hidden, dismiss the dialog and then run
 * onCancel.
 */
package torsalor.up.util.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.MyFavorite;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.MP3Selector;
import torsalor.up.util.file.MP4Selector;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.EmojiSelectorLayout;
import torsalor.up.util.layout.ImageTable;
import torsalor.up.util.layout.MenuList;
import torsalor.up.util.layout.ResourceButton;

public class PromptImagesAndEmoji extends UpDialog{
	
	public final EmojiInputer message;
	public final ImageAddLayout images;
	
	private final EmojiSelectorLayout emojiSelector;
	
	/**
	 * Read only when a cancel happens, so it can be assigned after construction; it stays null
	 * unless a caller sets it.
	 */
	public Runnable onCancel = null;
		
	public PromptImagesAndEmoji(UpLayout upLayout, String titleText, final boolean canAddImage, final boolean canAddOther, final boolean allowNoImage, final boolean allowNoText, final OnImagesAndEmojiReady onPromptReturn) {
		super(upLayout, true);
		frame.title.setText(titleText);
		frame.titleLayout.setBack(new Runnable(){
			@Override
			public void run() {
				dismiss();
				if (onCancel != null) { onCancel.run(); }
			}
		});
		
		final int padding = UpLayout.scale(15);
		
		images = new ImageAddLayout(upLayout, canAddImage, canAddOther);
		
		// The first callback always closes the emoji panel; the second toggles it. Each path keeps
		// three things in step: the panel's visibility, the smiley icon and the underline colour.
		message = new EmojiInputer(context, null, new Runnable(){
			@Override
			public void run() {
				frame.buttons.setVisibility(View.GONE);
				message.smiley.setImageResource(R.drawable.chat_smiley_close);
				message.paint.setColor(Skin.COLORFUL);
			}
		}, new Runnable(){
			@Override
			public void run() {
				// When opening, the soft keyboard is hidden first and the panel appears 150 ms
				// later, giving the keyboard time to go away before the panel takes its space.
				if (frame.buttons.getVisibility() == View.GONE) {
					message.requestFocus();
					Utils.hideSoftInput(message.input);
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							frame.buttons.setVisibility(View.VISIBLE);
							message.smiley.setImageResource(R.drawable.chat_smiley_open);
							message.paint.setColor(Skin.SMILEY_LINE);
						}
					}, 150);
				} else {
					frame.buttons.setVisibility(View.GONE);
					message.smiley.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				}
			}
		});
		message.paint.setColor(Skin.COLORFUL);
		message.input.setSingleLine(false);
		// Together with setSingleLine(false), this lets the input grow over many lines instead of
		// scrolling on one line.
		message.input.setMaxLines(10000);
		message.input.setLineSpacing(UpLayout.scale(8), 1);
		message.input.setSelectAllOnFocus(false);
		message.input.setHint(R.string.hint_content);
		// The scaled padding of 15 is doubled, so the content gets 30 scaled units on every side.
		frame.content.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Blank(context, padding * 2));
		frame.content.addView(images, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
        setRectButtonInFooter(new ResourceButton.ButtonResource(R.drawable.button_ok, R.drawable.button_ok_pressed), new Runnable(){
			@Override
			public void run() {
				// With a null callback, OK does nothing and the dialog stays open.
				if (onPromptReturn != null) { 
					// attachList is final and initialised, so in practice this test reduces to an
					// emptiness check.
					if (!allowNoImage && (images.attachList == null || images.attachList.size() == 0)) {
						Alert.toast(context, R.string.chooseimage);
					} else if (!allowNoText && message.input.getText().toString().trim().length() == 0) {
						Alert.toast(context, R.string.hint_content);
					} else {
						try {
							Utils.hideSoftInput(message.input);
							// The text is read inside the delayed runnable, after dismiss. The
							// live attachList is passed, not a copy. The callback receives the
							// untrimmed text.
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									dismiss();
									if (onPromptReturn != null) { onPromptReturn.run(images.attachList, message.input.getText().toString()); }
								}
							}, 100);
						} catch(Exception e) { Alert.toast(context,e.getLocalizedMessage()); }
					}
				}
			}
		});
		
        emojiSelector = new EmojiSelectorLayout(upLayout, new Utils.StringRunnable(){
			@Override
			public void run(final String smiley) {
				try {
					// The emoji goes in at the selection start and any selected text is kept. The
					// cursor then moves past it: start 3 plus an emoji of length 2 puts it at 5.
					// Any exception is swallowed and the text is left as it was.
					int start = message.input.getSelectionStart();
					Editable editable = message.input.getText();
					editable.insert(start, smiley);
					message.input.setText(editable);
					message.input.setSelection(start + smiley.length());
				} catch(Exception e){}
			}
        }, new Runnable(){
			@Override
			public void run() {
				// The selector's delete key removes text through the input's own del().
				message.input.del();
			}
        });
        
		frame.buttons.addView(emojiSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The emoji panel starts hidden, matching the closed smiley state set up above.
		frame.buttons.setVisibility(View.GONE);
		
		// Back works in two stages: the first press only closes an open emoji panel, and a press
		// with the panel closed cancels the dialog.
		setDismissRunnable(new Runnable(){
			@Override
			public void run() {
				if (frame.buttons.getVisibility() == View.VISIBLE) {
					frame.buttons.setVisibility(View.GONE);
					message.smiley.setImageResource(R.drawable.chat_smiley_close);
					message.paint.setColor(Skin.COLORFUL);
				} else {
					dismiss();
					if (onCancel != null) { onCancel.run(); }
				}
			}
		});
	}
	
	/**
	 * A horizontal row with the thumbnail table on the left, a spacer, and a vertical column of
	 * add buttons on the right. Each picker feeds its result into addAttachment.
	 */
	public static class ImageAddLayout extends LinearLayout{
		final UpLayout upLayout;
		final Context context;
		/**
		 * Keeps insertion order and, through addAttachment, holds no null, blank or duplicate
		 * entries.
		 */
		public final ArrayList<String> attachList = new ArrayList<String>();
		
		private final ImageTable pics;
		private final ResourceButton addPic;
		private final ResourceButton addOther;
		
        public ImageAddLayout(final UpLayout upLayout, boolean canAddImage, boolean canAddOther) {
        	super(upLayout.context);
        	this.upLayout = upLayout;
        	context = upLayout.context;
        	
        	// The table stays hidden until refreshAttachment finds at least one attachment.
        	pics = new ImageTable(upLayout.user, LinearLayout.LayoutParams.MATCH_PARENT, UpLayout.scale(108), Skin.BG);
        	pics.setVisibility(View.GONE);
        	
        	addPic = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_insertimage, R.drawable.button_insertimage_pressed), new Runnable() {
				@Override
				public void run() {
					new ImageSelector(upLayout, new FileManager.OnFilesSelected(){
						@Override
						public void run(ArrayList<String> pathList) {
							addAttachment(pathList);
						}
					});
				}
            });
         
            addOther = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_insertother, R.drawable.button_insertother_pressed), new Runnable() {
				@Override
				public void run() {
					final MenuList menu = new MenuList(context);
					menu.addLine(R.string.audio2, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							new MP3Selector(upLayout, new MP3Selector.OnMp3Selected(){
								@Override
								public void run(MP3Selector.Mp3Item mp3item) {
									ArrayList<String> pathList = new ArrayList<String>();
									pathList.add(mp3item.path);
									addAttachment(pathList);
								}
							});
						}
					});
					menu.addLine(R.string.video, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							new MP4Selector(upLayout, new MP4Selector.OnMp4Selected(){
								@Override
								public void run(MP4Selector.Mp4Item mp4item) {
									ArrayList<String> pathList = new ArrayList<String>();
									pathList.add(mp4item.path);
									addAttachment(pathList);
								}
							});
						}
					});
					menu.addLine(R.string.link, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							new Prompt(context, context.getString(R.string.link), context.getString(R.string.hint_link), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, true, false, new Utils.StringRunnable() {
								@Override
								public void run(String text) {
									ArrayList<String> pathList = new ArrayList<String>();
									pathList.add(text.contains(":")?text:"http://" + text);
									addAttachment(pathList);
								}
							});
						}
					});
					menu.addLine(R.string.favorite, new Runnable() {
						@Override
						public void run() {
							Menu.hide(context);
							new MyFavorite(upLayout, new MyFavorite.OnFavoriteSelected() {
								@Override
								public void run(MyFavorite.Favorite favorite) {
									ArrayList<String> pathList = new ArrayList<String>();
									pathList.add(favorite.url);
									addAttachment(pathList);
								}
							});
						}
					});
					Menu.show(menu);
				}}
            );
         
            LinearLayout addLayout = new LinearLayout(context);
            addLayout.setOrientation(LinearLayout.VERTICAL);
            addLayout.setBackgroundColor(Color.TRANSPARENT);
            addLayout.setPadding(0, UpLayout.scale(5), 0, 0);
           
            // Each button appears only when its flag allows it. The 10-unit spacer is added either
            // way, so the column is never empty.
            if (canAddImage) { addLayout.addView(addPic, UpLayout.scale(150), UpLayout.scale(55)); }
            addLayout.addView(new Blank(context, UpLayout.scale(10)));
            if (canAddOther) { addLayout.addView(addOther, UpLayout.scale(150), UpLayout.scale(55)); }
        	
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.TOP);
			setBackgroundColor(Color.TRANSPARENT);
			addView(pics, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
			addView(addLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
		
		public void addAttachment(ArrayList<String> pathList) {
			for (int i=0; i<pathList.size(); i++) {
				String path = pathList.get(i);
				// Only blank-checking uses the trimmed value; the stored string is the original.
				// Duplicates are found by exact string match, so "a.jpg" and " a.jpg" are both
				// kept.
				if (path != null && !path.trim().equals("") && !attachList.contains(path)) {
					attachList.add(path);
				}
			}
			// The table is rebuilt even when no new path was added.
			refreshAttachment();
		}
		final void refreshAttachment() {
			// ImageTable.set takes an array, so the list is copied into one in the same order.
			String[] tmp = new String[attachList.size()];
			for (int i=0; i<attachList.size(); i++) {
				tmp[i] = attachList.get(i);
			}
	 		// Three getters give each cell its icon, its click action and its long-click action,
	 		// all keyed by that cell's path.
	 		pics.set(tmp, new ImageTable.ObjectGetter() {
				@Override
				public Object run(int index, final String path) {
					// Get Icons
					if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://")) {
						// Only http or https URLs that FileInfo recognises as images get a
						// thumbnail path. Local files and other links get an icon drawable
						// instead.
						if (FileInfo.isImage(path)) { return Url.getThumbnailPath(upLayout.user, path); }
						else { return Drawables.getIconDrawable(upLayout, path); }
					} else { return Drawables.getIconDrawable(upLayout, path); }
				}
	 		}, new ImageTable.ObjectGetter() {
				@Override
				public Object run(int index, final String path) {
					// Get OnClick
					return new Runnable() { @Override public void run() { 
						Url.open(upLayout, path);
					}};			}
	 		}, new ImageTable.ObjectGetter() {
				@Override
				public Object run(int index, final String path) {
					// Get OnLongClick
					return new Runnable() { @Override public void run() { 
						MenuList menu = new MenuList(context);
						menu.addLine(R.string.delete, new Runnable() {
							@Override
							public void run() {
								Menu.hide(context);
								// Removal is by value; entries are unique, so exactly one item
								// goes, and the table is rebuilt at once.
								attachList.remove(path);
								refreshAttachment();
							}
						});
						Menu.show(menu); 
					}};}
	 		}, false, null);
			// Hides the table again when the last attachment is deleted.
			pics.setVisibility(attachList.size() == 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	
	// Interface definition
	
	public abstract static class OnImagesAndEmojiReady {
		/**
		 * pathList is the dialog's own attachList, and message is the raw input text, not trimmed.
		 */
		public abstract void run(final ArrayList<String> pathList, final String message);
	}
}
