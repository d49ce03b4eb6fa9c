/*
 * Merges three sources into one map from value to type tag: account names, contact phone numbers
 * and emails, and the bodies and addresses of the newest inbox SMS messages. load reads them in
 * that order, and each step only adds or overwrites keys. getSignature hands the keys to detectors
 * and clears the flag that load sets. updateValue and updateValues do nothing.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

public class DynamicObjectsContainer implements SignatureContainer {
	public static final String PHONE_LOG = "Phone Calls";
	public static final String CONTACTS_PH = "Contact Phone";
	public static final String CONTACTS_EM = "Contact Email";
	public static final String SMS_BODY = "SMS Body";
	public static final String SMS_SUBJECT = "SMS Subject";
	public static final String SMS_PERSON = "SMS Person";
	public static final String SMS_ADDRESS = "SMS Address";

	public static final String ACCOUNTS = "User Account";
	static String logTag = "HS.Sign.AccountContacts";
	private boolean updated_records;
	private Context context = null;

	public DynamicObjectsContainer(Context context) {
		Log.i(logTag, "Creating container");
		this.context = context;
	}

	private final static boolean DEBUG = false;

	HashMap<String, String> valueTypes = new HashMap<String, String>();

	@Override
	public String getPrivacyLeakType(String possible_pii_leak) {
		return valueTypes.get(possible_pii_leak);
	}

	@Override
	public void load() {
		Log.i(logTag, "Loading container");
		Account[] accounts = AccountManager.get(context).getAccounts();
		for(int i = 0; i < accounts.length; i++){
			Account a = accounts[i]; 
			// Account tags join "User Account" and the account type with "|", the same form that
			// ACCOUNTS gives.
			if (StringUtils.validatePIILeakValue(a.name.trim())) {
				valueTypes.put(a.name.trim(), "User Account" + "|" + a.type);
			}
		}
		updated_records = true;
		
		// Each contact loop reads at most 500 rows, so 800 phone numbers give 500 entries.
		final int max_limit = 500;
		ContentResolver cr = context.getContentResolver();
		String number = null;
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		if (phones.getCount() > 0) {
			int limit = 0;
			while (phones.moveToNext() && limit < max_limit) {
				limit++;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				else
					number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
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

		String[] projection = { "body", "address" };
		// Appending "limit 25" to the sort order asks for only the 25 newest inbox messages. The
		// projection fixes column 0 as body and column 1 as address.
		Cursor smscursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"), projection, null, null, "date desc limit 25");
		if (smscursor != null) {
			if (smscursor.moveToFirst()) {
				do {
					String body = smscursor.getString(0);
					// A body is kept only if it passes validation, is not numeric and is over 20
					// characters once trimmed. For example, the 12-character "Meet at noon" is
					// skipped.
					if (StringUtils.validatePIILeakValue(body) && !StringUtils.isNumeric(body) && body.trim().length() > 20) {
						valueTypes.put(body.trim(), SMS_BODY);
					}
					String address = smscursor.getString(1);
					// An address needs more than six characters after trimming, so a 5-character
					// short code is skipped and a 10-digit number is kept.
					if (StringUtils.validatePIILeakValue(address) && address.trim().length() > 6) {
						valueTypes.put(address.trim(), SMS_ADDRESS);
					}

				} while (smscursor.moveToNext());
			}
			smscursor.close();
		} else {
			// A null cursor is only logged, and the updated flag is still set below.
			Log.i(logTag, "No messages to read. Moving on :) ");
		}
		updated_records = true;

	}

	@Override
	public String[] getSignature() {
		updated_records = false;
		return valueTypes.keySet().toArray(new String[valueTypes.keySet().size()]);
	}

	@Override
	public boolean updated() {
		return updated_records;
	}

	@Override
	public void updateValue(String value, String value_type) {
		return;
		
	}

	public void updateValues(String value, List<String> value_arr) {
		return;
		
	}
}
