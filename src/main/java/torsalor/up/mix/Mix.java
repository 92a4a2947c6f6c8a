/*
 * Mix holds a document made of an author record, a title and an ordered list of typed items, and
 * reads and writes it as text. In that text, records are separated by CRLF and each record is a
 * list of semicolon-separated key=value pairs. parse fills a Mix from that text, and toXML writes
 * it back in the same shape: the START marker, then the author, title and item records in list
 * order. The upload methods give each item an index-based id through resetId and upload it, then
 * stamp the author from the user, write toXML to a cache file and upload that file. silentLoadMix
 * reads a per-URL cache file under the user's directory, falls back to the network, and writes the
 * re-serialized result into that cache.
 */
package torsalor.up.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.mix.buttons.ItemAlarm;
import torsalor.up.mix.buttons.ItemButtons;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;

public class Mix {
	
	/**
	 * toXML always writes this marker first; parse strips it when present, and silentLoadMix
	 * treats an argument that starts with it as inline content rather than a URL.
	 */
	public static final String START = "[mixcontent]";
	public static final String TYPE_TITLE = "title";
	public static final String TYPE_AUTHOR = "author";
	
	private String title = null;
	private final MixAuthor author = new MixAuthor();
	private final ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * This flag is written into the title record as "true" or "false"; parse changes it only when
	 * a title record is present.
	 */
	public boolean allowClearChoices = false;
	
	/**
	 * Each CRLF-separated line becomes a key-value map, and its "type" value picks the handler.
	 * Author and title records update fields, the six item types are appended in source order, and
	 * unknown types or lines that throw are skipped silently. Only items are cleared, so title and
	 * author keep earlier values unless the source carries those records. A null or empty source
	 * returns before the clear, leaving the current items untouched.
	 */
	public Mix parse(User user, String mixSource) {
		//从url加载时，第一行不是[mixcontent]
		if (mixSource == null || mixSource.length() == 0) return this;
		String newSource = mixSource.startsWith(START) ? mixSource.substring(START.length()) : mixSource;
        // The split is on "\r\n" only, so lines separated by a bare "\n" stay in one record.
        String[] texts = newSource.split("\r\n");
        items.clear();
        for (int i = 0; i < texts.length; i++) {
			try {
				HashMap<String, String> attrs = Utils.string2map(texts[i], ";", "=", false);
				if (attrs != null) {
					String type = attrs.get("type");
					if (TYPE_AUTHOR.equalsIgnoreCase(type)) {
						author.parse(attrs);
					} else if (TYPE_TITLE.equalsIgnoreCase(type)) {
						title = Encode.decode(attrs.get("title"));
						allowClearChoices = "true".equalsIgnoreCase(attrs.get("allowClearChoices"));
					} else if ("image".equalsIgnoreCase(type)) {
						Item item = new ItemImage(attrs);
						items.add(item);
					} else if ("link".equalsIgnoreCase(type)) {
						Item item = new ItemLink(attrs);
						items.add(item);
					} else if ("text".equalsIgnoreCase(type)) {
						Item item = new ItemText(attrs);
						items.add(item);
					} else if ("singlechoice".equalsIgnoreCase(type)) {
						Item item = new ItemSingleChoice(user.context, attrs);
						items.add(item);
					} else if ("alarm".equalsIgnoreCase(type)) {
						Item item = new ItemAlarm(user.context, attrs);
						items.add(item);
					} else if ("buttons".equalsIgnoreCase(type)) {
						Item item = new ItemButtons(user.context, attrs);
						items.add(item);
					}
				}
			} catch (Exception e) { }
        }
        return this;
	}
	
	public int size() { return items.size(); }
	public Item get(int position) { return items.get(position); }
	public void remove(Item item) { items.remove(item); }
	public void add(int index, Item item) { items.add(index, item); }
	public void add(Item item){ items.add(item); }
	public int getItemCount() { return items.size(); }
	
	public void setTitle(String input){ this.title = input; }
	public String getTitle(){ return (title == null ? "" : title); }
	
	public void setAuthor(HashMap<String, String> attrs) { author.parse(attrs); }
	public String getAuthorId() { return author.geId(); }
	public MixAuthor getAuthor() { return author; }
	
	/**
	 * For example, a Mix with no title and one item gives
	 * "[mixcontent]\r\ntype=author;...\r\ntype=title;title=<encoded
	 * empty>;allowClearChoices=false;\r\n<item record>", which is the shape parse reads back.
	 */
	public String toXML() {
		String rtn = START;
		rtn += "\r\n" + author.toXml();
		rtn += "\r\n" + "type=" + TYPE_TITLE + ";";
		rtn += "title=" + Encode.encode(getTitle()) + ";";
		rtn += "allowClearChoices=" + (allowClearChoices ? "true" : "false") + ";";
		for (int i = 0; i < items.size(); i++) {
			rtn += "\r\n" + items.get(i).toXML();
		}
		return rtn;
	}
	
	//转换为文本
	public String toText() {
		String rtn = "";
		for (int i = 0; i < items.size(); i++) {
			rtn += items.get(i).toText();
		}
		return rtn;
	}
	
	/**
	 * Builds a one-line preview from toText. It strips <br>, tabs and line breaks, shrinks space
	 * runs with three halving passes (runs of up to eight become one), drops leading spaces and
	 * cuts the result to 70 characters plus "......". For example, "  a\r\nb    c" becomes "  ab
	 * c", then " ab  c", then " ab c", and finally "ab c".
	 */
	public String getSummary() {
		String result = toText();
		result = result.replace("<br>", "");
		result = result.replace("\t", "");
		result = result.replace("\r", "");
		result = result.replace("\n", "");
		result = result.replace("  ", " ");
		result = result.replace("  ", " ");
		result = result.replace("  ", " ");
		while (result.startsWith(" ")) {
			result = result.substring(1);
		}
		final int MAX_SUMMARY_LENGTH = 70;
		if (result.length() > MAX_SUMMARY_LENGTH) {
			result = result.substring(0, MAX_SUMMARY_LENGTH) + "......";
		}
		// trim runs after the ellipsis is added, so it removes only leading or trailing
		// whitespace, never the ellipsis.
		return result.trim();
	}
	
	public String getTitleOrSummary() {
		// The title is used only when it is non-blank, and it is returned untrimmed.
		return (title != null && title.trim().length() > 0) ? title : getSummary();
	}
	
	public ArrayList<ItemImage> getImages() {
		final ArrayList<ItemImage> imageItems = new ArrayList<ItemImage>();
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			if (item instanceof ItemImage) {
				final String src = ((ItemImage)item).icon;
				// Only images whose icon is non-blank are returned.
				if (src != null && src.trim().length() > 0) imageItems.add((ItemImage)item);
			}
		}
		return imageItems;
	}
	
	/**
	 * The type is matched case-insensitively against the same names parse uses; an unrecognised
	 * type gives an empty list.
	 */
	public ArrayList<Item> getItems(String type) {
		final ArrayList<Item> resultItems = new ArrayList<Item>();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if ("image".equalsIgnoreCase(type)) {
				if (item instanceof ItemImage) resultItems.add(item);
			} else if ("link".equalsIgnoreCase(type)) {
				if (item instanceof ItemLink) resultItems.add(item);
			} else if ("text".equalsIgnoreCase(type)) {
				if (item instanceof ItemText) resultItems.add(item);
			} else if ("singlechoice".equalsIgnoreCase(type)) {
				if (item instanceof ItemSingleChoice) resultItems.add(item);
			} else if ("alarm".equalsIgnoreCase(type)) {
				if (item instanceof ItemAlarm) resultItems.add(item);
			} else if ("buttons".equalsIgnoreCase(type)) {
				if (item instanceof ItemButtons) resultItems.add(item);
			}
		}
		return resultItems;
	}
	
	/**
	 * Images, links, texts and single choices qualify; alarms and buttons are left out.
	 */
	public ArrayList<Item> getImportableItems() {
		final ArrayList<Item> resultItems = new ArrayList<Item>();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item instanceof ItemImage) resultItems.add(item);
			if (item instanceof ItemLink) resultItems.add(item);
			if (item instanceof ItemText) resultItems.add(item);
			if (item instanceof ItemSingleChoice) resultItems.add(item);
		}
		return resultItems;
	}
	
	/**
	 * Linear search that returns the first item with an equal id; a null id returns null straight
	 * away.
	 */
	public Item getItem(String id) {
		if (id == null) return null;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (id.equals(item.getId())) return item;
		}
		return null;
	}
	
	/**
	 * Counts items in the same way getItems selects them, without building a list.
	 */
	public int getNumber(String type) {
		int result = 0;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if ("image".equalsIgnoreCase(type)) {
				if (item instanceof ItemImage) result++;
			} else if ("link".equalsIgnoreCase(type)) {
				if (item instanceof ItemLink) result++;
			} else if ("text".equalsIgnoreCase(type)) {
				if (item instanceof ItemText) result++;
			} else if ("singlechoice".equalsIgnoreCase(type)) {
				if (item instanceof ItemSingleChoice) result++;
			} else if ("alarm".equalsIgnoreCase(type)) {
				if (item instanceof ItemAlarm) result++;
			} else if ("buttons".equalsIgnoreCase(type)) {
				if (item instanceof ItemButtons) result++;
			}
		}
		return result;
	}
	
	/**
	 * Prefers the first image with a non-blank icon; only if there is none does it take the first
	 * such link, and otherwise it returns null.
	 */
	public String getIconUrl() {
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			if (item instanceof ItemImage) {
				String url = ((ItemImage)item).icon;
				if (url != null && url.trim().length() > 0) return url;
			}
		}
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			if (item instanceof ItemLink) {
				String url = ((ItemLink)item).icon;
				if (url != null && url.trim().length() > 0) return url;
			}
		}
		return null;
	}
	
	public String getIconThumbnail(User user) {
		String url = getIconUrl();
		return (url == null) ? null : Url.getThumbnailPath(user, url);
	}
	
	/**
	 * Reads only local cache files and never downloads. It tries the thumbnail's cache file first,
	 * then the full icon's cache file, and returns null when neither exists or decoding fails.
	 */
	public Bitmap getIconBitmap(User user) {
		Bitmap bitmap = null;
		String url = getIconUrl();
		if (url != null) {
			url = Url.getThumbnailPath(user, url);
			final String fileCachePath = Utils.getCachePath(url, user.id);
			final File file = new File(Uri.parse(fileCachePath).getPath());
			if (file.exists() && file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				// The url variable was overwritten with the thumbnail path, so the original icon
				// URL is fetched again here.
				url = getIconUrl();
				final String originalFileCachePath = Utils.getCachePath(url, user.id);
				final File originalFile = new File(Uri.parse(originalFileCachePath).getPath());
				if (originalFile.exists() && originalFile.isFile()) {
					bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * All work runs on a new thread while a progress dialog is shown. Items upload in list order;
	 * the first failure hides the dialog and returns without calling onFileUploaded. On success
	 * the result of the data upload reaches onFileUploaded on the UI thread, which needs
	 * user.context to be an Activity.
	 */
	public void upload(final User user, final Utils.StringRunnable onFileUploaded, final Utils.StringRunnable onProgress) {
		final Context context = user.context;
		Progress.show(context, context.getString(R.string.waiting));
        final Thread uploadThread = new Thread() {
            public void run() {
            	final int count = items.size();
            	for(int i = 0; i < count; i++) {
            		final Item item = items.get(i);
            		// The id is reset from position i before the item uploads, so the ids follow
            		// list order.
            		item.resetId(user, i);
            		boolean result = item.upload(user, new Utils.StringRunnable(){
						@Override
						public void run(String url) {
							Progress.show(user.context, url);
						}
            		});
            		if (!result) {
            			Progress.hide(context);
            			return;
            		}
            	}
            	author.set(user);
            	// The millisecond timestamp gives each upload its own cache file name.
            	final String cachePath = "mix" + System.currentTimeMillis() + ".mix";
            	final String cachePath2 = Utils.getCachePath(cachePath, user.id);
            	Utils.putFileContent(cachePath2, toXML().getBytes());
            	final String result = Url.uploadData(user, cachePath2, onProgress);
            	Progress.hide(context);
            	if (onFileUploaded != null) ((Activity)context).runOnUiThread(new Runnable() {
    				public void run() { onFileUploaded.run(result); }
    			});
            }
        };
        uploadThread.start();
	}
	
	/**
	 * Synchronous form of the upload on the caller's thread: it returns null at the first failed
	 * item, otherwise the result of Url.uploadData. A non-null createTime is applied to alarms and
	 * buttons before each upload.
	 */
	public String upload(final User user, final Calendar createTime, final Utils.StringRunnable onProgress) {
		int count = items.size();
		for(int i = 0; i < count; i++) {
			Item item = items.get(i);
			item.resetId(user, i);
			if (createTime != null) {
				if (item instanceof ItemAlarm) {
					((ItemAlarm)item).changeTimeDate(createTime);
				} else if (item instanceof ItemButtons) {
					((ItemButtons)item).changeTimeDate(createTime);
				}
			}
			boolean result = item.upload(user, new Utils.StringRunnable(){ public void run(String url) {
				Progress.show(user.context, url);
			}});
			if (!result) return null;
		}
    	author.set(user);
    	String cachePath = "mix" + System.currentTimeMillis() + ".mix";
    	cachePath = Utils.getCachePath(cachePath, user.id);
    	Utils.putFileContent(cachePath, toXML().getBytes());
    	return Url.uploadData(user, cachePath, onProgress);
	}
	
	/**
	 * Shifts alarm and button times by delayMinutes, resets every id and restamps the author; it
	 * neither serializes nor uploads.
	 */
	public void delay(final User user, final long delayMinutes) {
		final int count = items.size();
		for(int i = 0; i < count; i++) {
			final Item item = items.get(i);
			item.resetId(user, i);
			if (item instanceof ItemAlarm) {
				((ItemAlarm)item).delayTime(delayMinutes);
			} else if (item instanceof ItemButtons) {
				((ItemButtons)item).delayTime(delayMinutes);
			}
		}
		author.set(user);
	}
	
	/**
	 * Calls destroy on every item but keeps them in the list.
	 */
	public void destroy() {
		if (items.size() == 0) return;
		for(int i = 0; i < items.size(); i++) {
			items.get(i).destroy();
		}
	}
	
	public static abstract class OnMixReady { public abstract void run(Mix mix); }
	
	/**
	 * Nothing happens without onReady. Otherwise onReady runs on the background thread, not the UI
	 * thread, and receives null when loading threw.
	 */
	public static void loadMix(final User user, final String mixUrl, final OnMixReady onReady, final Utils.StringRunnable onError) {
		if (onReady==null) return;
		final Thread thread = new Thread() { public void run() {
			onReady.run(silentLoadMix(user, mixUrl, onError));
		}};
		thread.start();
	}
	
	/**
	 * 加载mix，优先读取本地缓存，否则从网络获取并写入缓存
	 * @param onError 错误处理函数
	 */
	public static Mix silentLoadMix(User user, String mixUrl, Utils.StringRunnable onError) {
		// Cache or network failures that do not throw leave an empty Mix, not null; null comes
		// only from a caught Error or Exception, including a null mixUrl.
		Mix mix = null;
		try {
			mix = new Mix();
			if (mixUrl.startsWith(START)) {
				mix.parse(user, mixUrl);
			} else {
				String result = null;
				final String mixLocalPath = getMixCachePath(user, mixUrl);
				if (mixLocalPath != null) {
					byte[] data = Utils.getFileContent(mixLocalPath);
					// A cache file whose content can't be read is deleted, so the network fetch
					// below replaces it.
					if (data == null) {
						final File file = new File(Uri.parse(mixLocalPath).getPath());
						if (file.exists()) file.delete();
					} else {
						result = new String(data);
					}
				}
				if (result != null) {
					mix.parse(user, result);
				} else {
					String content = Network.getContent(user.context, mixUrl);
					// Null content, a web logon page or a reply starting with "Error:" or "Alert:"
					// goes to onError, and the Mix stays empty.
					if (content == null || Network.isWebLogonPage(content) || content.startsWith("Error:") || content.startsWith("Alert:")) {
						if (onError != null) onError.run(content);
					} else {
						mix.parse(user, content);
						// The cache stores the re-serialized toXML output, which starts with
						// START, not the raw downloaded text.
						Utils.putFileContent(mixLocalPath, mix.toXML().getBytes());
					}
				}
			}
		} catch (Error e) {
			// Errors such as OutOfMemoryError are reported through onError as well.
			if (onError != null) onError.run(e.getLocalizedMessage());
			mix = null;
		} catch (Exception e) {
			if (onError != null) onError.run(e.getLocalizedMessage());
			mix = null;
		}
		return mix;
	}
	
	/**
	 * The path is <user dir>/cache/mix/<md5 char 1>/<md5 char 2>/<md5>.mix, and the two-level
	 * directory is created if missing. For example, a hash starting "ab" lands in
	 * .../cache/mix/a/b/. Returns null when the user directory can't be created.
	 */
	public static String getMixCachePath(User user, String mixUrl) {
    	final String md5 = Encode.md5(mixUrl, true);
		String resultDir = Utils.createUserDir(user.id, "/cache/mix");
		if (resultDir == null) return null;
		resultDir += "/" + md5.substring(0, 1);
		resultDir += "/" + md5.substring(1, 2);
		final File file = new File(Uri.parse(resultDir).getPath());
		if (!file.exists() || !file.isDirectory()) file.mkdirs();
		return resultDir + "/" + md5 + ".mix";
	}
	
	/**
	 * Counts as cached only when the path is an existing regular file with non-zero length.
	 */
	public static final boolean isCached(User user, String mixUrl) {
		String mixCachePath = getMixCachePath(user, mixUrl);
		if (mixCachePath != null) {
			final File file = new File(Uri.parse(mixCachePath).getPath());
			return file.exists() && file.isFile() && file.length() > 0;
		} else {
			return false;
		}
	}
	
	/**
	 * Joins a six-digit number, the user id (empty when absent), tag, current milliseconds and
	 * Utils.getRandom(6) with underscores. The absolute value of the number is zero-padded on the
	 * left or cut to its first six digits. For example, 42 gives "000042" and 1234567 gives
	 * "123456".
	 */
	public static String getUniqueId(User user, String tag, int number) {
		String idNumber = (Math.abs(number)) + "";
		if (idNumber.length() > 6) {
			idNumber = idNumber.substring(0, 6);
		} else if (idNumber.length() == 5) {
			idNumber = "0" + idNumber;
		} else if (idNumber.length() == 4) {
			idNumber = "00" + idNumber;
		} else if (idNumber.length() == 3) {
			idNumber = "000" + idNumber;
		} else if (idNumber.length() == 2) {
			idNumber = "0000" + idNumber;
		} else if (idNumber.length() == 1) {
			idNumber = "00000" + idNumber;
		} else if (idNumber.length() == 0) {
			idNumber = "000000";
		}
		final String userId = (user == null || user.id == null) ? "" : user.id;
		return idNumber + "_" + userId + "_" + tag + "_" + System.currentTimeMillis() + "_" + Utils.getRandom(6);
	}
}
