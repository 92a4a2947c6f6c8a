/*
 * Asks for one line or a block of text inside an UpDialog frame and hands the checked value to
 * onPromptReturn. The constructor fills in the frame's title, an optional HTML message and the
 * Inputer. It wires OK to validate and return the text, and wires the title back button and the
 * dismiss runnable to close the dialog and run onCancel. Focus and the soft keyboard are requested
 * 150 ms later. The shorter constructors fix plain text input, a single line and no blanks.
 */
package torsalor.up.standard;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Inputer;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class Prompt extends UpDialog {
    
    /**
     * Read only when the dialog is closed without OK, so a caller may assign it after
     * construction.
     */
    public Runnable onCancel = null;
    final Inputer edit;
    
    public Prompt(final Context context, final String title, final String message, String defaultValue, int inputType, final boolean singleLine, final boolean allowBlank, final Storage.StringRunnable onPromptReturn) {
        super(context, null, false, false, false);
        
        // A null title falls back to the generic input string, which is also used as the field's
        // hint.
        frame.title.setText(title == null ? context.getString(R.string.input) : title);
        frame.titleLayout.setBack(new Runnable() {
            public void run() {
                dismiss();
                if (onCancel != null) onCancel.run();
            }
        });
        
        int padding = Noza.scale(30);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setPadding(padding, padding, padding, padding);
        
        // A message of only whitespace is not shown; the same message is the toast text whenever
        // validation fails.
        if (message != null && message.trim().length() > 0) {
            TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
            textHelp.setText(Html.fromHtml(message));
            frame.content.addView(textHelp, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            frame.content.addView(new Blank(context, padding));
        }
        
        edit = new Inputer(context);
        edit.paint.setColor(Skin.COLORFUL);
        edit.setHint(title == null ? context.getString(R.string.input) : title);
        edit.setSingleLine(singleLine);
        edit.setInputType(inputType);
        edit.setText(defaultValue == null ? "" : defaultValue);
        frame.content.addView(edit, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        setOk(new Runnable() {
            public void run() {
                // Without a result callback OK does nothing and the dialog stays open.
                if (onPromptReturn == null) return;
                try {
                    if (edit == null || edit.getText() == null) {
                        Alert.toast(context, message);
                    } else {
                        String rtn = edit.getText().toString();
                        if (rtn == null) {
                            Alert.toast(context, message);
                        } else {
                            // Single quotes are stripped from the input
                            rtn = rtn.replace("'", "");
                            // Blankness is judged after trimming, but the value passed on keeps
                            // its spaces, e.g. " a'b " becomes " ab "; a lone "'" becomes empty
                            // and is rejected unless allowBlank.
                            if (rtn.trim().equals("") && !allowBlank) {
                                Alert.toast(context, message);
                            } else {
                                final String input = rtn;
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden first; 100 ms later the dialog closes and
                                // the value is delivered.
                                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        dismiss();
                                        onPromptReturn.run(input);
                                    }
                                }, 100);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception during validation is shown as a toast and leaves the dialog
                    // open.
                    Alert.toast(context, e.getLocalizedMessage());
                }
            }
        });
        
        setDismissRunnable(new Runnable() {
            public void run() {
                dismiss();
                if (onCancel != null) onCancel.run();
            }
        });
        
        new Handler().postDelayed(new Runnable() {
            public void run() {
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 150);
    }
    
    public Prompt(final Context context, int title, int message, String defaultValue, final Storage.StringRunnable onPromptReturn) {
        // Resolves both resource ids to strings before delegating.
        this(context, context.getString(title), context.getString(message), defaultValue, InputType.TYPE_CLASS_TEXT, true, false, onPromptReturn);
    }
    
    public Prompt(final Context context, final String title, final String message, String defaultValue, final Storage.StringRunnable onPromptReturn) {
        this(context, title, message, defaultValue, InputType.TYPE_CLASS_TEXT, true, false, onPromptReturn);
    }
    
}
