/*
 * Shows a list dialog of the task scopes a column offers, fetched as text lines from the column's
 * server, and hands the tapped scope back through OnScopeSelected. loadItems fills strList, and
 * getItemView binds each string through setScope, which turns it into readable text. The row's
 * second touch callback calls openScope to show what the scope covers. setScope resolves plain id
 * scopes to names asynchronously and caches them in scopeNames, using the view tag to drop results
 * for rows that were recycled in the meantime.
 */
package torsalor.noza.column.content;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;

public class ScopeSelector extends UpListDialog {
	
	private ArrayList<String> strList = new ArrayList<String>();

	private final Column column;

	public ScopeSelector(UpLayout upLayout, Column theColumn, OnScopeSelected theOnSelected) {
		super(upLayout, R.string.nocontent, false, false, false);
		
		column = theColumn;
		frame.title.setText(context.getString(R.string.task_scope));
		// The tap handler built in getItemView calls onSelected after dismissing, so it must be
		// set here.
		onSelected = theOnSelected;
		
		list.refreshData(150);
	}

	@Override
	protected int getItemCount() {
		return strList.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new CnTextView(context);
			convertView.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			convertView.setBackgroundColor(Skin.BG);
			((CnTextView) convertView).setTextColor(Skin.COLOR);
			((CnTextView) convertView).setTextSize(14);
		}
		final CnTextView itemView = ((CnTextView) convertView);
		final String item = strList.get(position);
		setScope(item, itemView);
		final View.OnTouchListener touchListener = new torsalor.up.util.TouchListener(convertView, new Runnable() {
			public void run() {
				// The dialog is dismissed before reporting, and the row's shown text (label,
				// resolved names or fallback) is passed along with the raw scope.
				ScopeSelector.this.dismiss();
				onSelected.run(item, itemView.getText().toString());
			}
		},new torsalor.up.util.Utils.OnMotionEvent() {
			public void run(MotionEvent e) {
				openScope(item);
			}
		}).setBg(Skin.BG, Skin.BG_PRESSED);
		itemView.setOnTouchListener(touchListener);
		return convertView;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		String url = "http://domain.app.example/content/content_scopes.php".replace("domain", column.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&column_id=" + column.id;

		torsalor.up.util.Network.getLines(upLayout.user, url, new torsalor.up.util.Utils.StringRunnable() {
			public void run(String rtn) {
				// On failure a server message is shown if there is one, otherwise a generic
				// refresh error; either way the list is emptied.
				if (rtn != null) {
					torsalor.up.util.dialog.Alert.alert(context, rtn);
				} else {
					torsalor.up.util.dialog.Alert.toast(context, R.string.error_refresh);
				}
				strList.clear();
				list.refreshList();
			}
		}, new torsalor.up.util.Utils.StringListRunnable() {
			public void run(ArrayList<String> rtn) {
				// On success the returned list replaces strList outright rather than being merged
				// into it.
				strList = rtn;
				list.refreshList();
			}
		});
	}
	
	private void openScope(String scope) {
		// An empty or null scope has nothing to open, so it is ignored.
		if (scope == null || scope.equals("")) {
			
		} else if (scope.startsWith("[label:")) {
			// For [label:Team] this yields Team] and then, after the next line, Team.
			String label = scope.substring("[label:".length());
			label = label.substring(0, label.length() - 1);//Remove last ]
			torsalor.up.util.dialog.Alert.alert(context, context.getString(R.string.select_task_scope_label_hint)
					.replace("{scopelabel}", label));
		} else {
			// Scope is a list of ids in the form [id1][id2]...
			String[] arr = scope.substring(1, scope.length() - 1).split("\\]\\[");
			// For [12][34] the brackets are dropped to 12][34 and the split gives 12 and 34,
			// copied here in order.
			ArrayList<String> scopeList = new ArrayList<String>();
			for (int i = 0; i < arr.length; i++) {
				scopeList.add(arr[i]);
			}
			new TaskScope(upLayout, scopeList, null);
		}
	}
	
	private final HashMap<String, String> scopeNames = new HashMap<String, String>();
	
	private void setScope(final String scope, final CnTextView textView) {
		// The tag records which scope this recycled view currently shows, so a late name lookup
		// can tell whether it still applies.
		textView.setTag(scope);
		if (scope == null) {
			textView.setText(R.string.choose_scope_all);
		} else if (scope.equals("")) {
			textView.setText(R.string.choose_scope_none);
		} else if (scope.startsWith("[label:")) {
			String label = scope.substring("[label:".length());
			label = label.substring(0, label.length() - 1);//Remove last ]
			textView.setText(label);
		} else {
			// The raw scope stays visible until its names arrive; a cached result is used at once
			// without a request.
			textView.setText(scope);
			if (scopeNames.containsKey(scope)) {
				textView.setText(scopeNames.get(scope));
			} else {
				String url = "http://user.app.example/namelist.php?";
				url += upLayout.user.getUrlArgu();
				url += "&ids=" + torsalor.up.util.Encode.encode(scope);
				torsalor.up.util.Network.getResult(upLayout.user, url, null, new torsalor.up.util.Utils.StringRunnable() {
					public void run(String rtn) {
						// The result is cached even if the row has moved on to another scope, so
						// later binds of this scope skip the request.
						scopeNames.put(scope, rtn);
						if (scope.equals(textView.getTag())) {
							textView.setText(rtn);
						}
					}
				});
			}
		}
	}
	
	public abstract static class OnScopeSelected {
		public abstract void run(String scope, String text);
	}

	private final OnScopeSelected onSelected;
}
