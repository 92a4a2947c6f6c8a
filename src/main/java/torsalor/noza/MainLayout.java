/*
 * Builds the main screen as a vertical stack: a title row with a back button and the MainHeader,
 * then the MainPager filling the remaining height, then the MainTabBar. Header tabs and tab-bar
 * taps go through setIndex, while swipes go through the pager's listener. Both paths update the
 * header, the tab bar and the pager to the same page.
 */
package torsalor.noza;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.up.standard.QuitDialog;
import torsalor.up.standard.layout.ImageFrameButton;

public class MainLayout extends LinearLayout {

    public MainLayout(NozaLayout upLayout) {
        super(upLayout.context);

        this.setBackgroundColor(Skin.BG);
        this.setOrientation(LinearLayout.VERTICAL);

        tabHeader = new MainHeader(upLayout, new Storage.IntRunnable() {
            @Override
            public void run(int index) {
                setIndex(index);
            }
        });

        tabBar = new MainTabBar(upLayout, new Storage.IntRunnable() {
            @Override
            public void run(int index) {
                setIndex(index);
            }
        });
        pager = new MainPager(upLayout);
        // Swipes drive the header slider and tab-bar indicator continuously. Selecting a page
        // syncs both, refreshes the pager and requests garbage collection.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabHeader.onScroll(position, positionOffset, positionOffsetPixels);
                tabBar.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                tabHeader.setCurrent(position);
                tabBar.selectTab(position);
                pager.refresh();
                System.gc();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Unused
            }
        });

        final int padding = Noza.scale(12);
        // One size sets the back button's square, the title row's height and the tab bar's height.
        final int size = Noza.scale(72);

        final ImageFrameButton back = new ImageFrameButton(upLayout.context,
                R.drawable.menu_back, new Runnable() {
                    @Override
                    public void run() {
                        // The back button only opens the quit dialog; nothing closes directly
                        // here.
                        new QuitDialog(upLayout);
                    }
                });
        back.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.pressedColor = Skin.TITLE_BG_PRESSED;
        back.setPadding(padding, padding, Noza.scale(8), padding);

        final LinearLayout titleLayout = new LinearLayout(upLayout.context);
        titleLayout.setBackgroundColor(Skin.TITLE_BG);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleLayout.addView(back, new LinearLayout.LayoutParams(size, size));
        titleLayout.addView(tabHeader, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, size, 1.0f));
        this.addView(titleLayout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, size));
        // Weight 1 lets the pager take whatever height the two fixed-height rows leave.
        this.addView(pager, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        this.addView(tabBar, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, size));
    }

    final private MainHeader tabHeader;
    final private MainTabBar tabBar;
    final private MainPager pager;

    public void setIndex(int index) {
        // Any Error or Exception is swallowed, so a failed sync leaves the screen as it was.
        try {
            // When the index changes, the pager's onPageSelected does the syncing.
            if (pager.getCurrentItem() != index) {
                pager.setCurrentItem(index, true);
                return;
            }
            // Already on this page, so onPageSelected will not fire; syncing and refreshing here
            // means tapping the current tab still refreshes it.
            tabHeader.setCurrent(index);
            tabBar.selectTab(index);
            pager.refresh();
            System.gc();
        } catch (Error | Exception e) {
        }
    }

    /**
     * Updates the sign markers on both the tab bar and the pager, ignoring failures as setIndex
     * does.
     */
    public void refreshSign() {
        try {
            tabBar.refreshSign();
            pager.refreshSign();
        } catch (Error | Exception e) {
        }
    }

    public void refresh() {
        pager.refresh();
    }

    public void refreshUserList() {
        pager.refreshUserList();
    }

}
