/*
 * Shows a user's profile as a scrolling column of seven labelled rows, grouped into blocks by
 * blank spacers and divider lines. The constructor builds every row with an empty value string.
 * set later copies values from a UserItem into each row's valueView, so the same view can be
 * refilled by calling set again. Only the score row has a tap action, which opens a help page in a
 * WebWindow on the same NozaLayout.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.up.browser.WebWindow;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.UserItem;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.LayoutList.LayoutListLine;
import torsalor.up.standard.layout.Line;

public class UserProfileLayout extends ScrollView {
	
	final NozaLayout upLayout;
	final Context context;
	
	/**
	 * Rows are kept as fields so set can write into their valueView after construction.
	 */
	final LayoutListLine sex;
	final LayoutListLine score;
	final LayoutListLine province;
	final LayoutListLine city;
	final LayoutListLine district;
	final LayoutListLine register;
	final LayoutListLine lastLogin;
	
	public UserProfileLayout(final NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;		
		
		this.setBackgroundColor(Skin.BG);
		this.setFadingEdgeLength(0);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
		// iconSize is passed as given, while the spacer height is run through Noza.scale.
		int iconSize = 48;
		final int blank = Noza.scale(30);
		sex = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_sex), iconSize, null, context.getString(R.string.sex), "", -1, null);
		score = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_score), iconSize, null, context.getString(R.string.score_access), "", -1, new Runnable() {
			@Override
			public void run() {
				WebWindow.open(upLayout, "http://site.example/help.php?open=score");
			}
		});
		province = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_location), iconSize, null, context.getString(R.string.province), "", -1,null);
		city = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_location), iconSize, null, context.getString(R.string.city), "", -1,null);
		district = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_location), iconSize, null, context.getString(R.string.district), "", -1,null);
		register = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_clock), iconSize, null, context.getString(R.string.updays), "", -1,null);
		lastLogin = new LayoutListLine(context, context.getResources().getDrawable(R.drawable.profile_clock), iconSize, null, context.getString(R.string.lastlogin), "", -1,null);
				
		// A ScrollView may hold only one direct child, so all rows, lines and spacers go into this
		// vertical LinearLayout. Each row sits between two Lines, and Blank spacers split four
		// groups: sex, score, the three location rows, and the two date rows.
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new Blank(context, blank));
		layout.addView(new Line(context));
		layout.addView(sex,params);
		layout.addView(new Line(context));
		layout.addView(new Blank(context, blank));
		layout.addView(new Line(context));
		layout.addView(score,params);
		layout.addView(new Line(context));
		layout.addView(new Blank(context, blank));
		layout.addView(new Line(context));
		layout.addView(province,params);
		layout.addView(new Line(context));
		layout.addView(city,params);
		layout.addView(new Line(context));
		layout.addView(district,params);
		layout.addView(new Line(context));
		layout.addView(new Blank(context, blank));
		layout.addView(new Line(context));
		layout.addView(register,params);
		layout.addView(new Line(context));
		layout.addView(lastLogin,params);
		layout.addView(new Line(context));
		layout.addView(new Blank(context, blank));
		
		this.addView(layout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Sex comes from userItem itself and the other rows from its profile. All rows are written in
	 * order inside one try, so an exception such as a null profile stops the remaining rows, which
	 * keep their earlier text, and the caller is not told.
	 */
	public void set(UserItem userItem){
		try {
			Profile profile = userItem.profile;
			sex.valueView.setText(Profile.getSexName(context, userItem.sex));
			// String.valueOf is needed because setText with an int would be taken as a string
			// resource id.
			score.valueView.setText(String.valueOf(profile.score_access));
			// The server may send the literal text "null" for missing location fields
			province.valueView.setText(profile.province==null||profile.province.toLowerCase().equals("null")?"":profile.province);
			city.valueView.setText(profile.city==null||profile.city.toLowerCase().equals("null")?"":profile.city);
			district.valueView.setText(profile.district==null||profile.district.toLowerCase().equals("null")?"":profile.district);
			register.valueView.setText(profile.getCreateDate(context));
			lastLogin.valueView.setText(profile.getLastTime(context));
		} catch (Exception e) {}
	}

}
