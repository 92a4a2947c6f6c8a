/*
 * Keeps a per-user list of often-used phrases, loaded from and saved to a text file in the user's
 * storage folder with one phrase per line. The list holds the saved phrases first, newest first,
 * followed by the twelve built-in phrases from string resources. save writes only phrases that do
 * not match a built-in one, so the built-in phrases are never stored but are added again on every
 * load. SelectorLine is the row view that shows one entry with a tap action and a long-press
 * action.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;

public class CustomHistory {
	
	/**
	 * Resource ids of the built-in phrases; their count also tells ChatMore how many trailing
	 * entries are built-in.
	 */
	public static int[] PRE_DEFINE = new int[]{
		R.string.pre_1,
		R.string.pre_2,
		R.string.pre_3,
		R.string.pre_4,
		R.string.pre_5,
		R.string.pre_6,
		R.string.pre_7,
		R.string.pre_8,
		R.string.pre_9,
		R.string.pre_10,
		R.string.pre_11,
		R.string.pre_12
	};
	
	private final User user;
	private final ArrayList<String> items = new ArrayList<String>();
	
	public CustomHistory(User user) {
		this.user = user;
		
		// A null path, meaning there is no root for this user, leaves only the built-in phrases.
		final String path = getPath();
		if (path != null) {
			final byte[] encode = Storage.getFileContent(path);
			if (encode != null) {
				final String content = new String(encode);
				// A blank file adds nothing; otherwise each line becomes an entry, and empty lines
				// between entries are kept as entries.
				if (content.trim().length() > 0) {
					final String[] array = content.split("\n");
					if (array.length > 0) {
						for (int i = 0; i < array.length; i++) items.add(array[i]);
					}
				}
			}
		}
		
		// Appending after the loaded lines keeps the built-in phrases at the end of the list.
		for (int i = 0; i < PRE_DEFINE.length; i++) {
			items.add(user.context.getString(PRE_DEFINE[i]));
		}
	}
	
	/**
	 * Rebuilds the whole file text on each call, skipping null and built-in entries and joining
	 * the rest with newlines: saved entries "hi", a built-in phrase and "ok" produce "hi\nok".
	 */
	public void save() {
		final String path = getPath();
		if (path != null) {
			String rtn = "";
			for (int i = 0; i < items.size(); i++) {
				String str = items.get(i);
				if (str != null && !isPreDefine(str)) {
					if (!rtn.equals("")) rtn += "\n";
					rtn += str;
				}
			}
			final byte[] encode = rtn.getBytes();
			Utilities.putContent(path, encode);
		}
	}
	
	public int size() {return items.size();}
	
	public String get(int index) {
		return items.get(index);
	}
	
	/**
	 * Every removal rewrites the file at once.
	 */
	public void remove(int index) {
		items.remove(index);
		save();
	}
	
	/**
	 * Duplicates are detected by exact string match; a new phrase goes to the front and the file
	 * is rewritten.
	 */
	public void add(String str) {
		if (items.contains(str)) return;
		items.add(0, str);
		save();
	}
	
	/**
	 * Trims the given string and compares it ignoring case, so " Hello " matches a built-in phrase
	 * that reads "hello".
	 */
	private boolean isPreDefine(String str) {
		for (int i = 0; i < PRE_DEFINE.length; i++) {
			final String predefine = user.context.getString(PRE_DEFINE[i]);
			if (str.trim().equalsIgnoreCase(predefine)) return true;
		}
		return false;
	}
	
	/**
	 * Returns null when Storage has no root for this user, and then both load and save do nothing.
	 */
	private String getPath() {
		final String root = Storage.getUserRoot(user.id);
		if (root == null) return null;
		return root + "/sharecustom.cfg";
	}
	
	/**
	 * A row with single-line text that ends in an ellipsis and a trailing arrow icon. runnable and
	 * longPress are public so a list adapter can rebind them for each row.
	 */
	public static class SelectorLine extends LinearLayout {
		
		public final ImageView actionIcon;
		public final TextView valueView;
		public Runnable runnable = null;
		public Runnable longPress = null;
		
		public SelectorLine(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setBackgroundColor(Color.TRANSPARENT);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
			
			valueView = new TextView(context);
			valueView.setBackgroundColor(Color.TRANSPARENT);
			valueView.setGravity(Gravity.LEFT);
			valueView.setTextSize(14);
			valueView.setSingleLine();
			valueView.setEllipsize(TextUtils.TruncateAt.END);
			valueView.setTextColor(Skin.COLOR);
			valueView.setText("");
			valueView.setPadding(Noza.scale(10), 0, Noza.scale(10), 0);
			addView(valueView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			
			actionIcon = new ImageView(context);
			actionIcon.setImageResource(R.drawable.next);
			addView(actionIcon, new LinearLayout.LayoutParams(Noza.scale(24), Noza.scale(24)));
			
			// The handlers are read when the touch fires rather than captured here, so later
			// reassignment takes effect, and a null handler does nothing.
			setOnTouchListener(new TouchListener(this, new Runnable() {
				@Override
				public void run() {if (runnable != null) runnable.run();}
			}, new Storage.OnMotionEvent() {
				@Override
				public void run(MotionEvent event) {
					if (longPress != null) longPress.run();
				}
			}).setBg(Skin.BLOCK_BG, Skin.BLOCK_LINE));
		}
		
	}
	
}
