/*
 * Turns arrays, collections, database cursors and string maps into JSON text by plain string
 * concatenation, with no JSON library involved. Each overload walks its input once, puts a comma
 * before every element after the first, and wraps the result in brackets or braces. A null array,
 * list, set, iterator or cursor yields "[]". Numbers and booleans are written bare, while chars,
 * strings, iterator elements and every cursor value go through escape and are quoted.
 */
package torsalor.up.util;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Json {
	
	public static String toJson(boolean[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += array[i] ? "true" : "false";
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(byte[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += array[i];
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(char[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				// Each char becomes its own one-character JSON string, so {'a','"'} gives
				// ["a","\""].
				rtn += "\"" + escape(String.valueOf(array[i])) + "\"";
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(CharSequence[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				// String.valueOf turns a null element into the text null, which is then quoted
				// like any other value.
				rtn += "\"" + escape(String.valueOf(array[i])) + "\"";
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	/**
	 * Emits one object per row with the column names as keys. Values are read with getString and
	 * always quoted, so numbers come out as strings, and a null cell becomes the quoted text
	 * "null" through escape. Column names are written without escaping, and the cursor is left on
	 * its last row.
	 */
	public static String toJson(Cursor cursor) {
		if ((cursor == null) || (cursor.getColumnCount() == 0) || (cursor.getCount() == 0)) return "[]";
		final String[] columns = new String[cursor.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = cursor.getColumnName(i);
		}
		String rtn = "";
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (i > 0) rtn += ",";
			rtn += "{";
			for (int j = 0; j < columns.length; j++) {
				if (j > 0) rtn += ",";
				rtn += "\"" + columns[j] + "\":\"" + escape(cursor.getString(j)) + "\"";
			}
			rtn += "}";
		}
		return "[" + rtn + "]";
	}
	
	public static String toJson(Cursor cursor, int columnIndex) {
		if ((cursor == null) || (cursor.getColumnCount() == 0) || (cursor.getCount() == 0)) return "[]";
		String rtn = "";
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (i > 0) rtn += ",";
			// Only the given column is read, and every value is quoted, so the result is a flat
			// JSON array of strings.
			rtn += "\"" + escape(cursor.getString(columnIndex)) + "\"";
		}
		return "[" + rtn + "]";
	}
	
	public static String toJson(double[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				// String.valueOf keeps Java's number form: 1.5 gives 1.5 and 2.0 gives 2.0, not 2.
				rtn += String.valueOf(array[i]);
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(float[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += String.valueOf(array[i]);
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(int[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += String.valueOf(array[i]);
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(Iterator<?> iterator) {
		if (iterator != null) {
			String rtn = "";
			while (iterator.hasNext()) {
				// An iterator has no index, so an empty result marks the first element. This works
				// because every element adds at least its two quote characters.
				if (!rtn.equals("")) rtn += ",";
				rtn += "\"" + escape(String.valueOf(iterator.next())) + "\"";
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(List<?> list) {
		if (list != null) {
			// Lists and sets go through the iterator form, so every element is quoted whatever its
			// type; a list of 1 and 2 gives ["1","2"].
			return toJson(list.iterator());
		} else {
			return "[]";
		}
	}
	
	public static String toJson(long[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += String.valueOf(array[i]);
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}

	public static String toJson(Set<?> set) {
		if (set != null) {
			return toJson(set.iterator());
		} else {
			return "[]";
		}
	}
	
	public static String toJson(short[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += String.valueOf(array[i]);
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	public static String toJson(String[] array) {
		if (array != null) {
			String rtn = "";
			for (int i = 0; i < array.length; i++) {
				if (i > 0) rtn += ",";
				rtn += "\"" + escape(array[i]) + "\"";
			}
			return "[" + rtn + "]";
		} else {
			return "[]";
		}
	}
	
	/**
	 * Lists only the column names, even when the cursor has no rows.
	 */
	public static String toJsonColumns(Cursor cursor) {
		if ((cursor == null) || (cursor.getColumnCount() == 0)) return "[]";
		String rtn = "";
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (i > 0) rtn += ",";
			rtn += "\"" + cursor.getColumnName(i) + "\"";
		}
		return "[" + rtn + "]";
	}
	
	/**
	 * Keys and values are both escaped and quoted, and pairs follow HashMap iteration order, which
	 * is not insertion order.
	 */
	public static String toJson(HashMap<String, String> map) {
		final Iterator<String> i = map.keySet().iterator();
		String rtn = "";
		while (i.hasNext()) {
			final String key = i.next();
			final String value = map.get(key);
			if (!rtn.equals("")) rtn += ",";
			rtn += "\"" + escape(key) + "\":\"" + escape(value) + "\"";
		}
		return "{" + rtn + "}";
	}
	
	private static String escape(String s) {
		if (s == null) return "null";
		final StringBuilder sb = new StringBuilder();
		for (int k = 0; k < s.length(); k++) {
			final char c = s.charAt(k);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xF, 16));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
