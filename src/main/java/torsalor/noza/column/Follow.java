/*
 * Holds one user's follow of a column: ids, priority, join-chat and label text, the paid phase
 * window, action counts and a tri-state disabled flag. The constructor parses its own
 * semicolon-separated key=value string, while parseStringFromColumnMap reads follow_-prefixed keys
 * out of a column's map and getStringForColumnSave writes that prefixed form back. Free-text
 * fields pass through Encode.encode when written and Encode.decode when read. Once userItem is
 * set, the follow can send a text plus images to that user as chat.
 */
package torsalor.noza.column;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.sns.chat.ChatContent;
import torsalor.up.sns.user.UserItem;
import torsalor.up.util.Encode;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;

public class Follow {
	/**
	 * Callback for picking follows; by default it reports single selection and an empty
	 * preselection, which a subclass can override.
	 */
	public abstract static class OnFollowsReady {
		public boolean isMultipleSelection() { return false; }
		public ArrayList<Follow> getSelected() { return new ArrayList<Follow>(); }
		public abstract void run(ArrayList<Follow> follows);
	}
	public abstract static class OnFollowReady {
		public abstract void run(Follow follow);
	}

	public String id = null;
	public String user_id = null;
	public String column_id = null;
	public String column_domain = null;
	public String create_date = null;
	public int priority = 0;
	public String joinchat = null;
	public String labels = null;
	public String current_phase_id = null;
	public String current_phase_start = null;
	public String current_phase_end = null;
	
	public UserItem userItem = null;
	
	/**
	 * 0 means ok, -1 black and 1 pending, as set and tested by the setOk/setBlack/setPending and
	 * isOk/isBlack/isPending pairs; any other value read from input makes all three tests false.
	 */
	private int disabled = 0;
	
	public int action_number = 0;
	public String action_last = null;
	
	public Follow() { }
	
	/**
	 * Keys absent from the string keep the field defaults and numeric fields get the 0 passed to
	 * Utils.getInt as fallback, e.g. "id=12;priority=x" gives id 12 and priority 0; id, user_id,
	 * column_id, column_domain and create_date are taken as is, the rest decoded.
	 */
	public Follow(String data) {
		HashMap<String, String> map = Utils.string2map(data, ";", "=", false);
		// When Utils.string2map returns null, every field keeps its default.
		if (map != null) {
			if (map.containsKey("id")) this.id = map.get("id");
			if (map.containsKey("user_id")) this.user_id = map.get("user_id");
			if (map.containsKey("column_id")) this.column_id = map.get("column_id");
			if (map.containsKey("column_domain")) this.column_domain = map.get("column_domain");
			if (map.containsKey("create_date")) this.create_date = map.get("create_date");
			if (map.containsKey("priority")) this.priority = Utils.getInt(map.get("priority"), 0);
			if (map.containsKey("disabled")) this.disabled = Utils.getInt(map.get("disabled"), 0);
			if (map.containsKey("joinchat")) this.joinchat = Encode.decode(map.get("joinchat"));
			if (map.containsKey("labels")) this.labels = Encode.decode(map.get("labels"));
			if (map.containsKey("action_number")) this.action_number = Utils.getInt(map.get("action_number"), 0);
			if (map.containsKey("action_last")) this.action_last = Encode.decode(map.get("action_last"));
			if (map.containsKey("current_phase_id")) this.current_phase_id = Encode.decode(map.get("current_phase_id"));
			if (map.containsKey("current_phase_start")) this.current_phase_start = Encode.decode(map.get("current_phase_start"));
			if (map.containsKey("current_phase_end")) this.current_phase_end = Encode.decode(map.get("current_phase_end"));
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Follows compare by id ignoring case; a follow with a null id equals nothing, not even
		// itself.
		return (obj != null && (obj instanceof Follow) && this.id != null && this.id.equalsIgnoreCase(((Follow)obj).id));
	}
	
	/**
	 * Reads only the follow_ keys that getStringForColumnSave writes, so the two must change
	 * together; keys absent from the map leave fields untouched.
	 */
	public void parseStringFromColumnMap(HashMap<String, String> map) {
		if (map.containsKey("follow_user_id")) this.user_id = map.get("follow_user_id");
		if (map.containsKey("follow_disabled")) this.disabled = Utils.getInt(map.get("follow_disabled"), 0);
		if (map.containsKey("follow_priority")) this.priority = Utils.getInt(map.get("follow_priority"), 0);
		if (map.containsKey("follow_date")) this.create_date = map.get("follow_date");
		if (map.containsKey("follow_joinchat")) this.joinchat = Encode.decode(map.get("follow_joinchat"));
		if (map.containsKey("follow_action_number")) this.action_number = Utils.getInt(map.get("follow_action_number"), 0);
		if (map.containsKey("follow_action_last")) this.action_last = Encode.decode(map.get("follow_action_last"));
		if (map.containsKey("follow_current_phase_id")) this.current_phase_id = Encode.decode(map.get("follow_current_phase_id"));
		if (map.containsKey("follow_current_phase_start")) this.current_phase_start = Encode.decode(map.get("follow_current_phase_start"));
		if (map.containsKey("follow_current_phase_end")) this.current_phase_end = Encode.decode(map.get("follow_current_phase_end"));
	}
	
	/**
	 * Every key is written even when its value is unset; id, column_id, column_domain and labels
	 * are not part of this form.
	 */
	public String getStringForColumnSave() {
		String rtn = "";
		rtn += "follow_user_id=" + this.user_id + ";";
		rtn += "follow_disabled=" + this.disabled + ";";
		rtn += "follow_joinchat=" + Encode.encode(this.joinchat) + ";";
		rtn += "follow_priority=" + this.priority + ";";
		rtn += "follow_date=" + this.create_date + ";";
		rtn += "follow_action_number=" + this.action_number + ";";
		rtn += "follow_action_last=" + Encode.encode(this.action_last) + ";";
		rtn += "follow_current_phase_id=" + Encode.encode(this.current_phase_id) + ";";
		rtn += "follow_current_phase_start=" + Encode.encode(this.current_phase_start) + ";";
		rtn += "follow_current_phase_end=" + Encode.encode(this.current_phase_end) + ";";
		return rtn;
	}
	
	public boolean isPayed(Column column) {
		// Paid means the trimmed phase id is neither -1 nor 0 and equals the column's
		// current_phase_id ignoring case; e.g. " 7 " against "7" passes, while "0" never does.
		return this.current_phase_id != null && !this.current_phase_id.trim().equalsIgnoreCase("-1") && !this.current_phase_id.trim().equalsIgnoreCase("0") && this.current_phase_id.trim().equalsIgnoreCase(column.current_phase_id);
	}
	public void setOk() { this.disabled = 0; }
	public void setBlack() { this.disabled = -1; }
	public void setPending() { this.disabled = 1; }
	public boolean isOk() { return (this.disabled == 0); }
	public boolean isBlack() { return (this.disabled == -1); }
	public boolean isPending() { return (this.disabled == 1); }
	
	public void sendMulitpleMessage(UpLayout upLayout, ArrayList<String> images, String text) {
		// Nothing is sent when the follow belongs to the current user; otherwise userItem must be
		// set, as its id, domain and profile address every message.
		if (!upLayout.user.id.equals(user_id)) {
			ArrayList<ChatContent> contents = new ArrayList<ChatContent>();
			
			ChatContent rtn = new ChatContent(upLayout.user);
			rtn.fromId = upLayout.user.id;
			rtn.fromDomain = upLayout.user.domain;
			rtn.fromSex = upLayout.user.profile.sex;
			rtn.toId = userItem.id;
			rtn.toDomain = userItem.domain;
			rtn.toSex = userItem.profile.sex;
			rtn.message = text;
			contents.add(rtn);
			
			// Each image becomes a separate message with empty text and one file, after the text
			// message and in the order of images, all sent in one call.
			for (int i=0; i<images.size(); i++) {
				ChatContent image = new ChatContent(upLayout.user);
				image.fromId = upLayout.user.id;
				image.fromDomain = upLayout.user.domain;
				image.fromSex = upLayout.user.profile.sex;
				image.toId = userItem.id;
				image.toDomain = userItem.domain;
				image.toSex = userItem.profile.sex;
				image.message = "";
				image.fileList.clear();
				image.fileList.add(images.get(i));
				contents.add(image);
			}
			
			ChatContent.send(upLayout.user, contents, null, null, true);
		}
	}
	
}
