/*
 * Shows each user's history of scanned barcodes in a dialog list, lets the user scan new codes,
 * and stores the history in a file. BarcodeHistory loads the file named by
 * Storage.getBarcodeConfig(user.id) and parses each line into a BarcodeItem. It keeps the list
 * sorted newest first by date. The adapter reads that list by position and draws each entry in a
 * BarcodeItemView. A scan, delete or clear always runs in the same order: change the history, save
 * it, set the empty hint's visibility, then notify the adapter so rows are bound again.
 */
package torsalor.up.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Escape;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.RoundRectText;

public class BarcodeManager extends UpDialog {
    
    public static final String SHORTCUT = "torsalor:barcode";
    
    private ListView listView;
    private BaseAdapter adapter;
    private BarcodeHistory mHistory;
    private NothingHint noHistory;
    
    public BarcodeManager(NozaLayout layout) {
        super(layout, false);
        
        frame.title.setText(R.string.barcode);
        frame.surprise.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(96));
        
        // The empty hint sits in the header, and its visibility is recomputed from
        // mHistory.isNull() after every change to the list.
        noHistory = new NothingHint(context, R.string.nohistory);
        frame.header.addView(noHistory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // The history file is read and parsed right here in the constructor, before the list and
        // adapter exist, so the first layout already has all items.
        mHistory = new BarcodeHistory(upLayout.user);
        
        listView = new ListView(context);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);
        listView.setDivider(new ColorDrawable(Skin.COLOR_DARK));
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // The go-top button appears once the third row or a later one is at the top. For
                // example, firstVisibleItem 2 shows it, and 0 or 1 hides it. onScroll fires on
                // every scroll step, so showGoTop and hideGoTop may be called many times in a row.
                if (firstVisibleItem > 1) {
                    frame.surprise.showGoTop(new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), new Runnable() {
                        public void run() {
                            listView.setSelection(0);
                        }
                    });
                } else {
                    frame.surprise.hideGoTop();
                }
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
        });
        
        adapter = new BaseAdapter() {
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so the tap and long-press handlers below are replaced on
                // every bind and always capture the item and position shown now.
                if (convertView == null) convertView = new BarcodeItemView(context);
                final BarcodeItem item = mHistory.get(position);
                String footerText = item.content;
                // Example: content "abc" with metaData "x" gives the footer "abc<br>x". A blank or
                // whitespace-only metaData leaves just "abc".
                if (!item.metaData.trim().equals("")) footerText += "<br>" + item.metaData;
                ((BarcodeItemView)convertView).set(item.format + "/" + item.type, Storage.getStandardTime(item.date), item.text, footerText);
                ((BarcodeItemView)convertView).setRunnable(new Runnable() {
                    public void run() {
                        // Items whose type is "product" or "text", in any letter case, only show a
                        // cannot-open alert. Every other type hands the decoded text to
                        // FileListeners.popup.
                        if ("product".equalsIgnoreCase(item.type) || "text".equalsIgnoreCase(item.type)) {
                            Alert.alert(context, context.getString(R.string.file_cant_open));
                        } else { FileListeners.popup(upLayout, item.text); }
                    }
                });
                ((BarcodeItemView)convertView).setLongPress(new Storage.OnMotionEvent() {
                    public void run(MotionEvent event) {
                        MenuList menu = new MenuList(context);
                        menu.addLine(R.string.copy, new Runnable() {
                            public void run() {
                                Menu.hide(context);
                                Storage.copyText(context, item.text);
                            }
                        });
                        menu.addLine(R.string.delete, new Runnable() {
                            public void run() {
                                Menu.hide(context);
                                // The position is the one captured when this row was last bound.
                                // notifyDataSetChanged below binds the rows again, so later menus
                                // get fresh positions after the shift.
                                mHistory.remove(position);
                                mHistory.save();
                                noHistory.setVisibility(mHistory.isNull() ? View.VISIBLE : View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        menu.addLine(R.string.clear, new Runnable() {
                            public void run() {
                                Menu.hide(context);
                                // The list, hint and adapter are touched only inside runOnUiThread,
                                // because the adapter reads the list and Android views must be
                                // changed on the UI thread.
                                Confirm.confirm(context, context.getString(R.string.cfm_clear), new Runnable() { public void run() { new Thread() { public void run() {
                                    ((Activity)context).runOnUiThread(new Runnable() { public void run() {
                                        mHistory.clear();
                                        mHistory.save();
                                        noHistory.setVisibility(mHistory.isNull() ? View.VISIBLE : View.GONE);
                                        adapter.notifyDataSetChanged();
                                    } });
                                } }.start(); } }, null);
                            }
                        });
                        Menu.show(menu);
                    }
                });
                return convertView;
            }
            public int getCount() { return mHistory.size(); }
            // getItem returns the position itself, not the BarcodeItem. Rows fetch their data
            // straight from mHistory instead.
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
        };
        listView.setAdapter(adapter);
        frame.content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // This sets the hint once after loading, because the change handlers only update it after
        // an edit.
        noHistory.setVisibility(mHistory.isNull() ? View.VISIBLE : View.GONE);
        
        setRectButton(new ResourceButton.ButtonResource(R.drawable.button_scan, R.drawable.button_scan_pressed), new Runnable() {
            public void run() {
                try {
                    BarcodeCaptureDialog.OnScanSuccessed onScanSuccessed = new BarcodeCaptureDialog.OnScanSuccessed() {
                        public void run(Context context, Bitmap barcode, String format, String text, String type, String metaData, String content) {
                            // A result is dropped only when text, type and content are all null.
                            // If any one of them is set, it is stored, even when the others are
                            // null.
                            if (text == null && type == null && content == null) return;
                            // The new item is stamped with the current time. After the
                            // newest-first sort it normally lands at position 0, which
                            // setSelection(0) then scrolls to.
                            mHistory.update(text, format, type, metaData, content);
                            mHistory.save();
                            noHistory.setVisibility(mHistory.isNull() ? View.VISIBLE : View.GONE);
                            adapter.notifyDataSetChanged();
                            listView.setSelection(0);
                        }
                    };
                    BarcodeCaptureDialog dialog = new BarcodeCaptureDialog(context, onScanSuccessed);
                    dialog.startDialog();
                } catch (Exception e) { Alert.alert(context, e.getLocalizedMessage()); }
            }
        });
        
        // An analytics event is logged each time this dialog is built.
        MobclickAgent.onEvent(getContext(), "feature_barcode");
        
        this.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface dialog) { System.gc(); } });
    }
    
    /**
     * Holds the in-memory list behind the adapter. Changes reach the file only when save() is
     * called, which every caller does right after changing the list.
     */
    public static class BarcodeHistory {
        
        private final ArrayList<BarcodeItem> items = new ArrayList<BarcodeItem>();
        private final User user;
        
        public BarcodeHistory(User user) {
            this.user = user;
            String path = Storage.getBarcodeConfig(user.id);
            // Each early return leaves the list empty: no config path, no file bytes, or a file
            // with only whitespace.
            if (path == null) return;
            byte[] bytes = Storage.getFileContent(path);
            if (bytes == null) return;
            // new String(bytes) and getBytes() in save both use the platform default charset, so
            // what save writes reads back the same way on the same device.
            String content = new String(bytes);
            if (content.trim().length() == 0) return;
            String[] lines = content.split("\n");
            if (lines.length == 0) return;
            for (int i = 0; i < lines.length; i++) {
                BarcodeItem item = new BarcodeItem(lines[i]);
                items.add(item);
            }
            // The list is sorted newest first so that adapter position 0 is the latest scan.
            Collections.sort(items, new CompratorForBarcodeItem());
        }
        
        public void update(String text, String format, String type, String metaData, String content) {
            // The item is stamped with System.currentTimeMillis(), and the sort that follows puts
            // it among the newest entries.
            BarcodeItem item = new BarcodeItem(text, format, type, metaData, content);
            items.add(item);
            Collections.sort(items, new CompratorForBarcodeItem());
        }
        
        /**
         * Builds the whole file each time from the current list, one serialized item per line.
         */
        public void save() {
            String path = Storage.getBarcodeConfig(user.id);
            if (path == null) return;
            String rtn = "";
            for (int i = 0; i < items.size(); i++) {
                String line = items.get(i).toString();
                if (line == null) continue;
                // A separator goes before every line but the first. Two items give "a\nb" with no
                // trailing newline. An empty history writes zero bytes, which the loader reads as
                // no items because the trimmed content is empty.
                if (!rtn.equals("")) rtn += "\n";
                rtn += line;
            }
            byte[] bytes = rtn.getBytes();
            Utilities.putContent(path, bytes); return;
        }
        
        public void clear() { items.clear(); }
        public boolean isNull() { return items.size() == 0; }
        public int size() { return items.size(); }
        public BarcodeItem get(int index) { return items.get(index); }
        public void remove(int index) { items.remove(index); }
        
    }
    
    /**
     * One history entry. date is the creation time in milliseconds for a new scan, or the value
     * read back from a stored line.
     */
    public static class BarcodeItem {
        public final String text;
        public final String format;
        public final String type;
        public final String metaData;
        public final String content;
        public final long date;
        public BarcodeItem(String text, String format, String type, String metaData, String content) {
            this.text = text;
            this.format = format;
            this.type = type;
            this.metaData = metaData;
            this.content = content;
            this.date = System.currentTimeMillis();
        }
        public BarcodeItem(String str) {
            // Parses a line written by toString() into key/value pairs split on "&" and "=".
            HashMap<String, String> map = Utilities.string2map(str, "&", "=", true);
            this.text = Escape.unescape(map.get("text"));
            this.format = Escape.unescape(map.get("format"));
            this.type = Escape.unescape(map.get("type"));
            this.metaData = Escape.unescape(map.get("metaData"));
            this.content = Escape.unescape(map.get("content"));
            // Utilities.getLong is given 0 as its default, and items dated 0 sort after all others
            // in the newest-first order.
            this.date = Utilities.getLong(map.get("date"), 0);
        }
        /**
         * Each value goes through Escape.escape, and the parsing constructor reverses it with
         * Escape.unescape. The keys written here must match the ones read there, or that field
         * comes back unset.
         */
        public String toString() {
            String item = "";
            item += "text=" + Escape.escape(text);
            item += "&format=" + Escape.escape(format);
            item += "&type=" + Escape.escape(type);
            item += "&metaData=" + Escape.escape(metaData);
            item += "&content=" + Escape.escape(content);
            item += "&date=" + date;
            return item;
        }
    }
    
    public static class CompratorForBarcodeItem implements Comparator<BarcodeItem> {
        public int compare(BarcodeItem f1, BarcodeItem f2) {
            // The sign of the long difference is compared rather than cast to int, so large gaps
            // can't overflow. Example: f1.date 100 and f2.date 200 give diff 100, which returns 1
            // and puts f1 after f2, so newer items come first.
            long diff = f2.date - f1.date;
            return diff > 0 ? 1 : diff == 0 ? 0 : -1;
        }
        public boolean equals(Object obj) { return true; }
    }
    
    /**
     * The touch listener is installed once in the constructor and calls whatever handlers are in
     * the runnable fields at that moment. This lets one recycled view serve different items.
     */
    public class BarcodeItemView extends LinearLayout {
        
        private Runnable runnable = null;
        private Storage.OnMotionEvent longPressRunnable = null;
        public final RoundRectText hint;
        public final CnTextView title;
        public final CnTextView content;
        public final CnTextView footer;
        
        public BarcodeItemView(Context context) {
            super(context);
            int padding = Noza.scale(15);
            this.setOrientation(LinearLayout.VERTICAL);
            this.setPadding(padding, padding, padding, padding);
            this.setBackgroundColor(Skin.BG);
            
            LinearLayout firstLine = new LinearLayout(context);
            firstLine.setBackgroundColor(Color.TRANSPARENT);
            firstLine.setOrientation(LinearLayout.HORIZONTAL);
            firstLine.setGravity(Gravity.CENTER_VERTICAL);
            
            hint = new RoundRectText(context);
            firstLine.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            title = new CnTextView(context);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextSize(13);
            title.setTextColor(Skin.COLOR_DARK);
            title.setSingleLine(false);
            title.setPadding(Noza.scale(10), 0, 0, 0);
            firstLine.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            this.addView(firstLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            content = new CnTextView(context);
            content.setBackgroundColor(Color.TRANSPARENT);
            content.setTextSize(13);
            content.setTextColor(Skin.COLOR);
            content.setSingleLine(false);
            this.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            footer = new CnTextView(context);
            footer.setBackgroundColor(Color.TRANSPARENT);
            footer.setTextSize(12);
            footer.setTextColor(Skin.COLOR_DARK);
            footer.setSingleLine(false);
            this.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // The null checks make a tap or long press do nothing until setRunnable or
            // setLongPress has been called.
            this.setOnTouchListener(new TouchListener(this, new Runnable() { public void run() { if (runnable != null) runnable.run(); } } , new Storage.OnMotionEvent() { public void run(MotionEvent event) { if (longPressRunnable != null) longPressRunnable.run(event); } }).setBg(Skin.BG, Skin.BG_PRESSED));
        }
        
        public void setRunnable(Runnable runnable) { this.runnable = runnable; }
        
        public void setLongPress(Storage.OnMotionEvent longPressRunnable) {
            this.longPressRunnable = longPressRunnable;
        }
        
        /**
         * The manager passes "format/type" as the hint and the formatted scan time as the title. A
         * null hint or title becomes empty text. A null content or footer hides that view with
         * GONE, so it takes no space.
         */
        public void set(String hineText, String titleText, String contentText, String footerText) {
            hint.setText(hineText == null ? "" : hineText);
            title.setText(titleText == null ? "" : titleText);
            if (contentText != null) {
                content.setText(contentText);
                content.setVisibility(View.VISIBLE);
            } else {
                content.setVisibility(View.GONE);
            }
            if ((footerText != null)) {
                footer.setText(footerText);
                footer.setVisibility(View.VISIBLE);
            } else {
                footer.setVisibility(View.GONE);
            }
        }
        
    }
    
}
