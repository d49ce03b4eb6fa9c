/*
 * Collects the names of the device's accounts into a map from trimmed name to a type tag.
 * Detectors fetch the keys through getSignature and map a match back through getPrivacyLeakType.
 * load sets the updated flag and getSignature clears it.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;
import java.util.List;

public class AccountsContainer implements SignatureContainer {
	
	public static final String ACCOUNTS = "User Account";
	private static final boolean DEBUG = false;
	
	private Context context = null;
	static String logTag = "Haystack.Signatures.Accounts";
	public AccountsContainer(Context context) {
		Log.i(logTag, "Creating container");
		this.context = context;
		
	}
	private boolean updated_records;
	
	HashMap<String, String> valueTypes = new HashMap<String, String>();
	
	@Override
	public String getPrivacyLeakType(String possible_pii_leak) {
		return valueTypes.get(possible_pii_leak);
	}

	@Override
	public String[] getSignature() {
		// Clearing the flag here means updated() reports true only until the first signature fetch
		// after a load.
		updated_records = false;
		return valueTypes.keySet().toArray(new String[valueTypes.keySet().size()]);
	}

	@Override
	public void load() {
		Log.i(logTag, "Loading container");
		Account[] accounts = AccountManager.get(context).getAccounts();
		for(int i = 0; i < accounts.length; i++){
			Account a = accounts[i]; 
			// Each stored tag joins ACCOUNTS and the account type with "|". A repeated name
			// overwrites its earlier tag, and no entry is ever removed on reload.
			if (StringUtils.validatePIILeakValue(a.name.trim())) {
				valueTypes.put(a.name.trim(), ACCOUNTS + "|" + a.type);
			}
		}
		updated_records = true;
		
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
