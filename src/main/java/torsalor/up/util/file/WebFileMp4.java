/*
 * Shows the mp4 files stored on the user's server in a list dialog and lets the user pick one,
 * play it or delete it. loadItems requests lines from the files endpoint and parses each into a
 * WebFileItem in the shared files list. getItemCount and getItemView render from that same list,
 * and a confirmed delete removes the item from it after the server call succeeds. Tapping a row
 * hands the item to the optional callback and then dismisses the dialog.
 */
package torsalor.up.util.file;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Cacher;
import torsalor.up.util.Network;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.MenuList;

public class WebFileMp4 extends UpListDialog {
    
    /**
     * Backing list for the adapter methods, filled by loadItems and shrunk by deletes; order is
     * server order, and the last entry's id drives paging.
     */
    private final ArrayList<WebFileItem> files = new ArrayList<WebFileItem>();
    /**
     * May be null, in which case a tap only closes the dialog.
     */
    private final WebFileItem.OnWebFileSelected onMp4Selected;
    
    public WebFileMp4(final UpLayout upLayout, final WebFileItem.OnWebFileSelected onMp4Selected) {
        super(upLayout, R.string.nocontent, false, false, true);
        this.onMp4Selected = onMp4Selected;
        frame.title.setText(R.string.choosemp4fromweb);
        list.refreshData(150);
    }
    
    @Override
    protected int getItemCount() {
        return files.size();
    }
    
    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast to Mp4ItemView below, so this dialog must only ever create that
        // view type.
        if (convertView == null) convertView = new MP4Selector.Mp4ItemView(context);
        try {
            final WebFileItem item = files.get(position);
            final MP4Selector.Mp4ItemView itemView = (MP4Selector.Mp4ItemView)convertView;
            if (item.cover != null && item.cover.trim().toLowerCase().startsWith("http://")) {
                Cacher.setRectIcon(upLayout.user, itemView.icon, item.cover);
            } else {
                itemView.icon.setImageResource(R.drawable.emoji_154);
            }
            itemView.title.setText(item.name);
            itemView.info.setText(item.getLength());
            itemView.path.setVisibility(View.GONE);
            // Tapping the icon opens the file's own URL instead of selecting the row.
            itemView.icon.setClickRunnable(new Runnable() {
                @Override
                public void run() {
                    Url.open(upLayout, item.path);
                }
            });
            // The first runnable is the plain tap (select and close); the motion-event callback
            // builds a menu with play and delete entries.
            itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
                @Override
                public void run() {
                    if (onMp4Selected != null) onMp4Selected.run(item);
                    dismiss();
                }
            }, new Utils.OnMotionEvent() {
                @Override
                public void run(MotionEvent event){
                    final MenuList menu = new MenuList(context);
                    menu.addLine(R.string.view, new Runnable() {@Override public void run() {
                        Menu.hide(context);
                        // The file is downloaded to the cache first, and the player is opened on
                        // the local cache path passed back.
                        Network.saveCacheAndRun(context, item.path, new Utils.StringRunnable() {@Override public void run(final String cache) {
                            new AudioPlayerDialog(context, false, 0L, cache);
                        }}, upLayout.user.id);
                    }});
                    menu.addLine(R.string.delete, new Runnable() {@Override public void run() {
                        Menu.hide(context);
                        Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {@Override public void run() {
                            // Every "domain" substring in the template is replaced with the user's
                            // domain; the template contains it once.
                            final String url = new StringBuilder("http://domain.upapp.example/files/file_delete.php".replace("domain", upLayout.user.domain))
                            .append("?").append(upLayout.user.getUrlArgu())
                            .append("&file_id=").append(item.id)
                            .toString();
                            Progress.show(context, context.getString(R.string.waiting));
                            // The item leaves the local list only in the success callback, so a
                            // failed request keeps it on screen.
                            Network.exec(upLayout.user, url, new Runnable() {@Override public void run() {
                                files.remove(item);
                                list.refreshList();
                            }});
                        }}, null);
                    }});
                    Menu.show(menu);
                }
            }).setBg(Color.TRANSPARENT, Color.LTGRAY));
        } catch (Exception e) {
            // Any failure while binding is shown as a toast and the partly filled view is still
            // returned.
            Alert.toast(upLayout.context, e.getLocalizedMessage());
        }
        return convertView;
    }

    @Override
    protected final void loadItems(final int loadMode) {
        // True means reload from the top; false means append the next page after the items already
        // held.
        final boolean getNewest = list.shouldGetLatest(loadMode);
        String url = new StringBuilder("http://domain.upapp.example/files/files.php".replace("domain", upLayout.user.domain))
        .append("?").append(upLayout.user.getUrlArgu())
        .append("&ext=mp4")
        .toString();
        // Paging passes the id of the last held item, e.g. a list ending with id 42 requests
        // "&lastid=42"; an empty list always loads from the start.
        if (!getNewest && files.size() > 0) url = new StringBuilder(url).append("&lastid=").append(files.get(files.size() - 1).id).toString();
        Network.getLines(upLayout.user, url, new Utils.StringRunnable() { @Override public void run(String rtn) {
            list.showError(rtn);
        }}, new Utils.StringListRunnable() { @Override public void run(ArrayList<String> lines) {
            try {
                // Clearing happens inside the success callback, so on an error the previous list
                // stays visible.
                if (getNewest) files.clear();
                for (int i = 0; i < lines.size(); i++) {
                    final WebFileItem item = new WebFileItem(lines.get(i));
                    // Lines that do not yield an id are skipped instead of added as empty rows.
                    if (item.id != null) files.add(item);
                }
                list.refreshList();
                // Only a full refresh stamps the header time and scrolls back to the top;
                // appending keeps the scroll position.
                if (getNewest) {
                    list.setHeaderLastUpdate();
                    list.setSelection(0);
                }
            } catch (Exception e) {}
        }});
    }
    
}
