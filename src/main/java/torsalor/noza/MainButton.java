/*
 * Draws a round button that switches between a collapsed state and an expanded state with a
 * fan-shaped image above it, and turns touches into actions. One status field drives both drawing
 * and touch handling. A tap on the inner circle starts an animation: onDraw posts a runnable every
 * 10 ms, which moves openAngle by 5 degrees and invalidates, until the angle reaches 45 or 0 and
 * the status settles. The center, left and right regions respond only in STATUS_NORMAL_CLOSE, and
 * close() lets callers start the collapse from outside.
 */
package torsalor.noza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import torsalor.noza.question.dialog.QuestionAddDialog;
import torsalor.noza.question.dialog.QuestionAddMixDialog;
import torsalor.up.browser.Navigation;

public class MainButton extends View {

    /**
     * Every size below derives from these three values: the view is 6 radii wide and 4 radii plus
     * padding tall.
     */
    static final int offset = Noza.scale(16);
    static final int radius = Noza.scale(40);
    static final int padding = Noza.scale(30);
    public static final int WIDTH = radius * 6;
    public static final int HEIGHT = radius * 4 + padding;

    private final Bitmap add;
    private final Bitmap func;
    private final Rect addRect;
    private final Rect funcRect;

    /**
     * The _OPEN pair is the collapsed button, with openAngle 0 and no fan. The _CLOSE pair is the
     * expanded one at 45 degrees. PRESSED marks a finger down on the inner circle, and ANIMATE
     * marks a transition in progress.
     */
    final static int STATUS_NORMAL_OPEN = 0;
    final static int STATUS_PRESSED_OPEN = 1;
    final static int STATUS_NORMAL_CLOSE = 2;
    final static int STATUS_PRESSED_CLOSE = 3;
    final static int STATUS_ANIMATE_OPEN = 4;
    final static int STATUS_ANIMATE_CLOSE = 5;
    private int status = 0;

    /**
     * Rotation of the add icon in degrees, 0 when collapsed and 45 when expanded; drawArc also
     * sizes the fan image from it.
     */
    private float openAngle = 0.0f;
    private final Handler handler;
    /**
     * Each run moves 5 degrees, so a full transition takes 9 steps, each queued by onDraw 10 ms
     * after the previous frame.
     */
    private final Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            openAngle = openAngle + 5;
            invalidate();
        }
    };
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            openAngle = openAngle - 5;
            invalidate();
        }
    };

    /**
     * Set on ACTION_DOWN inside the matching region and cleared when the finger leaves it, so
     * ACTION_UP fires an action only if the press began in that region.
     */
    private boolean centerPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;

    public MainButton(NozaLayout upLayout) {
        super(upLayout.context);

        this.upLayout = upLayout;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        add = BitmapFactory.decodeResource(upLayout.getResources(),
                R.drawable.main_add);
        func = BitmapFactory.decodeResource(upLayout.getResources(),
                R.drawable.main_func);
        addRect = new Rect(0, 0, add.getWidth(), add.getHeight());
        funcRect = new Rect(0, 0, func.getWidth(), func.getHeight());

        // Handler() binds to the looper of the thread running this constructor, and the animation
        // runnables run there.
        handler = new Handler();
        centerX = MainButton.WIDTH / 2;
        // The circle center sits 3 radii from the top, which leaves 2 radii above the inner circle
        // for the fan and one below it plus padding.
        centerY = MainButton.radius * 3;
        rectInner = new RectF(centerX - MainButton.radius, centerY
                - MainButton.radius, centerX + MainButton.radius, centerY
                + MainButton.radius);
        // rectCenter is the band above the inner circle, and rectLeft and rectRight are the
        // columns on either side. They overlap near the top corners, where onTouchEvent checks
        // center first.
        rectCenter = new RectF(MainButton.offset / 2 + MainButton.radius / 2,
                MainButton.offset / 2, MainButton.WIDTH - MainButton.offset / 2
                        - MainButton.radius / 2, centerY - MainButton.radius);
        rectLeft = new RectF(MainButton.offset / 2, MainButton.offset / 2
                + MainButton.radius / 2, centerX - MainButton.radius,
                MainButton.HEIGHT);
        rectRight = new RectF(centerX + MainButton.radius, MainButton.offset
                / 2 + MainButton.radius / 2, MainButton.WIDTH
                - MainButton.offset / 2, MainButton.HEIGHT);
    }

    /**
     * Starts the collapse only from the settled expanded state and returns true. In any other
     * status, including pressed or mid-animation, it does nothing and returns false.
     */
    public boolean close() {
        if (status == STATUS_NORMAL_CLOSE) {
            openAngle = 45.0f;
            status = STATUS_ANIMATE_CLOSE;
            invalidate();

            return true;
        } else
            return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamping keeps the angle within 0..45 if a tick overshoots. At the end the status
        // settles, and invalidate redraws once more through the steady-state branch.
        if (status == STATUS_ANIMATE_OPEN) {
            if (openAngle < 0.0f)
                openAngle = 0.0f;
            if (openAngle >= 45.0f) {
                openAngle = 45.0f;
                drawArc(canvas);
                drawAdd(canvas);
                status = STATUS_NORMAL_CLOSE;
                invalidate();
            } else {
                drawArc(canvas);
                drawAdd(canvas);
                // Schedules the next step; the runnable's invalidate returns control here, looping
                // until the angle reaches 45.
                handler.postDelayed(openRunnable, 10);
            }
        } else if (status == STATUS_ANIMATE_CLOSE) {
            if (openAngle > 45.0f)
                openAngle = 45.0f;
            if (openAngle <= 0.0f) {
                openAngle = 0.0f;
                drawArc(canvas);
                drawAdd(canvas);
                status = STATUS_NORMAL_OPEN;
                invalidate();
            } else {
                drawArc(canvas);
                drawAdd(canvas);
                handler.postDelayed(closeRunnable, 10);
            }
        } else if (status == STATUS_NORMAL_OPEN || status == STATUS_PRESSED_OPEN) {
            openAngle = 0.0f;
            drawAdd(canvas);
        } else if (status == STATUS_NORMAL_CLOSE || status == STATUS_PRESSED_CLOSE) {
            openAngle = 45.0f;
            drawArc(canvas);
            drawAdd(canvas);
        }
    }

    private final int centerX;
    private final int centerY;

    private void drawAdd(final Canvas canvas) {
        canvas.save();
        final Matrix matrix = new Matrix();
        // Rotating about the circle center turns the add icon by openAngle, ending at 45 degrees
        // when expanded.
        matrix.postRotate(openAngle, centerX, centerY);
        canvas.concat(matrix);

        canvas.drawBitmap(add, addRect, rectInner, paint);

        canvas.restore();
    }

    private void drawArc(Canvas canvas) {
        // Fan width grows linearly from -offset at 0 degrees to WIDTH - offset at 45. It is drawn
        // only once wider than the inner circle: with radius 40 and offset 16, w = 240*a/45 - 16
        // must exceed 80, so it first appears at 20 degrees.
        final float w = MainButton.WIDTH * openAngle / 45.0f
                - MainButton.offset;
        if (w <= rectInner.width()) {
            return;
        }
        // The height keeps the fan bitmap's aspect ratio. The box is centered horizontally on
        // centerX, with its top w/2 above centerY.
        float h = funcRect.height() * w / funcRect.width();
        final RectF dst = new RectF(centerX - w / 2, centerY - w / 2, centerX
                + w / 2, centerY - w / 2 + h);
        canvas.drawBitmap(func, funcRect, dst, paint);
    }

    private final RectF rectInner;
    private final RectF rectCenter;
    private final RectF rectLeft;
    private final RectF rectRight;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        // Drags are checked first. Leaving the inner circle while pressed cancels back to the
        // normal state, and leaving another region clears its flag, so release then does nothing.
        if ((action == MotionEvent.ACTION_MOVE)
                && ((status == STATUS_PRESSED_OPEN) || (status == STATUS_PRESSED_CLOSE))
                && (!rectInner.contains(x, y))) {
            if (status == STATUS_PRESSED_OPEN) {
                status = STATUS_NORMAL_OPEN;
                invalidate();
            } else if (status == STATUS_PRESSED_CLOSE) {
                status = STATUS_NORMAL_CLOSE;
                invalidate();
            }
        } else if ((action == MotionEvent.ACTION_MOVE) && centerPressed
                && (!rectCenter.contains(x, y))) {
            centerPressed = false;
        } else if ((action == MotionEvent.ACTION_MOVE) && leftPressed
                && (!rectLeft.contains(x, y))) {
            leftPressed = false;
        } else if ((action == MotionEvent.ACTION_MOVE) && rightPressed
                && (!rectRight.contains(x, y))) {
            rightPressed = false;
        } else if (rectInner.contains(x, y)) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (status == STATUS_NORMAL_OPEN) {
                    status = STATUS_PRESSED_OPEN;
                    invalidate();
                } else if (status == STATUS_NORMAL_CLOSE) {
                    status = STATUS_PRESSED_CLOSE;
                    invalidate();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                this.playSoundEffect(SoundEffectConstants.CLICK);
                if (status == STATUS_PRESSED_OPEN) {
                    openAngle = 0.0f;
                    status = STATUS_ANIMATE_OPEN;
                    invalidate();
                } else if (status == STATUS_PRESSED_CLOSE) {
                    openAngle = 45.0f;
                    status = STATUS_ANIMATE_CLOSE;
                    invalidate();
                }
            }
        } else if (rectCenter.contains(x, y) && (status == STATUS_NORMAL_CLOSE)) {
            if (action == MotionEvent.ACTION_DOWN) {
                centerPressed = true;
            } else if ((action == MotionEvent.ACTION_UP) && centerPressed) {
                this.playSoundEffect(SoundEffectConstants.CLICK);
                centerPressed = false;
                new QuestionAddDialog(upLayout);
            }
        } else if (rectLeft.contains(x, y) && (status == STATUS_NORMAL_CLOSE)) {
            if (action == MotionEvent.ACTION_DOWN) {
                leftPressed = true;
            } else if ((action == MotionEvent.ACTION_UP) && leftPressed) {
                this.playSoundEffect(SoundEffectConstants.CLICK);
                leftPressed = false;
                Navigation.open(upLayout);
            }
        } else if (rectRight.contains(x, y) && (status == STATUS_NORMAL_CLOSE)) {
            if (action == MotionEvent.ACTION_DOWN) {
                rightPressed = true;
            } else if ((action == MotionEvent.ACTION_UP) && rightPressed) {
                this.playSoundEffect(SoundEffectConstants.CLICK);
                rightPressed = false;
                new QuestionAddMixDialog(upLayout);
            }
        } else
            return false;
        // Touches outside every handled case return false, so views beneath can receive them.
        // Every handled case, including a cancelled drag, consumes the event.
        return true;
    }

    private final NozaLayout upLayout;
    private final Paint paint;

}
