/*
 * Shows the title-bar content for the current main page by switching among four children of a
 * ViewAnimator. Pages 0 to 2 get a three-tab slider, page 3 a discover header with sex and
 * location filter buttons, page 4 a chat title, and any other page a me title. The owner calls
 * onScroll and setCurrent as the pager moves, and tapping a slider tab calls back through
 * onSetIndex. A filter button opens a MenuDialog; a new choice is stored on the user record,
 * saved, and used to refresh the user list.
 */
package torsalor.noza;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.up.standard.MenuDialog;
import torsalor.up.standard.layout.SliderTabHeader;
import torsalor.up.standard.layout.TextButton;
import torsalor.up.standard.layout.VLine;

public class MainHeader extends ViewAnimator {

    private final Context context;

    public MainHeader(NozaLayout upLayout, Storage.IntRunnable onSetIndex) {
        super(upLayout.context);

        this.upLayout = upLayout;
        this.context = upLayout.context;
        this.onSetIndex = onSetIndex;

        // The inner headers read context and upLayout from this instance while they are
        // constructed, so both fields must be assigned first.
        questionHeader = new QuestionHeader();
        discoverHeader = new DiscoverHeader();
        chatHeader = new OtherHeader(R.string.chat);
        meHeader = new OtherHeader(R.string.me);

        this.setBackgroundColor(Color.TRANSPARENT);
        // The order of these children fixes the indices changeHeader uses: 0 slider, 1 discover, 2
        // chat, 3 me.
        this.addView(questionHeader, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(discoverHeader, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(chatHeader, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(meHeader, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only pages 0 to 2 have slider tabs, so scroll progress on later pages is dropped. A scroll
     * from page 2 toward page 3 still reaches the slider as position 2.
     */
    public void onScroll(int position, float positionOffset,
            int positionOffsetPixels) {
        if ((position == 0) || (position == 1) || (position == 2)) {
            questionHeader.onScroll(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    /**
     * Moves the slider highlight for pages 0 to 2, then picks the header child for any page.
     */
    public void setCurrent(int position) {
        if ((position == 0) || (position == 1) || (position == 2)) {
            questionHeader.setCurrent(position);
        }
        changeHeader(position);
    }

    private void changeHeader(int position) {
        // Pages 0 to 2 share the slider, 3 shows discover and 4 chat. Every other value, including
        // a negative one, shows the me header.
        final int c = this.getDisplayedChild();
        final int next;
        if ((position == 0) || (position == 1) || (position == 2)) {
            next = 0;
        } else if (position == 3) {
            next = 1;
        } else if (position == 4) {
            next = 2;
        } else {
            next = 3;
        }
        // Moving to a higher child slides the new header up from below while the old one leaves
        // upward, and a lower child reverses this. An equal child does nothing, so moving among
        // pages 0 to 2 keeps the slider without animating.
        if (next > c) {
            this.setInAnimation(getAnimation(1, 0));
            this.setOutAnimation(getAnimation(0, -1));
            this.setDisplayedChild(next);
        } else if (next < c) {
            this.setInAnimation(getAnimation(-1, 0));
            this.setOutAnimation(getAnimation(0, 1));
            this.setDisplayedChild(next);
        }
    }

    /**
     * Translates only along Y, in multiples of the view's own height, so from 1 to 0 enters from
     * one full height below. The animation lasts 250 ms and plays once.
     */
    private Animation getAnimation(float from, float to) {
        final TranslateAnimation rtn = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, from,
                TranslateAnimation.RELATIVE_TO_SELF, to);
        rtn.setDuration(250);
        rtn.setRepeatCount(0);
        return rtn;
    }

    private final NozaLayout upLayout;
    /**
     * Called with a page index when a slider tab is tapped.
     */
    private final Storage.IntRunnable onSetIndex;

    /**
     * Tabs are added in page order, so each tab's position matches the index it passes to
     * onSetIndex.
     */
    private class QuestionHeader extends SliderTabHeader {

        public QuestionHeader() {
            super(context, Skin.BG);

            this.addTab(R.string.category_work, new Runnable() {
                @Override
                public void run() {
                    onSetIndex.run(0);
                }
            });
            this.addTab(R.string.category_life, new Runnable() {
                @Override
                public void run() {
                    onSetIndex.run(1);
                }
            });
            this.addTab(R.string.category_rumor, new Runnable() {
                @Override
                public void run() {
                    onSetIndex.run(2);
                }
            });
        }

    }

    final private QuestionHeader questionHeader;

    private class DiscoverHeader extends LinearLayout {

        /**
         * The labels show the stored filter choice; they start empty and init() fills them.
         */
        final TextButton sex;
        final TextButton location;

        public DiscoverHeader() {
            super(context);
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);

            final OtherHeader text = new OtherHeader(R.string.discover);
            final int padding = Noza.scale(12);

            // Each tap builds a fresh three-entry menu, so the check icon reflects the
            // lastLoginSex value at the moment of the tap.
            sex = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK,
                    Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
                            // Each entry shows sign_ok when it is the current choice, and picking
                            // it again does nothing. Picking another one updates the label, stores
                            // and saves the value, refreshes the user list and logs an analytics
                            // event named for the choice.
                            commands.add(new MenuDialog.Command(
                                    (upLayout.user.lastLoginSex == 0) ? R.drawable.sign_ok
                                            : R.drawable.sign_no, context
                                            .getString(R.string.chemical_sex_all),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (upLayout.user.lastLoginSex != 0) {
                                                sex.setText(R.string.chemical_sex_all);
                                                upLayout.user.lastLoginSex = 0;
                                                upLayout.user.save();
                                                upLayout.refreshUserList();
                                                MobclickAgent.onEvent(
                                                        getContext(),
                                                        "filter_sex");
                                            }
                                        }
                                    }));
                            commands.add(new MenuDialog.Command(
                                    (upLayout.user.lastLoginSex == 1) ? R.drawable.sign_ok
                                            : R.drawable.sign_no, context
                                            .getString(R.string.chemical_sex_diff),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (upLayout.user.lastLoginSex != 1) {
                                                sex.setText(R.string.chemical_sex_diff);
                                                upLayout.user.lastLoginSex = 1;
                                                upLayout.user.save();
                                                upLayout.refreshUserList();
                                                MobclickAgent.onEvent(
                                                        getContext(),
                                                        "filter_sex_diff");
                                            }
                                        }
                                    }));
                            // The condition is written the other way round from the first two but
                            // gives the same result: sign_ok only when the value is 2.
                            commands.add(new MenuDialog.Command(
                                    (upLayout.user.lastLoginSex != 2) ? R.drawable.sign_no
                                            : R.drawable.sign_ok, context
                                            .getString(R.string.chemical_sex_same),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (upLayout.user.lastLoginSex != 2) {
                                                sex.setText(R.string.chemical_sex_same);
                                                upLayout.user.lastLoginSex = 2;
                                                upLayout.user.save();
                                                upLayout.refreshUserList();
                                                MobclickAgent.onEvent(
                                                        getContext(),
                                                        "filter_sex_same");
                                            }
                                        }
                                    }));
                            // The header's height is passed to the menu along with the commands.
                            new MenuDialog(upLayout, commands, MainHeader.this.getHeight());
                        }
                    });
            sex.setPadding(padding, padding, padding, padding);

            // Same pattern as the sex menu, applied to lastLoginLocation: 0 all, 1 same province,
            // 2 same city.
            location = new TextButton(context, "", 13, Skin.TITLE_COLOR_DARK,
                    Skin.TITLE_BG, Skin.TITLE_BG_PRESSED, new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<MenuDialog.Command> commands = new ArrayList<MenuDialog.Command>();
                            commands.add(new MenuDialog.Command(
                                    (upLayout.user.lastLoginLocation == 0) ? R.drawable.sign_ok
                                            : R.drawable.sign_no, context
                                            .getString(R.string.chemical_location_all),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (upLayout.user.lastLoginLocation != 0) {
                                                location.setText(R.string.chemical_location_all);
                                                upLayout.user.lastLoginLocation = 0;
                                                upLayout.user.save();
                                                upLayout.refreshUserList();
                                                MobclickAgent.onEvent(
                                                        getContext(),
                                                        "filter_location");
                                            }
                                        }
                                    }));
                            commands.add(new MenuDialog.Command(
                                    (upLayout.user.lastLoginLocation == 1) ? R.drawable.sign_ok
                                            : R.drawable.sign_no,
                                    context.getString(R.string.chemical_location_sameprovince),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (upLayout.user.lastLoginLocation != 1) {
                                                location.setText(R.string.chemical_location_sameprovince);
                                                upLayout.user.lastLoginLocation = 1;
                                                upLayout.user.save();
                                                upLayout.refreshUserList();
                                                MobclickAgent.onEvent(
                                                        getContext(),
                                                        "filter_location_sameprovince");
                                            }
                                        }
                                    }));
                            commands.add(new MenuDialog.Command(
                                    (upLayout.user.lastLoginLocation != 2) ? R.drawable.sign_no
                                            : R.drawable.sign_ok, context
                                            .getString(R.string.chemical_location_samecity),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (upLayout.user.lastLoginLocation != 2) {
                                                location.setText(R.string.chemical_location_samecity);
                                                upLayout.user.lastLoginLocation = 2;
                                                upLayout.user.save();
                                                upLayout.refreshUserList();
                                                MobclickAgent.onEvent(
                                                        getContext(),
                                                        "filter_location_samecity");
                                            }
                                        }
                                    }));
                            new MenuDialog(upLayout, commands, MainHeader.this.getHeight());
                        }
                    });
            // Doubling the right padding keeps the last button further from the right edge than
            // the others.
            location.setPadding(padding, padding, padding * 2, padding);

            // The title takes weight 1, so it fills the free width and pushes both buttons and the
            // 2 by 24 divider to the right.
            this.addView(text, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            this.addView(sex, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.addView(new VLine(context, Skin.COLOR_DARK),
                    new LinearLayout.LayoutParams(Noza.scale(2), Noza.scale(24)));
            this.addView(location, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Must run after both buttons exist, because it sets their text.
            init();
        }

        /**
         * Syncs the labels with the stored values. A value outside 0 to 2 leaves a label
         * unchanged, which means empty on first build.
         */
        public void init() {
            if (upLayout.user.lastLoginSex == 0) {
                sex.setText(R.string.chemical_sex_all);
            } else if (upLayout.user.lastLoginSex == 1) {
                sex.setText(R.string.chemical_sex_diff);
            } else if (upLayout.user.lastLoginSex == 2) {
                sex.setText(R.string.chemical_sex_same);
            }
            if (upLayout.user.lastLoginLocation == 0) {
                location.setText(R.string.chemical_location_all);
            } else if (upLayout.user.lastLoginLocation == 1) {
                location.setText(R.string.chemical_location_sameprovince);
            } else if (upLayout.user.lastLoginLocation == 2) {
                location.setText(R.string.chemical_location_samecity);
            }
        }

    }

    final private DiscoverHeader discoverHeader;

    /**
     * Single-line title ellipsized at the end, used for chat, me and the discover title.
     */
    private class OtherHeader extends TextView {

        public OtherHeader(int text) {
            super(context);

            this.setBackgroundColor(Color.TRANSPARENT);
            this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.setTextSize(18);
            this.setTextColor(Skin.TITLE_COLOR);
            this.setSingleLine(true);
            this.setEllipsize(TextUtils.TruncateAt.END);

            this.setText(text);
        }

    }

    final private OtherHeader chatHeader;
    final private OtherHeader meHeader;
}
