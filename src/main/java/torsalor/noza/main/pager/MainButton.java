/*
 * Draws a round add button that, when tapped, rotates 45 degrees while a function image fans out
 * behind it, and then treats the areas above and beside it as three tap targets that open
 * AddDialog, Navigation and AddMixDialog. The status field drives all of this. onTouchEvent moves
 * it between normal, pressed and animating states. onDraw paints the current frame and, while
 * animating, posts a runnable that steps openAngle by 5 and invalidates, so each step is one draw.
 * close() collapses an expanded button from outside.
 */
package torsalor.noza.main.pager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.dialog.AddDialog;
import torsalor.noza.question.dialog.AddMixDialog;
import torsalor.up.browser.Navigation;

public class MainButton extends View {
	
	/**
	 * OPEN states show the collapsed button, which offers to open; CLOSE states are the expanded
	 * button at 45 degrees. Only STATUS_NORMAL_CLOSE lets the outer regions respond.
	 */
	static final int STATUS_NORMAL_OPEN = 0;
	static final int STATUS_PRESSED_OPEN = 1;
	static final int STATUS_NORMAL_CLOSE = 2;
	static final int STATUS_PRESSED_CLOSE = 3;
	static final int STATUS_ANIMATE_OPEN = 4;
	static final int STATUS_ANIMATE_CLOSE = 5;
	
	static final int offset = Noza.scale(16);
	static final int radius = Noza.scale(40);
	static final int padding = Noza.scale(30);
	public static final int WIDTH = radius * 6;
	public static final int HEIGHT = radius * 4 + padding;
	private int status = STATUS_NORMAL_OPEN;
	
	private float openAngle = 0;
	private final NozaLayout upLayout;
	public MainButton(NozaLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		add = BitmapFactory.decodeResource(upLayout.getResources(), R.drawable.main_add);
		func = BitmapFactory.decodeResource(upLayout.getResources(), R.drawable.main_func);
		addRect = new Rect(0, 0, add.getWidth(), add.getHeight());
		funcRect = new Rect(0, 0, func.getWidth(), func.getHeight());
		handler = new Handler();
		// Each step adds 5 degrees and requests a redraw; onDraw decides whether to post the next
		// one, so 9 steps cover 0 to 45.
		openRunnable = new Runnable() {
			public void run() {
				openAngle = openAngle + 5;
				invalidate();
			}
		};
		closeRunnable = new Runnable() {
			public void run() {
				openAngle = openAngle - 5;
				invalidate();
			}
		};
		// The center is three radii across and three radii down, so the circle's bottom edge is at
		// 4 radii, leaving padding below it inside HEIGHT.
		centerX = WIDTH / 2;
		centerY = radius * 3;
		rectInner = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// rectCenter is the band above the circle, and rectLeft and rectRight are the columns
		// beside it reaching down to HEIGHT. rectCenter overlaps the top of both columns, and
		// onTouchEvent tests it before them, so the overlap belongs to rectCenter.
		rectCenter = new RectF(offset / 2 + radius / 2, offset / 2, WIDTH - offset / 2 - radius / 2, centerY - radius);
		rectLeft = new RectF(offset / 2, offset / 2 + radius / 2, centerX - radius, HEIGHT);
		rectRight = new RectF(centerX + radius, offset / 2 + radius / 2, WIDTH - offset / 2, HEIGHT);
	}
	
	/**
	 * Returns false and does nothing unless the button is expanded and idle, so a pressed or
	 * animating button is not interrupted.
	 */
	public boolean close() {
		if (status == STATUS_NORMAL_CLOSE) {
			openAngle = 45;
			status = STATUS_ANIMATE_CLOSE;
			invalidate();
			return true;
		}
		return false;
	}
	
	private final Bitmap add;
	private final Bitmap func;
	private final Rect addRect;
	private final Rect funcRect;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler;
	private final Runnable openRunnable;
	private final Runnable closeRunnable;
	@Override
	protected void onDraw(Canvas canvas) {
		// Animated states step the angle by 5 degrees every 10 ms until 0 or 45 is reached
		if (status == STATUS_ANIMATE_OPEN) {
			if (openAngle < 0) openAngle = 0;
			// At 45 the last frame is drawn, the state becomes expanded and no runnable is posted,
			// which ends the loop; the extra invalidate redraws through the steady branch.
			if (openAngle >= 45) {
				openAngle = 45;
				drawArc(canvas);
				drawAdd(canvas);
				status = STATUS_NORMAL_CLOSE;
				invalidate();
			} else {
				drawArc(canvas);
				drawAdd(canvas);
				handler.postDelayed(openRunnable, 10);
			}
		} else if (status == STATUS_ANIMATE_CLOSE) {
			if (openAngle > 45) openAngle = 45;
			if (openAngle <= 0) {
				openAngle = 0;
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
			// Steady states force the angle to match the status; the collapsed states draw no
			// function image.
			openAngle = 0;
			drawAdd(canvas);
		} else if (status == STATUS_NORMAL_CLOSE || status == STATUS_PRESSED_CLOSE) {
			openAngle = 45;
			drawArc(canvas);
			drawAdd(canvas);
		}
	}
	
	private final int centerX;
	private final int centerY;
	private final RectF rectInner;
	private final RectF rectCenter;
	private final RectF rectLeft;
	private final RectF rectRight;
	private void drawAdd(Canvas canvas) {
		canvas.save();
		Matrix matrix = new Matrix();
		matrix.postRotate(openAngle, centerX, centerY);
		canvas.concat(matrix);
		canvas.drawBitmap(add, addRect, rectInner, paint);
		canvas.restore();
	}
	
	// The function image grows with the angle and is hidden while smaller than the center button
	private void drawArc(Canvas canvas) {
		// Width grows linearly with the angle. With WIDTH 240 and offset 16, 45 degrees gives 224
		// and 20 degrees gives about 90.7. 15 degrees gives 64, which is not wider than an 80-wide
		// circle, so nothing is drawn.
		float w = WIDTH * openAngle / 45 - offset;
		if (w <= rectInner.width()) return;
		// Height keeps the bitmap's aspect ratio, and the top sits w/2 above the center, so the
		// image spreads upward and outward as it grows.
		float h = funcRect.height() * w / funcRect.width();
		RectF rectArc = new RectF(centerX - w /2, centerY - w / 2, centerX + w / 2, centerY - w / 2 + h);
		canvas.drawBitmap(func, funcRect, rectArc, paint);
	}
	
	/**
	 * Set on a down in the matching region and cleared on release or when a move leaves it, so an
	 * action needs a press that starts and ends in that region.
	 */
	private boolean centerPressed = false;
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		// Leaving the circle while it is pressed cancels the press without toggling.
		if (action == MotionEvent.ACTION_MOVE) {
			if ((status == STATUS_PRESSED_OPEN || status == STATUS_PRESSED_CLOSE) && !rectInner.contains(x, y)) {
				if (status == STATUS_PRESSED_OPEN) {
					status = STATUS_NORMAL_OPEN;
					invalidate();
					return true;
				} else if (status == STATUS_PRESSED_CLOSE) {
					status = STATUS_NORMAL_CLOSE;
					invalidate();
					return true;
				}
			}
			if (centerPressed && !rectCenter.contains(x, y)) {
				centerPressed = false; return true;
			}
			if (leftPressed && !rectLeft.contains(x, y)) {
				leftPressed = false; return true;
			}
			if (rightPressed && !rectRight.contains(x, y)) {
				rightPressed = false; return true;
			}
		}
		if (rectInner.contains(x, y)) {
			if (action == MotionEvent.ACTION_DOWN) {
				if (status == STATUS_NORMAL_OPEN) {
					status = STATUS_PRESSED_OPEN;
					invalidate();
				} else if (status == STATUS_NORMAL_CLOSE) {
					status = STATUS_PRESSED_CLOSE;
					invalidate();
				}
			} else if (action == MotionEvent.ACTION_UP) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				// A release toggles the button: a collapsed one animates open from 0, and an
				// expanded one animates closed from 45.
				if (status == STATUS_PRESSED_OPEN) {
					openAngle = 0;
					status = STATUS_ANIMATE_OPEN;
					invalidate();
				} else if (status == STATUS_PRESSED_CLOSE) {
					openAngle = 45;
					status = STATUS_ANIMATE_CLOSE;
					invalidate();
				}
			}
		} else if (rectCenter.contains(x, y)) {
			// Returning false outside the expanded state leaves the touch unconsumed.
			if (status != STATUS_NORMAL_CLOSE) return false;
			if (action == MotionEvent.ACTION_DOWN) {
				centerPressed = true;
			} else if (action == MotionEvent.ACTION_UP && centerPressed) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				centerPressed = false;
				new AddDialog(upLayout);
			}
		} else if (rectLeft.contains(x, y)) {
			if (status != STATUS_NORMAL_CLOSE) return false;
			if (action == MotionEvent.ACTION_DOWN) {
				leftPressed = true;
			} else if (action == MotionEvent.ACTION_UP && leftPressed) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				leftPressed = false;
				Navigation.open(upLayout);
			}
		} else if (rectRight.contains(x, y)) {
			if (status != STATUS_NORMAL_CLOSE) return false;
			if (action == MotionEvent.ACTION_DOWN) {
				rightPressed = true;
			} else if (action == MotionEvent.ACTION_UP && rightPressed) {
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				rightPressed = false;
				new AddMixDialog(upLayout);
			}
		} else return false;
		return true;
	}
	
}
