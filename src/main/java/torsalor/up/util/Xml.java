/*
 * Converts between XML text and a tree of XmlElement nodes. string2XmlElement walks pull-parser
 * events with a cursor node that moves down into each start tag and back to its parent on each end
 * tag, and lowercases tag and attribute names as it goes. xmlElement2String writes a tree back out
 * as markup. XmlElement keeps parent links, depth, and an attribute map and child list that are
 * created only when first needed. It also offers recursive depth-first searches that append
 * matches to a list the caller supplies, plus a JSON-like toString.
 */
package torsalor.up.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Xml {
	
	/**
	 * Renders an element and its children recursively. An element with no children is written
	 * self-closing; a text node is written as its text. Every attribute value must be non-null,
	 * because replace() is called on it. Text and attribute values have &, < and > (and " in
	 * attribute values) replaced by entities.
	 */
	public static String xmlElement2String(XmlElement xmlElement) {
		String rtn = "";
		if (xmlElement.tagName.length() == 0 && xmlElement.text != null) {
			// Ampersands are replaced first so the "&" inside entities produced by the later
			// replacements is not escaped a second time.
			return xmlElement.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		rtn += "<" + xmlElement.tagName;
		if (xmlElement.attributes != null) {
			// Attributes sit in a HashMap, so they are written in the map's iteration order, not
			// the order they were parsed in.
			Iterator<String> keys = xmlElement.attributes.keySet().iterator();
			while(keys.hasNext()) {
				String key = keys.next();
				String value = xmlElement.attributes.get(key);
				value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
				rtn += " " + key + "=\"" + value + "\"";
			}			
		}
		if(xmlElement.childs != null && xmlElement.childs.size() != 0) {
			rtn += ">";
			for(int i = 0; i < xmlElement.childs.size(); i ++) {
				rtn += xmlElement2String(xmlElement.childs.get(i));
			}
			rtn += "</" + xmlElement.tagName + ">";
		} else {
			// Null and empty child lists both end here; an element whose only text was whitespace
			// loses it in the parser and so comes back self-closing.
			rtn += "/>";
		}
		return rtn;
	}
	
	public static XmlElement string2XmlElement(String mXmlContent, String rootTag, Utils.StringRunnable onError) {
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		// onError is called without a null check on every failure path, so callers must pass one.
		if(mXmlContent == null) {
			onError.run("Null xml data.");
			return null;
		}
		try {
			// The inner try separates parser setup failures from read failures; both report the
			// exception message and return null.
			try {
				factory = XmlPullParserFactory.newInstance();
				xpp = factory.newPullParser();
				xpp.setInput(new StringReader(mXmlContent));
			} catch (XmlPullParserException e) {
				onError.run(e.getLocalizedMessage());
				return null;
			}
			int eventType = xpp.getEventType();
			// The synthetic root has depth 0, so the document element gets depth 1 and its
			// children depth 2, the numbers getChildsByDepth compares against.
			XmlElement root = new XmlElement(null, "XML", 0, "root");
			XmlElement current = root;
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// Tag names are lowercased here and attribute names below, which matches
					// attributeEquals lowercasing the name it looks up.
					String tagName = xpp.getName().toLowerCase();
					XmlElement e = new XmlElement(current, tagName, current.depth + 1, "tag"); 
					int count = xpp.getAttributeCount();
					for(int i = 0; i < count; i ++) {
						String name = xpp.getAttributeName(i);
						String value = xpp.getAttributeValue(i);
						e.addAttribute(name.toLowerCase(), value);
					}
					current.addChild(e);
					current = e;
				} else if(eventType == XmlPullParser.END_TAG) {
					// END_TAG climbs back to the node that was current when the matching START_TAG
					// was seen; addChild set that parent link.
					current = current.parent;
				} else if(eventType == XmlPullParser.TEXT) {
					// All whitespace is removed, not just at the ends: "Hello World" becomes
					// "HelloWorld", and text made only of whitespace adds no node.
					String t = xpp.getText().replaceAll("\\s", "");
					if(t.length() > 0) {
						XmlElement e = new XmlElement(current, "", current.depth + 1, "text"); 
						e.text = t;
						current.addChild(e);
					}
				}
				try {
					// nextToken reports finer-grained events than next; any event other than
					// START_TAG, END_TAG and TEXT falls through the checks above unchanged.
					eventType = xpp.nextToken();
				} catch (Exception e) {
					onError.run(e.getLocalizedMessage());
					return null;
				}
			}
			// If no element was parsed, the root has no child list, and the resulting exception is
			// reported through the outer catch.
			XmlElement rtn = root.childs.get(0);
			if(rtn == null || !rtn.tagName.equalsIgnoreCase(rootTag)) {
				onError.run("Root tag not found.");
				return null;
			} else {
				// A root with nothing inside it, such as "<r/>", is rejected as well.
				if(rtn.childs == null || rtn.childs.size() == 0) {
					onError.run("Root element has no child.");
					return null;
				} else {
					return rtn;
				}
			}
		} catch(Exception e) {
			onError.run(e.getLocalizedMessage());
			return null;
		} catch (OutOfMemoryError e) {
			onError.run("Out of memory.");
			return null;
		}
	}
	
	/**
	 * Node of the parsed tree; type is "root", "tag" or "text" as string2XmlElement creates them,
	 * and text nodes have an empty tagName.
	 */
	public static class XmlElement {
		public XmlElement parent;
		public String tagName;
		public int depth;
		public String type;
		public String text;
		public HashMap<String, String> attributes;
		public ArrayList<XmlElement> childs;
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
			if(attributes == null) {
				attributes = new HashMap<String, String>();
			}
			attributes.put(name, value);
		}
		public void addChild(XmlElement child) {
			if(childs == null) {
				childs = new ArrayList<XmlElement>();
			}
			// The parent given to the constructor is overwritten, so the node a child is added to
			// always becomes its parent.
			child.parent = this;
			childs.add(child);
		}
		@Override
		public String toString() {
			String rtn = "{";
			rtn += "\"tagName\":\"" + tagName + "\"";
			rtn += ",\"type\":\"" + type + "\"";
			rtn += ",\"depth\":" + depth + "";
			if(attributes != null) {
				String attr = "";
				Set<String> nameSet = attributes.keySet();
				Iterator<String> nameIterator = nameSet.iterator();
				while(nameIterator.hasNext()) {
					if(!attr.equals("")) {
						attr += ",";
					}
					String name = nameIterator.next();
					String value = attributes.get(name);
					attr += "\"" + name + "\":\"" + Encode.escape(value) + "\"";
				}
				rtn += ",\"attributes\":{" + attr + "}";
			}
			if(text != null) {
				rtn += ",\"text\":\"" + Encode.escape(text) + "\"";
			}
			if(childs != null && childs.size() != 0) {
				rtn += ",\"childs\":" + arrayListToJson(childs);
			}
			rtn += "}";
			return rtn;
		}
		/**
		 * A null list gives "[]", the same result as an empty one.
		 */
		public static String arrayListToJson(ArrayList<XmlElement> list) {
			if(list != null) {
				String rtn = "";
				for(int i = 0; i < list.size(); i ++) {
					if(i > 0) {
						rtn += ",";
					}
					rtn += list.get(i).toString();
				}
				return "[" + rtn + "]";
			} else {
				return "[]";
			}
		}
		/**
		 * Null name, null value or no attributes gives false; the name lookup ignores case, but
		 * the value must match exactly.
		 */
		public boolean attributeEquals(String attributeName, String attributeValue) {
			return(attributeName != null 
					&& attributeValue != null 
					&& attributes != null 
					&& attributeValue.equals(attributes.get(attributeName.toLowerCase())));
		}
		/**
		 * Pre-order traversal that includes this node, so matches arrive in document order and
		 * append to whatever the list already holds.
		 */
		public void getChildsByAttribute(ArrayList<XmlElement> results, String attributeName, String attributeValue) {
			if(attributeEquals(attributeName, attributeValue)) {
				results.add(this);
			}
			if(childs != null && childs.size() != 0) {
				for(int i = 0; i < childs.size(); i ++) {
					childs.get(i).getChildsByAttribute(results, attributeName, attributeValue);
				}
			}
		}
		/**
		 * tagName must be non-null; text nodes have an empty tag name, so they only match an empty
		 * search.
		 */
		public void getChildsByTagName(ArrayList<XmlElement> results, String tagName) {
			if(tagName.equalsIgnoreCase(this.tagName)) {
				results.add(this);
			}
			if(childs != null && childs.size() != 0) {
				for(int i = 0; i < childs.size(); i ++) {
					childs.get(i).getChildsByTagName(results, tagName);
				}
			}
		}
		/**
		 * Matching ignores case, so "TEXT" also finds text nodes.
		 */
		public void getChildsByType(ArrayList<XmlElement> results, String type) {
			if(type.equalsIgnoreCase(this.type)) {
				results.add(this);
			}
			if(childs != null && childs.size() != 0) {
				for(int i = 0; i < childs.size(); i ++) {
					childs.get(i).getChildsByType(results, type);
				}
			}
		}
		/**
		 * Depth is counted from the parser's synthetic root, so 1 finds the document element.
		 */
		public void getChildsByDepth(ArrayList<XmlElement> results, int depth) {
			if(depth == this.depth) {
				results.add(this);
			}
			if(childs != null && childs.size() != 0) {
				for(int i = 0; i < childs.size(); i ++) {
					childs.get(i).getChildsByDepth(results, depth);
				}
			}
		}
	}

}
