/*
 * Represents one node of a parsed XML tree: tag name, attributes, optional text, ordered children
 * and a link back to its parent. XmlParser builds these nodes. toString renders a node and its
 * subtree as a JSON-style string. Each getChildsBy method walks the subtree depth-first and
 * appends every match, the starting node included, to a list the caller supplies.
 */
package torsalor.up.standard.clazz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class XmlElement {

    /**
     * XmlParser sets this to "root", "tag" or "text"; getChildsByType compares it ignoring case.
     */
    public String type;
    /**
     * Distance from the parser's synthetic root at depth 0, so a top-level element has depth 1.
     */
    public int depth;
    public XmlElement parent;
    public String tagName;
    /**
     * attributes and childs stay null until the first add, so null means none and every reader
     * checks for it.
     */
    public HashMap<String, String> attributes;
    public ArrayList<XmlElement> childs;
    public String text;

    public XmlElement(XmlElement parent, String tagName, int depth, String type) {
        this.type = type;
        this.depth = depth;
        this.parent = parent;
        this.tagName = tagName;
        this.attributes = null;
        this.childs = null;
        this.text = null;
    }

    public void addAttribute(String name, String value) {
        if (this.attributes == null) this.attributes = new HashMap<String, String>();
        this.attributes.put(name, value);
    }

    public void addChild(XmlElement child) {
        if (this.childs == null) this.childs = new ArrayList<XmlElement>();
        // Reassigns the parent, overriding whatever the child's constructor received.
        child.parent = this;
        this.childs.add(child);
    }

    public String toString() {
        String rtn = "{";
        rtn += "\"tagName\":\"" + tagName + "\"";
        rtn += ",\"type\":\"" + type + "\"";
        // Depth goes in unquoted, e.g. {"tagName":"a","type":"tag","depth":1} for a bare element.
        rtn += ",\"depth\":" + depth;
        if (attributes != null) {
            String attr = "";
            Set<String> nameSet = attributes.keySet();
            Iterator<String> nameIterator = nameSet.iterator();
            while (nameIterator.hasNext()) {
                if (!attr.equals("")) attr += ",";
                String name = nameIterator.next();
                String value = this.attributes.get(name);
                attr += "\"" + name + "\":\"" + Escape.escape(value) + "\"";
            }
            rtn += ",\"attributes\":{" + attr + "}";
        }
        if (text != null) rtn += ",\"text\":\"" + Escape.escape(text) + "\"";
        // The childs key is written only for a non-empty list, and each child recurses through
        // arrayListToJson.
        if (childs != null && childs.size() != 0) rtn += ",\"childs\":" + arrayListToJson(childs);
        rtn += "}";
        return rtn;
    }

    public static String arrayListToJson(ArrayList<XmlElement> list) {
        if (list != null) {
            String rtn = "";
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) rtn += ",";
                rtn += list.get(i).toString();
            }
            return "[" + rtn + "]";
        } else {
            return "[]";
        }
    }

    public boolean attributeEquals(String attributeName, String attributeValue) {
        // The name is lowercased before lookup to match the lowercased keys XmlParser stores; a
        // null name, value or map gives false.
        return attributeName != null && attributeValue != null && attributes != null && attributeValue.equals(attributes.get(attributeName.toLowerCase()));
    }

    /**
     * Pre-order: this node is tested before its children, so results appear in document order.
     */
    public void getChildsByAttribute(ArrayList<XmlElement> results, String attributeName, String attributeValue) {
        if (attributeEquals(attributeName, attributeValue)) results.add(this);
        if (childs != null && childs.size() != 0) {
            for (int i = 0; i < childs.size(); i++) {
                childs.get(i).getChildsByAttribute(results, attributeName, attributeValue);
            }
        }
    }

    public void getChildsByTagName(ArrayList<XmlElement> results, String tagName) {
        // A null tagName argument throws here; text nodes have an empty tagName and never match a
        // non-empty name.
        if (tagName.equalsIgnoreCase(this.tagName)) results.add(this);
        if (childs != null && childs.size() != 0) {
            for (int i = 0; i < childs.size(); i++) {
                childs.get(i).getChildsByTagName(results, tagName);
            }
        }
    }

    public void getChildsByType(ArrayList<XmlElement> results, String type) {
        if (type.equalsIgnoreCase(this.type)) results.add(this);
        if (childs != null && childs.size() != 0) {
            for (int i = 0; i < childs.size(); i++) {
                childs.get(i).getChildsByType(results, type);
            }
        }
    }

    public void getChildsByDepth(ArrayList<XmlElement> results, int depth) {
        if (depth == this.depth) results.add(this);
        if (childs != null && childs.size() != 0) {
            for (int i = 0; i < childs.size(); i++) {
                childs.get(i).getChildsByDepth(results, depth);
            }
        }
    }

}
