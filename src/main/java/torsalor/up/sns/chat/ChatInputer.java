/*
 * Builds a chat input bar: a row with a mode switch button, an emoji-capable text field, a record
 * button, and attach and send buttons, above a frame that holds an emoji grid and an attachment
 * grid. Typed text, a recorded audio file and selected files are each sent the same way: the
 * subclass supplies a fresh ChatContent through prepareContent, it is filled in, and a list of
 * them goes to sendContents. The mode field and the visibility of the views hold the state;
 * switchMode, closeMore and the text watcher change them. Typing a new trailing "@" asks the
 * subclass to pick a user, whose name is inserted and who is attached to the next text message.
 */
package torsalor.up.sns.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Function;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.file.AudioMakerButton;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.EmojiInputer;
import torsalor.up.util.layout.EmojiSelectorLayout;
import torsalor.up.util.layout.FunctionsLayout;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ResourceButton;

/**
 * Subclasses supply the four hooks declared at the end: content creation, delivery, the attachment
 * functions and the user picker.
 */
public abstract class ChatInputer extends LinearLayout {
	
	/**
	 * Values of mode: text shows the field with the keyboard, emoji and attach open a panel below
	 * the row, and audio puts the record button in place of the field.
	 */
	public static final int MODE_TEXT=0;
	public static final int MODE_EMOJI=1;
	public static final int MODE_AUDIO=2;
	public static final int MODE_ATTACH=3;
	
	private final Context context;
	
	/**
	 * Users picked through "@" since the last text send. It is null until the first pick, is
	 * attached to the next non-empty text message, and is then reset to null.
	 */
	private ArrayList<UserItem> atUsers=null;
	/**
	 * Text seen by the previous afterTextChanged call, used to tell a newly typed "@" from one
	 * that was already there.
	 */
	private String last="";
	
	private int mode=MODE_TEXT;
	
	private final LinearLayout inputLayout;
	private final EmojiInputer input;
	private final AudioMakerButton audioButton;
	private final ImageButton attachButton;
	private final ImageButton switchButton;
	private final ResourceButton.ConfirmButton sendButton;
	private final EmojiSelectorLayout emojiSelector;
	private final FunctionsLayout attachSelector;
	private final FrameLayout moreLayout;
	
	public ChatInputer(final UpLayout upLayout) {
		super(upLayout.context);
		context=upLayout.context;
		setOrientation(VERTICAL);
		setBackgroundColor(Skin.BG);
		
		final int padding=UpLayout.scale(10);
		inputLayout=new LinearLayout(context);
		inputLayout.setBackgroundColor(Color.WHITE);
		inputLayout.setPadding(padding/2, padding+1, padding/2, padding);
		inputLayout.setOrientation(LinearLayout.HORIZONTAL);
		inputLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		final TextWatcher inputWatcher=new TextWatcher(){
			public void afterTextChanged(Editable s) {
				final String text=input.input.getText().toString();
				// The attach and send buttons share one slot, so exactly one of them is shown,
				// depending on whether the untrimmed text is empty.
				if (text.length()>0){
					attachButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.GONE);
					attachButton.setVisibility(View.VISIBLE);
				}
				// The picker opens only when the text grows and gains a trailing "@". For example,
				// "hi" to "hi@" opens it, but deleting "hi@x" back to "hi@" does not, because the
				// text got shorter.
				if (text.endsWith("@") && !last.endsWith("@") && text.length()>last.length()){
					pickAtUsers(new UserItem.OnUserItemReady(){
						public void run(UserItem userItem) {
							insertAtUsers(userItem);
						}
					});
				}
				last=text;
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		
		// The first callback returns to text mode. The second toggles between emoji and text mode.
		input=new EmojiInputer(context, inputWatcher, 
			new Runnable(){public void run() {
				switchMode(MODE_TEXT);
			}},
			new Runnable(){public void run() {
				switchMode((mode==MODE_EMOJI)?MODE_TEXT:MODE_EMOJI);
			}}
		);
		
		audioButton=new AudioMakerButton(upLayout, new AudioMakerButton.OnAudioReady(){
			public void run(String audioPath, String audioLength) {
				// A recording becomes one content item holding its path and length. If
				// prepareContent returns null, a toast is shown and nothing is sent.
				final ChatContent chatContent=prepareContent();
				if (chatContent==null){
					Alert.toast(upLayout.context, "Null content.");
					return;
				}
				chatContent.addFile(audioPath);
				chatContent.setAudioLength(audioLength);
				final ArrayList<ChatContent> contents=new ArrayList<ChatContent>();
				contents.add(chatContent);
				sendContents(contents);
			}
		});
		audioButton.setVisibility(View.GONE);
		
		attachButton=new ImageButton(context, R.drawable.chat_attachment,
			new Runnable(){public void run() {
				switchMode(MODE_ATTACH);
			}}
		);
		switchButton=new ImageButton(context, R.drawable.chat_audio,
			new Runnable(){public void run() {
				switchMode((mode==MODE_AUDIO)?MODE_TEXT:MODE_AUDIO);
			}}
		);
		
		sendButton=new ResourceButton.ConfirmButton(context, 
			new Runnable(){public void run() {
				// The text is read 150 ms after the tap and trimmed, so input that is only
				// whitespace sends nothing. Any Error or Exception thrown while building or
				// sending is caught and shown as a toast.
				new Handler().postDelayed(
					new Runnable(){public void run() {try{
						final String content=input.input.getText().toString().trim();
						if (content.length()>0){
							final ChatContent chatContent=prepareContent();
							if (chatContent==null){
								Alert.toast(upLayout.context, "Null content.");
								return;
							}
							chatContent.message=content;
							// The mentions are used once and then cleared, so they do not carry
							// over to the next message. They are kept if the text was empty or
							// prepareContent returned null.
							if (atUsers!=null) chatContent.at(atUsers);
							atUsers=null;
							final ArrayList<ChatContent> contents=new ArrayList<ChatContent>();
							contents.add(chatContent);
							sendContents(contents);
						}
					} catch (Error e) {
						Alert.toast(upLayout.context, "Failed to send.");
					} catch (Exception e) {
						Alert.toast(upLayout.context, "Failed to send.");
					}}},
				150);
			}}
		);
		sendButton.setVisibility(View.GONE);
		
		// Row order is switch, gap, field, record button, gap, attach, send. The field and the
		// record button share the weighted space because switchMode shows only one of them.
		final int buttonSize=UpLayout.scale(54);
		final LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(buttonSize, buttonSize);
		inputLayout.addView(switchButton, params);
		inputLayout.addView(new Blank(context, UpLayout.scale(5), 10, 0));
		inputLayout.addView(input, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		inputLayout.addView(audioButton, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, buttonSize, 1));
		inputLayout.addView(new Blank(context, UpLayout.scale(5), 10, 0));
		inputLayout.addView(attachButton, params);
		inputLayout.addView(sendButton, params);
		
		addView(inputLayout);
		
		emojiSelector=new EmojiSelectorLayout(upLayout, 
			new Utils.StringRunnable(){public void run(String string) {
				try{
					// The emoji is inserted at the cursor and the cursor moves past it. If the
					// position is invalid, insert throws and the empty catch makes the tap do
					// nothing.
					final int start=input.input.getSelectionStart();
					final Editable editable=input.input.getText();
					editable.insert(start, string);
					input.input.setText(editable);
					input.input.setSelection(start+string.length());
				} catch (Exception e) {}
			}},
			new Runnable(){public void run() {
				input.input.del();
			}}
		);
		emojiSelector.setVisibility(View.GONE);
		
		// Each selected file becomes its own content item with its path and image size, and all of
		// them go out in one list. If any prepareContent call returns null, nothing is sent, not
		// even the files already prepared.
		attachSelector=new FunctionsLayout(context) {
			@Override
			protected ArrayList<Function> getFunctions() {
				return ChatInputer.this.getFunctions(new FileManager.OnFilesSelected(){
					public void run(ArrayList<String> arrayList) {
						final ArrayList<ChatContent> contents=new ArrayList<ChatContent>();
						for (int i=0;i<arrayList.size();i++){
							final String file=arrayList.get(i);
							final ChatContent chatContent=prepareContent();
							if (chatContent==null){
								Alert.toast(upLayout.context, "Null content.");
								return;
							}
							chatContent.addFile(file);
							chatContent.setImageSize(file);
							contents.add(chatContent);
						}
						sendContents(contents);
					}
				});
			}
		};
		// Adds a divider at the top of the attachment panel.
		attachSelector.addView(new Line(context), 0);
		attachSelector.setVisibility(View.GONE);
		
		moreLayout=new FrameLayout(context);
		moreLayout.setBackgroundColor(Color.TRANSPARENT);
		moreLayout.addView(emojiSelector, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The attachment panel is given the emoji panel's height, so both panels take the same
		// space in the shared frame.
		moreLayout.addView(attachSelector, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, emojiSelector.height));
		addView(moreLayout, new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Returns true when a panel was open and is now closed. Closing the emoji panel also resets
	 * the smiley icon and the mode to text, while closing the attachment panel only changes its
	 * visibility.
	 */
	public boolean closeMore(){
		if (emojiSelector.getVisibility()==View.VISIBLE){
			emojiSelector.setVisibility(View.GONE);
			input.smiley.setImageResource(R.drawable.chat_smiley_close);
			input.paint.setColor(Skin.COLOR_DARK);
			mode=MODE_TEXT;
			return true;
		} else if (attachSelector.getVisibility()==View.VISIBLE){
			attachSelector.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Override in extended class.
	 */
	protected void onAnyTypeTouched(){}
	
	public void clearInput(){
		input.input.setText("");
	}
	
	/**
	 * A null user is ignored. A user already in the list is not added again, but the name is still
	 * inserted. The "@" prefix is left out when the whole text already ends with one: "hi@" with
	 * user "Ann" becomes "hi@Ann " with the cursor after the space.
	 */
	public void insertAtUsers(UserItem userItem){
		if (userItem==null) return;
		if (atUsers==null) atUsers=new ArrayList<UserItem>();
		if (!atUsers.contains(userItem)) atUsers.add(userItem);
		try{
			final int start=input.input.getSelectionStart();
			final Editable editable=input.input.getText();
			final String shown=(editable.toString().endsWith("@")?"":"@")
					+userItem.profile.getUserName(context)+" ";
			editable.insert(start, shown);
			input.input.setText(editable);
			input.input.setSelection(start+shown.length());
		} catch (Exception e) {}
	}
	
	/**
	 * Every branch stores the mode first. Emoji and attach hide the keyboard and then open their
	 * panel 150 ms later in a posted runnable. Text mode focuses the field and rebuilds the send
	 * and attach slot from the current text length.
	 */
	private void switchMode(int mode){
		this.mode=mode;
		if (this.mode==MODE_TEXT){
			emojiSelector.setVisibility(View.GONE);
			attachSelector.setVisibility(View.GONE);
			input.smiley.setImageResource(R.drawable.chat_smiley_close);
			input.paint.setColor(Skin.COLOR_DARK);
			input.requestFocus();
			input.setVisibility(View.VISIBLE);
			final int length=input.input.getText().toString().length();
			audioButton.setVisibility(View.GONE);
			sendButton.setVisibility((length>0)?View.VISIBLE:View.GONE);
			attachButton.setVisibility((length>0)?View.GONE:View.VISIBLE);
			switchButton.setImageResource(R.drawable.chat_audio);
			onAnyTypeTouched();
		} else if (this.mode==MODE_AUDIO){
			emojiSelector.setVisibility(View.GONE);
			attachSelector.setVisibility(View.GONE);
			input.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
			// In audio mode the field is hidden, so the slot always shows attach, whatever text is
			// there.
			attachButton.setVisibility(View.VISIBLE);
			audioButton.setVisibility(View.VISIBLE);
			switchButton.setImageResource(R.drawable.chat_text);
			input.smiley.setImageResource(R.drawable.chat_smiley_close);
			input.paint.setColor(Skin.COLOR_DARK);
			Utils.hideSoftInput(this);
		} else if (this.mode==MODE_EMOJI){
			Utils.hideSoftInput(this);
			new Handler().postDelayed(
				new Runnable(){public void run() {
					input.smiley.setImageResource(R.drawable.chat_smiley_open);
					input.paint.setColor(Skin.SMILEY_LINE);
					emojiSelector.setVisibility(View.VISIBLE);
					attachSelector.setVisibility(View.GONE);
					onAnyTypeTouched();
				}},
			150);
		} else if (this.mode==MODE_ATTACH){
			input.smiley.setImageResource(R.drawable.chat_smiley_close);
			input.paint.setColor(Skin.COLOR_DARK);
			Utils.hideSoftInput(this);
			new Handler().postDelayed(
				new Runnable(){public void run() {
					attachSelector.setVisibility(View.VISIBLE);
					emojiSelector.setVisibility(View.GONE);
					onAnyTypeTouched();
				}},
			150);
		}
	}
	
	/**
	 * The hooks: prepareContent returns a new item or null to abort the send, and sendContents
	 * receives the items in the order they were built.
	 */
	protected abstract ChatContent prepareContent();
	protected abstract void sendContents(final ArrayList<ChatContent> contents);
	protected abstract ArrayList<Function> getFunctions(FileManager.OnFilesSelected onFilesSelected);
	protected abstract void pickAtUsers(final UserItem.OnUserItemReady onUserReady);
}
