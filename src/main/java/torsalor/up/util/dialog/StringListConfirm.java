/*
 * Shows the given strings as plain, non-tappable rows in a titled dialog with an OK action. OK
 * runs the optional callback and then dismisses. Row count and text come straight from strList on
 * each refresh.
 */
package torsalor.up.util.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.CnTextView;

public class StringListConfirm extends UpListDialog {

	private final ArrayList<String> strList;
	
	public StringListConfirm(UpLayout windowLayout, String title, final ArrayList<String> strList, final Runnable onOk) {
		super(windowLayout, R.string.nocontent, false, false, false);
		this.strList = strList;
		frame.title.setText(title);
		// onOk may be null; the dialog dismisses after it either way.
		setOk(new Runnable() {
			@Override
			public void run() {
				if (onOk != null) onOk.run();
				StringListConfirm.this.dismiss();
			}
		});
		// Runs after strList is set, since getItemCount reads it.
		list.refreshList();
	}
	
	@Override
	protected int getItemCount() {return strList.size();}
	
	@Override
	protected View getItemView(int index, View convertView, ViewGroup parent) {
		// New rows get a white background and styling; recycled rows only have their text reset
		// below.
		if (convertView == null) {
			convertView = new CnTextView(context);
			convertView.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			convertView.setBackgroundColor(Color.WHITE);
            ((CnTextView) convertView).setTextColor(Skin.COLOR);
            ((CnTextView) convertView).setTextSize(14);
		}
		((CnTextView) convertView).setText(strList.get(index));
        return convertView;
    }

	@Override
	protected void loadItems(int newPageIndex) {
		// The page index is unused; the entire list is reloaded.
		list.refreshList();
	}
	
}
