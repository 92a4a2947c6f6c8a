/*
 * Holds one entry of a comment chain: author, sex, city, date and text.
 */
package torsalor.up.doc;

import torsalor.up.util.Utils;

public class CommentUnit {
	public String userid = "";
	public int userSex = -1;
	public String userCity = "";
	public String commentDate = "";
	public String content = "";
	
	public static final String REPLY_START = "_REPLY_START_";
	public static final String REPLY_END = "_REPLY_END_";
	
	public CommentUnit() { }
	
	/**
	 * Expects "content" + REPLY_START + "id,user,sex,city,date". The leading id field is skipped,
	 * and missing parts throw.
	 */
	public CommentUnit(final String line) {
		final String[] parts = line.split(CommentUnit.REPLY_START);
		content = parts[0];
		final String[] argu = parts[1].split(",");
		userid = argu[1];
		userSex = Utils.getInt(argu[2], 2);
		userCity = argu[3];
		commentDate = argu[4];
	}
}
