/*
 * Represents one question parsed from a server line of semicolon-separated key=value pairs, and
 * carries out the Doc operations for it by building query URLs for the question, label and answer
 * endpoints and sending them through Network or Uploader. Most methods follow one shape: append
 * user.getUrlArgu(), the question id and encoded fields, send the request, then on completion
 * update local fields or the caller's list and run the caller's callback. Title, summary and icons
 * come from the loaded Mix when mix is non-null and from the parsed fields otherwise, so their
 * results change once loadMix completes. Static helpers parse line lists into questions, map list
 * modes to titles and refresh the user's sign flags.
 */
package torsalor.noza.question;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.manager.Push;
import torsalor.up.doc.Comment;
import torsalor.up.doc.Doc;
import torsalor.up.mix.Mix;
import torsalor.up.mix.choice.ItemSingleChoice;
import torsalor.up.sns.user.User;
import torsalor.up.util.Encode;
import torsalor.up.util.Network;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.Prompt;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.MenuList;

public class Question extends Doc {

	/**
	 * getAppUrl puts this prefix before the id, so id "42" gives "question:42".
	 */
	public final static String SHORTCUT = "question:";
	public final static String SHORTCUT_LIST = "questionmode:";

	public final static String URL_DETAIL = "http://q.qa-site.example/question_detail.php";
	public final static String URL_LIST = "http://q.qa-site.example/question_list.php";
	public final static String URL_SEARCH = "http://q.qa-site.example/search.php";
	private final static String URL_RECOMMEND = "http://q.qa-site.example/question_recommend.php";
	private final static String URL_WEB = "http://q.qa-site.example/q/";
	public final static String URL_SUBMIT = "http://q.qa-site.example/question_submit.php";
	private final static String URL_APPROVE = "http://q.qa-site.example/question_approve.php";
	private final static String URL_LAST = "http://q.qa-site.example/number.php";
	public final static String URL_LABEL_LIST = "http://q.qa-site.example/label/list.php";
	private final static String URL_LABEL_ADD = "http://q.qa-site.example/label/add.php";
	private final static String URL_LABEL_REMOVE = "http://q.qa-site.example/label/remove.php";

	private final static String URL_ANSWER_LIST = "http://a.qa-site.example/list.php";
	private final static String URL_ANSWER_ADD = "http://a.qa-site.example/add.php";
	private final static String URL_ANSWER_REMOVE = "http://a.qa-site.example/remove.php";
	public final static String URL_CHOICES = "http://a.qa-site.example/rate.php";
	public final static String URL_CHOICEUSERS = "http://a.qa-site.example/answers.php";
	private final static String URL_MY_CHOICE = "http://a.qa-site.example/answered_item.php";
	
	/**
	 * showManageMenu and getModeTitle compare against these mode values. Unhandled modes take the
	 * default branches, so MODE_MEMBER gets the unknown title in getModeTitle.
	 */
	public final static int MODE_NEW = 0;
	public final static int MODE_MY = 2;
	public final static int MODE_PENDING = 3;
	public final static int MODE_DENYED = 4;
	public final static int MODE_COACH = 5;
	public final static int MODE_LABEL = 104;
	public final static int MODE_MEMBER = 6;

	private final HashMap<String, String> map;

	public String title = null;
	public String content = null;
	public String pictures = null;
	public String links = null;
	public String xml = null;

	public int comment_number = 0;
	public int zan_number = 0;

	public Question(User user, String shortcutStr) {
		super(user);
		// A line such as "id=7;title=..." yields id "7". If the map is null, every field keeps its
		// default value.
		map = Utils.string2map(shortcutStr, ";", "=", true);
		if (map != null) {
			// Exceptions while reading fields are swallowed. Fields set before the failure keep
			// their parsed values and the rest keep their defaults. parseQuestionLines drops the
			// result only if id is still null.
			try {
				id = map.get("id");
				userId = map.get("user_id");
				userDomain = map.get("user_domain");
				// The second argument of Utils.getInt is the default for a missing value: user_sex
				// defaults to 2 and disabled to DISABLE_APPROVED.
				userSex = Utils.getInt(map.get("user_sex"), 2);
				createDate = map.get("create_date");
				// Any nonzero only_friend value marks the question private.
				isPrivate = Utils.getInt(map.get("only_friend"), 0) == 0 ? false : true;
				priority = Utils.getInt(map.get("priority"), 0);
				disabled = Utils.getInt(map.get("disabled"), DISABLE_APPROVED);
				denyReason = Encode.decode(map.get("deny_reason"));
				title = Encode.decode(map.get("title"));
				content = Encode.decode(map.get("content"));
				pictures = Encode.decode(map.get("pictures"));
				links = Encode.decode(map.get("links"));
				xml = Encode.decode(map.get("xml"));
				comment_number = Utils.getInt(map.get("comment_number"), 0);
				zan_number = Utils.getInt(map.get("zan_number"), 0);
			} catch (Exception e) {}
		}
	}

	@Override
	public boolean canManage() {
		// Managers can manage every question. Other users can manage only questions whose userId
		// matches their id exactly; this check is case-sensitive, unlike the equalsIgnoreCase
		// checks in submitComment and showManageMenu.
		return user.canManage || user.id.equals(userId);
	}

	@Override
	public void loadMix(final Runnable onReady) {
		// The mix loads once and is cached in the field. Later calls run onReady at once on the
		// caller's thread, while the first load posts onReady to the UI thread, which requires
		// user.context to be an Activity.
		if (mix != null) {
			if (onReady != null) {
				onReady.run();
			}
		} else {
			Mix.loadMix(user, xml, new Mix.OnMixReady() {
				@Override
				public void run(Mix input) {
					mix = input;
					if (onReady != null) {
						((Activity) user.context).runOnUiThread(onReady);
					}
				}
			}, new Utils.StringRunnable() {
				@Override
				public void run(String data) {
					// The error callback reacts only to a web logon page by opening the logon
					// window. On other failures mix stays null and onReady does not run.
					if (data != null && Network.isWebLogonPage(data)) {
						Network.popupWebLogonWindow(user.context);
					}
				}
			});
		}
	}

	@Override
	public boolean isCached() {
		return Mix.isCached(user, xml);
	}

	@Override
	public Bitmap getShareIcon() {
		Bitmap rtn = null;
		// Uses the app favicon both before the mix loads and when the mix has no icon.
		if (mix == null) {
			rtn = BitmapFactory.decodeResource(user.context.getResources(), R.drawable.favicon);
		} else {
			rtn = mix.getIconBitmap(user);
			if (rtn == null) {
				rtn = BitmapFactory.decodeResource(user.context.getResources(), R.drawable.favicon);
			}
		}
		return rtn;
	}

	@Override
	public String getFavoriteIcon() {
		if (mix != null) {
			String icon = mix.getIconThumbnail(user);
			if (icon != null) return icon;
		}
		// Follows the same fallback as getShareIcon, but returns a resource URL string instead of
		// a bitmap.
		return "resource://file_question";
	}

	@Override
	public String getTitleOrSummary() {
		if (mix == null) {
			// A blank or whitespace-only title falls back to getSummary.
			return (title != null && title.trim().length() > 0) ? title : getSummary();
		} else {
			return mix.getTitleOrSummary();
		}
	}

	@Override
	public String getSummary() {
		String rtn = "";
		if (mix == null) {
			if (content != null) {
				final int summaryLength = 70;
				// Each of the three double-space passes roughly halves a run of spaces: a run of 8
				// goes 4, 2, 1, while a run of 9 goes 5, 3, 2 and leaves two spaces.
				String summary = content.replace("<br>", "").replace("\t", "").replace("\r", "").replace("\n", "")
						.replace("  ", " ").replace("  ", " ").replace("  ", " ");
				while (summary.startsWith(" ")) {
					summary = summary.substring(1);
				}
				// Text longer than 70 characters is cut to 70 and "......" is appended, so 100
				// characters of text become 76 before the trim.
				if (summary.length() > summaryLength) {
					summary = summary.substring(0, summaryLength) + "......";
				}
				rtn = summary.trim();
			}
		} else {
			rtn = mix.getSummary();
		}
		return rtn;
	}

	@Override
	public String getAppUrl() {
		return SHORTCUT + id;
	}

	@Override
	public String getWebUrl() {
		// The web URL carries both the question id and the viewing user's id.
		return URL_WEB + id + "/" + user.id;
	}

	@Override
	public void approve(final Runnable onRefresh) {
		// approve, deny, setPriority and remove all call the same endpoint and differ only in the
		// mode parameter. Each also sends qid and the current title or summary.
		String url = URL_APPROVE + "?" + user.getUrlArgu() + "&qid=" + id
				+ "&title=" + Encode.encode(getTitleOrSummary());
		url += "&mode=approve";
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				if (onRefresh != null) onRefresh.run();
			}
		});
	}

	@Override
	public void deny(final Runnable onRefresh) {
		// The reason is asked for in a text prompt, and the request is built only inside the
		// prompt callback.
		new Prompt(user.context, user.context.getString(R.string.hint_inputdenyreason), null, "", InputType.TYPE_CLASS_TEXT,
				true, true, new Utils.StringRunnable() {
					@Override
					public void run(String input) {
						String url = URL_APPROVE + "?" + user.getUrlArgu() + "&qid=" + id
								+ "&title=" + Encode.encode(getTitleOrSummary());
						url += "&mode=deny";
						url += "&deny_reason=" + Encode.encode(input);
						Network.exec(user, url, new Runnable() {
							@Override
							public void run() {
								if (onRefresh != null) onRefresh.run();
							}
						});
					}
				});
	}

	@Override
	public void setPriority(final Runnable onRefresh) {
		new Prompt(user.context, user.context.getString(R.string.hint_priority), null, String.valueOf(priority),
				InputType.TYPE_CLASS_NUMBER, true, false, new Utils.StringRunnable() {
					@Override
					public void run(String input) {
						// Non-numeric input becomes -1, and a value equal to the current priority
						// sends nothing. Other values are clamped to 0..100: 250 becomes 100, and
						// -1 becomes 0.
						int thePriority = Utils.getInt(input, -1);
						if (thePriority != priority) {
							if (thePriority < 0) thePriority = 0;
							if (thePriority > 100) thePriority = 100;
							final int priority = thePriority;
							String url = URL_APPROVE + "?" + user.getUrlArgu() + "&qid=" + id
									+ "&title=" + Encode.encode(getTitleOrSummary());
							url += "&mode=priority&priority=" + priority;
							Network.exec(user, url, new Runnable() {
								@Override
								public void run() {
									// The local priority changes only after the request completes,
									// using the clamped value held in the shadowing final local.
									Question.this.priority = priority;
									if (onRefresh != null) onRefresh.run();
								}
							});
						}
					}
				});
	}

	@Override
	public void remove(final ArrayList<Doc> docs, final Runnable onRefresh) {
		String url = URL_APPROVE + "?" + user.getUrlArgu() + "&qid=" + id
				+ "&title=" + Encode.encode(getTitleOrSummary());
		url += "&mode=remove";
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				// The question leaves the caller's list only after the request completes.
				docs.remove(Question.this);
				if (onRefresh != null) onRefresh.run();
			}
		});
	}

	@Override
	public void addLabel(final String label, final Utils.StringListRunnable onReady) {
		String url = URL_LABEL_ADD;
		url += "?" + user.getUrlArgu();
		// Adding a label also sends the user's profile scores and grade; removing one does not.
		url += "&score_access=" + user.profile.score_access;
		url += "&score_attractive=" + user.profile.score_attractive;
		url += "&grade=" + user.profile.grade;
		url += "&qid=" + id;
		url += "&label=" + Encode.encode(label);
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				// Both add and remove fetch the full label list again afterwards, so onReady gets
				// the server's current labels, not a locally edited list.
				retrieveLabels(onReady);
			}
		});
	}

	@Override
	public void removeLabel(final String label, final Utils.StringListRunnable onReady) {
		String url = URL_LABEL_REMOVE;
		url += "?" + user.getUrlArgu();
		url += "&qid=" + id;
		url += "&label=" + Encode.encode(label);
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				retrieveLabels(onReady);
			}
		});
	}

	@Override
	public void retrieveLabels(final Utils.StringListRunnable onReady) {
		String url = URL_LABEL_LIST + "?" + user.getUrlArgu() + "&qid=" + id;
		// The first callback ignores its argument; the fetched lines go straight to onReady.
		Network.getLines(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {}
		}, onReady);
	}

	@Override
	public void retrieveRecommends(final OnDocsReady onReady) {
		String url = Question.URL_RECOMMEND;
		url += "?" + user.getUrlArgu();
		url += "&current=" + id;
		Network.getLines(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {}
		}, new Utils.StringListRunnable() {
			@Override
			public void run(ArrayList<String> lines) {
				// The lines go through parseQuestionLines, so entries without an id are dropped.
				if (onReady != null) onReady.run(parseQuestionLines(user, lines));
			}
		});
	}

	@Override
	public void submitComment(final Comment replyComment, final String newInput, final Runnable onSubmit) {
		// _mixId is never reassigned, so comments are sent with an empty mixitem.
		String _mixId = "";
		String _comment;
		// option_index tells the server the kind of comment: -1 when the author comments on their
		// own question, -2 for another user's new comment, and -3 for another user's reply.
		int optionIndex = -1;
		if (replyComment == null) {
			_comment = newInput;
			if (!user.id.equalsIgnoreCase(userId)) {
				optionIndex = -2;
			}
		} else {
			_comment = replyComment.getReplyStr(newInput);
			if (!user.id.equalsIgnoreCase(userId)) {
				optionIndex = -3;
			}
		}
		String url = URL_ANSWER_ADD;
		url += "?" + user.getUrlArgu();
		url += "&qid=" + getId();
		url += "&uid=" + getUserId();
		url += "&isPriority=" + (priority > 0 ? "1" : "0");
		url += "&country=" + Encode.encode(user.profile.country);
		url += "&province=" + Encode.encode(user.profile.province);
		url += "&city=" + Encode.encode(user.profile.city);
		url += "&district=" + Encode.encode(user.profile.district);
		url += "&device_brand=" + Encode.encode(user.profile.device_brand);
		url += "&device_model=" + Encode.encode(user.profile.device_model);
		url += "&device_operator=" + Encode.encode(user.device.operator);
		url += "&option_index=" + optionIndex;
		url += "&title=" + Encode.encode(getTitleOrSummary());
		url += "&mixitem=" + _mixId;
		// The comment text goes in the POST body, whereas submitChoice puts its text in the query
		// string.
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("comment", Encode.encode(_comment));
		// Each Uploader callback hides the progress dialog shown below. The dialog is therefore
		// dismissed on a log message, an upload error or the final response.
		final Uploader uploader = new Uploader(user.context, new LogList.OnLog() {
			@Override
			public void run(Context context, int mission, String _log) {
				Progress.hide(user.context);
				Alert.toast(user.context, _log);
			}
		}, new Uploader.UploaderProgressListener() {
			@Override
			public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int totalFilesCount, String file,
					long fileLength, long fileLengthFinished, String error) {
				if (error != null) {
					Progress.hide(user.context);
					Alert.toast(user.context, error);
				}
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				// The response prefix decides the outcome. "Error:" and "Alert:" show the rest of
				// the text as a toast or an alert, "_OK_" runs onSubmit on the UI thread, and
				// anything else is toasted whole.
				if (rtn == null) {
					Alert.toast(user.context, "Return null.");
				} else if (rtn.startsWith("Error:")) {
					Alert.toast(user.context, rtn.substring("Error:".length()));
				} else if (rtn.startsWith("Alert:")) {
					Alert.alert(user.context, rtn.substring("Alert:".length()));
				} else if (rtn.startsWith("_OK_")) {
					if (onSubmit != null) ((Activity) user.context).runOnUiThread(onSubmit);
				} else {
					Alert.toast(user.context, rtn);
				}
			}
		});
		// The dialog is shown before the upload starts, so the callbacks above have a dialog to
		// hide.
		Progress.show(user.context, user.context.getString(R.string.waiting));
		uploader.start(post, null, url, null, true);
	}

	@Override
	public void removeComment(final Comment comment, final Runnable onRemove) {
		String url = URL_ANSWER_REMOVE + "?" + user.getUrlArgu() + "&aid=" + comment.getId();
		Network.exec(user, url, new Runnable() {
			@Override
			public void run() {
				if (onRemove != null) onRemove.run();
			}
		});
	}

	@Override
	public String getCommentsLoadUrl() {
		// This URL carries only the qid, without the user arguments that the other requests add.
		return URL_ANSWER_LIST + "?qid=" + id;
	}

	@Override
	public ArrayList<Comment> parseCommentLines(ArrayList<String> lines) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		if (lines.size() > 0) {
			for (int i = 0; i < lines.size(); i++) {
				Comment comment = (new QuestionAnswer()).parse(lines.get(i));
				// Lines that QuestionAnswer cannot parse into an id are skipped.
				if (comment.getId() != null) {
					comments.add(comment);
				}
			}
		}
		return comments;
	}

	@Override
	public void submitChoice(final ItemSingleChoice item, final int optionsIndex, final String data, final boolean showProgress,
			final Runnable onSubmit) {
		// optionsIndex must be a valid index into item.options, or get throws before any request
		// is made. The chosen option's score is sent as option_limit.
		final Option option = item.options.get(optionsIndex);
		String url = URL_ANSWER_ADD;
		url += "?" + user.getUrlArgu();
		url += "&qid=" + getId();
		url += "&uid=" + getUserId();
		url += "&isPriority=" + (priority > 0 ? "1" : "0");
		url += "&country=" + Encode.encode(user.profile.country);
		url += "&province=" + Encode.encode(user.profile.province);
		url += "&city=" + Encode.encode(user.profile.city);
		url += "&district=" + Encode.encode(user.profile.district);
		url += "&device_brand=" + Encode.encode(user.profile.device_brand);
		url += "&device_model=" + Encode.encode(user.profile.device_model);
		url += "&device_operator=" + Encode.encode(user.device.operator);
		url += "&option_limit=" + option.score;
		url += "&option_index=" + optionsIndex;
		url += "&comment=" + Encode.encode(data);
		url += "&title=" + Encode.encode(getTitleOrSummary());
		url += "&mixitem=" + (item == null || item.getId() == null ? "" : item.getId());
		if (showProgress) Progress.show(user.context, user.context.getString(R.string.waiting));
		// The first callback hides progress and toasts any non-null message. The second treats
		// only a "_OK_" prefix as success and runs onSubmit on the UI thread.
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				if (rtn != null) {
					Progress.hide(user.context);
					Alert.toast(user.context, rtn);
				}
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				if (rtn == null || !rtn.startsWith("_OK_")) {
					Alert.toast(user.context, rtn);
				} else if (onSubmit != null) {
					((Activity) user.context).runOnUiThread(onSubmit);
				}
			}
		});
	}

	@Override
	public void retrieveMyChoices(final Runnable onReady) {
		String url = URL_MY_CHOICE;
		url += "?" + user.getUrlArgu();
		url += "&qid=" + id;
		retrieveMyChoices(url, onReady);
	}
	
	@Override
	public void retrieveChoices(final Runnable onReady) {
		// Fetches in sync mode. The fetch and parsing are done by the two-argument overload, as in
		// retrieveMyChoices.
		String url = URL_CHOICES + "?mode=sync&" + "qid=" + getId() + "&" + user.getUrlArgu();
		retrieveChoices(url, onReady);
	}

	@Override
	public boolean hasChoices() {
		// Returns false until loadMix has set mix, and true only if the mix has at least one
		// singlechoice item.
		return (mix != null && mix.getNumber("singlechoice") > 0);
	}

	@Override
	public boolean isChoicesClearable() {
		// Matches the empty clearChoices below.
		return false;
	}

	@Override
	public void clearChoices(final Runnable onReady) {
		// 不开放答案清零
	}
	
	@Override
	public void retrieveVoteUserIds(final Utils.StringListRunnable onReady) {
		String url = URL_CHOICEUSERS;
		url += "?" + user.getUrlArgu();
		url += "&qid=" + id;
		url += "&idonly=true";
		Network.getResult(user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				Alert.toast(user.context, rtn);
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(user.context);
				ArrayList<String> rtnList = new ArrayList<String>();
				// The response is a comma-separated id list: "u1, u2" gives ["u1", "u2"]. A null
				// or blank response gives an empty list.
				if (rtn != null && rtn.trim().length() != 0) {
					final String[] arr = rtn.split(",");
					for (int i = 0; i < arr.length; i++) {
						String tmp = arr[i];
						if (tmp != null) {
							rtnList.add(tmp.trim());
						}
					}
				}
				onReady.run(rtnList);
			}
		});

	}

	public void showManageMenu(final UpLayout upLayout, final int mode, final ArrayList<Doc> docs, final Runnable onRefresh) {
		final Context context = user.context;
		final MenuList menu = new MenuList(context);
		// Because canManage already covers an exact id match, the delete-only branch below is
		// reached only when the ids match ignoring case but not exactly. Any other user gets an
		// empty menu, which is still shown.
		if (canManage()) {
			if (disabled != DISABLE_APPROVED) {
				menu.addLine(R.string.approve, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						approve(new Runnable() {
							@Override
							public void run() {
								// After approval, the pending and denied lists drop the question.
								// All other lists keep it and mark it approved.
								if (mode == MODE_MY) {
									disabled = DISABLE_APPROVED;
								} else if (mode == MODE_PENDING) {
									docs.remove(Question.this);
								} else if (mode == MODE_DENYED) {
									docs.remove(Question.this);
								} else {
									disabled = DISABLE_APPROVED;
								}
								if (onRefresh != null) onRefresh.run();
							}
						});
					}
				});
			}
			// Deny is offered for any public question not already denied. Private questions can be
			// neither denied nor given a priority.
			if (disabled != DISABLE_DENYED && !isPrivate()) {
				menu.addLine(R.string.deny, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						deny(new Runnable() {
							@Override
							public void run() {
								// After denial, MODE_MY and MODE_DENYED keep the item and mark it
								// denied. The pending list and all other lists drop it.
								if (mode == MODE_MY) {
									disabled = DISABLE_DENYED;
								} else if (mode == MODE_PENDING) {
									docs.remove(Question.this);
								} else if (mode == MODE_DENYED) {
									disabled = DISABLE_DENYED;
								} else {
									docs.remove(Question.this);
								}
								if (onRefresh != null) onRefresh.run();
							}
						});
					}
				});
			}
			if (disabled == DISABLE_APPROVED && !isPrivate()) {
				menu.addLine(R.string.setpriority, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						setPriority(onRefresh);
					}
				});
			}
			menu.addLine(R.string.delete, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
						@Override
						public void run() {
							remove(docs, onRefresh);
						}
					}, null);
				}
			});
			menu.addLine(R.string.push, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Progress.show(user.context, user.context.getString(R.string.waiting));
					// The mix loads before the push unit is built. When loading succeeds, the
					// title, summary and icon come from the mix rather than the parsed fields.
					loadMix(new Runnable() {
						@Override
						public void run() {
							final Push.PushUnit unit = new Push.PushUnit();
							unit.title = getTitleOrSummary();
							unit.message = getSummary();
							unit.url = getAppUrl();
							unit.icon = getFavoriteIcon();
							Progress.hide(user.context);
							new Push(upLayout, unit);
						}
					});
				}
			});
		} else if (user.id.equalsIgnoreCase(getUserId())) {
			menu.addLine(R.string.delete, new Runnable() {
				@Override
				public void run() {
					Menu.hide(context);
					Confirm.confirm(context, context.getString(R.string.cfm_delete), new Runnable() {
						@Override
						public void run() {
							remove(docs, onRefresh);
						}
					}, null);
				}
			});
		}
		Menu.show(menu);
	}

	public static String getModeTitle(User user, int mode, String data) {
		String title;
		Context context = user.context;
		if (mode == MODE_MY) {
			// A null data, or data equal to the user's id ignoring case, means the user's own
			// list.
			if (data == null || data.equalsIgnoreCase(user.id)) {
				title = context.getString(R.string.myarticals);
			} else {
				title = context.getString(R.string.taarticals);
			}
		} else if (mode == MODE_NEW) {
			title = context.getString(R.string.articals);
		} else if (mode == MODE_PENDING) {
			title = context.getString(R.string.pending);
		} else if (mode == MODE_DENYED) {
			title = context.getString(R.string.denyed);
		} else if (mode == MODE_COACH) {
			// The two strings are joined with no separator.
			title = context.getString(R.string.coach) + context.getString(R.string.articals);
		} else if (mode == MODE_LABEL) {
			if (data == null) {
				title = context.getString(R.string.label);
			} else {
				title = data;
			}
		} else {
			title = context.getString(R.string.unknown);
		}
		return title;
	}

	public static ArrayList<Doc> parseQuestionLines(User user, ArrayList<String> lines) {
		final ArrayList<Doc> list = new ArrayList<Doc>();
		for (int i = 0; i < lines.size(); i++) {
			try {
				Question question = new Question(user, lines.get(i));
				// Questions without an id are dropped. A constructor exception is shown as a toast
				// and that line is skipped.
				if (question.id != null) {
					list.add(question);
				}
			} catch (Exception e) {
				Alert.toast(user.context, "Exception:" + e.getLocalizedMessage());
			}
		}
		return list;
	}

	public static void check(final UpLayout upLayout) {
		String url = URL_LAST + "?total=true&" + upLayout.user.getUrlArgu();
		Network.getResult(upLayout.user, url, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				// The response is comma-separated. Fields 1 and 2 set the coach and member flags
				// when positive, and field 0 is not read. For "5,1,0", coach becomes true and
				// member false, then the flags are saved and the signs refreshed. With fewer than
				// three fields nothing changes.
				final String[] number = (rtn).split(",");
				if (number.length >= 3) {
					upLayout.user.signQuestionCoach = (Utils.getInt(number[1], 0) > 0);
					upLayout.user.signQuestionMember = (Utils.getInt(number[2], 0) > 0);
					upLayout.user.save();
					upLayout.refreshSign();
				}
			}
		});
	}

}
