package torsalor.up.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowContentResolver;

import torsalor.noza.Host;
import torsalor.noza.HostRunner;
import torsalor.noza.Noza;
import torsalor.up.sns.ContactList;

/**
 * The phone's contacts with their PinYin initials. No screen of the current edition opens ContactList, so the test opens it
 * on the board; the device's contacts come from a provider registered with Robolectric's content resolver.
 */
@RunWith(HostRunner.class)
public class ContactsTest {

	/** The device's contacts store: phone rows as the system provider gives them, in its (name) order. */
	public static class Phones extends ContentProvider {
		static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			final MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[] {"  ", "13700000000", PHONE});
			rows.addRow(new Object[] {"Bob", "13800138000", PHONE});
			rows.addRow(new Object[] {"Carl", "555-1234", PHONE});
			rows.addRow(new Object[] {"anna", "+86 139-0000-1111", PHONE});
			rows.addRow(new Object[] {"\u5f20\u4f1f", "0086 13800138000", PHONE});
			rows.addRow(new Object[] {"\u674e\u5a1c", "15000002222", PHONE});
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsAreListedOncePerMobileNumberByInitial() throws Exception {
		final Noza noza = UtilSteps.registered(null);
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Phones());
		final ContactList list = new ContactList(UtilSteps.layout(noza));
		assertTrue(Host.waitFor(() -> Host.texts(list.getWindow().getDecorView()).contains("15000002222"), 5000));
		final List<String> shown = Host.texts(list.getWindow().getDecorView());
		// blank names, non-mobile numbers and a number already listed are left out; A, B, L, then Z (Zhang)
		assertEquals(shown.toString(), List.of("anna", "13900001111", "Bob", "13800138000", "\u674e\u5a1c", "15000002222"),
				shown.subList(shown.indexOf("anna"), shown.indexOf("15000002222") + 1));
		assertTrue(shown.toString(), !shown.contains("Carl") && !shown.contains("\u5f20\u4f1f"));
	}
}
