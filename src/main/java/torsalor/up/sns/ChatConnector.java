/*
 * Dialog that opens a chat with another account after the user types that account's username and
 * code. The start action checks both fields and looks the account up through UserItem.retrieve. It
 * then either opens the user's own settings or closes the dialog and starts a chat with the
 * account it found.
 */
package torsalor.up.sns;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.user.MySettings;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Skin;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.InputerWithOption;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class ChatConnector extends UpDialog {

    public ChatConnector(final NozaLayout upLayout) {
        super(upLayout, true);

        frame.title.setText(R.string.user_connect);

        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final TextViewBorderLeft textHelp = new TextViewBorderLeft(context);
        textHelp.setText(Html.fromHtml(context.getString(R.string.user_connect_hint)));

        final InputerWithOption username = new InputerWithOption(context, R.string.username, "", null, true);
        final InputerWithOption usercode = new InputerWithOption(context, R.string.usercode, "", null, true);

        // padding is 20 scaled units and doubles as the gap between the two inputs; the hint gets
        // a larger 30-unit gap below it.
        final int padding = Noza.scale(20f);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setPadding(padding, padding, padding, padding);
        frame.content.addView(textHelp, param);
        frame.content.addView(new Blank(context, Noza.scale(30f)));
        frame.content.addView(username, param);
        frame.content.addView(new Blank(context, padding));
        frame.content.addView(usercode, param);

        // The name is checked first, so an empty name is reported even when the code is also
        // empty. Lengths are taken without trimming, so spaces count as input.
        setStart(new Runnable() {
            @Override
            public final void run() {
                final String name = username.getText();
                if (name.length() == 0) {
                    Alert.toast(upLayout.context, R.string.hint_username);
                } else {
                    final String code = usercode.getText();
                    if (code.length() == 0) {
                        Alert.toast(upLayout.context, R.string.hint_usercode);
                    } else {
                        UserItem.retrieve(upLayout, name, code, new UserItem.OnUserItemReady() {
                            @Override
                            public void run(UserItem userItem) {
                                // If the lookup returns the current user, the settings screen
                                // opens and this dialog stays open. Any other account closes the
                                // dialog before a chat starts with that account's id, domain and
                                // sex.
                                if (userItem.id.equals(upLayout.user.id)) {
                                    MySettings.open(upLayout, null);
                                } else {
                                    dismiss();
                                    Chat.start(upLayout, userItem.id, userItem.domain, userItem.sex);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Records one analytics event each time the dialog is built.
        MobclickAgent.onEvent(getContext(), "feature_connector");

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                // Requests a garbage collection when the dialog closes.
                System.gc();
            }
        });

        // Focus and the soft keyboard are requested 150 ms later, after the constructor has
        // finished. The request is posted on a Handler bound to the constructing thread's Looper.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                username.edit.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(username.edit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 150);
    }

}
