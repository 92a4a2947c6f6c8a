/*
 * Holds one phase record of a column, filled by parsing a semicolon-separated key=value string,
 * and formats its price and date range for display. The static retrieve method requests a phase by
 * id, passes the returned text to the parsing constructor, and hands the result to an OnPhaseReady
 * callback only when the text yielded an id. PhaseEditor reads these public fields to prefill its
 * form and writes them back after a successful submit.
 */
package torsalor.noza.column.phase;

import android.content.Context;

import java.util.HashMap;

import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;

public class Phase {
    public String id = null;
    public String column_id = null;
    public String user_id = null;
    public String name = null;
    public String intro = null;
    public String mix = null;
    /**
     * Empty rather than null, so a phase whose text lacks the start or end key still has strings
     * to trim and format.
     */
    public String start = "";
    public String end = "";
    public float price = 0;
    public float discount_limit = 0;

    public int pending_clear = 0;

    public String getPriceStr(Context context) {
        return Utils.getPrice(context, price);
    }

    /**
     * When start and end match after trimming, one month-and-day is shown; otherwise both are
     * joined by a tilde, which has spaces around it only when blank is true. Each date gets a
     * midnight time appended before it is turned into a timestamp.
     */
    public String getPeriodStr(Context context, boolean blank) {
        if ((start != null) && (end != null) && start.trim().equals(end.trim())) {
            return Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(start + " 00:00:00"));
        } else {
            return Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(start + " 00:00:00")) + (blank ? " ~ " : "~") + Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(end + " 00:00:00"));
        }
    }

    /**
     * Keys missing from the parsed map leave the field defaults in place; for example
     * "id=7;price=3.5" sets only id and price. Name, intro, mix and the dates go through
     * Encode.decode, while ids are stored as given.
     */
    public Phase(String data) {
        final HashMap<String, String> map = Utils.string2map(data, ";", "=", false);
        if (map != null) {
            if (map.containsKey("id")) id = map.get("id");
            if (map.containsKey("column_id")) column_id = map.get("column_id");
            if (map.containsKey("user_id")) user_id = map.get("user_id");

            if (map.containsKey("phase_name"))
                name = Encode.decode(map.get("phase_name"));
            if (map.containsKey("phase_intro"))
                intro = Encode.decode(map.get("phase_intro"));
            if (map.containsKey("phase_mix"))
                mix = Encode.decode(map.get("phase_mix"));
            if (map.containsKey("phase_start"))
                start = Encode.decode(map.get("phase_start"));
            if (map.containsKey("phase_end"))
                end = Encode.decode(map.get("phase_end"));

            if (map.containsKey("price"))
                price = Utils.getFloat(map.get("price"), 0);
            // The -1 handed to getFloat as fallback is the same value the editor uses for its
            // no-limit option.
            if (map.containsKey("discount_limit"))
                discount_limit = Utils.getFloat(map.get("discount_limit"), -1);

            if (map.containsKey("pending_clear"))
                pending_clear = Utils.getInt(map.get("pending_clear"), 0);
        }
    }

    public abstract static class OnPhaseReady {
        public abstract void run(Phase phase);
    }

    public static void retrieve(User user, String phaseId, final OnPhaseReady onPhaseReady) {
        String url = "http://api.sample-service.example/phase/get.php?" + user.getUrlArgu();
        url += "&phaseid=" + phaseId;
        Network.getResult(user, url, new Utils.StringRunnable() {
            @Override
            public void run(String rtn) {
            }
        }, new Utils.StringRunnable() {
            @Override
            public void run(String rtn) {
                Phase p = new Phase(rtn);
                // A response without an id key leaves p.id null, so the callback is skipped and
                // the caller is not notified.
                if (p.id != null && onPhaseReady != null) {
                    onPhaseReady.run(p);
                }
            }
        });
    }
}
