/*
 * EditText whose setBold switches between the default bold and default normal typefaces, applying
 * the matching style flag too.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;

public class CnEditText extends EditText {
    
    public CnEditText(Context context) {
        super(context);
    }
    
    public void setBold(boolean b) {
        if (b) {
            this.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        } else {
            this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }
    
}
