/*
 * Shows a zipped picture gallery in a full-screen dialog. The static view methods take a file URL
 * directly or first download an http(s) URL to a local cache. The archive is then parsed into a
 * GalParser on a worker thread, and control moves to the UI thread. There the gallery's password
 * type decides whether a static prompt, a device-bound dynamic code or nothing comes before the
 * viewer. The private constructor both builds and shows the dialog, so every start path ends in
 * new GalViewer(...). Images are read from the archive through a filter that decodes their bytes
 * with the parser's key.
 */
package torsalor.up.media.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.file.FileListeners;
import torsalor.up.file.ImageViewerS;
import torsalor.up.media.CustomizedGallery;
import torsalor.up.media.Drawables;
import torsalor.up.media.DynamicPasswordPrompt;
import torsalor.up.media.ZipParser;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.clazz.DeviceInfo;
import torsalor.up.standard.clazz.Utilities;

public class GalViewer extends Dialog {
	
	private final Context mContext;
	
	public final CustomizedGallery gallery;
	private final GalMenuCover menuCover;
	
	public final GalParser parser;
	/**
	 * Fallback thumbnail for items whose image is absent or decodes to null; it is recycled when
	 * Back dismisses the dialog.
	 */
	private final Bitmap defaultBitmap;
	
    public static void view(final NozaLayout upLayout, final String url) {
		GalViewer.view(upLayout, url, null);
    }
    
    public static void view(final NozaLayout upLayout, final String url, final String password) {
		if (url == null) return;
    	if (url.toLowerCase().startsWith("file://")) {
    		start(upLayout, url, password);
    	} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
    		// The download finishes off the UI thread, so the cached path is posted back with
    		// runOnUiThread before start is called.
    		Storage.saveCacheAndRun(upLayout.getContext(), url, new Storage.StringRunnable() {
				public void run(final String path) {
		    		((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							start(upLayout, path, password);
						}
					});
				}
    		}, upLayout.user.id);
    	} else {
    		Alert.toast(upLayout.getContext(), "Invalid scheme!");
    	}
    }
    
    /**
     * Parsing the archive can be slow, so it runs on a new thread while a progress dialog is
     * shown. Both outcomes hide that dialog.
     */
    private static void start(final NozaLayout upLayout, final String galPath, final String password) {
		Progress.show(upLayout.getContext(), upLayout.getContext().getString(R.string.waiting));
		new Thread() {
			public void run() {
				final ZipParser zipParser = ZipParser.parse(upLayout.getContext(), null, galPath);
				if (zipParser == null) {
					Progress.hide(upLayout.getContext());
					Alert.toast(upLayout.getContext(), "Null ZipParser.");
				} else {
					final GalParser parser = new GalParser(upLayout.user, zipParser);
					Progress.hide(upLayout.getContext());
					// Passes no filter, and the two-argument start below moves the rest of the
					// work onto the UI thread.
					GalViewer.start(upLayout, parser, null, password);
				}
			}
		}.start();
	}
    
    public static void start(final NozaLayout upLayout, final GalParser parser, final ZipParser.FilterDesc filterDesc) {
    	GalViewer.start(upLayout, parser, filterDesc, null);
    }
    
    /**
     * The password check applies only when passwordType is 1 and the stored value is exactly 32
     * characters long. Otherwise a passwordType of 1 falls through to the unprotected branch.
     * filterDesc is applied only in that unprotected branch, so protected galleries open without
     * it.
     */
    public static void start(final NozaLayout upLayout, final GalParser parser, final ZipParser.FilterDesc filterDesc, final String password) {
    	((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
    		public void run() {
    			if (parser.argu.passwordType == 1 && parser.argu.password != null && parser.argu.password.length() == 32) {
        			startWithStaticPassword(upLayout, upLayout.getContext().getString(R.string.media_password), parser, password);
    			} else if (parser.argu.passwordType == 2) {
        			startWithDynamicPassword(upLayout, parser);
    			} else {
        			if (filterDesc != null) parser.applyFilterDesc(filterDesc);
        			new GalViewer(upLayout, parser);
    			}
    		}
    	});
    }
    
    private static void startWithDynamicPassword(final NozaLayout upLayout, final GalParser parser) {
    	// The code depends on device, viewer and gallery, so a code issued for one device does not
    	// unlock the gallery on another.
    	final String deviceId = DeviceInfo.getUniqueId(upLayout.getContext());
    	// The expected code is the first and last three characters of the device/user/gallery hash
    	String dynamicPassword = Utilities.md5(deviceId + parser.user.id + parser.argu.galId, true);
		dynamicPassword = dynamicPassword.substring(0, 3) + dynamicPassword.substring(dynamicPassword.length() - 3);
		// Replaces the stored password with the hash of the six-character code, which the prompt
		// then checks input against.
		parser.argu.password = Utilities.md5(dynamicPassword, true);
		// The server URL carries the device id, gallery id and owner so that it can hand out the
		// matching code. The viewer opens only through the prompt's success runnable.
		final String passwordUrl = "http://user.gallery.example/SecureMedia/gal/dynamicPassword.php?" + parser.user.getUrlArgu() + "&device=" + deviceId + "&gal=" + parser.argu.galId + "&userid=" + parser.argu.userId + "&username=" + parser.argu.userName;
		final DynamicPasswordPrompt prompt = new DynamicPasswordPrompt(upLayout, parser.argu.password, passwordUrl, new Runnable() {
			public void run() {
				new GalViewer(upLayout, parser);
			}
		});
		prompt.show();
    }
    
    private static void startWithStaticPassword(final NozaLayout upLayout, final String message, final GalParser parser, final String password) {
    	// A password passed by the caller is tried silently first. When it is null or its hash
    	// differs, the user is prompted instead.
    	if (password != null) {
    		final String pre = Utilities.md5(password, true);
			if (pre.equals(parser.argu.password)) {
    			parser.setPassword(password);
    			new GalViewer(upLayout, parser);
    			return;
			}
    	}
    	new Prompt(upLayout.getContext(), message, "", new Storage.StringRunnable() {
			public void run(String input) {
				final String password = Utilities.md5(input, true);
				if (password.equals(parser.argu.password)) {
	    			// Only the hash is kept in argu. The parser receives the plain input, which it
	    			// needs to decode the images.
	    			parser.setPassword(input);
					new GalViewer(upLayout, parser);
				} else {
					// A wrong entry re-prompts with the error message and a null password, so this
					// repeats until the input's hash matches.
					startWithStaticPassword(upLayout, upLayout.getContext().getString(R.string.media_password_error), parser, null);
				}
			}
    	});
    }
	
	/**
	 * Calls show() itself, so constructing the object displays the viewer and callers need not
	 * keep the reference.
	 */
	private GalViewer(final NozaLayout upLayout, final GalParser galleryParser) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		
		parser = galleryParser;
		mContext = upLayout.getContext();
		defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favicon);
		
		int w = 0;
		// Orientation 0 forces landscape and takes the longer screen side as w; 1 forces portrait
		// with the shorter side. Any other value leaves orientation alone but still uses the
		// shorter side. w is used only to scale fractional spacing.
		switch (parser.argu.orientation) {
		case 0:
			((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			w = Math.max(Noza.screenWidth, Noza.screenHeight);
			break;
		case 1:
			((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			w = Math.min(Noza.screenWidth, Noza.screenHeight);
			break;
		default:
			w = Math.min(Noza.screenWidth, Noza.screenHeight);
			break;
		}
		
		menuCover = new GalMenuCover(mContext);
		if (!parser.argu.menu) menuCover.hide();
		
		FrameLayout mainLayout = new FrameLayout(mContext);
		mainLayout.setBackgroundColor(Color.BLACK);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
		));
		
		gallery = new CustomizedGallery(mContext) {
			public boolean onSingleTapUp(final MotionEvent e) {
				// A tap in the bottom 100 pixels opens the menu. Any other tap decodes the
				// selected item's full image, not its thumbnail, and opens it in ImageViewerS.
				if (e.getY() > (this.getHeight() - 100)) {
					menuCover.show();
				} else {
				final int position = gallery.getSelectedItemPosition();
				final GalParser.GalGalleryImage pic = parser.getItem(position);
					final Bitmap bitmap = parser.zipParser.getBitmap(pic.url, new ZipParser.ByteFilter() {
						public byte[] run(byte[] source, long currentPosition, int offset, int length) {
							return User.decode(source, parser.getKey().getBytes(), parser.argu.ensize);
						}
					});
					if (bitmap != null) {
						new ImageViewerS(upLayout, bitmap);
					} else {
						Alert.toast(upLayout.getContext(), "Null bitmap at:" + position);
					}
				}
				return false;
			}
			public void onLongPress(MotionEvent e) {
				((Vibrator)(this.getContext().getSystemService(Context.VIBRATOR_SERVICE))).vibrate(50);
				menuCover.show();
			}
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				boolean result = false;
				// Vertical flings return false and are left unhandled. A horizontal fling becomes
				// one synthetic D-pad press, so the gallery steps exactly one item whatever the
				// speed. A positive velocityX (a rightward swipe) selects the previous item.
				if (Math.abs(velocityX) < Math.abs(velocityY)) {
					
				} else {
					if (velocityX > 0) {
						this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
						this.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
					} else {
						this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
						this.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
					result = true;
				}
				return result;
			}
		};
		
    	final CustomizedGallery.ViewTag tag = new CustomizedGallery.ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
		tag.style.parseStyle(parser.argu.animation);
		gallery.setTag(tag);
		
		int spacing = 1;
		// A spacing with magnitude below 1 is a fraction of w, otherwise it is pixels. For
		// example, w=800 with 0.05 gives 40, and 12 gives 12. A spacing of 0.999 on an 800-pixel w
		// gives 799 pixels.
		if (Math.abs(parser.argu.spacing) < 1) {
			spacing = (int)(w * parser.argu.spacing);
		} else {
			spacing = (int)parser.argu.spacing;
		}
		gallery.setSpacing(spacing);
		
		final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return parser.countItem();
            }
 
            public Object getItem(int position) {
                return position;
            }
 
            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
            	// Positions past the last item return null rather than a view.
            	if (position > parser.countItem() - 1) return null;
            	if (convertView == null) {
                	convertView = new ImageView(mContext);
                	int w = 0;
                	// For each axis, a negative setting fills the parent and a value up to 1 is a
                	// fraction of the gallery's measured size. Larger values are pixels, so a
                	// width of 0.5 on a 480-pixel gallery gives 240. The measured size is 0 before
                	// the gallery has been laid out. Sizes are set only when a new view is
                	// created, never on a reused convertView.
                	if (parser.argu.width < 0) w = android.view.ViewGroup.LayoutParams.FILL_PARENT;
                	else if (parser.argu.width <= 1) w = (int)(gallery.getWidth() * parser.argu.width);
                	else w = (int)parser.argu.width;
                	int h = 0;
                	if (parser.argu.height < 0) h = android.view.ViewGroup.LayoutParams.FILL_PARENT;
                	else if (parser.argu.height <= 1) h = (int)(gallery.getHeight() * parser.argu.height);
                	else h = (int)parser.argu.height;
                	convertView.setLayoutParams(new Gallery.LayoutParams(w, h));
                }
            	GalParser.GalGalleryImage pic = parser.getItem(position);
            	Bitmap bitmap = (pic == null) ? null : parser.zipParser.getBitmap(pic.thumbnail, new ZipParser.ByteFilter() {
            		public byte[] run(byte[] source, long currentPosition, int offset, int length) {
    					return User.decode(source, parser.getKey().getBytes(), parser.argu.ensize);
    				}
            	});
            	if (bitmap == null) bitmap = defaultBitmap;
            	// The reflection is applied after the fallback, so the default bitmap gets
            	// reflected as well.
            	if (parser.argu.reflect) {
            		bitmap = Drawables.createReflectShader(bitmap, 0.25f);
            	}
                ((ImageView)convertView).setImageBitmap(bitmap);
                return convertView;
            }
        };
        gallery.setAdapter(adapter);
        
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				final GalParser.GalGalleryImage pic = parser.getItem(position);
				Runnable runnable;
				if (pic.link == null || !pic.link.toLowerCase().trim().startsWith("http://")) {
					runnable = null;
				} else {
					runnable = new Runnable() {
						public void run() {
							FileListeners.popup(upLayout, pic.link);
						}
					};
				}
				menuCover.setInfo(pic.name, pic.description, runnable);
			}
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
        
		mainLayout.addView(gallery, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
		));
		mainLayout.addView(menuCover, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT
		));
		
		Window window = this.getWindow();
		// requestFeature must run before setContentView, or Android throws. FLAG_SECURE blocks
		// screenshots and display on non-secure screens.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(
			WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE
		);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		
		this.setContentView(mainLayout);
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Releases the parser's resources on every dismissal. The activity is then set
				// back to portrait whatever orientation it had before.
				parser.destroy();
				((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		this.show();
		
		// These attributes are applied after show(), making the dialog fill the screen with the
		// dialog animation.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.width = LinearLayout.LayoutParams.FILL_PARENT;
		attr.height = LinearLayout.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
		
		// Adds one index entry per item, and each entry jumps the gallery to its captured
		// position.
		for (int i = 0; i < parser.countItem(); i++) {
			final GalParser.GalGalleryImage image = parser.getItem(i);
			final int index = i;
			menuCover.addIndexItem(new GalMenuCover.IndexItem(image.name, image.description, new Runnable() {
				public void run() {
					gallery.setSelection(index);
				}
			}));
		}

		MobclickAgent.onEvent(upLayout.context, "feature_gallery");
		
		try {
			// Rebinds the adapter 250 ms after showing, when the gallery has had time to lay out.
			// Any exception from this or from setSelection is swallowed.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, 250);
			gallery.setSelection(0);
		} catch (Exception e) {
			
		}
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event){
		// Back closes the menu first and dismisses the viewer only when the menu is already
		// hidden. Every other key opens the menu. Returning true consumes all keys, including the
		// synthetic D-pad ones the gallery handles itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuCover.isShowing()) {
				menuCover.hide();
			} else {
				defaultBitmap.recycle();
				this.dismiss();
			}
		} else {
			menuCover.show();
		}
		return true;
	}
}
