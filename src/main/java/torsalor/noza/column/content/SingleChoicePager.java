/*
 * Shows the results of one single-choice item of a content in a dialog with three swipeable pages:
 * the list of individual votes, a pie breakdown by choice and a pie breakdown by sex. open first
 * retrieves the column and answers with an alert when the column keeps its records secret.
 * Otherwise the constructor builds a SliderTabHeader and a ViewPager kept in step with each other,
 * starts loading the vote list, and loads both pies 300 ms later. loadPie fills the two pie pages
 * from one request and adds a cut-and-share button to the top of each.
 */
package torsalor.noza.column.content;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.doc.Comment;
import torsalor.up.mix.Item;
import torsalor.up.mix.choice.ChoicePies;
import torsalor.up.mix.choice.ChoiceReportItemView;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.TextButton;

public class SingleChoicePager extends UpDialog {
	
	private final Content doc;
	private final Item mixItem;
	
	public static void open(final UpLayout upLayout, final Content doc, final Item mixItem) {
		final Context context = upLayout.context;
		Column.retrieve(upLayout.user, doc.columnId, new Column.OnColumnReady() {
			public void run(Column column) {
				// The secret check needs the Column, which is why open goes through
				// Column.retrieve instead of constructing the dialog directly.
				if (column.isRecordSecret()) {
					torsalor.up.util.dialog.Alert.alert(context, R.string.task_column_secret_choice);
				} else {
					new SingleChoicePager(upLayout, column, doc, mixItem);
				}
			}
		});
	}

	public SingleChoicePager(UpLayout upLayout, Column column, Content theDoc, Item theMixItem) {
		super(upLayout, false);

		doc = theDoc;
		mixItem = theMixItem;

		frame.content.setBackgroundColor(Color.DKGRAY);

		frame.title.setVisibility(View.GONE);

		header = new SliderTabHeader(context, Skin.BG);
		header.addTab(R.string.vote_record, 14, new Runnable() {
			public void run() {
				// Each tab updates the header highlight and pages with animation; the page
				// listener below also calls setCurrent, so both paths leave header and pager in
				// agreement.
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.task_pie_choice, 14, new Runnable() {
			public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		header.addTab(R.string.task_pie_sex, 14, new Runnable() {
			public void run() {
				header.setCurrent(2);
				pager.setCurrentItem(2, true);
			}
		});
		header.setCurrent(0);
		// The header goes in at index 1 of the title layout with weight 1, taking the remaining
		// title width in place of the hidden title text.
		frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));

		choiceList = new CnListFrame(upLayout, R.string.nocontent, false, false, false) {
			private final ArrayList<Comment> items = new ArrayList<Comment>();
			public int getItemCount() {
				return items.size();
			}
			public View getItemView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ChoiceReportItemView(upLayout);
				}
				try {
					// The option text comes from the single-choice item by the vote's choice
					// index; a failed cast or missing option throws and is caught, leaving the row
					// as set before.
					Comment comment = items.get(position);
					((ChoiceReportItemView) convertView).set(comment, 
							((ItemSingleChoice) mixItem).options.get(comment.getTypeOrChoice()).text, list.isScrolling());
				} catch (Exception e) {

				}
				return convertView;
			}

			protected final void loadItems(int loadMode) {
				// A newest load restarts the list; any other load pages onward from the last vote
				// held.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "http://domain.app.example/content/singlechoice_users.php".replace("domain", doc.columnDomain);
				url += "?" + upLayout.user.getUrlArgu();
				url += "&content_id=" + doc.getId();
				if (mixItem.getId() != null) {
					url += "&mixitem=" + mixItem.getId();
				}
				// Paging sends the id of the last vote held as lastid so the server can return the
				// votes after it; with 20 votes loaded, the 20th vote's id is sent.
				if (items.size() > 0 && !getNewest) {
					url += "&lastid=" + items.get(items.size() - 1).getId();
				}
				torsalor.up.util.Network.getLines(upLayout.user, url, new torsalor.up.util.Utils.StringRunnable() {
					public void run(String input) {
						list.showError(input);
					}
				}, new torsalor.up.util.Utils.StringListRunnable() {
					public void run(ArrayList<String> lines) {
						if (getNewest) {
							items.clear();
						}
						Comment item;
						for (int i = 0; i < lines.size(); i++) {
							item = new ContentComment().parse(lines.get(i));
							// Lines that parse without a user id are dropped.
							if (item.getUserId() != null) {
								items.add(item);
							}
						}
						list.setHeaderLastUpdate();
						list.refreshList();
					}
				});
			}
		};

		pieActions = new LinearLayout(context);
		pieSex = new LinearLayout(context);
		pieActionsScroller = new ScrollView(context);
		pieActionsScroller.setFadingEdgeLength(0);
		pieActionsScroller.setBackgroundColor(Skin.BG);
		pieActionsScroller.addView(pieActions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		pieSexScroller = new ScrollView(context);
		pieSexScroller.setFadingEdgeLength(0);
		pieSexScroller.addView(pieSex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		pieSexScroller.setBackgroundColor(Skin.BG);

		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);

		final PagerAdapter pagerAdapter = new PagerAdapter() {
			public int getCount() {
				// The page count is fixed at three, matching the three tabs and the three branches
				// of getView.
				return 3;
			}

			public void startUpdate(View container) {

			}

			public void finishUpdate(View container) {

			}

			public Object instantiateItem(View container, int position) {
				// Pages are never created anew: getView returns the same three views each time,
				// and the view itself is the page key, which is why isViewFromObject compares by
				// identity.
				View view = getView(position);
				((ViewPager) container).addView(view, 0);
				return view;
			}

			public void destroyItem(View container, int position, Object object) {
				// Removal looks the view up by position the same way, so instantiate and destroy
				// act on the same view.
				View view = getView(position);
				((ViewPager) container).removeView(view);
			}

			public boolean isViewFromObject(View view, Object object) {
				return (view == object);
			}

			public void restoreState(Parcelable state, ClassLoader loader) {

			}

			public Parcelable saveState() {
				return null;
			}
		};
		pager.setAdapter(pagerAdapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {

			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Scroll progress is forwarded so the header can follow the swipe as it happens.
				header.onScroll(position, positionOffset, positionOffsetPixels);
			}

			public void onPageSelected(int position) {
				header.setCurrent(position);
				System.gc();
			}

		});

		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// The vote list starts loading now, while the pies load from a Handler post 300 ms later,
		// after the constructor has returned.
		choiceList.refreshData(150);

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				loadPie();
			}
		},300);
		
		MobclickAgent.onEvent(getContext(), "dialog_singlechoice_pager");
	}

	private View getView(int position) {
		// Any position other than 0 or 1 yields the sex pie page.
		if (position == 0) {
			return choiceList;
		} else if (position == 1) {
			return pieActionsScroller;
		} else {
			return pieSexScroller;
		}
	}

	private final SliderTabHeader header;
	private final CnListFrame choiceList;
	private final LinearLayout pieActions;
	private final LinearLayout pieSex;
	private final ScrollView pieActionsScroller;
	private final ScrollView pieSexScroller;
	private final ViewPager pager;

	private void loadPie() {
		String url = "http://domain.app.example/content/singlechoices.php".replace("domain", doc.columnDomain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&content_id=" + doc.getId();
		if (mixItem.getId() != null) {
			url += "&mixitem=" + mixItem.getId();
		}
		ChoicePies.getChoiceList(upLayout, url, new ChoicePies.OnChoiceListsReady() {
			public void run(ArrayList<ChoicePies.ChoiceList> items) {
				// The response must hold at least two lists: the first feeds the by-choice page
				// and the second the by-sex page; with fewer, a toast is shown and neither page is
				// filled.
				if (items.size() < 2) {
					torsalor.up.util.dialog.Alert.toast(upLayout.context, "Load pie: items is not 2.");
				} else {
					ChoicePies.addPies(upLayout, pieActions, items.get(0));
					ChoicePies.addPies(upLayout, pieSex, items.get(1));
					
					// A right-aligned button row is inserted at index 0 of each pie page, above
					// the pies.
					final LinearLayout cutChoice = new LinearLayout(context);
					cutChoice.setBackgroundColor(Color.TRANSPARENT);
					cutChoice.setGravity(Gravity.RIGHT);
					cutChoice.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					TextButton cutChoiceButton = new TextButton(context, context.getString(R.string.cut_and_share), 
							12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
								public void run() {
									// The button row is hidden while the snapshot of pieActions is
									// taken and shown again right after.
									cutChoice.setVisibility(View.INVISIBLE);
									torsalor.up.util.file.ImageViewer
											.createLayoutSnapshotAndShare(upLayout, pieActions);
									cutChoice.setVisibility(View.VISIBLE);
								}
					});
					cutChoice.addView(cutChoiceButton,new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					pieActions.addView(cutChoice, 0, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					
					final LinearLayout cutSex = new LinearLayout(context);
					cutSex.setBackgroundColor(Color.TRANSPARENT);
					cutSex.setGravity(Gravity.RIGHT);
					cutSex.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					TextButton cutSexButton = new TextButton(context, context.getString(R.string.cut_and_share), 
							12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
								public void run() {
									// The same hide, snapshot and restore sequence as the
									// by-choice page, applied to pieSex.
									cutSex.setVisibility(View.INVISIBLE);
									torsalor.up.util.file.ImageViewer
											.createLayoutSnapshotAndShare(upLayout, pieSex);
									cutSex.setVisibility(View.VISIBLE);
								}
					});
					cutSex.addView(cutSexButton,new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					pieSex.addView(cutSex, 0, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		});
	}

}
