/*
 * Shows a list dialog of content tasks and submits them one after another to each task's column
 * server, with a Submit/Pause/Close button and a progress footer. Pressing Submit starts a
 * background thread. For each task not yet succeeded, that thread uploads the task's mix and then
 * posts the task fields through one shared Uploader. Errors from the null checks, the mix upload
 * and the Uploader callbacks all go through addError. addError marks the current task failed at
 * once, so the worker can see it, and records the message on the UI thread. The button text
 * doubles as the dialog's state: Pause means a run is in progress, and Close is set after a run
 * that recorded no error.
 */
package torsalor.noza.column.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.up.mix.Mix;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Uploader;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.dialog.WeekdaySelector;
import torsalor.up.util.file.LogList;
import torsalor.up.util.layout.CnTextView;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.TextButton;

public class TaskSubmitter extends UpListDialog {
	
	/**
	 * The tasks shown and submitted, in list order; the worker and addError change their status
	 * and message fields in place.
	 */
	final ArrayList<TaskToSubmit> tasks;
	final Runnable onContentAdd;
	
	private final CnTextView progress;
	private final TextButton button;
	/**
	 * Created once in the constructor and reused for every task's post; its callbacks feed
	 * addError and showProgress, so they charge errors to whichever task is current.
	 */
	final Uploader uploader;
	/**
	 * The task being submitted, which addError charges errors to. It is never cleared, so after a
	 * run it still points at the last task tried.
	 */
	private TaskToSubmit currentTask = null;
	/**
	 * Cleared at the start of each run and set by addError on the UI thread; it decides the
	 * end-of-run alert and whether the button becomes Close or Submit.
	 */
	private boolean submitError = false;
	/**
	 * Set by the button and read by the worker before each task, so a pause takes effect only
	 * between tasks, after the current one finishes.
	 */
	private boolean pause = false;
	/**
	 * True from submit() until the worker's final UI runnable, so pressing Submit again while the
	 * worker still runs resumes it instead of starting a second thread.
	 */
	private boolean running = false;
	
    public TaskSubmitter(UpLayout upLayout, final ArrayList<TaskToSubmit> tasks, final Runnable onContentAdd) {
		super(upLayout, R.string.nocontent, false, false, false);
		
		this.tasks = tasks;
		this.onContentAdd = onContentAdd;
		
		// With 3 tasks, for example, the {n} placeholder in total_task becomes "3" inside the
		// parentheses.
		frame.title.setText(context.getString(R.string.submit) + context.getString(R.string.task) + "(" + context.getString(R.string.total_task).replace("{n}", "" + tasks.size()) + ")");
		
		final LinearLayout progressLayout = new LinearLayout(context);
		progressLayout.setOrientation(LinearLayout.HORIZONTAL);
		progressLayout.setGravity(Gravity.CENTER);
		final int p = UpLayout.scale(10);
		progressLayout.setPadding(p, p, p, p);
		progressLayout.setBackgroundColor(Color.WHITE);
		final Progress.MyProgress progressCycle = new Progress.MyProgress(context);
		progressLayout.addView(progressCycle, new LinearLayout.LayoutParams(UpLayout.scale(32), UpLayout.scale(32)));
		// Hidden until a run starts; submit() and showProgress make it visible, and the end of
		// each run hides it again.
		frame.footer.setVisibility(View.GONE);
		
		progress = new CnTextView(context);
		progress.setTextSize(14);
		progress.setTextColor(Skin.COLOR);
		progress.setPadding(UpLayout.scale(10), 0, UpLayout.scale(10), 0);
		progress.setBackgroundColor(Color.TRANSPARENT);
		progress.setText(R.string.waiting);
		progress.setGravity(Gravity.CENTER_HORIZONTAL);
		progressLayout.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		frame.footer.setOrientation(LinearLayout.VERTICAL);
		frame.footer.addView(new Line(context));
		frame.footer.addView(progressLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		button = setBottomButton(R.string.submit, new Runnable() {
			@Override
			public void run() {
				final String text = button.getText().toString();
				// The state is found by comparing the label with the localized strings, so every
				// setText on this button changes what the next press does.
				if (text.equals(context.getString(R.string.submit))) {
					frame.footer.setVisibility(View.VISIBLE);
					// If the worker is still going (paused but not yet at its next check),
					// clearing pause below is enough to keep it running.
					if (!running) submit();
					pause = false;
					button.setText(R.string.pause);
				} else if (text.equals(context.getString(R.string.pause))) {
					pause = true;
					button.setText(R.string.submit);
				} else if (text.equals(context.getString(R.string.close))) {
					dismiss();
				}
			}
		});
		
		// Guards closing: while a run is in progress it refuses with an alert, and if any task has
		// not succeeded the user must confirm first.
		setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				final String text = button.getText().toString();
				if (text.equals(context.getString(R.string.pause))) {
					Alert.alert(context, R.string.pause_before_close);
					return;
				}
				
				// Any status other than SUCCEED counts, including tasks still WAITING that were
				// never tried.
				boolean hasCanceledTask = false;
				for (int i=0; i<tasks.size(); i++) {
					final TaskToSubmit task = tasks.get(i);
					if (task.status != TaskToSubmit.STATUS_SUCCEED) {
						hasCanceledTask = true;
						break;
					}
				}
				if (hasCanceledTask)
					Confirm.confirm(context, R.string.cfm_close_when_somthing_task_submit, new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					}, null);
				else {
					dismiss();
				}
			}
		});
		list.refreshList();
		
		// The log callback ignores every message.
		uploader = new Uploader(context, new LogList.OnLog() {
			@Override
			public void run(Context context, int type, String log) {
			}
		}, new Uploader.UploaderProgressListener() {
			@Override
			public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize, final String error) {
				if (error != null) {
					addError(error);
				} else {
					// Progress spans all files of the post; for example, 512 of 2048 bytes gives
					// 100*512/2048 = 25%. The product is computed in long before the cast, and a
					// post with totalSize 0 shows 100% instead of dividing by zero.
					final int progress = (totalSize == 0) ? 100 : (int)(100 * uploadedTotalSize / totalSize);
					showProgress(progress + "%");
				}
			}
		}, new Utils.StringRunnable() {
			@Override
			public void run(String rtn) {
				// Classifies the server reply. A null reply reports a send error. The "Error:" and
				// "Alert:" prefixes are stripped, so "Error:quota" reports "quota". Any other text
				// not starting with "_OK_" is reported whole, and an "_OK_" reply adds nothing.
				if (rtn == null) {
					addError(context.getString(R.string.error_send));
				} else if (rtn.startsWith("Error:")) {
					addError(rtn.substring("Error:".length()));
				} else if (rtn.startsWith("Alert:")) {
					addError(rtn.substring("Alert:".length()));
				} else if (!rtn.startsWith("_OK_")) {
					addError(rtn);
				}
			}
		});
	}
	
    /**
     * Called from the button on the UI thread; the uploads run on a new thread so they do not
     * block the UI.
     */
    private void submit() {
    	frame.footer.setVisibility(View.VISIBLE);
    	running = true;
    	submitError = false;
    	
		new Thread() {
			@Override
			public void run() {
				for (int i=0; i<tasks.size(); i++) {
					// Checked once per loop turn, so the task in progress always completes before
					// a pause. The reset is posted to the UI thread and the thread exits, leaving
					// unfinished tasks for the next Submit.
					if (pause) {
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								frame.footer.setVisibility(View.GONE);
								running = false;
								pause = false;
								button.setText(R.string.submit);
							}
						});
						return;
					}
					final TaskToSubmit task = tasks.get(i);
					// Tasks that succeeded in an earlier run are skipped, so a resume or retry
					// sends only what is left, including tasks that failed before.
					if (task.status == TaskToSubmit.STATUS_SUCCEED) continue;
					// Occupies this worker thread for the whole task, so tasks are sent one at a
					// time.
					submit(task);
				}
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						frame.footer.setVisibility(View.GONE);
						running = false;
						pause = false;
						
						if (!submitError) {
							Alert.alert(context, context.getString(R.string.submit_finished));
							// Runs only after a run with no recorded error, and is posted to the
							// layout's activity instead of being called directly.
							if (onContentAdd != null) ((Activity)upLayout.context).runOnUiThread(onContentAdd);
							button.setText(R.string.close);
						} else {
							Alert.alert(context, context.getString(R.string.submit_finished_error));
							button.setText(R.string.submit);
						}
					}
				});
			}
		}.start();
    }
    
    /**
     * Runs on the worker thread. Each failing check calls addError, which sets the task's status
     * to ERROR at once, and the early return below tests that status.
     */
    private void submit(TaskToSubmit taskToSubmit) {
    	currentTask = taskToSubmit;
    	currentTask.status = TaskToSubmit.STATUS_UPLOADING;
    	list.refreshList();
    	
    	// These checks record errors but do not stop the method; only the status test after the
    	// mix upload ends the task early.
    	if (taskToSubmit.column == null) addError("Submit column is null.");
    	if (taskToSubmit.mix == null) addError("Submit mix are null.");
    	if (taskToSubmit.start == null) addError("Task start is null.");
    	if (taskToSubmit.expire == null) addError("Task expire is null.");
    	if (taskToSubmit.scopeString == null) addError("Task scope is null.");
    	
    	// The mix is uploaded first because the post carries its URL; upload progress text goes
    	// straight to the footer.
    	taskToSubmit.mixUrl = taskToSubmit.mix.upload(upLayout.user, taskToSubmit.calendar, new Utils.StringRunnable() {
			@Override
			public void run(String progress) {
				showProgress(progress);
			}
    	});
    	if (taskToSubmit.mixUrl == null || taskToSubmit.mixUrl.trim().length() == 0) addError("Error on sumbit mix.");
    	// Any error from the checks or the mix upload above has already set ERROR, so in that case
    	// the task's post is not sent.
    	if (currentTask.status == TaskToSubmit.STATUS_ERROR) return;
    	
		// "domain" in the address is replaced by the column's own domain
		final String url = "http://domain.service.example/content/content_add.php".replace("domain", Uri.encode(taskToSubmit.column.domain)) + "?" + upLayout.user.getUrlArgu();				
		uploader.start(taskToSubmit.getPost(), null, url, null, false);
		// The task becomes SUCCEED only if nothing charged an error to it while posting; otherwise
		// it keeps ERROR.
		if (currentTask.status == TaskToSubmit.STATUS_UPLOADING) currentTask.status = TaskToSubmit.STATUS_SUCCEED;
		list.refreshList();
    }
    
	/**
	 * Callable from any thread; the text is set on the UI thread, and the footer is shown again in
	 * case a run end hid it.
	 */
	public void showProgress(final String progressText) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				frame.footer.setVisibility(View.VISIBLE);
				progress.setText(progressText);
			}
		});
	}
	
	/**
	 * Callable from any thread. The task status is set at once; the rest of the update is applied
	 * later on the UI thread.
	 */
	public void addError(final String error) {
		final TaskToSubmit task = currentTask;
		// Setting the status here, and not only in the runnable, lets submit(task) on the worker
		// see the failure immediately.
		if (task != null) task.status = TaskToSubmit.STATUS_ERROR;
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				// Errors reported while no task is current are dropped. Otherwise they are charged
				// to the task that was current when reported and mark the whole run as failed.
				if (task == null) return;
				submitError = true;
				task.status = TaskToSubmit.STATUS_ERROR;
				// Messages build up across errors and runs, separated by line breaks, and each is
				// shown in red HTML.
				if (task.message.trim().length() > 0) task.message += "<br>";
				task.message += "<FONT COLOR=RED>" + error + "</FONT>";
				list.refreshList();
			}
		});
	}
	
	@Override
	protected int getItemCount() {
		return tasks.size();
	}
	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		// Rows are reused by the list; set() rewrites the icon, spinner, title, target and message
		// from the task at this position.
		if (convertView == null) convertView = new TaskProgressView();
		final TaskToSubmit task = tasks.get(position);
		((TaskProgressView)convertView).set(task);
		return convertView;
	}
	
	@Override
	protected void loadItems(int loadMode) {
		// Items come straight from tasks, so loading only redraws the list.
		list.refreshList();
	}
	
	/**
	 * One list row: a status icon or spinner beside the mix title, the submit-target line and any
	 * messages.
	 */
	private class TaskProgressView extends LinearLayout {
		final ImageView sign;
		final Progress.MyProgress progress;
		final CnTextView target;
		final CnTextView title;	
		final CnTextView message;
		public TaskProgressView() {
			super(context);
			setBackgroundColor(Skin.BG);
			setOrientation(LinearLayout.VERTICAL);

			final LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			final int p = UpLayout.scale(5);
			layout.setPadding(p, p, p, p);
			layout.setBackgroundColor(Skin.BG);
			addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(new Line(context));
			
			final LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			sign = new ImageView(context);
			layout.addView(sign, UpLayout.scale(24), UpLayout.scale(24));
			progress = new Progress.MyProgress(context);
			layout.addView(progress, UpLayout.scale(24), UpLayout.scale(24));
			target = new CnTextView(context);
			target.setTextColor(Skin.COLOR);
			target.setTextSize(12);
			target.setBold(true);
			title = new CnTextView(context);
			title.setTextColor(Skin.COLOR);
			title.setTextSize(12);
			title.setBold(true);
			message = new CnTextView(context);
			message.setTextColor(Skin.COLOR_DARK);
			message.setTextSize(10);
			container.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(target, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			container.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		public void set(TaskToSubmit taskToSubmit) {
			// SUCCEED, ERROR and WAITING each show an icon, UPLOADING shows the spinner instead,
			// and any other status value gets the warning icon.
			if (taskToSubmit.status == TaskToSubmit.STATUS_SUCCEED) {
				sign.setImageResource(R.drawable.sign_ok);
				sign.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			} else if (taskToSubmit.status == TaskToSubmit.STATUS_ERROR) {
				sign.setImageResource(R.drawable.sign_attention);
				sign.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			} else if (taskToSubmit.status == TaskToSubmit.STATUS_WAITING) {
				sign.setImageResource(R.drawable.sign_blank);
				sign.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			} else if (taskToSubmit.status == TaskToSubmit.STATUS_UPLOADING) {
				sign.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			} else {
				sign.setImageResource(R.drawable.sign_warning);
				sign.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
			title.setText(taskToSubmit.mix.getTitleOrSummary());
			target.setText(taskToSubmit.getTitle(context));
			// The message is HTML built by addError; an empty or blank message hides the line.
			if (taskToSubmit.message == null || taskToSubmit.message.trim().length() == 0) {
				message.setVisibility(View.GONE);
			} else {
				message.setHtml(taskToSubmit.message);
				message.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * One content task to post. Column, mix and dates are fixed, while mixUrl, status and message
	 * change as the submitter works on it.
	 */
	public static class TaskToSubmit {
		public final Column column;
		public final Mix mix;
		public final String scopeString;
		public final String start;
		public final String expire;
		public final Calendar calendar;
		/**
		 * STATUS_ERROR is negative while the other statuses count up from 0; only addError sets
		 * it.
		 */
		public static final int STATUS_WAITING = 0;
		public static final int STATUS_UPLOADING = 1;
		public static final int STATUS_SUCCEED = 2;
		public static final int STATUS_ERROR = -1;
		/**
		 * Filled by submit(task) from the mix upload and sent as mix_url by getPost.
		 */
		public String mixUrl = null;
		int status = STATUS_WAITING;
		String message = "";
		public TaskToSubmit(Column column, Mix mix, String scopeString, String start, String expire, Calendar calendar) {
			this.column = column;
			this.mix = mix;
			this.scopeString = scopeString;
			this.start = start;
			this.expire = expire;
			this.calendar = calendar;
		}
		/**
		 * When a calendar is set, the title shows that single day with its weekday; otherwise it
		 * shows the start~expire range.
		 */
		public String getTitle(Context context) {
			String title = context.getString(R.string.submitto) + column.name;
			if (calendar != null) {
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 1 and mapping 0 to 7
				// gives Monday=1 through Sunday=7. For example, Sunday 1 becomes 0 and then 7, and
				// Wednesday 4 becomes 3.
				int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				if (weekday == 0) weekday = 7;
				String weekdayName = WeekdaySelector.getWeekday(context, weekday);				
				title += "(" + Utils.calendar2date(calendar) + "," + weekdayName + ")";
			} else {
				title += "(" + start + "~" + expire + ")";
			}
			return title;
		}
		// The dates line of Content.getHint for a task still to be submitted.
		public String getHint(Context context) {
			String hint = context.getString(R.string.left_) + context.getString(R.string.app_name) + context.getString(R.string.dates) + context.getString(R.string.right_);
			// Without both dates the hint is just the bracketed label. start is read from its
			// first second and expire from its last, so the range covers whole days.
			if (start != null && expire != null) {
				hint += Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(start + " 00:00:00"));
				// Equal dates, ignoring surrounding spaces, show as one day instead of "d ~ d".
				if (!start.trim().equals(expire.trim())) {
					hint += " ~ " + Utils.getChineseMonthAndDay(context, Utils.string2Timestamp(expire + " 23:59:59"));
				}
			}
			return hint;
		}
		/**
		 * Text fields are encoded with Encode.encode and the column name with Uri.encode; the
		 * column id, user id and column type are sent as they are. The calendar is not part of the
		 * post.
		 */
		public HashMap<String, String> getPost() {
			final HashMap<String, String> post = new HashMap<String, String>();
			post.put("column_id", column.id);
			post.put("column_name", Uri.encode(column.name));
			post.put("column_user_id", column.getUserId());
			post.put("column_type", column.type);
			post.put("type", "task");
			post.put("is_private", "0");
			post.put("mix_url", Encode.encode(mixUrl));
			post.put("mix_title", Encode.encode(mix.getTitle()));
			post.put("mix_summary", Encode.encode(mix.getSummary()));
			post.put("mix_icon", Encode.encode(mix.getIconUrl()));
			post.put("scope", Encode.encode(scopeString));
			post.put("start", Encode.encode(start));
			post.put("expire", Encode.encode(expire));
			return post;
		}
	}
    /**
     * Builds the same fields as TaskToSubmit.getPost from explicit values, for callers that hold
     * no TaskToSubmit.
     */
    public static HashMap<String, String> getPost(Column column, Mix mix, String mixUrl, String scope, String start, String expire) {
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("column_id", column.id);
		post.put("column_name", Uri.encode(column.name));
		post.put("column_user_id", column.getUserId());
		post.put("column_type", column.type);
		post.put("type", "task");
		post.put("is_private", "0");
		post.put("mix_url", Encode.encode(mixUrl));
		post.put("mix_title", Encode.encode(mix.getTitle()));
		post.put("mix_summary", Encode.encode(mix.getSummary()));
		post.put("mix_icon", Encode.encode(mix.getIconUrl()));
		post.put("scope", Encode.encode(scope));
		post.put("start", Encode.encode(start));
		post.put("expire", Encode.encode(expire));
		return post;
    }
}
