/*
 * Holds one question and moves it between a key=value map, a semicolon-separated string and
 * encoded files on disk. The map constructor decodes each value and normalises the content; the
 * string constructor splits a string into that map, so toString output can be read back through
 * it. load tries the per-user cache through getQuestionCache, and on a miss fetches from the
 * server on a background thread, parses the reply, writes it to the cache and calls back on the UI
 * thread. Drafts are stored under the MD5 of the title and read back by readHistory. The picture
 * helpers choose the first picture, or else the first GIF link, for icons and thumbnails.
 */
package torsalor.noza.question;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.media.Drawables;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.CachableImage;
import torsalor.up.standard.clazz.Utilities;

public class QuestionBody {

    /**
     * Stays null when parsing fails; load and getQuestionCache test it to reject a bad reply or
     * cache file.
     */
    public String contentId = null;
    private String user_id = null;
    public String title = null;
    public String content = null;
    public String contentSummary = null;
    /**
     * Null when the source has no pictures. getPics falls back to GIF links in that case.
     */
    public String[] pictures = null;
    public String[] links = null;
    public String xml = null;
    /**
     * Holds the options o_0 to o_(n-1) in order.
     */
    public ArrayList<String> options = null;
    public String groupItems = null;
    /**
     * Bracketed record list read by GroupResult.parse.
     */
    public String groupResult = null;
    public String preApp = null;
    public String user_country = null;
    public String user_province = null;
    public String user_city = null;
    public String user_district = null;
    public String user_device_brand = null;
    public String user_device_model = null;
    public String user_device_operator = null;

    public QuestionBody() {}

    /**
     * content must not be null, because getSummary calls replace on it.
     */
    public QuestionBody(String questionId, String question_title, String question_content) {
        contentId = questionId;
        title = question_title;
        content = question_content;
        contentSummary = getSummary(content);
    }

    /**
     * A null map leaves every field null. If a step throws, the exception is caught, so fields set
     * before it keep their values and the rest stay null.
     */
    public QuestionBody(HashMap<String, String> info) {
        if (info != null) {
            try {
                contentId = info.get("question_id");
                user_id = info.get("user_id");
                
                title = Storage.decode(info.get("title"));
                if (title == null) title = "";

                content = Storage.decode(info.get("content"));
                if (content == null) content = "";
                // Carriage returns are dropped and <br> tags become newlines. The two replace
                // passes then shrink runs of blank lines; a run of up to four newlines becomes
                // one, while five become two.
                content = content.replace("\r", "");
                content = content.replace("<br>", "\n");
                content = content.replace("\n\n", "\n");
                content = content.replace("\n\n", "\n");
                while ((content.startsWith("\n"))) {
                    content = content.substring(1);
                }
                while ((content.endsWith("\n"))) {
                    content = content.substring(0, content.length() - 1);
                }
                // The summary is taken while newlines are still single; each newline is then
                // doubled so paragraphs show a blank line between them.
                contentSummary = getSummary(content);
                content = content.replace("\n", "\n\n");
                
                // The count comes from o_total, so options is an empty list rather than null when
                // the count is 0.
                final int optionTotal = Utilities.getInt(info.get("o_total"), 0);
                options = new ArrayList<String>();
                for (int i = 0; i < optionTotal; i++) {
                    options.add(Storage.decode(info.get("o_" + i)));
                }
                
                pictures = getPictures(Storage.decode(info.get("pictures")));
                links = getLinks(Storage.decode(info.get("links")));
                xml = Storage.decode(info.get("xml"));
                groupItems = Storage.decode(info.get("group_items"));
                groupResult = Storage.decode(info.get("group_result"));
                preApp = Storage.decode(info.get("pre_app"));

                user_country = Storage.decode(info.get("user_country"));
                user_province = Storage.decode(info.get("user_province"));
                user_city = Storage.decode(info.get("user_city"));
                user_district = Storage.decode(info.get("user_district"));
                user_device_brand = Storage.decode(info.get("user_device_brand"));
                user_device_model = Storage.decode(info.get("user_device_model"));
                user_device_operator = Storage.decode(info.get("user_device_operator"));
            } catch (Exception e) {
            }
        }
    }

    public QuestionBody(String question) {
        this(Utilities.string2map(question, ";", "=", true));
    }

    /**
     * Drops line breaks and tabs, shrinks runs of spaces over three passes and trims leading
     * spaces only. Text over 70 characters is cut to 70 and "......" is appended, so a
     * 100-character text gives 76 characters.
     */
    private static String getSummary(String content) {
        final int summaryLength = 70;
        String summary = content;
        summary = summary.replace("<br>", "");
        summary = summary.replace("\t", "");
        summary = summary.replace("\r", "");
        summary = summary.replace("\n", "");
        summary = summary.replace("  ", " ");
        summary = summary.replace("  ", " ");
        summary = summary.replace("  ", " ");
        while ((summary.startsWith(" "))) {
            summary = summary.substring(1);
        }
        if (summary.length() > summaryLength) {
            summary = summary.substring(0, summaryLength) + "......";
        }
        return summary;
    }
    
    /**
     * Stored pictures take priority; otherwise GIF links are used. The result is never null, so
     * callers only need to check its length.
     */
    public String[] getPics() {
        if ((pictures != null) && (pictures.length > 0)) {
            return pictures;
        } else {
            String[] gifPics = getGifsFromLinks();
            if (gifPics == null) return new String[]{};
            else return gifPics;
        }
    }
    
    /**
     * A link counts when it ends in ".gif", ignoring case and surrounding whitespace. Returns null
     * rather than an empty array when nothing matches.
     */
    private String[] getGifsFromLinks() {
        ArrayList<String> gifs = new ArrayList<String>();
        if ((links != null) && (links.length > 0)) {
            for (int i = 0; i < links.length; i++) {
                String item = links[i];
                if (item.toLowerCase().trim().endsWith(".gif")) {
                    gifs.add(item);
                }
            }
        }
        if (gifs.size() > 0) {
            String[] rtn = new String[gifs.size()];
            for (int i = 0; i < rtn.length; i++) {
                rtn[i] = gifs.get(i);
            }
            return rtn;
        } else {
            return null;
        }
    }
    
    public static String getThumnailPath(final User user, String path) {
        final Uri uri = Uri.parse(path);
        final String domain = uri.getHost().toLowerCase().trim();
        final String thumb_url;
        if (domain.endsWith(".site.example")) {
            thumb_url = "http://domain/thumbnail.php".replace("domain", domain);
        } else {
            thumb_url = "http://domain/thumbnail.php".replace("domain", user.domain + ".site.example");
        }
        return thumb_url + "?path=" + Uri.encode(path);
    }
    
    /**
     * The question icon is shown at once and replaced by the favicon when there are links but no
     * pictures. Otherwise the first picture is loaded through CachableImage into the cache path,
     * decoded bounded to 128 with a full decode as fallback, and set on the UI thread.
     * user.context must be an Activity because of the cast.
     */
    public void setIcon(final User user, final ImageView icon) {
        icon.setImageResource(R.drawable.file_question);
        final String[] images = getPics();
        if ((images == null) || (images.length <= 0)) {
            if ((links != null) && (links.length > 0)) {
                icon.setImageResource(R.drawable.favicon);
            }
        } else {
            final String path = images[0];
            final String cache = Storage.getCachePath(path, user.id);
            final CachableImage ci = new CachableImage(user.context, user.id);
            ci.run(path, cache, new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = Drawables.getBoundedBitmap(cache, 128);
                    if (bitmap == null) bitmap = BitmapFactory.decodeFile(cache);
                    if (bitmap != null) {
                        final Bitmap finalbitmap = bitmap;
                        ((Activity) user.context).runOnUiThread(new Runnable() {
                            public void run() {
                                icon.setImageBitmap(finalbitmap);
                            }
                        });
                    }
                }
            });
        }
    }

    public String getThumbnail(User user) {
        final String[] images = getPics();
        if ((images == null) || (images.length <= 0)) {
            return "resource://file_question";
        } else {
            String thumbnail = images[0];
            return getThumnailPath(user, thumbnail);
        }
    }
    
    /**
     * Reads only local files: first the cached thumbnail, then the cached full image, and
     * otherwise the favicon resource. Decoding runs on the caller's thread.
     */
    public Bitmap getThumbnailBitmap(NozaLayout upLayout) {
        final String[] images = getPics();
        if ((images == null) || (images.length <= 0)) {
            return BitmapFactory.decodeResource(upLayout.context.getResources(), R.drawable.favicon);
        } else {
            final String path = images[0];
            final String thumbnail = getThumnailPath(upLayout.user, path);
            final String thumbnailCache = Storage.getCachePath(thumbnail, upLayout.user.id);
            File thumb = new File(Uri.parse(thumbnailCache).getPath());
            if ((!thumb.exists()) || (!thumb.isFile())) {
                String cache = Storage.getCachePath(path, upLayout.user.id);
                thumb = new File(Uri.parse(cache).getPath());
                if ((!thumb.exists()) || (!thumb.isFile())) {
                    return BitmapFactory.decodeResource(upLayout.context.getResources(), R.drawable.favicon);
                }
            }
            return BitmapFactory.decodeFile(thumb.getAbsolutePath());
        }
    }

    /**
     * Splits a comma-separated list and decodes each entry separately. toString encodes each entry
     * and then the joined list, so the constructor decodes the whole value before calling this.
     * Blank input gives null.
     */
    private String[] getLinks(String links) {
        final String[] rtn;
        if ((links == null) || (links.trim().length() == 0)) {
            rtn = null;
        } else {
            String[] temp = links.trim().split(",");
            for (int i = 0; i < temp.length; i++) {
                temp[i] = Storage.decode(temp[i]);
            }
            rtn = temp;
        }
        return rtn;
    }

    /**
     * Same format and null rule as getLinks, applied to the picture list.
     */
    private String[] getPictures(String pictures) {
        final String[] rtn;
        if ((pictures == null) || (pictures.trim().length() == 0)) {
            rtn = null;
        } else {
            String[] temp = pictures.trim().split(",");
            for (int i = 0; i < temp.length; i++) {
                temp[i] = Storage.decode(temp[i]);
            }
            rtn = temp;
        }
        return rtn;
    }

    /**
     * Falls back to the content summary when the title is null or blank.
     */
    public String getTitle() {
        if ((title != null) && (title.trim().length() > 0)) {
            return title;
        } else {
            return contentSummary;
        }
    }

    /**
     * contentSummary is not written; the parsing constructor rebuilds it from content.
     */
    @Override
    public String toString() {
        String rtn = "";
        rtn += "question_id=" + contentId + ";";
        rtn += "user_id=" + user_id + ";";
        rtn += "title=" + Storage.encode(title) + ";";
        rtn += "content=" + Storage.encode(content) + ";";
        String pics = "";
        if (pictures != null) {
            for (int i = 0; i < pictures.length; i++) {
                if (pics.length() > 0) pics += ",";
                pics += Storage.encode(pictures[i]);
            }
        }
        rtn += "pictures=" + Storage.encode(pics) + ";";
        String link = "";
        if (links != null) {
            for (int i = 0; i < links.length; i++) {
                if (link.length() > 0) link += ",";
                link += Storage.encode(links[i]);
            }
        }
        rtn += "links=" + Storage.encode(link) + ";";
        rtn += "xml=" + ((xml == null) ? "" : Storage.encode(xml)) + ";";
        rtn += "group_items=" + Storage.encode(groupItems) + ";";
        rtn += "group_result=" + Storage.encode(groupResult) + ";";
        rtn += "pre_app=" + Storage.encode(preApp) + ";";
        rtn += "o_total=" + ((options == null) ? 0 : options.size()) + ";";
        // o_0 to o_8 are always written, and empty when there are fewer options. Readers stop at
        // o_total, so with 2 options o_2 to o_8 are ignored. Options from index 9 on come from the
        // loop below.
        rtn += "o_0=" + Storage.encode((options == null) || (options.size() < 1) ? "" : options.get(0)) + ";";
        rtn += "o_1=" + Storage.encode((options == null) || (options.size() < 2) ? "" : options.get(1)) + ";";
        rtn += "o_2=" + Storage.encode((options == null) || (options.size() < 3) ? "" : options.get(2)) + ";";
        rtn += "o_3=" + Storage.encode((options == null) || (options.size() < 4) ? "" : options.get(3)) + ";";
        rtn += "o_4=" + Storage.encode((options == null) || (options.size() < 5) ? "" : options.get(4)) + ";";
        rtn += "o_5=" + Storage.encode((options == null) || (options.size() < 6) ? "" : options.get(5)) + ";";
        rtn += "o_6=" + Storage.encode((options == null) || (options.size() < 7) ? "" : options.get(6)) + ";";
        rtn += "o_7=" + Storage.encode((options == null) || (options.size() < 8) ? "" : options.get(7)) + ";";
        rtn += "o_8=" + Storage.encode((options == null) || (options.size() < 9) ? "" : options.get(8)) + ";";
        if (options != null) {
            for (int i = 9; i < options.size(); i++) {
                rtn += "o_" + i + "=" + Storage.encode(options.get(i)) + ";";
            }
        }
        // Null location and device fields are written as empty strings.
        rtn += "user_country=" + Storage.encode((user_country == null) ? "" : user_country) + ";";
        rtn += "user_province=" + Storage.encode((user_province == null) ? "" : user_province) + ";";
        rtn += "user_city=" + Storage.encode((user_city == null) ? "" : user_city) + ";";
        rtn += "user_district=" + Storage.encode((user_district == null) ? "" : user_district) + ";";
        rtn += "user_device_brand=" + Storage.encode((user_device_brand == null) ? "" : user_device_brand) + ";";
        rtn += "user_device_model=" + Storage.encode((user_device_model == null) ? "" : user_device_model) + ";";
        rtn += "user_device_operator=" + Storage.encode((user_device_operator == null) ? "" : user_device_operator) + ";";
        return rtn;
    }

    /**
     * A blank title shows an error and returns false. The file name is the MD5 of the title, so
     * saving a second draft with the same title overwrites the first. The text is encoded with
     * user.encode, and readHistory reverses it with user.decode.
     */
    public boolean saveDraft(User user) {
        boolean draftSaved = true;
        if ((title == null) || (title.trim().length() == 0)) {
            Alert.alert(user.context, R.string.save_draft_error);
            draftSaved = false;
        } else {
            String path = Storage.getQuestionDraftDir(user.id) + "/" + Utilities.md5(title, true) + ".q";
            Storage.putFileContent(path, user.encode(this.toString().getBytes()));
        }
        return draftSaved;
    }

    /**
     * name is a file name inside the user's draft folder. Returns null when the file cannot be
     * read.
     */
    public static QuestionBody readHistory(User user, String name) {
        String path = Storage.getQuestionDraftDir(user.id) + "/" + name;
        byte[] draft = Storage.getFileContent(path);
        if (draft == null) return null;
        else return new QuestionBody(new String(user.decode(draft)));
    }

    /**
     * Does nothing when runnable is null. A cached copy is delivered without a network call. On a
     * miss the server reply is checked in this order: no reply, a web logon page, an "Error:"
     * prefix whose remaining text is shown, and a reply without question_id. Only a reply that
     * passes all four is cached and delivered. The callback always runs on the UI thread. Any
     * Error or Exception is caught, and the callback is then not run.
     */
    public static void load(NozaLayout upLayout, String domain, String questionId, BodyRunnable runnable) {
        if (runnable != null) {
            new Thread() {
                public void run() {
                    try {
                        final QuestionBody question = getQuestionCache(upLayout.user, domain, questionId);
                        if (question != null) {
                            ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                                public void run() {
                                    runnable.run(question);
                                }
                            });
                        } else {
                            String url = "http://domain.site.example/question/get.php".replace("domain", domain);
                            url += "?question_id=" + questionId;
                            url += "&" + upLayout.user.getUrlArgu();
                            final String rtn = Storage.getContent(upLayout.context, url, new Storage.OnLog() {
                                public void run(Context context, int statusCode, String msg) {}
                            }, "UTF-8");
                            if (rtn == null) {
                                Alert.toast(upLayout.context, R.string.error_refresh);
                            } else {
                                if (upLayout.isWebLogonPage(rtn)) {
                                    upLayout.popupWebLogonWindow();
                                } else if (rtn.startsWith("Error:")) {
                                    Alert.toast(upLayout.context, rtn.substring(6));
                                } else {
                                    final QuestionBody questionRtn = new QuestionBody(rtn);
                                    if (questionRtn.contentId == null) Alert.toast(upLayout.context, R.string.error_refresh);
                                    else {
                                        String cache = getCachePath(upLayout.user, domain, questionId);
                                        Storage.putFileContent(cache, upLayout.user.encode(questionRtn.toString().getBytes()));
                                        ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                                            public void run() {
                                                runnable.run(questionRtn);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Error e) {
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
    }

    /**
     * An empty file does not count as cached.
     */
    public static boolean isCached(User user, String domain, String questionId) {
        String path = getCachePath(user, domain, questionId);
        if (path != null) {
            File cache = new File(Uri.parse(path).getPath());
            if (cache.exists() && cache.isFile() && (cache.length() > 0)) return true;
        }
        return false;
    }

    public static void clearCache(User user, String domain, String questionId) {
        String path = getCachePath(user, domain, questionId);
        if (path != null) {
            File cache = new File(Uri.parse(path).getPath());
            if (cache.exists()) cache.delete();
        }
    }

    /**
     * A cache file that cannot be read, or that yields no question_id, is deleted so the next load
     * fetches from the server.
     */
    static QuestionBody getQuestionCache(User user, String domain, String questionId) {
        String path = getCachePath(user, domain, questionId);
        if (path == null) return null;
        byte[] content = Storage.getFileContent(path);
        if (content == null) {
            clearCache(user, domain, questionId);
            return null;
        } else {
            QuestionBody rtn = new QuestionBody(new String(user.decode(content)));
            if (rtn.contentId == null) {
                clearCache(user, domain, questionId);
                return null;
            } else return rtn;
        }
    }

    /**
     * Returns null when the user has no cache folder. Files go under dir/domain/, and ids shorter
     * than two characters sit directly there without any folder being created. For longer ids, id
     * "ab123" maps to dir/domain/ab/ab123.q, and the ab folder is created as a side effect even
     * when the path is only being checked or cleared.
     */
    static String getCachePath(User user, String domain, String questionId) {
        String dir = Storage.getQuestionCacheDir(user.id);
        if (dir == null) return null;
        dir += "/" + domain;
        if (questionId.length() < 2) {
            return dir + "/" + questionId + ".q";
        }
        // Cache files are grouped in sub folders named after the first two characters of the id
        dir += "/" + questionId.substring(0, 2);
        File cache = new File(Uri.parse(dir).getPath());
        if (!cache.exists() || !cache.isDirectory()) cache.mkdirs();
        return dir + "/" + questionId + ".q";
    }

    /**
     * Callback that receives a loaded question on the UI thread.
     */
    public static abstract class BodyRunnable {

        public abstract void run(QuestionBody question);

    }

}
