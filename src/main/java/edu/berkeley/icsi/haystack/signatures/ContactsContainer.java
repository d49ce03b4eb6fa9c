/*
 * Reads contact phone numbers and email addresses through the ContentResolver into a map from
 * value to CONTACTS_PH or CONTACTS_EM, taking up to 500 rows of each kind per load. getSignature
 * drops short keys before handing the rest to detectors, and getPrivacyLeakType maps a matched
 * value back to its kind. load sets the updated flag and getSignature clears it; updateValue and
 * updateValues do nothing.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactsContainer implements SignatureContainer {

	private Context context = null;
	static String logTag = "HS.Sign.Contacts";
	public static final String CONTACTS_PH = "Contact Phone";
	public static final String CONTACTS_EM = "Contact Email";
	public static final String PHONE_LOG = "Phone Calls";
	private final static boolean DEBUG = false;

	public ContactsContainer(Context context) {
		this.context = context;
	}

	public boolean updated() {
		return updated_records;
	}

	private boolean updated_records;

	HashMap<String, String> valueTypes = new HashMap<String, String>();

	public String getPrivacyLeakType(String value) {
		return valueTypes.get(value);
	}

	@Override
	public String[] getSignature() {
		updated_records = false;
		try {
			// cleanup
			Iterator<String> it = valueTypes.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				// Keys under six characters are removed from the map itself, not just from the
				// returned array. For example, a 5-digit number "12345" stays gone until load adds
				// it again.
				if (key.length() < 6) {
					it.remove();
				}
			}
		} catch (Exception e) {
			// On any exception the loop stops and the keys still in the map are returned,
			// including short ones it had not reached yet.
			Log.i(logTag, "Exception. Likely java.util.ConcurrentModificationException");
		}
		return valueTypes.keySet().toArray(new String[valueTypes.keySet().size()]);
	}

	@Override
	public void load() {
		Log.i(logTag, "Loading container");
		final int max_limit = 500;
		ContentResolver cr = context.getContentResolver();
		String number = null;
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		if (phones.getCount() > 0) {
			int limit = 0;
			// moveToNext is tested before the counter, so a table of 800 numbers yields 500 reads.
			// With fewer rows, the loop ends when the cursor runs out.
			while (phones.moveToNext() && limit < max_limit) {
				limit++;
				// Below API 16 the raw NUMBER column is read, from API 16 on NORMALIZED_NUMBER.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				else
					number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
				// The check runs on the untrimmed number, while the map key is the trimmed one.
				if (StringUtils.validatePIILeakValue(number)) {
					valueTypes.put(number.trim(), CONTACTS_PH);
				}

			}
		}
		phones.close();
		Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
		if (emails.getCount() > 0) {
			int limit = 0;
			while (emails.moveToNext() && limit < max_limit) {
				limit++;
				String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (StringUtils.validatePIILeakValue(email)) {
					valueTypes.put(email.trim(), CONTACTS_EM);
				}

			}
		}
		emails.close();
		updated_records = true;
	}

	public void updateValue(String value, String signatureElement) {
		return;

	}

	public void updateValues(String value, List<String> value_arr) {
		return;
		
	}

}
