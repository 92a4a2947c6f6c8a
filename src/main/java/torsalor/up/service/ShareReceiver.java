/*
 * Fetches a user's pending shares from the server on a background thread, then downloads, confirms
 * and stores each one. The public refresh starts a worker thread that runs _refresh. _refresh
 * requests the share list and parses every line after the first into a ChatContent. It then hands
 * each one to receive, which downloads it, reports it done to the server and saves it when the
 * server answers. Results flow back through the OnReceiveShare, error, none and finish callbacks,
 * which all run on that worker thread.
 */
package torsalor.up.service;

import android.content.Context;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.sns.ChatContent;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Log;
import torsalor.up.standard.Storage;

public class ShareReceiver {

    /**
     * On success it calls notice() on each received share. The error, none and finish callbacks
     * are empty, and the outer catch discards any exception thrown while starting the thread.
     */
    public static void refresh(final User user) {
        try {
            ShareReceiver.refresh(user, new OnReceiveShare() {
                @Override
                public final void run(ChatContent chatContent, String errorString) {
                    if (errorString == null) {
                        chatContent.notice();
                    }
                }
            }, new Storage.StringRunnable() {
                @Override
                public final void run(String rtn) {
                }
            }, new Runnable() {
                @Override
                public final void run() {
                }
            }, new Runnable() {
                @Override
                public final void run() {
                }
            });
        } catch (final Exception e) {
        }
    }

    /**
     * Runs _refresh on a new thread, so the caller returns at once and every callback fires off
     * the calling thread.
     */
    private static void refresh(final User user, final OnReceiveShare onReceiveShare, final Storage.StringRunnable errorRunnable, final Runnable noneRunnable, final Runnable finishRunnable) {
        new Thread() {
            @Override
            public void run() {
                _refresh(user, onReceiveShare, errorRunnable, noneRunnable, finishRunnable);
            }
        }.start();
    }

    private static void _refresh(final User user, final OnReceiveShare onReceiveShare, final Storage.StringRunnable errorRunnable, final Runnable noneRunnable, final Runnable finishRunnable) {
        try {
            // The word "domain" in the URL is replaced by user.domain to choose the host; the
            // query string comes from user.getUrlArgu().
            final String url = "http://domain.app.example/share/get.php".replace("domain", user.domain);
            final String result = Storage.getContent(user.context, url + "?" + user.getUrlArgu(), new Storage.OnLog() {
                @Override
                public void run(Context context, int type, String message) {
                    Log.log("ShareReceiver.refresh.getContent", type, message, user.id);
                }
            }, "UTF-8");
            // A null or whitespace-only response counts as failure and is reported with the
            // localized refresh error string.
            if (result == null || result.trim().length() == 0) {
                Log.log("_refresh", 2, user.context.getString(R.string.error_refresh), user.id);
                if (errorRunnable != null) {
                    errorRunnable.run(user.context.getString(R.string.error_refresh));
                }
            } else {
                // The reply must be exactly _NONE_, with no surrounding whitespace, to mean there
                // is nothing to receive.
                if (result.equals("_NONE_")) {
                    if (noneRunnable != null) {
                        noneRunnable.run();
                    }
                } else {
                    final String[] sharesString = result.split("\r\n");
                    if (sharesString.length > 1) {
                        // Every line is parsed before any share is received, so a parse exception
                        // reaches the catch before any done request is sent.
                        final ArrayList<ChatContent> shares = new ArrayList<ChatContent>();
                        for (int i = 1; i < sharesString.length; i++) {
                            final ChatContent chatContent = new ChatContent(user).parse(sharesString[i]);
                            shares.add(chatContent);
                        }
                        for (int i = 0; i < shares.size(); i++) {
                            receive(shares.get(i), onReceiveShare);
                        }
                        // Runs only after every share has gone through receive; an exception
                        // thrown from receive skips the remaining shares and ends in the catch
                        // below.
                        if (finishRunnable != null) {
                            finishRunnable.run();
                        }
                    } else {
                        Log.log("_refresh", 2, result, user.id);
                        if (errorRunnable != null) {
                            errorRunnable.run(result);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            if (errorRunnable != null) {
                errorRunnable.run(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Downloads the share, then tells the server it arrived, sending its id and a fresh toDate in
     * milliseconds.
     */
    private static void receive(final ChatContent chatContent, final OnReceiveShare onReceiveShare) {
        chatContent.download();
        final String doneUrl = "http://domain.app.example/share/done.php".replace("domain", chatContent.user.domain);
        // toDate is set on the object before the request, so the value sent is the same one kept
        // on the ChatContent.
        chatContent.toDate = System.currentTimeMillis();
        final String result = Storage.getContent(chatContent.user.context, doneUrl + "?shareid=" + chatContent.id + "&toDate=" + chatContent.toDate + "&" + chatContent.user.getUrlArgu(), new Storage.OnLog() {
            @Override
            public void run(Context context, int type, String message) {
                Log.log("ShareReceiver.done", type, message, chatContent.user.id);
            }
        }, "UTF-8");
        // A null reply leaves the share unsaved and reports the failure with a null ChatContent.
        if (result == null) {
            Log.log("ShareReceiver.receive", 0, "Null return when done.", chatContent.user.id);
            if (onReceiveShare != null) {
                onReceiveShare.run(null, "Null return when done.");
            }
        } else {
            // Any reply other than _OK_ still saves the share locally, but the reply text is
            // reported as an error with a null ChatContent.
            if (!result.equals("_OK_")) {
                chatContent.save();
                Log.log("ShareReceiver.receive", 0, "Error return when done:" + result, chatContent.user.id);
                if (onReceiveShare != null) {
                    onReceiveShare.run(null, result);
                }
            } else {
                // On _OK_ the share is saved and passed to the callback with a null error;
                // replyAlarm runs only after the callback returns.
                chatContent.save();
                if (onReceiveShare != null) {
                    onReceiveShare.run(chatContent, null);
                }
                chatContent.replyAlarm();
            }
        }
    }

    /**
     * Per-share result callback; on each call from receive, exactly one of chatContent and
     * errorString is non-null.
     */
    private static abstract class OnReceiveShare {
        public abstract void run(ChatContent chatContent, String errorString);
    }

}
