/*
 * Dialog for random chat: the user picks which sexes to be matched with, then asks the server for
 * a match. Toggling a sex in the selector edits the selections list, writes it into the profile's
 * accept string and saves the user locally. Closing the dialog asks the user object to sync. Start
 * checks score_access before match checks the target list and sends the request; a reply naming a
 * user opens a chat with that user.
 */
package torsalor.up.sns;

import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.chat.ChatSettings;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.Skin;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.SexSelectorLayout;
import torsalor.up.util.layout.TextViewBorderLeft;

public class ChatMatcher extends UpDialog {

    /**
     * Chosen target sex codes. The list starts from the profile and is edited in place by the
     * selector; its order sets the order of the accept string.
     */
    private final ArrayList<Integer> selections;
    private final SexSelectorLayout inner;

    public ChatMatcher(final NozaLayout upLayout) {
        super(upLayout, false);

        frame.title.setText(R.string.randomchat);

        // Opens the accept-time settings dialog; its ready callback does nothing.
        setTextButton(R.string.randomchat_time, new Runnable() {
            @Override
            public final void run() {
                new ChatSettings(upLayout, new Runnable() {
                    @Override
                    public final void run() {
                    }
                });
            }
        });

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int padding = Noza.scale(20f);

        selections = upLayout.user.profile.getTargetSexList();

        final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
        textHelp.setText(Html.fromHtml(context.getString(R.string.randomchat_hint)));

        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
        frame.content.setPadding(padding, padding, padding, padding);
        frame.content.addView(textHelp, params);

        inner = new SexSelectorLayout(context, new Utils.IntRunnable() {
            @Override
            public final void run(int in) {
                // The cast to Integer makes remove drop the value in itself, not the element at
                // index in.
                if (selections.contains(in)) {
                    selections.remove((Integer) in);
                } else {
                    selections.add(in);
                }
                inner.setSelection(selections);
                // Rebuilds accept from scratch, with each code in brackets. For example,
                // selections [1] plus a tap on 2 gives [1, 2] and "[1][2]"; tapping 1 again leaves
                // "[2]".
                String newAccept = "";
                for (int i = 0; i < selections.size(); i++) {
                    newAccept += "[" + selections.get(i) + "]";
                }
                upLayout.user.profile.accept = newAccept;
                upLayout.user.save();
            }
        });
        inner.setSelection(selections);
        frame.content.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        setStart(new Runnable() {
            @Override
            public final void run() {
                // Matching needs score_access of at least 50; below that, only an alert is shown.
                if (upLayout.user.profile.score_access < 50) {
                    Alert.alert(context, context.getString(R.string.randomchat_no_score_access));
                } else {
                    match();
                }
            }
        });

        MobclickAgent.onEvent(getContext(), "feature_matcher");

        // On close the user is synced with empty callbacks, so success or failure is ignored.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                upLayout.user.sync(new Runnable() {
                    @Override
                    public void run() {
                        // Do nothing.
                    }
                }, new Utils.StringRunnable() {
                    @Override
                    public void run(String rtn) {
                        // Do nothing.
                    }
                });
            }
        });
    }

    public void match() {
        final String acceptString = upLayout.user.profile.getTargetSexString(context);
        // A blank target description from the profile stops the request with a hint alert.
        // Otherwise a progress dialog is shown, and both network callbacks hide it.
        if (acceptString.trim().equals("")) {
            Alert.alert(context, context.getString(R.string.randomchat_target_hint));
        } else {
            Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
            String url = "http://user.app.example/match.php?" + upLayout.user.getUrlArgu();
            // The first callback shows the reply in an alert; the second parses the reply as a
            // UserItem.
            Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
                @Override
                public void run(String rtn) {
                    Progress.hide(upLayout.getContext());
                    Alert.alert(context, rtn);
                }
            }, new Utils.StringRunnable() {
                @Override
                public void run(String rtn) {
                    Progress.hide(upLayout.getContext());
                    final UserItem userItem = new UserItem(rtn);
                    // A reply that yields no id keeps the dialog open and shows a toast; otherwise
                    // the dialog closes before the chat opens.
                    if (userItem.id == null) {
                        Alert.toast(upLayout.getContext(), "Null user item.");
                    } else {
                        dismiss();
                        Chat.chat(upLayout, userItem.id, null);
                    }
                }
            });
        }
    }

}
