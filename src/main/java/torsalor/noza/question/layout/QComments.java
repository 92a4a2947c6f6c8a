/*
 * Shows the comment thread for one question as a vertical list, and lets the user reload, reply
 * to, copy and delete comments. load() fetches one line per comment, parses each line into an
 * Answer and calls refresh(), which rebuilds every child view from the shared comments list. Each
 * row is a QComment card. A tap on the card goes to the reply callback, and its second touch
 * callback opens a delete/copy menu. A confirmed delete goes through remove(), which calls the
 * remove endpoint and rebuilds the list again. A comment's text can carry earlier replies, which
 * QComment splits into stacked sections.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.dialog.CommentDialog;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Menu;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.CnTextView;
import torsalor.up.standard.layout.FrameButton;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;
import torsalor.up.standard.layout.NothingHint;
import torsalor.up.standard.layout.Splitter;

public class QComments extends LinearLayout {
	
	private final NozaLayout upLayout;
	private final Context context;
	/**
	 * Passed unchanged to every QComment as its reply callback, so tapping any card hands the
	 * question and that card's comment back to the owner of this list.
	 */
	private final Answer.AnswerRunnable onCommentClick;
	
	/**
	 * The splitter, noComment and more are built once and re-added on every refresh(); refresh()
	 * clears all children first, since Android rejects adding a view that already has a parent.
	 */
	private final Splitter splitter;
    /**
     * Current comments in display order: load() replaces the contents, remove() drops single
     * entries, and refresh() reads the list to build the rows.
     */
    private final ArrayList<Answer> comments;
    private final NothingHint noComment;
    private final FrameButton more;
    
    private final Question question;
	
	/**
	 * Only builds the reusable views and adds none of them, so nothing appears until load() runs
	 * and calls refresh().
	 */
	public QComments(NozaLayout upLayout, Question question, Answer.AnswerRunnable onCommentClick) {
		super(upLayout.context);
		this.upLayout = upLayout;
		this.context = upLayout.context;
		this.onCommentClick = onCommentClick;
		this.comments = new ArrayList<Answer>();
		this.question = question;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		final int padding = Noza.scale(15);
		
		splitter = new Splitter(context, R.string.comment, Color.GRAY);
		splitter.setPadding(padding, padding, padding, padding);

	    // The more button opens the comment dialog with load() as its callback, so the list is
	    // fetched again when the dialog runs that callback.
	    more = new FrameButton(context, context.getString(R.string.morecomments), Skin.COLOR_DARK, Skin.BG, 0.5F, new Runnable() { public void run() {
	    	new CommentDialog(upLayout, question, new Runnable() { public void run() {
	    		load();
	    	}});
	    }});
	    
	    noComment = new NothingHint(context, R.string.nocomment);
		noComment.setPadding(0, Noza.scale(5), 0, Noza.scale(40));
	}
	
	/**
	 * The first callback's string is only shown as a toast and leaves the current rows untouched;
	 * the list is rebuilt only from the lines callback.
	 */
	public void load() {
		final String url = "http://a.qa-service.example/list.php?qid=" + question.id + "&" + upLayout.user.getUrlArgu();
		upLayout.getLines(url, new Storage.StringRunnable() {
			public void run(String rtn) {
				Alert.toast(upLayout.context, rtn);
        	}}, new Storage.StringListRunnable() {
    			public void run(ArrayList<String> lines) {
    	    		// Clearing first makes a reload replace the list rather than append to it.
    	    		// Lines whose Answer has a null id are skipped, so if none survive, refresh()
    	    		// shows the no-comment hint.
    	    		comments.clear();
    	    		if (lines.size() > 0) {
    	    			for (int i = 0; i < lines.size(); i++) {
    	    				final Answer comment = new Answer(lines.get(i));
    	    				if (comment.id != null) comments.add(comment);
    	    			}
    	    		}
    	    		Progress.hide(context);
    	    		refresh();
        		}
        });
	}
	
	/**
	 * Rebuilds everything from comments: the splitter, a new QComment per entry, then either the
	 * hint or spacing plus the more button. Cards are recreated each time, so no per-card state
	 * survives a refresh.
	 */
	private void refresh() {
		this.removeAllViews();
		this.addView(splitter, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < comments.size(); i ++) {
			// The card's remove callback asks for confirmation first, and only the confirm action
			// reaches remove().
			final QComment view = new QComment(upLayout, new Answer.AnswerRunnable() { public void run(Question q, Answer comment) {
				Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() { public void run() {
					remove(comment);
				}}, null);
			}}, onCommentClick);
			view.set(question, comments.get(i));
			this.addView(view, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// The more button is shown only when at least one comment is listed.
		if (comments.size() == 0) {
			this.addView(noComment, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			this.addView(new Blank(context, Noza.scale(15)));
			this.addView(more, new LinearLayout.LayoutParams(Noza.scale(150), Noza.scale(56)));
			this.addView(new Blank(context, Noza.scale(20)));
		}
	}
	
	/**
	 * Nothing is sent when question is null. The local removal and rebuild happen only inside the
	 * runnable given to exec, so the row stays until that runnable runs.
	 */
	private void remove(final Answer comment) {
		if (question == null) return;
		String url = "http://a.qa-service.example/remove.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&aid=" + comment.id;
		upLayout.exec(url, new Runnable() { public void run() {
			comments.remove(comment);
			refresh();
		}});
	}
	
	/**
	 * Card for one comment: a selection image on the left, and a bordered column holding one
	 * CommentSection per earlier reply plus one for the comment's own text.
	 */
	public static class QComment extends FrameLayout {
		
		private final NozaLayout upLayout;
		final Context context;
		private final ImageView selection;
		final Border layout;
		Question question = null;
		Answer comment = null;
		
		/**
		 * Markers inside Answer.comment: REPLY_END closes each earlier reply, and REPLY_START
		 * separates a reply's text from its comma-separated author fields. String.split treats
		 * them as regular expressions, but they hold no special characters, so they match
		 * literally.
		 */
		public static final String REPLY_START = "_REPLY_START_";
		public static final String REPLY_END = "_REPLY_END_";
		
		public QComment(NozaLayout upLayout, final Answer.AnswerRunnable onRemove, final Answer.AnswerRunnable onReply) {
			super(upLayout.context);
			
			this.upLayout = upLayout;
			this.context = upLayout.context;
			this.setBackgroundColor(Skin.BG);
			final int padding = Noza.scale(8);
			this.setPadding(padding, padding, padding, padding);
			
			selection = new ImageView(context);
			
			this.layout = new Border(context, Skin.LINE);
		    this.layout.setOrientation(LinearLayout.VERTICAL);
		    this.layout.setPadding(padding, padding, padding, padding);
		    this.layout.setClickable(true);
		    final int bg = Skin.BG_PRESSED;
			final int bgPressed = Skin.BG_PRESSED_DARK;
		    this.layout.setBackgroundColor(bg);
		    // A tap reaches onReply only after set() has given the card a comment. The second
		    // callback builds a new menu each time it fires.
		    this.layout.setOnTouchListener(new TouchListener(layout, new Runnable() { public void run() {
		    	if (QComment.this.comment != null && onReply != null) onReply.run(QComment.this.question, QComment.this.comment);
		    }}, new Storage.OnMotionEvent() { public void run(MotionEvent e) {
			    final MenuList menu = new MenuList(context);
			    // Delete is offered only if the signed-in user wrote the comment or can manage,
			    // and a remove callback exists. Copy is always offered.
			    if (comment != null && (upLayout.user.id.equals(comment.user_id) || upLayout.user.canManage) && onRemove != null) {
			    	menu.addLine(R.string.delete, new Runnable() { public void run() {
		    			Menu.hide(context);
		    			onRemove.run(QComment.this.question, QComment.this.comment);
			    	}});
		    	}
		    	menu.addLine(R.string.copy, new Runnable() { public void run() {
		    		Menu.hide(context);
		    		// Joins the text of every section, earliest reply first, with newlines. The
		    		// cast holds because set() adds only CommentSection views to layout.
		    		if (layout.getChildCount() == 0) return;
		    		String text = "";
					for (int i = 0; i < layout.getChildCount(); i ++) {
						 final CommentSection view = (CommentSection) layout.getChildAt(i);
						 if (text.length() > 0) text += "\n";
						 text += view.commentView.getText().toString();
					}
					Storage.copyText(context, text);
		    	}});
			    Menu.show(menu);
		    }}).setBg(bg, bgPressed));
		    
		    final LinearLayout container = new LinearLayout(context);
		    container.setBackgroundColor(Color.TRANSPARENT);
		    container.setPadding(padding, 0, padding * 2, 0);
		    container.setOrientation(LinearLayout.HORIZONTAL);
		    container.setGravity(Gravity.CENTER_VERTICAL);
		    container.addView(selection, new LinearLayout.LayoutParams(Noza.scale(32), Noza.scale(32)));
		    container.addView(new Blank(context, Noza.scale(5), 10, 0));
		    // Weight 1 lets the bordered column take the width left after the scaled 32-unit image
		    // and the spacer.
		    container.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		    this.addView(container, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Stores the question and comment that the tap and menu callbacks read, then rebuilds the
		 * sections from scratch, so calling it again never stacks old sections.
		 */
		public void set(final Question question, final Answer comment) {
			this.question = question;
			this.comment = comment;
			selection.setImageResource(InputerOfOption.getIndexDrawable(comment.selection));
			layout.removeAllViews();
			final String commentStr = comment.comment;
			// Earlier replies are joined with REPLY_END; the last part is this comment's own text
			if (commentStr.contains(REPLY_END)) {
				// The -1 limit keeps a trailing empty segment, so the last element is always the
				// text after the final REPLY_END, matching CommentItem(Answer). Example:
				// "a_REPLY_START_f,u1,1,c,d_REPLY_END_b" splits into ["a_REPLY_START_f,u1,1,c,d",
				// "b"]. The loop turns the first part into a non-reply section with content "a" by
				// author u1, and "b" becomes the final reply section.
				final String[] replyArr = commentStr.split(REPLY_END, -1);
				for (int i = 0; i < replyArr.length - 1; i ++) {
					try {
						String s = replyArr[i];
						// Segments without REPLY_START are skipped, and only index 0 is drawn
						// without the reply divider. A segment that throws while being parsed is
						// dropped by the empty catch.
						if (s.contains(REPLY_START)) {
							layout.addView(new CommentSection(context, new CommentItem(s), i == 0 ? false : true));
						}
					} catch (Exception e) { }
				}
				// The comment's own text always follows earlier replies here, so it is drawn as a
				// reply section.
				layout.addView(new CommentSection(context, new CommentItem(comment), true));
			} else {
				layout.addView(new CommentSection(context, new CommentItem(comment), false));
			}
		}
		
		private class CommentHeader extends LinearLayout {
			public final CnTextView location;
			public final CnTextView date;
			public CommentHeader() {
				super(context);
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setOrientation(LinearLayout.HORIZONTAL);
				this.setGravity(Gravity.CENTER_VERTICAL);
				this.setPadding(Noza.scale(3), 0, 0, Noza.scale(3));
				location = new CnTextView(context);
				location.setTextColor(Skin.COLOR_DARK);
				location.setBackgroundColor(Color.TRANSPARENT);
				location.setPadding(Noza.scale(3), 0, 0, 0);
				location.setTextSize(10);
				date = new CnTextView(context);
				date.setTextColor(Skin.COLOR_DARK);
				date.setBackgroundColor(Color.TRANSPARENT);
				date.setPadding(Noza.scale(3), 0, 0, 0);
				date.setTextSize(10);
				this.addView(location, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				this.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			
			/**
			 * Only one label is shown, chosen in this order: owner, then the current user, then a
			 * nickname filled from sex and city, so sex matters only in the last case. A city that
			 * is null, blank or the literal text "null" becomes the unknown-city string.
			 */
			private void set(int sex, String dateStr, String city, boolean isMe, boolean isOwner) {
				this.date.setText(Storage.string2Before(this.getContext(), dateStr));
				
				if (isOwner) {
					location.setText(R.string.owner);
				} else if (isMe) {
					location.setText(R.string.me);
				} else {
					if (city == null || city.trim().length() <= 0 || city.trim().equalsIgnoreCase("null")) city = context.getString(R.string.unknown_city);
					location.setText(context.getString(R.string.nickname_default).replace("{sex}", Profile.getSexName(context, sex)).replace("{city}", city));
				}
			}
		}
		
		class CommentSection extends LinearLayout {
			
			final CnTextView commentView;
			private final CommentHeader commentHeader;
			
			public CommentSection(Context context, CommentItem item, boolean isReply) {
				super(context);
				this.setOrientation(LinearLayout.VERTICAL);
				final int padding = Noza.scale(5);
				this.setPadding(padding, padding, padding, padding);
				
				commentHeader = new CommentHeader();
				
				commentView = new CnTextView(context);
				commentView.setTextColor(Skin.COLOR);
				// Reply sections use size 14 and get a divider line and a spacer above them; the
				// first section uses 15.
				commentView.setTextSize(isReply ? 14 : 15);
				commentView.setPadding(padding, 0, 0, 0);
				
				if (isReply) {
					this.addView(new Line(context, Skin.COLOR_DARK));
				    this.addView(new Blank(context, padding * 2));
				}
				
				this.addView(commentHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				this.addView(commentView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				// isMe compares the signed-in user's id with the section's author. isOwner
				// compares that author with the enclosing card's comment.uid and is false when uid
				// is null. If both hold, the owner label wins.
				commentHeader.set(item.userSex, item.answerDate, item.userCity, upLayout.user.id.equals(item.userid), comment.uid == null ? false : (comment.uid.equals(item.userid) ? true : false));
				commentView.setEmojiText(item.content);
			}
		}
		
		private class CommentItem {
			final String content;
			final String userid;
			final int userSex;
			final String userCity;
			final String answerDate;
			
			// Reply format: content REPLY_START followed by comma-separated user fields
			public CommentItem(String line) {
				// Field 0 after REPLY_START is ignored; fields 1 to 4 are author id, sex, city and
				// date, and a comma inside a field shifts the fields that follow. A segment with
				// no REPLY_START or fewer than five fields throws ArrayIndexOutOfBoundsException,
				// which set() catches. Sex is read with 2 passed as the default.
				final String[] parts = line.split(QComment.REPLY_START);
				content = parts[0];
				final String[] argu = parts[1].split(",");
				userid = argu[1];
				userSex = Utilities.getInt(argu[2], 2);
				userCity = argu[3];
				answerDate = argu[4];
			}
			
			/**
			 * Keeps only the text after the last REPLY_END. Because of the -1 limit,
			 * "x_REPLY_END_" splits into ["x", ""], so the content is empty instead of falling
			 * back to "x".
			 */
			public CommentItem(Answer answer) {
				userid = answer.user_id;
				userSex = answer.user_sex;
				userCity = answer.user_city;
				answerDate = answer.answerDate;
				final String tmp = answer.comment;
				if (tmp.contains(QComment.REPLY_END)) {
					final String[] replyArr = tmp.split(QComment.REPLY_END, -1);
					content = replyArr[replyArr.length - 1];
				} else {
					content = tmp;
				}
			}
		}
	}
}
