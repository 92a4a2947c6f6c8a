/*
 * Builds a white header row with a square photo on the left and a column on the right holding the
 * shown name, a line with name, sex and medal count, and a status line. The constructor only lays
 * out the views. setMe fills them from the signed-in user's own profile, and setUserItem fills
 * them from another user's UserItem. Both post their work to the UI thread through the Activity in
 * upLayout.context, wire the photo to UserPhotos, and ask Medal.retrieveNumber for a count whose
 * callback sets the medal text and its click targets.
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.column.medal.Medal;
import torsalor.noza.column.medal.MedalSummary;
import torsalor.up.sns.UserPhotos;
import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.SignTextView;

public class UserHeader extends LinearLayout {
	
	private final UpLayout upLayout;
	
	public final SignTextView shownname;
	public final CnTextView username;
	public final CnTextView usersex;
	public final ImageButton medalIcon;
	public final CnTextView medal;
	public final CnTextView status;
	public final ImageButton icon;
	
	public UserHeader(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		// One scaled padding value serves as the outer padding, the gap between photo and text
		// column, and the right gap after the name and sex texts.
		final int pading = UpLayout.scale(12);
		final Context context = upLayout.context;
		
		setBackgroundColor(Color.WHITE);
    	setOrientation(LinearLayout.HORIZONTAL);
    	setGravity(Gravity.CENTER_VERTICAL);
    	setPadding(pading, pading, pading, pading);
    	
    	final LinearLayout userlayout = new LinearLayout(context);
    	userlayout.setBackgroundColor(Color.TRANSPARENT);
    	userlayout.setOrientation(LinearLayout.VERTICAL);
    	userlayout.setGravity(Gravity.CENTER_VERTICAL);
    	userlayout.setPadding(pading, 0, 0, 0);
    	
    	shownname = new SignTextView(context);
    	shownname.setTextColor(Skin.COLOR);
    	shownname.setBackgroundColor(Color.TRANSPARENT);
    	shownname.setTextSize(16);
    	
    	final LinearLayout userLineLayout = new LinearLayout(context);
    	userLineLayout.setOrientation(LinearLayout.HORIZONTAL);
    	userLineLayout.setGravity(Gravity.CENTER_VERTICAL);
    	userLineLayout.setPadding(0, UpLayout.scale(5), 0, 0);
    	
    	username = new CnTextView(context);
    	username.setTextColor(Skin.COLOR);
    	username.setBackgroundColor(Color.TRANSPARENT);
    	username.setTextSize(12);
    	username.setPadding(0, 0, pading, 0);
    	// Caps the name width so the sex and medal views that follow it on the same horizontal
    	// line are not pushed off by a long name.
    	username.setMaxWidth(UpLayout.SCREEN_WIDTH - UpLayout.scale(320));
    	
    	usersex = new CnTextView(context);
    	usersex.setTextColor(Skin.COLOR);
    	usersex.setBackgroundColor(Color.TRANSPARENT);
    	usersex.setTextSize(12);
    	usersex.setPadding(0, 0, pading, 0);
    	
    	medalIcon = new ImageButton(context, R.drawable.emoji_73, null);
    	
    	medal = new CnTextView(context);
		medal.setBackgroundColor(Color.TRANSPARENT);
		medal.setTextSize(11);
        medal.setPadding(UpLayout.scale(5), 0, 0, 0);
		// Keeps the medal count on one line inside the wrap-content row.
		medal.setSingleLine();
		
		userLineLayout.addView(username, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		userLineLayout.addView(usersex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		userLineLayout.addView(medalIcon, UpLayout.scale(24), UpLayout.scale(24));
		userLineLayout.addView(medal, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	
		status = new CnTextView(context);
		status.setTextColor(Skin.COLOR_DARK);
		status.setBackgroundColor(Color.TRANSPARENT);
		status.setTextSize(10);
		status.setPadding(0, UpLayout.scale(7), 0, 0);
    	
		userlayout.addView(shownname, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		userlayout.addView(userLineLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		userlayout.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	
		// Shows a light gray square until Cacher.setRectIcon puts the photo in.
		icon = new ImageButton(context, new ColorDrawable(Color.LTGRAY), null);
    	icon.setBackgroundColor(Skin.BG);
    	this.addView(icon,  new LinearLayout.LayoutParams(UpLayout.scale(96), UpLayout.scale(96)));
    	// Weight 1 with MATCH_PARENT lets the text column take all width left after the fixed
    	// 96-unit photo.
    	this.addView(userlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}
    
    /**
     * Casts upLayout.context to Activity to post to the UI thread, so it must be an Activity; the
     * post lets this be called from background callbacks.
     */
    public void setMe() {
	    ((Activity)upLayout.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {try{
				final Profile profile = upLayout.user.profile;
				// A null, empty or blank username shows the not-ready text in the dark color; the
				// other branch restores the normal color, since an earlier call may have left it
				// dark.
				if (profile.username == null || profile.username.trim().equals("")) {
		    		shownname.setText(R.string.usernamenotready);
		    		shownname.setTextColor(Skin.COLOR_DARK);
		    	} else {
		    		shownname.setText(profile.username);
		    		shownname.setTextColor(Skin.COLOR);
		    	}
		    	
		    	String text = profile.getMySummaryInfo(upLayout.context);
		    	// A company that is not blank goes before the summary, so company "X" and summary
		    	// "S" give "X S".
		    	if (upLayout.user.profile.company != null && upLayout.user.profile.company.trim().length() > 0) text = upLayout.user.profile.company + " " + text;
		    	status.setText(text);
		    	
		    	// On the own profile, the name slot shows the sex name and the separate sex view
		    	// is hidden.
		    	username.setText(Profile.getSexName(upLayout.context, upLayout.user.profile.sex));
		    	usersex.setVisibility(View.GONE);
		    	
		    	Cacher.setRectIcon(upLayout.user, icon, upLayout.user.profile.photo);
		    	// Clears any touch listener on the header itself, so a listener from earlier use
		    	// does not stay.
		    	setOnTouchListener(null);
		    	
		    	icon.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						new UserPhotos(upLayout, new Runnable() {
							@Override
							public void run() {
								// Reruns setMe when the photos screen calls back, so a changed
								// photo and profile show at once.
								setMe();
							}
						});
					}
				});
		    	
		    	Medal.retrieveNumber(upLayout.user, upLayout.user.id, new Utils.IntRunnable() {
					@Override
					public void run(int rtn) {
						// A zero count clears the medal text listener, its clickability and the
						// icon action, so a click set up by an earlier nonzero count does not
						// survive.
						if (rtn == 0) {
							medal.setText(R.string.nomedal);
							medal.setTextColor(Skin.COLOR_DARK);
							medal.setOnTouchListener(null);
							medal.setClickable(false);
							medalIcon.setClickRunnable(null);
						} else {
							medal.setTextColor(Skin.SIGN_ORANGE);
							// The count is prefixed to the numbermedal string, so 3 shows as "3"
							// followed by that text.
							medal.setText(rtn + upLayout.context.getString(R.string.numbermedal));
							// The medal text and the medal icon both open the medal summary for
							// the signed-in user.
							medal.setOnTouchListener(new TouchListener(medal, new Runnable() {	
								@Override
								public void run() {
									MedalSummary.open(upLayout, upLayout.user.id);
								}
							}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
							
							medalIcon.setClickRunnable(new Runnable() {	
								@Override
								public void run() {
									MedalSummary.open(upLayout, upLayout.user.id);
								}
							});
						}
					}
				});
			}catch(Error e){}catch(Exception e){}}
		});
	}
    
    /**
     * Same layout for another user, also posted to the UI thread through the Activity cast.
     */
    public void setUserItem(final UserItem userItem) {
    	    ((Activity)upLayout.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {try{
				username.setText(userItem.profile.getUserName(upLayout.context));
		    	usersex.setText(Profile.getSexName(upLayout.context, userItem.profile.sex));
		    	// Made visible again, since setMe hides it when the same header was used for the
		    	// own profile.
		    	usersex.setVisibility(View.VISIBLE);
		    	// Only managers see where the user comes from: e.g. company "X" with site "Y"
		    	// gives "X(Y) " plus the summary. Without a company, profile.source is used in its
		    	// place.
		    	if (upLayout.user.canManage) {
		    		String source = "";
			    	if (userItem.profile.company != null && userItem.profile.company.trim().length() > 0) {
			    		source += userItem.profile.company;
			    		if (userItem.profile.company_site != null && userItem.profile.company_site.trim().length() > 0) {
			    			source += "(" + userItem.profile.company_site + ")";
			    		}
		    		} else {
		    			source += userItem.profile.source;
		    		}
			    	source += " ";
			    	source += userItem.profile.getSummaryInfo(upLayout.context);
			    	status.setText(source);
		    	} else {
		    		status.setText(userItem.profile.getSummaryInfo(upLayout.context));
		    	}
		    	// A friend nickname from the friend cache wins over the profile name.
		    	shownname.setText(userItem.getShownName(upLayout.user));
		    	Cacher.setRectIcon(upLayout.user, icon, userItem.profile.photo);
		    	setOnTouchListener(null);
		    	
		    	icon.setClickRunnable(new Runnable() {
					@Override
					public void run() {
						// Opens that user's photos with no refresh callback.
						new UserPhotos(upLayout, userItem.id, null);
					}
				});
		    	
		    	// Same zero and nonzero rules as in setMe, but the medal summary opened is for
		    	// userItem.id.
		    	Medal.retrieveNumber(upLayout.user, userItem.id, new Utils.IntRunnable() {
					@Override
					public void run(int rtn) {
						if (rtn == 0) {
							medal.setText(R.string.nomedal);
							medal.setTextColor(Skin.COLOR_DARK);
							medal.setOnTouchListener(null);
							medal.setClickable(false);
							medalIcon.setClickRunnable(null);
						} else {
							medal.setTextColor(Skin.SIGN_ORANGE);
							medal.setText(rtn + upLayout.context.getString(R.string.numbermedal));
							medal.setOnTouchListener(new TouchListener(medal, new Runnable() {	
								@Override
								public void run() {
									MedalSummary.open(upLayout, userItem.id);
								}
							}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED));
							
							medalIcon.setClickRunnable(new Runnable() {	
								@Override
								public void run() {
									MedalSummary.open(upLayout, userItem.id);
								}
							});
						}
					}
				});
			}catch(Error e){}catch(Exception e){}}
		});
	}
}
