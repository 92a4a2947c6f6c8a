/*
 * Shows a bottom-aligned bar with an animated "surprise" image on the left and a go-top button on
 * the right, both hidden until asked for. showSurprise checks the question and answer, wraps a
 * heart animation and opens an AnswerRecommendDialog when it is tapped. The drawable overload
 * shows any animation for five seconds, and surpriseCount makes sure only the newest call's timer
 * hides it. The view changes are posted through runOnUiThread, so the context must be an Activity.
 */
package torsalor.up.standard.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.dialog.AnswerRecommendDialog;
import torsalor.up.media.DrawableHeart;

public class SurpriseCover extends LinearLayout {

    private final Context context;
    private final ImageView suprise;
    private final ResourceButton gotop;
    /**
     * Incremented by each showSurprise run; a hide timer acts only if this still equals the value
     * it captured. It is touched only inside UI-thread runnables.
     */
    private int surpriseCount;

    public SurpriseCover(final Context context) {
        super(context);
        this.context = context;
        this.suprise = new ImageView(this.context);
        // No click action is given here; showGoTop sets it with setClickRunnable each time it
        // reveals the button.
        this.gotop = new ResourceButton(this.context, new ResourceButton.ButtonResource(R.drawable.button_top, R.drawable.button_top_pressed), null);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.BOTTOM);
        this.setPadding(Noza.scale(40), 0, Noza.scale(40), Noza.scale(40));
        this.addView(this.suprise, Noza.scale(72), Noza.scale(72));
        this.addView(new Blank(this.context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
        this.addView(this.gotop, Noza.scale(52), Noza.scale(52));
        // Both children start GONE, so the bar takes no visible room until a show method runs.
        this.suprise.setVisibility(View.GONE);
        this.gotop.setVisibility(View.GONE);
    }

    /**
     * Returns without showing anything if the question lacks id or body, or the answer lacks id or
     * qid.
     */
    public void showSurprise(final NozaLayout upLayout, final Question question, final Answer answer) {
        if (question == null || question.id == null || question.body == null) {
            return;
        }
        if (answer == null || answer.id == null || answer.qid == null) {
            return;
        }
        // The heart animation is passed as the AnimationDrawable; tapping it opens the recommend
        // dialog on upLayout for this question and answer.
        final DrawableHeart drawableHeart = new DrawableHeart(context);
        this.showSurprise(drawableHeart, new Runnable() {
            public void run() {
                new AnswerRecommendDialog(upLayout, question, answer);
            }
        });
    }

    /**
     * The Activity cast runs on the caller's thread, outside the try, so a non-Activity context
     * throws here rather than being swallowed.
     */
    public void showSurprise(final AnimationDrawable drawable, final Runnable onClick) {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Example: call A at 0 s sets the count to 1 and call B at 2 s sets it to 2;
                    // A's timer at 5 s sees 1 ≠ 2 and returns, and B's timer at 7 s hides the
                    // image.
                    final int shown = ++surpriseCount;
                    suprise.setImageDrawable(drawable);
                    suprise.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap clears and hides the image before running onClick; onClick may
                            // be null.
                            suprise.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                            suprise.setVisibility(View.GONE);
                            if (onClick != null) {
                                onClick.run();
                            }
                        }

                    });
                    suprise.setVisibility(View.VISIBLE);
                    // Created inside the UI-thread runnable, so both delayed tasks run on the main
                    // looper.
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawable.start();
                        }
                    }, 100);
                    // Hide the surprise again after five seconds
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Nothing cancels this timer, not even a click. If showSurprise is
                            // called again within five seconds, only the newest call's timer
                            // hides the surprise.
                            if (shown != surpriseCount) {
                                return;
                            }
                            suprise.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                            suprise.setVisibility(View.GONE);
                        }
                    }, 5000);
                } catch (Error e) {
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Visibility is read on the caller's thread; if the button is already visible, the new
     * resource and runnable are ignored until hideGoTop runs.
     */
    public void showGoTop(final ResourceButton.ButtonResource res, final Runnable runnable) {
        if (this.gotop.getVisibility() != View.VISIBLE) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        gotop.setButtonResource(res);
                        gotop.setClickRunnable(runnable);
                        gotop.setVisibility(View.VISIBLE);
                    } catch (Error e) {
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Does nothing if the button is already GONE.
     */
    public void hideGoTop() {
        if (this.gotop.getVisibility() != View.GONE) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        gotop.setVisibility(View.GONE);
                    } catch (Error e) {
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

}
