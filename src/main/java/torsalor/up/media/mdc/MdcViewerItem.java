/*
 * Builds one row of a media list: an icon button on the left, a column of name, description and
 * length texts in the middle, and an action button on the right. `set` fills the row from an
 * `MdcItem` and hides each text, or the action button, when its source field is empty.
 * `setDrawable` swaps the icon. Taps and long presses on the row go through a `TouchListener` to
 * the callbacks stored by `setRunnable`. Those callbacks are read when the event fires, so
 * `setRunnable` may be called at any time after construction. `getIconByScheme` picks the action
 * icon from a link's scheme.
 */
package torsalor.up.media.mdc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.file.FileListeners;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.ImageButton;

public class MdcViewerItem extends LinearLayout {
	
	/**
	 * Supplies the context at construction and, later, the `upLayout` that the action button's
	 * link popup opens on.
	 */
	private final MdcViewer viewer;
	
	public final ImageButton icon;
	public final TextView name;
	public final TextView desc;
	public final LinearLayout lengthLine;
	public final TextView length;
	public final ImageButton more;
	
	public MdcViewerItem(MdcViewer v) {
		super(v.context);
		this.viewer = v;
		
		final Context context = viewer.context;
		// One scaled margin pads the whole row and also separates the icon from the text column.
		final int margin = Noza.scale(15);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.TOP);
		
		final LinearLayout line = new LinearLayout(context);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(margin, margin, margin, margin);
	    line.setBackgroundColor(Color.TRANSPARENT);
	    
	    //Icon
	    icon = new ImageButton(
	    		context,
	    		context.getResources().getDrawable(R.drawable.file_video),
    			null
    		);
	    line.addView(icon, new LinearLayout.LayoutParams(Noza.scale(96), Noza.scale(96)));
	    
	    //Texts
	    final LinearLayout textLayout = new LinearLayout(context);
        textLayout.setBackgroundColor(Color.TRANSPARENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(margin, 0, 0, 0);
        //Name
        name = new TextView(context);
        name.setTextColor(Skin.COLOR);
        name.setBackgroundColor(Color.TRANSPARENT);
        name.setTextSize(15);
        textLayout.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        //Description
        desc = new TextView(context);
        desc.setTextColor(Skin.COLOR_DARK);
        desc.setBackgroundColor(Color.TRANSPARENT);
        desc.setTextSize(13);
        textLayout.addView(desc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        //Length
        lengthLine = new LinearLayout(context);
        lengthLine.setBackgroundColor(Color.TRANSPARENT);
        lengthLine.setOrientation(LinearLayout.HORIZONTAL);
        lengthLine.setGravity(Gravity.BOTTOM);
        length = new TextView(context);
        length.setTextColor(Skin.COLOR_DARK);
        length.setBackgroundColor(Color.TRANSPARENT);
        length.setTextSize(12);
        length.setGravity(Gravity.CENTER_VERTICAL);
        lengthLine.addView(length, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textLayout.addView(lengthLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the text column take all width left over after the 96 icon and the 72
        // action button, which keeps the action button at the right edge.
        line.addView(textLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	    
	    //Action button
	    more = new ImageButton(context, R.drawable.more, null);
        line.addView(more, new LinearLayout.LayoutParams(Noza.scale(72), Noza.scale(72)));
        
        this.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // The listener sits on the inner line, not on this view. Its two callbacks read the
        // fields, not captured values, so they do nothing until `setRunnable` supplies non-null
        // handlers.
        line.setOnTouchListener(new TouchListener(line, new Runnable() {

			@Override
			public void run() {
				if (runnable != null) runnable.run();
			}
			
        }, new Storage.OnMotionEvent() {

			@Override
			public void run(MotionEvent event) {
				if (longPressRunnable != null) longPressRunnable.run(event);
			}
        	
        }));
	}

	/**
	 * Animations get a scaled inset of 20 on every side inside the 96 box, while still images fill
	 * it edge to edge.
	 */
	public void setDrawable(Drawable img, boolean isAnimation) {
		int padding = isAnimation ? Noza.scale(20) : 0;
		icon.setPadding(padding, padding, padding, padding);
		icon.setImageDrawable(img);
	}
	
	/**
	 * Every element gets its visibility, and the action button its click handler, set in both
	 * branches, so a row reused for another item keeps nothing from the previous one.
	 */
	public void set(final MdcItem item) {
		if (item.link == null || item.link.trim().equals("")) {
			more.setClickRunnable(null);
			more.setVisibility(View.GONE);
		} else {
			// Ads always show the generic icon with 12 padding. Other links get a scheme icon with
			// no padding, e.g. "mailto:a@b" shows the email icon.
			if (item.isAd) {
				final int pd = Noza.scale(12);
				more.setPadding(pd, pd, pd, pd);
				more.setImageResource(R.drawable.more);
			} else {
				more.setPadding(0, 0, 0, 0);
				more.setImageResource(getIconByScheme(item.link));
			}
			more.setClickRunnable(new Runnable() {

				@Override
				public void run() {
					FileListeners.popup(viewer.upLayout, item.link);
				}
				
			});
			more.setVisibility(View.VISIBLE);
		}
		
		// Unlike the other fields, the name is not trimmed, so a name of only spaces is still
		// shown.
		if (item.name == null || item.name.equals("")) {
			name.setVisibility(View.GONE);
		} else {
			name.setText(item.name);
			name.setVisibility(View.VISIBLE);
		}
		
		// Ads never show a length, even when one is set.
		if (item.isAd || item.length == null || item.length.trim().equals("")) {
			lengthLine.setVisibility(View.GONE);
		} else {
			length.setText(item.length);
			lengthLine.setVisibility(View.VISIBLE);
		}
		
		if (item.description == null || item.description.trim().equals("")) {
			desc.setVisibility(View.GONE);
		} else {
			// The description is parsed as HTML, so tags in it render as formatting instead of
			// literal text.
			desc.setText(Html.fromHtml(item.description));
			desc.setVisibility(View.VISIBLE);
		}
	}
	
	private Runnable runnable = null;
	private Storage.OnMotionEvent longPressRunnable = null;
	public void setRunnable(Runnable runnable, Storage.OnMotionEvent longPressRunnable) {
		this.runnable = runnable;
		this.longPressRunnable = longPressRunnable;
	}
	
	/**
	 * The link is lowercased and trimmed first, so " TEL:123" maps to the phone icon; unknown
	 * schemes fall back to the generic icon. The link must be non-null, which `set` ensures by
	 * only calling this for non-blank links.
	 */
	public static int getIconByScheme(String link) {
		final String l = link.toLowerCase().trim();
		if (l.startsWith("tel:") || l.startsWith("wtai:")) {
			return R.drawable.scheme_phone;
		} else if (l.startsWith("mailto:")) {
			return R.drawable.scheme_email;
		} else if (l.startsWith("sms:") || l.startsWith("smsto:")) {
			return R.drawable.scheme_sms;
		} else {
			return R.drawable.more;
		}
	}
	
}
