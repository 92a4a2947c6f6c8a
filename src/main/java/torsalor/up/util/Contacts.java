/*
 * Loads phone-number rows from the Android contacts provider into a list of Contact entries. Each
 * number is normalized by getCleanNumber and kept only once. read fills list and the parallel
 * phoneNumbers list. sort reorders list with CompratorForContact, which uses the first-letter key
 * and a China-locale Collator. findByPhone maps a raw number back to a stored name. Call read
 * before sort or findByPhone, since both work only on what read has collected.
 */
package torsalor.up.util;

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
	
	public static class Contact {
		
		public String name;
		public String phonenumber;
		
		public String firstLetter;
		
		public Contact(String name, String phonenumbers) {
			this.name = name;
			// firstLetter is fixed here from the name and is the primary key in
			// CompratorForContact.
			this.firstLetter = PinYin.getFirst(name);
			this.phonenumber = phonenumbers;
		}
		
	}
	
	public final ArrayList<Contact> list = new ArrayList<Contact>();
	/**
	 * Holds every cleaned number already added to list and is used to drop duplicates. Nothing
	 * clears it, so a second read adds only numbers not seen before.
	 */
	public final ArrayList<String> phoneNumbers = new ArrayList<String>();
	public final Context context;
	public Contacts(Context context) {
		this.context = context;
	}
	public void read() {
		try {
			final ContentResolver cr = context.getContentResolver();
			// Rows come back ordered by display name, so when two contacts share a number the one
			// whose name sorts first is kept.
			final Cursor phones = cr.query(
					ContactsContract.Data.CONTENT_URI, 
					new String[]{
							ContactsContract.Data.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.Data.MIMETYPE,
							},
					ContactsContract.Data.MIMETYPE + "=?", 
					new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, 
					ContactsContract.Data.DISPLAY_NAME);
			if (phones != null) {
				for (int index=0; index < phones.getCount(); index++) {
					// Any exception on one row drops only that row; the loop moves on to the next
					// position.
					try {
						phones.moveToPosition(index);	
						String name  = phones.getString(0);
						String phoneNumber = phones.getString(1);
						String dataType = phones.getString(2);
						// Rows with a blank name or number are skipped before trimming; the MIME
						// type is checked again below even though the query already filters on it.
						if (name == null || name.trim().equals("")) continue;
						if (phoneNumber == null || phoneNumber.trim().equals("")) continue;
						name = name.trim();
						phoneNumber = phoneNumber.trim();
						if (dataType == null || !dataType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) continue;
						phoneNumber = getCleanNumber(phoneNumber);
						if (phoneNumber == null) continue;
						if (phoneNumbers.contains(phoneNumber)) continue;
						phoneNumbers.add(phoneNumber);
						list.add(new Contact(name, phoneNumber));
					} catch (Exception e) {}
				}
				phones.close();
			}	
		} catch (Error e) {
		} catch (Exception e) {
		}		
	}
	public void sort() {
		if (list.size() > 1) {
			try {
				final Contact[] array = new Contact[list.size()];
				for (int i=0; i<array.length; i++) {array[i] = list.get(i);}
				Arrays.sort(array, new CompratorForContact());
				list.clear();
				for (int i=0; i<array.length; i++) {list.add(array[i]);}
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Normalizes the query the same way the stored numbers were normalized, then returns the first
	 * matching name. Returns null for a number getCleanNumber rejects or one not in list.
	 */
	public String findByPhone(String phone) {
			final String cleanNumber = getCleanNumber(phone);
			if (cleanNumber == null) return null;
			for (int i=0; i<list.size(); i++) {
				final Contact contact = list.get(i);
				if (contact.phonenumber.equals(cleanNumber)) return contact.name;
			}
			return null;
	}
	/**
	 * Strips spaces and dashes and a leading 86, +86, 086 or 0086 prefix, then accepts only
	 * 11-digit numbers starting with 1. Example: "+86 138-0013-8000" becomes "+8613800138000",
	 * loses "+86" and returns "13800138000". "010-12345678" becomes "01012345678" and returns
	 * null.
	 */
	public static String getCleanNumber(String mobile) {
		if (mobile == null) return null;
		String cleanNumber = mobile.replace(" ", "").replace("-", "");
		if (cleanNumber.startsWith("86")) cleanNumber = cleanNumber.substring(2);
		if (cleanNumber.startsWith("+86")) cleanNumber = cleanNumber.substring(3);
		if (cleanNumber.startsWith("086")) cleanNumber = cleanNumber.substring(3);
		if (cleanNumber.startsWith("0086")) cleanNumber = cleanNumber.substring(4);
		if (!cleanNumber.startsWith("1")) return null;
		if (cleanNumber.length() != 11) return null;
		return cleanNumber;
	}
	public static class CompratorForContact implements Comparator<Contact> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		@Override
		public int compare(Contact f1, Contact f2) {
	    	long result = 0;
	    	// Contacts whose first letters differ are ordered by those letters alone. Full names
	    	// are compared only when the letters match case-insensitively.
	    	if (f1.firstLetter.equalsIgnoreCase(f2.firstLetter)) {
	    		result = mCollator.compare(f1.name, f2.name);
	    	} else {
	    		result = mCollator.compare(f1.firstLetter, f2.firstLetter);
	    	}
			// Collapses the collator result to -1, 0 or 1.
			if(result > 0) return 1;
			if(result == 0) return 0;
			return -1;
		}
		@Override
		public boolean equals(Object o) {
			return true;
		}	
	}
}
