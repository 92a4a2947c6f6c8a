package torsalor.up.util.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.Drawables;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.Utils.StringRunnable;
import torsalor.up.util.Xml;
import torsalor.up.util.Xml.XmlElement;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.layout.TextViewInSequent;
import torsalor.up.util.layout.VideoPlayerLayout;

/**
 * A dialog that shows itself from its constructor, so callers only construct it. handler and
 * onDismiss drive the closing fade.
 */
public class TiqViewer extends Dialog{	
	/**
	 * Bound to the looper of the constructing thread. startTiq builds the viewer inside
	 * runOnUiThread, so fade steps run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Run just before dismiss at the end of the fade. It is the caller's runnable if one was
	 * given, otherwise one that opens tiq.url, or null when the script has no url.
	 */
	private final Runnable onDismiss;
	
	/**
	 * Scheme checks ignore case. A null file returns silently and an unknown scheme only shows a
	 * toast. Remote files are downloaded into the cache under the user's id and then played from
	 * their local path.
	 */
	public static void view(final UpLayout upLayout, final String file){
		if (file == null) return;
		if (file.toLowerCase().startsWith("file://")) {
			start(upLayout, file);
		} else if (file.toLowerCase().startsWith("http://") || file.toLowerCase().startsWith("https://")) {
			// The downloaded path is posted back to the UI thread before start, which opens a
			// progress dialog.
			Network.saveCacheAndRun(upLayout.getContext(), file, new StringRunnable() {
				public void run(final String path) {
					((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							start(upLayout, path);
						}
					});
				}					
			}, upLayout.user.id);
		} else {
			Alert.toast(upLayout.getContext(), "Invalid scheme!");
		}
	}
	
	/**
	 * The progress dialog is hidden on every exit path of the worker before any toast is shown.
	 * The dialog is built on the UI thread only after the script has passed validation.
	 */
	public static void start(final UpLayout upLayout, final String path) {
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		new Thread() {
			public void run() {
				final byte[] bytes = Utils.getFileContent(path);
				if (bytes == null){ 
					Progress.hide(upLayout.getContext());
					Alert.toast(upLayout.getContext(), "Null content.");
					return;
				}
				// Decodes with the platform default charset.
				final String content = new String(bytes);
				final Tiq tiq = new Tiq(upLayout.user).parse(content);
				Progress.hide(upLayout.getContext());
				// Rejects a script whose root failed to parse, whose id is missing or blank, or
				// that produced no item elements.
				if (tiq == null || tiq.id == null || tiq.id.trim().length() == 0 || tiq.items.size() == 0) {
					Alert.toast(upLayout.getContext(), "List has no id or text!");
					return;
				}
				((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startTiq(upLayout, tiq);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Replaces tiq.bg with its cached local path before building the viewer. A null dismiss action
	 * is passed, so the viewer falls back to opening tiq.url.
	 */
	public static void startTiq(final UpLayout upLayout, final Tiq tiq) {
		Network.saveCacheAndRun(upLayout.getContext(), tiq.bg, new StringRunnable() {
			public void run(String path) {
				tiq.bg = path;
				((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						new TiqViewer(upLayout, tiq, null);
					}
				});
			}					
		}, upLayout.user.id);
	}
	
	/**
	 * Builds the layered views, requests the orientation and sizes the items for it, then shows
	 * the dialog and starts playback. Any failure during setup is caught, reported by toast and
	 * ends in dismiss.
	 */
	@SuppressWarnings("deprecation")
	public TiqViewer(final UpLayout upLayout, final Tiq tiq, final Runnable onDismiss) {
		super(upLayout.context, android.R.style.Theme_Panel);
		// The constructor parameter takes priority, and the url action is only the fallback.
		this.onDismiss = (onDismiss != null) ? onDismiss :
				((tiq.url != null) ? new Runnable() {
			@Override
			public void run() {
				Url.open(upLayout, tiq.url);
			}
		} : null);
		try {
			final Context context = upLayout.context;
			// In landscape the screen sides are passed swapped, so item fractions follow the
			// rotated screen: width 0.75 on a 720x1280 screen gives 540 in portrait and 960 in
			// landscape.
			if (tiq.orientation != null && tiq.orientation.equalsIgnoreCase("landscape")) {
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				tiq.setItemSize(UpLayout.SCREEN_HEIGHT, UpLayout.SCREEN_WIDTH);
			} else {
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				tiq.setItemSize(UpLayout.SCREEN_WIDTH, UpLayout.SCREEN_HEIGHT);
			}
			// The script's loop and keepscale flags go to the player.
			final VideoPlayerLayout videoPlayer = new VideoPlayerLayout(context, tiq.loop, tiq.keepscale);
			final ImageView image = new ImageView(context);
			image.setScaleType(ScaleType.CENTER_CROP);
			final TextViewInSequent textView = new TextViewInSequent(context);
			textView.setBackgroundColor(Color.TRANSPARENT);
			final LinearLayout textLayout = new LinearLayout(context);
			textLayout.setBackgroundColor(Color.TRANSPARENT);
			textLayout.addView(textView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			final FrameLayout cover = new FrameLayout(context);
			cover.setBackgroundColor(Color.TRANSPARENT);
			// Children are stacked in the order they are added: video, image, text, cover. The
			// cover is topmost, so darkening it fades everything beneath.
			final FrameLayout container = new FrameLayout(context);
			container.setBackgroundColor(Color.BLACK);
			container.addView(videoPlayer, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(image, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(textLayout, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(cover, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	
			final Window window = this.getWindow();
			// Must run before setContentView, because Android rejects feature requests once
			// content has been added.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			this.setCancelable(tiq.cancelable);
			// Touching outside never closes the viewer. The back key closes it only when the
			// script is cancelable.
			this.setCanceledOnTouchOutside(false);
			this.setContentView(container);
			// The attributes are set after show so the window fills the screen.
			this.show();
			
			final WindowManager.LayoutParams attr = window.getAttributes();
			attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			attr.windowAnimations = android.R.style.Animation_Dialog;
			attr.alpha = 1.0f;
			attr.gravity = Gravity.CENTER;
			attr.width = WindowManager.LayoutParams.MATCH_PARENT;
			attr.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(attr);
						
			// A bg ending in ".mp4", ignoring case, plays as video and hides the image. Anything
			// else is decoded as a bitmap using the 640 width argument and hides the player. The
			// bitmap reference is kept so it can be recycled on dismiss.
			Bitmap bitmap = null;
			if (tiq.bg.toLowerCase().endsWith(".mp4")) {
				videoPlayer.play(tiq.bg);
				image.setVisibility(View.GONE);
			} else {
				bitmap = Drawables.createBitmapByOrientationByWidth(tiq.bg, 640);
				image.setImageBitmap(bitmap);
				videoPlayer.setVisibility(View.GONE);
			}
			
			// The completion callback starts the fade at alpha 0 once the text sequence has
			// finished.
			textView.setText(tiq.items, new Runnable() {
				@Override
				public void run() {
					animationDismiss(cover, 0);
				}				
			});
			
			final Bitmap bitmap_ = bitmap;
			// Stops the video, releases the text view, frees the bitmap and restores portrait
			// orientation whatever orientation the script asked for. Any throwable is swallowed so
			// dismissal always completes.
			this.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {
						if (videoPlayer != null) videoPlayer.stop();
						if (textView != null) textView.destroy();
						if (bitmap_ != null && !bitmap_.isRecycled()) {
							bitmap_.recycle();
						}
						((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);						
						System.gc();
					} catch (Error e) {
					} catch (Exception e) {
					}
				}
			});
		} catch (Error e) {
			Alert.toast(upLayout.context, "TiqViewer.Error:" + e.getLocalizedMessage());
			if (onDismiss != null) onDismiss.run();
			this.dismiss();
		} catch (Exception e) {
			Alert.toast(upLayout.context, "TiqViewer.Exception:" + e.getLocalizedMessage());
			if (onDismiss != null) onDismiss.run();
			this.dismiss();
		}
	}
	
	/**
	 * Darkens the cover by 10 alpha every 50 ms. Calls run at alpha 0, 10, up to 250, which is 26
	 * steps or about 1.3 s, then the call at 260 passes 255 and ends the viewer.
	 */
	private void animationDismiss(final View cover, final int alpha) {
		if (alpha >= 255) {
			if (onDismiss != null) onDismiss.run();
			this.dismiss();
		} else {
			cover.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animationDismiss(cover, alpha + 10);
				}					
			}, 50);
		}
	}
	
	/**
	 * The parsed script: root attributes plus the item list. parse fills this same instance, and
	 * setItemSize rewrites item sizes in place.
	 */
	public static class Tiq {
		public static final String TAG_ROOT = "tiq";
		public static final String ATTR_ID = "id";
		public static final String ATTR_ORIENTATION = "orientation";
		public static final String ATTR_BG = "bg";
		public static final String ATTR_CANCELABLE = "cancelable";
		public static final String ATTR_KEEPSCALE = "keepscale";
		public static final String ATTR_LOOP = "loop";
		public static final String ATTR_URL = "url";
		
		/**
		 * One text step of the script. Field defaults match parse's fallbacks, except bold and
		 * shadow: parse sets those false unless the attribute is "true", ignoring case.
		 */
		public static class TiqItem {
			public static final String TAG = "item";
			public static final String ATTR_WIDTH = "width";
			public static final String ATTR_HEIGHT = "height";
			public static final String ATTR_DELAY = "delay";
			public static final String ATTR_INTERVAL = "interval";
			public static final String ATTR_SIZE = "size";
			public static final String ATTR_LINESPACING = "linespacing";
			public static final String ATTR_GRAVITY = "gravity";
			public static final String ATTR_PADDING = "padding";
			public static final String ATTR_COLOR = "color";
			public static final String ATTR_BOLD = "bold";
			public static final String ATTR_SHADOW = "shadow";
			public static final String ATTR_TEXT = "text";

			public float width = 0.75f;
			public float height = 0.75f;
			public int delay = 0;
			public int interval = 100;
			public int size = 20;
			public float linespacing = 2.0f;
			public int gravity = Gravity.CENTER;
			public int padding = 0;
			public int color = Color.parseColor("#FFFFFF");
			public boolean bold = true;
			public boolean shadow = true;
			public String text = "";

			/**
			 * Returns null for a null element or one without attributes, and Tiq.parse then skips
			 * the item. Text is decoded through Encode only when present, otherwise it becomes
			 * empty.
			 */
			public TiqItem parse(XmlElement xmlElement){
				if (xmlElement != null && xmlElement.attributes != null) {
					this.width = Utils.getFloat(xmlElement.attributes.get(ATTR_WIDTH), 0.75f);
					this.height = Utils.getFloat(xmlElement.attributes.get(ATTR_HEIGHT), 0.75f);
					this.delay = Utils.getInt(xmlElement.attributes.get(ATTR_DELAY), 0);
					this.interval = Utils.getInt(xmlElement.attributes.get(ATTR_INTERVAL), 100);
					this.size = Utils.getInt(xmlElement.attributes.get(ATTR_SIZE), 20);
					this.linespacing = Utils.getFloat(xmlElement.attributes.get(ATTR_LINESPACING), 2.0f);
					final String sColor = xmlElement.attributes.get(ATTR_COLOR);
					// An invalid color string makes Color.parseColor throw, and the current color is kept.
					try {
						if (sColor != null) this.color = Color.parseColor(sColor);
					} catch (Exception e) {
					}
					this.bold = "true".equalsIgnoreCase(xmlElement.attributes.get(ATTR_BOLD));
					this.shadow = "true".equalsIgnoreCase(xmlElement.attributes.get(ATTR_SHADOW));
					this.text = xmlElement.attributes.get(ATTR_TEXT);
					if (this.text == null) {
						this.text = "";
					} else {
						this.text = Encode.decode(this.text);
					}
					this.padding = Utils.getInt(xmlElement.attributes.get(ATTR_PADDING), 0);
					// A missing or unknown value means center. Corner names are accepted in either
					// order, for example "top-left" or "left-top".
					final String sGravity = xmlElement.attributes.get(ATTR_GRAVITY);
					if (sGravity == null || sGravity.equalsIgnoreCase("center")) {
						this.gravity = Gravity.CENTER;
					} else if (sGravity.equalsIgnoreCase("top")) {
						this.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					} else if (sGravity.equalsIgnoreCase("bottom")) {
						this.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					} else if (sGravity.equalsIgnoreCase("left")) {
						this.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					} else if (sGravity.equalsIgnoreCase("right")) {
						this.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					} else if (sGravity.equalsIgnoreCase("left-top") || sGravity.equalsIgnoreCase("top-left")) {
						this.gravity = Gravity.TOP | Gravity.LEFT;
					} else if (sGravity.equalsIgnoreCase("right-top") || sGravity.equalsIgnoreCase("top-right")) {
						this.gravity = Gravity.TOP | Gravity.RIGHT;
					} else if (sGravity.equalsIgnoreCase("left-bottom") || sGravity.equalsIgnoreCase("bottom-left")) {
						this.gravity = Gravity.BOTTOM | Gravity.LEFT;
					} else if (sGravity.equalsIgnoreCase("right-bottom") || sGravity.equalsIgnoreCase("bottom-right")) {
						this.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					} else {
						this.gravity = Gravity.CENTER;
					}
					return this;
				} else {
					return null;
				}
			}
		}
		
		public String id = null;
		/**
		 * parse overwrites this with the attribute value, which may be null. The constructor
		 * treats anything other than "landscape" as portrait.
		 */
		public String orientation = "portrait";
		public String bg = null;
		public boolean cancelable = true;
		public boolean keepscale = true;
		public boolean loop = true;
		public String url = null;
		public ArrayList<TiqItem> items = new ArrayList<TiqItem>();
		public final User user;
		
		public Tiq(User user){
			this.user = user;
		}
		
		/**
		 * Call once per script, because converted pixel values above 1 would be scaled again. The
		 * sentinels -1 and -2 map to themselves. Example with w=720: width 0.5 becomes 360, 0
		 * becomes MATCH_PARENT and -2 becomes WRAP_CONTENT.
		 */
		public void setItemSize(int w, int h) {
			for (int i = 0; i < this.items.size(); i++) {
				final TiqItem item = this.items.get(i);
				item.width = getSize(item.width, w);
				item.height = getSize(item.height, h);
			}
		}
		
		// Above 1: scaled pixels; in (0, 1]: fraction of the screen; in [-1, 0]: match parent; below: wrap content.
		private int getSize(float size, int screen) {
			if (size > 1) {
				return UpLayout.scale(size);
			} else if (size > 0) {
				return (int)(screen * size);
			} else if (size >= -1) {
				return ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				return ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}
		
		/**
		 * Parse errors are reported through error as toasts. Only a null root returns null, and
		 * content checks are left to start. A blank url becomes null. cancelable, keepscale and
		 * loop stay true unless the attribute is exactly "false", ignoring case.
		 */
		public Tiq parse(String xmlContent){
			final XmlElement xmlElement = Xml.string2XmlElement(
					xmlContent, TAG_ROOT, new StringRunnable() {
				public void run(final String rtn) {
					error(rtn);
				}					
			});
			if (xmlElement == null) {
				error("Null xmlElement.");
				return null;
			}
			if (xmlElement.attributes != null) {
				this.id = xmlElement.attributes.get(ATTR_ID);
				this.orientation = xmlElement.attributes.get(ATTR_ORIENTATION);
				this.bg = xmlElement.attributes.get(ATTR_BG);
				this.url = xmlElement.attributes.get(ATTR_URL);
				if (this.url != null && this.url.trim().length() == 0) this.url = null;
				this.cancelable = !"false".equalsIgnoreCase(xmlElement.attributes.get(ATTR_CANCELABLE));
				this.keepscale = !"false".equalsIgnoreCase(xmlElement.attributes.get(ATTR_KEEPSCALE));
				this.loop = !"false".equalsIgnoreCase(xmlElement.attributes.get(ATTR_LOOP));
			}
			// Null children and tags other than "item" are reported but do not stop parsing. Item
			// order is kept as the playback order.
			for (int i = 0; i < xmlElement.childs.size(); i++) {
				final XmlElement childElement = xmlElement.childs.get(i);
				if (childElement == null){
					error("Null child element.");
				} else if (childElement.tagName.equalsIgnoreCase(TiqItem.TAG)) {
					final TiqItem item = new TiqItem().parse(childElement);
					if (item != null) this.items.add(item);
				} else {
					error("Error tag name: " + childElement.tagName);
				}
			}
			return this;
		}
		
		/**
		 * Logs the message and shows it as a toast in the user's context.
		 */
		final void error(final String error) {
			LogList.logError("TiqParser", error);
			Alert.toast(this.user.context, error);
		}
	}
}
