/*
 * Shows one answer comment as a card: a 32-unit option image beside a bordered column holding one
 * section per earlier quoted reply, plus the answer's own latest text. set() takes an Answer whose
 * comment text may carry quoted replies, each closed by REPLY_END and holding REPLY_START before
 * its metadata. It splits them into CommentItem values and wraps each in a CommentSection with a
 * CommentHeader. Tapping the card passes the current answer to onReply, while the motion-event
 * callback opens a menu with copy and, for the author or a manager, delete. The field comment is
 * shared by the touch handlers and the section constructor, so set() assigns it before building
 * sections.
 */
package torsalor.noza.question.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Skin;
import torsalor.noza.Storage;
import torsalor.noza.question.Answer;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionUtil;
import torsalor.up.sns.user.Profile;
import torsalor.up.standard.Custom;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.Border;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.MenuList;

public class QComment extends FrameLayout {

	/**
	 * Markers inside Answer.comment: a quoted reply is its text, then REPLY_START and
	 * comma-separated metadata, then REPLY_END; the text after the last REPLY_END is the answer's
	 * own.
	 */
	public static final String REPLY_START = "_REPLY_START_";
	public static final String REPLY_END = "_REPLY_END_";

	private final NozaLayout upLayout;
	private final Context context;
	private final Border layout;
	private final ImageView selection;

	/**
	 * Current answer, null until set() runs; both touch callbacks check it, so touches before
	 * binding do nothing.
	 */
	private Answer comment = null;

	@SuppressWarnings("deprecation")
	public QComment(NozaLayout up_layout, final QuestionUtil.OnCommentOperate onRemove,
			final QuestionUtil.OnCommentOperate onReply) {
		super(up_layout.context);
		upLayout = up_layout;
		context = upLayout.context;

		this.setBackgroundColor(Skin.BG);
		final int padding = Noza.scale(8);
		this.setPadding(padding, padding, padding, padding);

		selection = new ImageView(context);

		layout = new Border(context, Skin.BLOCK_LINE);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setClickable(true);
		final int bg = Skin.BG_PRESSED;
		final int bgPressed = Color.parseColor("#E0E0E0");
		layout.setBackgroundColor(bg);
		// TouchListener gets the click action and a motion-event action; setBg gives it the normal
		// and pressed background colors.
		layout.setOnTouchListener(new TouchListener(layout, new Runnable() {
			public void run() {
				if (comment != null && onReply != null)
					onReply.run(comment);
			}
		}, new Storage.OnMotionEvent() {
			public void run(MotionEvent e) {
				final MenuList menu = new MenuList(context);
				// Delete is added only when a remove callback exists and the signed-in user wrote
				// the answer or has canManage; copy is always offered.
				if (comment != null && onRemove != null
						&& (upLayout.user.id.equals(comment.user_id) || upLayout.user.canManage))
					menu.addLine(R.string.delete, new Runnable() {
						public void run() {
							Custom.hide(context);
							onRemove.run(comment);
						}
					});
				menu.addLine(R.string.copy, new Runnable() {
					public void run() {
						Custom.hide(context);
						if (layout.getChildCount() == 0)
							return;
						String rtn = "";
						// Joins every section's text with newlines, so sections "a" and "b" give
						// "a\nb"; the cast holds because set() adds only CommentSection children
						// to layout.
						for (int i = 0; i < layout.getChildCount(); i++) {
							if (rtn.length() > 0)
								rtn += "\n";
							rtn += ((CommentSection) layout.getChildAt(i)).commentView
									.getText().toString();
						}
						Storage.copyText(context, rtn);
					}
				});
				Custom.show(menu);
			}
		}).setBg(bg, bgPressed));

		// Row layout: option image, a 5-unit gap, then the bordered column taking the remaining
		// width through weight 1.
		final LinearLayout container = new LinearLayout(context);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setPadding(padding, 0, padding * 2, 0);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.addView(selection, new LinearLayout.LayoutParams(Noza
				.scale(32), Noza.scale(32)));
		container.addView(new Blank(context, Noza.scale(5), 10, 0));
		container.addView(layout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		this.addView(container, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Rebuilds every section from scratch; initAnswer must not be null, and comment is assigned
	 * first because CommentSection reads comment.uid.
	 */
	public void set(Question initQuestion, Answer initAnswer) {
		comment = initAnswer;
		selection.setImageResource(OptionInputer.getIndexDrawable(comment.selection));

		layout.removeAllViews();
		final String content = initAnswer.comment;
		if (content.contains(REPLY_END)) {
			// Limit -1 keeps a trailing empty piece, so "x_REPLY_START_m_REPLY_END_y" gives
			// ["x_REPLY_START_m", "y"]: the loop handles every piece but the last, which is left
			// to CommentItem(Answer).
			final String[] replies = content.split(REPLY_END, -1);
			for (int i = 0; i < replies.length - 1; i++) {
				// A piece without REPLY_START is skipped, and one whose metadata is too short to
				// parse throws and is dropped by the empty catch; the first piece gets no divider
				// line, later ones do.
				try {
					final String reply = replies[i];
					if (reply.contains(REPLY_START))
						layout.addView(new CommentSection(context,
								new CommentItem(reply), i != 0));
				} catch (Exception e) {

				}
			}
			// The answer's own text comes after quoted replies, so here it always gets a divider.
			layout.addView(new CommentSection(context, new CommentItem(initAnswer), true));
		} else {
			layout.addView(new CommentSection(context, new CommentItem(initAnswer), false));
		}
	}

	private class CommentItem {

		final String content;
		final String userid;
		final int userSex;
		final String userCity;
		final String answerDate;

		/**
		 * Text before REPLY_START is the reply body; after it come comma-separated fields where
		 * index 1 is the user id, 2 the sex, 3 the city and 4 the date, with index 0 unused. Fewer
		 * than five fields throws ArrayIndexOutOfBoundsException.
		 */
		public CommentItem(String reply) {
			final String[] tmp = reply.split(REPLY_START);
			content = tmp[0];
			final String[] argu = tmp[1].split(",");
			userid = argu[1];
			userSex = Utilities.getInt(argu[2], 2);
			userCity = argu[3];
			answerDate = argu[4];
		}

		public CommentItem(Answer initAnswer) {
			userid = initAnswer.user_id;
			userSex = initAnswer.user_sex;
			userCity = initAnswer.user_city;
			answerDate = initAnswer.answerDate;
			// Keeps only the text after the last REPLY_END, the same piece that set()'s loop
			// leaves out.
			String tmp = initAnswer.comment;
			if (tmp.contains(REPLY_END)) {
				final String[] replies = tmp.split(REPLY_END, -1);
				tmp = replies[replies.length - 1];
			}
			content = tmp;
		}
	}

	private class CommentHeader extends LinearLayout {
		public final ImageView icon;
		public final TextView location;
		public final TextView date;

		@SuppressWarnings("deprecation")
		public CommentHeader() {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(Noza.scale(3), 0, 0, Noza.scale(3));

			icon = new ImageView(context);
			location = new TextView(context);
			location.setTextColor(Skin.COLOR_DARK);
			location.setBackgroundColor(Color.TRANSPARENT);
			location.setPadding(Noza.scale(3), 0, 0, 0);
			location.setTextSize(10);
			date = new TextView(context);
			date.setTextColor(Skin.COLOR_DARK);
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setPadding(Noza.scale(3), 0, 0, 0);
			date.setTextSize(10);

			this.addView(icon, new LinearLayout.LayoutParams(Noza.scale(18),
					Noza.scale(18)));
			this.addView(location, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.addView(date, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Owner takes precedence over me; only for other users is the city shown, and only when it
		 * is non-blank and not the text "null" in any letter case.
		 */
		private void set(int sex, String answerDate, String city,
				boolean isMe, boolean isOwner) {
			date.setText(Storage.string2Before(getContext(), answerDate));
			date.setVisibility(VISIBLE);
			if (isOwner) {
				icon.setImageResource(isOwner ? R.drawable.comment_me
						: Profile.getSexDrawable(sex));
				location.setText(R.string.owner);
				location.setVisibility(VISIBLE);
			} else if (isMe) {
				icon.setImageResource(Profile.getSexDrawable(sex));
				location.setText(R.string.me);
				location.setVisibility(VISIBLE);
			} else {
				icon.setImageResource(Profile.getSexDrawable(sex));
				if (city != null && city.trim().length() > 0
						&& !city.trim().equalsIgnoreCase("null")) {
					location.setText(city);
					location.setVisibility(VISIBLE);
				} else {
					location.setVisibility(GONE);
				}
			}
		}
	}

	private class CommentSection extends LinearLayout {
		private final CommentHeader commentHeader;
		private final TextView commentView;

		public CommentSection(Context context, CommentItem item, boolean hasLine) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			final int padding = Noza.scale(5);
			this.setPadding(padding, padding, padding, padding);
			commentHeader = new CommentHeader();
			commentView = new TextView(context);
			commentView.setTextColor(Skin.COLOR);
			// Sections drawn with a divider use 14 sp text, the others 15.
			commentView.setTextSize(hasLine ? 14 : 15);
			commentView.setPadding(padding, 0, 0, 0);
			if (hasLine) {
				this.addView(new Line(context, Skin.COLOR_DARK));
				this.addView(new Blank(context, padding * 2));
			}
			this.addView(commentHeader, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(commentView, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// isMe compares against the signed-in user's id; isOwner compares against comment.uid
			// and is false when uid is null, so a section must only be built after set() assigns
			// comment.
			commentHeader.set(item.userSex, item.answerDate,
					item.userCity, upLayout.user.id.equals(item.userid)
							, comment.uid == null ? false : comment.uid.equals(item.userid));
			commentView.setText(item.content);
		}

	}
}
