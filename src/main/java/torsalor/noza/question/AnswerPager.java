/*
 * Shows, in a dialog, three swipeable pages for one choice item of a question: an answer-record
 * list, pie charts per choice and pie charts by sex. A three-tab slider header and a ViewPager
 * stay in step. Tapping a tab sets both the header and the pager, and swiping reports scroll
 * offsets and the selected page back to the header. The constructor starts loading the answer list
 * at once and calls loadPie 300 ms later. loadPie fills the two pie layouts and puts a
 * snapshot-and-share button above each.
 */
package torsalor.noza.question;

import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.up.doc.Comment;
import torsalor.up.mix.Item;
import torsalor.up.mix.choice.ChoicePies;
import torsalor.up.mix.choice.ChoiceReportItemView;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.util.Network;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.ImageViewer;
import torsalor.up.util.layout.CnListFrame;
import torsalor.up.util.layout.SliderTabHeader;
import torsalor.up.util.layout.TextButton;

public class AnswerPager extends UpDialog {
	
	private final Question doc;
	private final Item mixItem;
	
	private final SliderTabHeader header;
	
	private final CnListFrame choiceList;
	private final LinearLayout pieActions;
	private final LinearLayout pieSex;
	private final ScrollView pieActionsScroller;
	private final ScrollView pieSexScroller;
	
	private final ViewPager pager;
	
	public AnswerPager(UpLayout upLayout, Question doc, Item mixItem) {
		super(upLayout, false);
		this.doc = doc;
		this.mixItem = mixItem;
		this.frame.content.setBackgroundColor(Color.DKGRAY);
		this.frame.title.setVisibility(View.GONE);
		header = new SliderTabHeader(context, Skin.BG);
		// Each tab's index must match getView's page order: 0 is the answer list, 1 is the pies
		// per choice and 2 is the pies by sex.
		header.addTab(R.string.vote_record, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(0);
				pager.setCurrentItem(0, true);
			}
		});
		header.addTab(R.string.task_pie_choice, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(1);
				pager.setCurrentItem(1, true);
			}
		});
		header.addTab(R.string.task_pie_sex, 14, new Runnable() {
			@Override
			public void run() {
				header.setCurrent(2);
				pager.setCurrentItem(2, true);
			}
		});
		header.setCurrent(0);
		// The header goes in at position 1 of the title row with weight 1, so it fills the width
		// that the hidden title would use.
		this.frame.titleLayout.addView(header, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
		choiceList = new CnListFrame(upLayout, R.string.nocontent, false, false, false) {
			
			private final ArrayList<Comment> items = new ArrayList<Comment>();
			
			@Override
			public int getItemCount() {
				return items.size();
			}
			
			@Override
			public View getItemView(final int position, View view, ViewGroup parent) {
				if (view == null) view = new ChoiceReportItemView(upLayout);
				// The choice text is looked up in mixItem's options, which assumes mixItem is an
				// ItemSingleChoice. Any exception leaves the row unfilled.
				try {
					final Comment comment = items.get(position);
					((ChoiceReportItemView)view).set(comment, ((ItemSingleChoice)mixItem).options.get(comment.getTypeOrChoice()).text, list.isScrolling());
				} catch (Exception e) {}
				return view;
			}
			
			@Override
			protected final void loadItems(int loadMode) {
				// The newest-or-more decision is taken before the request, so the callback knows
				// whether to clear the list or append the fetched lines after the existing rows.
				final boolean getNewest = list.shouldGetLatest(loadMode);
				String url = "https://api.qa-service.example/answers.php";
				url += "?" + upLayout.user.getUrlArgu();
				url += "&qid=" + doc.getId();
				// The mixitem argument is sent only when the item has an id. Without it the
				// request names only the question.
				if (mixItem.getId() != null) url += "&mixitem=" + mixItem.getId();
				Network.getLines(upLayout.user, url, new Utils.StringRunnable() {
					@Override
					public void run(String rtn) {
						list.showError(rtn);
					}
				}, new Utils.StringListRunnable() {
					@Override
					public void run(ArrayList<String> lines) {
						if (getNewest) {
							items.clear();
						}
						for (int i = 0; i < lines.size(); i++) {
							// Each line is parsed as a QuestionAnswer, and only answers with a
							// user id are kept.
							final Comment item = (new QuestionAnswer()).parse(lines.get(i));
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
		pieActionsScroller.addView(pieActions, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pieSexScroller = new ScrollView(context);
		pieSexScroller.setFadingEdgeLength(0);
		pieSexScroller.addView(pieSex, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pieSexScroller.setBackgroundColor(Skin.BG);
		pager = new ViewPager(context);
		pager.setBackgroundColor(Skin.BG);
		// The three page views are fields built once. instantiateItem adds the view for the index
		// and destroyItem removes the same one, so a page keeps its loaded content when swiped
		// away and back.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The count must stay equal to the three tabs and to getView's branches.
				return 3;
			}
			@Override
			public void destroyItem(View container, int index, Object object) {
				((ViewPager) container).removeView(getView(index));
			}
			@Override
			public void finishUpdate(View container) {}
			@Override
			public boolean isViewFromObject(View view, Object object) {return view == object;}
			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {}
			@Override
			public Parcelable saveState() {return null;}
			@Override
			public void startUpdate(View container) {}
			@Override
			public Object instantiateItem(View container, int index) {
				final View view = getView(index);
				((ViewPager) container).addView(view, 0);
				return view;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int index, float offset, int offsetPixels) {header.onScroll(index, offset, offsetPixels);}
			@Override
			public void onPageSelected(int index) {
				header.setCurrent(index);
				// Each page change also requests a garbage collection.
				System.gc();
			}
		});
		this.frame.content.setBackgroundColor(Color.WHITE);
		this.frame.content.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		choiceList.refreshData(150);
		MobclickAgent.onEvent(this.getContext(), "dialog_question_answer_pager");
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPie();
			}
		}, 300L);
	}

	/**
	 * Indexes 0 and 1 map to the answer list and the choice pies; every other index maps to the
	 * sex pies.
	 */
	private View getView(int index) {
		final View view;
		if (index == 0) view = choiceList;
		else if (index == 1) view = pieActionsScroller;
		else view = pieSexScroller;
		return view;
	}
	
	/**
	 * The query matches the answer list's query but goes to the rate endpoint. The first returned
	 * list feeds the choice pies and the second feeds the sex pies. Fewer than two lists shows a
	 * toast and leaves both pages empty, and lists after the second are ignored.
	 */
	private void loadPie() {
		String url = "https://api.qa-service.example/rate.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + doc.getId();
		if (mixItem.getId() != null) url += "&mixitem=" + mixItem.getId();
		ChoicePies.getChoiceList(upLayout, url, new ChoicePies.OnChoiceListsReady() {
			@Override
			public void run(ArrayList<ChoicePies.ChoiceList> lists) {
				if (lists.size() < 2) {
					Alert.toast(upLayout.context, "Load pie: items is not 2.");
				} else {
					ChoicePies.addPies(upLayout, pieActions, lists.get(0));
					ChoicePies.addPies(upLayout, pieSex, lists.get(1));
					// The button bar is inserted at index 0, above the pies, with its button
					// aligned right.
					final LinearLayout cutChoice = new LinearLayout(context);
					cutChoice.setBackgroundColor(Color.TRANSPARENT);
					cutChoice.setGravity(Gravity.RIGHT);
					cutChoice.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					final TextButton cutChoiceButton = new TextButton(context, context.getString(R.string.cut_and_share), 12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
						@Override
						public void run() {
							// The bar is hidden during the snapshot so the button stays out of the
							// shared image. INVISIBLE rather than GONE keeps its space, so the
							// layout does not shift.
							cutChoice.setVisibility(View.INVISIBLE);
							ImageViewer.createLayoutSnapshotAndShare(upLayout, pieActions);
							cutChoice.setVisibility(View.VISIBLE);
						}
					});
					cutChoice.addView(cutChoiceButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					pieActions.addView(cutChoice, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					final LinearLayout cutSex = new LinearLayout(context);
					cutSex.setBackgroundColor(Color.TRANSPARENT);
					cutSex.setGravity(Gravity.RIGHT);
					cutSex.setPadding(UpLayout.scale(15), UpLayout.scale(15), UpLayout.scale(15), 0);
					final TextButton cutSexButton = new TextButton(context, context.getString(R.string.cut_and_share), 12, Skin.COLORFUL_TEXT, Skin.BG, Skin.BG_PRESSED, new Runnable() {
						@Override
						public void run() {
							// The same hide, snapshot and show order as for the choice pies,
							// applied to the sex pies.
							cutSex.setVisibility(View.INVISIBLE);
							ImageViewer.createLayoutSnapshotAndShare(upLayout, pieSex);
							cutSex.setVisibility(View.VISIBLE);
						}
					});
					cutSex.addView(cutSexButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					pieSex.addView(cutSex, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
		});
	}
	
}
