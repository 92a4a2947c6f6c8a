/*
 * Renders an ItemLink either as a bordered icon-and-text box or as underlined italic text. Both
 * children are kept, and set toggles which one is visible. Each branch of set shows exactly one
 * child and hides the other, so the view can be reused for successive links.
 */
package torsalor.up.mix;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import torsalor.up.util.Cacher;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.TextBorderLink;

public class ItemLinkView extends FrameLayout {
	public final CnTextView textLink;
	public final TextBorderLink borderLink;

	public ItemLinkView(final Context context) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);

		borderLink = new TextBorderLink(context, Skin.COLORFUL_TEXT,
				UpLayout.scale(7));
		borderLink.setBackgroundColor(Color.WHITE);
		borderLink.setPadding(UpLayout.scale(10), UpLayout.scale(10),
				UpLayout.scale(10), UpLayout.scale(10));
		// Both children start hidden, so nothing shows until set is called.
		borderLink.setVisibility(View.GONE);

		textLink = new CnTextView(context);
		textLink.setBackgroundColor(Color.TRANSPARENT);
		textLink.setTextSize(15);
		textLink.setTextColor(Skin.COLORFUL_TEXT);
		textLink.setLineSpacing(UpLayout.scale(8), 1);
		textLink.setPadding(0, 0, 0, 0);
		textLink.setGravity(Gravity.LEFT);
		textLink.setVisibility(View.GONE);

		addView(borderLink, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		addView(textLink, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	public void set(final UpLayout upLayout, final ItemLink content,
			final boolean isWaiting) {
		if (content.icon == null || content.icon.trim().length() == 0) {
			textLink.setText(
					Html.fromHtml("<U><I>" + content.text + "</I></U>"));
			borderLink.setVisibility(View.GONE);
			textLink.setVisibility(View.VISIBLE);
		} else {
			if (content.icon.toLowerCase().startsWith("file://")) {
				Cacher.setRectIcon(upLayout.user, borderLink.iconView,
						content.icon);
				borderLink.textView.setText(content.text);
				textLink.setVisibility(View.GONE);
				borderLink.setVisibility(View.VISIBLE);
			} else if (content.icon.toLowerCase().startsWith("http://")) {
				Cacher.setRectIcon(upLayout.user, borderLink.iconView,
						content.icon);
				borderLink.textView.setText(content.text);
				textLink.setVisibility(View.GONE);
				borderLink.setVisibility(View.VISIBLE);
			} else if (content.icon.equalsIgnoreCase("resource")) {
				// Here the link, not the icon string, is given to FileInfo to choose the image
				// resource.
				borderLink.iconView
						.setImageResource(FileInfo.getIconRes(content.link));
				borderLink.textView.setText(content.text);
				textLink.setVisibility(View.GONE);
				borderLink.setVisibility(View.VISIBLE);
			} else {
				textLink.setText(
						Html.fromHtml("<U><I>" + content.text + "</I></U>"));
				borderLink.setVisibility(View.GONE);
				textLink.setVisibility(View.VISIBLE);
			}
		}
	}
}
