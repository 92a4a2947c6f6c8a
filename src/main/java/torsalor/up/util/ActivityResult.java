/*
 * Tracks one pending startActivityForResult call for an Activity context and hands its result to a
 * one-shot listener.
 */
package torsalor.up.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityResult {
	
	private final Context mContext;
	
	private int mRequestCode = 0;
	private ActivityResultListener mListener = null;
	
	public ActivityResult(Context context) {
		mContext = context;
	}
	
	public void start(Intent startIntent, ActivityResultListener listener) {
		// Each start gets a new request code, so run ignores any result for an earlier request.
		mRequestCode++;
		mListener = listener;
		((Activity)mContext).startActivityForResult(startIntent,
				mRequestCode);
	}
	
	public void run(int requestCode,
			int resultCode, Intent data) {
		if (requestCode != mRequestCode) return;
		if (mListener != null) {
			final ActivityResultListener listener = mListener;
			// Cleared before the call, so the listener fires once and may start another request
			// from inside its own run.
			mListener = null;
			listener.run(resultCode, data);
		}
	}
	
	public abstract static class ActivityResultListener {
		public abstract void run(int resultCode, Intent data);
	}
	
}
