/*
 * Declares what every mixed-content item provides: XML and plain-text forms, attaching source
 * paths, building its view and menu, and uploading, opening or destroying itself.
 */
package torsalor.up.media.mix;

import java.util.ArrayList;

import torsalor.noza.NozaLayout;
import torsalor.up.standard.layout.MenuList;

abstract public interface MixItem {
	public abstract void destroy();
	public abstract String toXML();
	public abstract String toText();
	public abstract void attach(ArrayList<String> srcs);
	public abstract void setLayout(NozaLayout upLayout, MixItemView view, boolean canEdit);
	public abstract MenuList getMenuList(final NozaLayout upLayout, final Runnable refresh);
	public abstract void upload(final NozaLayout upLayout);
	public abstract void open(final NozaLayout upLayout);
}
