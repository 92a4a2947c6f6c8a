/*
 * Assembles the main screen as a vertical stack: a title row holding a back button and the
 * MainHeader, then the MainPager filling the remaining height, then the MainTabBar at the bottom.
 * Taps in the header or the tab bar go through setIndex. The pager's page-change listener keeps
 * the header and the tab bar in step with swipes.
 */
package torsalor.noza.main.pager;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.QuitDialog;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.layout.ImageFrameButton;

public class MainLayout extends LinearLayout {
	
	public MainLayout(final NozaLayout upLayout) {
		super(upLayout.context);
		setBackgroundColor(Skin.BG);
		setOrientation(VERTICAL);
		tabHeader = new MainHeader(upLayout, new Storage.IntRunnable() {
			public void run(int index) {
				setIndex(index);
			}
		});
		tabBar = new MainTabBar(upLayout, new Storage.IntRunnable() {
			public void run(int index) {
				setIndex(index);
			}
		});
		pager = new MainPager(upLayout);
		// On every scroll frame the header and the tab bar follow the finger; on selection they
		// snap to the page, and the pager refreshes before a garbage collection is requested.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				tabHeader.onScroll(position, positionOffset, positionOffsetPixels);
				tabBar.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
			public void onPageSelected(int position) {
				tabHeader.setCurrent(position);
				tabBar.selectTab(position);
				pager.refresh();
				System.gc();
			}
			
		});
		
		final int padding = Noza.scale(12);
		final int size = Noza.scale(72);
		
		ImageFrameButton back = new ImageFrameButton(upLayout.context, R.drawable.menu_back, new Runnable() {
			public void run() {
				new QuitDialog(upLayout);
			}
		});
		back.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		back.pressedColor = Skin.TITLE_BG_PRESSED;
		back.setPadding(padding, padding, Noza.scale(8), padding);
		
		final LinearLayout titleLayout = new LinearLayout(upLayout.context);
		titleLayout.setBackgroundColor(Skin.TITLE_BG);
		titleLayout.setOrientation(HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.addView(back, new LinearLayout.LayoutParams(size, size));
		// The header takes all the width left after the fixed-size back button.
		titleLayout.addView(tabHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, size, 1));
		
		addView(titleLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, size));
		// The pager gets weight 1 so it fills whatever the fixed-height title row and tab bar
		// leave.
		addView(pager, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		addView(tabBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, size));
	}
	
	/**
	 * Called from taps in the header and the tab bar. When the index changes, the pager's
	 * onPageSelected does the syncing; it is done here only for an index equal to the
	 * current page. Any Error or Exception is swallowed, so callers get no failure signal.
	 */
	public void setIndex(int index) {
		try {
			if (pager.getCurrentItem() != index) {
				pager.setCurrentItem(index, true);
				return;
			}
			tabHeader.setCurrent(index);
			tabBar.selectTab(index);
			pager.refresh();
			System.gc();
		} catch (Error e) { } catch (Exception e) { }
	}
	/**
	 * Failures are swallowed as in setIndex, so a throw in the tab bar also skips the pager's
	 * refresh.
	 */
	public void refreshSign() {
		try {
			tabBar.refreshSign();
			pager.refreshSign();
		} catch (Error e) { } catch (Exception e) { }
	}
	/**
	 * refresh and refreshUserList pass straight to the pager without the try/catch guard.
	 */
	public void refresh() {
		pager.refresh();
	}
	public void refreshUserList() {
		pager.refreshUserList();
	}
	private final MainHeader tabHeader;
	private final MainTabBar tabBar;
	private final MainPager pager;
}
