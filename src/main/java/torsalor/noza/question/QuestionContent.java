/*
 * Turns a question record, given as a key=value map or as the serialized string of one, into
 * decoded fields: title, normalized content, a one-line summary, options, pictures, links and the
 * poster's location and device details. toString writes the same fields back in that format, and
 * saveCache and getCache store that string per user and per question id, passing it through the
 * user's encode and decode on the way. getPics chooses the question's images, with GIF links as a
 * fallback. setIcon, getThumbnail and getThumbnailBitmap turn the first of those images into an
 * icon, a thumbnail address or a bitmap.
 */
package torsalor.noza.question;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.up.media.CachableImage;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.User;
import torsalor.up.standard.clazz.Utilities;

public class QuestionContent {

	public String contentId = null;
	/**
	 * Only the map constructor sets this, and toString writes it back out.
	 */
	private String user_id = null;
	public String title = null;
	public String content = null;
	public String contentSummary = null;
	public String[] pictures = null;
	public String[] links = null;
	public String groupItems = null;
	public ArrayList<String> options = null;
	public String xml = null;

	public String user_country = null;
	public String user_province = null;
	public String user_city = null;
	public String user_district = null;
	public String user_device_brand = null;
	public String user_device_model = null;
	public String user_device_operator = null;

	public QuestionContent() {}

	/**
	 * A null map leaves every field null. Any exception ends parsing quietly and keeps whatever
	 * fields were already set.
	 */
	public QuestionContent(HashMap<String, String> map, int summaryLenght) {
		if (map == null) return;
		try {
			contentId = map.get("question_id");
			user_id = map.get("user_id");
			// Title and content fall back to "" when decoding gives null, so the replace calls
			// below can run safely.
			if ((title = Storage.decode(map.get("title"))) == null) title = "";
			if ((content = Storage.decode(map.get("content"))) == null) content = "";
			// Carriage returns are dropped, <br> becomes a line break, and two passes merge
			// repeated breaks: "a\n\n\n\nb" becomes "a\n\nb" and then "a\nb".
			content = content.replace("\r", "");
			content = content.replace("<br>", "\n");
			content = content.replace("\n\n", "\n");
			content = content.replace("\n\n", "\n");
			// Leading and trailing line breaks are stripped one at a time until none remain.
			while (content.startsWith("\n")) {
				content = content.substring(1);
			}
			while (content.endsWith("\n")) {
				content = content.substring(0, content.length() - 1);
			}
			// The summary is taken before the breaks are doubled. getSummary removes line breaks
			// anyway.
			contentSummary = getSummary(content, summaryLenght);
			// Each line break becomes a blank line for display, so "a\nb" becomes "a\n\nb".
			content = content.replace("\n", "\n\n");
			// The option count comes from o_total, with 0 as the fallback. An o_i key that is
			// missing passes null to decode.
			int optionTotal = Utilities.getInt(map.get("o_total"), 0);
			options = new ArrayList<String>();
			for (int i = 0; i < optionTotal; i ++) {
				options.add(Storage.decode(map.get("o_" + i)));
			}
			// The list is decoded as a whole, split on commas, and then each item is decoded
			// again. This mirrors toString, which encodes each item and then the joined list.
			pictures = getPictures(Storage.decode(map.get("pictures")));
			links = getLinks(Storage.decode(map.get("links")));
			groupItems = Storage.decode(map.get("group_items"));
			xml = Storage.decode(map.get("xml"));
			user_country = Storage.decode(map.get("user_country"));
			user_province = Storage.decode(map.get("user_province"));
			user_city = Storage.decode(map.get("user_city"));
			user_district = Storage.decode(map.get("user_district"));
			user_device_brand = Storage.decode(map.get("user_device_brand"));
			user_device_model = Storage.decode(map.get("user_device_model"));
			user_device_operator = Storage.decode(map.get("user_device_operator"));
		} catch (Exception e) {}
	}

	/**
	 * Content is stored as given, without normalization. The summary is built from it directly, so
	 * content must not be null.
	 */
	public QuestionContent(String contentId, String title, String content, int summaryLenght) {
		this.contentId = contentId;
		this.title = title;
		this.content = content;
		this.contentSummary = getSummary(content, summaryLenght);
	}

	public QuestionContent(String str, int summaryLenght) {
		this(Utilities.string2map(str, ";", "=", true), summaryLenght);
	}

	/**
	 * Removes <br>, tabs and all line breaks, so separate lines run together. Three passes shrink
	 * runs of spaces, and leading spaces are stripped. If the text is longer than summaryLength it
	 * is cut and "......" is added, so with a length of 5, "Hello world" becomes "Hello......".
	 */
	private static String getSummary(String content, int summaryLength) {
		String summary = content.replace("<br>", "").replace("\t", "").replace("\r", "").replace("\n", "").replace("  ", " ").replace("  ", " ").replace("  ", " ");
		while (summary.startsWith(" ")) {
			summary = summary.substring(1);
		}
		if (summary.length() > summaryLength) {
			summary = summary.substring(0, summaryLength) + "......";
		}
		return summary;
	}

	/**
	 * Explicit pictures come first. Otherwise links ending in .gif are used, checked
	 * case-insensitively after trimming. The result is never null.
	 */
	public String[] getPics() {
		if ((pictures != null)&&(pictures.length > 0)) {
			return pictures;
		} else {
			String[] gifs = getGifsFromLinks();
			return gifs == null ? new String[0] : gifs;
		}
	}

	/**
	 * Returns null rather than an empty array when no link qualifies. getPics turns that into an
	 * empty array.
	 */
	private String[] getGifsFromLinks() {
		ArrayList<String> gifs = new ArrayList<String>();
		if ((links != null)&&(links.length > 0)) {
			for (int i = 0; i < links.length; i ++) {
				String link = links[i];
				if (link.toLowerCase().trim().endsWith(".gif")) gifs.add(link);
			}
		}
		if (gifs.size() > 0) {
			String[] ss = new String[gifs.size()];
			for (int i = 0; i < ss.length; i ++) {
				ss[i] = gifs.get(i);
			}
			return ss;
		}
		return null;
	}

	/**
	 * The input must be an absolute URL with a host. If that host is already under the
	 * question-service domain, the thumbnail script on that host is used. Otherwise the user's own
	 * subdomain is used. The original URL is passed URL-encoded as the path parameter.
	 */
	public static String getThumnailPath(User user, String input) {
		final String template = "http://domain/thumbnail.php";
		String host = Uri.parse(input).getHost().toLowerCase().trim();
		if (host.endsWith(".questions.example")) {
			return template.replace("domain", host) + "?path=" + Uri.encode(input);
		} else {
			return template.replace("domain", user.domain + ".questions.example") + "?path=" + Uri.encode(input);
		}
	}

	/**
	 * The placeholder is shown at once. When there is an image, the first one is fetched into the
	 * user's cache. The callback tries a decode bounded to 128 and falls back to a full decode,
	 * then sets the bitmap through runOnUiThread. This needs user.context to be an Activity. With
	 * no images but some links, the favicon is shown instead.
	 */
	public void setIcon(final User user, final ImageView icon) {
		icon.setImageResource(R.drawable.file_question);
		String[] images = getPics();
		if ((images != null)&&(images.length > 0)) {
			String image = images[0];
			final String cache = Storage.getCachePath(image, user.id);
			CachableImage cachable = new CachableImage(user.context, user.id);
			cachable.run(image, cache, new Runnable(){
				@Override
				public void run() {
					Bitmap bitmap = Drawables.getBoundedBitmap(cache, 128);
					if (bitmap == null) bitmap = BitmapFactory.decodeFile(cache);
					if (bitmap != null) {
						final Bitmap finalBitmap = bitmap;
						((Activity)user.context).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								icon.setImageBitmap(finalBitmap);
							}
						});
					}
				}
			});
		} else if ((links != null)&&(links.length > 0)){
			icon.setImageResource(R.drawable.favicon);
		}
	}

	/**
	 * Returns the resource placeholder unless an image exists. In that case it returns the server
	 * thumbnail address of the first image.
	 */
	public String getThumbnail(User user) {
		String thumbnailPath = "resource://file_question";
		String[] images = getPics();
		if ((images != null)&&(images.length > 0)) {
			thumbnailPath = getThumnailPath(user, images[0]);
		}
		return thumbnailPath;
	}

	/**
	 * Nothing is downloaded here. It first uses a cached server thumbnail, then a cached copy of
	 * the original image, and falls back to the favicon resource.
	 */
	public Bitmap getThumbnailBitmap(NozaLayout upLayout) {
		String[] images = getPics();
		if ((images != null)&&(images.length > 0)) {
			String pic = images[0];

			String thumbnail = getThumnailPath(upLayout.user, pic);
			String thumbnailCache = Storage.getCachePath(thumbnail, upLayout.user.id);
			File thumbnailFile = new File(Uri.parse(thumbnailCache).getPath());
			if (thumbnailFile.exists()&&(thumbnailFile.isFile())) {
				return BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
			}

			String picCache = Storage.getCachePath(pic, upLayout.user.id);
			File picFile = new File(Uri.parse(picCache).getPath());
			if (picFile.exists()&&(picFile.isFile())) {
				return BitmapFactory.decodeFile(picFile.getAbsolutePath());
			}
		}
		return BitmapFactory.decodeResource(upLayout.context.getResources(), R.drawable.favicon);
	}

	/**
	 * Returns null for a null or blank string. Otherwise it splits on commas and decodes each
	 * item.
	 */
	private String[] getLinks(String link) {
		String[] rtn = null;
		if ((link != null)&&(link.trim().length() != 0)) {
			rtn = link.trim().split(",");
			for (int i = 0; i < rtn.length; i ++) {
				rtn[i] = Storage.decode(rtn[i]);
			}
		}
		return rtn;
	}

	/**
	 * Works the same way as getLinks: null for blank input, otherwise comma-split items, each
	 * decoded.
	 */
	private String[] getPictures(String file) {
		String[] rtn = null;
		if ((file != null)&&(file.trim().length() != 0)) {
			rtn = file.trim().split(",");
			for (int i = 0; i < rtn.length; i ++) {
				rtn[i] = Storage.decode(rtn[i]);
			}
		}
		return rtn;
	}

	/**
	 * Falls back to the summary when the title is null or only whitespace.
	 */
	public String getTitle() {
		return (title != null)&&(title.trim().length() > 0) ? title : contentSummary;
	}

	/**
	 * o_total holds the real count; slots o_0 to o_8 are always written, with missing ones as
	 * encoded empty strings, and any further options follow.
	 */
	@Override
	public String toString() {
		// question_id and user_id are written without encoding, so a null id is written as the
		// text "null".
		String rtn = "";
		rtn += "question_id=" + contentId + ";";
		rtn += "user_id=" + user_id + ";";
		rtn += "title=" + Storage.encode(title) + ";";
		rtn += "content=" + Storage.encode(content) + ";";

		// Each picture is encoded and joined with commas, and the joined string is encoded again.
		// getPictures reverses this.
		String pics = "";
		if (pictures != null) {
			for (int i = 0; i < pictures.length; i ++) {
				if (pics.length() > 0) pics += ",";
				pics += Storage.encode(pictures[i]);
			}
		}
		rtn += "pictures=" + Storage.encode(pics) + ";";

		String link = "";
		if (links != null) {
			for (int i = 0; i < links.length; i ++) {
				if (link.length() > 0) link += ",";
				link += Storage.encode(links[i]);
			}
		}
		rtn += "links=" + Storage.encode(link) + ";";

		rtn += "group_items=" + Storage.encode(groupItems) + ";";
		rtn += "xml=" + Storage.encode(xml) + ";";

		rtn += "o_total=" + (options == null ? 0 : options.size()) + ";";
		rtn += "o_0=" + Storage.encode((options != null)&&(options.size() >= 1) ? options.get(0) : "") + ";";
		rtn += "o_1=" + Storage.encode((options != null)&&(options.size() >= 2) ? options.get(1) : "") + ";";
		rtn += "o_2=" + Storage.encode((options != null)&&(options.size() >= 3) ? options.get(2) : "") + ";";
		rtn += "o_3=" + Storage.encode((options != null)&&(options.size() >= 4) ? options.get(3) : "") + ";";
		rtn += "o_4=" + Storage.encode((options != null)&&(options.size() >= 5) ? options.get(4) : "") + ";";
		rtn += "o_5=" + Storage.encode((options != null)&&(options.size() >= 6) ? options.get(5) : "") + ";";
		rtn += "o_6=" + Storage.encode((options != null)&&(options.size() >= 7) ? options.get(6) : "") + ";";
		rtn += "o_7=" + Storage.encode((options != null)&&(options.size() >= 8) ? options.get(7) : "") + ";";
		rtn += "o_8=" + Storage.encode((options != null)&&(options.size() >= 9) ? options.get(8) : "") + ";";
		if (options != null) {
			for (int i = 9; i < options.size(); i ++) {
				rtn += "o_" + i + "=" + Storage.encode(options.get(i)) + ";";
			}
		}

		// Null location and device fields are written as encoded empty strings.
		rtn += "user_country=" + Storage.encode(user_country == null ? "" : user_country) + ";";
		rtn += "user_province=" + Storage.encode(user_province == null ? "" : user_province) + ";";
		rtn += "user_city=" + Storage.encode(user_city == null ? "" : user_city) + ";";
		rtn += "user_district=" + Storage.encode(user_district == null ? "" : user_district) + ";";
		rtn += "user_device_brand=" + Storage.encode(user_device_brand == null ? "" : user_device_brand) + ";";
		rtn += "user_device_model=" + Storage.encode(user_device_model == null ? "" : user_device_model) + ";";
		rtn += "user_device_operator=" + Storage.encode(user_device_operator == null ? "" : user_device_operator) + ";";
		return rtn;
	}

	/**
	 * Returns null when the user has no cache directory or questionId is null. Ids of two or more
	 * characters go into a subdirectory named after their first two characters, so "ab123" becomes
	 * dir/ab/ab123.q. That subdirectory is created only after the containment check passes.
	 */
	private static String getCachePath(final User user, String questionId) {
		String dir = Storage.getCacheQuestionDir(user.id);
		if (dir == null) return null;
		if (questionId == null) return null;
		String base = dir;
		if (questionId.length() >= 2){
			dir += "/" + questionId.substring(0, 2);
			String path = dir + "/" + questionId + ".q";
			if (!isInsideDir(base, path)) return null;
			File file = new File(Uri.parse(dir).getPath());
			if ((!file.exists())||(!file.isDirectory())) file.mkdirs();
			return path;
		} else {
			String path = dir + "/" + questionId + ".q";
			if (!isInsideDir(base, path)) return null;
			return path;
		}
	}

	/**
	 * Compares canonical paths and requires the target to start with the base followed by a
	 * separator. The base itself, a sibling such as "cache2", or an id containing ".." that leaves
	 * the base all return false, as does any exception.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String basePath = new File(Uri.parse(dir).getPath()).getCanonicalPath();
			String targetPath = new File(Uri.parse(path).getPath()).getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Nothing is written when no valid path can be built.
	 */
	public void saveCache(final User user, String questionId) {
		String filePath = getCachePath(user, questionId);
		if (filePath != null) {
			Storage.putFileContent(filePath, user.encode(this.toString().getBytes()));
		}
	}

	/**
	 * Returns null when no path can be built or the file has no content.
	 */
	public static QuestionContent getCache(final User user, String questionId, int summaryLenght) {
		String filePath = getCachePath(user, questionId);
		if (filePath != null) {
			byte[] bytes = Storage.getFileContent(filePath);
			if (bytes != null) {
				return new QuestionContent(new String(user.decode(bytes)), summaryLenght);
			}
		}
		return null;
	}

}
