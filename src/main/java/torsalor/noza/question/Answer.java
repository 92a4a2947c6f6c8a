/*
 * Parses a single answer record from a semicolon-separated key=value string, and sends a new
 * answer to the server. submit builds a GET query from the question, the user's profile and
 * device, and the chosen option. Only the comment goes into the POST body, and an Uploader carries
 * out the request. The reply callback parses any text after "_OK_" into an Answer for
 * onLastAnswerReady. Whether the caller waits for the reply decides when the question is marked
 * answered and when onSubmit fires.
 */
package torsalor.noza.question;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.sns.user.Profile;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Utilities;

public class Answer {
	
	public String id = null;
	public String qid = null;
	public String uid = null;
	public String cid = null;
	public String cdomain = null;
	public String user_id = null;
	public int user_sex = -1;
	public String answerDate = null;
	public int selection = -1;
	
	/**
	 * Negative selection codes mark comment entries rather than chosen options; submit marks a
	 * question answered only when option is zero or above.
	 */
	public static final int SELECTION_COMMENT_OWNER = -1;
	public static final int SELECTION_COMMENT = -2;
	public static final int SELECTION_COMMENT_REPLY = -3;
	public static final int SELECTION_GROUP = 99;
	public int item_total = 0;
	public String item_selection = "";
	public int score = 0;
	
	public String comment = null;
	
	public String user_country = null;
	public String user_province = null;
	public String user_city = null;
	public String user_district = null;
	public String user_device_brand = null;
	public String user_device_model = null;
	public String user_device_operator = null;
	
	/**
	 * A null input or a null map leaves every field at its initial value. Any exception while
	 * reading keys is swallowed, so fields set before it keep their values. Text fields pass
	 * through Storage.decode; user_sex is read with 2 as getInt's fallback argument, and
	 * selection, item_total and score with 0.
	 */
	public Answer(String strMap) {
		if (strMap == null) return;
		final HashMap<String, String> map = Utilities.string2map(strMap, ";", "=", true);
		if (map == null) return;
		try {
			id = map.get("id");
			qid = map.get("question_id");
			uid = map.get("uid");
			cid = map.get("cid");
			cdomain = map.get("cdomain");
			user_id = map.get("user_id");
			user_sex = Utilities.getInt(map.get("user_sex"), 2);
			answerDate = map.get("answer_date");
			selection = Utilities.getInt(map.get("selection"), 0);
			item_total = Utilities.getInt(map.get("item_total"), 0);
			item_selection = Storage.decode(map.get("item_selection"));
			score = Utilities.getInt(map.get("score"), 0);
			comment = Storage.decode(map.get("comment"));
			
			user_country = Storage.decode(map.get("user_country"));
			user_province = Storage.decode(map.get("user_province"));
			user_city = Storage.decode(map.get("user_city"));
			user_district = Storage.decode(map.get("user_district"));
			user_device_brand = Storage.decode(map.get("user_device_brand"));
			user_device_model = Storage.decode(map.get("user_device_model"));
			user_device_operator = Storage.decode(map.get("user_device_operator"));
		} catch (Exception e) {}
	}
	
	/**
	 * Fills the {city} and {sex} placeholders of the default nickname template. A blank city or
	 * the literal text "null" counts as unknown, so user_city "  " puts the unknown_city string in
	 * place of {city}.
	 */
	public String getUserSummary(Context context) {
		String nickname = context.getString(R.string.nickname_default);
		if (user_city != null && user_city.trim().length() > 0 && !user_city.equalsIgnoreCase("null")) {
			nickname = nickname.replace("{city}", user_city);
		} else {
			nickname = nickname.replace("{city}", context.getString(R.string.unknown_city));
		}
		nickname = nickname.replace("{sex}", Profile.getSexName(context, user_sex));
		return nickname;
	}
	
	/**
	 * Plain-option form: delegates with item_total 0, empty item_selection and score 0. With those
	 * values the reply is awaited only if waitForReturn is set and the comment is non-blank.
	 */
	public static void submit(final NozaLayout upLayout, final Question question, final int option, final String comment, 
				final Storage.IntRunnable onSubmit, final AnswerRunnable onLastAnswerReady, 
				final boolean waitForReturn, final boolean toastOnReturn) {
		submit(upLayout, question, option, comment, 0, "", 0, onSubmit, onLastAnswerReady, waitForReturn, toastOnReturn);
	}
	public static void submit(final NozaLayout upLayout, final Question question, final int option, final String comment, 
			final int item_total, final String item_selection, final int score, final Storage.IntRunnable onSubmit, 
			final AnswerRunnable onLastAnswerReady, final boolean waitForReturn, final boolean toastOnReturn) {
		String url = "https://a.quizhost.example/add.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + question.id;
		url += "&uid=" + question.userId;
		url += "&cid=" + question.contentId;
		url += "&maxAnswer=" + question.maxAnswer;
		url += "&finished=" + (question.finished ? "1" : "0");
		url += "&column_id=" + question.columnId;
		url += "&column_name=" + Storage.encode(question.columnName);
		url += "&category=" + Storage.encode(question.category);
		url += "&isGood=" + (question.good ? "1" : "0");
		url += "&isPriority=" + (question.priority > 0 ? "1" : "0");
		url += "&cdomain=" + question.userDomain;
		
		url += "&country=" + Storage.encode(upLayout.user.profile.country);
		url += "&province=" + Storage.encode(upLayout.user.profile.province);
		url += "&city=" + Storage.encode(upLayout.user.profile.city);
		url += "&district=" + Storage.encode(upLayout.user.profile.district);
		url += "&device_brand=" + Storage.encode(upLayout.user.profile.device_brand);
		url += "&device_model=" + Storage.encode(upLayout.user.profile.device_model);
		url += "&device_operator=" + Storage.encode(upLayout.user.device.operator);
		
		url += "&option_index=" + option;
		url += "&item_total=" + item_total;
		url += "&item_selection=" + Storage.encode(item_selection);
		url += "&score=" + score;
		url += "&title=" + Storage.encode(question.getTitle());
		
		// The comment is the only value sent in the POST body; every other value travels in the
		// query string.
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("comment", Storage.encode(comment));
		
		// Example: waitForReturn true, item_total 0 and a null comment give false. The upload then
		// runs without a progress dialog, and every reply message stays silent.
		final boolean willWait = (waitForReturn && (item_total > 0 || (comment != null && comment.trim().length() > 0)));
		
		final User user = upLayout.user;
		final Uploader uploader = new Uploader(user.context, new Storage.OnLog() {
			@Override
			public void run(Context context, int level, String log) {
				if (willWait) Alert.toast(upLayout.context, log);
			}
		}, new Uploader.UploaderProgressListener() {
			@Override
			public void run(final Context context, long total, long totalCompleted, 
					int indexTotal, int index, String localPath, long each, long eachCompleted,
					final String error) {
				if (error != null) {
					Progress.hide(user.context);
					if (willWait) Alert.toast(upLayout.context, error);
				}
			}
		}, new Storage.StringRunnable() {
			@Override
			public void run(final String rtn) {
				Progress.hide(user.context);
				// The reply prefix picks the feedback. "Error:" toasts the rest, "Alert:" shows
				// the rest in a dialog, and any other non-OK text is toasted whole; each of these
				// appears only when willWait is set.
				if (rtn == null) {
					if (willWait) Alert.toast(upLayout.context, "Return null.");
				} else if (rtn.startsWith("Error:")) {
					if (willWait) Alert.toast(upLayout.context, rtn.substring("Error:".length()));
				} else if (rtn.startsWith("Alert:")) {
					if (willWait) Alert.alert(upLayout.context, rtn.substring("Alert:".length()));
				} else if (rtn.startsWith("_OK_")) {
					// In waiting mode, the question is marked answered and onSubmit fires only
					// here, after the server replies with "_OK_".
					if (willWait) {
						if (option >= 0 && question != null) question.answered = true;
						if (onSubmit != null) {
							((Activity)user.context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Alert.toast(upLayout.context, R.string.submit_ok); 
									onSubmit.run(option);
								}
							});
						}
					}
					// Runs whether or not willWait is set, whenever text follows "_OK_". That text
					// is decoded and parsed as an Answer record.
					if (onLastAnswerReady != null && rtn.length() > "_OK_".length()) {
						onLastAnswerReady.run(question, new Answer(Storage.decode(rtn.substring("_OK_".length()))));
					}
				} else {
					if (willWait) Alert.toast(upLayout.context, rtn);
				}
			}
		});
		// Without waiting, the question is marked answered and onSubmit is queued on the UI thread
		// before the upload starts, so onSubmit does not depend on the reply. user.context must be
		// an Activity for the cast.
		if (willWait) {
			Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
		} else {
			if (option >= 0 && question != null) question.answered = true;
			if (onSubmit != null) {
				((Activity)user.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (toastOnReturn) Alert.toast(upLayout.context, R.string.submit_ok);
						onSubmit.run(option);
					}
				});
			}
		}
		uploader.start(post, null, url, null, true);
	}
	
	public static abstract class OnAnswerConfirm {
		public abstract void run(Question question, int option, String replyComment);
		public OnAnswerConfirm(){}
	}
	
	/**
	 * Receives the question and the Answer parsed from a successful submit reply.
	 */
	public static abstract class AnswerRunnable {
		public abstract void run(Question question, Answer answer);
		public AnswerRunnable(){}
	}

}
