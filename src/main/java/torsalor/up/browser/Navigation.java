/*
 * Downloads a table of contents from a remote service and, if it parses, opens a dialog that shows
 * the sections of its first category as swipeable pages under a row of tabs. The static open
 * method does the request, the parsing and the checks, then builds the dialog on the UI thread;
 * the constructor assumes at least one category with at least one section. The tab header and the
 * ViewPager are kept in step in both directions: dragging the pager moves the tab indicator, and
 * tapping a tab moves the pager through setIndex. The static dialog field holds the open instance
 * until it is dismissed.
 */
package torsalor.up.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.file.FileListeners;
import torsalor.up.media.toc.Toc;
import torsalor.up.standard.Alert;
import torsalor.up.standard.HelpDialog;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.SliderTabHeader;

public class Navigation extends UpDialog {
	
	/**
	 * Set to the new instance at the end of the constructor and reset to null by the dismiss
	 * listener, so it is null whenever no navigation dialog is showing.
	 */
	public static Dialog dialog = null;
	public static void open(final NozaLayout upLayout) {
		final Context context = upLayout.context;
		// Fallback used only when the package info lookup throws; the exception is swallowed.
		int versionCode = 40;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {}
		// The request url carries the user's argument string and the installed version code, so a
		// different user or app version gives a different url.
		final String url = "https://user.service.example/navigation.php?cache=false&" + upLayout.user.getUrlArgu() + "&version=" + versionCode;
		// The callback receives the path of the local file that holds the response.
		Storage.saveCacheAndRun(upLayout.getContext(), url, new Storage.StringRunnable() {
			@Override
			public void run(final String path) {
				// Every branch below hides this progress indicator before it shows a message or
				// the dialog.
				Progress.show(context, context.getString(R.string.waiting));
				byte[] bytes = Storage.getFileContent(path);
				if (bytes == null) {
					Progress.hide(context);
					Alert.toast(upLayout.context, R.string.error_refresh);
					return;
				}
				// Decoded with the platform default charset.
				String content = new String(bytes);
				// A response starting with "Error:" is shown as a toast and one starting with
				// "Alert:" as an alert dialog, each with the full text including the prefix; any
				// other text is parsed as a table of contents.
				if (content.startsWith("Error:")) {
					Progress.hide(context);
					Alert.toast(upLayout.context, content);
				} else if (content.startsWith("Alert:")) {
					Progress.hide(context);
					Alert.alert(context, content);
				} else {
					final Toc toc = new Toc(upLayout.user).parse(content);
					// These checks guarantee the get(0) calls in the constructor cannot fail on an
					// empty result.
					if (toc == null || toc.categories.size() == 0 || toc.categories.get(0).sections.size() == 0) {
						Progress.hide(context);
						Alert.toast(upLayout.context, R.string.error_refresh);
					} else {
						Progress.hide(context);
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new Navigation(upLayout, toc);
							}
						});
					}
				}
			}
		}, upLayout.user.id);
	}
	
	//Components
	private final DiscoverHeader tab;
	/**
	 * One list page per section of the first category; the index in this list matches the tab
	 * index and the pager page.
	 */
	private final ArrayList<NavigationList> sections = new ArrayList<NavigationList>();
	private final ViewPager pager;
	
	//Constructors
	public Navigation(final NozaLayout upLayout, final Toc toc) {
		super(upLayout, false);
		
		frame.title.setText(R.string.hint_add_as_question_title);
		// Reads the clipboard text; with no text it shows an alert, otherwise the text is passed
		// to FileListeners.popup.
		setTextButton(R.string.open_address_in_clipboard, new Runnable() {
			@Override
			public void run() {
				String text = Storage.getCopyText(context);
				if (text == null) {
					Alert.alert(context, R.string.open_address_in_clipboard_noaddress);
				} else {
					FileListeners.popup(upLayout, text);
				}
			}
		});
		
		// Only the first category is shown; any further categories in the toc are ignored.
		Toc.TocCategory category = toc.categories.get(0);
		for (int i = 0; i < category.sections.size(); i++) {
			NavigationList newSection = new NavigationList(upLayout, category.sections.get(i).items);
			sections.add(newSection);
		}
		
		tab = new DiscoverHeader(category);
		
		pager = new ViewPager(context);
		pager.setBackgroundColor(Color.BLACK);
		final int paddingV = Noza.scale(10);
		pager.setPadding(0, paddingV, 0, paddingV);
		// Scroll offsets go to the header so its indicator follows a drag, and a settled page
		// selection marks that tab as current.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) { }
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				tab.onScroll(arg0, arg1, arg2);
			}
			
			@Override
			public void onPageSelected(int id) {
				tab.setCurrent(id);
			}
		});
		// All pages are built up front, so instantiateItem only attaches the existing list and
		// returns the view itself as the key; isViewFromObject then compares by identity.
		// destroyItem detaches the view but the sections list keeps it for reuse, and saveState
		// returns null, so no page state is restored.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
				((ViewPager) arg0).removeView(sections.get(arg1));
			}
			@Override
			public void finishUpdate(View arg0) { }
			@Override
			public int getCount() {
				return sections.size();
			}
			
			@Override
			public Object instantiateItem(View arg0, int arg1) {
				NavigationList item = sections.get(arg1);
				((ViewPager) arg0).addView(item);
				return item;
			}
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) { }
			
			@Override
			public Parcelable saveState() {
				return null;
			}
			@Override
			public void startUpdate(View arg0) { }
		});
		
		frame.header.setBackgroundColor(Skin.TITLE_BG);
		frame.header.setOrientation(LinearLayout.VERTICAL);
		// The header is vertical: a separator line, then the tab strip at a scaled height of 54.
		frame.header.addView(new Line(context, Skin.TITLE_BG_PRESSED));
		frame.header.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Noza.scale(54)));
		
		frame.content.setBackgroundColor(Color.BLACK);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		dialog = this;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Navigation.dialog = null;
				// On dismiss the static reference is cleared before a garbage collection is
				// requested.
				System.gc();
			}			
		});
		// Opens on the first tab and logs the analytics event for index 0.
		setIndex(0);
		
		// While the user's hintWebWindow flag is set, a help dialog is shown over the navigation;
		// if the user ticks its box, the flag is cleared and saved, so later openings skip it.
		if (upLayout.user.hintWebWindow) {
			HelpDialog.Help help = new HelpDialog.Help();
			help.title = context.getString(R.string.alert);
			help.content = context.getString(R.string.help_add_as_question);
			help.hint = "";
			help.isHiddenChecked = false;
			new HelpDialog(upLayout, help, new Storage.BooleanRunnable() {
				@Override
				public void run(boolean isChecked) {
					if (isChecked) {
						upLayout.user.hintWebWindow = false;
						upLayout.user.save();
					}
				}
			});
		}
		MobclickAgent.onEvent(getContext(), "feature_navigation");
	}
	
	/**
	 * Selects the same index in the header and the pager, with a smooth scroll, and logs an
	 * analytics event with the index appended; tapping the third tab, for example, logs
	 * "feature_navigation_2".
	 */
	private void setIndex(int index) {
		tab.setCurrent(index);
		pager.setCurrentItem(index, true);
		MobclickAgent.onEvent(getContext(), "feature_navigation_" + index);
	}
	
	/**
	 * Builds one tab per section of the category, in section order and with text size 14. Each
	 * tab's click runs setIndex with its own position, which matches that section's page in the
	 * pager.
	 */
	private class DiscoverHeader extends SliderTabHeader {
		public DiscoverHeader(Toc.TocCategory category) {
			super(Navigation.this.context, Color.BLACK);
			
			for (int i = 0; i < category.sections.size(); i++) {
				final Toc.TocSection section = category.sections.get(i);
				// A final copy of the loop index is needed so the anonymous Runnable can capture
				// it.
				final int position = i;
				addTab(section.title, 14, new Runnable() {
					@Override
					public void run() {
						setIndex(position);
					}
				});
			}
		}
	}
	
}
