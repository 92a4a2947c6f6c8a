/*
 * Stores one comment record whose text can hold a chain of quoted replies. getReplyStr builds that
 * chain: it wraps this comment's metadata in the REPLY_START and REPLY_END markers, then adds the
 * new text. getUnits and getLastUnitString read the chain back. Subclasses supply parse to build a
 * Comment from a raw string.
 */
package torsalor.up.doc;

import java.util.ArrayList;

import torsalor.up.sns.user.User;

public abstract class Comment {
	public static final int TYPE_COMMENT_OWNER = -1;
	public static final int TYPE_COMMENT = -2;
	public static final int TYPE_COMMENT_REPLY = -3;
	public static final int TYPE_COMMENT_OPTION = -4;
	
	protected String id = null;
	protected String user_id = null;
	protected int user_sex = -1;
	protected String user_city = null;
	protected int typeOrChoice = -1;
	protected String comment = null;
	protected String date = null;
	
	public String getId() {
		return id;
	}
	
	public String getUserId() {
		return user_id;
	}
	
	public int getUserSex() {
		return user_sex;
	}
	
	public String getUserCity() {
		return user_city;
	}
	
	public String getDate() {
		return date;
	}
	
	public int getTypeOrChoice() {
		return typeOrChoice;
	}
	
	public String getComment() {
		return comment;
	}
	
	/**
	 * Splits on REPLY_END. Each earlier piece that also holds REPLY_START becomes a quoted unit,
	 * and pieces that throw while parsing are dropped. The text after the last marker, or the
	 * whole text when there is no marker, becomes a final unit that carries this comment's own
	 * user and date.
	 */
	public ArrayList<CommentUnit> getUnits(User user) {
		final ArrayList<CommentUnit> comments = new ArrayList<CommentUnit>();
		if (comment == null || comment.trim().length() == 0) return comments;
		if (comment.contains(CommentUnit.REPLY_END)) {
			// The -1 limit keeps a trailing empty piece. Without it, a comment ending in REPLY_END
			// would treat its last quoted piece as the newest text.
			final String[] replyArr = comment.split(CommentUnit.REPLY_END, -1);
			for (int i = 0; i < replyArr.length - 1; i++) {
				try {
					final String s = replyArr[i];
					if (s.contains(CommentUnit.REPLY_START)) {
						final CommentUnit item = new CommentUnit(s);
						comments.add(item);
					}
				} catch (Exception e) { }
			}
			final CommentUnit last = new CommentUnit();
			last.userid = getUserId();
			last.userSex = getUserSex();
			last.userCity = getUserCity();
			last.commentDate = getDate();
			last.content = replyArr[replyArr.length - 1];
			comments.add(last);
		} else {
			final CommentUnit last = new CommentUnit();
			last.userid = getUserId();
			last.userSex = getUserSex();
			last.userCity = getUserCity();
			last.commentDate = getDate();
			last.content = getComment();
			comments.add(last);
		}
		return comments;
	}
	
	/**
	 * For example, replying to "hi" yields "hi" + REPLY_START + "id,user,sex,city,date" +
	 * REPLY_END + newInput. A null id is written as an empty field so the positions CommentUnit
	 * reads stay fixed.
	 */
	public String getReplyStr(final String newInput) {
		String commentStr = comment;
		commentStr += CommentUnit.REPLY_START;
		commentStr += (getId() == null ? "" : getId()) + ",";
		commentStr += getUserId() + ",";
		commentStr += getUserSex() + ",";
		commentStr += getUserCity() + ",";
		commentStr += getDate();
		commentStr += CommentUnit.REPLY_END;
		commentStr += newInput;
		return commentStr;
	}
	
	public String getLastUnitString() {
		return comment.contains(CommentUnit.REPLY_END) ? comment.substring(comment.lastIndexOf(CommentUnit.REPLY_END) + CommentUnit.REPLY_END.length()) : comment;
	}
	
	public static abstract class OnCommentReady {
		public abstract void run(final Comment newComment);
	}
	
	public abstract Comment parse(final String s);
}
