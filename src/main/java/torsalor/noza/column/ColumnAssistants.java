/*
 * Lets the coach view and edit a column's assistant list. loadItems parses column.assistants,
 * stored as "[id1][id2]...", into ids. Adding through the title menu or deleting through a long
 * press changes ids and then calls update(), which rebuilds the bracketed string and sends it. The
 * request's callback stores the string on the column, saves it and reloads the list, which parses
 * it again. User details for each row are fetched lazily and cached in map.
 */
package torsalor.noza.column;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;
import torsalor.up.util.layout.MenuList;

public class ColumnAssistants extends UpListDialog {
    private final Column column;
    /**
     * Assistant user ids in display order; the parsed list is the source of the rows, and update()
     * changes it before sending.
     */
    private final ArrayList<String> ids = new ArrayList<String>();
    /**
     * Cache from user id to fetched UserItem, so scrolling back to a row reuses the result instead
     * of fetching again.
     */
    private final HashMap<String, UserItem> map = new HashMap<String, UserItem>();

    public ColumnAssistants(final UpLayout upLayout, final Column column) {
        super(upLayout, R.string.noassistant, false, false, false);
        this.column = column;
        frame.title.setText(R.string.manage_assistantcoach);
        frame.titleLayout.menu.icon.setImageResource(R.drawable.menu_add);
        frame.titleLayout.setMenu(new Runnable() {
            @Override
            public void run() {
                ColumnMembers.select(upLayout, column, null, new Follow.OnFollowsReady() {
                    @Override
                    public void run(ArrayList<Follow> follows) {
                        for (int i = 0; i < follows.size(); i++) {
                            final String id = follows.get(i).user_id;
                            // Skips null ids, the column owner and ids already listed; selecting
                            // only the owner adds nothing, but update() still sends the unchanged
                            // list.
                            if (id == null || id.equals(column.getUserId()) || ids.contains(id)) continue;
                            ids.add(id);
                        }
                        update();
                    }
                }, true);
            }
        });
        list.refreshData(150);

        MobclickAgent.onEvent(getContext(), "dialog_coach_assistant");
    }

    @Override
    protected int getItemCount() {
        return ids.size();
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = new ListItemView(upLayout);
        final ListItemView itemView = (ListItemView) convertView;

        final String userid = ids.get(position);
        // The tag records which user the view currently shows, so a late async result for a
        // recycled view is ignored at the tag check below.
        itemView.setTag(userid);
        final Utils.OnMotionEvent onLongPress = new Utils.OnMotionEvent() {
            @Override
            public void run(MotionEvent event) {
                MenuList menu = new MenuList(context);
                menu.addLine(R.string.delete, new Runnable() {
                    @Override
                    public void run() {
                        Menu.hide(context);
                        Confirm.confirm(context, R.string.cfm_delete, new Runnable() {
                            @Override
                            public void run() {
                                ids.remove(userid);
                                update();
                            }
                        }, null);
                    }
                });
                Menu.show(menu);
            }
        };
        if (map.containsKey(userid)) {
            UserItem userItem = map.get(userid);
            itemView.setUserItem(userItem, onLongPress);
        } else {
            UserItem.retrieve(upLayout.user, userid, new UserItem.OnUserItemReady() {
                @Override
                public void run(UserItem userItem) {
                    map.put(userid, userItem);
                    if (userid.equals(itemView.getTag())) itemView.setUserItem(userItem, onLongPress);
                }
            });
        }

        return convertView;
    }

    @Override
    protected final void loadItems(int loadMode) {
        ids.clear();
        // Assistants are stored as "[id1][id2]..."
        final String tmp = column.assistants == null ? "" : column.assistants;
        if (tmp.length() > 0) {
            // Strips the outer brackets and splits on "][": "[a][b]" becomes "a][b" and then "a"
            // and "b". Empty pieces are dropped.
            String[] arr = tmp.substring(1, tmp.length() - 1).split("\\]\\[");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].length() > 0) {
                    ids.add(arr[i]);
                }
            }
        }
        list.refreshList();
        list.setHeaderLastUpdate();
        list.setSelection(0);
    }

    /**
     * Serialises ids back to the bracketed form, e.g. [a, b] becomes "[a][b]"; an empty list sends
     * an empty string.
     */
    private void update() {
        String tmp = "";
        for (int i = 0; i < ids.size(); i++) {
            tmp += "[" + ids.get(i) + "]";
        }
        final String assistants = tmp;
        String url = "http://column.app.example/assistant_edit.php?" + upLayout.user.getUrlArgu();
        url += "&column_id=" + column.id;
        url += "&column_owner=" + column.getUserId();
        url += "&assistants=" + Encode.encode(assistants);
        Progress.show(context, context.getString(R.string.waiting));
        Network.exec(upLayout.user, url, new Runnable() {
            @Override
            public void run() {
                // The column and its saved copy are updated only in the callback passed to
                // Network.exec; refreshData(-1) then re-runs loadItems on the new string.
                column.assistants = assistants;
                Column.save(upLayout.user, column);
                list.refreshData(-1);
            }
        });
    }

}
