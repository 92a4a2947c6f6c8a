/*
 * Lets the user pick a date and time that is not in the past, inside an UpDialog frame holding a
 * DateTimeSelector seeded from current. On OK the selected string is parsed back to milliseconds
 * and checked against the clock before it reaches onReady.
 */
package torsalor.up.util.dialog;

import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Calendar;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.DateTimeSelector;

public class DateTimePicker extends UpDialog {

    public DateTimePicker(final UpLayout upLayout, final String current, final Utils.StringRunnable onReady) {
        super(upLayout, false);

        frame.title.setText(R.string.datetime);

        final Calendar calendar = Calendar.getInstance();
        // current is parsed as it is, so it must already include the time part that
        // string2Timestamp expects.
        calendar.setTimeInMillis(Utils.string2Timestamp(current));
        final DateTimeSelector datetime = new DateTimeSelector(context, calendar, true);

        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setGravity(Gravity.CENTER);
        final int blank = UpLayout.scale(40f);
        frame.content.setPadding(blank, blank, blank, blank);
        frame.content.addView(datetime, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setOk(new Runnable() {
            public void run() {
                final String rtn = datetime.getString();
                final long millis = Utils.string2Timestamp(rtn);
                // A time earlier than now shows an alert and keeps the dialog open. A time equal
                // to now or later dismisses and passes the selector's string, not the parsed
                // millis, to onReady.
                if (millis < System.currentTimeMillis()) {
                    Alert.alert(context, R.string.hint_alarm_time);
                } else {
                    dismiss();
                    if (onReady != null) onReady.run(rtn);
                }
            }
        });
    }
}
