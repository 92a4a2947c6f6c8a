/*
 * Dialog that lists the components loaded by Components and lets the user tick any number of them.
 * Tapping a row toggles it in selection, and OK hands the ticked components to the caller's
 * callback and closes the dialog. Loading clears the list and then reloads it from the server.
 */
package torsalor.noza.manager;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class ComponentSelector extends UpListDialog {

    /**
     * Holds the ticked components in tap order; this is the list passed to onReady.
     */
    private final ArrayList<Components.Component> selection = new ArrayList<Components.Component>();
    private final Components components;
    public ComponentSelector(final UpLayout upLayout, final Components.OnComponentsReady onReady) {
        super(upLayout, R.string.nocontent, false, false, false);
        frame.title.setText(R.string.component);
        components = new Components(upLayout.user);
        setOk(new Runnable() {
            @Override
            public void run() {
                // With nothing ticked, OK does nothing and the dialog stays open.
                if (selection.size() != 0) {
                    onReady.run(selection);
                    dismiss();
                }
            }
        });
        list.refreshData(150);
    }

    @Override
    protected int getItemCount() {
        return components.items.size();
    }

    @Override
    protected View getItemView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = new ListItemView(upLayout);
        ListItemView itemView = (ListItemView) convertView;

        final Components.Component item = components.items.get(position);
        itemView.name.setText(item.name);
        itemView.selector.setVisibility(View.VISIBLE);
        // The tick icon is worked out from selection on every bind, so recycled rows never keep a
        // stale mark.
        itemView.selector.setImageResource(selection.contains(item) ? R.drawable.sign_ok : R.drawable.sign_blank);
        if (item.summary == null || item.summary.trim().length() == 0) {
            itemView.status.setVisibility(View.GONE);
        } else {
            itemView.status.setText(item.summary);
            itemView.status.setVisibility(View.VISIBLE);
        }
        final String thumb = item.getThumbnail(upLayout.user);
        // Components with no video or image item have no thumbnail, so the icon is hidden for
        // them.
        if (thumb == null) {
            itemView.icon.setVisibility(View.GONE);
        } else {
            Cacher.setRectIcon(upLayout.user, itemView.icon, thumb);
            itemView.icon.setVisibility(View.VISIBLE);
        }

        // Each tap adds or removes the item and redraws the list so its tick icon updates.
        itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
            @Override
            public void run() {
                if (selection.contains(item)) {
                    selection.remove(item);
                } else {
                    selection.add(item);
                }
                list.refreshList();
            }
        }, null).setBg(Skin.BG, Skin.BG_PRESSED));

        return convertView;
    }

    @Override
    protected void loadItems(int loadMode) {
        // Components.parse appends, so the list is emptied first; otherwise each reload would
        // duplicate every entry.
        components.items.clear();
        components.reload(new Runnable() {
            @Override
            public void run() {
                list.refreshList();
            }
        });
    }

}
