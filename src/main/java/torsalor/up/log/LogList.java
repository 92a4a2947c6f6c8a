/*
 * Reads a log file into a list of entries, each beginning at a line that starts with '['.
 */
package torsalor.up.log;

import android.content.Context;

import java.util.ArrayList;

import torsalor.noza.Storage;

public class LogList {
	
	private final ArrayList<String> logList = new ArrayList<String>();

	public LogList(Context context, String logfile) {
		byte[] b = Storage.getFileContent(logfile);
		// Null file content leaves the list empty.
		if (b == null) return;
		// Carriage returns are removed first so CRLF files split the same way. Splitting on a
		// newline followed by '[' keeps continuation lines inside their entry. The split consumes
		// that '[', so it is added back below.
		String[] s = (new String(b)).replace("\r", "").split("\n\\[");
		String tmp = null;
		for (int i=0;i<s.length;i++) {
			if (s[i] != null && !s[i].trim().equals("")) {
				tmp = s[i];
				if (!tmp.startsWith("[")) tmp = "[" + tmp;
				logList.add(tmp);
			}
		}
	}
	
	public String get(int index) {
		return logList.get(index);
	}
	
	public int size() {
		return logList.size();
	}

}
