/*
 * Runs from the mode menu: it hides that menu first, then shows a two-line menu, and each of those
 * lines hides that menu before it acts. A score of 0 stands for no limit in both actions.
 */
package torsalor.up.util.alarm;

import android.content.Context;
import android.text.InputType;

import torsalor.noza.R;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.layout.MenuList;

/**
 * Menu action for the option's limit. "No limit" sets the score to 0; the other line asks for a
 * number, which ScoreInputListener stores.
 */
class ScoreSetter implements Runnable {

    final ModeChooser modeChooser;
    private final Context context;
    private final Option option;

    ScoreSetter(final ModeChooser modeChooser, final Context context, final Option option) {
        this.modeChooser = modeChooser;
        this.context = context;
        this.option = option;
    }

    @Override
    public void run() {
        Menu.hide(context);
        final MenuList menu = new MenuList(context);
        menu.addLine(R.string.option_limit_no, new Runnable() {
            @Override
            public void run() {
                Menu.hide(context);
                // Zero is the no-limit value, and the prompt below shows it as an empty field.
                option.score = 0;
            }
        });
        menu.addLine(R.string.option_limit_title, new Runnable() {
            @Override
            public void run() {
                Menu.hide(context);
                // The field is prefilled only when a limit is set: a score of 5 shows "5" and a
                // score of 0 shows an empty field. Input is limited to numbers, and
                // ScoreInputListener writes the result back to the option.
                new Prompt(context, context.getString(R.string.option_limit_title), null,
                        option.score > 0 ? String.valueOf(option.score) : "",
                        InputType.TYPE_CLASS_NUMBER, true, false, new ScoreInputListener(ScoreSetter.this, option));
            }
        });
        Menu.show(menu);
    }
}
