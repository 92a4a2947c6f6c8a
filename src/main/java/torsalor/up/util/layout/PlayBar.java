/*
 * Builds a media control strip: a row with the elapsed time, a slider and the total length, with a
 * pause/resume button below it. The slider works in percent: setProgress converts a position to a
 * rate against max, and the slider's second callback converts the rate back to a position for
 * onSeek. setMax must run first, because with max 0 the division in setProgress throws and the
 * update is dropped. The button toggles isPlaying and its icon and calls onPause or onResume.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class PlayBar extends LinearLayout{

				private final CnTextView start;
				private final CnTextView end;
				private final SliderView seekBar;
				private final ImageButton pause;
				private int max = 0;
				/**
				 * Starts true, so the first tap on the button pauses.
				 */
				private boolean isPlaying = true;
				
				public PlayBar(final Context context,final VideoPlayerLayout.OnProgressChanged onSeek,final Runnable onPause,final Runnable onResume){

				super(context);
				setOrientation(VERTICAL);
				setBackgroundColor(Skin.TRANSPARENT_DARK);
				final int padding=UpLayout.scale(20);
				setPadding(padding, padding, padding, padding);
				setGravity(Gravity.CENTER);

				start = new CnTextView(context);
				start.setBackgroundColor(Color.TRANSPARENT);
				start.setTextSize(12);
				start.setTextColor(Color.WHITE);
				start.setPadding(0, 0, UpLayout.scale(15), 0);
				start.setText("00:00:00");

				end = new CnTextView(context);
				end.setBackgroundColor(Color.TRANSPARENT);
				end.setTextSize(12);
				end.setTextColor(Color.WHITE);
				end.setPadding(UpLayout.scale(15), 0, 0, 0);
				end.setText("00:00:00");

				// The first callback ignores rate changes; the second seeks to max*rate/100, e.g.
				// max 3600 and rate 25 give 900.
				seekBar=new SliderView(context,Color.WHITE,new Utils.IntRunnable(){@Override public void run(int rtn) {}},new Runnable(){@Override public void run() {if (onSeek!=null) { onSeek.run(max*seekBar.getRate()/100);}}});
				seekBar.setRate(0);

				final LinearLayout seekLayout=new LinearLayout(context);
				seekLayout.setOrientation(HORIZONTAL);
				seekLayout.setGravity(Gravity.CENTER_VERTICAL);
				seekLayout.addView(start,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				seekLayout.addView(seekBar,new LayoutParams(LayoutParams.MATCH_PARENT, UpLayout.scale(54),1));
				seekLayout.addView(end,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

				pause=new ImageButton(context, R.drawable.media_pause, new Runnable(){
				@Override public void run() {
				if(isPlaying){
				if (onPause!=null) {onPause.run();}isPlaying=false;
				pause.setImageResource(R.drawable.media_resume);
				} else {
				if (onResume!=null) {onResume.run();}isPlaying=true;
				pause.setImageResource(R.drawable.media_pause);
				}}});

				addView(seekLayout,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				addView(new Blank(context,UpLayout.scale(10)));
				addView(pause,new LayoutParams(UpLayout.scale(48),UpLayout.scale(48)));
				}

				/**
				 * Posts to the UI thread so it can be called from a player thread; the context
				 * must be an Activity.
				 */
				public void setMax(final int max){
				((Activity)getContext()).runOnUiThread(new Runnable(){@Override public void run() {try{
				PlayBar.this.max=max;
				end.setText(Utils.getTimeLength(max));
				}catch(Exception e){}}});
				}

				public void setProgress(final int progress){
				((Activity)getContext()).runOnUiThread(new Runnable(){@Override public void run() {try{
				// With max still 0 this throws ArithmeticException, which the catch swallows,
				// leaving both the slider and the time unchanged.
				seekBar.setRate(progress*100/max);
				start.setText(Utils.getTimeLength(progress));
				}catch(Exception e){}}});
				}

				/**
				 * Resets the icon and marks the bar as playing again.
				 */
				public void restore(){
				// Unlike the button it does not call onResume, and unlike setMax it does not post
				// to the UI thread, so it must be called on that thread.
				isPlaying=true;
				pause.setImageResource(R.drawable.media_pause);
				}
				
				}
