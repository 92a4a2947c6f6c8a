/*
 * Dialog form for adding a phase to a column or editing an existing one, with fields for period,
 * price, discount limit, short intro and a detail mix. The period and mix pickers write their
 * results into private fields, the discount dropdown maps its label to a number, and a delayed
 * task fills the form from an existing phase before revealing it. The OK button runs submit, which
 * validates the inputs, posts them on a background thread, copies the saved values into the passed
 * Phase on success and dismisses the dialog from the success alert.
 */
package torsalor.noza.column.phase;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.mix.Mix;
import torsalor.up.mix.MixEditor;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.PeriodPicker;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.DropDownSelector;
import torsalor.up.util.layout.InputerWithTitle;

public class PhaseEditor extends UpDialog {
    /**
     * Null until the period picker returns or an existing phase is loaded; submit refuses to post
     * while start or end is null.
     */
    private String start = null;
    private String end = null;
    /**
     * Discount limit sent to the server: -1 for the no-limit option, otherwise 0, 0.25, 0.5 or
     * 0.75 as chosen in the dropdown.
     */
    private float discount_limit = -1;
    private Mix mix = new Mix();
    /**
     * URL of the uploaded mix, posted as the mix field; it starts from the existing phase's mix
     * and is replaced whenever the mix editor finishes an upload.
     */
    private String mixUrl = "";

    final Column c;

    /**
     * Null when adding; when set it selects the edit title, the prefill, the phaseid parameter and
     * the write-back after submit.
     */
    final Phase phase;

    final DropDownSelector.InputerWithOption intro;
    final DropDownSelector.InputerWithOption price;
    final InputerWithTitle period;
    final InputerWithTitle xml;
    final DropDownSelector discountLimit;

    public PhaseEditor(final UpLayout upLayout, final Column c, final Phase phase, final Runnable onDismiss) {
        super(upLayout, true);
        this.c = c;
        this.phase = phase;
        if (phase != null) {
            mixUrl = phase.mix;
        }

        frame.title.setText(phase == null ? R.string.add_phase : R.string.edit_phase);

        intro = new DropDownSelector.InputerWithOption(context, R.string.shortintro, "", null);

        price = new DropDownSelector.InputerWithOption(context, R.string.price, "", null);
        // The keyboard is limited to decimal numbers, but submit still parses and rounds whatever
        // text is entered.
        price.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);


        // Tapping the field opens the picker with the current start and end, which are still null
        // for a new phase until a period is chosen.
        period = new InputerWithTitle(context, R.string.period, R.string.period, new Runnable() {
            @Override
            public void run() {
                new PeriodPicker(upLayout, start, end, new PeriodPicker.OnPeriodReady() {
                    @Override
                    public void run(String start, String end) {
                        PhaseEditor.this.start = start;
                        PhaseEditor.this.end = end;
                        // A single-day period shows only the start; a range gives the end date a
                        // 23:59:59 time before conversion, unlike the midnight used for the start.
                        if (start.trim().equals(end.trim())) {
                            period.edit.setText(Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(start + " 00:00:00")));
                        } else {
                            period.edit.setText(Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(start + " 00:00:00")) + " ~ " + Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(end + " 23:59:59")));
                        }
                    }
                });
            }
        });

        xml = new InputerWithTitle(context, R.string.columndetail, R.string.columndetail, new Runnable() {
            @Override
            public void run() {
                // The editor opens on the current Mix object, so a mix already loaded for an
                // existing phase is edited rather than started afresh.
                new MixEditor(upLayout, context.getString(R.string.columndetail), mix, new MixEditor.OnMixUpLoaded() {
                    @Override
                    public void run(Mix rtn, String mixUrl) {
                        PhaseEditor.this.mixUrl = mixUrl;
                        mix = rtn;
                        xml.edit.setText(mix.getSummary());
                    }
                });
            }
        });

        TextView xmlHint = new TextView(context);
        xmlHint.setTextColor(Skin.COLOR_DARK);
        xmlHint.setTextSize(11);
        xmlHint.setText(R.string.edit_phase_mix_hint);
        xmlHint.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5));

        final ArrayList<String> discountLimitList = new ArrayList<String>();
        discountLimitList.add(context.getString(R.string.discount_limit_no));
        discountLimitList.add(context.getString(R.string.discount_limit_75));
        discountLimitList.add(context.getString(R.string.discount_limit_50));
        discountLimitList.add(context.getString(R.string.discount_limit_25));
        discountLimitList.add(context.getString(R.string.discount_limit_all));


        // Labels are matched back to values by string comparison; the no-limit label, or any label
        // not listed, resets the limit to -1.
        discountLimit = new DropDownSelector(context, R.string.discount_limit_title, discountLimitList, context.getString(R.string.discount_limit_no), new Utils.StringRunnable() {
            @Override
            public void run(String rtn) {
                if (rtn.equalsIgnoreCase(context.getString(R.string.discount_limit_all))) {
                    discount_limit = 0;
                } else if (rtn.equalsIgnoreCase(context.getString(R.string.discount_limit_25))) {
                    discount_limit = 0.25f;
                } else if (rtn.equalsIgnoreCase(context.getString(R.string.discount_limit_50))) {
                    discount_limit = 0.5f;
                } else if (rtn.equalsIgnoreCase(context.getString(R.string.discount_limit_75))) {
                    discount_limit = 0.75f;
                } else {
                    discount_limit = -1;
                }
            }
        });


        final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = UpLayout.scale(30);
        frame.content.setOrientation(LinearLayout.VERTICAL);
        frame.content.setBackgroundColor(Skin.BG);
        frame.content.setPadding(padding, padding, padding, padding);
        frame.content.addView(period, param);
        frame.content.addView(new Blank(context, UpLayout.scale(10)));
        frame.content.addView(price, param);
        frame.content.addView(new Blank(context, UpLayout.scale(10)));
        frame.content.addView(discountLimit, param);
        frame.content.addView(new Blank(context, UpLayout.scale(10)));
        frame.content.addView(intro, param);
        frame.content.addView(new Blank(context, UpLayout.scale(10)));
        frame.content.addView(xml, param);
        frame.content.addView(xmlHint, param);
        frame.content.addView(new Blank(context, UpLayout.scale(10)));
        // Hidden until the delayed task below fills the fields; for a forbidden user it is never
        // shown, because that task dismisses the dialog first.
        frame.content.setVisibility(View.INVISIBLE);

        setOk(new Runnable() {
            @Override
            public void run() {
                submit();
            }
        });

        MobclickAgent.onEvent(getContext(), "dialog_phase_editor");
        // On dismissal the main layout is refreshed before the caller's onDismiss runs, so that
        // callback sees the refreshed content.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                upLayout.refreshMain();
                if (onDismiss != null) onDismiss.run();
                System.gc();
            }
        });
        // After 100 ms, a forbidden user has the dialog dismissed; otherwise an existing phase's
        // values are copied into the form and the private fields, and the content is made visible
        // for both new and edited phases.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (upLayout.user.isForbidden()) {
                    dismiss();
                } else {
                    if (phase != null) {
                        intro.setText(phase.intro);
                        price.setText(phase.price + "");
                        PhaseEditor.this.start = phase.start;
                        PhaseEditor.this.end = phase.end;
                        PhaseEditor.this.discount_limit = phase.discount_limit;
                        if (PhaseEditor.this.start.trim().equals(PhaseEditor.this.end.trim())) {
                            period.edit.setText(Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(PhaseEditor.this.start + " 00:00:00")));
                        } else {
                            period.edit.setText(Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(PhaseEditor.this.start + " 00:00:00")) + " ~ " + Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(PhaseEditor.this.end + " 23:59:59")));
                        }

                        // Exact float comparisons pick the dropdown label; any value other than 0,
                        // 0.25, 0.5 or 0.75, such as -1, shows the no-limit label.
                        if (phase.discount_limit == 0) {
                            discountLimit.setText(context.getString(R.string.discount_limit_all));
                            discountLimit.setSelection(context.getString(R.string.discount_limit_all));
                        } else if (phase.discount_limit == 0.75f) {
                            discountLimit.setText(context.getString(R.string.discount_limit_75));
                            discountLimit.setSelection(context.getString(R.string.discount_limit_75));
                        } else if (phase.discount_limit == 0.5f) {
                            discountLimit.setText(context.getString(R.string.discount_limit_50));
                            discountLimit.setSelection(context.getString(R.string.discount_limit_50));
                        } else if (phase.discount_limit == 0.25f) {
                            discountLimit.setText(context.getString(R.string.discount_limit_25));
                            discountLimit.setSelection(context.getString(R.string.discount_limit_25));
                        } else {
                            discountLimit.setText(context.getString(R.string.discount_limit_no));
                            discountLimit.setSelection(context.getString(R.string.discount_limit_no));
                        }

                        // Only a mix stored as an http or https URL is fetched; the load callback
                        // sets the summary through runOnUiThread because it can arrive off the
                        // main thread.
                        if (phase.mix.trim().toLowerCase().startsWith("http://") || phase.mix.trim().toLowerCase().startsWith("https://")) {
                            Mix.loadMix(upLayout.user, phase.mix, new Mix.OnMixReady() {
                                @Override
                                public void run(Mix rtn) {
                                    mix = rtn;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            xml.edit.setText(mix.getSummary());
                                        }
                                    });
                                }
                            }, null);
                        } else {
                            // Otherwise the summary comes from the still-empty Mix the field was
                            // initialized with.
                            xml.edit.setText(mix.getSummary());
                        }
                    }
                    frame.content.setVisibility(View.VISIBLE);
                }
            }
        }, 100);
    }

    private void submit() {
        // Checks run in the order intro, period, start date, price, and the first failure shows an
        // alert and returns without posting anything.
        Utils.hideSoftInput(frame.content);

        final String cIntro = intro.getText();
        if (cIntro == null || cIntro.length() == 0) {
            Alert.alert(context, R.string.shortintro_error);
            return;
        }
        if (start == null || end == null) {
            Alert.alert(context, R.string.period_error);
            return;
        }
        // check for past days
        final String today = Utils.getStandardTime().split(" ")[0];
        if (Utils.string2Timestamp(start + " 00:00:00") < Utils.string2Timestamp(today + " 00:00:00")) {
            Alert.alert(context, R.string.period_error_1);
            return;
        }
        // Price is rounded to two decimals: input 9.999 gives 999.9, rounds to 1000 and becomes
        // 10.0, while 0.004 rounds to 0 and fails the 0.01 minimum. The 0 passed to getFloat is
        // its fallback, which that minimum also rejects.
        final float cPrice = Math.round(Utils.getFloat(price.getText(), 0) * 100) / 100f;
        if (cPrice < 0.01f) {
            Alert.alert(context, R.string.price_error);
            return;
        }

        Progress.show(context, context.getString(R.string.waiting));
        // The progress dialog is shown on the calling thread, then the request is built and sent
        // on a new thread.
        new Thread() {
            @Override
            public void run() {
                String url = "http://api.sample-service.example/phase/add.php?" + upLayout.user.getUrlArgu();
                url += "&column_id=" + c.id;
                // Only edits carry the phase id; a new phase is posted with just the column id.
                if (phase != null) {
                    url += "&phaseid=" + phase.id;
                }

                // Text values are encoded before posting, while price and discount_limit go as
                // plain float strings, for example "10.0" and "-1.0".
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("intro", Encode.encode(cIntro));
                post.put("start", Encode.encode(start));
                post.put("end", Encode.encode(end));
                post.put("price", cPrice + "");
                post.put("discount_limit", discount_limit + "");
                post.put("mix", Encode.encode(mixUrl));

                Uploader.getBasicUploader(context, new Utils.StringRunnable() {
                    @Override
                    public void run(String rtn) {
                        // The caller's Phase object is updated in place with the posted values, so
                        // whoever holds it sees the edit without another retrieve.
                        if (phase != null) {
                            phase.intro = cIntro;
                            phase.price = cPrice;
                            phase.discount_limit = discount_limit;
                            phase.start = start;
                            phase.end = end;
                            phase.mix = mixUrl;
                        }

                        // Dismissal happens from the alert's callback, which in turn fires the
                        // refresh and onDismiss listener set in the constructor.
                        Alert.alert(context, R.string.submit_ok, new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }).start(post, null, url, null, false);
            }
        }.start();
    }
}
