/*
 * Routes an activity result to one pending listener: start launches the intent with a fresh
 * request code through startActivityForResult, and the host activity forwards its results to run,
 * which accepts only the latest code. The context must be an Activity because start casts it.
 */
package torsalor.up.standard.clazz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityResult {
	private int mRequestCode = 0;
	private ActivityResultListener mListener = null;
	
	private final Context mContext;
	public ActivityResult(Context context) { mContext = context; }

	public void start(Intent startIntent, ActivityResultListener listener) {
		mRequestCode ++;
		mListener = listener;
		((Activity) mContext).startActivityForResult(startIntent, mRequestCode);
	}
	public void run(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == mRequestCode && mListener != null) {
			final ActivityResultListener listener = mListener;
			// Cleared before the call, so a repeated delivery of the same result cannot fire the
			// listener twice; a newer start also replaces any earlier listener.
			mListener = null;
			listener.run(resultCode, data); 
		}
	}
	
	public static abstract class ActivityResultListener { public abstract void run(int resultCode, Intent data); }
}
