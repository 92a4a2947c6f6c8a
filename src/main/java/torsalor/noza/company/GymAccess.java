/*
 * Lists gym access records fetched from the server, filtered by a company, a gym, or both, in a
 * refreshable list dialog. loadItems builds the query from whichever filters are non-null, parses
 * each returned line into a GymAccessCode and fills codes, which getItemCount and getItemView then
 * read for display. A newest-first load replaces codes, while a follow-up load appends the next
 * page after the last record's id. GymAccessCodeItemView is the recycled row that getItemView
 * fills.
 */
package torsalor.noza.company;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.SignTextView;

public class GymAccess extends UpListDialog {
	
	/**
	 * Either filter may be null; the pair decides the title, the query parameters and whether each
	 * row shows an extra company or gym line.
	 */
	private final Company company;
	private final Gym gym;
	
	/**
	 * Held in the order received; the last element's id is the paging cursor for the next page.
	 */
	private final ArrayList<GymAccessCode> codes = new ArrayList<GymAccessCode>();
	
	public GymAccess(UpLayout upLayout, Company company, Gym gym) {
		super(upLayout, R.string.nocontent, false, false, true);
		this.company = company;
		this.gym = gym;
		if (company != null && gym != null) {
			frame.title.setText(company.shortname + "(" + gym.name + ")");
		} else if (company != null) {
			frame.title.setText(company.shortname);
		} else if (gym != null) {
			frame.title.setText(gym.name);
		} else {
			frame.title.setText("Something error.");
		}
		list.refreshData(150);
	}

	@Override
	protected int getItemCount() {
		return codes.size();
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = new GymAccessCodeItemView(context);
		final GymAccessCode code = codes.get(position);
		final GymAccessCodeItemView itemView = (GymAccessCodeItemView)convertView;
		itemView.username.setText(code.realname + "(" + code.username + ")");
		// Both branches set the colour as well as the text because rows are recycled, so a free
		// row reusing a paid row's view would otherwise stay red.
		if (code.price > 0) {
			itemView.date.setText(code.confirm_time + " " + Utils.getPrice(context, code.price) + "(" + code.purchase_id + ")");
			itemView.date.setTextColor(Color.RED);
		} else {
			itemView.date.setText(code.confirm_time + " " + context.getString(R.string.free));
			itemView.date.setTextColor(Skin.COLOR_DARK);
		}
		// With both filters set the title already names company and gym, so the extra line is
		// hidden; with one filter the row names the other side, e.g. a company filter with gym
		// "Central" and branch "East" shows "CentralEast".
		if (company != null && gym != null) {
			itemView.companyOrGym.setVisibility(View.GONE);
		} else {
			if (company != null) {
				itemView.companyOrGym.setText(code.gym + code.branch);
				itemView.companyOrGym.setVisibility(View.VISIBLE);
			} else if (gym != null) {
				itemView.companyOrGym.setText(code.company);
				itemView.companyOrGym.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	@Override
	protected void loadItems(final int loadMode) {
		// shouldGetLatest decides between replacing the whole list and loading the next page.
		final boolean getNewest = list.shouldGetLatest(loadMode);
		frame.titleLayout.progress.setVisibility(View.VISIBLE);
		String url = "http://user.gymapp.example/gym_access_list.php?" + upLayout.user.getUrlArgu();
		if (company != null) url = url + "&company=" + Encode.encode(company.shortname);
		if (gym != null) {
			url = url + "&gym=" + Encode.encode(gym.gym);
			url = url + "&branch=" + Encode.encode(gym.branch);
		}
		// Only a follow-up load with records already held adds the cursor, e.g. if the last
		// record's id is 57 the query ends with &lastid=57.
		if (!getNewest && codes.size() > 0) url = url + "&lastid=" + codes.get(codes.size() - 1).id;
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
				try {
					// Clearing happens inside the success callback, so the old rows stay visible
					// until the new lines arrive.
					if (getNewest) codes.clear();
					for (int i = 0; i < lines.size(); i++) {
						GymAccessCode item = new GymAccessCode(lines.get(i));
						// Lines that yield no id are dropped, which also keeps every cursor value
						// non-null.
						if (item.id != null) codes.add(item);
					}
					list.refreshList();
					// Only a full refresh stamps the header time and jumps back to the first row;
					// an appended page does neither.
					if (getNewest) {
						list.setHeaderLastUpdate();
						list.setSelection(0);
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Row layout: one weighted vertical column holding the user name, the company-or-gym line and
	 * the date line, from largest to smallest text.
	 */
	public static class GymAccessCodeItemView extends LinearLayout {
		
		public final SignTextView username;
		public final CnTextView companyOrGym;
		public final CnTextView date;
		
		public GymAccessCodeItemView(Context context) {
			super(context);
			final int padding = UpLayout.scale(10);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(padding, padding, UpLayout.scale(32), padding);
			
			final LinearLayout column = new LinearLayout(context);
			column.setBackgroundColor(Color.TRANSPARENT);
			column.setOrientation(LinearLayout.VERTICAL);
			column.setGravity(Gravity.CENTER_VERTICAL);
			
			username = new SignTextView(context);
			username.setTextColor(Skin.COLOR);
			username.setBackgroundColor(Color.TRANSPARENT);
			username.setTextSize(16);
			// A long user name stays on one line and ends in an ellipsis.
			username.setSingleLine();
			username.setEllipsize(TextUtils.TruncateAt.END);
			
			companyOrGym = new CnTextView(context);
			companyOrGym.setTextColor(Skin.COLOR);
			companyOrGym.setBackgroundColor(Color.TRANSPARENT);
			companyOrGym.setTextSize(12);
			
			date = new CnTextView(context);
			date.setTextColor(Skin.COLOR_DARK);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextSize(10);
			
			column.addView(username, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			column.addView(companyOrGym, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			column.addView(date, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(column, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1));
		}
		
	}
	
}
