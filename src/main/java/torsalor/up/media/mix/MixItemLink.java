/*
 * Renders a link entry as either underlined text or an icon with a caption, and opens the link
 * target on tap. setLayout chooses by the icon value. An empty icon shows the text alone. A local
 * file is decoded as a 72-pixel thumbnail on the calling thread. A remote URL is mapped to a
 * thumbnail path, cached per user through CachableImage and decoded in its callback. The resource
 * marker uses a stock icon for the link's file type. LinkInfo holds the icon, text and link
 * strings shared with the image entry. It reads them from a decoded key map, writes them back with
 * toXML, and its upload replaces local paths with uploaded ones.
 */
package torsalor.up.media.mix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.QuestionBody;
import torsalor.up.file.FileListeners;
import torsalor.up.file.ImageViewer;
import torsalor.up.media.Drawables;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.MenuList;

public class MixItemLink implements MixItem {

	public static final String TYPE = "link";

	/**
	 * A soft reference to the decoded thumbnail. A null reference and a reclaimed bitmap both mean
	 * it must be decoded again.
	 */
	private SoftReference<Bitmap> cache = null;
	
	private final LinkInfo info;

	public MixItemLink(final LinkInfo info) {
		this.info = info;
	}

	@Override
	public void setLayout(final NozaLayout upLayout, final MixItemView layout, final boolean isWaiting) {
		try {
			if(info.icon == null || info.icon.trim().length() == 0){
				
				// The text is wrapped in HTML underline and italic tags, so any markup inside it
				// is interpreted as well.
				layout.textLink.setText(Html.fromHtml("<U><I>" + info.text + "</I></U>"));
				
				layout.linkView.setVisibility(View.GONE);
				layout.imageView.setVisibility(View.GONE);
				layout.textView.setVisibility(View.GONE);
				layout.textLink.setVisibility(View.VISIBLE);
			}else if(info.icon.toLowerCase().startsWith("file://")){
				
				// While waiting with no thumbnail in memory, a light gray placeholder is shown
				// instead of reading the file.
				if(isWaiting && (cache == null || cache.get() == null)){
					layout.linkView.iconView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				}else{
					Bitmap bitmap = null;
					if(cache != null && cache.get() != null){
						bitmap = cache.get();
					}else{
						// The result is cached even when it is null. A null bitmap leaves get()
						// null, so the next bind tries again.
						bitmap = Drawables.createBitmapByOrientation(info.icon, 72);
						cache = new SoftReference<Bitmap>(bitmap);
					}
					layout.linkView.iconView.setImageBitmap(bitmap);
				}
				layout.linkView.textView.setText(info.text);	
				
				layout.imageView.setVisibility(View.GONE);
				layout.textLink.setVisibility(View.GONE);
				layout.textView.setVisibility(View.GONE);
				layout.linkView.setVisibility(View.VISIBLE);
			}else if(info.icon.toLowerCase().startsWith("http://")){
				if(isWaiting && (cache == null || cache.get() == null)){
					layout.linkView.iconView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
				}else if(cache != null && cache.get() != null){
					final Bitmap bitmap = cache.get();
					layout.linkView.iconView.setImageBitmap(bitmap);
				}else{
					// The thumbnail path is derived from the icon URL and the user. The tag lets
					// the callback skip a layout that has since been bound to another cache path.
					// A thumbnail that cannot be decoded has its cache file deleted.
					final String thumbnail = QuestionBody.getThumnailPath(upLayout.user, info.icon);
					final String cachePath = Storage.getCachePath(thumbnail, upLayout.user.id);
					layout.setTag(cachePath);
					new CachableImage(upLayout.context, upLayout.user.id).run(thumbnail, cachePath, new Runnable(){
						public void run() {
							if(cachePath.equals(layout.getTag())){
								final Bitmap bitmap = Drawables.createBitmapByOrientation(cachePath, 72);
								if(bitmap != null){
									cache = new SoftReference<Bitmap>(bitmap);
									((Activity)upLayout.context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											layout.linkView.iconView.setImageBitmap(bitmap);
										}
									});
								}else{
									Storage.removeFiles(cachePath);
								}
							}
						}
					});
				}
				layout.linkView.textView.setText(info.text);	
				
				layout.imageView.setVisibility(View.GONE);
				layout.textLink.setVisibility(View.GONE);
				layout.textView.setVisibility(View.GONE);
				layout.linkView.setVisibility(View.VISIBLE);
				
			}else if(info.icon.equalsIgnoreCase("resource")){
				
				layout.linkView.iconView.setImageResource(FileListeners.getFileIconRes(info.link));
				layout.linkView.textView.setText(info.text);	
				
				layout.imageView.setVisibility(View.GONE);
				layout.textLink.setVisibility(View.GONE);
				layout.textView.setVisibility(View.GONE);
				layout.linkView.setVisibility(View.VISIBLE);
				
			}
			// Set after whichever branch ran, including an icon with none of the handled forms, so
			// the item is tappable whenever binding gets this far.
			layout.setOnTouchListener((new TouchListener(layout, new Runnable(){
				public void run() {
					open(upLayout);
				}
			}, null)).setBg(Skin.BG, Color.LTGRAY));
		} catch (Error e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only the link is used as the target; the icon is never opened here.
	 */
	public void open(final NozaLayout upLayout){
		FileListeners.popup(upLayout, info.link);
	}
	
	public MenuList getMenuList(final NozaLayout upLayout, final Runnable onRefresh){
		final MenuList menu = new MenuList(upLayout.context);
		menu.addLine(R.string.edit, new Runnable(){
			public void run() {
				Menu.hide(upLayout.context);
				new InputerOfLink(upLayout, info, new OLinkInfoReady(){
					@Override
					public void run(LinkInfo rtn) {
						// Clearing the thumbnail makes the next setLayout decode the edited icon.
						cache = null;
						if(onRefresh != null){	
							onRefresh.run();	
						}
					}
				});
			}
		});
		return menu;
	}
	
	public void upload(final NozaLayout upLayout){
		info.upload(upLayout);
	}
	
	@Override
	public String toXML() {
		return info.toXML(TYPE);
	}
	
	@Override
	public String toText(){
		return "";
	}
	
	@Override
	public void attach(ArrayList<String> list){
		// Collects the icon and link paths this item references, skipping blank values and the
		// resource marker.
		if(info.icon != null && info.icon.trim().length() > 0 && !info.icon.equalsIgnoreCase("resource")){
			list.add(info.icon);
		}
		if(info.link != null && info.link.trim().length() > 0){
			list.add(info.link);
		}
	}
	
	@Override
	public void destroy() {
		if(cache != null && cache.get() != null && !cache.get().isRecycled()){
			cache.get().recycle();
			cache = null;
		}
	}
	
	/**
	 * Callback handed to InputerOfLink. The edit handlers here use it only as a signal and ignore
	 * the returned info.
	 */
	public static abstract class OLinkInfoReady {
		public abstract void run(LinkInfo rtn);
	}

	public static class LinkInfo{
		
		public String icon = "";
		public String text = "";
		public String link = "";
		
		/**
		 * Keys missing from the map leave the empty defaults, and a present key whose decoded
		 * value is null is reset to empty. So all three fields are non-null after this
		 * constructor, even with a null map.
		 */
		public LinkInfo(HashMap<String, String> map){
			if(map != null){
				if(map.containsKey("icon")){
					icon = Storage.decode(map.get("icon"));
				}
				if(map.containsKey("text")){
					text = Storage.decode(map.get("text"));
				}
				if(map.containsKey("link")){
					link = Storage.decode(map.get("link"));
				}
				if(icon == null){
					icon = "";
				}
				if(text == null){
					text = "";
				}
				if(link == null){
					link = "";
				}
			}
		}
		public LinkInfo(){
			
		}
		
		public void upload(final NozaLayout upLayout){
			if(icon != null && icon.trim().toLowerCase().startsWith("file://")){
				// The placeholder host in the upload address is replaced by the user's domain.
				final String url = "http://domain.app.example/question/upload.php".replace("domain", upLayout.user.domain);
				String path = icon, ext = Utilities.getExtension(path);
				if(ext.equals("jpg") || ext.equals("jpeg")){
					final Bitmap bitmap = Drawables.getScaledBoundedBitmap(path, 1024);
					if(bitmap != null){
						final String cache = Storage.getCachePath(path, upLayout.user.id);
						ImageViewer.saveBitmap(bitmap, cache);
						path = cache;
					}
				}
				icon = Uploader.upload(upLayout.context, url, path, null, "..." + path.substring(path.lastIndexOf("/") + 1));
			}
			// The same steps run for the link field, so one item may upload two files.
			if(link != null && link.trim().toLowerCase().startsWith("file://")){
				final String url = "http://domain.app.example/question/upload.php".replace("domain", upLayout.user.domain);
				String path = link, ext = Utilities.getExtension(path);
				if(ext.equals("jpg") || ext.equals("jpeg")){
					final Bitmap bitmap = Drawables.getScaledBoundedBitmap(path, 1024);
					if(bitmap != null){
						final String cache = Storage.getCachePath(path, upLayout.user.id);
						ImageViewer.saveBitmap(bitmap, cache);
						path = cache;
					}
				}
				link = Uploader.upload(upLayout.context, url, path, null, "..." + path.substring(path.lastIndexOf("/") + 1));
			}
		}
		
		/**
		 * Writes semicolon-terminated key=value pairs. Every value except type goes through
		 * Storage.encode, and the keys match those the map constructor reads. Example: type link
		 * gives type=link;link=…;icon=…;text=…;
		 */
		public String toXML(final String type){
			String rtn = "";
			rtn += "type=" + type + ";";
			rtn += "link=" + Storage.encode(link) + ";";
			rtn += "icon=" + Storage.encode(icon) + ";";
			rtn += "text=" + Storage.encode(text) + ";";
			return rtn;
		}
		
	}
	
}
