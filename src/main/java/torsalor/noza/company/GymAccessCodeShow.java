/*
 * Shows an access QR code image with a title and HTML help text, all taken from one parsed
 * AccessCodeShowItem. The help sits in the frame header above a divider line, and the image is
 * centred in the content in a 240 by 240 scaled slot, its source handed to Cacher.setImage.
 */
package torsalor.noza.company;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

import torsalor.up.util.Cacher;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;

public class GymAccessCodeShow extends UpDialog {
	
	public GymAccessCodeShow(UpLayout upLayout, AccessCodeShowItem showItem) {
		super(upLayout, false);
		
		frame.title.setText(showItem.title);
		
		final CnTextView help = new CnTextView(context);
		help.setTextColor(Skin.COLOR);
		help.setTextSize(14);
		help.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15));
		help.setBackgroundColor(Color.WHITE);
		help.setHtml(showItem.help);
		
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(help, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.header.addView(new Line(context, Skin.LINE));
		
		final ImageView qrcode = new ImageView(context);
		qrcode.setBackgroundColor(Color.TRANSPARENT);
		frame.content.setGravity(Gravity.CENTER);
		frame.content.addView(qrcode, UpLayout.scale(240), UpLayout.scale(240));
		Cacher.setImage(upLayout.user, qrcode, showItem.qrcode);
	}
	
	/**
	 * Parses a semicolon-separated key=value line, decoding title, help and qrcode; absent keys, a
	 * null line or a null map leave those fields null.
	 */
	public static class AccessCodeShowItem {
		public String title = null;
		public String help = null;
		public String qrcode = null;
		public AccessCodeShowItem(String line) {
			if (line != null) {
				final HashMap<String, String> map = Utils.string2map(line, ";", "=", false);
				if (map != null) {
					if (map.containsKey("title")) this.title = Encode.decode(map.get("title"));
					if (map.containsKey("help")) this.help = Encode.decode(map.get("help"));
					if (map.containsKey("qrcode")) qrcode = Encode.decode(map.get("qrcode"));
				}
			}
		}
	}
	
}
