/*
 * Shows one user's answered questions as a pull-down-refresh list, headed by a panel with that
 * user's society score. refresh posts a task 300 ms later that calls the static retrieve, which
 * parses the reply into a DNA and hands it to DNAHeader.set, and then starts the first page load.
 * loadMore fetches answer lines, turns each into a FriendAnswer and fills the answers list that
 * the adapter reads. Pulling down reloads from the newest, and the footer appends the next page
 * after the last loaded qid.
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

public class UserDNAList extends PulldownRefreshListView {
	
	// --------------------- UI ---------------------

	private final Context context;
	/**
	 * Supplies the context, the signed-in user whose URL arguments and id go into requests and
	 * ownership checks, and the getLines and getResult network calls.
	 */
	private final NozaLayout upLayout;
	
	private final BaseAdapter adapter;
	private final LoadMore loadMore;
	
	/**
	 * Added as a header before the adapter is set; its texts stay blank until a retrieve reply
	 * reaches DNAHeader.set.
	 */
	private final DNAHeader dnaHeader;
	
	/**
	 * Vertical, right-aligned panel built once with empty texts: title, id line, score line, a
	 * fixed algorithm hint, a splitter and a fixed description. Only set changes the variable
	 * parts afterwards.
	 */
	public static class DNAHeader extends LinearLayout {
		
		/**
		 * True when the list belongs to the signed-in user; set uses it to show or hide the id
		 * line.
		 */
		final boolean isMe;
		final TextView titleView;
		final UserDNAMatchList.TextLine idView;
		final UserDNAMatchList.TextLine chemical;
		final Splitter spliter;

		public DNAHeader(final Context context, final boolean isMe) {
			super(context);
			this.isMe = isMe;
			
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Skin.BG);
			setGravity(Gravity.RIGHT);
			setPadding(BorderText.itemPadding * 2, BorderText.itemPadding, BorderText.itemPadding * 2, BorderText.itemPadding);
			
			titleView = new TextView(context);
			titleView.setBackgroundColor(Color.TRANSPARENT);
			titleView.setPadding(0, BorderText.itemPadding, 0, BorderText.itemPadding);
			titleView.setTextColor(Skin.COLORFUL);
			titleView.setTextSize(20);
			titleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			
			idView = new UserDNAMatchList.TextLine(context, "");
			chemical = new UserDNAMatchList.TextLine(context, "");
			
			final TextView hint = new TextView(context);
			hint.setBackgroundColor(Color.TRANSPARENT);
			hint.setPadding(0, Noza.scale(5), 0, Noza.scale(5));
			hint.setTextColor(Skin.COLOR_DARK);
			hint.setTextSize(11);
			hint.setText(R.string.chemical_help_algorithm2);

			spliter = new Splitter(context, R.string.chemical_hint_answer2, Skin.COLOR_DARK);
			
			final TextView descView = new TextView(context);
			descView.setBackgroundColor(Color.TRANSPARENT);
			descView.setTextColor(Skin.COLOR_DARK);
			descView.setTextSize(13);
			descView.setText(R.string.chemical_detail_hint2);
			
			addView(new Blank(context, BorderText.itemPadding));
			addView(titleView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(idView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(chemical, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(hint, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, BorderText.itemPadding * 2));
			addView(spliter, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new Blank(context, BorderText.itemPadding));
			addView(descView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		public void set(final String userid, final DNA society) {
			final Context context = getContext();
			titleView.setText(society.getHint());
			idView.setText(Html.fromHtml(context.getString(R.string.dna_no) + "<B>" + userid + "</B>"));
			// The answer count is appended in parentheses, so a total of 12 shows the label
			// followed by (12).
			spliter.textView.setText(context.getString(R.string.chemical_hint_answer2) + "(" + society.total + ")");
			// The score line shows -- when either the score or the count is not positive. A failed
			// or empty reply (total 0, society -1) therefore never prints a percentage; otherwise
			// getSociety formats it, for example 0.25 as 75.0%.
			if (society.society <= 0 || society.total <= 0) {
				chemical.setText(Html.fromHtml(context.getString(R.string.chemical_society_hint_chemical) + "<FONT COLOR=RED><B>" + "--" + "</B></FONT>"));
			} else {
				chemical.setText(Html.fromHtml(context.getString(R.string.chemical_society_hint_chemical) + "<FONT COLOR=RED><B>" + society.getSociety() + "</B></FONT>"));
			}
			idView.setVisibility(isMe ? View.VISIBLE : View.GONE);
		}
		
	}
	
	// ----------------------------------------------

	private final ArrayList<FriendAnswer> answers;
	public DNA dna = null;
	private final String userid;
	
	@SuppressWarnings("deprecation")
	public UserDNAList(final NozaLayout upLayout, final String userid) {
		super(upLayout.context);
		answers = new ArrayList<FriendAnswer>();
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.userid = userid;
		
		this.setBackgroundColor(Skin.BG);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setDividerHeight(0);
		this.setFadingEdgeLength(0);

		// An exact, case-sensitive comparison of the signed-in id with userid decides whether the
		// id line shows.
		dnaHeader = new DNAHeader(context, upLayout.user.id.equals(userid));
		this.addHeaderView(dnaHeader);
		
		loadMore = new LoadMore(context, new Runnable() {
			public void run() {
				loadMore(3, false);
			}
		});
		// A footer tap loads the next page in mode 3, after the last loaded qid rather than from
		// the newest.
		this.addFooterView(loadMore);
		
		adapter = new BaseAdapter() {
			
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View view;
				if (convertView == null) {
					view = new AnswerView(upLayout);
				} else {
					view = convertView;
				}
				// A recycled AnswerView is reused when given; the flag passed to set compares the
				// ids ignoring case.
				final FriendAnswer answer = answers.get(position);
				((AnswerView) view).set(answer, upLayout.user.id.equalsIgnoreCase(userid));
				return view;
			}
			
			public int getCount() {
				return answers.size();
			}
			
			// Returns the position itself, not the FriendAnswer; code that needs the answer must
			// index answers.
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
				// Rows are cleared and the adapter notified before fetching, so the list is empty
				// while the pull-down reload is in flight.
				answers.clear();
				adapter.notifyDataSetChanged();
				loadMore(2, true);
			}
		});
		
	}
	
	public boolean isEmpty() {
		return answers.size() == 0;
	}
	
	/**
	 * calculateFirst is forwarded to retrieve and sent as cal=1 or cal=0.
	 */
	public void refresh(final boolean calculateFirst) {
		// The work runs 300 ms later on a handler of the calling thread. The header request and
		// the first page request are started one after the other, and their replies may arrive in
		// either order.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				retrieve(upLayout, userid, calculateFirst, new OnDNAReady() {
					public void run(final DNA society) {
						dna = society;
						dnaHeader.set(userid, society);
					}
				});
				loadMore(0, true);
			}
		}, 300);
	}
	
	// refreshMode: 0 initial load, 2 pull-down refresh, 3 footer load more; 1 only toasts errors
	private void loadMore(final int refreshMode, final boolean getNewest) {
		// Modes 0 and 3 show the footer spinner; mode 2 relies on the pull-down indicator, and
		// mode 1 shows nothing.
		if (refreshMode == 0) {
			loadMore.showProgress();
		} else if (refreshMode == 1) {
		} else if (refreshMode == 2) {
		} else {
			loadMore.showProgress();
		}
		String url = "http://a.sns.example/answered.php?" + upLayout.user.getUrlArgu() + "&userid=" + userid;
		// When appending to a non-empty list, lastid carries the qid of the last row. A newest
		// load or an empty list omits it.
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
				// A newest load replaces the rows; other loads append. Lines whose FriendAnswer
				// has no qid are dropped.
				if (getNewest) { answers.clear(); }
				for (int i = 0; i < lines.size(); i++) {
					final FriendAnswer answer = new FriendAnswer(lines.get(i));
					if (answer.qid != null) { answers.add(answer); }
				}
				Progress.hide(upLayout.context);
				hideRefresh();
				loadMore.hideProgress();
				adapter.notifyDataSetChanged();
				// Only after a newest load is the refresh time stamped and the list scrolled to
				// the top.
				if (getNewest) { setLastUpdate(); setSelection(0); }
			}
		});

	}

	/**
	 * Society score parsed from a comma-separated reply whose first field is the total and second
	 * the score. Total 0 and society -1 remain when the text is null or has no comma.
	 */
	public static class DNA {
		
		public int total = 0;
		public float society = -1;

		public DNA(final String text) {
			if (text != null && text.contains(",")) {
				final String[] arr = text.split(",");
				// Only the first two fields are read, each falling back to -1 through getInt or
				// getFloat; extra fields are ignored.
				this.total = Utilities.getInt(arr[0], -1);
				this.society = Utilities.getFloat(arr[1], -1);
			}
		}
		
		public String getSociety() {
			final String s;
			if (society <= 0) {
				s = "--";
			} else {
				// Prints the complement as a percentage with at most two decimals: society 0.2537
				// gives round(7463)/100 = 74.63, shown as 74.63%.
				final float s1 = Math.round((1 - society) * 10000f) / 100f;
				s = s1 + "%";
			}
			return s;
		}
		
		/**
		 * Maps the score to one of eleven labels by tenths, lower bounds inclusive. For example,
		 * 0.25 falls in [0.2, 0.3) and gives chemical_society_70, 0.95 gives chemical_society_0,
		 * and a non-positive score gives the no-title label.
		 */
		public int getHint() {
			return society <= 0 ? R.string.chemical_society_no_title :
				society < 0.1 ? R.string.chemical_society_90 :
				society < 0.2 ? R.string.chemical_society_80 :
				society < 0.3 ? R.string.chemical_society_70 :
				society < 0.4 ? R.string.chemical_society_60 :
				society < 0.5 ? R.string.chemical_society_50 :
				society < 0.6 ? R.string.chemical_society_40 :
				society < 0.7 ? R.string.chemical_society_30 :
				society < 0.8 ? R.string.chemical_society_20 :
				society < 0.9 ? R.string.chemical_society_10 :
				R.string.chemical_society_0;
		}
		
	}
	
	/**
	 * Receives the parsed DNA; retrieve calls it on both success and error.
	 */
	public static abstract class OnDNAReady {
		public abstract void run(DNA dna);
	}
	
	/**
	 * On error the callback still fires with DNA(null), so the header shows -- and the no-title
	 * label instead of staying blank. A null callback is skipped.
	 */
	public static void retrieve(final NozaLayout upLayout, final String userid, final boolean calculateFirst, final OnDNAReady onReady) {
		final String url = "http://chemical.sns.example/get_society.php?user=" + userid + "&cal=" + (calculateFirst ? 1 : 0);
		upLayout.getResult(url, new Storage.StringRunnable() {
			public void run(final String rtn) {
				if (onReady != null) { onReady.run(new DNA(null)); }
			}
		}, new Storage.StringRunnable() {
			public void run(final String rtn) {
				if (onReady != null) { onReady.run(new DNA(rtn)); }
			}
		});
	}
	
}
