/*
 * Models one answer option and its string form, where the parsing constructor and toString read
 * and write trailing <mode:...> and <score:...> tags. The mode decides what getData collects:
 * typed text with images, picked images, or an image downloaded from url and stamped with the
 * user's name and date. The collected parts are uploaded through composeOptionData into the text
 * followed by an [images:...] list, which parseOptionData and hasImageInside read back.
 * OptionInputer is the editable row for one option; its setup button opens the mode menu, whose
 * runnables set the mode and swap the button icon.
 */
package torsalor.up.util.alarm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.Drawables;
import torsalor.up.util.Html;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.FileManager;
import torsalor.up.util.file.ImageConfirm;
import torsalor.up.util.file.ImageSelector;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.Inputer;
import torsalor.up.util.layout.ResourceButton;

public class Option {

    /**
     * Mode values are written into the <mode:...> tag by toString and read back by the parsing
     * constructor, which gives Utils.getInt MODE_NORMAL as the fallback value.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_TEXT = 1;
    public static final int MODE_IMAGE = 2;
    public static final int MODE_GETIMAGE = 3;

    /**
     * Callback that receives an option together with its index in the list.
     */
    public static abstract class OnOptionSelected {

        public abstract void run(Option option, int position);
    }
    public String text = "";
    /**
     * When above zero, getShownText appends a limit note that carries this number; zero or less
     * shows the text alone.
     */
    public int score = 0;
    public int mode = MODE_NORMAL;
    public String url = "";
    /**
     * Passed as the position to getBitmapWithUserNameAndDate: 1 draws one third of the way down, 2
     * draws two thirds down, and any other value draws nothing.
     */
    public int usernamePosition = 0;

    public Option() {
    }

    public Option(Context context, String data) {
        int m = data.indexOf("<mode:");
        int s = data.indexOf("<score:");
        // A missing tag counts as Integer.MAX_VALUE so it never wins the min; the text ends at
        // whichever tag comes first.
        final int l = Math.min(m < 0 ? Integer.MAX_VALUE : m, s < 0 ? Integer.MAX_VALUE : s);
        if (l < 0 || l == Integer.MAX_VALUE) {
            // With neither tag, the whole string is the text and every other field keeps its
            // default.
            this.text = data;
        } else {
            text = data.substring(0, l);
            String tmp;
            int t;
            // The mode tag is read wherever it appears, including at index 0 when the text is
            // empty.
            if (m >= 0) {
                tmp = data.substring(m + "<mode:".length());
                // The tag body ends at the first '>' after "<mode:"; without one the mode stays
                // MODE_NORMAL.
                t = tmp.indexOf(">");
                if (t >= 0) {
                    tmp = tmp.substring(0, t);
                    // With a pipe, the body is mode|url|usernamePosition as toString writes it;
                    // the third part is optional and defaults to 0.
                    if (tmp.contains("|")) {
                        String[] parts = tmp.split("\\|");
                        mode = Utils.getInt(parts[0], MODE_NORMAL);
                        url = parts[1];
                        usernamePosition = parts.length > 2 ? Utils.getInt(parts[2], 0) : 0;
                    } else {
                        mode = Utils.getInt(tmp, MODE_NORMAL);
                    }
                }
            }
            // toString always writes the mode tag before the score tag, so in its output the score
            // tag never sits at index 0.
            if (s > 0) {
                tmp = data.substring(s + "<score:".length());
                t = tmp.indexOf(">");
                if (t >= 0) {
                    score = Utils.getInt(tmp.substring(0, t), 0);
                }
            }
            // An otherwise normal option whose trimmed text matches the option_tellme string,
            // ignoring case, is promoted to MODE_TEXT, so it asks for a typed answer.
            if (mode == MODE_NORMAL && text.trim().equalsIgnoreCase(context.getString(R.string.option_tellme))) {
                mode = MODE_TEXT;
            }
        }
    }

    public String getShownText(Context context) {
        // The {n} placeholder in option_limit_number is replaced by the score, so a score of 3
        // appends that note with 3 in it after the trimmed text.
        return (score <= 0 ? text.trim() : text.trim() + context.getString(R.string.option_limit_number).replace("{n}", "" + score));
    }

    public boolean shouldShowProgressWhenSubmit() {
        return (mode != MODE_GETIMAGE || url == null || !url.trim().startsWith("http://"));
    }

    @Override
    public String toString() {
        String rtn = text;
        rtn += "<mode:" + mode;
        if (mode == MODE_GETIMAGE && url != null && url.trim().length() > 0) {
            rtn += "|" + url + "|" + usernamePosition;
        }
        rtn += ">";
        rtn += "<score:" + score + ">";
        return rtn;
    }

    //////////////////////////////////////////////////////////////////// getData - Start.
    public void getData(final UpLayout upLayout, final Runnable onCancel, final Utils.StringRunnable onReady) {
        // For a forbidden user nothing happens, and neither onCancel nor onReady is called.
        if (upLayout.user.isForbidden()) {
            return;
        }
        try {
            // Shared by all the modes that collect images: it runs composeOptionData on a new
            // thread so the uploads happen off the UI thread, then posts the result or the cancel
            // back through runOnUiThread. The casts require upLayout.context to be an Activity.
            final PromptImagesAndEmoji.OnImagesAndEmojiReady onImagesAndEmojiReady = new PromptImagesAndEmoji.OnImagesAndEmojiReady() {
                @Override
                public void run(final ArrayList<String> images, final String text) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Progress is hidden only after every upload has finished or the first
                            // one has failed.
                            final String rtn = composeOptionData(upLayout.user, images, text, shouldShowProgressWhenSubmit());
                            Progress.hide(upLayout.context);
                            // Null means an upload failed. composeOptionData has already shown a
                            // toast, and onCancel is called instead of onReady.
                            if (rtn != null) {
                                ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onReady != null) {
                                            onReady.run(rtn);
                                        }
                                    }
                                });
                            } else if (onCancel != null) {
                                ((Activity) upLayout.context).runOnUiThread(onCancel);
                            }
                        }
                    }.start();
                }
            };
            // MODE_TEXT opens the text-and-images prompt straight away; cancelling it calls
            // onCancel.
            if (mode == MODE_TEXT) {
                PromptImagesAndEmoji inputer = new PromptImagesAndEmoji(upLayout, upLayout.context.getString(R.string.option_mode_text_cfm), true, true, true, false, onImagesAndEmojiReady);
                inputer.onCancel = onCancel;
            } else if (mode == MODE_IMAGE) {
                // MODE_IMAGE first opens the image picker and only then opens the prompt, with the
                // picked files already attached; cancelling either step calls onCancel.
                ImageSelector selector = new ImageSelector(upLayout, new FileManager.OnFilesSelected() {
                    @Override
                    public void run(ArrayList<String> files) {
                        PromptImagesAndEmoji inputer = new PromptImagesAndEmoji(upLayout, upLayout.context.getString(R.string.option_mode_image_cfm), true, true, false, true, onImagesAndEmojiReady);
                        inputer.onCancel = onCancel;
                        inputer.images.addAttachment(files);
                    }
                }, upLayout.context.getString(R.string.option_mode_image_cfm), 1, -1, true);
                selector.onCancel = onCancel;
            } else if (mode == MODE_GETIMAGE && url != null && url.trim().startsWith("http://")) {
                // The waiting dialog is shown on the calling thread before the download thread
                // starts, and is hidden after the upload step.
                Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The download goes to a cache path keyed by url and user id, and that
                            // file is the source the stamp is drawn on.
                            final String cache = Utils.getCachePath(url, upLayout.user.id);
                            Html pageSaver = Html.getHtmlDownloader(upLayout.user.context);
                            pageSaver.downloadDownloadable(url, cache);
                            // Unlike the preview in uploadGetImageAndSet, this stamp uses the
                            // user's real username and the current date.
                            final String rtn = getBitmapWithUserNameAndDate(upLayout.user, cache, usernamePosition, upLayout.user.profile.username, Utils.getChineseDate(upLayout.context, System.currentTimeMillis()));
                            // A failed stamp gives onReady an empty answer rather than calling
                            // onCancel.
                            if (rtn == null) {
                                ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onReady.run("");
                                    }
                                });
                            } else {
                                String uploaded = Url.uploadFile(upLayout.user, rtn, "option", new Utils.StringRunnable() {
                                    @Override
                                    public void run(final String progress) {
                                        Progress.show(upLayout.context, progress);
                                    }
                                });
                                Progress.hide(upLayout.context);
                                // A failed upload also gives onReady an empty answer.
                                if (uploaded == null) {
                                    ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onReady.run("");
                                        }
                                    });
                                } else {
                                    // The local stamped file, not the uploaded value, goes to the
                                    // shared callback. That callback runs composeOptionData on it
                                    // and delivers the result through onReady.
                                    final ArrayList<String> images = new ArrayList<String>();
                                    images.add(rtn);
                                    ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onImagesAndEmojiReady.run(images, text);
                                            ImageViewer.view(upLayout, rtn);
                                        }
                                    });
                                }
                            }
                        } catch (Error ex) {
                            // Errors on this thread end in a toast only; neither onReady nor
                            // onCancel is called.
                            Alert.toast(upLayout.context, "Error:" + ex.getLocalizedMessage());
                        } catch (Exception ex) {
                            Alert.toast(upLayout.context, "Exception:" + ex.getLocalizedMessage());
                        }
                    }
                }.start();
            } else {
                onReady.run("");
            }
        } catch (Error ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Uploads each image in order and joins the returned values. With text "hi" and returns "a"
     * and "b", the result is "hi[images:a,b]"; with no images it is "hi[images:]". The first
     * failed upload shows a toast and returns null, so later images are skipped and the results
     * gathered so far are discarded.
     */
    public static String composeOptionData(final User user, final ArrayList<String> images, final String text, final boolean showProgress) {
        String rtn = null;
        String uploaded = "";
        for (int i = 0; i < images.size(); i++) {
            String tmp = Url.uploadFile(user, images.get(i), "option", showProgress ? new Utils.StringRunnable() {
                @Override
                public void run(final String progress) {
                    Progress.show(user.context, progress);
                }
            } : null);
            if (tmp == null) {
                Alert.toast(user.context, R.string.error_send);
                return rtn;
            } else {
                if (uploaded.length() > 0) {
                    uploaded += ",";
                }
                uploaded += tmp;
            }
        }
        uploaded = "[images:" + uploaded + "]";
        rtn = text + uploaded;
        return rtn;
    }

    /**
     * The inverse of composeOptionData: "hi[images:a,b]" gives images [a, b] and text "hi". Null
     * or blank data gives (null, ""), and data with no tag gives (null, data).
     */
    public static void parseOptionData(final String data, final PromptImagesAndEmoji.OnImagesAndEmojiReady onReady) {
        if (data == null || data.trim().length() == 0) {
            onReady.run(null, "");
            return;
        }
        if (data.contains("[images:")) {
            // Only the first [images: is used; everything before it is the text.
            final String text = data.substring(0, data.indexOf("[images:"));
            String imageStr = data.substring(data.indexOf("[images:") + "[images:".length());
            if (imageStr.endsWith("]")) {
                imageStr = imageStr.substring(0, imageStr.length() - 1);
            }
            // "[images:]" gives an empty list rather than null, because blank entries are skipped.
            String[] imageArr = imageStr.split(",");
            ArrayList<String> images = new ArrayList<String>();
            for (int i = 0; i < imageArr.length; i++) {
                String tmp = imageArr[i];
                if (tmp.trim().length() > 0) {
                    images.add(tmp);
                }
            }
            onReady.run(images, text);
        } else {
            onReady.run(null, data);
        }
    }
    //////////////////////////////////////////////////////////////////// getData - End.

    public static boolean hasImageInside(String data) {
        // True only when some comma-separated entry after [images: passes FileInfo.isImage; a list
        // whose entries are all non-image names gives false.
        if (data == null || data.trim().length() == 0) {
            return false;
        }
        if (data.contains("[images:")) {
            String imageStr = data.substring(data.indexOf("[images:") + "[images:".length());
            if (imageStr.endsWith("]")) {
                imageStr = imageStr.substring(0, imageStr.length() - 1);
            }
            if (imageStr.trim().length() > 0) {
                String[] imageArr = imageStr.split(",");
                for (int i = 0; i < imageArr.length; i++) {
                    if (FileInfo.isImage(imageArr[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One horizontal row per option: an index icon, the text field, an optional remove button and,
     * when editable, a setup button that opens the ModeChooser for this option.
     */
    public static class OptionInputer extends LinearLayout {

        public final Option option;
        private final ImageView indexIcon;
        private final ResourceButton remove;
        final ResourceButton setup;
        final Inputer edit;

        public OptionInputer(UpLayout upLayout, Option option, int position, boolean editable, Runnable onRemove) {
            super(upLayout.context);
            final Context context = upLayout.context;
            // A null option is replaced with a fresh Option, so the mode and text read below are
            // always set.
            this.option = option == null ? new Option() : option;

            final int padding = UpLayout.scale(10f);
            final int smallPadding = UpLayout.scale(5f);
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setOrientation(HORIZONTAL);
            this.setGravity(Gravity.BOTTOM);
            this.setPadding(0, padding, 0, padding);

            indexIcon = new ImageView(context);
            indexIcon.setImageResource(getIndexDrawable(position));

            remove = new ResourceButton(context, new ResourceButton.ButtonResource(R.drawable.button_delete, R.drawable.button_delete_pressed), onRemove);
            remove.setPadding(smallPadding, 0, 0, 0);

            ResourceButton.ButtonResource setRes;
            // The icon follows the mode, and the mode runnables later swap the same icons through
            // setup when the mode changes.
            if (this.option.mode == Option.MODE_TEXT) {
                setRes = new ResourceButton.ButtonResource(R.drawable.icon_add_text, R.drawable.button_edit_pressed);
            } else if (this.option.mode == Option.MODE_IMAGE) {
                setRes = new ResourceButton.ButtonResource(R.drawable.icon_add_image, R.drawable.button_edit_pressed);
            } else if (this.option.mode == Option.MODE_GETIMAGE) {
                setRes = new ResourceButton.ButtonResource(R.drawable.icon_good, R.drawable.button_edit_pressed);
            } else {
                setRes = new ResourceButton.ButtonResource(R.drawable.button_edit, R.drawable.button_edit_pressed);
            }
            setup = new ResourceButton(context, setRes, new ModeChooser(this, context, this.option, upLayout));
            setup.setPadding(smallPadding, 0, 0, 0);

            edit = new Inputer(context);
            edit.setSingleLine(false);
            edit.setHint(R.string.hint_optioninput);
            // The watcher is added before setText, so it also receives the initial text.
            edit.addTextChangedListener(new OptionTextWatcher(this, this.option));
            edit.setText(this.option.text);
            // A read-only row is greyed and cannot take focus, and its setup button is left out
            // below.
            if (!editable) {
                edit.setTextColor(Skin.COLOR_DARK);
                edit.setEnabled(false);
                edit.setFocusable(false);
            }

            addView(indexIcon, new LayoutParams(UpLayout.scale(36f), UpLayout.scale(36f)));
            addView(new Blank(context, UpLayout.scale(10f), 10, 0));
            addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
            // The remove button is added only when a removal callback is given.
            if (onRemove != null) {
                addView(remove, new LayoutParams(UpLayout.scale(36f), UpLayout.scale(36f)));
            }
            if (editable) {
                addView(setup, new LayoutParams(UpLayout.scale(36f), UpLayout.scale(36f)));
            }
        }

        /**
         * Builds a preview of src stamped at the given position, using the placeholder username
         * and dates strings instead of real values. A null result closes the menu and shows a
         * toast. Otherwise ImageConfirm shows the preview, and ImageConfirmListener receives the
         * original src and position.
         */
        final void uploadGetImageAndSet(final UpLayout upLayout, final String src, final int position) {
            final Context context = upLayout.context;
            String sample = getBitmapWithUserNameAndDate(upLayout.user, src, position, context.getString(R.string.username), context.getString(R.string.dates));
            if (sample == null) {
                Menu.hide(context);
                Alert.toast(context, "Null bitmap.");
            } else {
                new ImageConfirm(upLayout, sample, new ImageConfirmListener(this, context, upLayout, src, position));
            }
        }
    }

    /**
     * Indexes 0 to 8 map to letter icons, the Alarm action constants map to action icons, and
     * anything else maps to file_waiting. Java requires distinct case labels, so those constants
     * cannot equal 0 to 8.
     */
    public static int getIndexDrawable(int index) {
        switch (index) {
            case 0:
                return R.drawable.index_a;
            case 1:
                return R.drawable.index_b;
            case 2:
                return R.drawable.index_c;
            case 3:
                return R.drawable.index_d;
            case 4:
                return R.drawable.index_e;
            case 5:
                return R.drawable.index_f;
            case 6:
                return R.drawable.index_g;
            case 7:
                return R.drawable.index_h;
            case 8:
                return R.drawable.index_i;
            case Alarm.ACTION_ACCEPT:
                return R.drawable.alarm_accept;
            case Alarm.ACTION_REFUSE:
                return R.drawable.alarm_cancel;
            case Alarm.ACTION_DELAY:
                return R.drawable.alarm_delay;
            default:
                return R.drawable.file_waiting;
        }
    }

    /**
     * Only indexes 0 to 7 have letters, so index 8 has an icon in getIndexDrawable but gives
     * "Unknown" here.
     */
    public static String getIndexLetter(int index) {
        switch (index) {
            case 0:
                return "A";
            case 1:
                return "B";
            case 2:
                return "C";
            case 3:
                return "D";
            case 4:
                return "E";
            case 5:
                return "F";
            case 6:
                return "G";
            case 7:
                return "H";
            default:
                return "Unknown";
        }
    }

    /**
     * Loads src through Drawables.createBitmapByOrientation, copies it into a new ARGB_8888
     * bitmap, and recycles the source. It draws the username and date for position 1 or 2, saves
     * the result under the user's cache directory and returns that path. A failed load, or any
     * thrown Error or Exception, gives null, and a thrown one is also shown as a toast.
     */
    public static String getBitmapWithUserNameAndDate(User user, String src, int position, String username, String date) {
        String rtn = null;
        try {
            final Bitmap srcBitmap = Drawables.createBitmapByOrientation(src, 720);
            if (srcBitmap == null) {
                return rtn;
            }
            final Bitmap bitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            canvas.drawBitmap(srcBitmap, 0, 0, null);
            // The source can be recycled here because its pixels have already been drawn onto the
            // new bitmap.
            srcBitmap.recycle();

            if (position == 1 || position == 2) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setShadowLayer(6, 3, 3, Color.BLACK);
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);

                int x = bitmap.getWidth() / 2;
                // Example for a 720x960 bitmap: x is 360, and the username baseline is at 320 for
                // position 1 or 640 for position 2.
                int y = position == 1 ? bitmap.getHeight() / 3 : bitmap.getHeight() * 2 / 3;

                p.setTextSize(36f);
                canvas.drawText(username, x, y, p);
                p.setTextSize(24f);
                // The date sits 48 pixels below the username baseline, giving 368 or 688 in the
                // example above; text sizes are fixed in pixels whatever the bitmap's size.
                y += 48;
                canvas.drawText(date, x, y, p);
            }

            String userPath = Utils.getCacheDir(user.id);
            // The time string in the name gives each call its own file in the cache directory.
            rtn = userPath + "/getimage_" + Utils.getTimeString() + ".jpg";
            ImageViewer.saveBitmap(bitmap, rtn);
            bitmap.recycle();
        } catch (Error ex) {
            Alert.toast(user.context, ex.getLocalizedMessage());
            rtn = null;
        } catch (Exception ex) {
            Alert.toast(user.context, ex.getLocalizedMessage());
            rtn = null;
        }
        return rtn;
    }
}
