/*
 * Dialog for choosing when the user accepts random chats, stored as profile.accept_time. The five
 * options map by list index to values 0 to 3, and the last option is stored as -1. The selector
 * listener updates a pending selection. OK pushes that selection to the server with sync and keeps
 * it only when sync succeeds. getAcceptTimeString maps a stored value back to its label.
 */
package torsalor.up.sns;

import android.text.Html;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.SelectorLayout;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class ChatMatcherSetup extends UpDialog {

    /**
     * Pending accept time, -1 or 0 to 3; OK is the only place it is copied into the profile.
     */
    int selection = 0;

    final SelectorLayout selector;

    public ChatMatcherSetup(final NozaLayout upLayout, final Runnable onReady) {
        super(upLayout, false);

        frame.title.setText(R.string.randomchat_time);

        selection = upLayout.user.profile.accept_time;

        final int padding = Noza.scale(20f);

        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setPadding(padding, padding, padding, padding);

        final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
        textHelp.setText(Html.fromHtml(context.getString(R.string.randomchat_time_hint)));
        frame.content.addView(textHelp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ArrayList<String> options = new ArrayList<String>();
        options.add(context.getString(R.string.accepttime_always_yes));
        options.add(context.getString(R.string.accepttime_day));
        options.add(context.getString(R.string.accepttime_evening));
        options.add(context.getString(R.string.accepttime_eveningandweekend));
        options.add(context.getString(R.string.accepttime_always_no));

        // The selector reports the chosen label text, so its index is found by a case-insensitive
        // search of options. Picking the last option (index 4) stores -1, and the selector is
        // redrawn with that label. Text that matches no option changes nothing.
        selector = new SelectorLayout(context, options, new Storage.StringRunnable() {
            @Override
            public final void run(String s) {
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).equalsIgnoreCase(s)) {
                        if (i == 4) {
                            selection = -1;
                        } else {
                            selection = i;
                        }
                        selector.setSelection(s);
                        break;
                    }
                }
            }
        });
        selector.setPadding(padding, padding, padding, padding);
        // Maps the stored value back to a list index: -1 selects options[4], and any other value
        // is used directly as the index.
        selector.setSelection(options.get((selection == -1 ? 4 : selection)));
        // Hints are set only on the three time-window options, indices 1 to 3.
        selector.setHint(1, context.getString(R.string.accepttime_day_hint));
        selector.setHint(2, context.getString(R.string.accepttime_evening_hint));
        selector.setHint(3, context.getString(R.string.accepttime_eveningandweekend_hint));
        frame.content.addView(selector, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setOk(new Runnable() {
            @Override
            public final void run() {
                // The dialog closes first. If the choice equals the current accept_time, nothing
                // else happens and onReady is not called.
                dismiss();
                if (selection != upLayout.user.profile.accept_time) {
                    // The profile is changed before sync so sync sends the new value; originale
                    // keeps the old value for the failure path.
                    final int originale = upLayout.user.profile.accept_time;
                    upLayout.user.profile.accept_time = selection;
                    Progress.show(context, context.getString(R.string.waiting));
                    upLayout.user.sync(new Runnable() {
                        @Override
                        public void run() {
                            Progress.hide(context);
                            // The local save happens only after sync succeeds.
                            upLayout.user.save();
                            if (onReady != null) {
                                onReady.run();
                            }
                        }
                    }, new Storage.StringRunnable() {
                        @Override
                        public void run(String rtn) {
                            // On failure the old value is restored in memory and the returned
                            // message is shown as a toast.
                            upLayout.user.profile.accept_time = originale;
                            Progress.hide(context);
                            Alert.toast(upLayout.context, rtn);
                        }
                    });
                }
            }
        });
    }

    public static String getAcceptTimeString(User user) {
        // Values outside -1 to 3 fall back to the same label as 0.
        return user.profile.accept_time == -1 ? user.context.getString(R.string.accepttime_always_no) : user.profile.accept_time == 0 ? user.context.getString(R.string.accepttime_always_yes) : user.profile.accept_time == 1 ? user.context.getString(R.string.accepttime_day) : user.profile.accept_time == 2 ? user.context.getString(R.string.accepttime_evening) : user.profile.accept_time == 3 ? user.context.getString(R.string.accepttime_eveningandweekend) : user.context.getString(R.string.accepttime_always_yes);
    }

}
