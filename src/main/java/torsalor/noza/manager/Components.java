/*
 * Loads a set of named components from a server XML config and keeps them in items. reload fetches
 * the text while showing a progress dialog, then parse walks the root element and turns each
 * component child into a Component. Each Component holds its item children as ComponentItem
 * records. Callers read items directly and use findByName or getThumbnail to pick from them.
 */
package torsalor.noza.manager;

import java.util.ArrayList;

import torsalor.noza.R;
import torsalor.noza.Url;
import torsalor.up.sns.user.User;
import torsalor.up.util.Network;
import torsalor.up.util.Utils;
import torsalor.up.util.Xml;
import torsalor.up.util.alarm.Option;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.Progress;

public class Components {

    /**
     * Callback that receives the components the user picked.
     */
    public static abstract class OnComponentsReady {
        public abstract void run(final ArrayList<Component> selection);
    }

    public static final String TAG_ROOT = "components";
    public static final String TAG_COMPONENT = "component";
    public static final String TAG_ITEM = "item";

    /**
     * Filled by parse, which only appends; callers must clear it before reloading.
     */
    public final ArrayList<Component> items = new ArrayList<Component>();
    public final User user;
    
    public Components(final User user) {
        this.user = user;
    }

    /**
     * On failure the progress dialog is hidden and the error text is shown as a toast. On success
     * it is hidden, the result is parsed into items and then onReady runs, even when parsing found
     * nothing.
     */
    public void reload(final Runnable onReady) {
        Progress.show(user.context, user.context.getString(R.string.waiting));
        Network.getResult(user, "https://items.service.example/CONFIG.php?" + user.getUrlArgu(),
                new Utils.StringRunnable() {
                    @Override
                    public void run(String rtn) {
                        Progress.hide(user.context);
                        Alert.toast(user.context, rtn);
                    }
                },
                new Utils.StringRunnable() {
                    @Override
                    public void run(String rtn) {
                        Progress.hide(user.context);
                        parse(rtn);
                        if (onReady != null) onReady.run();
                    }
                });
    }

    /**
     * Appends each valid component child of the root to items and returns this. On a missing root
     * or a thrown Error or Exception it shows a toast and returns null, but any components already
     * appended stay in items.
     */
    Components parse(String mXmlContent) {
        try {
            final Xml.XmlElement window = Xml.string2XmlElement(mXmlContent, TAG_ROOT, new Utils.StringRunnable() {
                @Override
                public void run(String content) {
                    Alert.toast(user.context, content);
                }
            });
            // The third argument to Xml.string2XmlElement shows any message it reports as a toast.
            if (window == null) return null;
            for (int i = 0; i < window.childs.size(); i++) {
                final Xml.XmlElement child = window.childs.get(i);
                if (child == null) {
                    Alert.toast(user.context, "Null child element.");
                } else if (child.tagName.equalsIgnoreCase(Components.TAG_COMPONENT)) {
                    Component component = new Component().parse(child);
                    if (component != null) {
                        items.add(component);
                    }
                } else {
                    // Unknown child tags are reported and skipped; the remaining children are
                    // still parsed.
                    Alert.toast(user.context, "Error tag name: " + child.tagName);
                }
            }
        } catch (Error e) {
            Alert.toast(user.context, "Promotion Parse Error:" + e.getLocalizedMessage());
            return null;
        } catch (Exception e) {
            Alert.toast(user.context, "Promotion Parse Exception:" + e.getLocalizedMessage());
            return null;
        }
        return this;
    }

    /**
     * The first component with that name, or null.
     */
    public Component findByName(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals(name)) return items.get(i);
        }
        return null;
    }
    
    /**
     * Named group of items; it is only kept when it has a non-blank name and at least one parsed
     * item, so findByName never meets a null name.
     */
    public static class Component {
        public static final String ATTR_NAME = "name";
        public static final String ATTR_SUMMARY = "summary";
        
        public String name = null;
        public String summary = null;
        public final ArrayList<ComponentItem> items = new ArrayList<ComponentItem>();

        public Component() {
        }

        /**
         * Fills this object from the element's attributes and its item children and returns it, or
         * null when it is not usable. Children with other tag names are skipped without notice.
         */
        public Component parse(final Xml.XmlElement element) {
            name = element.attributes.get(ATTR_NAME);
            if (name == null || name.trim().length() == 0) return null;
            summary = element.attributes.get(ATTR_SUMMARY);
            for (int i = 0; i < element.childs.size(); i++) {
                final Xml.XmlElement child = element.childs.get(i);
                if (child != null && child.tagName.equalsIgnoreCase(Components.TAG_ITEM)) {
                    ComponentItem item = new ComponentItem().parse(child);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            // A component with a name but no item children is rejected too.
            if (items.size() == 0) return null;
            return this;
        }

        /**
         * The first item typed video or img, compared without case, decides the result; other
         * types are passed over. For items of types text, img with file a.png, and video, the
         * thumbnail is built from a.png through Url.getThumbnailPath. A video found first gives
         * its cover path instead, its file name plus .jpg.
         */
        public String getThumbnail(User user) {
            for (int i = 0; i < items.size(); i++) {
                ComponentItem item = items.get(i);
                if (item.type != null) {
                    if (item.type.equalsIgnoreCase("video")) {
                        return "http://items.service.example/_VIDEO_COVER/" + item.file + ".jpg";
                    }
                    if (item.type.equalsIgnoreCase("img")) {
                        return Url.getThumbnailPath(user, "http://items.service.example/_IMG/" + item.file);
                    }
                }
            }
            return null;
        }
        
    }

    /**
     * Attributes of one item element, stored as text except for mode and usernameposition.
     */
    public static class ComponentItem {

        public static final String ATTR_TYPE = "type";
        public static final String ATTR_TITLE = "title";
        public static final String ATTR_FILE = "file";
        public static final String ATTR_ACTION = "action";
        public static final String ATTR_DETAIL = "detail";
        public static final String ATTR_KEYNOTE = "keynote";
        public static final String ATTR_TIME = "time";
        public static final String ATTR_MODE = "mode";
        public static final String ATTR_GETIMAGE = "getimage";
        public static final String ATTR_USERNAMEPOSITION = "usernameposition";

        public String type = null;
        public String title = null;
        public String file = null;
        public String action = null;
        public String detail = null;
        public String keynote = null;
        public String time = null;
        public int mode = Option.MODE_NORMAL;
        public String getimage = "";
        public int usernameposition = 0;

        public ComponentItem() {
        }

        /**
         * Always returns this, so every item child is kept; missing attributes leave the text
         * fields null.
         */
        public ComponentItem parse(final Xml.XmlElement element) {
            type = element.attributes.get(ATTR_TYPE);
            title = element.attributes.get(ATTR_TITLE);
            file = element.attributes.get(ATTR_FILE);
            action = element.attributes.get(ATTR_ACTION);
            detail = element.attributes.get(ATTR_DETAIL);
            keynote = element.attributes.get(ATTR_KEYNOTE);
            time = element.attributes.get(ATTR_TIME);
            // A missing or unreadable mode falls back to Option.MODE_NORMAL, and usernameposition
            // falls back to 0.
            mode = Utils.getInt(element.attributes.get(ATTR_MODE), Option.MODE_NORMAL);
            // getimage stays an empty string, not null, when the attribute is absent.
            if (element.attributes.containsKey(ATTR_GETIMAGE)) getimage = element.attributes.get(ATTR_GETIMAGE);
            usernameposition = Utils.getInt(element.attributes.get(ATTR_USERNAMEPOSITION), 0);
            return this;
        }
        
    }
    
}
