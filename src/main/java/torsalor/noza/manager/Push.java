/*
 * Builds a manager dialog that previews the push as a PushItemView in the header, collects the
 * target sexes with a SexSelectorLayout, and on OK confirms and sends the push. The selections
 * list is the shared state: each tap toggles a sex in it and redraws the selector, and push sorts
 * it into a comma-separated list for the request. The server's reply is shown in an alert, whether
 * it reports success or an error.
 */
package torsalor.noza.manager;

import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.R;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.SexSelectorLayout;

/**
 * Pushes a title, message and in-app URL to all users of the chosen sexes (manager). The menu
 * opens the push history.
 */
public class Push extends UpDialog {
	
	/**
	 * Filled by the caller; title, message and url are both previewed and sent.
	 */
	public static class PushUnit {
		public String title;
		public String message;
		public String url;
		public String icon;
	}
	
	private final ArrayList<Integer> selections = new ArrayList<Integer>();
	private final SexSelectorLayout sexSelector;
	
	public Push(final UpLayout upLayout, final PushUnit unit) {
		super(upLayout, false);
		frame.title.setText(R.string.push);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				new PushHistory(upLayout);
			}
		});
		
		final PushHistory.PushItemView unitView = new PushHistory.PushItemView(upLayout);
		// An empty line gives a PushItem with only defaults, so the preview shows just the unit's
		// fields and no date.
		final PushHistory.PushItem item = new PushHistory.PushItem("");
		item.title = unit.title;
		item.message = unit.message;
		item.url = unit.url;
		unitView.set(item);
		frame.header.addView(unitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);
		
		sexSelector = new SexSelectorLayout(context, new Utils.IntRunnable() {
			@Override
			public void run(int sex) {
				// The (Integer) cast selects remove(Object); remove(sex) with an int would remove
				// by index instead.
				if (selections.contains(sex)) selections.remove((Integer) sex);
				else selections.add(sex);
				sexSelector.setSelection(selections);
			}
		});
		sexSelector.setSelection(selections);
		frame.content.addView(sexSelector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		setOk(new Runnable() {
			@Override
			public void run() {
				// Nothing is sent while no sex is chosen; otherwise a confirmation comes first.
				if (selections.size() == 0) {
					Alert.alert(context, R.string.push_hint);
				} else {
					Confirm.confirm(context, context.getString(R.string.push_confirm), new Runnable() {
						@Override
						public void run() {
							push(unit);
						}
					}, null);
				}
			}
		});
	}
	
	private void push(final PushUnit unit) {
		String sexes = "";
		// Sorting makes the sent list independent of tap order; e.g. tapping 2 and then 1 sends
		// "1,2".
		Collections.sort(selections);
		for (int i = 0; i < selections.size(); i++) {
			if (sexes.length() > 0) sexes += ",";
			sexes += selections.get(i);
		}
		String url = "http://push.service.example/reminder/push.php?" + upLayout.user.getUrlArgu();
		// Text values are Uri-encoded; sexes is appended raw because it holds only digits and
		// commas.
		url += "&title=" + Uri.encode(unit.title);
		url += "&message=" + Uri.encode(unit.message);
		url += "&url=" + Uri.encode(unit.url);
		url += "&sexes=" + sexes;
		Progress.show(context, context.getString(R.string.waiting));
		// Both the success and the error callback hide the progress dialog and show the server's
		// text.
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(context);
				Alert.alert(context, rtn);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(context);
				Alert.alert(context, rtn);
			}
		});
	}
	
}
