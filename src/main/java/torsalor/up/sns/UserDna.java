/*
 * Shows a user's answer-based profile in a dialog with two swipeable pages: the user's own DNA
 * page and a chemical match page comparing the viewer with that user. UserDna puts a tab header in
 * the title bar and a ViewPager in the content area. The pager's adapter hands back the same two
 * list instances every time, so each list keeps its loaded rows when the user swipes away and
 * back. Each list asks a server for a stats record to fill its header and for pages of answers,
 * parsing every line into a FriendAnswer. Tab taps, page swipes and the constructor all go through
 * refresh logic that only loads a page while its list is empty.
 */
package torsalor.up.sns;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.layout.QAnswer;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.ListLoadMore;
import torsalor.up.standard.layout.PulldownRefreshListView;
import torsalor.up.standard.layout.ResourceButton;
import torsalor.up.standard.layout.SliderTabHeader;
import torsalor.up.standard.layout.Splitter;
import torsalor.up.standard.layout.TextViewBorderLeft;

public class UserDna extends UpDialog {

	/**
	 * Sits in the title bar in place of the hidden title. Its selected index is kept in step with
	 * the pager by setIndex and onPageSelected.
	 */
	private final FriendHeader tab;

	private final ListOfDnaMatch matchList;

	private final ListOfDna dnaList;

	private final ViewPager pager;

	public UserDna(final NozaLayout upLayout, final String userid) {
		super(upLayout, false);
		// The tab header is added to the same title layout with weight 1, so the text title is
		// hidden to leave the row to the tabs.
		this.frame.title.setVisibility(View.GONE);
		this.tab = new FriendHeader();
		this.frame.titleLayout.addView(this.tab, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));

		matchList = new ListOfDnaMatch(upLayout, userid) {
			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
				// Positions include the stats header view: 0 is the header and 1 is the first
				// answer. The go-top button appears only once the user has scrolled past both, and
				// it hides again when the user returns near the top.
				if (firstVisibleItem > 1) {
					UserDna.this.frame.surprise.showGoTop(new ResourceButton.ButtonResource(
							R.drawable.button_top,
							R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							UserDna.this.goTop();
						}
					});
				} else {
					UserDna.this.frame.surprise.hideGoTop();
				}
			}
		};

		// Same go-top behaviour as the match list. Each page needs its own anonymous subclass
		// because each overrides onScroll on its own list.
		dnaList = new ListOfDna(upLayout, userid) {
			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
				if (firstVisibleItem > 1) {
					UserDna.this.frame.surprise.showGoTop(new ResourceButton.ButtonResource(
							R.drawable.button_top,
							R.drawable.button_top_pressed), new Runnable() {
						@Override
						public void run() {
							UserDna.this.goTop();
						}
					});
				} else {
					UserDna.this.frame.surprise.hideGoTop();
				}
			}
		};

		this.pager = new ViewPager(context);
		this.pager.setBackgroundColor(Skin.BG);
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int state) {
			}

			@Override
			public void onPageScrolled(final int position,
					final float positionOffset, final int positionOffsetPixels) {
				// Passes the drag offset on so the tab indicator slides along with the finger
				// instead of jumping when the page settles.
				tab.onScroll(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(final int position) {
				tab.setCurrent(position);
				frame.surprise.hideGoTop();
				// Leaving a scrolled page would otherwise keep its go-top button on the new page.
				// refresh then loads the newly shown page only if it has no answers yet.
				refresh();
			}
		});

		this.pager.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(final View container, final int index,
					final Object object) {
				// Only detaches the fixed view; the instance and its loaded answers survive and
				// are attached again by instantiateItem.
				final View view = (index == 0) ? dnaList : matchList;
				((ViewPager) container).removeView(view);
			}

			@Override
			public void finishUpdate(final View container) {
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object instantiateItem(final View container, final int index) {
				// Index 0 is the DNA list and 1 the match list. This must agree with the tab order
				// in FriendHeader and with the position checks in goTop and refresh.
				final View view = (index == 0) ? dnaList : matchList;
				((ViewPager) container).addView(view);
				return view;
			}

			@Override
			public boolean isViewFromObject(final View view, final Object object) {
				// instantiateItem returns the view itself as the page key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public void restoreState(final Parcelable state,
					final ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// No pager state is saved, so nothing is restored.
				return null;
			}

			@Override
			public void startUpdate(final View container) {
			}
		});
		this.frame.content.addView(this.pager, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Records an analytics event each time the dialog is built.
		MobclickAgent.onEvent(getContext(), "dialog_chemical_dialog");
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Requests a garbage collection once the dialog closes.
				System.gc();
			}
		});

		this.setIndex(0);
		this.dnaList.refresh(false);
	}

	/**
	 * Scrolls the visible page back to position 0, which is its stats header. Positions other than
	 * 0 and 1 are ignored.
	 */
	private void goTop() {
		final int position = this.pager.getCurrentItem();
		if (position == 0) {
			dnaList.setSelection(0);
		} else if (position == 1) {
			matchList.setSelection(0);
		}
	}

	/**
	 * Single entry point for tab taps and the initial selection. It moves the tab first, then
	 * animates the pager, then loads the target page if it is still empty.
	 */
	private void setIndex(final int index) {
		this.tab.setCurrent(index);
		this.pager.setCurrentItem(index, true);
		refresh();
	}

	/**
	 * A list counts as loaded only once it holds answers. A page whose last load returned no rows,
	 * or failed, is requested again on every later visit.
	 */
	private void refresh() {
		if (this.pager.getCurrentItem() == 0) {
			if (dnaList.isEmpty()) {
				dnaList.refresh(false);
			}
		} else if (this.pager.getCurrentItem() == 1) {
			if (matchList.isEmpty()) {
				// The match list takes no flag; only the DNA page can ask the server to calculate
				// first.
				matchList.refresh();
			}
		}
	}

	/**
	 * Tab header with two tabs at text size 15. Their click handlers route through setIndex, so
	 * tapping a tab keeps the tab, the pager and lazy loading consistent.
	 */
	private class FriendHeader extends SliderTabHeader {
		public FriendHeader() {
			super(UserDna.this.context, Skin.BG);
			this.addTab("DNA", 15, new Runnable() {
				@Override
				public void run() {
					UserDna.this.setIndex(0);
				}
			});
			this.addTab(UserDna.this.context.getString(R.string.chemical_match), 15,
					new Runnable() {
						@Override
						public void run() {
							UserDna.this.setIndex(1);
						}
					});
		}
	}

	/**
	 * Pull-to-refresh list of the answers shown on the chemical match page. A DNAMatchHeader sits
	 * above the answers and a ListLoadMore footer below them. Answers arrive in pages and use the
	 * last qid as the cursor.
	 */
	public static class ListOfDnaMatch extends PulldownRefreshListView {

		/**
		 * Backs the adapter. It is cleared on a pull-down and on every getNewest load, and
		 * appended to when older pages load.
		 */
		private final ArrayList<FriendAnswer> answers = new ArrayList<FriendAnswer>();

		public static class DNAMatchHeader extends LinearLayout {
			final CnTextView title;
			final TextLine chemical;
			final Splitter spliter;

			public DNAMatchHeader(final Context context) {
				super(context);
				this.setOrientation(LinearLayout.VERTICAL);
				this.setBackgroundColor(Skin.BG);
				this.setGravity(Gravity.RIGHT);
				this.setPadding(2 * TextViewBorderLeft.itemPadding,
						TextViewBorderLeft.itemPadding,
						2 * TextViewBorderLeft.itemPadding,
						TextViewBorderLeft.itemPadding);
				this.title = new CnTextView(context);
				this.title.setBackgroundColor(Color.TRANSPARENT);
				this.title.setPadding(0, TextViewBorderLeft.itemPadding, 0,
						TextViewBorderLeft.itemPadding);
				this.title.setTextColor(Skin.COLORFUL);
				this.title.setTextSize(20);
				this.title.setBold(true);
				this.chemical = new TextLine(context, "");
				final CnTextView hint = new CnTextView(context);
				hint.setBackgroundColor(Color.TRANSPARENT);
				hint.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
				hint.setTextColor(Skin.COLOR_DARK);
				hint.setTextSize(11);
				hint.setText(R.string.chemical_help_algorithm);
				this.spliter = new Splitter(context,
						R.string.chemical_hint_answer, Skin.COLOR_DARK);
				final CnTextView descView = new CnTextView(context);
				descView.setBackgroundColor(Color.TRANSPARENT);
				descView.setTextColor(Skin.COLOR_DARK);
				descView.setTextSize(13);
				descView.setText(R.string.chemical_detail_hint);
				this.addView(new Blank(context,
						TextViewBorderLeft.itemPadding));
				this.addView(title, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(chemical, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(hint, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(new Blank(context,
						TextViewBorderLeft.itemPadding * 2));
				this.addView(spliter, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(new Blank(context,
						TextViewBorderLeft.itemPadding));
				this.addView(descView, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			/**
			 * Fills the header from a match record. For example, total 20 and same 13 give the
			 * splitter text "(20/13)" after the answer hint, and the title comes from the banded
			 * hint for match.chemical.
			 */
			public void set(final DNAMatch match) {
				final Context context = this.getContext();
				this.title.setText(match.getHint());
				this.spliter.textView.setText(context
						.getString(R.string.chemical_hint_answer)
						+ "("
						+ match.total
						+ "/"
						+ match.same
						+ ")");
				// Shows "--" when there is no score or no compared answers. This covers the
				// default record built after a failed request, which has total 0.
				if ((match.chemical <= 0) || (match.total <= 0)) {
					this.chemical.setText(Html.fromHtml(context
							.getString(R.string.chemical_hint_chemical)
							+ "<FONT COLOR=RED><B>--</B></FONT>"));
				} else {
					this.chemical.setText(Html.fromHtml(context
							.getString(R.string.chemical_hint_chemical)
							+ "<FONT COLOR=RED><B>"
							+ match.getMatch()
							+ "</B></FONT>"));
				}
			}
		}

		/**
		 * Match statistics parsed from the server. chemical starts at 50, so a record that was
		 * never filled maps to the chemical_50 hint rather than the no-title hint.
		 */
		public static class DNAMatch {
			public int total = 0;
			public int same = 0;
			public int diff = 0;
			public float rate = 0f;
			public float chemical = 50f;

			/**
			 * A null line leaves the defaults untouched and returns the same instance, so calls
			 * can be chained.
			 */
			public DNAMatch set(final String line) {
				if (line == null) {
					return this;
				}
				// Splits the line into key/value pairs using ";" between entries and "=" inside
				// them.
				return set(Utilities.string2map(line, ";", "=", false));
			}

			/**
			 * Each key is read with 0 passed as the fallback, except chemical, which falls back to
			 * 50. A null map changes nothing.
			 */
			public DNAMatch set(final HashMap<String, String> map) {
				if (map != null) {
					this.total = Utilities.getInt(map.get("total"), 0);
					this.same = Utilities.getInt(map.get("same"), 0);
					this.diff = Utilities.getInt(map.get("diff"), 0);
					this.rate = Utilities.getFloat(map.get("rate"), 0);
					this.chemical = Utilities.getFloat(map.get("chemical"), 50);
				}
				return this;
			}

			/**
			 * Float concatenation keeps the decimal: 87.5 gives "87.5%" and 50 gives "50.0%",
			 * while any value of 0 or less gives "--".
			 */
			public String getMatch() {
				if (this.chemical <= 0) {
					return "--";
				} else {
					return this.chemical + "%";
				}
			}

			public int getHint() {
				return DNAMatch.getHint(this.chemical);
			}

			/**
			 * Checks bands from the top down. For example, 96 gives chemical_95, 52.5 gives
			 * chemical_50_55, exactly 50 gives chemical_50, 47 gives chemical_45_50, 30 gives
			 * chemical_25_35 and 3 gives chemical_5. A value of 0 or less, or one that no band
			 * covers, falls through to chemical_match_no_title.
			 */
			public static int getHint(final float chemical) {
				return (chemical >= 95) ? R.string.chemical_95
						: (chemical >= 85) && (chemical < 95) ? R.string.chemical_85_95
								: (chemical >= 75) && (chemical < 85) ? R.string.chemical_75_85
										: (chemical >= 65) && (chemical < 75) ? R.string.chemical_65_75
												: (chemical >= 55)
														&& (chemical < 65) ? R.string.chemical_55_65
														: (chemical > 50)
																&& (chemical < 55) ? R.string.chemical_50_55
																: (chemical == 50) ? R.string.chemical_50
																		: (chemical > 45)
																				&& (chemical < 50) ? R.string.chemical_45_50
																				: (chemical > 35)
																						&& (chemical <= 45) ? R.string.chemical_35_45
																						: (chemical > 25)
																								&& (chemical <= 35) ? R.string.chemical_25_35
																								: (chemical > 15)
																										&& (chemical <= 25) ? R.string.chemical_15_25
																										: (chemical > 5)
																												&& (chemical <= 15) ? R.string.chemical_5_15
																												: (chemical > 0)
																														&& (chemical <= 5) ? R.string.chemical_5
																														: R.string.chemical_match_no_title;
			}
		}

		/**
		 * Callback that receives a match record once retrieve completes, whether it succeeded or
		 * failed.
		 */
		public static abstract class OnDNAMatchReady {
			public abstract void run(final DNAMatch match);
		}

		/**
		 * Text row used by both headers. It renders its text as HTML, so callers can bold or
		 * colour parts of it, and it uses 5 scaled units of vertical padding.
		 */
		public static class TextLine extends CnTextView {
			public TextLine(final Context context, final String text) {
				super(context);
				this.setBackgroundColor(Color.TRANSPARENT);
				final int padding = Noza.scale(5);
				this.setPadding(0, padding, 0, padding);
				this.setTextColor(Skin.COLOR);
				this.setTextSize(15);
				this.setText(Html.fromHtml(text));
			}
		}

		/**
		 * Counts answers only; the header and footer rows never make the list non-empty.
		 */
		public boolean isEmpty() {
			return this.answers.size() == 0;
		}

		final NozaLayout upLayout;
		final Context context;
		private final String userid;
		/**
		 * Last stats record received; it stays null until the first retrieve returns.
		 */
		public DNAMatch dnaMatch = null;
		private final DNAMatchHeader matchHeader;
		private final ListLoadMore loadMore;
		private final BaseAdapter adapter;

		public ListOfDnaMatch(final NozaLayout upLayout, final String userid) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.userid = userid;
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setDividerHeight(0);
			this.setFadingEdgeLength(0);
			matchHeader = new DNAMatchHeader(context);
			this.addHeaderView(matchHeader);
			this.loadMore = new ListLoadMore(context, new Runnable() {
				@Override
				public void run() {
					// The footer's load-more action uses mode 3, which appends the next older page
					// after the current last answer.
					loadMore(3, false);
				}
			});
			this.addFooterView(loadMore);
			this.adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return answers.size();
				}

				@Override
				public Object getItem(final int position) {
					return position;
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}

				@Override
				public View getView(final int position, View convertView,
						final ViewGroup parent) {
					if (convertView == null) {
						// Rows are recycled QAnswer views. The third argument is true when the
						// viewer is the profile's user, compared without regard to case.
						convertView = new QAnswer(upLayout);
					}
					((QAnswer) convertView).set(answers.get(position), null,
							upLayout.user.id.equalsIgnoreCase(userid));
					return convertView;
				}
			};
			this.setAdapter(adapter);

			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Empties the list straight away, then loads the newest page in mode 2, which
					// leaves progress to the pull-down indicator.
					answers.clear();
					adapter.notifyDataSetChanged();
					loadMore(2, true);
				}
			});
		}

		public void refresh() {
			// The loads start 300 ms later through a Handler on the calling thread's looper, so
			// the caller must be on a looper thread such as the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The header stats and the first page of answers are two independent requests,
					// and either may finish first.
					ListOfDnaMatch.retrieve(upLayout, userid,
							new OnDNAMatchReady() {
								@Override
								public void run(final DNAMatch match) {
									dnaMatch = match;
									matchHeader.set(match);
								}
							});
					// Mode 0 with getNewest replaces any existing rows with the newest page.
					loadMore(0, true);
				}
			}, 300);
		}

		// refreshMode: 0 first load, 1 refresh, 2 pull-down refresh, 3 load more
		final void loadMore(final int refreshMode, final boolean getNewest) {
			// Modes 0 and 3 show progress in the footer. Modes 1 and 2 leave it hidden because
			// they are not tied to the footer.
			if (refreshMode == 0) {
				loadMore.showProgress();
			} else if ((refreshMode == 1) || (refreshMode == 2)) {
				// Nothing
			} else {
				loadMore.showProgress();
			}

			String url = "http://a.service.example/friend_answers.php?friend="
					+ this.userid + "&"
					+ this.upLayout.user.getUrlArgu();
			// Paging cursor: older pages are requested after the qid of the last loaded answer.
			// The newest page, or an empty list, sends no cursor.
			if (!getNewest && (answers.size() > 0)) {
				url += "&lastid="
						+ this.answers.get(this.answers.size() - 1).qid;
			}
			this.upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(final String rtn) {
					// Error handling depends on the mode. Footer-driven modes put the message in
					// the footer, pull-down also closes the refresh indicator, and modes 0 to 2
					// also show a toast.
					if (refreshMode == 0) {
						loadMore.showError(rtn);
						Alert.toast(upLayout.context, rtn);
					} else if (refreshMode == 1) {
						Alert.toast(upLayout.context, rtn);
					} else if (refreshMode == 2) {
						hideRefresh();
						Alert.toast(upLayout.context, rtn);
					} else {
						loadMore.showError(rtn);
					}
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(final ArrayList<String> lines) {
					// Cleared again here because mode 0 does not clear beforehand. This makes a
					// getNewest load replace the rows instead of appending to them.
					if (getNewest) {
						answers.clear();
					}
					for (int i = 0; i < lines.size(); i++) {
						final FriendAnswer item = new FriendAnswer(lines.get(i));
						// Lines that do not parse to an answer with a qid are dropped, so the
						// cursor always has a qid to use.
						if (item.qid != null) {
							answers.add(item);
						}
					}

					// All indicators are hidden whatever the mode, since it is simpler than
					// tracking which one was shown.
					Progress.hide(upLayout.context);
					hideRefresh();
					loadMore.hideProgress();
					adapter.notifyDataSetChanged();

					// Only a newest load stamps the refresh time and scrolls back to the header;
					// appended pages keep the scroll position.
					if (getNewest) {
						ListOfDnaMatch.this.setLastUpdate();
						ListOfDnaMatch.this.setSelection(0);
					}
				}
			});
		}

		/**
		 * Fetches the viewer-versus-user match stats. The callback always runs, so the header is
		 * filled even when the request fails.
		 */
		public static void retrieve(final NozaLayout upLayout,
				final String userid, final OnDNAMatchReady onReady) {
			upLayout.getResult("http://chemical.service.example/get_match.php?"
					+ upLayout.user.getUrlArgu() + "&userid=" + userid,
					new Storage.StringRunnable() {
						@Override
						public void run(final String rtn) {
							if (onReady != null) {
								// On failure the callback gets a default record. Its total of 0
								// makes the header show "--", with the chemical_50 title.
								onReady.run(new DNAMatch());
							}
						}
					}, new Storage.StringRunnable() {
						@Override
						public void run(final String rtn) {
							if (onReady != null) {
								onReady.run(new DNAMatch().set(rtn));
							}
						}
					});
		}

	}

	/**
	 * Pull-to-refresh list for the DNA page: the user's answered questions below a DNAHeader. Its
	 * paging and error handling follow ListOfDnaMatch exactly.
	 */
	public static class ListOfDna extends PulldownRefreshListView {

		private final ArrayList<FriendAnswer> answers = new ArrayList<FriendAnswer>();

		public static class DNAHeader extends LinearLayout {

			/**
			 * True when the profile belongs to the viewer. It chooses the description text and
			 * whether the DNA number row is visible.
			 */
			final boolean isMe;
			final CnTextView titleView;
			final ListOfDnaMatch.TextLine idView;
			final ListOfDnaMatch.TextLine chemical;
			final Splitter spliter;

			public DNAHeader(final Context context, final boolean isMe) {
				super(context);
				this.isMe = isMe;
				this.setOrientation(LinearLayout.VERTICAL);
				this.setBackgroundColor(Skin.BG);
				this.setGravity(Gravity.RIGHT);
				this.setPadding(2 * TextViewBorderLeft.itemPadding,
						TextViewBorderLeft.itemPadding,
						2 * TextViewBorderLeft.itemPadding,
						TextViewBorderLeft.itemPadding);
				this.titleView = new CnTextView(context);
				this.titleView.setBackgroundColor(Color.TRANSPARENT);
				this.titleView.setPadding(0, TextViewBorderLeft.itemPadding, 0,
						TextViewBorderLeft.itemPadding);
				this.titleView.setTextColor(Skin.COLORFUL);
				this.titleView.setTextSize(20);
				this.titleView.setBold(true);
				this.idView = new ListOfDnaMatch.TextLine(context, "");
				this.chemical = new ListOfDnaMatch.TextLine(context, "");
				final CnTextView hint = new CnTextView(context);
				hint.setBackgroundColor(Color.TRANSPARENT);
				hint.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
				hint.setTextColor(Skin.COLOR_DARK);
				hint.setTextSize(11);
				hint.setText(R.string.chemical_help_algorithm2);
				this.spliter = new Splitter(context,
						R.string.chemical_hint_answer2, Skin.COLOR_DARK);
				final CnTextView descView = new CnTextView(context);
				descView.setBackgroundColor(Color.TRANSPARENT);
				descView.setTextColor(Skin.COLOR_DARK);
				descView.setTextSize(13);
				descView.setText(isMe ? R.string.chemical_detail_hint3
						: R.string.chemical_detail_hint2);
				this.addView(new Blank(context,
						TextViewBorderLeft.itemPadding));
				this.addView(titleView, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(idView, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(chemical, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(hint, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(new Blank(context,
						TextViewBorderLeft.itemPadding * 2));
				this.addView(spliter, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(new Blank(context,
						TextViewBorderLeft.itemPadding));
				this.addView(descView, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			/**
			 * Fills the header from a society record. The title comes from the society band, the
			 * splitter shows "(total)", and the DNA number row shows userid in bold.
			 */
			public void set(final String userid, final DNA society) {
				final Context context = this.getContext();
				this.titleView.setText(society.getHint());
				this.idView.setText(Html.fromHtml(context
						.getString(R.string.dna_no)
						+ "<B>"
						+ userid
						+ "</B>"));
				this.spliter.textView.setText(context
						.getString(R.string.chemical_hint_answer2)
						+ "("
						+ society.total + ")");
				// Shows "--" when there is no society value or no answers, including the default
				// record built after a failed request.
				if ((society.society <= 0) || (society.total <= 0)) {
					this.chemical.setText(Html.fromHtml(context
							.getString(R.string.chemical_society_hint_chemical)
							+ "<FONT COLOR=RED><B>--</B></FONT>"));
				} else {
					this.chemical.setText(Html.fromHtml(context
							.getString(R.string.chemical_society_hint_chemical)
							+ "<FONT COLOR=RED><B>"
							+ society.getSociety()
							+ "</B></FONT>"));
				}
				// The DNA number row is shown only on the viewer's own profile.
				this.idView.setVisibility(isMe ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Society statistics parsed from a "total,society" string. society stays -1 when nothing
		 * was parsed, and every method treats that as no data.
		 */
		public static class DNA {
			public int total = 0;
			public float society = -1f;

			/**
			 * For example, "12,0.34" gives total 12 and society 0.34. A null string, or one
			 * without a comma, keeps total 0 and society -1.
			 */
			public DNA(final String str) {
				if ((str != null) && str.contains(",")) {
					final String[] arr = str.split(",");
					this.total = Utilities.getInt(arr[0], -1);
					this.society = Utilities.getFloat(arr[1], -1);
				}
			}

			/**
			 * Shows 1 − society as a percentage rounded to two decimals. For society 0.1234: (1 −
			 * 0.1234) × 10000 = 8766, and 8766 / 100 = 87.66, giving "87.66%".
			 */
			public String getSociety() {
				if (this.society <= 0) {
					return "--";
				} else {
					final float s = Math
							.round((1 - this.society) * 10000f) / 100f;
					return s + "%";
				}
			}

			/**
			 * Lower society values pick the higher-numbered bands: 0.05 gives chemical_society_90,
			 * 0.34 gives chemical_society_70 and 0.95 gives chemical_society_0. A value of 0 or
			 * less gives the no-title hint.
			 */
			public int getHint() {
				return (society <= 0) ? R.string.chemical_society_no_title
						: (this.society < 0.1) ? R.string.chemical_society_90
								: (this.society < 0.2) ? R.string.chemical_society_80
										: (this.society < 0.3) ? R.string.chemical_society_70
												: (this.society < 0.4) ? R.string.chemical_society_60
														: (this.society < 0.5) ? R.string.chemical_society_50
																: (this.society < 0.6) ? R.string.chemical_society_40
																		: (this.society < 0.7) ? R.string.chemical_society_30
																				: (this.society < 0.8) ? R.string.chemical_society_20
																						: (this.society < 0.9) ? R.string.chemical_society_10
																								: R.string.chemical_society_0;
			}
		}

		public static abstract class OnDNAReady {
			public abstract void run(final DNA match);
		}

		/**
		 * Fetches the society stats for a user. calculateFirst is sent as 1 or 0 so the server can
		 * calculate before answering.
		 */
		public static void retrieve(final NozaLayout upLayout,
				final String userid, final boolean calculateFirst,
				final OnDNAReady onReady) {
			upLayout.getResult("http://chemical.service.example/get_society.php?user="
					+ userid + "&cal=" + (calculateFirst ? 1 : 0),
					new Storage.StringRunnable() {
						@Override
						public void run(final String rtn) {
							if (onReady != null) {
								// On failure the callback gets DNA(null), with society -1, so the
								// header shows "--" and the no-title hint.
								onReady.run(new DNA(null));
							}
						}
					}, new Storage.StringRunnable() {
						@Override
						public void run(final String rtn) {
							if (onReady != null) {
								onReady.run(new DNA(rtn));
							}
						}
					});
		}

		public boolean isEmpty() {
			return this.answers.size() == 0;
		}

		private final NozaLayout upLayout;
		private final Context context;
		private final String userid;
		public DNA dna = null;
		private final DNAHeader dnaHeader;
		private final ListLoadMore loadMore;
		private final BaseAdapter adapter;

		public ListOfDna(final NozaLayout upLayout, final String userid) {
			super(upLayout.context);
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.userid = userid;
			this.setBackgroundColor(Skin.BG);
			this.setCacheColorHint(Color.TRANSPARENT);
			this.setDividerHeight(0);
			this.setFadingEdgeLength(0);
			// Case-sensitive comparison of the viewer id with the profile's user id.
			this.dnaHeader = new DNAHeader(context, upLayout.user.id
					.equals(userid));
			this.addHeaderView(this.dnaHeader);
			this.loadMore = new ListLoadMore(context, new Runnable() {
				@Override
				public void run() {
					loadMore(3, false);
				}
			});
			this.addFooterView(loadMore);
			this.adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return answers.size();
				}

				@Override
				public Object getItem(final int position) {
					return position;
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}

				@Override
				public View getView(final int position, View convertView,
						final ViewGroup parent) {
					if (convertView == null) {
						convertView = new QAnswer(upLayout);
					}
					((QAnswer) convertView).set(answers.get(position), null,
							upLayout.user.id.equalsIgnoreCase(userid));
					return convertView;
				}
			};
			this.setAdapter(adapter);

			this.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					answers.clear();
					adapter.notifyDataSetChanged();
					loadMore(2, true);
				}
			});
		}

		/**
		 * Same delayed pair of loads as ListOfDnaMatch.refresh, plus the calculateFirst flag
		 * passed on to retrieve.
		 */
		public void refresh(final boolean calculateFirst) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ListOfDna.retrieve(upLayout, userid, calculateFirst,
							new OnDNAReady() {
								@Override
								public void run(final DNA society) {
									ListOfDna.this.dna = society;
									dnaHeader.set(userid, society);
								}
							});
					loadMore(0, true);
				}
			}, 300);
		}

		// refreshMode: 0 first load, 1 refresh, 2 pull-down refresh, 3 load more
		final void loadMore(final int refreshMode, final boolean getNewest) {
			if (refreshMode == 0) {
				loadMore.showProgress();
			} else if ((refreshMode == 1) || (refreshMode == 2)) {
				// Nothing
			} else {
				loadMore.showProgress();
			}

			// Answers the profile's user has given; the paging cursor works exactly as on the
			// match page.
			String url = "http://a.service.example/answered.php?"
					+ this.upLayout.user.getUrlArgu() + "&userid="
					+ this.userid;
			if (!getNewest && (answers.size() > 0)) {
				url += "&lastid="
						+ this.answers.get(this.answers.size() - 1).qid;
			}
			this.upLayout.getLines(url, new Storage.StringRunnable() {
				@Override
				public void run(final String rtn) {
					if (refreshMode == 0) {
						loadMore.showError(rtn);
						Alert.toast(upLayout.context, rtn);
					} else if (refreshMode == 1) {
						Alert.toast(upLayout.context, rtn);
					} else if (refreshMode == 2) {
						hideRefresh();
						Alert.toast(upLayout.context, rtn);
					} else {
						loadMore.showError(rtn);
					}
				}
			}, new Storage.StringListRunnable() {
				@Override
				public void run(final ArrayList<String> lines) {
					if (getNewest) {
						answers.clear();
					}
					for (int i = 0; i < lines.size(); i++) {
						final FriendAnswer item = new FriendAnswer(lines.get(i));
						if (item.qid != null) {
							answers.add(item);
						}
					}

					Progress.hide(upLayout.context);
					hideRefresh();
					loadMore.hideProgress();
					adapter.notifyDataSetChanged();

					if (getNewest) {
						ListOfDna.this.setLastUpdate();
						ListOfDna.this.setSelection(0);
					}
				}
			});
		}
	}
}
