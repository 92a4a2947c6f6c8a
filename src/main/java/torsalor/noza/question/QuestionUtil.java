/*
 * Static helpers drive the question workflow: choosing attachments, publishing a question, posting
 * answers, moderating, and editing settings or location. Publishing has two stages. upload() shows
 * progress and runs uploadThread() on a new thread, which sends a multipart request to the user's
 * domain server. The Uploader result callback takes the returned content id and passes it to
 * submit(), which registers the question with a second server. submit() then shows the outcome on
 * the UI thread and hands the parsed Question to the caller. No method keeps state between calls;
 * every request is built from the NozaLayout's user, the Question and the chosen settings.
 */
package torsalor.noza.question;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.InputType;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.Storage;
import torsalor.noza.Storage.IntRunnable;
import torsalor.noza.Storage.OnLog;
import torsalor.noza.Storage.StringRunnable;
import torsalor.noza.question.dialog.QuestionLocationDialog;
import torsalor.noza.question.dialog.QuestionSelectorDialog;
import torsalor.noza.question.dialog.QuestionSetupDialog;
import torsalor.noza.question.dialog.QuestionSetupDialog.QuestionSettings;
import torsalor.up.file.FileManager;
import torsalor.up.file.FileManager.OnFilesSelected;
import torsalor.up.file.ImageViewer;
import torsalor.up.log.Log;
import torsalor.up.media.Drawables;
import torsalor.up.media.ImageSelector;
import torsalor.up.media.finger.FingerDrawing;
import torsalor.up.sns.user.User;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Custom;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Prompt;
import torsalor.up.standard.clazz.Uploader;
import torsalor.up.standard.clazz.Uploader.UploaderProgressListener;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.MenuList;

public class QuestionUtil {

	/**
	 * Callback that receives a QuestionContent.
	 */
	public static abstract class BodyRunnable {
		public abstract void run(QuestionContent questionContent);
	}

	/**
	 * Shows a four-entry menu: image, finger drawing, link and file. Each entry hides the menu
	 * before opening its own picker. Every picker reports its choice to onFilesSelected as a list
	 * of strings, so the caller handles local paths and URLs the same way. If onFilesSelected is
	 * null, choices are dropped.
	 */
	public static void addExtraAttachments(final NozaLayout upLayout,
			final OnFilesSelected onFilesSelected) {
		final Context context = upLayout.context;
		final MenuList listLayout = new MenuList(context);
		listLayout.addLine(R.string.image, new Runnable() {
			public void run() {
				Custom.hide(context);
				new ImageSelector(upLayout, new OnFilesSelected() {
					public void run(ArrayList<String> files) {
						if (onFilesSelected != null) {
							onFilesSelected.run(files);
						}
					}
				});
			}
		});
		listLayout.addLine(R.string.fingerdrawing, new Runnable() {
			public void run() {
				Custom.hide(context);
				new FingerDrawing(upLayout, new StringRunnable() {
					public void run(String path) {
						// The drawing returns a single path, so it is wrapped in a one-element
						// list to match the other pickers.
						ArrayList<String> files = new ArrayList<String>();
						files.add(path);
						if (onFilesSelected != null) {
							onFilesSelected.run(files);
						}
					}
				});
			}
		});
		listLayout.addLine(R.string.link, new Runnable() {
			public void run() {
				Custom.hide(context);
				new Prompt(context, context.getString(R.string.hint_url), "",
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, true, false,
						new StringRunnable() {
							public void run(String webUrl) {
								// Blank or whitespace-only input only shows the URL hint toast;
								// nothing is delivered and the prompt is not reopened.
								if (webUrl.trim().length() == 0) {
									Alert.toast(upLayout.context,
											R.string.hint_url);
								} else {
									if (!webUrl.contains(":"))
										webUrl = "http://" + webUrl;
									ArrayList<String> files = new ArrayList<String>();
									files.add(webUrl);
									if (onFilesSelected != null) {
										onFilesSelected.run(files);
									}
								}
							}
						});
			}
		});
		listLayout.addLine(R.string.file, new Runnable() {
			public void run() {
				Custom.hide(context);
				// Opens the file manager at the SD card root in multiple-file mode.
				new FileManager(upLayout, Storage.getSdCardRoot(),
						FileManager.MODE_SELECTOR_FILE_MULTIPLE, null, null,
						new OnFilesSelected() {
							public void run(ArrayList<String> files) {
								if (onFilesSelected != null) {
									onFilesSelected.run(files);
								}
							}
						});
			}
		});
		// The menu is shown only after all four lines are added.
		Custom.show(listLayout);
	}

	/**
	 * Opens a setup dialog with no existing question. Only when the dialog calls back with
	 * settings does the upload start with those settings and the given content.
	 */
	public static void setupAndUpload(final NozaLayout upLayout,
			final String title, final String content,
			final ArrayList<String> attachList,
			final ArrayList<String> optionList,
			final ArrayList<QuestionKey> itemList, final String xml,
			final QuestionRunnable onReady) {
		new QuestionSetupDialog(upLayout, false, null, new OnQuestionSet() {
			public void run(final QuestionSettings settings) {
				upload(upLayout, settings, title, content, attachList,
						optionList, itemList, xml, onReady);
			}
		});
	}

	/**
	 * Receives the settings confirmed in QuestionSetupDialog.
	 */
	public static abstract class OnQuestionSet {
		public abstract void run(QuestionSettings settings);
	}

	/**
	 * Progress is shown on the calling thread, and the request is built on a new thread, so this
	 * method returns at once. The catch only covers showing progress and starting the thread;
	 * failures inside uploadThread are reported through the Uploader callbacks instead.
	 */
	public static void upload(final NozaLayout upLayout,
			final QuestionSettings settings, final String title,
			final String content, final ArrayList<String> attachList,
			final ArrayList<String> optionList,
			final ArrayList<QuestionKey> itemList, final String xml,
			final QuestionRunnable onReady) {
		try {
			Progress.show(upLayout.context,
					upLayout.context.getString(R.string.waiting));
			new Thread() {
				@Override
				public void run() {
					uploadThread(upLayout, settings, title, content, attachList,
							optionList, itemList, xml, onReady);
				}
			}.start();
		} catch (Exception e) {
			Alert.toast(upLayout.context, e.getLocalizedMessage());
		}
	}

	public static void uploadThread(final NozaLayout upLayout,
			final QuestionSettings settings, final String title,
			final String content, final ArrayList<String> attachList,
			final ArrayList<String> optionList,
			final ArrayList<QuestionKey> itemList, final String xml,
			final QuestionRunnable onReady) {
		final ArrayList<String> localFiles = new ArrayList<String>();
		String links = "";
		if (attachList != null) {
			for (int i = 0; i < attachList.size(); i++) {
				String file = attachList.get(i);
				if (file != null) {
					if (file.toLowerCase().startsWith("file://")) {
						localFiles.add(file);
					} else {
						// A comma is added only between entries: ["a","b"] gives "enc(a),enc(b)".
						if (!links.equals("")) {
							links += ",";
						}
						links += Storage.encode(file);
					}
				}
			}
		}

		// files stays null when there are no local attachments, so the uploader gets no file
		// array.
		String[] files = null;
		if (localFiles.size() > 0) {
			files = new String[localFiles.size()];
			for (int i = 0; i < localFiles.size(); i++) {
				String file = localFiles.get(i);
				String ext = Utilities.getExtension(file);
				// Only the "jpg" and "jpeg" extensions are re-encoded. The image is scaled with
				// 1024 as the bound and saved under a per-user cache path, and that cache file is
				// uploaded in place of the original. If the bitmap cannot be produced, the
				// original path is sent.
				if (ext.equals("jpg") || ext.equals("jpeg")) {
					Bitmap bitmap = Drawables.getScaledBoundedBitmap(file, 1024);
					if (bitmap != null) {
						String filename = Storage.getCachePath(file,
								upLayout.user.id);
						ImageViewer.saveBitmap(bitmap, filename);
						files[i] = filename;
					} else {
						files[i] = file;
					}
				} else {
					files[i] = file;
				}
			}
		}

		// optionTotal is captured by the result callback below and passed to submit, which sends
		// it as o_total.
		final int optionTotal = (optionList != null) ? optionList.size() : 0;

		String options = "";
		if (optionList != null) {
			for (int i = 0; i < optionList.size(); i++) {
				if (options.length() != 0) {
					options += ",";
				}
				options += Storage.encode(optionList.get(i));
			}
		}

		// Group items are joined with no separator, so any boundary between them comes from
		// QuestionKey.toString().
		String items = "";
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				items += itemList.get(i).toString();
			}
		}

		// Most fields mirror the settings. disallow_comment and disallow_chat are always sent as 0
		// and 1, the same fixed values that setup() sends.
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("max_answer", String.valueOf(settings.maxAnswer));
		post.put("category", Storage.encode(settings.category));
		post.put("target_sex", settings.targetSex);
		post.put("only_friend", String.valueOf(settings.onlyFriend));
		post.put("disallow_comment", "0");
		post.put("disallow_chat", "1");
		post.put("title", Storage.encode(title));
		post.put("content", Storage.encode(content));
		post.put("options", options);
		post.put("links", links);
		post.put("group_items", items);
		post.put("xml", (xml == null ? "" : Storage.encode(xml)));
		final User user = upLayout.user;
		Uploader uploader = new Uploader(user.context, new OnLog() {
			public void run(Context context, int code, String msg) {
				Log.log("send", code, msg, user.id);
			}
		}, new UploaderProgressListener() {
			public void run(Context context, long totalSize,
					long uploadedTotalSize, int fileTotal, int fileIndex,
					String filename, long fileSize, long uploaded, String error) {
				// On an upload error, progress is hidden and a send-error alert replaces it.
				if (error != null) {
					Log.log("Quesiton.submit", 0, error, user.id);
					Progress.hide(user.context);
					Alert.alert(user.context, R.string.error_send);
				} else {
					// Multiplying before dividing keeps precision. 300 of 1200 bytes gives
					// (100*300)/1200 = 25, shown as "25%". A total of zero reports 100 and avoids
					// dividing by zero.
					int percentage = (totalSize == 0) ? 100 : (int) ((100 * uploadedTotalSize) / totalSize);
					Progress.show(user.context, String.valueOf(percentage) + "%");
				}
			}
		}, new StringRunnable() {
			public void run(String result) {
				// A null result and a non-"_OK_" result both end here; the server text itself is
				// toasted in the second case. On success, the text after "_OK_" is the content id
				// ("_OK_123" gives "123"), and progress stays visible until submit hides it.
				if (result == null) {
					Progress.hide(user.context);
					Alert.toast(upLayout.context, R.string.error_send);
				} else if (!result.startsWith("_OK_")) {
					Progress.hide(user.context);
					Alert.toast(upLayout.context, result);
				} else {
					String contentId = result.substring("_OK_".length());
					submit(upLayout, settings, optionTotal, contentId, onReady);
				}
			}
		});

		// The host is formed by replacing "domain" with the user's domain. The query then carries
		// the user's URL arguments plus profile, location and device fields.
		String url = "http://domain.service.example/question/add.php"
				.replace("domain", upLayout.user.domain);
		url += "?" + upLayout.user.getUrlArgu();
		url += "&country=" + Storage.encode(upLayout.user.profile.country);
		url += "&province=" + Storage.encode(upLayout.user.profile.province);
		url += "&city=" + Storage.encode(upLayout.user.profile.city);
		url += "&district=" + Storage.encode(upLayout.user.profile.district);
		url += "&device_brand="
				+ Storage.encode(upLayout.user.profile.device_brand);
		url += "&device_model="
				+ Storage.encode(upLayout.user.profile.device_model);
		url += "&device_operator="
				+ Storage.encode(upLayout.user.device.operator);
		url += "&grade=" + upLayout.user.profile.grade;
		url += "&score_access=" + upLayout.user.profile.score_access;
		url += "&score_attractive=" + upLayout.user.profile.score_attractive;
		url += "&money=" + upLayout.user.profile.money;
		url += "&client=true";
		uploader.start(post, files, url, null, false);
	}

	/**
	 * Second stage: registers the uploaded content id with the question server, sending the
	 * settings, user profile and option count. getContent returns the response directly, so the
	 * request finishes before any UI work is posted.
	 */
	private static void submit(final NozaLayout upLayout,
			final QuestionSettings settings, final int optionTotal,
			final String contentId, final QuestionRunnable onReady) {
		String url = "http://q.service.example/question_submit.php";
		url += "?user_id=" + upLayout.user.id;
		url += "&user_domain=" + upLayout.user.domain;
		url += "&user_sex=" + upLayout.user.sex;
		url += "&user_country=" + Storage.encode(upLayout.user.profile.country);
		url += "&user_province="
				+ Storage.encode(upLayout.user.profile.province);
		url += "&user_city=" + Storage.encode(upLayout.user.profile.city);
		url += "&user_grade=" + upLayout.user.profile.grade;
		url += "&user_score_access=" + upLayout.user.profile.score_access;
		url += "&user_score_attractive="
				+ upLayout.user.profile.score_attractive;
		url += "&user_money=" + upLayout.user.profile.money;
		url += "&max_answer=" + settings.maxAnswer;
		url += "&category=" + Storage.encode(settings.category);
		url += "&target_sex=" + settings.targetSex;
		url += "&only_friend=" + settings.onlyFriend;
		url += "&question_id=" + contentId;
		url += "&o_total=" + optionTotal;
		final String rtn = Storage.getContent(upLayout.context, url,
				new OnLog() {
					public void run(Context context, int code, String msg) {
					}
				}, "UTF-8");
		((Activity) upLayout.context).runOnUiThread(new Runnable() {
			public void run() {
				Progress.hide(upLayout.context);
				if (rtn == null) {
					Alert.alert(upLayout.user.context, R.string.error_send);
				} else if (!rtn.startsWith("_OK_")) {
					Alert.alert(upLayout.user.context, rtn);
				} else {
					// The response must hold "_OK_" then CRLF then the question record. If there
					// are fewer than two lines, or the parsed Question has no id, it counts as a
					// send error; only the second line is read.
					final String[] contentList = rtn.split("\r\n");
					if (contentList.length < 2) {
						Alert.alert(upLayout.user.context, R.string.error_send);
						return;
					}
					final Question question = new Question(upLayout,
							contentList[1]);
					if (question.id == null) {
						Alert.alert(upLayout.user.context, R.string.error_send);
						return;
					}
					// The message depends on the question's state. disabled != 0 gives
					// question_submit. disabled == 0 with onlyFriend == -1 gives
					// question_submit_private. Any other onlyFriend with disabled == 0 gives
					// question_submit_approvefree.
					int message = R.string.question_submit;
					if (question.disabled == 0) {
						message = (question.onlyFriend == -1) ? R.string.question_submit_private
								: R.string.question_submit_approvefree;
					}
					// onReady is passed as the alert's runnable rather than called directly, so
					// the caller gets the Question only through the alert.
					Alert.alert(upLayout.context, message, new Runnable() {
						public void run() {
							if (onReady != null)
								onReady.run(question);
						}
					});
				}
			}
		});
	}

	/**
	 * Receives the Question parsed from the submit response.
	 */
	public static abstract class QuestionRunnable {
		public abstract void run(Question question);
	}

	/**
	 * Receives the question together with the Answer decoded from the server reply.
	 */
	public static abstract class AnswerRunnable {
		public abstract void run(Question question, Answer answer);
	}

	/**
	 * Posts one answer. The question's metadata, the user's profile and the reply target go in the
	 * query, and the comment goes in the POST body. There are two modes. In waiting mode, progress
	 * is shown and feedback plus onSubmit follow the server reply. In the immediate mode, the
	 * question is marked and onSubmit is called before the upload starts, with no feedback on
	 * failure.
	 */
	public static void answer(final NozaLayout upLayout,
			final Question question, final String groupItems,
			final int optionIndex, final String comment,
			final String replyUserId, final IntRunnable onSubmit,
			final AnswerRunnable onLastAnswerReady,
			final boolean waitForReturn, final boolean toastOnReturn) {
		String url = "http://a.service.example/add.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + question.id;
		url += "&uid=" + question.userId;
		url += "&cid=" + question.contentId;
		url += "&maxAnswer=" + question.maxAnswer;
		url += "&finished=" + (question.finished ? "1" : "0");
		url += "&category=" + Storage.encode(question.category);
		url += "&isGood=" + (question.good ? "1" : "0");
		url += "&isPriority=" + (question.priority > 0 ? "1" : "0");
		url += "&cdomain=" + question.userDomain;
		url += "&country=" + Storage.encode(upLayout.user.profile.country);
		url += "&province=" + Storage.encode(upLayout.user.profile.province);
		url += "&city=" + Storage.encode(upLayout.user.profile.city);
		url += "&district=" + Storage.encode(upLayout.user.profile.district);
		url += "&device_brand="
				+ Storage.encode(upLayout.user.profile.device_brand);
		url += "&device_model="
				+ Storage.encode(upLayout.user.profile.device_model);
		url += "&device_operator="
				+ Storage.encode(upLayout.user.device.operator);
		url += "&option_index=" + optionIndex;
		url += "&groupItems=" + groupItems;
		url += "&title=" + Storage.encode(question.getTitle());
		url += "&reply_user=" + replyUserId;
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("comment", Storage.encode(comment));
		// waitForReturn is honoured only when groupItems or comment has non-blank text. For
		// example, waitForReturn true with comment "  " and null groupItems gives wait == false.
		final boolean wait = waitForReturn
				&& ((groupItems != null && groupItems.trim().length() > 0) || (comment != null && comment.trim().length() > 0));
		final User user = upLayout.user;
		// Log messages and upload errors are toasted only in waiting mode.
		final boolean showToast = wait;
		Uploader uploader = new Uploader(user.context, new OnLog() {
			public void run(Context context, int code, String msg) {
				if (showToast) {
					Alert.toast(upLayout.context, msg);
				}
			}
		}, new UploaderProgressListener() {
			public void run(Context context, long totalSize,
					long uploadedTotalSize, int fileTotal, int fileIndex,
					String filename, long fileSize, long uploaded, String error) {
				if (error != null) {
					Progress.hide(user.context);
					if (showToast) {
						Alert.toast(upLayout.context, error);
					}
				}
			}
		}, new StringRunnable() {
			// Progress is hidden on every result. The prefix decides the feedback: "Error:" toasts
			// the rest, "Alert:" opens a dialog with the rest, "_OK_" is success, and anything
			// else is toasted as is. All of this feedback happens only in waiting mode.
			public void run(String result) {
				Progress.hide(user.context);
				if (result == null) {
					if (wait) {
						Alert.toast(upLayout.context, "Return null.");
					}
				} else if (result.startsWith("Error:")) {
					if (wait) {
						Alert.toast(upLayout.context,
								result.substring("Error:".length()));
					}
				} else if (result.startsWith("Alert:")) {
					if (wait) {
						Alert.alert(upLayout.context,
								result.substring("Alert:".length()));
					}
				} else if (result.startsWith("_OK_")) {
					if (wait) {
						// A negative optionIndex leaves the answered flag as it was.
						if (optionIndex >= 0 && question != null) {
							question.answered = true;
						}
						if (onSubmit != null) {
							((Activity) user.context).runOnUiThread(new Runnable() {
								public void run() {
									Alert.toast(upLayout.context, R.string.submit_ok);
									onSubmit.run(optionIndex);
								}
							});
						}
					}
					// This runs in both modes. Only an "_OK_" reply with text after the prefix is
					// decoded into an Answer; a bare "_OK_" does not trigger the callback.
					if (onLastAnswerReady != null) {
						if (result.length() > "_OK_".length()) {
							Answer answer = new Answer(Storage.decode(result.substring("_OK_".length())));
							onLastAnswerReady.run(question, answer);
						}
					}
				} else {
					if (wait) {
						Alert.toast(upLayout.context, result);
					}
				}
			}
		});
		// In waiting mode, submit_ok is always toasted on success. toastOnReturn only matters in
		// the immediate branch, which updates local state before the upload even starts.
		if (wait) {
			Progress.show(upLayout.context,
					upLayout.context.getString(R.string.waiting));
		} else {
			if (optionIndex >= 0 && question != null) {
				question.answered = true;
			}
			if (onSubmit != null) {
				((Activity) user.context).runOnUiThread(new Runnable() {
					public void run() {
						if (toastOnReturn) {
							Alert.toast(upLayout.context, R.string.submit_ok);
						}
						onSubmit.run(optionIndex);
					}
				});
			}
		}
		uploader.start(post, null, url, null, true);
	}

	/**
	 * Receives an Answer for a comment operation.
	 */
	public static abstract class OnCommentOperate {
		public abstract void run(Answer answer);
	}

	/**
	 * Receives the question, a position and a groups string when an answer is confirmed.
	 */
	public static abstract class OnAnswerConfirm {
		public abstract void run(Question question, int position, String groups);
	}

	/**
	 * Runs a moderation request chosen by operation code. 0 approves (extra is the category), 1
	 * denies (extra is the reason), 2 removes, and 3 sets priority (extra is sent raw). 4 marks
	 * the question good, 5 sets province and 6 sets city. Any other code sends the request with no
	 * mode.
	 */
	public static void manage(final NozaLayout upLayout,
			final Question question, final int operation, final String extra,
			final Runnable onSubmit) {
		String url = "http://q.service.example/question_approve.php";
		url += "?" + upLayout.user.getUrlArgu();
		url += "&qid=" + question.id;
		url += "&title=" + Storage.encode(question.getTitle());
		if (operation == 1) {
			url += "&mode=deny";
			url += "&deny_reason=" + Storage.encode(extra);
		} else if (operation == 0) {
			url += "&mode=approve";
			url += "&category=" + Storage.encode(extra);
		} else if (operation == 2) {
			url += "&mode=remove";
		} else if (operation == 3) {
			url += "&mode=priority&priority=" + extra;
		} else if (operation == 4) {
			url += "&mode=good";
		} else if (operation == 5) {
			url += "&mode=province&extra=" + Storage.encode(extra);
		} else if (operation == 6) {
			url += "&mode=city&extra=" + Storage.encode(extra);
		}
		upLayout.exec(url, new Runnable() {
			public void run() {
				// Only approval updates the local question here. Other local changes are left to
				// the caller's onSubmit, as setLocation does.
				if (operation == 0) {
					question.category = extra;
				}
				if (onSubmit != null) {
					onSubmit.run();
				}
			}
		});
	}

	/**
	 * Builds a menu to set or clear the question's province or city. Picking uses
	 * QuestionLocationDialog with the same code, 5 or 6, that is passed to manage as the
	 * operation. Clearing sends an empty string. The local field is updated inside manage's
	 * runnable, just before onSubmit.
	 */
	public static void setLocation(final NozaLayout upLayout,
			final Question question, final Runnable onSubmit) {
		final MenuList menu = new MenuList(upLayout.context);
		menu.addLine(R.string.province, new Runnable() {
			public void run() {
				Custom.hide(upLayout.context);
				new QuestionLocationDialog(upLayout, 5, new StringRunnable() {
					public void run(final String province) {
						QuestionUtil.manage(upLayout, question, 5, province,
								new Runnable() {
									public void run() {
										question.province = province;
										if (onSubmit != null) {
											onSubmit.run();
										}
									}
								});
					}
				});
			}
		});
		menu.addLine(R.string.city, new Runnable() {
			public void run() {
				Custom.hide(upLayout.context);
				new QuestionLocationDialog(upLayout, 6, new StringRunnable() {
					public void run(final String city) {
						QuestionUtil.manage(upLayout, question, 6, city,
								new Runnable() {
									public void run() {
										question.city = city;
										if (onSubmit != null) {
											onSubmit.run();
										}
									}
								});
					}
				});
			}
		});
		menu.addLine(upLayout.context.getString(R.string.clear)
				+ upLayout.context.getString(R.string.province),
				new Runnable() {
					public void run() {
						Custom.hide(upLayout.context);
						QuestionUtil.manage(upLayout, question, 5, "",
								new Runnable() {
									public void run() {
										question.province = "";
										if (onSubmit != null) {
											onSubmit.run();
										}
									}
								});
					}
				});
		menu.addLine(upLayout.context.getString(R.string.clear)
				+ upLayout.context.getString(R.string.city), new Runnable() {
			public void run() {
				Custom.hide(upLayout.context);
				QuestionUtil.manage(upLayout, question, 6, "", new Runnable() {
					public void run() {
						question.city = "";
						if (onSubmit != null) {
							onSubmit.run();
						}
					}
				});
			}
		});
		// A Handler built with no arguments binds to the current thread's Looper, so this must be
		// called from a thread that has one. The menu appears 150 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Custom.show(menu);
			}
		}, 150);
	}

	/**
	 * Edits an existing question. The setup dialog is filled from the question, the chosen
	 * settings are sent, and they are copied into the local question once exec runs the runnable.
	 */
	public static void setup(final NozaLayout upLayout,
			final Question question, final Runnable onSubmit) {
		new QuestionSetupDialog(upLayout, false, question, new OnQuestionSet() {
			public void run(final QuestionSettings settings) {
				String url = "http://q.service.example/question_setup.php?"
						+ upLayout.user.getUrlArgu();
				url += "&qid=" + question.id;
				url += "&user_score_access=" + upLayout.user.profile.score_access;
				url += "&max_answer=" + String.valueOf(settings.maxAnswer);
				url += "&category=" + Storage.encode(settings.category);
				url += "&target_sex=" + settings.targetSex;
				url += "&only_friend=" + settings.onlyFriend;
				url += "&disallow_comment=0";
				url += "&disallow_chat=1";
				upLayout.exec(url, new Runnable() {
					public void run() {
						question.category = settings.category;
						question.targetSex = settings.targetSex;
						question.maxAnswer = settings.maxAnswer;
						// onlyFriend changes follow these rules. Moving from 0 to -1 or 1 sets
						// disabled to 0 and stores the new value; staying at 0 leaves the question
						// as it was. Moving from a non-zero value to 0 sets disabled to 1 when
						// canCheckFree() is false. For example, 1 to 0 without canCheckFree gives
						// disabled = 1 and onlyFriend = 0.
						if (question.onlyFriend == 0) {
							if (settings.onlyFriend == -1
									|| settings.onlyFriend == 1) {
								question.disabled = 0;
								question.onlyFriend = settings.onlyFriend;
							}
						} else {
							if (settings.onlyFriend == 0
									&& !upLayout.user.profile.canCheckFree()) {
								question.disabled = 1;
							}
							question.onlyFriend = settings.onlyFriend;
						}
						if (onSubmit != null) {
							onSubmit.run();
						}
					}
				});
			}
		});
	}

	/**
	 * Sends a sync request for the question. The first callback given to getResult does nothing,
	 * and onServerReturn is passed as the second.
	 */
	public static void retrieveNumber(NozaLayout upLayout,
			Question question, StringRunnable onServerReturn) {
		String url = "http://a.service.example/rate.php?mode=sync";
		url += "&qid=" + question.id;
		url += "&" + upLayout.user.getUrlArgu();
		upLayout.getResult(url, new StringRunnable() {
			public void run(String content) {
			}
		}, onServerReturn);
	}

	/**
	 * Configures a QuestionSelectorDialog and receives its outcome. The getters supply the title,
	 * label, cancelability, mode and min/max values, and onCreate gets the dialog itself. run is
	 * given the list of chosen QuestionKey objects.
	 */
	public static abstract class OnQuestionKeysSelected {
		// setting
		public abstract String getTitle();

		public abstract String getLabel();

		public abstract boolean isCancelable();

		public abstract int getMode();

		public abstract int getMin();

		public abstract int getMax();

		public abstract void onCreate(QuestionSelectorDialog sender);

		// selected
		public abstract void run(ArrayList<QuestionKey> list);
	}

}
