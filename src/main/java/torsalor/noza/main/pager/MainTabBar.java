/*
 * Draws a four-tab bar that controls the six-page main pager, with a gap in the middle of the row
 * between the second and third tabs. The first tab stands for pager pages 0 to 2, and the other
 * tabs for pages 3, 4 and 5. Taps are passed out through the callback as pager indices, and the
 * first tab returns to the last question page viewed. The pager reports scrolling through
 * onPageScrolled and selection through selectTab. Both update a shared tab position and offset
 * that onDraw turns into a sliding highlight rectangle behind the tabs. MainTab holds each tab's
 * icon, label, unread sign and touch handling.
 */
package torsalor.noza.main.pager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.SignImageView;

public class MainTabBar extends LinearLayout {

    public static final int height = Noza.scale(72);
    private final NozaLayout upLayout;
    private final Context context;
    /**
     * The empty centre gap is split in half between the discover and chat tabs.
     */
    private final int blankWidth;
    private final int width;

    private final Paint mPaint;

    public MainTabBar(final NozaLayout upLayout, final Storage.IntRunnable onSetIndex) {
        super(upLayout.context);
        this.upLayout = upLayout;
        this.context = upLayout.context;
        this.blankWidth = (MainButton.radius * 2);
        // With a 720 px screen and a 120 px gap, each tab is 150 px, so four tabs plus the gap
        // fill the row.
        this.width = (Noza.screenWidth - this.blankWidth) / 4;

        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mPaint.setColor(Skin.TITLE_BG_PRESSED);
        this.mPaint.setStyle(Paint.Style.FILL);

        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(Skin.TITLE_BG);
        this.setGravity(Gravity.CENTER_VERTICAL);

        final MainTab question = new MainTab(context, R.string.app_name, R.drawable.question, R.drawable.question__, new Runnable() {
            @Override
            public void run() {
                // Goes back to the question page last seen instead of always page 0.
                onSetIndex.run(currentQuestions);
            }
        }, true, true);

        final MainTab discover = new MainTab(context, R.string.discover, R.drawable.discover, R.drawable.discover__, new Runnable() {
            @Override
            public void run() {
                // Stores the current question page before leaving it, so the question tab can
                // return to it later.
                remember();
                onSetIndex.run(3);
            }
        }, true, false);

        final MainTab chat = new MainTab(context, R.string.chat, R.drawable.chat, R.drawable.chat__, new Runnable() {
            @Override
            public void run() {
                remember();
                onSetIndex.run(4);
            }
        }, true, false);

        final MainTab me = new MainTab(context, R.string.me, R.drawable.me, R.drawable.me__, new Runnable() {
            @Override
            public void run() {
                remember();
                onSetIndex.run(5);
            }
        }, true, false);

        // The padding keeps the icons of these two tabs out of the gap. Each of these tabs is half
        // a gap wider than the others.
        discover.setPadding(0, 0, this.blankWidth / 2, 0);
        chat.setPadding(this.blankWidth / 2, 0, 0, 0);

        // Using the example sizes, the tabs span 0–150, 150–360, 360–570 and 570–720.
        this.addView(question, this.width, height);
        this.addView(discover, this.width + this.blankWidth / 2, height);
        this.addView(chat, this.width + this.blankWidth / 2, height);
        this.addView(me, this.width, height);
    }

    // Last selected question page, restored when the question tab is clicked
    private int currentQuestions = 0;

    /**
     * currentSelected is a pager index, so only values 0 to 2 count as question pages.
     */
    private void remember() {
        if (currentSelected <= 2) {
            currentQuestions = currentSelected;
        }
    }

    /**
     * mCurrentPage is the tab index 0 to 3 under the highlight. mPositionOffset is the fraction of
     * the way toward the next tab.
     */
    float mPositionOffset = 0;
    int mCurrentPage = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = 0;
        float right = 0;
        if (mCurrentPage == 0) {
            // Slides from the question tab toward the discover tab's content, which starts at
            // width.
            left = width * mPositionOffset;
            right = left + this.width;
        } else if (mCurrentPage == 1) {
            if (mPositionOffset > 0) {
                // Moving right from discover to chat must also cross the gap. At offset 0.5 this
                // gives left = 150 + 270 × 0.5 = 285, and at 1 it gives 420, where chat's content
                // begins.
                left = width + (width + this.blankWidth) * mPositionOffset;
            } else {
                left = width + (width) * mPositionOffset;
            }
            right = left + this.width;
        } else if (mCurrentPage == 2) {
            if (mPositionOffset > 0) {
                // The right edge is anchored to the end of chat's content at getWidth() - width,
                // 570 in the example, and slides toward the me tab.
                right = (this.getWidth() - width) + width * mPositionOffset;
            } else {
                right = (this.getWidth() - width) + (width + this.blankWidth) * mPositionOffset;
            }
            left = right - this.width;
        } else if (mCurrentPage == 3) {
            // On the last tab the highlight's right edge sits at the bar's right end.
            right = (this.getWidth()) + width * mPositionOffset;
            left = right - this.width;
        } else {
            // An out-of-range tab index resets the state, and the rectangle is skipped for this
            // pass.
            this.setCurrentItem(3);
            return;
        }
        // The highlight always spans the bar's full height.
        Rect rect = new Rect((int) left, 0, (int) right, this.getHeight());
        canvas.drawRect(rect, mPaint);
    }

    /**
     * Turns a pager scroll into highlight movement. For positions 0 and 1 both neighbouring pages
     * belong to the question tab, so the highlight stays still.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position <= 1) {
            return;
        }
        int currentPage = 0;
        if (position == 2) {
            // A positive offset on page 2 means dragging from the last question page toward
            // discover, which is drawn as tab 0 moving right.
            if (positionOffset > 0) {
                currentPage = 0;
            } else {
                return;
            }
        } else if (position == 3) {
            currentPage = 1;
        } else if (position == 4) {
            currentPage = 2;
        } else {
            currentPage = 3;
        }
        mCurrentPage = currentPage;
        mPositionOffset = positionOffset;
        postInvalidate();
    }

    /**
     * Takes a pager index, not a tab index, and updates the highlight tab, the current selection
     * and the remembered question page together.
     */
    private void setCurrentItem(int index) {
        if (index == 0 || index == 1 || index == 2) {
            mCurrentPage = 0;
        } else if (index == 3) {
            mCurrentPage = 1;
        } else if (index == 4) {
            mCurrentPage = 2;
        } else {
            mCurrentPage = 3;
        }
        currentSelected = index;
        if (index <= 2) {
            currentQuestions = index;
        }
        postInvalidate();
    }

    int currentSelected = 0;

    public void refreshSign() {
        // Only tab 2, chat, carries an unread sign: a system notice, unread messages or a pending
        // request turns it on.
        this.signTab(2, upLayout.user.signSystemNotice || upLayout.user.hasUnRead() || upLayout.hasUnAcceptRequest());
    }

    /**
     * Highlights the tab's icon and text at once, while the highlight rectangle jumps to the new
     * tab only after the delayed step.
     */
    public void selectTab(final int rawIndex) {
        final int index;
        if (rawIndex == 0 || rawIndex == 1 || rawIndex == 2) {
            index = 0;
        } else if (rawIndex == 3) {
            index = 1;
        } else if (rawIndex == 4) {
            index = 2;
        } else {
            index = 3;
        }
        exexSelectTab(index);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mPositionOffset = 0;
                setCurrentItem(rawIndex);
            }
        }, 150);
    }

    /**
     * index here is a tab index 0 to 3, matching the child order added in the constructor.
     */
    private void exexSelectTab(int index) {
        try {
            for (int i = 0; i < this.getChildCount(); i++) {
                final MainTab view = (MainTab) this.getChildAt(i);
                if (i == index) {
                    view.select();
                    view.setSelected(true);
                } else {
                    view.normal();
                    view.setSelected(false);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private void signTab(final int index, final boolean sign) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < MainTabBar.this.getChildCount(); i++) {
                        final MainTab view = (MainTab) MainTabBar.this.getChildAt(i);
                        if (i == index) {
                            if (sign) {
                                view.setSign();
                            } else {
                                view.clearSign();
                            }
                        }
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    /**
     * One tab: an icon that can show a sign, with a label under it. The tab switches between a
     * highlighted and a normal look.
     */
    public static class MainTab extends LinearLayout {

        /**
         * icon1 is shown while pressed or selected, icon2 in the normal state.
         */
        private final int icon1;
        private final int icon2;
        private final SignImageView tab;
        public final CnTextView text;

        public MainTab(Context context, int textResId, int icon1, int icon2, final Runnable onClick, final boolean selectable, boolean selected) {
            super(context);
            this.icon1 = icon1;
            this.icon2 = icon2;

            this.setOrientation(LinearLayout.VERTICAL);
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setGravity(Gravity.CENTER);

            tab = new SignImageView(context);
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setPadding(0, Noza.scale(8), 0, 0);
            tab.setImageResource(icon2);

            text = new CnTextView(context);
            text.setTextSize(12);
            text.setTextColor(Skin.TITLE_COLOR_DARK);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine();
            text.setText(textResId);

            this.addView(tab, new LayoutParams(Noza.scale(68), Noza.scale(40)));
            this.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Being clickable lets the view's own touch handling take the down event. Later move
            // and up events still reach this listener even though it returns false.
            this.setClickable(true);
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (selectable && view.isSelected()) {
                        // 如果是已经选中的tab，不作反应
                        return true;
                    }
                    int action = event.getAction();
                    float x = event.getX();
                    float y = event.getY();
                    if (action == MotionEvent.ACTION_DOWN) {
                        MainTab.this.press();
                    } else if (action == MotionEvent.ACTION_UP) {
                        // A release counts as a tap only when it lands strictly inside the tab's
                        // bounds.
                        if (x > 0 && x < view.getWidth() && y > 0 && y < view.getHeight()) {
                            if (selectable) {
                                // The parent is assumed to contain only MainTab children, and all
                                // of them are cleared before this one is selected.
                                LinearLayout upTab = (LinearLayout) view.getParent();
                                for (int i = 0; i < upTab.getChildCount(); i++) {
                                    MainTab tab = (MainTab) upTab.getChildAt(i);
                                    tab.normal();
                                    tab.setSelected(false);
                                }
                                setSelected(true);
                                select();
                            } else {
                                // Tabs that can't be selected drop back to the normal look once
                                // released.
                                normal();
                            }
                            // No sound plays without a callback.
                            if (onClick != null) {
                                playSoundEffect(SoundEffectConstants.CLICK);
                                onClick.run();
                            }
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()) {
                            normal();
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        normal();
                    }
                    return false;
                }
            });

            // Applies the highlighted look after the normal icon was set above, for the tab that
            // starts out selected.
            if (selected) {
                select();
            }
        }

        public void setSign() {
            tab.setSign(R.drawable.sign_new);
        }

        public void setSign(int signDrawable) {
            tab.setSign(signDrawable);
        }

        public void clearSign() {
            tab.clearSign();
        }

        public void normal() {
            tab.setImageResource(this.icon2);
            text.setTextColor(Skin.TITLE_COLOR_DARK);
        }

        public void press() {
            tab.setImageResource(this.icon1);
            text.setTextColor(Skin.TITLE_COLOR);
        }

        public void select() {
            // select uses the same look as press; only setSelected tells the two apart.
            tab.setImageResource(this.icon1);
            text.setTextColor(Skin.TITLE_COLOR);
        }

    }

}
