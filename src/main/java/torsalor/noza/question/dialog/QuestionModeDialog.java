/*
 * Opens a dialog that lists questions for a numeric mode through QList and shows a surprise cover
 * when an answer triggers one. All the static open overloads funnel into the private constructor,
 * and a "questionmode:" shortcut string is parsed into a mode. For modes 2 and 12 the static
 * dialog field holds the open instance, so openMy and openMyFind refresh it instead of stacking a
 * second one; dismissing clears the field. Those two modes also get an add button in the title bar
 * and an empty-list hint header that appears after each refresh.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.legacy.FinderAddDialog;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.noza.question.layout.QList;
import torsalor.noza.question.layout.SupriseCover;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.ResourceButton;

public class QuestionModeDialog extends UpDialog {

    public static final String SHORTCUT = "questionmode:";

    /**
     * Only strings that start with the prefix do anything; "questionmode:7" opens mode 7, and a
     * suffix that getInt turns into a negative number, such as its -1 default, is ignored.
     */
    public static void open(NozaLayout upLayout, String url) {
        if (url.startsWith(SHORTCUT)) {
            int mode = Utilities.getInt(url.substring(SHORTCUT.length()), -1);
            if (mode < 0) {
                return;
            }
            open(upLayout, mode);
        }
    }

    /**
     * Set only by dialogs of mode 2 or 12 and cleared when they are dismissed. Both modes share
     * it, so openMy refreshes whichever of the two is currently open.
     */
    public static QuestionModeDialog dialog = null;

    // mode 2: my questions, mode 12: my finders
    public static void openMy(NozaLayout upLayout) {
        if (dialog == null) {
            open(upLayout, 2);
        } else {
            dialog.refresh();
        }
    }

    public static void openMyFind(NozaLayout upLayout) {
        if (dialog == null) {
            open(upLayout, 12);
        } else {
            dialog.refresh();
        }
    }

    public static void open(NozaLayout upLayout, int mode) {
        open(upLayout, mode, null, null);
    }

    public static void open(NozaLayout upLayout, int mode, String label) {
        open(upLayout, mode, label, null);
    }

    /**
     * The new instance is not kept here; only the constructor records it, in dialog, for modes 2
     * and 12.
     */
    public static void open(NozaLayout upLayout, int mode, String label, Runnable onDialogDismiss) {
        new QuestionModeDialog(upLayout, mode, label, onDialogDismiss);
    }

    private final QList questionList;
    private final SupriseCover suprise;

    private QuestionModeDialog(final NozaLayout upLayout, final int mode, String label, final Runnable onDialogDismiss) {
        super(upLayout, false);
        frame.title.setText(QList.getModeTitle(context, mode, label));
        // The title-bar add action opens the finder add dialog for mode 12 and the question add
        // dialog for mode 2.
        if (mode == 2 || mode == 12) {
            frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
            frame.titleLayout.setMenu(new Runnable() {
                @Override
                public void run() {
                    if (mode == 12) {
                        FinderAddDialog.open(upLayout);
                    } else {
                        new QuestionAddDialog(upLayout);
                    }
                }
            });
        }

        questionList = new QList(upLayout, mode, label, new QuestionUtil.AnswerRunnable() {
            @Override
            public void run(Question question, Answer answer) {
                suprise.show(upLayout, question, answer);
            }
        });
        frame.content.addView(questionList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Other modes never touch dialog; on dismiss they only run the caller's callback.
        if (mode != 2 && mode != 12) {
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (onDialogDismiss != null) {
                        onDialogDismiss.run();
                    }
                }
            });
        } else {
            TextView noHistory = new TextView(context);
            noHistory.setBackgroundColor(Color.TRANSPARENT);
            noHistory.setTextSize(14.0f);
            noHistory.setTextColor(Skin.COLOR);
            noHistory.setSingleLine(true);
            noHistory.setGravity(Gravity.CENTER);
            noHistory.setText(mode == 2 ? R.string.no_myquestion : R.string.no_mysurveyfind);
            noHistory.setPadding(0, 0, Noza.scale(15), 0);

            LinearLayout hintLayout = new LinearLayout(context);
            hintLayout.setOrientation(LinearLayout.HORIZONTAL);
            hintLayout.setPadding(Noza.scale(25), Noza.scale(15), Noza.scale(25), Noza.scale(15));
            hintLayout.setGravity(Gravity.CENTER_VERTICAL);
            hintLayout.addView(noHistory, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The start button does the same as the title-bar add action, chosen by mode.
            hintLayout.addView(new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_start, R.drawable.button_start_pressed), new Runnable() {
                @Override
                public void run() {
                    if (mode == 12) {
                        FinderAddDialog.open(upLayout);
                    } else {
                        new QuestionAddDialog(upLayout);
                    }
                }
            }), Noza.scale(120), Noza.scale(50));

            frame.header.setOrientation(LinearLayout.VERTICAL);
            frame.header.setPadding(0, 0, 0, 0);
            frame.header.setBackgroundColor(Skin.BLOCK_BG);
            frame.header.addView(hintLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.header.addView(new Line(context, Skin.BLOCK_LINE));
            // Hidden at first; onRefresh decides its visibility once the list has loaded.
            frame.header.setVisibility(View.GONE);

            questionList.onRefresh = new Runnable() {
                @Override
                public void run() {
                    // An empty list shows the hint and hides loadMore, and a non-empty one does
                    // the reverse.
                    frame.header.setVisibility(questionList.questions.size() == 0 ? View.VISIBLE : View.GONE);
                    questionList.loadMore.setVisibility(questionList.questions.size() <= 0 ? View.GONE : View.VISIBLE);
                }
            };
            // Recorded before the first refresh so that openMy and openMyFind calls during loading
            // refresh this instance.
            dialog = this;
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Clearing the field lets the next openMy or openMyFind build a new dialog.
                    dialog = null;
                    if (onDialogDismiss != null) {
                        onDialogDismiss.run();
                    }
                }
            });
        }

        // questionList's callback reads suprise, which is only assigned here, so it depends on the
        // callback firing after construction.
        suprise = new SupriseCover(context);
        frame.addView(suprise, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (mode == 2) {
            MobclickAgent.onEvent(getContext(), "dialog_my_question");
        } else if (mode == 12) {
            MobclickAgent.onEvent(getContext(), "dialog_my_finder");
        } else {
            MobclickAgent.onEvent(getContext(), "dialog_question_list");
        }

        // The list starts loading at once, inside the constructor.
        refresh();
    }

    /**
     * Reloads the list, which in modes 2 and 12 also reruns onRefresh.
     */
    public void refresh() {
        questionList.refresh();
    }

}
