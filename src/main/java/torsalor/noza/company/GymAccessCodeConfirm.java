/*
 * Checks the text of a scanned gym QR code and shows its details for staff to approve.
 * isGymAccessCode tests the text's prefix; open parses it into a GymAccessCode and builds the
 * dialog only when both company and gym are non-blank, otherwise it shows an alert. The dialog
 * lists the gym, company, employee, user name, sex and creation time, and its allow button sends
 * the parsed fields to the confirm endpoint. A reply starting with "_OK_" shows the rest of the
 * reply and closes the dialog once that alert is dismissed; any other reply is shown as is.
 */
package torsalor.noza.company;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.LayoutList;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.ResourceButton;

public class GymAccessCodeConfirm extends UpDialog {
	
	public static boolean isGymAccessCode(String qrCodeText) {
		if (qrCodeText == null) return false;
		// Case and surrounding spaces are ignored, so " BarCode=GYM;company=x" passes while
		// "gym;barcode=gym" does not.
		return qrCodeText.toLowerCase().trim().startsWith("barcode=gym;");
	}
	
	public static void open(UpLayout upLayout, String qrCodeText) {
		// The parser reads no "barcode" key, so the leading marker pair adds no field.
		GymAccessCode accessCode = new GymAccessCode(qrCodeText);
		// A blank value counts as missing: a company of "  " is rejected just like null.
		if (accessCode.company==null || accessCode.company.trim().length()==0 ||
				accessCode.gym==null || accessCode.gym.trim().length()==0) {
			Alert.alert(upLayout.context, "Illegal qrcode.");
		} else {
			new GymAccessCodeConfirm(upLayout, accessCode);
		}
	}
	
	/**
	 * Private, so each instance comes through open and has passed its company and gym check.
	 */
	private GymAccessCodeConfirm(final UpLayout upLayout, final GymAccessCode accessCode) {
		super(upLayout, false);
		frame.title.setText(accessCode.gym + accessCode.branch);
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int iconSize = 20;
		final int margin = UpLayout.scale(20);
		final Drawable blank = Drawables.getDrawable(context, R.drawable.sign_blank);
		
		frame.content.setOrientation(LinearLayout.VERTICAL);
		// Blank spacers split the rows into three groups: the gym, the person who presented the
		// code, and the time the code was created.
		frame.content.addView(new Blank(context, margin));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, blank, iconSize, null,
				context.getString(R.string.gym), accessCode.gym + accessCode.branch, -1, null), param);
		frame.content.addView(new Line(context));
		frame.content.addView(new Blank(context, margin));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, blank, iconSize, null,
				context.getString(R.string.company), accessCode.company, -1, null), param);
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, blank, iconSize, null,
				context.getString(R.string.employee), accessCode.realname, -1, null), param);
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, blank, iconSize, null,
				context.getString(R.string.username), accessCode.username, -1, null), param);
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, blank, iconSize, null,
				context.getString(R.string.sex), Profile.getSexName(context, accessCode.usersex), -1, null), param);
		frame.content.addView(new Line(context));
		frame.content.addView(new Blank(context, margin));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, blank, iconSize, null,
				context.getString(R.string.time), accessCode.create_time, -1, null), param);
		frame.content.addView(new Line(context));
		setRectButton(new ResourceButton.ButtonResource(R.drawable.button_allow, R.drawable.button_allow_pressed),
				new Runnable() {
					@Override
					public void run() {
						String url = "http://user.gymapp.example/gym_confirm.php?" + upLayout.user.getUrlArgu();
						url = url + "&company=" + Encode.encode(accessCode.company);
						url = url + "&gym=" + Encode.encode(accessCode.gym);
						url = url + "&branch=" + Encode.encode(accessCode.branch);
						url = url + "&userid=" + accessCode.userid;
						url = url + "&userdomain=" + accessCode.userdomain;
						url = url + "&usersex=" + accessCode.usersex;
						url = url + "&username=" + Encode.encode(accessCode.username);
						url = url + "&realname=" + Encode.encode(accessCode.realname);
						url = url + "&create_time=" + Encode.encode(accessCode.create_time);
						url = url + "&price=" + accessCode.price;
						url = url + "&purchase_id=" + accessCode.purchase_id;
						// The progress dialog stays up until one of the two callbacks hides it.
						Progress.show(context, context.getString(R.string.waiting));
						Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								Progress.hide(context);
								// A null failure message falls back to the generic refresh error
								// text.
								if (rtn==null) Alert.alert(context, R.string.error_refresh);
								else Alert.alert(context, rtn);
							} 
						}, new Utils.StringRunnable() {
							@Override
							public void run(String rtn) {
								Progress.hide(context);
								// Only a success reply dismisses the dialog, and only after the
								// user closes the alert, so a refused confirm leaves the dialog
								// and its allow button in place.
								if (rtn.startsWith("_OK_")) {
									Alert.alert(context,
											rtn.substring("_OK_".length()),
											new Runnable(){
												@Override
												public void run() {
													dismiss();
												}
											});
								} else {
									Alert.alert(context, rtn);
								}
							}
						});
					}
				});
	}
	
}
