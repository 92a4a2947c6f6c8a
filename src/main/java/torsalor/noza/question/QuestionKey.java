/*
 * Identifies a question by its own id, the poster's user id, the content domain, the content id
 * and a summary length. A key can be built from a "name=value;" string, from a Question, or from a
 * favorite whose url has the form question:qid/uid/cid/cdomain. toString wraps a key in brackets,
 * so getKeys can split a run of keys apart again. load returns the cached QuestionContent if there
 * is one, and otherwise fetches it and caches it under qid.
 */
package torsalor.noza.question;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.Storage;
import torsalor.up.favorite.Favorite;
import torsalor.up.log.Log;
import torsalor.up.standard.clazz.Utilities;

public class QuestionKey {

	public String qid = null;
	public String uid = null;
	public String cdomain = null;
	public String cid = null;
	public int summaryLength = 30;

	public QuestionKey() {}

	/**
	 * Missing names keep their defaults. An unparsable summary_length keeps 30.
	 */
	public QuestionKey(String str) {
		HashMap<String, String> map = Utilities.string2map(str, ";", "=", false);
		if (map.containsKey("qid")) qid = map.get("qid");
		if (map.containsKey("uid")) uid = map.get("uid");
		if (map.containsKey("cdomain")) cdomain = map.get("cdomain");
		if (map.containsKey("cid")) cid = map.get("cid");
		if (map.containsKey("summary_length")) summaryLength = Utilities.getInt(map.get("summary_length"), summaryLength);
	}

	public QuestionKey(Question question) {
		qid = question.id;
		uid = question.userId;
		cdomain = question.userDomain;
		cid = question.contentId;
		summaryLength = question.summaryLength;
	}

	/**
	 * An empty favorite id, a url without the prefix, or fewer than four slash-separated parts
	 * leave every field null. The content id comes before the domain.
	 */
	public QuestionKey(Favorite favorite) {
		if ((favorite.id == null) || (favorite.id.equals(""))) {
			// Invalid ID
		} else if ((favorite.url != null)&&(!favorite.url.equals(""))&&(favorite.url.startsWith("question:"))) {
			String key = favorite.url.substring("question:".length());
			if (key.contains("/")) {
				String[] parts = key.split("\\/");
				if (parts.length >= 4) {
					qid = parts[0];
					uid = parts[1];
					cid = parts[2];
					cdomain = parts[3];
					summaryLength = 30;
				}
			}
		}
	}

	/**
	 * Only qid is compared, so a key whose qid is null equals nothing.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean rtn = false;
		if ((obj != null)&&(obj instanceof QuestionKey)) {
			QuestionKey o = (QuestionKey) obj;
			if ((o.qid != null)&&(o.qid.equals(qid))) {
				rtn = true;
			}
		}
		return rtn;
	}

	/**
	 * The cache is looked up by qid, but the fetch uses cid on the cdomain host. A reply without
	 * question_id is logged and onReady is not called. Errors thrown while starting the load are
	 * dropped, so onReady may never run.
	 */
	public void load(final NozaLayout upLayout, final QuestionUtil.BodyRunnable onReady) {
		try {
			final QuestionContent qbody = QuestionContent.getCache(upLayout.user, qid, summaryLength);
			if (qbody != null) {
				onReady.run(qbody);
				return;
			}
			final String url = "http://domain.questions.example/question/get.php".replace("domain", cdomain) + "?" + "question_id=" + cid + "&" + upLayout.user.getUrlArgu();
			upLayout.getResult(url, new Storage.StringRunnable(){
				@Override
				public void run(String rtn) {}
			}, new Storage.StringRunnable(){
				@Override
				public void run(String rtn) {
					QuestionContent qbody = new QuestionContent(rtn, summaryLength);
					if (qbody.contentId == null) {
						Log.log("Question:" + cid, 0, rtn, upLayout.user.id);
					} else {
						qbody.saveCache(upLayout.user, qid);
						onReady.run(qbody);
					}
				}
			});
		} catch (Error e) {
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		String rtn = "[";
		if (qid != null) rtn += "qid=" + qid + ";";
		if (uid != null) rtn += "uid=" + uid + ";";
		if (cdomain != null) rtn += "cdomain=" + cdomain + ";";
		if (cid != null) rtn += "cid=" + cid + ";";
		rtn += "summary_length=" + summaryLength + ";";
		rtn += "]";
		return rtn;
	}

	/**
	 * For "[qid=a;][qid=b;]", the outer brackets are removed and the rest is split on "][". Keys
	 * without a qid are dropped. The result is null unless the input is bracketed.
	 */
	public static ArrayList<QuestionKey> getKeys(String url) {
		if ((url != null)&&(url.startsWith("["))&&(url.endsWith("]"))) {
			url = url.substring(1);
			url = url.substring(0, url.length() - 1);
			String[] lines = url.split("\\]\\[");
			ArrayList<QuestionKey> keys = new ArrayList<QuestionKey>();
			for (int i = 0; i < lines.length; i ++) {
				QuestionKey key = new QuestionKey(lines[i]);
				if (key.qid != null) keys.add(key);
			}
			return keys;
		} else {
			return null;
		}
	}

}
