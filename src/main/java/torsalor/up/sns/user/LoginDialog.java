/*
 * Shows a full-screen login image and registers the user through upLayout.user.register. On
 * failure, an alert shows the error and closing it finishes the activity. On success, onFinish
 * runs and, 2000 ms later, dismissDialog picks the next step. A user with sex >= 0 gets a refresh,
 * an answered-questions check and then either QuestionPager or a fade-out plus a cover check; any
 * other user gets the sex selector. The dialog cannot be cancelled, so one of these paths must end
 * in dismiss().
 */
package torsalor.up.sns.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.noza.question.dialog.QuestionPager;
import torsalor.up.sns.PhotoListDialog;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;

public class LoginDialog extends Dialog {

    final NozaLayout upLayout;
    /**
     * Also the target of the fade-out animation in animationDismiss.
     */
    ImageView image;

    public LoginDialog(final NozaLayout upLayout, final Runnable onFinish) {
        super(upLayout.context, android.R.style.Theme_Panel);
        this.upLayout = upLayout;
        image = new ImageView(upLayout.context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.login);

        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Together with the key listener below, the user cannot leave the splash before
        // registration resolves; returning true consumes back and search.
        setCancelable(false);
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
        setContentView(image);

        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Asks the VM for a collection once the splash image is gone.
                System.gc();
            }
        });

        // Attributes are applied after show(), stretching the window to fill the screen.
        show();
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation;
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
        attr.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);

        upLayout.user.register(new Runnable() {
            public void run() {
                // onFinish runs right away; the splash stays visible for another 2000 ms before
                // dismissDialog.
                onFinish.run();
                // new Handler() binds to the calling thread's Looper, so this callback must arrive
                // on a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                    }
                }, 2000);
            }
        }, new Storage.StringRunnable() {
            public void run(String error) {
                // The alert's Runnable closes the whole activity, so a failed registration ends
                // the screen.
                Alert.alert(upLayout.context, error, new Runnable() {
                    public void run() {
                        ((Activity) upLayout.context).finish();
                    }
                });
            }
        });
    }

    /**
     * currentVersion stays 0 if the package lookup fails.
     */
    private void dismissDialog() {
        int currentVersion = 0;
        try {
            currentVersion = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(),
                    0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (upLayout.user.sex >= 0) {
            upLayout.refreshOnLogin();
            // Raises hintShownVersion only upward: stored 10 and current 12 saves 12, while stored
            // 12 and current 12 skips the save.
            if (currentVersion > upLayout.user.hintShownVersion) {
                upLayout.user.hintShownVersion = currentVersion;
                upLayout.user.save();
            }

            // The first callback only fades out; the second inspects the reply text.
            upLayout.getResult("http://a.app.example/answered_check.php?" + upLayout.user.getUrlArgu(), new Storage.StringRunnable() {
                public void run(String input) {
                    animationDismiss();
                }
            }, new Storage.StringRunnable() {
                public void run(String rtn) {
                    // A reply of "false" (any case) opens QuestionPager and dismisses at once
                    // without fading; any other reply fades out and checks the cover.
                    if ("false".equalsIgnoreCase(rtn)) {
                        try {
                            new QuestionPager(upLayout);
                        } catch (Error err) {

                        } catch (Exception ex) {
                        }
                        dismiss();
                    } else {
                        animationDismiss();
                        checkCover();
                    }
                }
            });
        } else {
            // Stores the version without comparing, then closes the splash before the sex selector
            // opens.
            upLayout.user.hintShownVersion = currentVersion;
            upLayout.user.save();
            dismiss();
            askSex();
        }
    }

    /**
     * Fetches the cover for this user id; a reply of "none" opens PhotoListDialog, and other
     * replies are ignored.
     */
    private void checkCover() {
        final String url = "http://photo.app.example/getCover.php?" +
                upLayout.user.getUrlArgu() + "&userid=" + upLayout.user.id;
        upLayout.getResult(url, new Storage.StringRunnable() {
            public void run(String input) {
                //Do nothing
            }
        }, new Storage.StringRunnable() {
            public void run(String input) {
                if ("none".equalsIgnoreCase(input)) {
                    PhotoListDialog.open(upLayout, null);
                }
            }
        });
    }

    /**
     * Fades the image from 1 to 0 over 500 ms and dismisses in onAnimationEnd; if starting the
     * animation throws, it dismisses directly.
     */
    private void animationDismiss() {
        try {
            final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }
            });
            image.startAnimation(animation);
        } catch (Error err) {
            dismiss();
        } catch (Exception ex) {
            dismiss();
        }
    }

    /**
     * Applies the chosen sex before syncing; on sync failure the previous value is restored and
     * saved, and the message is shown as a toast.
     */
    private void askSex() {
        new SexSelector(upLayout, false, new Storage.IntRunnable() {
            public void run(final int sex) {
                final int original = upLayout.user.sex;
                upLayout.user.sex = sex;
                Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
                upLayout.user.sync(new Runnable() {
                    public void run() {
                        Progress.hide(upLayout.context);
                        upLayout.user.save();
                        ((Activity) upLayout.context).runOnUiThread(new Runnable() {
                            public void run() {
                                upLayout.refreshOnLogin();
                                new QuestionPager(upLayout);
                            }
                        });
                    }
                }, new Storage.StringRunnable() {
                    public void run(String rtn) {
                        Progress.hide(upLayout.context);
                        upLayout.user.sex = original;
                        upLayout.user.save();
                        Alert.toast(upLayout.context, rtn);
                    }
                });
            }
        });
    }
}
