/*
 * Builds a horizontal picker over the numbers 0–99, showing one text view per number inside a
 * Gallery held in a FrameLayout. When the selection changes, every visible item is dimmed and the
 * selected one is set bold and given Skin's main color. A circle is drawn around the center of the
 * layout to mark the selection area. setPosition and getPosition pass straight through to the
 * gallery's selection.
 */
package torsalor.up.util.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;

import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;

public class WheelHorizontal extends FrameLayout {

	final Gallery scroller;

	public WheelHorizontal(Context context) {
		super(context);
		// Setting a background also means this ViewGroup runs onDraw, which draws the circle.
		setBackgroundColor(Color.TRANSPARENT);

		scroller = new Gallery(context);
		scroller.setSpacing(UpLayout.scale(14));
		scroller.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					// convertView is cast to CnTextView below, so every item view has to come from
					// getTextView.
					convertView = getTextView();
				}
				((CnTextView) convertView).setText("" + position);
				return convertView;
			}
			@Override
			public int getCount() {
				// Fixed item count, so valid positions are 0 to 99 and the label equals the
				// position.
				return 100;
			}
			@Override
			public Object getItem(int position) {
				return Integer.valueOf(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		});
		scroller.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only the children currently attached are reset; views made later start with the
				// default color from getTextView.
				for(int i = 0 ; i < parent.getChildCount() ; i ++) {
					((CnTextView)parent.getChildAt(i)).setTextColor(Skin.COLOR_DARK);
					((CnTextView)parent.getChildAt(i)).setBold(false);
				}
				((CnTextView)view).setTextColor(Skin.COLOR);
				((CnTextView)view).setBold(true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
    	});
		addView(scroller, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		// Selects item 0 at construction, so the highlight is applied before the user scrolls.
		setPosition(0);
	}

	private CnTextView getTextView() {
		final CnTextView textView = new CnTextView(getContext());
		textView.setBackgroundColor(Color.TRANSPARENT);
		textView.setGravity(Gravity.CENTER);
		textView.setMaxLines(3);
		textView.setTextSize(14);
		textView.setTextColor(Skin.COLOR_DARK);
		// The fixed width of scale(42) keeps every item the same size, so the centered item sits
		// inside the circle.
		textView.setLayoutParams(new Gallery.LayoutParams(UpLayout.scale(42), Gallery.LayoutParams.WRAP_CONTENT));
		return textView;
	}

	public void setPosition(int position) {
		scroller.setSelection(position);
	}

	public int getPosition() {
		return scroller.getSelectedItemPosition();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final Paint p = new Paint();
		p.setColor(Skin.COLOR_DARK);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		// onDraw runs before the children are drawn, so the gallery items are painted over this
		// circle of radius scale(28).
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, UpLayout.scale(28), p);
	}

}
