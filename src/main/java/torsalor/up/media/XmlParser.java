/*
 * Converts between XML text and trees of XmlElement. string2XmlElement drives a pull parser to
 * build the tree, and xmlElement2String writes a tree back out recursively. Parsing lowercases tag
 * and attribute names and keeps only non-whitespace text. That text is stored as text-type
 * children with an empty tag name, which is also how the writer recognises text nodes. Parse
 * failures are reported through the error callback, with a null result.
 */
package torsalor.up.media;

import java.io.StringReader;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import torsalor.noza.Storage;
import torsalor.up.standard.clazz.XmlElement;

public class XmlParser {

	/**
	 * Writes the element and its children recursively. An element with no children is written
	 * self-closing, e.g. <a x="1"/>; a text node is written as its text. Attribute values and text
	 * have &, < and > (and " in attribute values) replaced by entities.
	 */
	public static String xmlElement2String(XmlElement xmlElement) {
		String rtn = "";
		if (xmlElement.tagName.length() == 0 && xmlElement.text != null) {
			return xmlElement.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		rtn += "<" + xmlElement.tagName;
		if (xmlElement.attributes != null) {
			// Attributes are written in the iteration order of the element's attribute map.
			Iterator<String> iterator = xmlElement.attributes.keySet().iterator();
			while (iterator.hasNext()) {
				final String key = iterator.next();
				String value = xmlElement.attributes.get(key);
				value = value.replace("&", "&amp;");
				value = value.replace("<", "&lt;");
				value = value.replace(">", "&gt;");
				value = value.replace("\"", "&quot;");
				rtn += " " + key + "=\"" + value + "\"";
			}
		}
		// Since the parser drops whitespace-only text, an element that held only whitespace comes
		// back as self-closing.
		if ((xmlElement.childs == null) || xmlElement.childs.size() == 0) {
			rtn += "/>";
		} else {
			rtn += ">";
			for (int i = 0; i < xmlElement.childs.size(); i++) {
				rtn += xmlElement2String(xmlElement.childs.get(i));
			}
			rtn += "</" + xmlElement.tagName + ">";
		}
		return rtn;
	}
	
	/**
	 * Returns the document element only when its tag equals rootTag ignoring case and it has at
	 * least one child. onError is called without a null check, so it must be supplied.
	 */
	public static XmlElement string2XmlElement(String mXmlContent, String rootTag, final Storage.StringRunnable onError) {
		try {
			if (mXmlContent == null) {
				onError.run("Null xml data.");
				return null;
			}
			XmlPullParser xpp = null;
			int eventType = XmlPullParser.START_DOCUMENT;
			try {
				final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				xpp = factory.newPullParser();
				xpp.setInput(new StringReader(mXmlContent));
				eventType = xpp.getEventType();
			} catch (XmlPullParserException e) {
				onError.run(e.getLocalizedMessage());
				return null;
			}
			
			String tagName = "";
			// A synthetic holder at depth 0 collects the top-level element, so the document
			// element gets depth 1 and each child one more than its parent.
			XmlElement root = new XmlElement(null, "XML", 0, "root");
			XmlElement current = root;
			XmlElement e;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName().toLowerCase();
					e = new XmlElement(current, tagName, current.depth + 1, "tag");
					final int count = xpp.getAttributeCount();
					for (int i = 0; i < count; i++) {
						final String name = xpp.getAttributeName(i);
						final String value = xpp.getAttributeValue(i);
						e.addAttribute(name.toLowerCase(), value);
					}
					current.addChild(e);
					current = e;
				} else if (eventType == XmlPullParser.END_TAG) {
					current = current.parent;
				} else if (eventType == XmlPullParser.TEXT) {
					// Every whitespace character is removed, not only those at the ends, so "a b"
					// becomes "ab". Text that is empty afterwards adds no node.
					String t = xpp.getText().replaceAll("\\s", "");
					if (t.length() > 0) {
						e = new XmlElement(current, "", current.depth + 1, "text");
						e.text = t;
						current.addChild(e);
					}
				}
				try {
					// Token kinds other than start tag, end tag and text fall through the branches
					// above and add nothing to the tree.
					eventType = xpp.nextToken();
				} catch(Exception ex) {
					onError.run(ex.getLocalizedMessage());
					return null;
				}
			}
			root = root.childs.get(0);
			
			if ((root == null) || (!(root.tagName.equalsIgnoreCase(rootTag)))) {
				onError.run("Root tag not found.");
				return null;
			}
			if ((root.childs == null) || root.childs.size() == 0) {
				onError.run("Root element has no child.");
				return null;
			}
			return root;
		} catch (Exception e) {
			onError.run(e.getLocalizedMessage());
			return null;
		} catch (java.lang.OutOfMemoryError e) {
			onError.run("Out of memory.");
			return null;
		}
	}
}
