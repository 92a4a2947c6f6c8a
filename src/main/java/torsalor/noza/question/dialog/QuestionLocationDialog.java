/*
 * Lets the user pick a province or a city from a three-column grid of names fetched from the
 * server. After a 150 ms delay the constructor calls refresh, which replaces items with the
 * returned lines, sorts them for Chinese collation and notifies the adapter. Tapping a cell
 * dismisses the dialog and passes that name to the caller's callback.
 */
package torsalor.noza.question.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.Alert;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.TouchListener;

public class QuestionLocationDialog extends UpDialog {

    private final GridView grid;
    private final BaseAdapter adapter;
    /**
     * Picks the title and the query parameter; any value other than 6 requests provinces, while
     * only 5 and 6 set a title.
     */
    private final int mode;
    /**
     * Backs the adapter and is changed only in refresh's success callback.
     */
    private final ArrayList<String> items = new ArrayList<String>();

    public QuestionLocationDialog(final NozaLayout upLayout, int mode, final Storage.StringRunnable onLocationClick) {
        super(upLayout, false);
        this.mode = mode;

        // 5 lists provinces, 6 lists cities
        if (mode == 5) {
            frame.title.setText(R.string.province);
        } else if (mode == 6) {
            frame.title.setText(R.string.city);
        }

        grid = new GridView(context);
        grid.setBackgroundColor(Skin.BG);
        grid.setCacheColorHint(Color.TRANSPARENT);
        grid.setFadingEdgeLength(0);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(Noza.scale(5));
        grid.setVerticalSpacing(Noza.scale(5));
        adapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new cell is styled only when no recycled view is given; recycled cells keep
                // their styling and only get new text and a new touch listener.
                if (convertView == null) {
                    convertView = new TextView(context);
                    ((TextView) convertView).setTextSize(14f);
                    ((TextView) convertView).setTextColor(Skin.COLOR);
                    ((TextView) convertView).setBackgroundColor(Color.WHITE);
                    ((TextView) convertView).setGravity(Gravity.CENTER);
                    ((TextView) convertView).setSingleLine();
                    ((TextView) convertView).setEllipsize(TextUtils.TruncateAt.END);
                    ((TextView) convertView).setPadding(Noza.scale(10), Noza.scale(10), Noza.scale(10), Noza.scale(10));
                    ((TextView) convertView).setTextColor(Skin.COLOR);
                    ((TextView) convertView).setBackgroundColor(Color.WHITE);
                }

                // Any exception while binding a cell, such as a position outside items, is shown
                // as a toast, and the cell is still returned.
                try {
                    final String item = items.get(position);
                    ((TextView) convertView).setText(item);
                    ((TextView) convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the callback, so the callback runs
                            // with the picker already closing.
                            QuestionLocationDialog.this.dismiss();
                            if (onLocationClick != null) {
                                onLocationClick.run(item);
                            }
                        }
                    }, null).setBg(Color.WHITE, Color.LTGRAY));
                } catch (Exception e) {
                    Alert.toast(upLayout.context, e.getLocalizedMessage());
                }

                return convertView;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position rather than the name; only getView reads the names,
                // directly from items.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        grid.setAdapter(adapter);

        frame.content.setBackgroundColor(Skin.BG);
        frame.content.addView(grid);

        MobclickAgent.onEvent(getContext(), "dialog_question_location");

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fetch starts 150 ms after construction, on the looper of the thread that
                // created the Handler.
                refresh();
            }
        }, 150);

    }

    private void refresh() {
        frame.titleLayout.progress.setVisibility(View.VISIBLE);

        String url = "http://user.app.example/locations.php?" + upLayout.user.getUrlArgu();
        url = url + "&mode=" + (mode == 6 ? "city" : "province");
        upLayout.getLines(url, new Storage.StringRunnable() {
            @Override
            public void run(String rtn) {
                frame.titleLayout.progress.setVisibility(View.GONE);
                // On failure the spinner stops and the returned text is shown as a toast, and
                // items keeps its old contents.
                Alert.toast(context, rtn);
            }
        }, new Storage.StringListRunnable() {
            @Override
            public void run(ArrayList<String> lines) {
                frame.titleLayout.progress.setVisibility(View.GONE);
                // Lines are copied as given, so duplicates and blank lines stay in the list.
                items.clear();
                for (int i = 0; i < lines.size(); i++) {
                    items.add(lines.get(i));
                }
                // The Chinese-locale Collator orders names by that locale's collation rules rather
                // than by raw char values.
                Collections.sort(items, Collator.getInstance(Locale.CHINESE));
                adapter.notifyDataSetChanged();
                // Scrolls back to the first cell after every successful reload.
                grid.setSelection(0);
            }
        });
    }

}
