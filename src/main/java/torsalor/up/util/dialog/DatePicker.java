/*
 * Lets the user pick a date no earlier than today, inside an UpDialog frame with an optional HTML
 * hint above a DateSelector. The current value seeds the selector. OK checks the picked date and,
 * when it passes, dismisses and hands the date string to onReady.
 */
package torsalor.up.util.dialog;

import android.view.Gravity;
import android.widget.LinearLayout;

import java.text.Collator;
import java.util.Calendar;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DateSelector;
import torsalor.up.util.layout.TextViewBorderLeft;

public class DatePicker extends UpDialog {

    public DatePicker(final UpLayout upLayout, final String current,
            final String hint, final Utils.StringRunnable onReady) {
        super(upLayout, false);

        frame.title.setText(R.string.choosedate);

        final int blank = UpLayout.scale(40f);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
        frame.content.setPadding(blank, blank, blank, blank);

        // hint is optional; when given it is rendered as HTML with a spacer of the same blank size
        // below it.
        if (hint != null) {
            final TextViewBorderLeft hintText = new TextViewBorderLeft(context);
            hintText.setHtml(hint);
            frame.content.addView(hintText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            frame.content.addView(new Blank(context, blank));
        }

        final String fullDate;
        // current must be non-null. A value with no space is treated as a bare date and given a
        // midnight time, so string2Timestamp receives a full date-time string.
        if (!current.contains(" ")) {
            fullDate = current + " 00:00:00";
        } else {
            fullDate = current;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Utils.string2Timestamp(fullDate));
        final DateSelector selector = new DateSelector(context, calendar);
        selector.setPadding(blank, blank, blank, blank);
        frame.content.addView(selector, new LinearLayout.LayoutParams(UpLayout.scale(320f), LinearLayout.LayoutParams.WRAP_CONTENT));

        setOk(new Runnable() {
            public void run() {
                final String start = selector.getString();
                // Compares the picked date with the date part of the current standard time as
                // text. An earlier date shows an error alert and leaves the picker open, while
                // today or later is accepted.
                if (Collator.getInstance().compare(start, Utils.getStandardTime().split(" ")[0]) < 0) {
                    Alert.alert(context, R.string.choosedate_error2);
                } else {
                    dismiss();
                    if (onReady != null) onReady.run(start);
                }
            }
        });
    }
}
