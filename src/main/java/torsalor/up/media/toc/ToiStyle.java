/*
 * Applies a StyleSheet, whose properties are CSS-like strings, onto Android views through three
 * static methods. setViewStyle covers settings shared by any View: visibility, background,
 * padding, fading edges, scrollbars, sound and enabled state. setTextViewStyle covers label
 * settings such as font, colour, shadow, links, overflow, wrapping and text, and setImageViewStyle
 * covers icon padding, background, image, alpha and scale type. Each method wraps its whole body
 * in one try block, so a value that fails to parse silently stops the remaining settings while
 * those already applied stay.
 */
package torsalor.up.media.toc;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torsalor.up.media.Drawables;
import torsalor.up.media.StyleSheet;
import torsalor.up.standard.clazz.Utilities;

public class ToiStyle {

	/**
	 * Accepts "hidden" or "gone" for GONE and "invisible" for INVISIBLE, in any letter case; any
	 * other value, including an empty string, makes the view VISIBLE.
	 */
	public static void setViewStyle(View view, StyleSheet s) {
		try {
			if (s.visibility.equalsIgnoreCase("hidden") || s.visibility.equalsIgnoreCase("gone")) {
				view.setVisibility(View.GONE);
			} else if (s.visibility.equalsIgnoreCase("invisible")) {
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.VISIBLE);
			}

			// When Drawables returns null for the colour spec, the view keeps its current
			// background.
			final Drawable bg = Drawables.getDrawable(view.getContext(), s.background_color, null);
			if (bg != null) {
				view.setBackgroundDrawable(bg);
			}
			view.setPadding(s.getPaddingLeft(), s.getPaddingTop(), s.getPaddingRight(), s.getPaddingBottom());

			if (s.overflow_x.equalsIgnoreCase("visible")) {
				view.setHorizontalFadingEdgeEnabled(true);
				// The length is the number with any "px" removed, so "12px" gives 12. A view has
				// only one fading edge length, so when both axes are visible the y value set below
				// overrides this one.
				view.setFadingEdgeLength(Integer.parseInt(s.fading_edge_x_length.toLowerCase().replaceAll("px", "")));
				if (s.scrollbar_x.equalsIgnoreCase("hidden")) {
					view.setHorizontalScrollBarEnabled(false);
				} else {
					view.setHorizontalScrollBarEnabled(true);
					view.setScrollBarStyle(s.getScrollbarXStyle());
					// "visible" keeps the scrollbar always drawn by turning fading off; any other
					// value that is not "hidden" lets the bar fade out when idle.
					view.setScrollbarFadingEnabled(!s.scrollbar_x.equalsIgnoreCase("visible"));
				}
			}

			if (s.overflow_y.equalsIgnoreCase("visible")) {
				view.setVerticalFadingEdgeEnabled(true);
				view.setFadingEdgeLength(Integer.parseInt(s.fading_edge_y_length.toLowerCase().replaceAll("px", "")));
				if (s.scrollbar_y.equalsIgnoreCase("hidden")) {
					view.setVerticalScrollBarEnabled(false);
				} else {
					view.setVerticalScrollBarEnabled(true);
					view.setScrollBarStyle(s.getScrollbarYStyle());
					view.setScrollbarFadingEnabled(!s.scrollbar_y.equalsIgnoreCase("visible"));
				}
			}

			// Unlike the other flags this compare is case-sensitive, so only the exact string
			// "true" enables sound effects.
			view.setSoundEffectsEnabled(s.play_sound_effect.equals("true"));

			// Only "false", in any letter case, disables the view; any other value enables it.
			view.setEnabled(s.enable.equalsIgnoreCase("false") ? false : true);
		} catch (Exception e) {}
	}

	/**
	 * The label settings are applied in order, and the text is set last, so a parse failure in the
	 * font size, colour or shadow values leaves the label text unchanged.
	 */
	public static void setTextViewStyle(TextView view, StyleSheet s) {
		try {
			final Drawable bg = Drawables.getDrawable(view.getContext(), s.label_background_color, null);
			if (bg != null) {
				view.setBackgroundDrawable(bg);
			}
			view.setPadding(s.getLabelPaddingLeft(), s.getLabelPaddingTop(), s.getLabelPaddingRight(),
					s.getLabelPaddingBottom());

			// "14px" gives 14f; the size passes straight to setTextSize, which reads it in scaled
			// pixels.
			view.setTextSize(Float.parseFloat(s.font_size.toLowerCase().replaceAll("px", "")));
			view.setTextColor(Color.parseColor(s.color));
			view.setTypeface(null, s.getTypefaceStyle());
			view.setGravity(s.getTextGravity());

			// The radius is parsed as it stands, while the offsets have "px" removed first, so a
			// radius written as "2px" throws and ends the method here.
			view.setShadowLayer(Float.parseFloat(s.text_shadow_radius),
					Float.parseFloat(s.text_shadow_dx.toLowerCase().replaceAll("px", "")),
					Float.parseFloat(s.text_shadow_dy.toLowerCase().replaceAll("px", "")),
					Color.parseColor(s.text_shadow_color));

			// "autolink" turns on all four link kinds (web, email, map, phone); any other value
			// clears auto-linking.
			view.setAutoLinkMask(s.text_link.equalsIgnoreCase("autolink")
					? (Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS) : 0);

			if (s.text_overflow.equalsIgnoreCase("marquee")) {
				view.setFocusable(true);
				view.setHorizontallyScrolling(true);
				view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// A repeat limit of -1 makes the marquee scroll forever. The focusable setting
				// above is part of this branch because a TextView marquee runs only while the view
				// is focused or selected.
				view.setMarqueeRepeatLimit(-1);
				view.setMovementMethod(ScrollingMovementMethod.getInstance());
			} else if (s.text_overflow.equalsIgnoreCase("start")) {
				view.setHorizontallyScrolling(false);
				view.setEllipsize(TextUtils.TruncateAt.START);
			} else if (s.text_overflow.equalsIgnoreCase("end")) {
				view.setHorizontallyScrolling(false);
				view.setEllipsize(TextUtils.TruncateAt.END);
			} else if (s.text_overflow.equalsIgnoreCase("middle")) {
				view.setHorizontallyScrolling(false);
				view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			} else {
				view.setHorizontallyScrolling(false);
			}

			// Only "nowrap" gives a single line; line spacing below applies only to multi-line
			// labels.
			final boolean singleLine = s.white_space.equalsIgnoreCase("nowrap") ? true : false;
			view.setSingleLine(singleLine);

			if (!singleLine) {
				// "150%" becomes 150 and then a multiplier of 1.5. The 100 passed to
				// Utilities.getInt is its fallback, which gives a multiplier of 1.
				final float multiplierF = Utilities.getInt(s.line_height.toLowerCase().replaceAll("%", ""), 100) / 100f;
				view.setLineSpacing(0, multiplierF);
			}

			// A blank label_type leaves the current text alone. "html" keeps the formatting,
			// "string" parses the HTML but keeps only the plain text, and any other type sets the
			// label exactly as written.
			if (!s.label_type.trim().equals("")) {
				if (s.label_type.equalsIgnoreCase("html")) {
					view.setText(Html.fromHtml(s.label));
				} else if (s.label_type.equalsIgnoreCase("string")) {
					view.setText(Html.fromHtml(s.label).toString());
				} else {
					view.setText(s.label);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Like the other methods, this leaves the current background or image in place when Drawables
	 * returns null for it.
	 */
	public static void setImageViewStyle(ImageView view, StyleSheet s) {
		try {
			view.setPadding(s.getIconPaddingLeft(), s.getIconPaddingTop(), s.getIconPaddingRight(),
					s.getIconPaddingBottom());

			final Drawable bg = Drawables.getDrawable(view.getContext(), s.icon_background_color, null);
			if (bg != null) {
				view.setBackgroundDrawable(bg);
			}

			final Drawable icon = Drawables.getDrawable(view.getContext(), s.icon_url, null);
			if (icon != null) {
				view.setImageDrawable(icon);
			}
			// Alpha and scale type come from the StyleSheet's own getters, so their
			// string-to-value mapping lives there.
			view.setAlpha(s.getIconAlpha());

			view.setScaleType(s.getIconScaleType());
		} catch (Exception e) {}
	}
}
