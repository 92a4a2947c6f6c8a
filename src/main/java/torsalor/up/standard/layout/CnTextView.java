/*
 * TextView helpers for rich text. setEmojiText and setHtml render HTML whose img tags are resolved
 * through EmojiDrawableGetter. setClickMethod reroutes clicks on existing links to
 * FileListeners.popup. setTextSelectable calls setTextIsSelectable only when reflection finds it.
 */
package torsalor.up.standard.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.up.file.FileListeners;
import torsalor.up.standard.clazz.Clazz;
import torsalor.up.standard.clazz.Emoji;

public class CnTextView extends TextView {
    
    /**
     * Resolves each img source through Drawables.getDrawable and bounds it as a square of the
     * given side, so emoji follow the text's line height.
     */
    public static class EmojiDrawableGetter implements Html.ImageGetter {
        final Context context;
        private final int size;
        public EmojiDrawableGetter(Context context, int size) {
            this.context = context;
            this.size = size;
        }
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = torsalor.up.media.Drawables.getDrawable(context, source);
            drawable.setBounds(0, 0, size, size);
            return drawable;
        }
    }
    
    public CnTextView(Context context) {
        super(context);
    }
    
    public void setBold(boolean b) {
        if (b) {
            this.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        } else {
            this.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }
    
    public void setEmojiText(String text) {
        // Ampersands and angle brackets are escaped first, so they display as characters while
        // the img tags added below stay tags.
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        for (int i = 0; i < Emoji.LIST.length; i++) {
            s = s.replace(Emoji.LIST[i], "<img src='resource://emoji_" + i + "'/>");
        }
        // Newlines become <br> because Html.fromHtml collapses raw line breaks; the image side is
        // the line height plus scale(10).
        super.setText(Html.fromHtml(s.replace("\n", "<br>"), new EmojiDrawableGetter(this.getContext(), this.getLineHeight() + Noza.scale(10.0F)), null));
    }
    
    public void setHtml(String text) {
        super.setText(Html.fromHtml(text, new EmojiDrawableGetter(this.getContext(), this.getLineHeight() + Noza.scale(10.0F)), null));
    }
    
    public void setClickMethod(final NozaLayout upLayout) {
        CharSequence str = this.getText();
        // Only spannable text can carry URLSpans, so plain text is left untouched.
        if (str instanceof Spannable) {
            final int end = str.length();
            Spannable text = (Spannable) str;
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            URLSpan[] urls = text.getSpans(0, end, URLSpan.class);
            for (final URLSpan url : urls) {
                final String link = url.getURL();
                URLSpan myURLSpan = new URLSpan(link) {
                    @Override
                    public void onClick(View widget) {
                        FileListeners.popup(upLayout, link);
                    }
                };
                style.removeSpan(url);
                // The replacement span covers the same range as the original, so the link's extent
                // is unchanged.
                style.setSpan(myURLSpan, text.getSpanStart(url), text.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            // Clearing the auto-link mask keeps setText from detecting links again and replacing
            // the custom spans.
            this.setAutoLinkMask(0);
            this.setText(style);
        }
    }
    
    public void setTextSelectable(boolean selectable) {
        try {
            Method mMethod = Clazz.getMethod(TextView.class, "setTextIsSelectable");
            // When the lookup yields null or the invocation throws, the call does nothing.
            if (mMethod != null) mMethod.invoke(this, selectable);
        } catch (Exception e) {}
    }
    
}
