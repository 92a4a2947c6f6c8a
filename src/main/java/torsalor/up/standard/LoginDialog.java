/*
 * Runs the login splash: a full-screen image that cannot be backed out of while the user
 * registers, after which the user is routed onward. The constructor shows the dialog and calls
 * user.register. Success runs onFinish and, two seconds later, dismissDialog; each failure shows
 * an alert and then finishes the activity. dismissDialog branches on whether a sex is stored: if
 * so it records the version, queries the server and either opens QuestionPager or fades out and
 * runs checkCover; if not it dismisses and runs askSex, which syncs the choice before opening
 * QuestionPager. All paths share upLayout and its user object.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import torsalor.noza.question.dialog.QuestionPager;
import torsalor.up.sns.user.MyPhotos;
import torsalor.up.sns.user.MySex;

public class LoginDialog extends Dialog {
    
    final NozaLayout upLayout;
    /**
     * Kept so animationDismiss can fade the splash image.
     */
    ImageView image;
    
    public LoginDialog(final NozaLayout upLayout, final Runnable onFinish) {
        super(upLayout.context, android.R.style.Theme_Panel);
        this.upLayout = upLayout;
        
        image = new ImageView(upLayout.context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.drawable.login);
        
        Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        // Swallow back and search keys while logging in
        this.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes these two keys; every other key keeps its default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) return true;
                return false;
            }
        });
        this.setContentView(image);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Requests a garbage collection once the full-screen image is gone.
                System.gc();
            }
        });
        this.show();
        
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attr.windowAnimations = android.R.style.Animation;
        attr.gravity = Gravity.CENTER;
        // Fills the whole screen, unlike the content-sized help and menu dialogs.
        attr.width = WindowManager.LayoutParams.FILL_PARENT;
        attr.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(attr);
        
        upLayout.user.register(new Runnable() {
            public void run() {
                onFinish.run();
                // Keeps the splash up for 2000 ms after onFinish before routing on.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismissDialog();
                    }
                }, 2000);
            }
        }, new Storage.StringRunnable() {
            public void run(String error) {
                // A null error gets a generic refresh alert; every failure branch finishes the
                // activity once the alert's runnable runs.
                if (error == null) {
                    Alert.alert(upLayout.context, R.string.error_refresh, new Runnable() {
                        public void run() {
                            ((Activity) upLayout.context).finish();
                        }
                    });
                } else if (upLayout.isWebLogonPage(error)) {
                    Alert.alert(upLayout.context, R.string.hint_web_register, new Runnable() {
                        public void run() {
                            Intent i = new Intent();
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setAction(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://www.app.example"));
                            upLayout.context.startActivity(i);
                            // The activity finishes 1000 ms after the browser intent is sent.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    ((Activity) upLayout.context).finish();
                                }
                            }, 1000);
                        }
                    });
                } else {
                    Alert.alert(upLayout.context, error, new Runnable() {
                        public void run() {
                            ((Activity) upLayout.context).finish();
                        }
                    });
                }
            }
        });
    }
    
    private void dismissDialog() {
        // Stays 0 if the package lookup fails; the check below then raises hintShownVersion only
        // if the stored value is negative.
        int currentVersion = 0;
        try {
            currentVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        // A negative sex means the user has not chosen one yet
        if (upLayout.user.sex >= 0) {
            upLayout.refreshOnLogin();
            // Only a newer build updates and saves the stored version, e.g. code 12 over a stored
            // 11; an equal or older code leaves it untouched.
            if (currentVersion > upLayout.user.hintShownVersion) {
                upLayout.user.hintShownVersion = currentVersion;
                upLayout.user.save();
            }
            // The first callback only fades the splash out; the second gets the response text,
            // where "false" (any case) sends the user to QuestionPager and anything else fades out
            // and checks the cover photo.
            upLayout.getResult("http://a.app.example/answered_check.php?" + upLayout.user.getUrlArgu(), new Storage.StringRunnable() {
                public void run(String input) {
                    animationDismiss();
                }
            }, new Storage.StringRunnable() {
                public void run(String rtn) {
                    if ("false".equalsIgnoreCase(rtn)) {
                        try {
                            new QuestionPager(upLayout);
                        } catch (Error e) {} catch (Exception e) {}
                        // Dismisses without the fade, so the pager replaces the splash at once.
                        dismiss();
                    } else {
                        animationDismiss();
                        checkCover();
                    }
                }
            });
        } else {
            // A user without a sex stores the current version unconditionally before the picker
            // opens.
            upLayout.user.hintShownVersion = currentVersion;
            upLayout.user.save();
            dismiss();
            askSex();
        }
    }
    
    private void checkCover() {
        // Only a response of "none" (any case) opens MyPhotos; the first callback and every other
        // response do nothing.
        upLayout.getResult("http://photo.app.example/getCover.php?" + upLayout.user.getUrlArgu() + "&userid=" + upLayout.user.id, new Storage.StringRunnable() {
            public void run(String input) {}
        }, new Storage.StringRunnable() {
            public void run(String input) {
                if ("none".equalsIgnoreCase(input)) {
                    MyPhotos.open(upLayout, null);
                }
            }
        });
    }
    
    /**
     * Fades the image from opaque to clear over 500 ms and dismisses when the animation ends; if
     * starting the animation throws, it dismisses at once so the splash does not stay up.
     */
    private void animationDismiss() {
        try {
            AlphaAnimation a = new AlphaAnimation(1, 0);
            a.setDuration(500);
            a.setRepeatCount(0);
            a.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }
                
                public void onAnimationRepeat(Animation animation) {}
                
                public void onAnimationStart(Animation animation) {}
            });
            image.startAnimation(a);
        } catch (Error e) {
            dismiss();
        } catch (Exception e) {
            dismiss();
        }
    }
    
    private void askSex() {
        new MySex(upLayout, false, new Storage.IntRunnable() {
            public void run(int sex) {
                // Remembered so a failed sync can put the old value back.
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
                        // Restores and saves the previous sex and shows the returned message; the
                        // picker is not reopened.
                        upLayout.user.sex = original;
                        upLayout.user.save();
                        Alert.toast(upLayout.context, rtn);
                    }
                });
            }
        });
    }
    
}
