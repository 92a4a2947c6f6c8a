/*
 * Text field that can switch to a bold typeface and simulate a delete keypress.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.widget.EditText;

public class CnEditText extends EditText{
	public CnEditText(Context context) {
		super(context);
	}
	
	public void setBold(boolean bold) {
		if (bold) this.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		else this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
	}
	
	public void del() {
		// Sends a delete key-down through onKeyDown, removing text as a real keypress would.
		this.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
	}
	
}
