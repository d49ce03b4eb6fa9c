/*
 * Reads the body and address of the 25 newest inbox SMS messages into a map from value to SMS_BODY
 * or SMS_ADDRESS. Detectors fetch the keys via getSignature and resolve a match via
 * getPrivacyLeakType. Entries build up across loads, and getSignature clears the flag that load
 * sets.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;

public class SMSContainer implements SignatureContainer {

	
	public static final String SMS_BODY = "SMS Body";
	public static final String SMS_SUBJECT = "SMS Subject";
	public static final String SMS_PERSON = "SMS Person";
	public static final String SMS_ADDRESS = "SMS Address";
	static String logTag = "Haystack.Signatures.SMS";
	
	private Context context = null;
	public SMSContainer(Context context) {
		this.context = context;
	}
	
	private final static boolean DEBUG = false;

	private boolean updated_records;

	HashMap<String, String> valueTypes = new HashMap<String, String>();
	
	@Override
	public String getPrivacyLeakType(String value) {
		return valueTypes.get(value);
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
	@Override
	public void load() {
		String[] projection=new String[]{"body","address"};
		// The projection fixes column 0 as body and column 1 as address. The "limit 25" is
		// appended to the sort order.
		Cursor smscursor=context.getContentResolver().query(Uri.parse("content://sms/inbox"), projection,null,null,"date desc limit 25");
		
		if (smscursor!=null) {
			if (smscursor.moveToFirst()) {
				do {
					String body=smscursor.getString(0);
					// A body must pass validation, not be numeric and be over 20 characters
					// trimmed. So "Your code is 1234" (17 characters) is skipped, while an address
					// needs more than six characters.
					if(StringUtils.validatePIILeakValue(body) && !StringUtils.isNumeric(body) && body.trim().length() > 20)
						valueTypes.put(body.trim(), SMS_BODY);
					String address=smscursor.getString(1);
					if(StringUtils.validatePIILeakValue(address) &&  address.trim().length() > 6)
						valueTypes.put(address.trim(), SMS_ADDRESS);
					
				} while(smscursor.moveToNext());
			}
			smscursor.close();
		}else{
			Log.i(logTag, "No messages to read. Moving on :) ");
		}
		// The flag is set even when the cursor was null and nothing was read.
		updated_records = true;		

	}

}
