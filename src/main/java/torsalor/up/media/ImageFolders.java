/*
 * Builds and shows, from its own constructor, a scrollable popup anchored near the bottom-left of
 * the screen. It lists an "all images" row with the total count, followed by one row per folder
 * name with that folder's image count. Choosing a row dismisses the popup and passes onClick
 * either null for "all" or the folder name. Rows appear in the order of folderNames, and each name
 * must be a key in folders.
 */
package torsalor.up.media;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.LayoutList;
import torsalor.up.standard.layout.Line;

public class ImageFolders extends Dialog {
	public ImageFolders(NozaLayout upLayout, int total, ArrayList<String> folderNames, HashMap<String, ArrayList<String>> folders, final Storage.StringRunnable onClick) {
		super(upLayout.context, android.R.style.Theme_Panel);
		final Context context = upLayout.context;
		final Border layout = new Border(context, Skin.BLOCK_LINE);
		layout.setBackgroundColor(Skin.BG);
		
		final LinearLayout inner = new LinearLayout(context);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.setBackgroundColor(Color.TRANSPARENT);
		
		final LayoutList.LayoutListLine all = new LayoutList.LayoutListLine(context, null, context.getString(R.string.all_image) + "("+total+")", R.drawable.next, new Runnable() {
			@Override				
			public void run() {
				dismiss();
				// Null tells the caller that every image was chosen rather than a single folder.
				if (onClick != null) onClick.run(null);
			}
		});
		all.valueView.setTextSize(14);
		all.valueView.setEllipsize(TextUtils.TruncateAt.END);
		inner.addView(all, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		for (int i=0; i<folderNames.size(); i++) {
			// A separator line goes before each folder row, so the list never starts or ends with
			// one.
			inner.addView(new Line(context, Skin.BLOCK_LINE));
			final String name = folderNames.get(i);
			// The row's count comes from the folder's list size. A name that is missing from the
			// map makes get return null and fails here.
			final int number = folders.get(name).size();
			final LayoutList.LayoutListLine line = new LayoutList.LayoutListLine(context, null, name+"("+number+")", R.drawable.next, new Runnable() {
				@Override				
				public void run() {
					dismiss();
					if (onClick != null) onClick.run(name);
				}
			});
			line.valueView.setTextSize(14);
			line.valueView.setEllipsize(TextUtils.TruncateAt.END);
			inner.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		final ScrollView scroller = new ScrollView(context);
		scroller.setBackgroundColor(Color.TRANSPARENT);
		scroller.addView(inner);
		
		layout.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		final Window window = getWindow();
		// requestFeature must come before setContentView, or the window rejects it.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(layout);
		this.show();
		// The attributes are changed after show() and then reapplied with setAttributes, which
		// overrides the Theme_Panel defaults.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    	attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.LEFT | Gravity.BOTTOM;
		attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// More than 8 folders caps the height at 570 scaled units, so the ScrollView scrolls.
		// Fewer folders let the popup wrap its content.
		attr.height = (folderNames.size() > 8) ? Noza.scale(570) : WindowManager.LayoutParams.WRAP_CONTENT;
		// Combined with LEFT|BOTTOM gravity, these offsets lift the popup 76 scaled units above
		// the bottom edge and 10 units in from the left.
		attr.x = Noza.scale(10);
		attr.y = Noza.scale(76);
		window.setAttributes(attr);
	}
}
