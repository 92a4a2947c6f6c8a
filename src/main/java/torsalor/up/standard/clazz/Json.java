/*
 * Converts Android Cursor rows, primitive and string arrays, iterators, lists, sets and a string
 * map into JSON text by joining pieces with commas inside brackets. Every overload returns "[]"
 * for null input. Every piece of text is sent through the private escape helper before it is
 * placed in quotes. Numbers and booleans are written bare, while chars, strings, iterator items
 * and all cursor values become quoted JSON strings. The Cursor overloads move the cursor's
 * position as they read it.
 */
package torsalor.up.standard.clazz;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Json
{
    /**
     * Each element is written as the literal true or false, so {true,false} gives [true,false].
     */
    public static String toJson(boolean[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += array[i] ? "true" : "false";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(byte[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += array[i];
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(char[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                // Each char becomes a one-character JSON string, so a '"' char is written as "\"".
                rtn += "\"" + escape(array[i]) + "\"";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(CharSequence[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                // Elements are turned into text by String.valueOf inside escape, so a null element
                // is written as the quoted text "null".
                rtn += "\"" + escape(array[i]) + "\"";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    /**
     * Builds an array of objects, one per row, keyed by column name, with every value quoted as a
     * string from getString. For example, a row with id 5 and name Ann gives
     * {"id":"5","name":"Ann"}. A cursor with no columns or no rows gives "[]".
     */
    public static String toJson(Cursor c)
    {
        if (c != null && c.getColumnCount() != 0 && c.getCount() != 0)
        {
            // Column names are read once here, so the row loop can reuse them for every row.
            String[] columns = new String[c.getColumnCount()];
            for (int i = 0; i < columns.length; i++)
            {
                columns[i] = c.getColumnName(i);
            }
            String rtn = "";
            for (int i = 0; i < c.getCount(); i++)
            {
                // The cursor is repositioned for each row and is left on the last row when the
                // loop ends.
                c.moveToPosition(i);
                if (i > 0) rtn += ",";
                rtn += "{";
                for (int j = 0; j < columns.length; j++)
                {
                    if (j > 0) rtn += ",";
                    // If getString returns null, escape writes it as the quoted word null, not as
                    // a JSON null.
                    rtn += "\"" + escape(columns[j]) + "\":\"" + escape(c.getString(j)) + "\"";
                }
                rtn += "}";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    /**
     * Returns one quoted value per row, taken from the single column at columnIndex. That index is
     * passed straight to getString without a bounds check here.
     */
    public static String toJson(Cursor c, int columnIndex)
    {
        if (c != null && c.getColumnCount() != 0 && c.getCount() != 0)
        {
            String rtn = "";
            for (int i = 0; i < c.getCount(); i++)
            {
                c.moveToPosition(i);
                if (i > 0) rtn += ",";
                rtn += "\"" + escape(c.getString(columnIndex)) + "\"";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(double[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                // String.valueOf gives Java's text form of the number, so 1.0 stays 1.0 and 1e20
                // becomes 1.0E20.
                rtn += String.valueOf(array[i]);
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(float[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += String.valueOf(array[i]);
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(int[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += String.valueOf(array[i]);
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    /**
     * This reads the iterator to its end, so the caller cannot reuse it afterwards. A comma is
     * added whenever rtn is already non-empty. Since each item adds at least its two quote marks,
     * this happens before every item except the first.
     */
    public static String toJson(Iterator<?> iterator)
    {
        if (iterator != null)
        {
            String rtn = "";
            while (iterator.hasNext())
            {
                if (!rtn.equals("")) rtn += ",";
                rtn += "\"" + escape(iterator.next()) + "\"";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(List<?> list)
    {
        if (list == null) return "[]";
        // The output order follows the list's iteration order.
        return toJson(list.iterator());
    }
    
    public static String toJson(long[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += String.valueOf(array[i]);
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(Set<?> set)
    {
        if (set == null) return "[]";
        // The output order follows the set's own iteration order.
        return toJson(set.iterator());
    }
    
    public static String toJson(short[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += String.valueOf(array[i]);
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    public static String toJson(String[] array)
    {
        if (array != null)
        {
            String rtn = "";
            for (int i = 0; i < array.length; i++)
            {
                if (i > 0) rtn += ",";
                rtn += "\"" + escape(array[i]) + "\"";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }
    
    /**
     * Returns only the quoted column names. Unlike toJson(Cursor), it needs no rows, so an empty
     * result set with columns still lists them.
     */
    public static String toJsonColumns(Cursor c)
    {
        if (c != null && c.getColumnCount() != 0)
        {
            String rtn = "";
            for (int i = 0; i < c.getColumnCount(); i++)
            {
                if (i > 0) rtn += ",";
                rtn += "\"" + escape(c.getColumnName(i)) + "\"";
            }
            return "[" + rtn + "]";
        }
        return "[]";
    }

    /**
     * Builds a single JSON object whose key order follows the HashMap's iteration order. A null
     * map gives "[]", while an empty map gives "{}".
     */
    public static String toJson(HashMap<String, String> map)
    {
        if (map == null) return "[]";
        Set<String> set = map.keySet();
        Iterator<String> iterator = set.iterator();
        String rtn = "";
        while (iterator.hasNext())
        {
            String key = iterator.next();
            String value = map.get(key);
            if (!rtn.equals("")) rtn += ",";
            rtn += "\"" + escape(key) + "\":\"" + escape(value) + "\"";
        }
        return "{" + rtn + "}";
    }

    private static String escape(Object value)
    {
        // Any value is first turned into text, so a null value becomes the four characters null.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (ch < 0x20 || ch == '<' || ch == '>' || ch == '\u2028' || ch == '\u2029')
                    {
                        // %04x pads the value to four lowercase hex digits.
                        sb.append(String.format("\\u%04x", (int) ch));
                    }
                    else
                    {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }
}
