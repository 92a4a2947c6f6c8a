/*
 * Converts between XML text and XmlElement trees. string2XmlElement drives an XmlPull parser over
 * the string with a cursor element that moves down on each start tag and back up on each end tag.
 * It returns the named root element, or reports the reason through onError and returns null.
 * xmlElement2String walks a tree recursively to write compact XML again, with no declaration or
 * whitespace.
 */
package torsalor.up.standard.clazz;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import torsalor.up.standard.Storage;

public class XmlParser {

    /**
     * Elements without children are written self-closed; a text node is written as its text.
     * Attribute values and text have &, < and > (and " in attribute values) replaced by entities.
     */
    public static String xmlElement2String(XmlElement xmlElement) {
        String rtn = "";
        // An empty tag name with text marks a text node made by the parser, written bare with no
        // element around it.
        if (xmlElement.tagName.length() == 0 && xmlElement.text != null) {
            return xmlElement.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        rtn += "<" + xmlElement.tagName;
        if (xmlElement.attributes != null) {
            Set<String> keySet = xmlElement.attributes.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = xmlElement.attributes.get(key);
                value = value.replace("&", "&amp;");
                value = value.replace("<", "&lt;");
                value = value.replace(">", "&gt;");
                value = value.replace("\"", "&quot;");
                rtn += " " + key + "=" + "\"" + value + "\"";
            }
        }
        // For example an "a" element holding a text child "x" becomes <a>x</a>, while one with no
        // children becomes <a/>.
        if (xmlElement.childs != null && xmlElement.childs.size() != 0) {
            rtn += ">";
            for (int i = 0; i < xmlElement.childs.size(); i++) {
                rtn += xmlElement2String(xmlElement.childs.get(i));
            }
            rtn += "</" + xmlElement.tagName + ">";
        } else {
            rtn += "/>";
        }
        return rtn;
    }

    public static XmlElement string2XmlElement(String mXmlContent, String rootTag, final Storage.StringRunnable onError) {
        // onError is called without a null check, here and below, so callers must always supply
        // one.
        if (mXmlContent == null) {
            onError.run("Null xml data.");
            return null;
        }
        try {
            XmlPullParserFactory factory = null;
            XmlPullParser xpp = null;
            int eventType = 0;
            try {
                factory = XmlPullParserFactory.newInstance();
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(mXmlContent));
                eventType = xpp.getEventType();
            } catch (XmlPullParserException e) {
                onError.run(e.getLocalizedMessage());
                return null;
            }
            // Synthetic container above the document's top-level element; its depth 0 makes that
            // element depth 1.
            XmlElement root = new XmlElement(null, "XML", 0, "root");
            XmlElement current = root;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag and attribute names are lowercased so later lookups such as
                    // attributeEquals and getChildsByTagName line up.
                    String tagName = xpp.getName().toLowerCase();
                    XmlElement e = new XmlElement(current, tagName, current.depth + 1, "tag");
                    int count = xpp.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String name = xpp.getAttributeName(i);
                        String value = xpp.getAttributeValue(i);
                        e.addAttribute(name.toLowerCase(), value);
                    }
                    current.addChild(e);
                    current = e;
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Moves the cursor back up; in well-formed input each end tag pairs with a
                    // start tag.
                    current = current.parent;
                } else if (eventType == XmlPullParser.TEXT) {
                    // Removes every whitespace character, not only leading and trailing ones, so
                    // "a b" becomes "ab" and whitespace-only runs between tags are dropped.
                    String t = xpp.getText().replaceAll("\\s", "");
                    if (t.length() > 0) {
                        XmlElement e = new XmlElement(current, "", current.depth + 1, "text");
                        e.text = t;
                        current.addChild(e);
                    }
                }
                try {
                    // nextToken also reports comments and other token kinds, which match no branch
                    // above and are skipped.
                    eventType = xpp.nextToken();
                } catch (Exception e) {
                    onError.run(e.getLocalizedMessage());
                    return null;
                }
            }
            // With no element in the input, root.childs is still null here, so this throws and the
            // outer catch reports the exception message.
            XmlElement element = root.childs.get(0);
            if (element == null || !element.tagName.equalsIgnoreCase(rootTag)) {
                onError.run("Root tag not found.");
                return null;
            } else if (element.childs == null || element.childs.size() == 0) {
                onError.run("Root element has no child.");
                return null;
            } else {
                return element;
            }
        } catch (Exception e) {
            onError.run(e.getLocalizedMessage());
            return null;
        } catch (OutOfMemoryError e) {
            onError.run("Out of memory.");
            return null;
        }
    }

}
