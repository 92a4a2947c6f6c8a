/*
 * Shows a friend's answers as a pull-down-refresh list, headed by a match panel comparing the
 * signed-in user with that friend. refresh waits 300 ms; then the static retrieve fetches a
 * key=value reply, DNAMatch parses it, and DNAMatchHeader.set renders it, while loadMore fetches
 * the first page of answers. loadMore fills the answers list that the adapter reads; pulling down
 * reloads from the newest, and the footer appends the page after the last loaded qid. TextLine is
 * the shared line style, also used by UserDNAList's header.
 */
package torsalor.up.sns;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.FriendAnswer;
import torsalor.noza.question.layout.AnswerView;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.BorderText;
import torsalor.up.standard.layout.Splitter;
import torsalor.up.standard.layout.list.LoadMore;
import torsalor.up.standard.layout.list.PulldownRefreshListView;

public class UserDNAMatchList extends PulldownRefreshListView {
	
	// --------------------- UI ---------------------

	final Context context;
	/**
	 * Provides the context, the signed-in user whose URL arguments go into each request, and the
	 * getLines and getResult network calls.
	 */
	final NozaLayout upLayout;
	
	private final BaseAdapter adapter;
	private final LoadMore loadMore;
	
	/**
	 * Header row, blank until the reply from retrieve reaches DNAMatchHeader.set.
	 */
	private final DNAMatchHeader matchHeader;
	
	/**
	 * Panel built once with a title, score line, fixed hint, splitter and fixed description. It
	 * has no id line, and set fills only the title, splitter and score.
	 */
	public static class DNAMatchHeader extends LinearLayout {
		
		final TextView title;
		final TextLine chemical;
		final Splitter spliter;

		public DNAMatchHeader(final Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Skin.BG);
			setGravity(Gravity.RIGHT);
			setPadding(BorderText.itemPadding * 2, BorderText.itemPadding, BorderText.itemPadding * 2, BorderText.itemPadding);
			
			title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setPadding(0, BorderText.itemPadding, 0, BorderText.itemPadding);
			title.setTextColor(Skin.COLORFUL);
			title.setTextSize(20);
			title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			
			chemical = new TextLine(context, "");
			
			final TextView hint = new TextView(context);
			hint.setBackgroundColor(Color.TRANSPARENT);
			hint.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
			hint.setTextColor(Skin.COLOR_DARK);
			hint.setTextSize(11);
			hint.setText(R.string.chemical_help_algorithm);

			spliter = new Splitter(context, R.string.chemical_hint_answer, Skin.COLOR_DARK);
			
			final TextView descView = new TextView(context);
			descView.setBackgroundColor(Color.TRANSPARENT);
			descView.setTextColor(Skin.COLOR_DARK);
			descView.setTextSize(13);
			descView.setText(R.string.chemical_detail_hint);
			
			addView(new Blank(context, BorderText.itemPadding));
			addView(title, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(chemical, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(hint, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, BorderText.itemPadding * 2));
			addView(spliter, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, BorderText.itemPadding));
			addView(descView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		public void set(final DNAMatch match) {
			final Context context = getContext();
			title.setText(match.getHint());
			// The splitter appends total and same as (total/same), for example (15/6) for
			// total=15;same=6.
			spliter.textView.setText(context.getString(R.string.chemical_hint_answer) + "(" + match.total + "/" + match.same + ")");
			
			// The score shows -- when chemical or total is not positive. A default DNAMatch from a
			// failed request has chemical 50 but total 0, so it shows -- while getHint still picks
			// the chemical_50 title.
			if (match.chemical <= 0 || match.total <= 0) {
				chemical.setText(Html.fromHtml(context.getString(R.string.chemical_hint_chemical) + "<FONT COLOR=RED><B>" + "--" + "</B></FONT>"));
			} else {
				chemical.setText(Html.fromHtml(context.getString(R.string.chemical_hint_chemical) + "<FONT COLOR=RED><B>" + match.getMatch() + "</B></FONT>"));
			}
		}
		
	}
	
	/**
	 * TextView with fixed padding, color and size 15, whose constructor text is parsed as HTML.
	 * Callers later pass Html.fromHtml results to setText for the bold and colored parts.
	 */
	public static class TextLine extends TextView {

		public TextLine(final Context context, final String text) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			final int padding = Noza.scale(5);
			this.setPadding(0, padding, 0, padding);
			setTextColor(Skin.COLOR);
			setTextSize(15);
			setText(Html.fromHtml(text));
		}
		
	}
	
	// ----------------------------------------------

	private final ArrayList<FriendAnswer> answers;
	private final String userid;
	public DNAMatch dnaMatch = null;
	
	@SuppressWarnings("deprecation")
	public UserDNAMatchList(final NozaLayout upLayout, final String userid) {
		super(upLayout.context);
		answers = new ArrayList<FriendAnswer>();
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.userid = userid;
		
		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDividerHeight(0);
		this.setFadingEdgeLength(0);

		matchHeader = new DNAMatchHeader(context);
		this.addHeaderView(matchHeader);
		
		loadMore = new LoadMore(context, new Runnable() {
			public void run() {
				loadMore(3, false);
			}
		});
		this.addFooterView(loadMore);
		
		adapter = new BaseAdapter() {
			
			// A recycled AnswerView is reused when given; the ownership flag compares the ids
			// ignoring case.
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View view;
				if (convertView == null) {
					view = new AnswerView(upLayout);
				} else {
					view = convertView;
				}
				final FriendAnswer answer = answers.get(position);
				((AnswerView) view).set(answer, upLayout.user.id.equalsIgnoreCase(userid));
				return view;
			}
			
			public int getCount() {
				return answers.size();
			}
			
			// Returns the position, not the FriendAnswer.
			public Object getItem(final int position) {
				return position;
			}
			
			public long getItemId(final int position) {
				return position;
			}
		};
		this.setAdapter(adapter);
		
		this.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Old rows stay visible during the reload. The success callback clears them
				// because getNewest is true, and on error they remain.
				loadMore(2, true);
			}
		});
		
	}
	
	public boolean isEmpty() {
		return answers.size() == 0;
	}
	
	/**
	 * Runs 300 ms later on a handler of the calling thread. The match request and the first page
	 * request start one after the other and may reply in either order.
	 */
	public void refresh() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				retrieve(upLayout, userid, new OnDNAMatchReady() {
					public void run(final DNAMatch match) {
						dnaMatch = match;
						matchHeader.set(match);
					}
				});
				loadMore(0, true);
			}
		}, 300);
	}
	
	// refreshMode: 0 initial load, 2 pull-down refresh, 3 footer load more; 1 only toasts errors
	private void loadMore(final int refreshMode, final boolean getNewest) {
		
		// Modes 0 and 3 show the footer spinner; 1 and 2 do not, since mode 2 already shows the
		// pull-down indicator.
		if (refreshMode == 0) {
			loadMore.showProgress();
		} else if (refreshMode == 1) {
		} else if (refreshMode == 2) {
		} else {
			loadMore.showProgress();
		}
		String url = "http://a.sns.example/friend_answers.php?friend=" + userid + "&" + upLayout.user.getUrlArgu();
		// When appending to a non-empty list, lastid carries the qid of the last row; newest loads
		// and empty lists omit it.
		if (!getNewest && answers.size() > 0) { url += "&lastid=" + answers.get(answers.size() - 1).qid; }
		
		upLayout.getLines(url, new Storage.StringRunnable() {
			public void run(final String rtn) {
				// Errors by mode: 0 shows the message in the footer and toasts it, 2 closes the
				// pull-down indicator and toasts, and 3 only shows it in the footer.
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
			public void run(final ArrayList<String> lines) {
				// Newest loads replace the rows, and other loads append; lines whose FriendAnswer
				// has no qid are skipped.
				if (getNewest) { answers.clear(); }
				for (int i = 0; i < lines.size(); i++) {
					final FriendAnswer answer = new FriendAnswer(lines.get(i));
					if (answer.qid != null) { answers.add(answer); }
				}
				Progress.hide(upLayout.context);
				hideRefresh();
				loadMore.hideProgress();
				adapter.notifyDataSetChanged();
				// The refresh time is stamped and the list jumps to the top only after newest
				// loads.
				if (getNewest) { setLastUpdate(); setSelection(0); }
			}
		});

	}

	/**
	 * Match figures filled from a key=value reply. The defaults are 0 for total, same, diff and
	 * rate and 50 for chemical, a value getHint gives a label of its own.
	 */
	public static class DNAMatch {
		
		public int total = 0;
		public int same = 0;
		public int diff = 0;
		public float rate = 0;
		public float chemical = 50;

		// total=15;same=6;diff=9;rate=0.4;chemical=40.0
		
		public DNAMatch() {
			
		}
		
		/**
		 * Splits the line into pairs on ; and = with string2map and delegates to the map overload;
		 * a null line leaves the defaults. It returns this, so retrieve can chain it after the
		 * constructor.
		 */
		public DNAMatch set(final String line) {
			if (line != null) {
				final HashMap<String, String> map = Utilities.string2map(line, ";", "=", false);
				return set(map);
			} else {
				return this;
			}
		}
		
		/**
		 * Each field is read through getInt or getFloat with its default, 0 or 50 for chemical.
		 * The sample line above yields total 15, same 6, diff 9, rate 0.4 and chemical 40.0; a
		 * null map changes nothing.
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
		 * A non-positive value shows --; otherwise the float's text is followed by %, so 40.0
		 * gives 40.0%.
		 */
		public String getMatch() {
			return chemical <= 0 ? "--" : chemical + "%";
		}
		
		/**
		 * Bands above 50 include their lower bound, bands below 50 include their upper bound, and
		 * exactly 50 has its own label. So 40.0 and 45 both give chemical_35_45, 95 gives
		 * chemical_95, and 0 or below gives the no-title label.
		 */
		public int getHint() {
			return	chemical >= 95 ? R.string.chemical_95 :
					chemical >= 85 && chemical < 95 ? R.string.chemical_85_95 :
					chemical >= 75 && chemical < 85 ? R.string.chemical_75_85 :
					chemical >= 65 && chemical < 75 ? R.string.chemical_65_75 :
					chemical >= 55 && chemical < 65 ? R.string.chemical_55_65 :
					chemical > 50 && chemical < 55 ? R.string.chemical_50_55 :
					chemical == 50 ? R.string.chemical_50 :
					chemical > 45 && chemical < 50 ? R.string.chemical_45_50 :
					chemical > 35 && chemical <= 45 ? R.string.chemical_35_45 :
					chemical > 25 && chemical <= 35 ? R.string.chemical_25_35 :
					chemical > 15 && chemical <= 25 ? R.string.chemical_15_25 :
					chemical > 5 && chemical <= 15 ? R.string.chemical_5_15 :
					chemical > 0 && chemical <= 5 ? R.string.chemical_5 :
					R.string.chemical_match_no_title;
		}
		
	}
	
	/**
	 * Receives the parsed match; retrieve invokes it on both success and error.
	 */
	public static abstract class OnDNAMatchReady {
		public abstract void run(DNAMatch match);
	}
	
	/**
	 * On error the callback receives a default DNAMatch, so the header shows -- under the
	 * chemical_50 title. A null callback is skipped.
	 */
	public static void retrieve(final NozaLayout upLayout, final String userid, final OnDNAMatchReady onReady) {
		final String url = "http://chemical.sns.example/get_match.php?" + upLayout.user.getUrlArgu() + "&userid=" + userid;
		upLayout.getResult(url, new Storage.StringRunnable() {
			public void run(final String rtn) {
				if (onReady != null) { onReady.run(new DNAMatch()); }
			}
		}, new Storage.StringRunnable() {
			public void run(final String rtn) {
				if (onReady != null) { onReady.run(new DNAMatch().set(rtn)); }
			}
		});
	}
	
}
