/*
 * Holds one alarm and converts it to and from a text form: "alarm:" followed by key=value pairs,
 * each ending in a semicolon. Free-text fields go through Storage.encode on output and
 * Storage.decode on input. Ids, sex, tone length and the preview flag are written as they are. The
 * comparator sorts alarms by their time strings, newest first.
 */
package torsalor.up.alarm;

import java.util.Comparator;
import java.util.HashMap;

import torsalor.up.sns.ChatContent;
import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;

public class Alarm {
	
	public abstract static class OnAlarmReady {
		public abstract void run(Alarm finishAlarm);
	}
	
	public String fromid = "";
	public String fromdomain = "";
	public int fromsex = -1;
	public String fromname = "";
	public String fromusername = "";
	
	public String time = "";
	public String message = "";
	public String tone = "";
	public long tonelength = 0;
	
	public boolean preview = true;
	
	public Alarm() {}
	
	public Alarm parse(ChatContent chat) {
		// The tone path taken from the chat replaces whatever tone the message text carried.
		parse(chat.message);
		this.tone = chat.getPath();
		return this;
	}
	
	public Alarm parse(String string) {
		// Null input, or input without the prefix, leaves every field as it was.
		if (string == null || !string.startsWith("alarm:")) {
			return this;
		}
		HashMap<String, String> map = Utilities.string2map(string.substring("alarm:".length()), ";", "=", false);
		if (map == null) return this;
		// A key missing from the map sets fromid or fromdomain to null; fromsex falls back to -1
		// and tonelength to 0.
		fromid = map.get("fromid");
		fromdomain = map.get("fromdomain");
		fromsex = Utilities.getInt(map.get("fromsex"), -1);
		fromname = Storage.decode(map.get("fromname"));
		fromusername = Storage.decode(map.get("fromusername"));
		time = Storage.decode(map.get("time"));
		message = Storage.decode(map.get("message"));
		tonelength = Utilities.getLong(map.get("tonelength"), 0);
		tone = Storage.decode(map.get("tone"));
		// Only the literal "false", in any letter case, turns preview off; a missing or different
		// value leaves it true.
		preview = !"false".equalsIgnoreCase(map.get("preview"));
		return this;
	}
	
	@Override
	public String toString() {
		String rtn = "alarm:";
		rtn += "fromid=" + fromid + ";";
		rtn += "fromdomain=" + fromdomain + ";";
		rtn += "fromsex=" + fromsex + ";";
		rtn += "fromname=" + Storage.encode(fromname) + ";";
		rtn += "fromusername=" + Storage.encode(fromusername) + ";";
		rtn += "time=" + Storage.encode(time) + ";";
		rtn += "message=" + Storage.encode(message) + ";";
		rtn += "tonelength=" + tonelength + ";";
		rtn += "tone=" + Storage.encode(tone) + ";";
		rtn += "preview=" + (preview ? "true" : "false") + ";";
		return rtn;
	}
	
	public static class CompratorForAlarm implements Comparator<Alarm> {
		@Override
		public int compare(Alarm arg0, Alarm arg1) {
			// The subtraction is second minus first, so a later first alarm sorts earlier. For
			// times 100 and 200, compare(a100, b200) sees diff 100 and returns 1, placing a100
			// after b200.
			final long diff = Storage.string2Timestamp(arg1.time) - Storage.string2Timestamp(arg0.time);
			return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
		}
		
		@Override
		public boolean equals(Object object) {
			return true;
		}
	}
}
