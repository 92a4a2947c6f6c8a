/*
 * Turns a question's group result text, a run of bracketed records such as
 * "[from=0;to=10;desc=a;][from=11;to=20;desc=b;]", into a list of range records that each carry a
 * description. parse strips the outer brackets, splits on "][" and passes each piece to the
 * private constructor, which reads its semicolon-separated key=value pairs; toString writes one
 * record back in the same bracketed form.
 */
package torsalor.noza.question;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.up.standard.Storage;
import torsalor.up.standard.clazz.Utilities;

public class GroupResult {
    
    public int from = 0;
    public int to = 0;
    public String desc = "";
    
    public GroupResult() {}
    
    /**
     * Strips the brackets again, because a single record from toString still carries its own. Keys
     * that are absent leave from and to at 0 and desc empty.
     */
    private GroupResult(String groupResult) {
        String str = groupResult.trim();
        if (str.startsWith("[")) str = str.substring(1);
        if (str.endsWith("]")) str = str.substring(0, str.length() - 1);
        HashMap<String, String> items = Utilities.string2map(str, ";", "=", false);
        if (items.containsKey("from")) from = Utilities.getInt(items.get("from"), 0);
        if (items.containsKey("to")) to = Utilities.getInt(items.get("to"), 0);
        if (items.containsKey("desc")) desc = Storage.decode(items.get("desc"));
    }
    
    @Override
    public String toString() {
        String str = "[";
        str += "from=" + from + ";";
        str += "to=" + to + ";";
        str += "desc=" + Storage.encode(desc) + ";";
        str += "]";
        return str;
    }
    
    /**
     * Returns an empty list when the text is null or not wrapped in brackets. For the example
     * above, the inner text "from=0;to=10;desc=a;][from=11;to=20;desc=b;" splits into two records.
     */
    public static ArrayList<GroupResult> parse(QuestionBody question) {
        ArrayList<GroupResult> groupResults = new ArrayList<GroupResult>();
        if ((question.groupResult == null) || (!question.groupResult.startsWith("[")) || (!question.groupResult.endsWith("]"))) {
            return groupResults;
        }
        String result = question.groupResult.substring(1);
        result = result.substring(0, result.length() - 1);
        String[] groups = result.split("\\]\\[");
        for (int i = 0; i < groups.length; i++) {
            groupResults.add(new GroupResult(groups[i]));
        }
        return groupResults;
    }
    
    /**
     * Callback that receives one chosen group result.
     */
    public static abstract class OnGroupResultReady {

        public abstract void run(GroupResult result);

    }
    
}
