/*
 * Lets the user pick or clear the company on a user's profile. A clearable field at the top of the
 * header shows the current choice, and the list below it is loaded from the server's company list.
 * selectedCompany is the single source of truth. A row tap sets it and the field text; the field's
 * clear action resets it to null. OK sends it to the server and, once that request completes,
 * copies it into userItem.profile, saves, dismisses and runs onRefresh.
 */
package torsalor.up.sns;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.company.Company;
import torsalor.up.sns.user.UserItem;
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

public class UserCompany extends UpListDialog {

	/**
	 * Filled only by loadItems. Row positions index into it directly.
	 */
	private final ArrayList<Company> companies = new ArrayList<Company>();
	
	private final InputerCleanable currentCompany;
	/**
	 * Null means "no company". Only row taps, the clear action and the constructor set it, so
	 * typing into the field alone does not change what OK sends.
	 */
	private Company selectedCompany = null;
	
    public UserCompany(
    		final UpLayout upLayout,
    		final UserItem userItem,
    		final Runnable onRefresh
    ) {
        super(upLayout, R.string.nocompany, false, false, false);
        
        frame.title.setText(userItem.profile.username);
        
        currentCompany = new InputerCleanable(context, R.string.nocompany, null, new Runnable() {
			@Override public void run() {
				selectedCompany = null;
			}
		});
        // The profile's existing company is wrapped in a Company holding only shortname and site,
        // so pressing OK without changes resends the same values.
        if (userItem.profile.company != null) {
        	selectedCompany = new Company("");
        	selectedCompany.shortname = userItem.profile.company;
        	String s = userItem.profile.company;
        	if (userItem.profile.company_site != null && userItem.profile.company_site.trim().length() > 0) {
        		selectedCompany.site = userItem.profile.company_site;
        		// For company "Foo" with site "foo.org", the field shows "Foo(foo.org)"; with a
        		// blank site it shows just "Foo".
        		s += "(" + userItem.profile.company_site + ")";
        	} else {
        		// A blank or missing site is normalized to "" so the value sent and stored is
        		// never null.
        		selectedCompany.site = "";
        	}
        	currentCompany.edit.setText(s);
        }
        // The header is turned vertical so the padded field and the divider line stack above the
        // list.
        frame.header.setBackgroundColor(Color.WHITE);
        frame.header.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout cFrame = new FrameLayout(context);
        cFrame.setBackgroundColor(Color.TRANSPARENT);
        cFrame.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
        cFrame.addView(currentCompany, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.header.addView(cFrame);
        frame.header.addView(new Line(context, Skin.LINE));
        
        // With no selection, company and company_site are sent empty, and the success callback
        // mirrors this by storing "" locally.
        setOk(new Runnable() {
        	@Override public void run() {
        		String url = "http://user.social.example/change_company.php?" + upLayout.user.getUrlArgu();
        		url += "&user_id=" + userItem.id;
        		if (selectedCompany == null) {
        			url += "&company=";
        			url += "&company_site=";
        		} else {
        			url += "&company=" + Encode.encode(selectedCompany.shortname);
        			url += "&company_site=" + Encode.encode(selectedCompany.site);
        		}
				// The profile is changed only inside the request's completion callback. Until
				// then, userItem still holds the old values.
				Network.exec(upLayout.user, url, new Runnable() {
    				@Override public void run() {
    					if (selectedCompany == null) {
    						userItem.profile.company = "";
        					userItem.profile.company_site = "";
    					} else {
    						userItem.profile.company = selectedCompany.shortname;
        					userItem.profile.company_site = selectedCompany.site;
    					}
    					// Saves before dismissing and only then runs onRefresh, so the refresh
    					// sees the stored values.
    					userItem.save(upLayout.user);
    					dismiss();
    					if (onRefresh != null) onRefresh.run();
    				}
    			});
        	}
        });
        
        list.refreshData(150);
        
    }
	
    @Override protected int getItemCount() {return companies.size();}
    /**
     * Builds the row label with the same "shortname(site)" rule as the header field, so a tapped
     * row and the field read the same.
     */
    @Override protected View getItemView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) convertView = new ListItemView(upLayout);
		final Company company = companies.get(position);
		ListItemView item = (ListItemView)convertView;
    	String s = company.shortname;
    	if (company.site != null && company.site.trim().length() > 0) {
    		s += "(" + company.site + ")";
    	}
		item.name.setText(s);
		item.status.setText(company.name);
		Cacher.setRectIcon(upLayout.user, item.icon, company.icon);
		item.setOnTouchListener(new TouchListener(item,
			new Runnable() {
				@Override public void run() {
					// A tap only changes the local choice and the field text; nothing is sent
					// until OK.
					selectedCompany = company;
    				String s = selectedCompany.shortname;
    	        	if (selectedCompany.site != null && selectedCompany.site.trim().length() > 0) {
    	        		s += "(" + selectedCompany.site + ")";
    	        	}
					currentCompany.edit.setText(s);
				}
			}, null).setBg(Skin.BG, Skin.BG_PRESSED)
		);
		return convertView;
    }

    /**
     * Shows the title-bar spinner while fetching; both callbacks hide it again.
     */
    @Override protected void loadItems(final int loadMode) {
    	frame.titleLayout.progress.setVisibility(View.VISIBLE);
    	Network.getLines(upLayout.user, "http://user.social.example/companies.php?bySite=1", new Utils.StringRunnable() {
			@Override public void run(String rtn) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				// On the first callback, the returned text is shown through the list's error
				// display and the previous companies are kept.
				list.showError(rtn);
			}
		},  new Utils.StringListRunnable() {
			@Override public void run(ArrayList<String> lines) {
				frame.titleLayout.progress.setVisibility(View.GONE);
				// Replaces the list wholesale, dropping lines whose parsed shortname is null.
				companies.clear();
				for (int i = 0; i < lines.size(); i++) {
    				Company c = new Company(lines.get(i));
    				if (c.shortname != null) companies.add(c);
    			}
				// Redraws, stamps the header update time and scrolls back to the first company.
				list.refreshList();
				list.setHeaderLastUpdate();
				list.setSelection(0);
			}
		});
    }

}
