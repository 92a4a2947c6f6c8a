/*
 * Builds the dialog in which a user applies to be a column author. It shows the current
 * application status, an intro that opens a help page when touched, a photo picker and a phone
 * field, and then submits them. The shared picPath field links three parts: the picker, the
 * delayed profile-photo loader in doRefresh, and the OK handler, which will not submit while
 * picPath is null. On submit, a local photo is uploaded first and the returned address is sent
 * with the cleaned phone number; an address already on the profile is sent as it is. Closing the
 * dialog syncs the user.
 */
package torsalor.noza.question.column;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.file.FileManager;
import torsalor.up.file.ImageSelector;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.Contacts;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.ImageButton;
import torsalor.up.standard.layout.Inputer;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.RoundRectLine;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class AuthorApplication extends UpDialog {
	
	/**
	 * Status codes read from the profile's column_author field. The constructor maps pending,
	 * approved and deny to their own status texts, and any other value, zero included, shows the
	 * "none" text.
	 */
	public static final int AUTHOR_DENY = -1;
	public static final int AUTHOR_NONE = 0; //从未提交过申请
	public static final int AUTHOR_PENDING = 1; //正在审核中（只有今后后台审核通过的用户，才能作为专栏作者显示）
	public static final int AUTHOR_APPROVED = 2; //专栏作者（只有今后后台审核通过的用户，才能作为专栏作者显示）
	
	
	String picPath = null;
	/**
	 * The phone field starts GONE and only becomes visible when doRefresh runs, about 100 ms after
	 * construction.
	 */
	final Inputer text;
	
	public AuthorApplication(final NozaLayout upLayout) {
		super(upLayout, true);
		frame.title.setText(R.string.columnapplication);
			
		final LinearLayout pickPic = new LinearLayout(context);
		pickPic.setOrientation(LinearLayout.HORIZONTAL);
		pickPic.setGravity(Gravity.BOTTOM);
		pickPic.setBackgroundColor(Color.TRANSPARENT);
		// A tap opens the chosen photo in ImageViewer only once picPath is set; while the grey
		// placeholder shows, the tap does nothing.
		final ImageButton pic = new ImageButton(context, new ColorDrawable(Color.LTGRAY), new Runnable() {
			@Override
			public void run() {
				if (picPath != null) {
					ImageViewer.view(upLayout, picPath);
				}
			}
		});
		pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		picPath = null;
		pic.setImageDrawable(new ColorDrawable(Color.LTGRAY));
		final ResourceButton pick = new ResourceButton(context,
				new ResourceButton.ButtonResource(R.drawable.button_query, R.drawable.button_query_pressed),
				new Runnable() {
					@Override
					public void run() {
						new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
							@Override
							public void run(ArrayList<String> files) {
								// An empty selection makes files.get(0) throw, and a failed decode
								// lands in the same catch. Either way the hint alert shows and
								// picPath keeps its old value, because picPath is assigned only
								// after the bitmap is displayed.
								try {
									String path = files.get(0);
									Bitmap bitmap = Drawables.createBitmapByOrientation(path, 240);
									pic.setImageBitmap(bitmap);
									picPath = path;
								} catch (Exception e) { Alert.alert(context, R.string.columnapplication_photo_hint); }
							} }, context.getString(R.string.chooseimage), 1, 1, true);
					} }
		);
		final TextView photoHint = new TextView(context);
		photoHint.setTextColor(Skin.COLOR);
		photoHint.setTextSize(13);
		photoHint.setText(R.string.columnapplication_photo_hint);
		pickPic.addView(pic, Noza.scale(180), Noza.scale(180));
		pickPic.addView(new Blank(context, Noza.scale(10), Noza.scale(10), 0));
		pickPic.addView(pick, Noza.scale(56), Noza.scale(56));
		pickPic.addView(new Blank(context, Noza.scale(10), Noza.scale(10), 0));
		pickPic.addView(photoHint, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		text = new Inputer(context);
		text.setHint(R.string.columnapplication_phone_hints);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		text.setVisibility(View.GONE);
		text.setText(upLayout.user.profile.phone_number);
		final TextView phoneHint = new TextView(context);
		phoneHint.setTextColor(Skin.COLOR);
		phoneHint.setTextSize(13);
		phoneHint.setText(R.string.columnapplication_phone_hint);
		phoneHint.setPadding(0, Noza.scale(5), 0, 0);
		
		RoundRectLine status = new RoundRectLine(context, Skin.COLORFUL, context.getString(R.string.status));
		status.valueView.setSingleLine(false);
		if (upLayout.user.profile.column_author == AUTHOR_PENDING) {
			status.setValue(context.getString(R.string.author_pending));
		} else if (upLayout.user.profile.column_author == AUTHOR_APPROVED) {
			status.setValue(context.getString(R.string.author_approved));
		} else if (upLayout.user.profile.column_author == AUTHOR_DENY) {
			status.setValue(context.getString(R.string.author_deny));
		} else {
			status.setValue(context.getString(R.string.author_none));
		}
		
		final TextViewBorderLeft intro = new TextViewBorderLeft(context);
		intro.setText(Html.fromHtml(context.getString(R.string.columnapplication_intro)));
		intro.setOnTouchListener(new TouchListener(intro, new Runnable() {
			@Override
			public void run() {
				FileListeners.popup(upLayout, "http://column.example/help.php");
			} }, null).setBg(Skin.BG_PRESSED, Color.LTGRAY));
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = Noza.scale(30);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setPadding(padding, padding, padding, padding);
		frame.content.addView(status, param);
		frame.content.addView(new Blank(context, Noza.scale(10)));
		frame.content.addView(intro, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(pickPic, param);
		frame.content.addView(new Blank(context, padding));
		frame.content.addView(text, param);
		frame.content.addView(phoneHint, param);
		
		setOk(new Runnable() {
			@Override
			public void run() {
				if (picPath == null) { Alert.alert(context, R.string.columnapplication_photo_hint); }
				else {
					// A null result from getCleanNumber blocks submission with the phone hint. The
					// cleaned number, not the raw text, is what gets sent.
					final String phone = Contacts.getCleanNumber(text.getText().toString());
					if (phone == null) { Alert.alert(context, R.string.columnapplication_phone_hints); }
					else {
						Progress.show(context, context.getString(R.string.waiting));
						// The upload and the request run off the UI thread while the progress
						// dialog shows; each branch below hides it again.
						new Thread() {
							@Override
							public void run() {
								String idUrl;
								if (picPath.toLowerCase().trim().startsWith("file://")) {
									idUrl = Uploader.upload(upLayout.context, "http://column.example/upload_id.php", picPath, null, "");
								} else {
									idUrl = picPath;
								}								
								// A null or non-http upload result counts as failure, so the
								// application request is never sent.
								if (idUrl == null || !idUrl.toLowerCase().trim().startsWith("http://")) {
									Progress.hide(context); Alert.alert(context, R.string.upload_error);
								} else {
									String url = "http://user.example/authorApplication.php?" + upLayout.user.getUrlArgu();
									// The photo address goes through Uri.encode; the phone is
									// appended exactly as getCleanNumber returned it.
									url += "&idurl=" + Uri.encode(idUrl);
									url += "&phone=" + phone;
									String rtn = Storage.getContent(context, url, new Storage.OnLog() {
										@Override
										public void run(Context context, int type, String message) { ; }
									}, "UTF-8");
									Progress.hide(context);
									// Replies are routed by prefix. Null shows a refresh-error
									// toast, "Error:" shows a toast and "Alert:" an alert with the
									// prefix stripped, "_OK_" shows an alert whose confirmation
									// dismisses the dialog, and any other text is shown whole.
									if (rtn == null) { Alert.toast(context, R.string.error_refresh); }
									else if (rtn.startsWith("Error:")) {
										Alert.toast(context, rtn.substring("Error:".length()));
									} else if (rtn.startsWith("Alert:")) {
										Alert.alert(context, rtn.substring("Alert:".length()));
									} else if (rtn.startsWith("_OK_")) {
										Alert.alert(context, rtn.substring("_OK_".length()), new Runnable() {
											@Override
											public void run() {
												AuthorApplication.this.dismiss();
											} }
									);
									} else { Alert.alert(context, rtn); }
								}
							} }.start();
					}
				}
			} }
		);
		
		// Runs on every close, whether or not anything was submitted, and calls sync on the user
		// with null arguments.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				upLayout.user.sync(null, null);
			} }
		);
		
		// doRefresh runs 100 ms after construction through a Handler instead of inside the
		// constructor.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doRefresh(pic, pickPic);
			} }, 100
		);
	}
	
	/**
	 * Shows the phone field. When the profile already holds an http real_id, it downloads that
	 * image into a cache path keyed by the user id and previews it. picPath becomes the remote
	 * address rather than the cache file, so a later submit sends it without uploading.
	 */
	private void doRefresh(final ImageButton pic, final LinearLayout pickPic) {
		text.setVisibility(View.VISIBLE);
		if (upLayout.user.profile.real_id != null && upLayout.user.profile.real_id.toLowerCase().startsWith("http://")) {
			final String cache = Storage.getCachePath(upLayout.user.profile.real_id, upLayout.user.id);
			CachableImage image = new CachableImage(context, upLayout.user.id);
			image.run(upLayout.user.profile.real_id, cache, new Runnable() {
				@Override
				public void run() {
					// The view and picPath are updated through runOnUiThread, which needs context
					// to be an Activity. A null decode leaves the placeholder and picPath
					// untouched.
					final Bitmap bitmap = Drawables.createBitmapByOrientation(cache, 1024);
					if (bitmap != null) { 
						((Activity)context).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								pic.setImageBitmap(bitmap);
								picPath = upLayout.user.profile.real_id;
							} }
						);
					}
				} }
			);
		}
	}
}
