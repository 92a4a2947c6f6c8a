/*
 * Shows a full-screen panel for one medal. open filters out null and fake medals and otherwise
 * constructs the dialog, which shows itself. The constructor stacks a background image under a
 * column of the medal icon, the column name, a DescLayout row and a ShareLayout row, all inside
 * mainFrame. The column name, the user name and the background are filled in after show().
 * ShareLayout snapshots that same mainFrame to share it as a picture. Dismissing the dialog
 * recycles the background bitmap and then runs the caller's onDismiss.
 */
package torsalor.noza.column.medal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ResourceButton;

public class MedalDialog extends Dialog {

	/**
	 * Also read by the inner DescLayout, which builds its views with this context.
	 */
	private final Context context;
	/**
	 * Owned by the dialog and recycled in the dismiss listener. After a failed load it may still
	 * point at a bitmap that is already recycled, which is why each recycle checks isRecycled
	 * first.
	 */
	private Bitmap bitmap = null;

	/**
	 * A null medal only runs onDismiss. A fake medal shows an alert that is given onDismiss. No
	 * reference to a new dialog is kept because it shows itself. If an Error or exception is
	 * caught, it is logged and toasted, and onDismiss is not run.
	 */
	public static void open(UpLayout upLayout, Medal medal, Runnable onDismiss) {
		try {
			if (medal == null) {
				if (onDismiss == null)
					return;
				onDismiss.run();
			} else {
				if (medal.isFake()) {
					Alert.alert(upLayout.context, "Fake medal.", onDismiss);
				} else {
					new MedalDialog(upLayout, medal, onDismiss);
				}
			}
		} catch (Error e) {
			LogList.log("MedalDialog", e);
			Alert.toast(upLayout.context, "MedalDialog Error:" + e.getLocalizedMessage());
		} catch (Exception e) {
			LogList.log("MedalDialog", e);
			Alert.toast(upLayout.context, "MedalDialog Exception:" + e.getLocalizedMessage());
		}
	}

	private MedalDialog(UpLayout upLayout, final Medal medal, final Runnable onDismiss) {
		super(upLayout.context, android.R.style.Theme_Panel);

		// The context must be an Activity; otherwise the cast throws, and open's catch turns that
		// into a toast.
		context = upLayout.context;
		((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final FrameLayout mainFrame = new FrameLayout(context);

		final LinearLayout frame = new LinearLayout(upLayout.context);
		frame.setBackgroundColor(Color.TRANSPARENT);
		frame.setOrientation(LinearLayout.VERTICAL);
		frame.setGravity(Gravity.CENTER_HORIZONTAL);
		final ImageView icon = new ImageView(context);
		icon.setImageResource(Medal.getIcon(medal.type));
		final CnTextView columnName = new CnTextView(context);
		columnName.setTextSize(18);
		columnName.setTextColor(Color.WHITE);
		columnName.setSingleLine();
		columnName.setEllipsize(TruncateAt.END);
		columnName.setBold(true);
		columnName.setPadding(UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10), UpLayout.scale(10));
		columnName.setShadow();
		final ShareLayout shareLayout = new ShareLayout(upLayout, medal.user_id, medal.add_date, mainFrame);
		final DescLayout descLayout = new DescLayout(medal);
		// Top to bottom: a 50-unit gap, a 180-unit icon and the column name. The weight-1 blank
		// then takes the remaining height, which pushes the description and share rows to the
		// bottom.
		frame.addView(new Blank(context, UpLayout.scale(50)));
		frame.addView(icon, UpLayout.scale(180), UpLayout.scale(180));
		frame.addView(columnName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		frame.addView(descLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.addView(shareLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		final ImageView bgImage = new ImageView(upLayout.context);
		bgImage.setScaleType(ScaleType.CENTER_CROP);

		// bgImage is added first so it is drawn beneath the content. Because it sits inside
		// mainFrame, the shared snapshot includes the background.
		mainFrame.addView(bgImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mainFrame.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		final Window window = getWindow();
		// The platform requires requestFeature before setContentView, so this must stay ahead of
		// the content call.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setCancelable(true);
		// The back key closes the panel, but touches outside it do not.
		setCanceledOnTouchOutside(false);
		setContentView(mainFrame);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The background is freed before the caller's callback runs; the explicit GC
				// follows both.
				if (bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
				if (onDismiss != null)
					onDismiss.run();
				System.gc();
			}
		});
		// The window attributes below are applied after show() so that the panel fills the whole
		// screen.
		show();

		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);

		// The column name stays empty until this lookup returns.
		Column.retrieve(upLayout.user, medal.column_id, new Column.OnColumnReady() {
			@Override
			public void run(Column column) {
				columnName.setText(column.name);
			}
		});

		try {
			// The background is loaded after the dialog is visible, on the calling thread. On
			// failure, whatever bitmap is held is recycled and the bundled image is shown.
			bitmap = Medal.getBg(upLayout.user);
			bgImage.setImageBitmap(bitmap);
		} catch (Error e) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
			bgImage.setImageResource(R.drawable.medal_bg);
		} catch (Exception e) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
			bgImage.setImageResource(R.drawable.medal_bg);
		}

		// Records one analytics event for each dialog built.
		MobclickAgent.onEvent(getContext(), "dialog_medal");

	}

	/**
	 * Bottom row: the app name, an image of action_number, and a sentence naming the medal. A help
	 * button appears only for small counts: 5 shows it, while 10 and above do not.
	 */
	private class DescLayout extends LinearLayout {

		private final CnTextView pre;
		private final ImageView times;
		private final CnTextView post;
		private final ImageButton help;

		public DescLayout(final Medal medal) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			setPadding(UpLayout.scale(25), 0, UpLayout.scale(25), UpLayout.scale(15));
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.BOTTOM);
			pre = new CnTextView(context);
			pre.setTextSize(15);
			pre.setTextColor(Color.WHITE);
			pre.setSingleLine();
			pre.setBold(true);
			pre.setText(R.string.app_name);
			pre.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(10));
			pre.setShadowLayer(UpLayout.scale(5), UpLayout.scale(3), UpLayout.scale(3), Color.BLACK);
			addView(pre, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			times = new ImageView(context);
			times.setImageBitmap(Drawables.getIntBitmap(context, medal.action_number));
			addView(times, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			post = new CnTextView(context);
			post.setTextSize(15);
			post.setTextColor(Color.WHITE);
			post.setSingleLine();
			post.setBold(true);
			post.setPadding(UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(5), UpLayout.scale(10));
			// Fills the "{medal}" placeholder with the name chosen by Medal.getName, so unknown
			// types read as the "unknown" string.
			post.setText(context.getString(R.string.medal_share_post).replace("{medal}", context.getString(Medal.getName(medal.type))));
			post.setShadowLayer(UpLayout.scale(5), UpLayout.scale(3), UpLayout.scale(3), Color.BLACK);
			addView(post, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			help = new ImageButton(context, R.drawable.sign_info, new Runnable() {
				@Override
				public void run() {
					Alert.alert(context, R.string.medal_help);
				}
			});
			if (medal.action_number < 10) {
				// The weight-1 blank pushes the help button to the row's right edge.
				addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
				addView(help, UpLayout.scale(42), UpLayout.scale(42));
			}
		}

	}

	/**
	 * Static row showing the owner's name, the award date and a share button. A hidden
	 * app-branding group takes the button's place only while a snapshot is taken.
	 */
	public static class ShareLayout extends LinearLayout {

		final CnTextView userName;
		private final CnTextView date;
		final ResourceButton share;
		final LinearLayout app;

		public ShareLayout(final UpLayout upLayout, String userId, final String addDate, final View mainFrame) {
			super(upLayout.context);
			final Context context = upLayout.context;
			setBackgroundColor(Skin.TRANSPARENT);
			setPadding(UpLayout.scale(25), UpLayout.scale(10), UpLayout.scale(5), UpLayout.scale(10));
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER);
			userName = new CnTextView(context);
			userName.setTextSize(13);
			userName.setTextColor(Color.WHITE);
			userName.setSingleLine();
			userName.setBold(true);
			userName.setMaxWidth(UpLayout.scale(240));
			userName.setEllipsize(TruncateAt.END);
			addView(userName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			date = new CnTextView(context);
			date.setTextSize(13);
			date.setTextColor(Color.WHITE);
			date.setSingleLine();
			date.setPadding(UpLayout.scale(10), 0, 0, 0);
			date.setBold(true);
			addView(date, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			share = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_share, R.drawable.button_share_pressed), new Runnable() {
				@Override
				public void run() {
					// The button and branding are swapped before capture so that the picture shows
					// the app instead of the share button.
					share.setVisibility(View.GONE);
					app.setVisibility(View.VISIBLE);
					// The 50 ms delay gives the layout time to redraw with the new visibility
					// before mainFrame is captured.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = Drawables.getBitmapFromView(mainFrame);
							// The current time in milliseconds names the file, so each share
							// writes a new JPEG in the user's cache directory.
							String imageFile = Utils.getCacheDir(upLayout.user.id) + "/medal_" + System.currentTimeMillis() + ".jpg";
							ImageViewer.saveBitmap(bitmap, imageFile);
							// The bitmap is freed once it is saved. The visible button is restored
							// before sharing, and sharing goes through the saved file path.
							bitmap.recycle();
							app.setVisibility(View.GONE);
							share.setVisibility(View.VISIBLE);
							ImageViewer.shareImage(upLayout, imageFile);
						}
					}, 50);
				}
			});
			addView(share, UpLayout.scale(150), UpLayout.scale(50));
			app = new LinearLayout(context);
			app.setBackgroundColor(Color.TRANSPARENT);
			app.setOrientation(LinearLayout.HORIZONTAL);
			app.setGravity(Gravity.CENTER_VERTICAL);
			ImageView appIcon = new ImageView(context);
			appIcon.setImageResource(R.drawable.icon);
			appIcon.setPadding(UpLayout.scale(6), UpLayout.scale(6), UpLayout.scale(4), UpLayout.scale(4));
			CnTextView appName = new CnTextView(context);
			appName.setTextSize(13);
			appName.setTextColor(Color.WHITE);
			appName.setSingleLine();
			appName.setPadding(UpLayout.scale(10), 0, UpLayout.scale(25), 0);
			appName.setBold(true);
			appName.setText(R.string.app_name);
			app.addView(appIcon, UpLayout.scale(50), UpLayout.scale(50));
			app.addView(appName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			app.setVisibility(View.GONE);
			addView(app, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			UserItem.retrieve(upLayout.user, userId, new UserItem.OnUserItemReady() {
				@Override
				public void run(UserItem userItem) {
					// The user name stays empty until this lookup returns.
					userName.setText(userItem.getShownName(upLayout.user));
				}
			});
			// A missing add date shows the current time instead.
			if (addDate != null) {
				date.setText(Utils.getChineseDate(context, Utils.string2Timestamp(addDate)));
			} else {
				date.setText(Utils.getChineseDate(context, System.currentTimeMillis()));
			}
		}

	}

}
