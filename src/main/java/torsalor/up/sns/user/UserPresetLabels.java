/*
 * Shows a list dialog of preset label strings fetched line by line from the server. Tapping a row
 * closes the dialog and passes that row's text to onSelected.
 */
package torsalor.up.sns.user;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;

public class UserPresetLabels extends UpListDialog {

	private final ArrayList<String> items = new ArrayList<String>();
	private final Utils.StringRunnable onSelected;
	
	public UserPresetLabels(UpLayout upLayout,final Utils.StringRunnable onSelected) {
		super(upLayout, R.string.nolabel, false, false, false);
		this.onSelected = onSelected;
		this.frame.title.setText(R.string.label);
		this.list.refreshData(150);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public View getItemView(final int position, View convertView, ViewGroup parent) {
		// Styling is applied only when a row is created; reused rows keep it.
		if (convertView == null) {
			convertView = new CnTextView(context);
			((CnTextView)convertView).setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			((CnTextView)convertView).setBackgroundColor(Skin.BG);
			((CnTextView)convertView).setTextSize(14);
			((CnTextView)convertView).setTextColor(Skin.COLOR);
			((CnTextView)convertView).setGravity(Gravity.LEFT);
		}
		try {
			final String item = items.get(position);
			((CnTextView)convertView).setText(item);
			((CnTextView)convertView).setOnTouchListener(new TouchListener(convertView, new Runnable() {
				@Override
				public void run() {
					// Dismisses before running the callback, so the callback runs after the dialog
					// is closed.
					dismiss();
					onSelected.run(item);
				}
			}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
		return convertView;
	}

	@Override
	protected final void loadItems(final int loadMode) {
		String url = "http://user.service.example/training_labels.php";
		url += "?" + upLayout.user.getUrlArgu();
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				items.clear();
				for (int i = 0; i < lines.size(); i++) {
					items.add(lines.get(i));
				}
				list.refreshList();
				list.setHeaderLastUpdate();
				// Scrolls back to the first label after each reload.
				list.setSelection(0);
			}
		});
	}

}
