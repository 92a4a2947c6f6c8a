/*
 * Presents the phone's contacts in a dialog. refresh waits 300 ms and shows a progress dialog. It
 * then reads and sorts the contacts on a worker thread and swaps a copy into the adapter on the UI
 * thread. An Alpha index overlay passes a letter to positionByPinYin, which scrolls to the first
 * matching contact. Each row shows name and phone number, and a tap hands the number to an
 * optional selector.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import torsalor.noza.R;
import torsalor.up.util.Contacts;
import torsalor.up.util.Contacts.Contact;
import torsalor.up.util.PinYin;
import torsalor.up.util.Skin;
import torsalor.up.util.TouchListener;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.dialog.Progress;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.layout.Alpha;
import torsalor.up.util.layout.CnTextView;

public class ContactList extends UpDialog {
	
	final ContactListView list;
	
	public ContactList(final UpLayout upLayout) {
		super(upLayout, false);
		frame.title.setText(R.string.phonecontacts);
		// A null selector here means tapping a contact does nothing in this dialog.
		list = new ContactListView(upLayout, null);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		list.refresh();
	}
	
	/**
	 * Reusable contact list. The selector receives the tapped contact's phone number.
	 */
	public static class ContactListView extends FrameLayout {
		
		private final ListView list;
		final UpLayout upLayout;
		final Contacts contacts;
		final BaseAdapter adapter;
		private final Alpha sort;
		/**
		 * Replaced, never changed in place, and only on the UI thread, so the adapter does not
		 * read a list the worker thread is still filling.
		 */
		private List<Contact> items = new ArrayList<Contact>();
		
		public ContactListView(final UpLayout upLayout, final Utils.StringRunnable selector) {
			super(upLayout.context);
			this.setBackgroundColor(Color.TRANSPARENT);
			list = new ListView(upLayout.context);
			this.upLayout = upLayout;
			contacts = new Contacts(upLayout.context);
			
			list.setBackgroundColor(Color.TRANSPARENT);
			list.setFadingEdgeLength(0);
			list.setDivider(new ColorDrawable(Skin.LINE));
			list.setDividerHeight(1);
			list.setSelector(new ColorDrawable(Color.TRANSPARENT));
			final int padding = UpLayout.scale(5);
			list.setPadding(0, padding, 0, padding);
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Rows are recycled; setContact overwrites both texts and the tap action each
					// time.
					if (convertView == null) convertView = new ContactListItem(upLayout.context);
					final ContactListItem listItem = (ContactListItem)convertView;
					final Contact contact = items.get(position);
					listItem.setContact(contact, new Runnable() {
						@Override
						public void run() {
							if (selector != null) selector.run(contact.phonenumber);
						}
					});
					return listItem;
				}
				@Override
				public int getCount() {return items.size();}
				@Override
				public Object getItem(int position) {return position;}
				@Override
				public long getItemId(int position) {return position;}
			};
			list.setAdapter(adapter);
			
			// Only the second callback acts; the first is a no-op.
			sort = new Alpha(upLayout.context, new Utils.StringRunnable() {
				@Override
				public void run(String rtn) {}
			}, new Utils.StringRunnable() {
				@Override
				public void run(String rtn) {
					positionByPinYin(rtn);
				}
			});
			
			this.addView(list, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
			);
			// Added after the list, so the index overlay is drawn on top of it.
			this.addView(sort, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
			);
		}
		
		public void refresh() {
			// new Handler() binds to the calling thread's looper, so refresh must be called from a
			// thread with one, such as the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
					new Thread() {
						@Override
						public void run() {
							// The sort must follow the read, since it orders what read just
							// loaded.
							contacts.read();
							contacts.sort();
							Progress.hide(upLayout.context);
							((Activity)upLayout.context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Copying decouples the adapter from contacts.list until the
									// next refresh.
									items = new ArrayList<Contact>(contacts.list);
									adapter.notifyDataSetChanged();
								}
							});
						}
					}.start();
				}
			}, 300);
		}
		
		/**
		 * Linear scan for the first contact whose stored first letter, or one computed from its
		 * name, matches case-insensitively. For example "b" matches a contact with first letter
		 * "B". With no match the list does not move.
		 */
		final void positionByPinYin(final String pinyin) {
			for (int i=0; i<items.size(); i++) {
				Contact contact = items.get(i);
				String t = (contact.firstLetter != null) ? contact.firstLetter : PinYin.getFirst(contact.name);
				if (pinyin.equalsIgnoreCase(t)) {
					list.setSelection(i);
					break;
				}
			}
		}
	}

	public static class ContactListItem extends LinearLayout {
		public final CnTextView name;
		public final CnTextView slogan;
		Runnable runnable = null;
		
		public ContactListItem(Context context) {
			super(context);
			final int padding = UpLayout.scale(15);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.BOTTOM);
			
			LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.CENTER_VERTICAL);
			container.setPadding(padding, padding, UpLayout.scale(32), padding);
			container.setBackgroundColor(Color.TRANSPARENT);
			
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			
			name = new CnTextView(context);
			name.setTextColor(Skin.COLOR);
			name.setBackgroundColor(Color.TRANSPARENT);
			name.setTextSize(16);
			
			LinearLayout line1 = new LinearLayout(context);
			line1.setBackgroundColor(Color.TRANSPARENT);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setGravity(Gravity.BOTTOM);
			line1.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layout.addView(line1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			slogan = new CnTextView(context);
			slogan.setTextColor(Skin.COLOR_DARK);
			slogan.setBackgroundColor(Color.TRANSPARENT);
			slogan.setTextSize(13);
			layout.addView(slogan, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			container.addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The listener calls the runnable field at tap time, so each setContact changes the
			// action without a new listener.
			container.setOnTouchListener(new TouchListener(container, new Runnable() {
				@Override
				public void run() {
					if (runnable != null) runnable.run();
				}
			}, null));
			
			this.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		public void setContact(final Contact contact, final Runnable runnable) {
			name.setText(contact.name);
			slogan.setText(contact.phonenumber);
			this.runnable = runnable;
		}
	}
}
