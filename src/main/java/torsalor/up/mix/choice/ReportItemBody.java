/*
 * Builds a vertical block with a title row, a chosen-option row, a text body, a horizontally
 * scrolling strip of attachments and a footer line. The constructor creates every child once, and
 * the setters fill, show or hide them. setData parses the option data into text and a list of
 * paths. Image paths go through the image cache and viewer, and other paths appear as file icons
 * that open through Url. setFooter and setDate write the same bottom line, so the later call wins.
 */
package torsalor.up.mix.choice;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Cacher;
import torsalor.up.util.Drawables;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.PromptImagesAndEmoji;
import torsalor.up.util.file.FileInfo;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.ImageButton;
import torsalor.up.util.layout.ImageTable;

public class ReportItemBody extends LinearLayout {
	
	private final UpLayout upLayout;
	private final Context context;
	
	private final ImageButton titleIcon;
	private final CnTextView titleText;
	private final LinearLayout titleLine;
	private final ImageButton optionIcon;
	private final CnTextView optionText;
	private final LinearLayout optionLine;
	private final CnTextView dataView;
	private final LinearLayout dataImage;
	private final HorizontalScrollView dataImageScroller;
	private final CnTextView actionDate;
	
	public ReportItemBody(UpLayout upLayout) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
		
		// Both icons start as a blank sign with no click action, and setTitle and setChoice set
		// the real image later.
		titleIcon = new ImageButton(context, R.drawable.sign_blank, null);
		titleIcon.setPadding(0, 0, UpLayout.scale(5), 0);
		titleText = new CnTextView(context);
		titleText.setTextSize(15);
		titleText.setTextColor(Skin.COLOR);
		titleText.setSingleLine();
		titleText.setPadding(0, 0, UpLayout.scale(10), 0);
		titleText.setLineSpacing(0, 1);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleLine = new LinearLayout(context);
		titleLine.setOrientation(LinearLayout.HORIZONTAL);
		titleLine.setGravity(Gravity.CENTER_VERTICAL);
		titleLine.setBackgroundColor(Color.TRANSPARENT);
		// The icon is a fixed square of 35 scaled units and the text fills the rest, cut to one
		// line with an ellipsis at the end.
		titleLine.addView(titleIcon, UpLayout.scale(35), UpLayout.scale(35));
		titleLine.addView(titleText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addView(titleLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		optionIcon = new ImageButton(context, R.drawable.sign_blank, null);
		optionText = new CnTextView(context);
		optionText.setTextSize(13);
		optionText.setTextColor(Skin.COLOR);
		optionText.setPadding(UpLayout.scale(5), 0, 0, 0);
		// Unlike the title, the option text may wrap onto several lines.
		optionText.setSingleLine(false);
		optionLine = new LinearLayout(context);
		optionLine.setOrientation(LinearLayout.HORIZONTAL);
		optionLine.setGravity(Gravity.CENTER_VERTICAL);
		optionLine.setBackgroundColor(Color.TRANSPARENT);
		optionLine.addView(optionIcon, UpLayout.scale(32), UpLayout.scale(32));
		optionLine.addView(optionText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addView(optionLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
		dataView = new CnTextView(context);
		dataView.setTextSize(13);
		dataView.setTextColor(Skin.COLOR);
		dataView.setPadding(UpLayout.scale(5), 0, 0, 0);
		dataView.setSingleLine(false);
		this.addView(dataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dataImage = new LinearLayout(context);
		dataImage.setBackgroundColor(Color.TRANSPARENT);
		dataImage.setOrientation(LinearLayout.HORIZONTAL);
		dataImage.setPadding(0, UpLayout.scale(5), 0, UpLayout.scale(5));
		dataImageScroller = new HorizontalScrollView(context);
		dataImageScroller.setBackgroundColor(Color.TRANSPARENT);
		dataImageScroller.addView(dataImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dataImageScroller.setHorizontalScrollBarEnabled(false);
		dataImageScroller.setVerticalScrollBarEnabled(false);
		dataImageScroller.setFadingEdgeLength(0);
		// The attachment strip starts hidden and is shown only after setData finds at least one
		// path.
		dataImageScroller.setVisibility(View.GONE);
		this.addView(dataImageScroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		actionDate = new CnTextView(context);
		actionDate.setTextSize(10);
		actionDate.setTextColor(Skin.COLOR);
		actionDate.setSingleLine();
		actionDate.setPadding(UpLayout.scale(5), UpLayout.scale(5), 0, 0);
		this.addView(actionDate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void setTitle(int icon, String title, Runnable onClick) {
		// A null title hides the title row and enlarges the option text from 13 to 16. A non-null
		// title sets it back to 13, so the latest call decides the size.
		if (title == null) {
			titleLine.setVisibility(View.GONE);
			optionText.setTextSize(16);
		} else {
			titleIcon.setImageResource(icon);
			titleText.setText(title);
			titleText.setTextColor(Skin.COLORFUL_TEXT);
			// The title is colored in both cases. Without onClick its listener is removed and it
			// does not respond to taps. With onClick, a TouchListener runs the action and shows a
			// pressed background.
			if (onClick == null) {
				titleText.setOnTouchListener(null);
				titleText.setClickable(false);
			} else {
				titleText.setOnTouchListener(new TouchListener(titleText, onClick, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED_DARK));
			}
			titleLine.setVisibility(View.VISIBLE);
			optionText.setTextSize(13);
		}
	}
	
	public void setChoice(int choiceIndex, String choiceText) {
		// A null choiceText hides the row. Otherwise choiceIndex selects the same index icon that
		// the option view uses.
		if (choiceText == null) {
			optionLine.setVisibility(View.GONE);
		} else {
			optionIcon.setImageResource(Option.getIndexDrawable(choiceIndex));
			optionText.setText(choiceText);
			optionLine.setVisibility(View.VISIBLE);
		}
	}
	
	public void setFooter(String footer) {
		// The footer is rendered as HTML and replaces any text set by setDate.
		actionDate.setText(Html.fromHtml(footer));
	}
	
	public void setDate(String date) {
		// Puts the relative form from Utils.string2Before in front of the raw date, separated by a
		// space.
		actionDate.setText(Utils.string2Before(context, date) + " " + date);
	}
	
	public void setData(String data) {
		// Null or whitespace-only data hides both the text and the strip. The previous text stays
		// in dataView, only hidden.
		if (data == null || data.trim().equals("")) {
			dataView.setVisibility(View.GONE);
			dataImageScroller.setVisibility(View.GONE);
			return;
		}
		Option.parseOptionData(data, new PromptImagesAndEmoji.OnImagesAndEmojiReady() { 
			@Override
			public void run(final ArrayList<String> images, String text) {
				dataView.setEmojiText(text);
				// The text body is shown only when it is not blank after trimming.
				dataView.setVisibility(text.trim().length() > 0 ? View.VISIBLE : View.GONE);
				// Old attachments are removed before each fill so that repeated calls do not stack
				// thumbnails.
				dataImage.removeAllViews();
				if (images == null || images.size() == 0) {
					dataImageScroller.setVisibility(View.GONE);
					dataImage.setOnTouchListener(null);
				} else {
					for(int i = 0; i < images.size(); i++) {
						// Each thumbnail is a square of 96 scaled units, and its tap action keeps
						// its own index and path.
						final ImageTable.BorderImage photo = new ImageTable.BorderImage(context, -1, Color.TRANSPARENT);
						final int index = i;
						final String path = images.get(i);
						photo.setOnTouchListener(new TouchListener(photo, new Runnable() {
							@Override
							public void run() {
								// An image path opens the viewer at this item's index, with the
								// full path list passed along. Any other path is handed to
								// Url.open.
								if (FileInfo.isImage(path)) {
									ImageViewer.view(upLayout, images, index);
								} else {
									Url.open(upLayout, path);
								}
							}
						}, null).setBg(Color.TRANSPARENT, Skin.BG_PRESSED_DARK));
						dataImage.addView(photo, UpLayout.scale(96), UpLayout.scale(96));
						// Images load through Cacher for the layout's user, and other files show
						// an icon chosen from their path.
						if (FileInfo.isImage(path)) {
							Cacher.setRectIcon(upLayout.user, photo.view, images.get(i));
						} else {
							photo.view.setImageDrawable(Drawables.getIconDrawable(upLayout, path));
						}
					}
					dataImageScroller.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
}
