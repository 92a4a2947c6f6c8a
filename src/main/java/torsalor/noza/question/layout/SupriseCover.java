/*
 * Shows a small animated image near the bottom-left of a transparent vertical layout for a few
 * seconds. The question/answer overload checks that the required ids and body are present. It then
 * passes a heart drawable and an action that opens a recommend dialog to the drawable overload.
 * That overload does its work on the UI thread: it shows the image, starts the animation after 100
 * ms and hides it after 5 s. Tapping hides it at once and runs the action.
 */
package torsalor.noza.question.layout;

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
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.dialog.QuestionUserRecommendDialog;
import torsalor.up.media.DrawableHeart;

public class SupriseCover extends LinearLayout {
	
	private final Context context;
	
	private final ImageView suprise;
	
	/**
	 * Bumped by each show call; a pending hide acts only if the value has not changed since its
	 * show, so an older timer cannot hide a newer image.
	 */
	private int showCount;
	
	public SupriseCover(Context context) {
		super(context);
		this.context = context;
		suprise = new ImageView(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		this.setPadding(Noza.scale(40), 0, 0, Noza.scale(112));
		this.addView(suprise, Noza.scale(72), Noza.scale(72));
		suprise.setVisibility(View.GONE);
	}
	
	public void show(final NozaLayout upLayout, final Question question, final Answer answer) {
		// Incomplete input shows nothing and creates no dialog.
		if (question == null || question.id == null || question.body == null) return;
		if (answer == null || answer.id == null || answer.qid == null) return;		
		show(new DrawableHeart(context), new Runnable() {
			@Override
			public void run() {
				new QuestionUserRecommendDialog(upLayout, question, answer);
			}
		});
	}
	
	public void show(final AnimationDrawable drawable, final Runnable onClick) {
		((Activity)context).runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				try {
					suprise.setImageDrawable(drawable);
					suprise.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							suprise.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
							suprise.setVisibility(View.GONE);
							if (onClick != null) onClick.run();
						}
					});
					suprise.setVisibility(View.VISIBLE);
					final Handler handler = new Handler();
					final int current = ++showCount;
					handler.postDelayed(new Runnable() {					
						@Override
						public void run() {			
							drawable.start();
						}
					}, 100);
					handler.postDelayed(new Runnable() {					
						@Override
						public void run() {			
							// Example: show A sets the count to 1 and show B two seconds later
							// sets it to 2; A's hide then sees 1 != 2 and returns, and B's hide at
							// 7 s hides the view.
							if (current != showCount) return;
							suprise.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
							suprise.setVisibility(View.GONE);
						}
					}, 5000);
				} catch (Error e) {
				} catch (Exception e) {}
			}
		});
	}

}
