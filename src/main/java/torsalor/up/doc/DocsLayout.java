/*
 * Shows a vertical list of related documents under a "more" splitter, one tappable row per
 * document. set() rebuilds the rows from scratch. Each row shows the waiting text until its
 * document's mix loads, then shows its title or summary. Tapping a row opens the document's app
 * URL.
 */
package torsalor.up.doc;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Splitter;

public class DocsLayout extends LinearLayout {

    private final UpLayout upLayout;

    public DocsLayout(UpLayout upLayout) {
        super(upLayout.context);
        this.upLayout = upLayout;
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(Color.TRANSPARENT);
        final int padding = UpLayout.scale(15);
        // The bottom padding is twice the side padding, which leaves space below the last row.
        this.setPadding(padding, 0, padding, UpLayout.scale(30));
    }

    /**
     * Old rows are removed first, so repeated calls replace the list rather than add to it. An
     * empty list hides the whole view.
     */
    public void set(ArrayList<Doc> docs) {
        this.removeAllViews();
        if (docs.size() == 0) {
            this.setVisibility(View.GONE);
        } else {
            final Splitter splitter = new Splitter(upLayout.context, R.string.more, Color.GRAY);
            this.addView(splitter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            final Blank blank = new Blank(upLayout.context, UpLayout.scale(10));
            this.addView(blank);
            for (int i = 0; i < docs.size(); i++) {
                DocItemLine line = new DocItemLine(docs.get(i));
                this.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An inner (non-static) class, so it can use the enclosing layout's upLayout for its context.
     */
    public class DocItemLine extends LinearLayout {

        private final ImageView icon;
        private final CnTextView title;

        public DocItemLine(final Doc doc) {
            super(upLayout.context);
            this.setOrientation(HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);
            this.setBackgroundColor(Color.TRANSPARENT);
            final int padding = UpLayout.scale(5);
            this.setPadding(padding, padding, UpLayout.scale(10), padding);

            icon = new ImageView(upLayout.context);
            icon.setImageResource(R.drawable.go_forward);

            title = new CnTextView(upLayout.context);
            title.setPadding(UpLayout.scale(5), 0, 0, 0);
            title.setBackgroundColor(Color.TRANSPARENT);
            title.setTextSize(13);
            title.setTextColor(Skin.COLOR_DARK);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setText(R.string.waiting);
            this.addView(icon, new LayoutParams(UpLayout.scale(24), UpLayout.scale(24)));
            // Weight 1 lets the title take the width left after the 24-unit icon. The single line
            // ends with an ellipsis.
            this.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            this.setClickable(true);
            // The background switches between transparent and light gray on touch, and a tap opens
            // the document.
            this.setOnTouchListener(new TouchListener(DocItemLine.this, new Runnable() {
                @Override
                public void run() {
                    Url.open(upLayout, doc.getAppUrl());
                }
            }, null).setBg(Color.TRANSPARENT, Color.LTGRAY));

            // Each row starts its own mix load when it is built. The callback replaces the waiting
            // text with the loaded title.
            doc.loadMix(new Runnable() {
                @Override
                public void run() {
                    title.setText(doc.getTitleOrSummary());
                }
            });
        }
    }
}
