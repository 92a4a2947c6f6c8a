/*
 * Contract for mix items, which carry an id and type, upload their files for a user, serialise
 * themselves to text and free their resources; two callback classes hand finished items back.
 */
package torsalor.up.mix;

import java.util.ArrayList;

import torsalor.up.sns.user.User;
import torsalor.up.util.Utils;

public interface Item {
	public String getId();
	public String getType();
	public boolean upload(User user, Utils.StringRunnable onProgress);
	public String toXML();
	public String toText();
	public void destroy();
	public void resetId(User user, int index);
	
	abstract class OnItemReady {
		public abstract void run(Item item);
	}
	abstract class OnItemsReady {
		public abstract void run(ArrayList<Item> items);
	}
	
}
