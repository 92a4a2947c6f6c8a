/*
 * Full-screen portrait dialog that summarizes how many medals a user holds of the three types
 * action_1, action_10 and action_100. The constructor builds a header, one row per type and a
 * share bar, laid over a background image, and then shows the window. load() fetches the counts as
 * key=value text into map, and refresh() pushes them into the three rows. A row whose count is
 * above zero opens MedalList for that user and type when tapped. The background bitmap belongs to
 * the dialog and is recycled on dismiss or when loading it fails.
 */
package torsalor.noza.column.medal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import torsalor.noza.R;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;

public class MedalSummary extends Dialog {
	
	/**
	 * Background image taken from Medal.getBg; recycled on dismiss, or at once if loading it
	 * throws.
	 */
	private Bitmap bitmap = null;
	/**
	 * Null until a load succeeds and reset to null on failure; refresh treats null or a missing
	 * key as a count of 0.
	 */
	private HashMap<String, String> map = null;
	
	private final UpLayout upLayout;
	private final Context context;
	private final String userid;
	private final MedalSummaryItemView medal_1;
	private final MedalSummaryItemView medal_10;
	private final MedalSummaryItemView medal_100;

	public static void open(UpLayout upLayout, String userid) {
		new MedalSummary(upLayout, userid);
	}

	private MedalSummary(final UpLayout upLayout, final String userid) {
		super(upLayout.context, android.R.style.Theme_Panel);
		this.upLayout = upLayout;
		this.context = upLayout.context;

		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A null userid means the signed-in user, which also selects the "my medals" header below.
		this.userid = userid == null ? upLayout.user.id : userid;
		
		final FrameLayout container = new FrameLayout(context);
		
		final LinearLayout layout = new LinearLayout(upLayout.context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		final CnTextView headerText = new CnTextView(context);
		headerText.setTextSize(16);
		headerText.setTextColor(Color.WHITE);
		headerText.setBold(true);
		// Ids are compared ignoring case to choose between the own-medals and other-user header
		// strings.
		headerText.setText(upLayout.user.id.equalsIgnoreCase(this.userid) ?
				R.string.mymedal : R.string.tamedal);
		headerText.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
		final ImageButton close = new ImageButton(context,
				R.drawable.menu_close, new Runnable() {
					@Override
					public void run() {
						MedalSummary.this.dismiss();
					}
				});
		final ImageButton help = new ImageButton(context,
				R.drawable.menu_help, new Runnable() {
					@Override
					public void run() {
						Alert.alert(context, R.string.medal_help);
					}
				});
		final LinearLayout header = new LinearLayout(context);
		header.setBackgroundColor(Skin.TRANSPARENT);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setPadding(UpLayout.scale(10),
				UpLayout.scale(10), UpLayout.scale(10),
				UpLayout.scale(10));
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(UpLayout.scale(10), 0,
				UpLayout.scale(10), 0);
		header.addView(close, UpLayout.scale(48), UpLayout.scale(48));
		header.addView(headerText, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		header.addView(help, UpLayout.scale(48), UpLayout.scale(48));
		layout.addView(header, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				UpLayout.scale(72)));

		medal_1 = new MedalSummaryItemView();
		medal_10 = new MedalSummaryItemView();
		medal_100 = new MedalSummaryItemView();
		// The equal weights of 1 split the height left after the header and share bar evenly among
		// the three rows.
		layout.addView(medal_1, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1));
		layout.addView(medal_10, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1));
		layout.addView(medal_100, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1));
		
		MedalDialog.ShareLayout shareLayout = new MedalDialog.ShareLayout(upLayout, userid, null, container);
		layout.addView(shareLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		// Added to the FrameLayout before the layout, so it is drawn behind the header and rows.
		final ImageView bg = new ImageView(upLayout.context);
		bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		container.addView(bg, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		container.addView(layout, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		final Window window = getWindow();
		// Android requires window features to be requested before setContentView, which is why
		// this comes ahead of it.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		setContentView(container);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(bitmap != null && (! bitmap.isRecycled())) bitmap.recycle();
				System.gc();
			}
		});
		
		// The attributes are read and set after show(), and they give the window full width and
		// height, centered, with the standard dialog animation.
		show();
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1;
		attr.gravity = Gravity.CENTER;
		attr.width = LayoutParams.MATCH_PARENT;
		attr.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);

		// Rows stay empty until one of load()'s callbacks calls refresh.
		load();
		try{
			bitmap = Medal.getBg(upLayout.user);
			bg.setImageBitmap(bitmap);
		}catch(Error e){
			if(bitmap != null && (! bitmap.isRecycled())) bitmap.recycle();
			bg.setImageResource(R.drawable.medal_bg);
		}catch(Exception e){
			if(bitmap != null && (! bitmap.isRecycled())) bitmap.recycle();
			bg.setImageResource(R.drawable.medal_bg);
		}
		
		MobclickAgent.onEvent(getContext(), "dialog_medal_summary");
	}
	
	/**
	 * Each row gets its count from map, with 0 given to Utils.getInt as the fallback; for example,
	 * a map holding only action_1=3 shows 3 on the first row and 0 on the other two.
	 */
	private void refresh(){
		medal_1.set("action_1", map != null && map.containsKey("action_1") ?
				Utils.getInt(map.get("action_1"), 0) : 0);
		medal_10.set("action_10", map != null && map.containsKey("action_10") ?
				Utils.getInt(map.get("action_10"), 0) : 0);
		medal_100.set("action_100", map != null && map.containsKey("action_100") ?
				Utils.getInt(map.get("action_100"), 0) : 0);
	}
	
	private void load(){
		final String url = "https://medal.service.example/get_by_user.php?"
				+ upLayout.user.getUrlArgu()
				+ "&user_id=" + userid;
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				map = null;
				refresh();
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				// The reply is split with ';' between pairs and '=' between key and value, so
				// "action_1=3;action_10=1" yields two entries and action_100 reads as 0.
				map = Utils.string2map(rtn, ";", "=", false);
				refresh();
			}
		});
	}
	
	/**
	 * One summary row: the medal icon on the left and the count, drawn as an image, on the right,
	 * with equal weights.
	 */
	private class MedalSummaryItemView extends LinearLayout {
		public final ImageView icon;
		public final ImageView times;
		public MedalSummaryItemView() {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			
			icon = new ImageView(context);
			times = new ImageView(context);
			
			addView(icon, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					UpLayout.scale(180), 1));
			addView(times, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					UpLayout.scale(120), 1));
		}
		
		/**
		 * A count of 0 or less passes a null action, so the row still highlights on touch but
		 * opens nothing; a positive count opens MedalList for this dialog's user and that type.
		 */
		public void set(final String type, final int number){
			icon.setImageResource(Medal.getIcon(type));
			times.setImageBitmap(Drawables.getIntBitmap(context, number));
			setOnTouchListener(new TouchListener(this, number <= 0 ? null : new Runnable() {
				@Override
				public void run() {
					MedalList.open(upLayout, userid, type);
				}
			}, null).setBg(Color.TRANSPARENT, Skin.TRANSPARENT_LIGHT));
		}
	}
}
