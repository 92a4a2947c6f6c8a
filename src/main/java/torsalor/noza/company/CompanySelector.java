/*
 * Lets the user pick a company from the service's company list. loadItems requests companies.php,
 * turns each returned line into a Company and keeps those with a shortname. getItemView draws
 * them, and tapping a row dismisses the dialog before handing that Company to the OnCompanyReady
 * callback. With bySite set, the request adds bySite=1 and each row shows the site next to the
 * shortname.
 */
package torsalor.noza.company;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Cacher;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.ListItemView;

public class CompanySelector extends UpListDialog {
	
	/**
	 * Same as passing bySite = false: a plain shortname list from the unfiltered request.
	 */
	public CompanySelector(UpLayout upLayout, OnCompanyReady onSelected) {
		this(upLayout, onSelected, false);
	}
	
	public CompanySelector(UpLayout upLayout, OnCompanyReady onSelected, boolean bySite) {
		super(upLayout, R.string.nocompany, false, false, false);
		frame.title.setText(R.string.company);
		this.onSelected = onSelected; 
		this.bySite = bySite;
		list.refreshData(150);
	}
	
	/**
	 * Refilled from scratch on every successful load; the order is the order of the returned
	 * lines.
	 */
	private final ArrayList<Company> companies = new ArrayList<Company>();
	private final OnCompanyReady onSelected;
	private final boolean bySite;
	
	@Override
	protected int getItemCount() {
		return companies.size();
	}
	
	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new ListItemView(upLayout);
		final Company company = companies.get(position);
		final ListItemView itemView = (ListItemView)convertView;
		// For example, shortname "ABC" with site "abc.example" shows "ABC(abc.example)", while a
		// null or blank site shows just "ABC".
		if (bySite) {
			String s = company.shortname;
			if (company.site != null && company.site.trim().length() > 0) {
				s += "(" + company.site + ")";
			}
			itemView.name.setText(s);
		} else {
			itemView.name.setText(company.shortname);
		}
		itemView.status.setText(company.name);
		Cacher.setRectIcon(upLayout.user, itemView.icon, company.icon);
		itemView.setOnTouchListener(new TouchListener(itemView, new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed before the callback runs; a null onSelected only closes
				// it.
				CompanySelector.this.dismiss();
				if (onSelected != null) onSelected.run(company);
			}
		}, null).setBg(Skin.BG, Skin.BG_PRESSED));
		return convertView;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		// The title spinner is shown here and hidden in both the error callback and the success
		// callback.
		frame.titleLayout.progress.setVisibility(View.VISIBLE);
		String url = "http://user.service.example/companies.php";
		if (bySite) url += "?bySite=1";
		Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				list.showError(rtn);
			}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				// Clearing first makes a reload replace the list instead of appending to it. Lines
				// whose parse yields no shortname, for example a line without that key, are
				// skipped.
				companies.clear();
				for (int i = 0; i < lines.size(); i ++) {
					Company c = new Company(lines.get(i));
					if (c.shortname != null) companies.add(c);
				}
				list.refreshList();
				list.setHeaderLastUpdate();
				// After the refresh, the list jumps back to the first company.
				list.setSelection(0);
			}
		});		
	}
	
	/**
	 * Receives the chosen Company once the dialog has closed.
	 */
	public static abstract class OnCompanyReady {
		public abstract void run(Company company);
	}
	
}
