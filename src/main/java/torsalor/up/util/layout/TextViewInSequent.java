/*
 * Plays a list of styled text items one after another, typing each item's text out character by
 * character. The iterator overload waits one second, takes the next item and applies its colour,
 * size, spacing, gravity, padding, size and shadow. It then passes the text to the timed overload,
 * whose completion callback re-enters the iterator overload with the same iterator. Both paths
 * share the handler, timer and counters, and each starts with destroy(), so new text cancels any
 * sequence or typing already running.
 */
package torsalor.up.util.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import torsalor.up.util.UpLayout;
import torsalor.up.util.file.TiqViewer;

public class TextViewInSequent extends CnTextView {

	public TextViewInSequent(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setSingleLine(false);
		this.setTextSize(16.0f);
		this.setTextColor(Color.WHITE);
		
	}
	
	private Timer timer = null;
	/**
	 * Its delayed callbacks run on the looper of the thread that built the view. destroy() clears
	 * every callback posted here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Number of characters of the parsed text shown so far. It restarts at 1 for each new text.
	 */
	private int length = 0;
	/**
	 * Ticks spent so far waiting on the current line break.
	 */
	private int pause = 0;
	
	public void setText(final ArrayList<TiqViewer.Tiq.TiqItem> items,final Runnable onFinish){
		setText(items.iterator(),onFinish);
	}
	
	/**
	 * Each call takes one item, and the shared iterator keeps the position between calls. When no
	 * items are left, onFinish runs after 1.5 seconds.
	 */
	public void setText(final Iterator<TiqViewer.Tiq.TiqItem> iterator, final Runnable onFinish) {
		destroy();
		if (iterator.hasNext()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final TiqViewer.Tiq.TiqItem item = iterator.next();
					TextViewInSequent.this.setText("");
					TextViewInSequent.this.setTextColor(item.color);
					TextViewInSequent.this.setTextSize(item.size);
					TextViewInSequent.this.setBold(item.bold);
					TextViewInSequent.this.setLineSpacing(0.0f,item.linespacing);
					TextViewInSequent.this.setGravity(item.gravity);
					int padding = UpLayout.scale(item.padding);
					TextViewInSequent.this.setPadding(padding, padding, padding, padding);
					TextViewInSequent.this.setLayoutParams(new LinearLayout.LayoutParams((int) item.width,(int) item.height));
					if(item.shadow){
						TextViewInSequent.this.setShadowLayer(UpLayout.scale(5.0f), UpLayout.scale(3.0f),
								UpLayout.scale(3.0f), Color.BLACK);
					} else {
						TextViewInSequent.this.setShadowLayer(UpLayout.scale(0.0f), UpLayout.scale(0.0f),
								UpLayout.scale(0.0f), Color.TRANSPARENT);
					}
					TextViewInSequent.this.setText(item.text, item.delay, item.interval
							, new Runnable() {
						@Override
						public void run() {
							TextViewInSequent.this.setText(iterator, onFinish);
						}
					});
				}
			}, 1000);
		} else {
			if(onFinish!=null) handler.postDelayed(onFinish, 1500);
		}
	}

	public void setText(final int id,final int delay,final int interval,final Runnable onFinish){
		setText(this.getContext().getString(id),delay,interval,onFinish);
	}
	public synchronized void setText(final String textString,
			final int delay, final int interval,final Runnable onFinish) {
		this.destroy();
		// Markup is parsed first, so lengths count displayed characters, not tags.
		final CharSequence text = Html.fromHtml(textString);
		// The first tick already shows two characters. For example, "Hi!" shows "Hi", then "Hi!",
		// and the third tick finishes.
		length = 1;
		final Timer current = new Timer();
		timer = current;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (TextViewInSequent.this) {
				// A task whose timer was replaced or cancelled by destroy() stops here. Holding
				// the lock keeps this check and the update from interleaving with destroy().
				if (timer != current) return;
				if (length < text.length()) {
					// Line breaks hold the typing for ten ticks before moving on
					if (text.charAt(length) == '\n'|| text.charAt(length) == '\r') {
						// With a 50 ms interval, a break waits 11 ticks (pause 0 to 10), about 550
						// ms. It then appears along with the next non-break character, since
						// passing it does not update the view.
						if(pause < 10){
							pause += 1;
						} else {
							pause = 0;
							length += 1;
						}
					} else {
						pause = 0;
						length += 1;
						final int shown = length;
						((Activity) TextViewInSequent.this.getContext()).runOnUiThread(new Runnable() {
						    public void run() {
						       TextViewInSequent.this.setText(text.subSequence(0, shown));
					        }
					    });
					}
				} else {
					// Once the whole text is shown, the timer cancels itself and onFinish is
					// posted to the UI thread.
					destroy();
					if(onFinish!=null) ((Activity) TextViewInSequent.this.getContext()).runOnUiThread(new Runnable() {
					    public void run() {
					    	onFinish.run();
				        }
				    });
				}
				}
			}
		}, delay, interval);
	}
	
	public synchronized void destroy(){
		handler.removeCallbacksAndMessages(null);
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

}
