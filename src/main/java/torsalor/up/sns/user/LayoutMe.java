/*
 * Builds the scrolling "me" page: a vertical list of tappable rows grouped by blank spacers and
 * separator lines. Each row is a ListLine that runs a Runnable opening another screen or dialog
 * for the same NozaLayout. LayoutMe only wraps MeList in a ScrollView, and MeList fixes the rows
 * and their order in its constructor. No state is kept after construction.
 */
package torsalor.up.sns.user;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.question.dialog.QuestionModeDialog;
import torsalor.up.barcode.BarcodeManager;
import torsalor.up.favorite.FavoriteManager;
import torsalor.up.file.FileListeners;
import torsalor.up.sns.PhotoListDialog;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SignTextView;

/**
 * A ScrollView accepts one direct child, so every row lives inside the single MeList.
 */
public class LayoutMe extends ScrollView {

    final NozaLayout upLayout;
    final MeList list;

    public LayoutMe(final NozaLayout upLayout) {
        super(upLayout.context);
        this.upLayout = upLayout;
        setBackgroundColor(Skin.BG);

        list = new MeList(upLayout);
        addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1));
    }

    /**
     * Empty body; calling it currently has no effect.
     */
    public void refreshSign() {
    }

    /**
     * One reusable row: a 48-scaled icon, a title from a string resource, and a touch handler over
     * the whole row.
     */
    public static class ListLine extends LinearLayout {

        public static int TITLE_WIDTH = 135;

        public final ImageView icon;
        public final SignTextView titleView;

        /**
         * title is a string resource id, not text. runnable may be null, in which case a tap only
         * triggers the TouchListener's background handling.
         */
        public ListLine(final Context context, final int iconRes, final int title, final Runnable runnable) {
            super(context);

            setOrientation(LinearLayout.HORIZONTAL);
            setBackgroundColor(Color.WHITE);
            setGravity(Gravity.CENTER_VERTICAL);

            setPadding(Noza.scale(20), Noza.scale(15), Noza.scale(20), Noza.scale(15));

            icon = new ImageView(context);
            icon.setImageResource(iconRes);
            addView(icon, Noza.scale(48), Noza.scale(48));

            titleView = new SignTextView(context);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setGravity(Gravity.LEFT);
            titleView.setTextSize(16);
            titleView.setTextColor(Skin.COLOR);
            titleView.setText(title);
            titleView.setPadding(Noza.scale(16), 0, Noza.scale(10), 0);
            // Weight 1 makes the title fill whatever width the icon leaves.
            addView(titleView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // The listener is attached to the whole row, so taps on the icon or the padding also
            // fire the action; white and light gray are the two backgrounds given to setBg.
            setOnTouchListener(new TouchListener(this, new Runnable() {
                public void run() {
                    if (runnable != null) runnable.run();
                }
            }, null).setBg(Color.WHITE, Color.LTGRAY));
        }
    }

    /**
     * Order of addView is display order: four groups (profile and photos; dna, questions and
     * favorites; gameday and barcode; settings), each separated by a Blank of Noza.scale(30).
     * Every row has a Line above and below.
     */
    public class MeList extends LinearLayout {

        public MeList(final NozaLayout upLayout) {
            super(upLayout.context);
            setBackgroundColor(Skin.BG);
            setOrientation(LinearLayout.VERTICAL);

            final Context context = upLayout.context;
            // One params object is shared by all rows; that holds only while no row changes its
            // layout params in place.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            final int blank = Noza.scale(30);
            addView(new Blank(context, blank));
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_profile, R.string.myprofile, new Runnable() {
                public void run() {
                    MyProfile.open(upLayout);
                }
            }), params);
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_photo, R.string.myphoto, new Runnable() {
                public void run() {
                    PhotoListDialog.open(upLayout, null);
                }
            }), params);
            addView(new Line(context));

            addView(new Blank(context, blank));
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_dna, R.string.mydna, new Runnable() {
                public void run() {
                    // Opens MyAnswers with its boolean flag set to false.
                    new MyAnswers(upLayout, false);
                }
            }), params);
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_question, R.string.myquestion, new Runnable() {
                public void run() {
                    // Passes mode 2 to QuestionModeDialog.open.
                    QuestionModeDialog.open(upLayout, 2);
                }
            }), params);
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_favorite, R.string.myfavorite, new Runnable() {
                public void run() {
                    FavoriteManager.open(upLayout);
                }
            }), params);
            addView(new Line(context));

            addView(new Blank(context, blank));
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_game, R.string.gameday, new Runnable() {
                public void run() {
                    // FileListeners.popup is keyed by the string "torsalor:gameday".
                    FileListeners.popup(upLayout, "torsalor:gameday");
                }
            }), params);
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_barcode, R.string.barcode, new Runnable() {
                public void run() {
                    new BarcodeManager(upLayout);
                }
            }), params);
            addView(new Line(context));

            addView(new Blank(context, blank));
            addView(new Line(context));

            addView(new ListLine(context, R.drawable.me_settings, R.string.settings, new Runnable() {
                public void run() {
                    new Settings(upLayout);
                }
            }), params);
            addView(new Line(context));

            addView(new Blank(context, blank));
        }
    }
}
