/*
 * Shows a list of image addresses full screen in a dialog, one page at a time, with pinch zoom,
 * drag, and swiping between pages. The static helpers save a bitmap, copy an image into the camera
 * folder, share a file through several targets, and snapshot a view. The view() entry points build
 * the dialog. Its ImageLayout downloads http(s) pages into the cache, then decodes them and
 * attaches a fresh ImageMultiTouchListener. When a finished drag overshoots by more than a third
 * of the width, that listener's align() calls back into the dialog, which moves index, reloads the
 * page and updates the SignLayout dots and the title.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnChat;
import torsalor.noza.column.ColumnSelectorFollowed;
import torsalor.noza.question.QuestionAdd;
import torsalor.noza.wxapi.WXEntryActivity;
import torsalor.up.mix.ItemImage;
import torsalor.up.mix.ItemText;
import torsalor.up.mix.Mix;
import torsalor.up.sns.Friend;
import torsalor.up.sns.FriendList;
import torsalor.up.sns.chat.Chat;
import torsalor.up.sns.chat.ChatContent;
import torsalor.up.util.Drawables;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Dropdown;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.MenuList;

/**
 * A dialog whose constructor does all the work. Instances are created only through the static
 * view() overloads, and nothing keeps a reference to them after construction.
 */
public class ImageViewer extends UpDialog {

    public final static int ITEM_SIZE = 124;

    /**
     * Page list and current position. index is read and changed only on the UI thread, by the drag
     * callback and by the delayed first load, and it always stays inside 0..mUrls.size()-1 once
     * set from a valid start.
     */
    private final ArrayList<String> mUrls;
    private final CnTextView mPathView;
    private final SignLayout sign;
    private final ImageLayout layout;
    private int index = 0;

    /**
     * bounds is the pixel edge whose square caps the decoded area of local files (1024 from every
     * view() overload). isSecure hides the title bar and suppresses the share/save/info menu.
     */
    private ImageViewer(final UpLayout upLayout, final ArrayList<String> urls, final int start, final int bounds, final boolean isSecure, final Runnable onDismiss) {
        super(upLayout.context, upLayout, false, true, isSecure);
        mUrls = urls;
        index = start;
        frame.setBackgroundColor(Color.BLACK);

        mPathView = frame.title;
        mPathView.setTextSize(14);
        mPathView.setEllipsize(TextUtils.TruncateAt.START);
        // Tapping the title shows the full local path in a toast; nothing appears until a page has
        // been loaded, because localPath is still null.
        mPathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layout.localPath != null) {
                    Alert.toast(context, layout.localPath);
                }
            }
        });

        if(isSecure) frame.titleLayout.setVisibility(View.GONE);

        // The menu is only installed for non-secure viewers, so a secure viewer offers no way to
        // share, save or inspect the image.
        if(!isSecure) {
            frame.titleLayout.setMenu(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Dropdown.Command> commands = new ArrayList<Dropdown.Command>();
                    commands.add(new Dropdown.Command(
                        R.drawable.web_share,
                        context.getString(R.string.share),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Sharing needs a file on the device. For http(s) images, the
                                // cache path that load() saved the download under is used.
                                // Nothing is shared before an image has loaded.
                                if(layout.localPath == null) return;
                                final String check = layout.localPath.trim().toLowerCase();
                                if(check.startsWith("file://")) {
                                    shareImage(upLayout, layout.localPath);
                                } else if(check.startsWith("http://") || check.startsWith("https://")) {
                                    shareImage(upLayout, Utils.getCachePath(layout.localPath, upLayout.user.id));
                                } else {
                                    Alert.toast(upLayout.context, "Invalid image path.");
                                }
                            }
                        }
                    ));
                    // Save copies whatever localPath currently holds, which is the cached file for
                    // downloaded pages, into the camera folder.
                    commands.add(new Dropdown.Command(
                        R.drawable.web_saveas,
                        context.getString(R.string.save),
                        new Runnable() {
                            @Override
                            public void run() {
                                if(layout.localPath == null) return;
                                saveImage(context, layout.localPath);
                            }
                        }
                    ));
                    commands.add(new Dropdown.Command(
                        R.drawable.web_info,
                        context.getString(R.string.info),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The info dialog gets both the local path and the remote URL;
                                // remoteUrl is null for pages that were not loaded over http(s).
                                new FileInfo.ImageInfo(context, layout.localPath, layout.remoteUrl).show();
                            }
                        }
                    ));
                    // The dropdown is given the title bar height so it opens just below the bar.
                    new Dropdown(upLayout, commands, frame.titleLayout.getHeight());
                }
            });
        }

        // The sign overlay is added after the image layout, so it is drawn above the image and
        // never covers touch handling, since it does not consume touches.
        sign = new SignLayout(context);
        layout = new ImageLayout(upLayout, bounds);

        final FrameLayout container = new FrameLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(sign, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        frame.content.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Shared by every page: it is passed to load() again as this, so each new
        // ImageMultiTouchListener reports to the same callback. Dragging the image to the right
        // past the threshold makes align() pull it back left, which reports DIRECTION_LEFT and
        // shows the previous page; the opposite drag shows the next one. Up and down are ignored.
        final ImageMultiTouchListener.OnImageDragedOverThresholdListener dragListener = new ImageMultiTouchListener.OnImageDragedOverThresholdListener() {
            @Override
            public void dragedOverThreshold(final int direction) {
                if(direction == ImageMultiTouchListener.OnImageDragedOverThresholdListener.DIRECTION_LEFT) {
                    // At the first or last page the request is dropped, so the list never wraps
                    // around.
                    if(index > 0) {
                        index --;
                        final String url = mUrls.get(index);
                        layout.load(url, this);
                        sign.setSign(mUrls.size(), index);
                        mPathView.setText(url.substring(url.lastIndexOf("/") + 1));
                    }
                } else if(direction == ImageMultiTouchListener.OnImageDragedOverThresholdListener.DIRECTION_RIGHT) {
                    if(index < mUrls.size() - 1) {
                        index ++;
                        final String url = mUrls.get(index);
                        layout.load(url, this);
                        sign.setSign(mUrls.size(), index);
                        mPathView.setText(url.substring(url.lastIndexOf("/") + 1));
                    }
                }
            }
        };

        // The dialog's own dismiss listener is replaced here, so the caller's onDismiss is the
        // only hook and runs after a GC request.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                System.gc();
                if(onDismiss != null) onDismiss.run();
            }
        });

        MobclickAgent.onEvent(getContext(), "feature_imageviewer");
        
        // loadLocal reads mTouchView's width and height to size the touch listener, and both are
        // zero before the container has been laid out. The first page is therefore posted 100 ms
        // later instead of loaded in the constructor, and start must be a valid index into urls.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final String url = mUrls.get(index);
                layout.load(url, dragListener);
                sign.setSign(mUrls.size(), index);
                mPathView.setText(url.substring(url.lastIndexOf("/") + 1));
            }
        }, 100);
    }

    public static void view(final UpLayout layout, String imageUrl) {
        view(layout, imageUrl, null);
    }

    /**
     * Single-image entry point. A null URL only shows a toast, GIF URLs go to GifViewer, and
     * anything else becomes a one-page viewer, so no page dots are drawn.
     */
    public static void view(final UpLayout layout, String imageUrl, final Runnable onDismiss) {
        if(imageUrl == null) {
            Alert.toast(layout.context, "Null image url.");
        } else if (FileInfo.isGif(imageUrl)) {
            GifViewer.view(layout, imageUrl, onDismiss);
        } else {
            final ArrayList<String> urls = new ArrayList<String>();
            urls.add(imageUrl);
            new ImageViewer(layout, urls, 0, 1024, false, onDismiss);
        }
    }

    public static void view(final UpLayout layout, final ArrayList<String> urls, final int start) {
        view(layout, urls, start, null);
    }

    /**
     * Unlike the single-URL overload, the list forms do no null or GIF check; every entry goes
     * straight to ImageLayout.load.
     */
    public static void view(final UpLayout layout, final ArrayList<String> urls, final int start, final Runnable onDismiss) {
        new ImageViewer(layout, urls, start, 1024, false, onDismiss);
    }

    public static void view(final UpLayout layout, final ArrayList<String> urls, final int start, final boolean isSecure, final Runnable onDismiss) {
        new ImageViewer(layout, urls, start, 1024, isSecure, onDismiss);
    }

    /**
     * Compresses at quality 90 in the format Drawables.getFormat picks from the path's extension.
     * It returns compress()'s result, or false when opening, writing or closing the stream throws;
     * on failure the stream is closed quietly.
     */
    public static boolean saveBitmap(final Bitmap bitmap, final String path) {
        final File tFile = Utils.prepareWriteFile(path);
        boolean result;
        FileOutputStream fileOutput = null;
        try{
            fileOutput = new FileOutputStream(tFile);
            result = bitmap.compress(Drawables.getFormat(path), 90, fileOutput);
            fileOutput.flush();
            fileOutput.close();
        } catch(Exception e) {
            result = false;
            if(fileOutput != null) {
                try {
                    fileOutput.close();
                } catch(Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Copies the file at path to a new name under the SD card's /DCIM/camera folder, built from
     * Utils.getTimeString and the source extension. A missing or blank extension falls back to
     * jpg, e.g. source.png becomes /DCIM/camera/<time>.png.
     */
    public static void saveImage(final Context context, final String path) {
        String ext = FileInfo.getExtension(path);
        if(ext == null || ext.trim().length() == 0) ext = "jpg";
        final String filename = "/DCIM/camera/" + Utils.getTimeString() + "." + ext;
        final String filepath = Utils.getSdCardRoot() + filename;
        Progress.show(context, context.getString(R.string.file_save_ongoing));
        // The copy runs on a worker thread while the progress dialog is shown. Progress.hide runs
        // after either outcome, so the spinner is always closed.
        new Thread() {
            @Override
            public void run() {
                // An existing file with the same time-based name is deleted first, so the copy
                // never appends to or fails on an old file.
                final File target = new File(Uri.parse(filepath).getPath());
                if(target.exists()) target.delete();
                if(Utils.copyFiles(path, filepath)) {
                    Alert.toast(context, context.getString(R.string.file_save_image_as) + filename);
                    // Scanning makes the new file visible to gallery apps after a successful copy.
                    Utils.scanMediaStore(context, filepath);
                } else {
                    Alert.toast(context, context.getString(R.string.file_save_failed) + ":" + filename);
                }
                Progress.hide(context);
            }

        }.start();
    }

    public static void shareImage(final UpLayout upLayout, final String path) {
        final File file = new File(Uri.parse(path).getPath());
        if(file.exists() && file.isFile()) {
            final MenuList menu = new MenuList(upLayout.context);
            // Sends to one friend. Only the first selected friend is used, and an empty or null
            // selection does nothing. The chat dialog is opened first, and the callback then fills
            // its current ChatContent with the file and its image size and sends it through the
            // dialog's onSend.
            menu.addLine(R.drawable.icon_user, R.string.friend, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(upLayout.context);
                    FriendList.open(upLayout, new Friend.OnFriendsSelected() {
                        @Override
                        public void run(ArrayList<Friend> values) {
                            if(values == null || values.size() == 0) return;
                            final Friend friend = values.get(0);
                            if(friend == null) return;
                            Chat.chat(upLayout, friend.id, new Runnable() {
                                @Override
                                public void run() {
                                    final ChatContent chatContent = Chat.dialog.chatContentGetter.get();
                                    if(chatContent == null) {
                                        Alert.toast(upLayout.context, "Null content.");
                                    } else {
                                        chatContent.addFile(path);
                                        chatContent.setImageSize(path);
                                        final ArrayList<ChatContent> files = new ArrayList<ChatContent>();
                                        files.add(chatContent);
                                        Chat.dialog.onSend.run(files);
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Same flow as the friend entry, but the chat target is a followed column chosen in
            // ColumnSelectorFollowed and the send goes through ColumnChat.dialog.
            menu.addLine(R.drawable.icon_column, R.string.column, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(upLayout.context);
                    new ColumnSelectorFollowed(upLayout, upLayout.context.getString(R.string.choosecolumn), new Column.OnColumnReady() {
                        @Override
                        public void run(final Column column) {
                            new ColumnChat(upLayout, column, new Runnable() {
                                @Override
                                public void run() {
                                    final ChatContent chatContent = ColumnChat.dialog.chatContentGetter.get();
                                    if(chatContent == null) {
                                        Alert.toast(upLayout.context, "Null content.");
                                    } else {
                                        chatContent.addFile(path);
                                        chatContent.setImageSize(path);
                                        final ArrayList<ChatContent> files = new ArrayList<ChatContent>();
                                        files.add(chatContent);
                                        ColumnChat.dialog.onSend.run(files);
                                    }
                                }
                            }, null);
                        }
                    });
                }
            });
            // Posts a new article made of the image followed by the entered text. Blank input
            // cancels; otherwise the Mix is uploaded, progress texts are shown through Progress,
            // and the returned cloud directory is submitted with the "member" tag.
            menu.addLine(R.drawable.icon_artical, R.string.articals, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(upLayout.context);
                    new Prompt(upLayout.context, upLayout.context.getString(R.string.hint_content_2), null, "", InputType.TYPE_CLASS_TEXT, false, false, new Utils.StringRunnable(){
                        @Override
                        public void run(String text) {
                            if(text == null || text.trim().length() == 0) return;
                            final Mix article = new Mix();
                            final ItemImage itemImage = new ItemImage(upLayout.user);
                            itemImage.icon = path;
                            article.add(itemImage);
                            final ItemText itemText = new ItemText(upLayout.user);
                            itemText.text = text;
                            article.add(itemText);
                            article.upload(upLayout.user, new Utils.StringRunnable() {
                                @Override
                                public void run(String cloudDir) {
                                    QuestionAdd.submit(upLayout, article, cloudDir, "member", new Runnable() {
                                        @Override
                                        public void run() {
                                            Alert.toast(upLayout.context, R.string.submit_ok);
                                        }
                                    });
                                }
                                
                            }, new Utils.StringRunnable() {
                                @Override
                                public void run(String info) {
                                    Progress.show(upLayout.context, info);
                                }
                            });
                        }
                    });
                }
            });
            // The two WX entries differ only in the boolean passed to sendImgFile: true for the
            // timeline target, false for the session target.
            menu.addLine(R.drawable.share_wx_timeline, R.string.share_wechat_timeline, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(upLayout.context);
                    WXEntryActivity.sendImgFile(upLayout.context, true, file);
                }
            });
            menu.addLine(R.drawable.share_wx_session, R.string.share_wechat_session, new Runnable() {
                @Override
                public void run() {
                    Menu.hide(upLayout.context);
                    WXEntryActivity.sendImgFile(upLayout.context, false, file);
                }
            });
            Menu.show(menu);
        } else {
            Alert.toast(upLayout.context, R.string.error_filenotfound);
        }
    }

    public static void createLayoutSnapshot(final UpLayout upLayout, final View currentLayout) {
        createLayoutSnapshot(upLayout, currentLayout, null);
    }
    /**
     * Renders the view as it is currently drawn into an ARGB_8888 bitmap of the same size. The
     * view must already be laid out with a nonzero size, because createBitmap rejects zero
     * dimensions.
     */
    public static void createLayoutSnapshot(final UpLayout upLayout,final View currentLayout, final Runnable onDismiss) {
        if(currentLayout == null) return;
        final Bitmap pageBitmap = Bitmap.createBitmap(currentLayout.getWidth(), currentLayout.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas pageCanvas = new Canvas(pageBitmap);
        currentLayout.draw(pageCanvas);
        // The millisecond timestamp gives each snapshot its own name in the user's cache
        // directory. The bitmap is recycled right after saving, since only the file is used
        // afterwards.
        final String path = Utils.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg";
        saveBitmap(pageBitmap, path);
        pageBitmap.recycle();
        ((Activity)upLayout.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ImageViewer.view(upLayout, path, onDismiss);
    }

    /**
     * Same capture as createLayoutSnapshot, but the file goes to an ImageConfirm dialog, and
     * sharing starts only through its runnable.
     */
    public static void createLayoutSnapshotAndShare(final UpLayout upLayout, final View currentLayout) {
        if(currentLayout == null) return;
        final Bitmap pageBitmap = Bitmap.createBitmap(currentLayout.getWidth(), currentLayout.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas pageCanvas = new Canvas(pageBitmap);
        currentLayout.draw(pageCanvas);
        final String path = Utils.getCacheDir(upLayout.user.id) + "/" + System.currentTimeMillis() + ".jpg";
        saveBitmap(pageBitmap, path);
        pageBitmap.recycle();
        new ImageConfirm(upLayout, path, new Runnable() {
            @Override
            public void run() {
                ImageViewer.shareImage(upLayout, path);
            }
        });
    }

    /**
     * Hosts one page at a time. mTouchView is emptied and refilled with a new ImageView on each
     * load, and the single decoded bitmap is owned here and recycled before the next one is
     * decoded.
     */
    public static class ImageLayout extends LinearLayout {

        public static final String EXTENSIONS = "jpg,jpeg,png";

        final UpLayout mUpLayout;
        final Context mContext;
        final FrameLayout mTouchView;

        ImageView mView = null;
        Bitmap mBitmap = null;

        /**
         * remoteUrl is the http(s) address of the page being loaded and is null otherwise.
         * localPath is the file finally handed to loadLocal, which sharing, saving and the info
         * dialog read.
         */
        private String remoteUrl = null;
        String localPath = null;

        final int mBounds;
        public ImageLayout(final UpLayout upLayout, final int bounds) {
            super(upLayout.getContext());
            mBounds = bounds;
            mUpLayout = upLayout;
            mContext = upLayout.getContext();
            this.setBackgroundColor(Color.BLACK);
            this.setOrientation(LinearLayout.VERTICAL);
            mTouchView = new FrameLayout(mContext);
            this.addView(mTouchView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        }

        public void load(final String url, final ImageMultiTouchListener.OnImageDragedOverThresholdListener dragListener) {
            final String check = url.toLowerCase().trim();
            if(check.startsWith("file://")) {
                remoteUrl = null;
                loadLocal(url, dragListener);
            } else if(check.startsWith("http://") || check.startsWith("https://")) {
                // Setting remoteUrl before the download starts is what lets the stale-download
                // check below discard an older page's result.
                remoteUrl = url;
                if(FileInfo.isAudio(check)) {
                    loadLocal(url, dragListener);
                } else if(FileInfo.isVideo(check)) {
                    loadLocal(url, dragListener);
                } else {
                    Network.saveCacheAndRun(mUpLayout.getContext(), url, new Utils.StringRunnable(){
                        @Override
                        public void run(final String path) {
                            ((Activity)mUpLayout.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A download that ends after another page was loaded is not shown.
                                    if(url.equals(remoteUrl)) loadLocal(path, dragListener);
                                }
                            });
                        }
                    }, mUpLayout.user.id);
                }
            } else {
                remoteUrl = null;
                loadLocal(url, dragListener);
            }
        }

        /**
         * Every step runs on the UI thread even when called from there, because it replaces child
         * views. A null url only shows a toast and leaves the current page as it was.
         */
        final void loadLocal(final String url, final ImageMultiTouchListener.OnImageDragedOverThresholdListener dragListener) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decoding can throw OutOfMemoryError, which is an Error and not an Exception,
                    // so both are caught and logged; the page then stays empty.
                    try {
                        if(url == null) {
                            Alert.toast(mContext, "Null address.");
                        } else {
                            localPath = url;
                            mTouchView.removeAllViews();
                            mView = new ImageView(mContext);
                            mView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            // The previous page's bitmap is recycled before a new one is decoded,
                            // so at most one full image is held at a time.
                            if(mBitmap != null && !mBitmap.isRecycled()) {
                                mBitmap.recycle();
                                mBitmap = null;
                            }
                            if(FileInfo.isAudio(url)) {
                                mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.file_big_audio);
                            } else if(FileInfo.isVideo(url)) {
                                mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.file_big_video);
                            } else if(url.startsWith("file://")) {
                                boolean dimensionLimited = false;
                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(url.substring(7), options);
                                if(mBounds > 0){
                                    if((options.outWidth * options.outHeight) > (mBounds * mBounds)) {
                                        dimensionLimited = true;
                                    }
                                }
                                if(dimensionLimited) {
                                    // Worked case with mBounds 1024 and a 4000x3000 file: the area
                                    // 12,000,000 exceeds 1,048,576, ratio is 4000/3000 = 1.333,
                                    // sqrt(1048576 / 1.333) is about 886.8, and times the ratio
                                    // gives bounds 1182. That is the long side of a
                                    // 1024-squared-area box with the image's aspect ratio, passed
                                    // to createBitmapByOrientation.
                                    float ratio;
                                    if(options.outWidth > options.outHeight) {
                                        ratio = (float)options.outWidth / (float)options.outHeight;
                                    } else {
                                        ratio = (float)options.outHeight / (float)options.outWidth;
                                    }
                                    final int bounds = (int)(Math.sqrt((double)mBounds * (double)mBounds / (double)ratio) * (double)ratio);
                                    mBitmap = Drawables.createBitmapByOrientation(url, bounds);
                                } else {
                                    mBitmap = Drawables.createBitmapByOrientation(url);
                                }
                            } else {
                                mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.file_big_other);
                            }
                            // A failed decode falls back to the generic file icon. If the failing
                            // file lies in this user's cache directory it is deleted.
                            if(mBitmap == null) {
                                mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.file_big_other);
                                if(url.startsWith(Utils.getCacheDir(mUpLayout.user.id))) Utils.removeFiles(url);
                            }
                            mView.setImageBitmap(mBitmap);
                            // The touch listener is built after setImageBitmap so its constructor
                            // can read the drawable's size. The swipe threshold is a third of the
                            // page width, e.g. 360 px on a 1080 px wide page.
                            final int w = mTouchView.getWidth();
                            final int h = mTouchView.getHeight();
                            mView.setOnTouchListener(new ImageMultiTouchListener(mView, w, h, w / 3, dragListener));
                            mTouchView.addView(mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                        }
                    } catch(Error e) {
                        LogList.log("ImageLayout.load", e);
                    } catch(Exception e) {
                        LogList.log("ImageLayout.load", e);
                    }
                }
            });
        }

        /**
         * Releases the current bitmap's pixels and asks for a GC; the layout shows nothing usable
         * afterwards until the next load.
         */
        public void destroy() {
            if(mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Turns one-finger drags and two-finger pinches into changes of matrix, which is applied to
     * the ImageView as an image matrix. On finger up it either animates back to the fitted
     * position or snaps the image inside the view, and reports large snaps as swipes.
     */
    public static class ImageMultiTouchListener  implements View.OnTouchListener {
        private static final int MODE_NONE = 0;
        private static final int MODE_DRAG = 1;
        private static final int MODE_SCALE = 2;

        private int mode = MODE_NONE;

        /**
         * matrix is the live transform. savedMatrix holds it as it was when the current drag or
         * pinch began, so each move recomputes from that snapshot instead of adding up small
         * steps.
         */
        final Matrix matrix = new Matrix();
        private final Matrix savedMatrix = new Matrix();
        private final PointF dragStart = new PointF();
        private final PointF scaleCenter = new PointF();
        private float scaleStart;
        /**
         * originalScale and the two translations are the fitted CENTER_INSIDE placement.
         * hasOriginal is true only when that placement was computed, and only then do restore()
         * and align() run on finger up.
         */
        private boolean hasOriginal = false;
        private float originalScale = 1;
        private float originalTranslateX = 0;
        private float originalTranslateY = 0;

        final ImageView view;
        private final int viewWidth;
        private final int viewHeight;
        private final int drawableWidth;
        private final int drawableHeight;

        /**
         * mDistanceThreshold is compared against the correction align() has to make, not against
         * the raw finger travel. A value of 0 or less, or a null listener, turns swipe reporting
         * off.
         */
        private final int mDistanceThreshold;
        private final OnImageDragedOverThresholdListener mDragedListener;

        public static abstract class OnImageDragedOverThresholdListener {
            public final static int DIRECTION_UP = 0;
            public final static int DIRECTION_DOWN = 1;
            public final static int DIRECTION_LEFT = 2;
            public final static int DIRECTION_RIGHT = 3;
            public abstract void dragedOverThreshold(int direction);
        }

        /**
         * width or height of 0 or less falls back to the view's current size. Drawables that are
         * missing or not BitmapDrawable get a zero size and no fitted placement. Any bitmap
         * drawable switches the view to MATRIX scaling so setImageMatrix takes effect.
         */
        public ImageMultiTouchListener(final ImageView view, final int width, final int height, final int distanceThreshold, final OnImageDragedOverThresholdListener dragListener) {
            this.view = view;
            this.mDistanceThreshold = distanceThreshold;
            this.mDragedListener = dragListener;
            // onTouch returns false, so the ImageView's own onTouchEvent still runs. Being
            // clickable makes it consume ACTION_DOWN, which keeps the MOVE and UP events of the
            // gesture coming to this listener.
            this.view.setClickable(true);

            viewWidth = width <= 0 ? view.getWidth() : width;
            viewHeight = height <= 0 ? view.getHeight() : height;
            final Drawable drawable = view.getDrawable();
            if(drawable == null || !(drawable instanceof BitmapDrawable)) {
                drawableWidth = 0;
                drawableHeight = 0;
            } else {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();
                final ImageView.ScaleType scaleType = view.getScaleType();
                view.setScaleType(ImageView.ScaleType.MATRIX);
                // only CENTER_INSIDE gets an initial position to restore to
                if(scaleType.equals(ImageView.ScaleType.CENTER_INSIDE)) {
                    hasOriginal = true;
                    // Fits the whole bitmap and centers it, scaling up as well as down. With a
                    // 1080x1920 view and an 800x600 bitmap, the scale is min(1.35, 3.2) = 1.35,
                    // translateX is (1080 - 1080) / 2 = 0, and translateY is (1920 - 810) / 2 =
                    // 555.
                    originalScale = Math.min((float)viewWidth / (float)drawableWidth, (float)viewHeight / (float)drawableHeight);
                    originalTranslateX = ((float)viewWidth - (float)drawableWidth * originalScale) / 2;
                    originalTranslateY = ((float)viewHeight - (float)drawableHeight * originalScale) / 2;
                    if(originalScale > 0) matrix.postScale(originalScale, originalScale, 0f, 0f);
                    matrix.postTranslate(originalTranslateX, originalTranslateY);
                    view.setImageMatrix(matrix);
                }
            }
        }

        public ImageMultiTouchListener(final ImageView view, final int distanceThreshold, final OnImageDragedOverThresholdListener dragListener) {
            this(view, -1, -1, distanceThreshold, dragListener);
        }


        /**
         * Each event rewrites the image matrix; v must be the ImageView this listener was built
         * for, since the matrix and size fields belong to that view.
         */
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if(v instanceof ImageView) {
                final ImageView view = (ImageView)v;
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // A drag always measures from the point where the first finger went down,
                        // relative to the matrix as it was then.
                        savedMatrix.set(matrix);
                        dragStart.set(event.getX(), event.getY());
                        mode = MODE_DRAG;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A pinch starts only when the two fingers are more than 10 px apart. This
                        // keeps the later newDist / scaleStart division away from tiny or zero
                        // values; closer fingers keep the previous mode.
                        scaleStart = spacing(event);
                        if(scaleStart > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(scaleCenter, event);
                            mode = MODE_SCALE;
                        }
                        break;
                    // Lifting one of two fingers ends the gesture, so the remaining finger does
                    // not drag from a stale start point until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = MODE_NONE;
                        break;
                    case MotionEvent.ACTION_UP:
                        final float[] values = new float[9];
                        matrix.getValues(values);
                        // Zoomed out below the fitted scale animates back to the fitted placement.
                        // Otherwise align() snaps edges and may report a swipe. Views without a
                        // fitted placement keep whatever transform the gesture left.
                        if(hasOriginal && values[Matrix.MSCALE_X] < originalScale) {
                            restore(); //restore to initial position
                            mode = MODE_NONE;
                        } else {
                            if(hasOriginal) align();
                            mode = MODE_NONE;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(mode == MODE_DRAG){
                            matrix.set(savedMatrix);
                            float dx = event.getX() - dragStart.x;
                            float dy = event.getY() - dragStart.y;
                            matrix.postTranslate(dx, dy);
                        } else if(mode == MODE_SCALE){
                            final float newDist = spacing(event);
                            if (newDist > 10f) {
                                matrix.set(savedMatrix);
                                // The scale factor is relative to the finger distance at pinch
                                // start and is applied about the midpoint captured then, e.g.
                                // fingers going from 200 px to 300 px apart give 1.5 times the
                                // saved matrix.
                                final float scale = newDist / scaleStart;
                                matrix.postScale(scale, scale, scaleCenter.x, scaleCenter.y);
                            }
                        }
                        break;
                    default:
                        break;
                }
                view.setImageMatrix(matrix);
            }
            return false;
        }

        /**
         * Distance between the first two pointers; only called while at least two pointers are
         * down.
         */
        private float spacing(final MotionEvent event) {
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        private void midPoint(final PointF point, final MotionEvent event) {
            final float x = event.getX(0) + event.getX(1);
            final float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        /**
         * Snap and restore animations run as 10 steps, 10 ms apart, on the UI thread's handler.
         * Both methods share animationRunnable and animationStepCount, so a new animation replaces
         * the reference the running one reposts.
         */
        final Handler animationHandler = new Handler();
        Runnable animationRunnable;
        private final int animationSteps = 10;
        private final int animationStepCycle = 10;
        int animationStepCount = 0;

        /**
         * Works each axis on its own. If the scaled image is larger than the view, a gap at the
         * near edge moves it to 0, and a gap at the far edge moves its far edge to the view's
         * edge. If it is smaller, it is centered.
         */
        public void align() {
            final float[] values = new float[9];
            matrix.getValues(values);
            float translateX = values[Matrix.MTRANS_X];
            float translateY = values[Matrix.MTRANS_Y];
            if(drawableWidth * values[Matrix.MSCALE_X] > viewWidth) {
                if(values[Matrix.MTRANS_X] > 0) {
                    translateX = 0;
                } else if(values[Matrix.MTRANS_X] + drawableWidth * values[Matrix.MSCALE_X] < viewWidth) {
                    translateX = viewWidth - drawableWidth * values[Matrix.MSCALE_X];
                }
            } else {
                // Writing c for (viewWidth - scaledWidth) / 2, the second test reduces to
                // translateX < c, so the image is recentered whenever translateX differs from c.
                if(values[Matrix.MTRANS_X] > (viewWidth - drawableWidth * values[Matrix.MSCALE_X]) / 2 ||
                values[Matrix.MTRANS_X] + drawableWidth * values[Matrix.MSCALE_X] < viewWidth - (viewWidth - drawableWidth * values[Matrix.MSCALE_X]) / 2) {
                    translateX = (viewWidth - drawableWidth * values[Matrix.MSCALE_X]) / 2;
                }
            }
            if(drawableHeight * values[Matrix.MSCALE_Y] > viewHeight) {
                if(values[Matrix.MTRANS_Y] > 0) {
                    translateY = 0;
                } else if(values[Matrix.MTRANS_Y] + drawableHeight * values[Matrix.MSCALE_Y] < viewHeight) {
                    translateY = viewHeight - drawableHeight * values[Matrix.MSCALE_Y];
                }
            } else {
                if(values[Matrix.MTRANS_Y] > (viewHeight - drawableHeight * values[Matrix.MSCALE_Y]) / 2 ||
                values[Matrix.MTRANS_Y] + drawableHeight * values[Matrix.MSCALE_Y] < viewHeight - (viewHeight - drawableHeight * values[Matrix.MSCALE_Y]) / 2) {
                    translateY = (viewHeight - drawableHeight * values[Matrix.MSCALE_Y]) / 2;
                }
            }
            // The needed correction is both reported and animated. With a fitted 1080 px wide
            // image dragged 400 px right, translateX is 400, the target is 0, and the offset of
            // -400 is below -360, so DIRECTION_LEFT fires. Horizontal and vertical reports can
            // both fire for one release.
            if(translateX != values[Matrix.MTRANS_X] || translateY != values[Matrix.MTRANS_Y]) {
                final float translateXOffset = translateX - values[Matrix.MTRANS_X];
                final float translateYOffset = translateY - values[Matrix.MTRANS_Y];
                if(mDistanceThreshold > 0 && mDragedListener != null) {
                    if(translateXOffset < -mDistanceThreshold) mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_LEFT);
                    if(translateXOffset > mDistanceThreshold) mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_RIGHT);
                    if(translateYOffset < -mDistanceThreshold) mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_UP);
                    if(translateYOffset > mDistanceThreshold) mDragedListener.dragedOverThreshold(OnImageDragedOverThresholdListener.DIRECTION_DOWN);
                }
                // The correction is split into 10 equal translations posted 10 ms apart; each tick
                // adds to the current matrix rather than setting an absolute position.
                final float stepXOffset = translateXOffset / (float)animationSteps;
                final float stepYOffset = translateYOffset / (float)animationSteps;
                animationStepCount = 0;
                animationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(animationStepCount == animationSteps) {
                            animationStepCount = 0;
                        } else {
                            animationStepCount ++;
                            try {
                                matrix.postTranslate(stepXOffset, stepYOffset);
                                view.setImageMatrix(matrix);
                                animationHandler.postDelayed(animationRunnable, animationStepCycle);
                            } catch(Exception e) {/** Ignore exception **/}
                        }
                    }
                };
                animationHandler.postDelayed(animationRunnable, animationStepCycle);
            }
        }

        /**
         * Animates scale and translation linearly from their values at release to the fitted
         * placement. Each step rebuilds the matrix from the captured start values, so after the
         * tenth step it equals the fitted placement.
         */
        public void restore() {
            final float[] values = new float[9];
            matrix.getValues(values);
            final float scaleOffset = (originalScale - values[Matrix.MSCALE_X]) / (float)animationSteps;
            final float translateXOffset = (originalTranslateX - values[Matrix.MTRANS_X]) / (float)animationSteps;
            final float translateYOffset = (originalTranslateY - values[Matrix.MTRANS_Y]) / (float)animationSteps;
            animationStepCount = 0;
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    if(animationStepCount == animationSteps) {
                        animationStepCount = 0;
                    } else {
                        animationStepCount ++;
                        try {
                            matrix.reset();
                            final float scaleNew = values[Matrix.MSCALE_X] + scaleOffset * (float)animationStepCount;
                            final float translateXNew = values[Matrix.MTRANS_X] + translateXOffset * (float)animationStepCount;
                            final float translateYNew = values[Matrix.MTRANS_Y] + translateYOffset * (float)animationStepCount;
                            matrix.postScale(scaleNew, scaleNew, 0f, 0f);
                            matrix.postTranslate(translateXNew, translateYNew);
                            view.setImageMatrix(matrix);
                            animationHandler.postDelayed(animationRunnable, animationStepCycle);
                        } catch(Exception e) {/** Ignore exception **/}
                    }
                }
            };
            animationHandler.postDelayed(animationRunnable, animationStepCycle);
        }

        /**
         * True when the image is at or below the fitted scale and no pinch is running.
         */
        public boolean isOriginal() {
            final float[] values = new float[9];
            matrix.getValues(values);
            return originalScale - values[Matrix.MSCALE_X] >= 0 && mode != MODE_SCALE;
        }
    }

    /**
     * Page indicator drawn over the image. From 2 to 12 pages it shows a row of dots with the
     * current one highlighted; above 12 it shows text like 3/20. A single page, or a current index
     * at or past total, draws nothing.
     */
    public static class SignLayout extends FrameLayout {
        private int total = 0;
        private int current = 0;

        private final int signRadius = UpLayout.scale(12f);
        private final int signPadding = UpLayout.scale(6f);
        private final Paint paint;

        public SignLayout(final Context context) {
            super(context);
            // Giving the layout a background, even a transparent one, makes Android call onDraw
            // for this otherwise non-drawing FrameLayout.
            this.setBackgroundColor(Color.TRANSPARENT);
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * postInvalidate schedules the redraw through the view's message queue, so it can be
         * called from any thread.
         */
        public void setSign(final int t, final int c) {
            total = t;
            current = c;
            this.postInvalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            if(total < 2 || current >= total) return;
            if(total <= 12) {
                // Dots sit 60 scaled units above the bottom edge; the row is centered
                // horizontally.
                int cy = this.getHeight() - UpLayout.scale(60f);
                int startX = (signRadius + signPadding * 2) * total; //total width of all signs, including their padding
                int cx = (this.getWidth() - startX) / 2;
                for(int i=0;i<total;i++) {
                    paint.setColor(i == current ? Color.WHITE : Color.GRAY);// current page in white, others in gray
                    // Each dot is a circle of diameter signRadius with signPadding on both sides.
                    // With a scaled radius of 12, padding of 6, three pages and a width of 1080,
                    // each slot is 24 wide, the row is 72 wide, and the first dot spans 510 to
                    // 522.
                    canvas.drawOval(new RectF(cx + signPadding, cy, cx + signPadding + signRadius, cy + signRadius), paint);
                    cx += signRadius + signPadding * 2;
                }
            } else {
                // The counter is 1-based, so current 0 of 20 reads 1/20. It is centered 40 scaled
                // units above the bottom.
                int cy = this.getHeight() - UpLayout.scale(40f);
                int cx = this.getWidth() / 2;
                paint.setColor(Color.LTGRAY);
                paint.setTextSize(UpLayout.scale(20f));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                canvas.drawText((current + 1) + "/" + total, cx, cy, paint);
            }
        }
    }
}
