/*
 * Shows a dialog for setting a column's company: a text field in the header starts with the
 * column's current company, and below it a list loaded from the server offers companies whose
 * short name can be tapped into that field. Loading goes through loadItems, which refills the
 * shared companies list that getItemCount and getItemView read by position. Confirming sends the
 * field's text to the server. Only after that request succeeds does it update and save the column,
 * close the dialog and run the refresh callback.
 */
package torsalor.noza.column;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.company.Company;
import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.InputerCleanable;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ListItemView;

public class ColumnCompany extends UpListDialog {

	/**
	 * Backing data for the list; emptied and refilled on each successful load and read by index in
	 * getItemView.
	 */
	private final ArrayList<Company> companies = new ArrayList<Company>();
	private final InputerCleanable currentCompany;
	
	public ColumnCompany(final UpLayout upLayout, final Column column, final Runnable onRefresh) {
		super(upLayout, R.string.nocompany, false, false, false);
		frame.title.setText(column.name);
		
		currentCompany = new InputerCleanable(context, R.string.nocompany, null, new Runnable() {
			@Override
			public void run() {}
		});
		// A null company shows as an empty field, so confirming without typing sends an empty
		// company.
		currentCompany.edit.setText(column.company == null ? "" : column.company);
		frame.header.setBackgroundColor(Color.WHITE);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		
		{
			final FrameLayout cFrame = new FrameLayout(context);
			cFrame.setBackgroundColor(Color.TRANSPARENT);
			cFrame.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
			cFrame.addView(currentCompany, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			frame.header.addView(cFrame);
			frame.header.addView(new Line(context, Skin.LINE));
		}
		
		setOk(new Runnable() {
			@Override
			public void run() {
				// Read at confirm time, so either a tapped list item or hand-typed text ends up
				// here.
				final String c = currentCompany.edit.getText().toString();
				String url = "http://column.app-host.example/change_company.php?" + upLayout.user.getUrlArgu();
				url += "&column_id=" + column.id;
				url += "&company=" + Encode.encode(c);
				Network.exec(upLayout.user, url, new Runnable() {
					@Override
					public void run() {
						// The column changes only inside the success callback, so a failed request
						// leaves the local column untouched.
						column.company = c;
						Column.save(upLayout.user, column);
						dismiss();
						if (onRefresh != null) onRefresh.run();
					}
				});
			}
		});
		
		list.refreshData(150);
	}

	@Override
	protected int getItemCount() {
		return companies.size();
	}

	@Override
	protected View getItemView(int position, View convertView,final ViewGroup parent) {
		if (convertView == null) convertView = new ListItemView(upLayout);
		final Company company = companies.get(position);
		final ListItemView itemView = (ListItemView)convertView;
		itemView.name.setText(company.shortname);
		itemView.status.setText(company.name);
		Cacher.setRectIcon(upLayout.user, itemView.icon, company.icon);
		itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
			@Override
			public void run() {
				// Tapping an item only fills the field; nothing is sent until Ok.
				currentCompany.edit.setText(company.shortname);
			}
		}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		return convertView;
	}

	@Override
	protected void loadItems(int loadMode) {
		frame.titleLayout.progress.setVisibility(View.VISIBLE);
		Network.getLines(upLayout.user, "http://user.app-host.example/companies.php",
		new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				list.showError(rtn);
			}	
		},
		new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				// Cleared only once new lines arrive, so a failed load keeps showing the previous
				// items.
				companies.clear();
				for (int i = 0; i < lines.size(); i++) {
					final Company c = new Company(lines.get(i));
					// Lines whose parsed Company has no short name are dropped, since tapping one
					// would have nothing to put in the field.
					if (c.shortname != null) companies.add(c);
				}
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
	}
	
}
