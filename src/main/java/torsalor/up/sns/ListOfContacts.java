/*
 * Shows the device's contacts in a list with a letter index for jumping to names. ContactList
 * takes an optional selector that receives a tapped contact's phone number; the dialog passes
 * null, so taps there do nothing. refresh waits 300 ms and shows a progress indicator. A worker
 * thread then reads and sorts the contacts and copies the result. On the UI thread, that copy
 * replaces shown and the adapter is notified. Both the adapter and positionByPinYin read shown,
 * which is replaced whole and never edited in place. ContactListItem displays a name and number
 * and runs its stored runnable when touched.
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

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Contacts;
import torsalor.up.standard.clazz.PinYin;
import torsalor.up.standard.clazz.TouchListener;
import torsalor.up.standard.layout.AlphaLayout;
import torsalor.up.standard.layout.CnTextView;

public class ListOfContacts extends UpDialog {

	final ContactList list;

	public ListOfContacts(final NozaLayout upLayout) {
		super(upLayout, false);
		frame.title.setText(R.string.phonecontacts);
		// A null selector makes row taps no-ops.
		list = new ContactList(upLayout, null);
		frame.content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		list.refresh();
	}

	public static class ContactList extends FrameLayout {

		private final ListView list;
		final NozaLayout upLayout;
		final Contacts contacts;
		final BaseAdapter adapter;
		private final AlphaLayout sort;
		/**
		 * Starts empty, so the list shows no rows until the first load finishes.
		 */
		private List<Contacts.Contact> shown = new ArrayList<Contacts.Contact>();

		public ContactList(final NozaLayout upLayout, final Storage.StringRunnable selector) {
			super(upLayout.context);
			setBackgroundColor(Color.TRANSPARENT);
			list = new ListView(upLayout.context);
			this.upLayout = upLayout;
			contacts = new Contacts(upLayout.context);

			list.setBackgroundColor(Color.TRANSPARENT);
			list.setFadingEdgeLength(0);
			list.setDivider(new ColorDrawable(Skin.LINE));
			list.setDividerHeight(1);
			list.setSelector(new ColorDrawable(Color.TRANSPARENT));
			final int padding = Noza.scale(5);
			list.setPadding(0, padding, 0, padding);
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			adapter = new BaseAdapter() {
				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					if (convertView == null) {
						convertView = new ContactListItem(upLayout.context);
					}
					final ContactListItem item = (ContactListItem) convertView;
					final Contacts.Contact contact = shown.get(position);
					// The runnable is rebuilt on every bind and captures this position's contact,
					// so a recycled row reports the right number.
					item.setContact(contact, new Runnable() {
						@Override
						public void run() {
							if (selector != null) {
								selector.run(contact.phonenumber);
							}
						}
					});
					return convertView;
				}

				@Override
				public int getCount() {
					return shown.size();
				}

				@Override
				public Object getItem(final int position) {
					return position;
				}

				@Override
				public long getItemId(final int position) {
					return position;
				}
			};

			list.setAdapter(adapter);

			// AlphaLayout gets two callbacks: the first ignores its string, and the second scrolls
			// to the matching letter.
			sort = new AlphaLayout(upLayout.context, new Storage.StringRunnable() {
				@Override
				public void run(final String rtn) {
					// Do nothing.
				}
			}, new Storage.StringRunnable() {
				@Override
				public void run(final String rtn) {
					positionByPinYin(rtn);
				}
			});

			addView(list, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// Added after the list, so the FrameLayout draws the index on top of it.
			addView(sort, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		public void refresh() {
			// A Handler built with no arguments uses the calling thread's Looper, so refresh must
			// run on a thread that has one, such as the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Progress.show(upLayout.context, upLayout.context.getString(R.string.waiting));
					final Thread thread = new Thread() {
						@Override
						public void run() {
							contacts.read();
							contacts.sort();
							// The copy means later changes to contacts.list do not change what the
							// adapter is showing.
							final List<Contacts.Contact> loaded = new ArrayList<Contacts.Contact>(contacts.list);
							Progress.hide(upLayout.context);
							((Activity) upLayout.context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// shown is swapped on the UI thread, so the adapter's count
									// and items change together.
									shown = loaded;
									adapter.notifyDataSetChanged();
								}
							});
						}
					};
					thread.start();
				}
			}, 300);
		}

		final void positionByPinYin(final String pinyin) {
			// This is a linear scan that stops at the first match, so with sorted contacts it
			// lands on the first name for that letter; if nothing matches, the list does not move.
			for (int i = 0; i < shown.size(); i++) {
				final Contacts.Contact contact = shown.get(i);
				final String t;
				// The stored firstLetter takes priority, and PinYin.getFirst of the name is the
				// fallback. The match ignores case, so "b" matches "B".
				if (contact.firstLetter != null) {
					t = contact.firstLetter;
				} else {
					t = PinYin.getFirst(contact.name);
				}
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

		/**
		 * Replaced by every setContact call, so a recycled item runs the action of the contact it
		 * is currently bound to.
		 */
		Runnable runnable = null;

		public ContactListItem(final Context context) {
			super(context);

			final int padding = Noza.scale(15);

			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.BOTTOM);

			final LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.CENTER_VERTICAL);
			// The right padding is 32 scaled units instead of 15.
			container.setPadding(padding, padding, Noza.scale(32), padding);
			container.setBackgroundColor(Color.TRANSPARENT);
			{
				final LinearLayout layout = new LinearLayout(context);
				layout.setBackgroundColor(Color.TRANSPARENT);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);

				{
					name = new CnTextView(context);
					name.setTextColor(Skin.COLOR);
					name.setBackgroundColor(Color.TRANSPARENT);
					name.setTextSize(16);
					final LinearLayout line1 = new LinearLayout(context);
					line1.setBackgroundColor(Color.TRANSPARENT);
					line1.setOrientation(LinearLayout.HORIZONTAL);
					line1.setGravity(Gravity.BOTTOM);
					line1.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					layout.addView(line1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					slogan = new CnTextView(context);
					slogan.setTextColor(Skin.COLOR_DARK);
					slogan.setBackgroundColor(Color.TRANSPARENT);
					slogan.setTextSize(13);
					layout.addView(slogan, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				container.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// Touches on the container run the current runnable when one is set; the third
			// TouchListener argument is null.
			container.setOnTouchListener(new TouchListener(container, new Runnable() {
				@Override
				public void run() {
					if (runnable != null) {
						runnable.run();
					}
				}
			}, null));

			addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * The phone number is shown in the second line, the slogan view.
		 */
		public void setContact(final Contacts.Contact contact, final Runnable runnable) {
			name.setText(contact.name);
			slogan.setText(contact.phonenumber);
			this.runnable = runnable;
		}
	}
}
