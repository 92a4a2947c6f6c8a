/*
 * Shows a dialog with the user's current balance and two action buttons. The constructor builds a
 * colored header holding a label and an image view, then a row of buttons framed by separator
 * lines, and finally calls refresh, which requests the balance over the network using the user's
 * identifiers. A numeric reply is turned into an image by getFloatBitmap, which draws one digit
 * glyph per character; other replies end in an alert. Each button only shows an alert with its own
 * label.
 */
package torsalor.up.sns.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.LineVertical;

public class MyMoney extends UpDialog {
	
	/**
	 * Receives the rendered balance bitmap; it must be assigned before refresh runs, since the
	 * reply callback writes to it.
	 */
	private final ImageView money;
	
	public MyMoney(final UpLayout upLayout) {
		super(upLayout, false);
		
		frame.title.setText(R.string.mymoney);
		
		final CnTextView title = new CnTextView(context);
		title.setTextSize(15);
		title.setTextColor(Color.WHITE);
		title.setBold(true);
		title.setPadding(0, 0, 0, UpLayout.scale(20));
		title.setText(R.string.currentmoney);
		
		money = new ImageView(context);
		
		frame.header.setBackgroundColor(Skin.COLORFUL);
		frame.header.setGravity(Gravity.CENTER);
		frame.header.setPadding(
				UpLayout.scale(60), UpLayout.scale(60), UpLayout.scale(60), UpLayout.scale(100));
		frame.header.setOrientation(LinearLayout.VERTICAL);
		frame.header.addView(title,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// The fixed height of scale(120) equals the glyph cell height rh used by getFloatBitmap,
		// while the width stretches across the header.
		frame.header.addView(money, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, UpLayout.scale(120)));
		
		// Each addButton call appends a cell with weight 1, so the two actions split the row width
		// equally.
		final ButtonsLayout line1 = new ButtonsLayout();
		line1.addButton(R.drawable.money_deposite, R.string.putmoney, new Runnable(){
			public void run() {
				Alert.alert(context, R.string.putmoney);
			}
		});
		line1.addButton(R.drawable.money_cash, R.string.getmoney, new Runnable(){
			public void run() {
				Alert.alert(context, R.string.getmoney);
			}
		});
		
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(new Line(context));
		frame.content.addView(line1,
				new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		frame.content.addView(new Line(context));
		
		// Called last, so all header and content views exist before any reply can arrive.
		refresh();
	}
	
	private void refresh() {
		// The query string combines the user's own URL arguments with its id and SIM id.
		String url = "https://user.money.example/pay/money.php?" + upLayout.user.getUrlArgu();
		url += "&userid=" + upLayout.user.id;
		url += "&usersim=" + upLayout.user.sim_id;
		// The two callbacks differ in handling: the first alerts the returned text as is, the
		// second treats the text as the balance.
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			public void run(String content) {
				Alert.alert(context, content);
			}
		}, new Utils.StringRunnable() {
			public void run(String content) {
				// -1 is passed as the default value, so a negative result of either kind is shown
				// as the balance error rather than drawn; 0 or more goes on to getFloatBitmap.
				float temp = Utils.getFloat(content, -1);
				if (temp < 0) {
					Alert.alert(context, R.string.currentmoney_error);
				} else {
					money.setImageBitmap(getFloatBitmap(context, temp));
				}
			}
		});
	}
	
	/**
	 * Renders a number as a strip of fixed-size glyph images, one rw by rh cell per character,
	 * looked up as drawable resources named n_ plus the character, or n_dot for the decimal point.
	 * For 12.5 the text is "12.5", so the bitmap is 4*rw wide and draws n_1, n_2, n_dot and n_5 at
	 * x = 0, rw, 2*rw and 3*rw.
	 */
	public static Bitmap getFloatBitmap(Context context, float numberTemp) {
		final int rw = UpLayout.scale(80);
		final int rh = UpLayout.scale(120);
		// Zero becomes "0" because float concatenation would give "0.0", or "-0.0" for negative
		// zero, which also equals 0. Other values keep Java's float text, so 100 becomes "100.0"
		// and takes five cells.
		final String number = (numberTemp == 0) ? "0" : (numberTemp + "");
		final Bitmap result = Bitmap.createBitmap(
				rw * number.length(), rh, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		for (int i = 0; i < number.length(); i++) {
			final int left = rw * i;
			// Both branches take exactly one character; the last index just uses the one-argument
			// substring.
			final String mark = (i == (number.length() - 1))
					? number.substring(i) : number.substring(i, i + 1);
			Bitmap temp = Drawables.getResourceBitmap(context,
					mark.equalsIgnoreCase(".") ? "n_dot" : "n_" + mark); 
			// A character with no matching resource leaves its cell transparent, because a new
			// ARGB_8888 bitmap starts fully transparent.
			if (temp != null) {
				// The source glyph is scaled from its own full size into the rw by rh cell.
				canvas.drawBitmap(temp,
						new Rect(0, 0, temp.getWidth(), temp.getHeight()),
						new Rect(left, 0, left + rw, rh), null);
				// The canvas has already copied the glyph's pixels into result, so the source
				// bitmap is no longer needed.
				temp.recycle();
			}
		}
		return result;
	}
	
	private class ButtonsLayout extends LinearLayout {
		
		public ButtonsLayout() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(HORIZONTAL);
		}
		
		/**
		 * Adds one icon-and-label cell with weight 1. From the second call on, a vertical
		 * separator is inserted first, so two buttons give the children button, separator, button.
		 */
		public void addButton(int icon, int text, final Runnable onClick) {
			final Context context = getContext();
			if (getChildCount() > 0) {
				addView(new LineVertical(context));
			}
			
			final ImageView image = new ImageView(context);
			image.setImageResource(icon);
			
			final CnTextView title = new CnTextView(context);
			title.setTextSize(16);
			title.setTextColor(Skin.COLOR);
			title.setPadding(UpLayout.scale(10), 0, 0, 0);
			title.setText(text);
			
			final LinearLayout button = new LinearLayout(context);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setPadding(UpLayout.scale(5), UpLayout.scale(30), UpLayout.scale(5), UpLayout.scale(30));
			button.setOrientation(LinearLayout.HORIZONTAL);
			button.setGravity(Gravity.CENTER);
			button.addView(image, UpLayout.scale(48), UpLayout.scale(48));
			button.addView(title,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(button,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// Taps run onClick through TouchListener; no long-press handler is given.
			button.setOnTouchListener(new TouchListener(button, onClick,null));
		}
		
	}
}
