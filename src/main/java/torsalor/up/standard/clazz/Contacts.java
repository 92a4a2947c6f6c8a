/*
 * Loads phone entries from the Android contacts provider into a list keyed by a normalised mobile
 * number, then sorts and searches that list. read keeps a row only when its name and number are
 * non-blank and the number normalises to 11 digits starting with 1. It skips any number already
 * recorded in phoneNumbers. sort orders by the first-letter key and then by name, using a Chinese
 * collator. findByPhone normalises its argument the same way before it compares.
 */
package torsalor.up.standard.clazz;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class Contacts {
	public final ArrayList<Contact> list = new ArrayList<Contact>();
	public final ArrayList<String> phoneNumbers = new ArrayList<String>();
	
	public static class Contact {
		public String name;
		public String firstLetter;
		public String phonenumber;
		public Contact(String name, String phonenumbers) {
			this.name = name;
			this.firstLetter = PinYin.getFirst(name);
			this.phonenumber = phonenumbers;
		}
	}

	public static class CompratorForContact implements Comparator<Contact> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);

		/**
		 * Compares the first-letter keys ignoring case; when they match, the full names decide.
		 * The collator's result is clamped to -1, 0 or 1.
		 */
		public int compare(final Contact contact1, final Contact contact2) {
			long compareResult;
			if (contact1.firstLetter.equalsIgnoreCase(contact2.firstLetter)) {
				compareResult = mCollator.compare(contact1.name, contact2.name);
			} else {
				compareResult = mCollator.compare(contact1.firstLetter, contact2.firstLetter);
			}
			return (compareResult > 0 ? 1 : (compareResult == 0 ? 0 : -1));
		}

		@Override
		public boolean equals(final Object obj) {
			return true;
		}
	}

	public final Context context;
	public Contacts(final Context context) { this.context = context; }

	public void read() {
		try {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.Data.MIMETYPE }, ContactsContract.Data.MIMETYPE + "=?",
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			if (cursor == null) return;
			// Each row has its own try, so a bad row is skipped without ending the scan; the query
			// is already sorted by display name.
			for (int i=0; i<cursor.getCount(); i++) {
				try {
					cursor.moveToPosition(i);
					String name = cursor.getString(0);
					if (name == null || name.trim().equals("")) { continue; }
					name = name.trim();
					String number = cursor.getString(1);
					if (number == null || number.trim().equals("")) { continue; }
					number = number.trim();
					String mimeType = cursor.getString(2);
					if (mimeType == null || !mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) { continue; }
					number = getCleanNumber(number);
					if (number == null) { continue; }
					// phoneNumbers mirrors the numbers already in list, so a number shared by
					// several contacts keeps only the first name in display-name order.
					if (phoneNumbers.contains(number)) { continue; }
					phoneNumbers.add(number);
					list.add(new Contact(name, number));
				} catch (Exception e) { }
			}
			cursor.close();
		} catch (Error e) { } catch (Exception e) { }
	}

	public void sort() {
		if (list.size() > 1) {
			try{
				// Sorts a copy and refills the same list object, so callers holding list see the
				// new order.
				Contact[] arr = new Contact[list.size()];
				for (int i = 0; i < arr.length; i ++) { arr[i] = list.get(i); }
				Arrays.sort(arr, new CompratorForContact());
				list.clear();
				for (int i = 0; i < arr.length; i ++) { list.add(arr[i]); }
			} catch (Error e) { } catch (Exception e) { }
		}
	}

	public String findByPhone(final String phonenumber) {
		final String number = getCleanNumber(phonenumber);
		if (number != null) {
			for (int i=0; i<list.size(); i++) {
				final Contact contact = list.get(i);
				// Linear scan that returns the first contact whose stored number matches exactly.
				if (contact.phonenumber.equals(number)) { return contact.name; }
			}
		}
		return null;
	}
	
	/**
	 * Strips spaces and hyphens, then a country prefix. For example "+86 138-0013-8000" becomes
	 * "13800138000": 11 digits with a leading 1, so it is returned. Any other shape gives null.
	 */
	public static String getCleanNumber(final String number) {
		if (number == null) { return null; }
		String output = number.replace(" ", "").replace("-", "");
		if (output.startsWith("86")) { output = output.substring(2); }
		if (output.startsWith("+86")) { output = output.substring(3); }
		if (output.startsWith("086")) { output = output.substring(3); }
		if (output.startsWith("0086")) { output = output.substring(4); }
		if (output.startsWith("1") && output.length()==11) { return output; } else { return null; }
	}
}
