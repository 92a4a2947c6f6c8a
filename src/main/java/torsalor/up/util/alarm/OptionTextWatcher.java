/*
 * After every edit, the whole current text is copied into option.text. The before and during
 * callbacks do nothing.
 */
package torsalor.up.util.alarm;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the option's text equal to what is typed in its row.
 */
class OptionTextWatcher implements TextWatcher {

    final Option.OptionInputer inputer;
    private final Option option;

    OptionTextWatcher(final Option.OptionInputer inputer, final Option option) {
        this.inputer = inputer;
        this.option = option;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // An empty row gives an empty string here, never null.
        option.text = s.toString();
    }
}
