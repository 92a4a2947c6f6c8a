/*
 * Keeps a per-day text log under a "log" folder of Utils.getNozaRoot() and shows it as a dialog
 * list of days. The static log methods build one "[time][Type][url]message" entry and append it to
 * today's file by reading and rewriting the whole file; clearToday deletes that same file.
 * loadItems lists the folder, sorts the file URIs and scrolls to the newest, and each row opens a
 * LogViewer on tap or offers deletion from a menu. The clear button removes the whole folder on a
 * worker thread and reloads on the UI thread.
 */
package torsalor.up.util.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import torsalor.noza.R;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Confirm;
import torsalor.up.util.dialog.Menu;
import torsalor.up.util.dialog.UpListDialog;
import torsalor.up.util.layout.LayoutList;
import torsalor.up.util.layout.MenuList;

public class LogList extends UpListDialog {

	private final ArrayList<String> mLogs = new ArrayList<String>();

	public static final int LOG_TYPE_ERROR = 0;
	public static final int LOG_TYPE_EXCEPTION = 1;
	public static final int LOG_TYPE_MESSAGE = 2;

	public LogList(final UpLayout upLayout) {
		super(upLayout, R.string.nocontent, false, false, false);

		frame.title.setText(R.string.log);

		setTextButton(R.string.clear, new Runnable() {
			@Override
			public void run() {
				// An empty list short-circuits to an alert, so the confirm dialog appears only
				// when there is something to delete.
				if (mLogs.size() == 0) {
					Alert.alert(context, R.string.cfm_clear_nothing);
				} else {
					Confirm.confirm(context, context.getString(R.string.cfm_clear), new Runnable() {
						@Override
						public void run() {
							// Deletion runs off the UI thread; the reload is posted back with
							// runOnUiThread because it touches the list view, which requires
							// context to be an Activity.
							new Thread() {
								@Override
								public void run() {
									Utils.removeFiles(getCacheDir());
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											list.refreshData(-1);
											list.setHeaderLastUpdate();
										}
									});
								}
							}.start();
						}
					}, null);
				}
			}
		});

		list.refreshData(150);

	}

	@Override
	protected int getItemCount() {
		return mLogs.size();
	}

	@Override
	protected View getItemView(final int index, View itemView, ViewGroup parent) {
		if (itemView == null) {
			// The row's own click runnable is empty; taps are handled by the TouchListener set
			// below, which is rebuilt on every bind so a recycled row acts on its current file.
			itemView = new LayoutList.LayoutListLine(context, null, "", R.drawable.next, new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		final String item = mLogs.get(index);
		((LayoutList.LayoutListLine) itemView).valueView.setText(getLogDate(context, item));
		((LayoutList.LayoutListLine) itemView).setOnTouchListener(new TouchListener(itemView, new Runnable() {
			@Override
			public void run() {
				new LogViewer(upLayout, item);
			}
		}, new Utils.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				final MenuList menu = new MenuList(context);
				menu.addLine(R.string.delete, new Runnable() {
					@Override
					public void run() {
						Menu.hide(context);
						Utils.removeFiles(item);
						list.refreshData(-1);
						list.setHeaderLastUpdate();
					}
				});
				Menu.show(menu);
			}
		}).setBg(Color.WHITE, Color.LTGRAY));
		return itemView;
	}

	@Override
	protected void loadItems(int mode) {
		mLogs.clear();
		// getCacheDir returns a URI-form string, so only its path part is used as a file; a
		// missing or non-directory folder leaves the list empty.
		File file = new File(Uri.parse(getCacheDir()).getPath());
		if ((!file.exists()) || (!file.isDirectory())) {
			return;
		}
		String[] logs = file.list();
		for (int i = 0; i < logs.length; i++) {
			mLogs.add("file://" + file.getAbsolutePath() + "/" + logs[i]);
		}
		// Names are yyyymmdd.txt in one folder, so this sort puts days in ascending date order
		// with the newest last.
		Collections.sort(mLogs, Collator.getInstance(Locale.CHINA));
		list.refreshList();
		list.setHeaderLastUpdate();
		// Scrolls past the header views to the last row, the newest day.
		list.setSelection(list.getHeaderViewsCount() + getItemCount() - 1);
	}

	public static boolean logError(String url, String message) {
		return log(url, LOG_TYPE_ERROR, message);
	}

	public static boolean logMessage(String url, String message) {
		return log(url, LOG_TYPE_MESSAGE, message);
	}

	/**
	 * Errors and exceptions are recorded as class name, colon, localized message; a null message
	 * becomes the text "null" through string concatenation.
	 */
	public static boolean log(String url, Error error) {
		return log(url, LOG_TYPE_ERROR, error.getClass().getName() + ":" + error.getLocalizedMessage());
	}

	public static boolean log(String url, Exception exception) {
		return log(url, LOG_TYPE_EXCEPTION, exception.getClass().getName() + ":" + exception.getLocalizedMessage());
	}

	/**
	 * Returns false when the log folder is unavailable, otherwise what Utils.putFileContent
	 * reports. java.sql.Date prints yyyy-mm-dd, so dropping dashes gives the file name
	 * yyyymmdd.txt, and java.sql.Time prints hh:mm:ss. A type outside the three constants is
	 * tagged [Unknown].
	 */
	@SuppressWarnings("deprecation")
	public static boolean log(String url, int type, String message) {
		final String path = getCacheDir();
		if (path == null) {
			return false;
		} else {
			final long currentTime = System.currentTimeMillis();
			final String logFile = new Date(currentTime).toString().replace("-", "");
			final String logTime = new Time(currentTime).toString();
			String logType = "[Unknown]";
			switch (type) {
			case LOG_TYPE_ERROR:
				logType = "[Error]";
				break;
			case LOG_TYPE_EXCEPTION:
				logType = "[Exception]";
				break;
			case LOG_TYPE_MESSAGE:
				logType = "[Message]";
				break;
			}
			// Layout parsed by LogViewer.LogItemView.set; e.g. LOG_TYPE_ERROR, url "u" and message
			// "m" at 10:20:30 give "[10:20:30][Error][u]m".
			String str = "[" + logTime + "]" + logType + "[" + url + "]" + message;
			String fileName = path + "/" + logFile + ".txt";
			byte[] originalContent = Utils.getFileContent(fileName);
			// A missing or unreadable file counts as empty, so the first entry starts a new file.
			if (originalContent == null) {
				originalContent = "".getBytes();
			}
			// Each entry is preceded by a newline, so a file begins with "\n" and LogViewer can
			// split entries on "\n[".
			String newContent = new String(originalContent) + "\n" + str;
			return Utils.putFileContent(fileName, newContent.getBytes());
		}
	}

	/**
	 * Deletes only the current day's file, named the same way as in log.
	 */
	public static void clearToday() {
		final String path = getCacheDir();
		if (path != null) {
			final long currentTime = System.currentTimeMillis();
			@SuppressWarnings("deprecation")
			final String logFile = new Date(currentTime).toString().replace("-", "");
			final String fileName = path + "/" + logFile + ".txt";
			Utils.removeFiles(fileName);
		}
	}

	public static abstract class OnLog {
		public abstract void run(Context context, int type, String message);
	}

	/**
	 * Turns a log URI into a localized date label: the name after the last slash, up to its first
	 * dot, is read as yyyymmdd, and one leading zero is dropped from month and day, so a month
	 * "03" and day "07" show as 3 and 7.
	 */
	public static String getLogDate(final Context context, String logfile) {
		logfile = logfile.substring(logfile.lastIndexOf("/") + 1);
		logfile = logfile.substring(0, logfile.indexOf("."));
		final String y = logfile.substring(0, 4);
		String m = logfile.substring(4, 6);
		if (m.startsWith("0")) {
			m = m.substring(1);
		}
		String d = logfile.substring(6);
		if (d.startsWith("0")) {
			d = d.substring(1);
		}
		return y + context.getString(R.string.year) + m + context.getString(R.string.month) + d + context.getString(R.string.date);
	}

	/**
	 * Returns the root plus "/log" in URI form, creating the folder if needed, or null when there
	 * is no root or the folder cannot be made.
	 */
	public static String getCacheDir() {
		String dir = Utils.getNozaRoot();
		if (dir == null) {
			return null;
		} else {
			dir = dir + "/log";
			File file = new File(Uri.parse(dir).getPath());
			if ((file.exists()) || (file.mkdirs())) {
				return dir;
			} else {
				return null;
			}
		}
	}

}
