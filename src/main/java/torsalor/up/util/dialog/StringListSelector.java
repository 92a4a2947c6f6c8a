/*
 * Presents the given strings in a titled dialog where each row highlights when pressed. A tap
 * closes the dialog first, then hands the chosen string to onSelected. Rows and count are read
 * from strList whenever the list refreshes.
 */
package torsalor.up.util.dialog;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;

public class StringListSelector extends UpListDialog {
	
	private final ArrayList<String> strList;
	private final Utils.StringRunnable onSelected;
	
	public StringListSelector(UpLayout windowLayout, String title, final ArrayList<String> strList, final Utils.StringRunnable onSelected) {
		super(windowLayout, R.string.nocontent, false, false, false);
		this.strList = strList;
		frame.title.setText(title);
		this.onSelected = onSelected;
		// Called last so strList and onSelected are in place before any row is built.
		list.refreshList();
	}
	
	@Override
	protected int getItemCount() {return strList.size();}
	
	@Override
	protected View getItemView(final int index, View convertView, ViewGroup parent) {
		// Styling applies only to freshly created rows; reused rows already carry it.
		if (convertView == null) {
			convertView = new CnTextView(context);
			convertView.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			convertView.setBackgroundColor(Skin.BG);
            ((CnTextView) convertView).setTextColor(Skin.COLOR);
            ((CnTextView) convertView).setTextSize(14);
		}
		// Captured per bind, so a reused row's handler sends its current text.
		final String item = strList.get(index);
        ((CnTextView) convertView).setText(item);
        ((CnTextView) convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
			@Override
			public void run() {
				// Dismissal comes before the callback, so the callback can open another dialog
				// without this one still on screen.
				dismiss();
				onSelected.run(item);
			}
        }, null).setBg(Skin.BG, Skin.BG_PRESSED));
        return convertView;
    }

	@Override
	protected void loadItems(int newPageIndex) {
		// Paging is not used; newPageIndex is ignored and the list is refreshed whole.
		list.refreshList();
	}

}
