/*
 * Parses a key=value record holding two answer choices for one question, my_answer and
 * friend_answer, together with vote totals. Absent keys leave qid, uid, cdomain, cid, myAnswer and
 * friendAnswer at their defaults. The answers list holds nine counts, a_0 to a_8, with 0 for any
 * missing one.
 */
package torsalor.noza.question;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.util.Utils;

public class FriendAnswer {
	
	public String qid = null;
	public String uid = null;
	public String cdomain = null;
	public String cid = null;
	public int answerTotal = 0;
	public ArrayList<Integer> answers = null;
	public int myAnswer = -1;
	public int friendAnswer = -1;
	
	public FriendAnswer() {}
	
	public FriendAnswer(String strMap) {
		final HashMap<String, String> map = Utils.string2map(strMap, ";", "=", false);
		if (map.containsKey("qid")) qid = map.get("qid");
		if (map.containsKey("uid")) uid = map.get("uid");
		if (map.containsKey("cdomain")) cdomain = map.get("cdomain");
		if (map.containsKey("cid")) cid = map.get("cid");
		if (map.containsKey("my_answer")) myAnswer = Utils.getInt(map.get("my_answer"), myAnswer);
		if (map.containsKey("friend_answer")) friendAnswer = Utils.getInt(map.get("friend_answer"), friendAnswer);
		answerTotal = Utils.getInt(map.get("a_total"), 0);
		answers = new ArrayList<Integer>();
		for (int i=0; i<9; i++) {
			answers.add(Utils.getInt(map.get("a_" + i), 0));
		}
	}

}
