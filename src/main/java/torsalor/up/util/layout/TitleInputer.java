/*
 * A one-line form row with a title label on a pressed-colour background, a vertical divider, and a
 * text button that fills the remaining width. The button shows a hint and is built with
 * editOnClick. Resource ids of zero or below count as absent, and absent strings become empty
 * text.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class TitleInputer extends LinearLayout{
	
	private final CnTextView title;
	private final TextButton edit;
	
	public TitleInputer(Context context, final int titleResId, final int hintResId, final Runnable editOnClick){
		// Both ternaries turn an id of 0 or less into null, and the other constructor turns null
		// into an empty title or hint.
		this(context, titleResId <=0 ? null : context.getString(titleResId)
				, hintResId > 0 ? context.getString(hintResId) : null
				, editOnClick);
	}
	
	public TitleInputer(Context context, final String titleText, final String editText, final Runnable editOnClick){
		super(context);
		
		title = new CnTextView(context);
		title.setPadding(UpLayout.scale(20), UpLayout.scale(10)
				, UpLayout.scale(20), UpLayout.scale(10));
		title.setBackgroundColor(Skin.BG_PRESSED);
		title.setSingleLine();
		title.setTextSize(16);
		title.setTextColor(Color.DKGRAY);
		title.setText(titleText == null ? "" : titleText);
		
		edit = new TextButton(context, "", 16, Skin.COLOR, Skin.BG
									, Skin.BG_PRESSED, editOnClick);
		edit.setHintTextColor(Skin.COLOR_DARK);
		edit.setHint(editText == null ? "" : editText);
		edit.setGravity(Gravity.LEFT);
		edit.setPadding(UpLayout.scale(15), UpLayout.scale(10)
									, UpLayout.scale(15), UpLayout.scale(10));
		
		this.setBackgroundColor(Skin.BG_PRESSED);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(title, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(new LineVertical(context));
		this.addView(edit, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * An id of 0 or less clears the text instead of being looked up as a resource.
	 */
	public void setText(final int textResId){
		if(textResId <= 0) edit.setText("");
		else edit.setText(textResId);
	}
	
	public void setText(final String text){
		if(text == null) edit.setText("");
		else edit.setText(text);
	}
	
}
