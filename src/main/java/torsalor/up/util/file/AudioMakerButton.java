/*
 * Draws a push-to-talk button that records audio while it is held. Pressing vibrates briefly and
 * opens an AudioMaker that writes to a new .amr file in the user's audio cache directory.
 * Releasing finishes the recording, and the recorder's success callback passes the path and
 * duration to onAudioReady and closes the panel. A cancelled gesture just closes the panel. The
 * pressed flag drives onDraw, which fills the rounded outline while the button is held.
 */
package torsalor.up.util.file;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import torsalor.noza.R;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.layout.CnTextView;

public class AudioMakerButton extends CnTextView {
	
	public static abstract class OnAudioReady { public abstract void run(String path, String duration); }
	
	private final Paint paint;
	
	Dialog photoDialog = null;
	public boolean pressed = false;
	
	public AudioMakerButton(final UpLayout context, final OnAudioReady onAudioReady) {
		super(context.context);
		final Context mContext = context.context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setTextColor(Color.GRAY);
		this.setTextSize(14);
		this.setGravity(Gravity.CENTER);
		this.setPadding(UpLayout.scale(40), UpLayout.scale(10), UpLayout.scale(40), UpLayout.scale(10));
		this.setText(R.string.share_audio);
		paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(2);
		
		this.setClickable(true);
		this.setOnTouchListener(new View.OnTouchListener(){ @Override public boolean onTouch(View v, MotionEvent event){
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
					final String audioPath = getAudioCacheDir(context.user.id) + "/" + Utils.getTimeString() + ".amr";
					pressed = true;
					AudioMakerButton.this.setTextColor(Color.WHITE);
					AudioMakerButton.this.postInvalidate();
					photoDialog = new AudioMaker(context, audioPath, new Utils.StringRunnable() { @Override public void run(String duration) {
						if (onAudioReady != null) { onAudioReady.run(audioPath, duration); }
						photoDialog.dismiss();
						photoDialog = null;
					}});
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					if (photoDialog != null) { ((AudioMaker) photoDialog).finish(); }
					pressed = false;
					AudioMakerButton.this.setTextColor(Color.GRAY);
					AudioMakerButton.this.postInvalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					// The panel is dismissed without finish(), so a cancelled press never leads to
					// an onAudioReady call.
					if (photoDialog != null) {
						photoDialog.dismiss();
						photoDialog = null;
					}
					pressed = false;
					AudioMakerButton.this.setTextColor(Color.GRAY);
					AudioMakerButton.this.postInvalidate();
					break;
			}
			// Returning false leaves the event to the view's own handling. Because the view is
			// clickable, that handling claims ACTION_DOWN, which lets the later UP and CANCEL
			// events reach this listener.
			return false;
		}});
	}
	
	@Override protected void onDraw(Canvas canvas) {
		// The box is inset by scale(40) on each side to match the horizontal padding, and by 1
		// pixel at top and bottom. With scale(40) of 60 on a 400-wide view, the box spans x 60 to
		// 340. It is drawn before super.onDraw so the text lies on top.
		RectF rect = new RectF(UpLayout.scale(40), 1, this.getWidth() - UpLayout.scale(40), this.getHeight() - 1);
		if (pressed) { paint.setStyle(Paint.Style.FILL_AND_STROKE); }
		else { paint.setStyle(Paint.Style.STROKE); }
		canvas.drawRoundRect(rect, 5, 5, paint);
		super.onDraw(canvas);
	}
	
	public static String getAudioCacheDir(String userId) {
		return Utils.createUserDir(userId, "/cache/audio");
	}
}
