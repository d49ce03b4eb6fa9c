/*
 * Loads the user's custom keyword list, stored serialized in shared preferences, into a map from
 * lower-cased keyword to "Keyword:" plus the keyword's stored type. Unlike the other loaders, load
 * clears the map first, so the signature always matches the stored list. getSignature clears the
 * updated flag that load sets; updateValue and updateValues do nothing.
 */
package edu.berkeley.icsi.haystack.signatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.utils.ObjectSerializer;
import edu.berkeley.icsi.haystack.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class KeywordsContainer implements SignatureContainer {
	
	private static final boolean DEBUG = false;
	
	private Context context = null;
	static String logTag = "Haystack.Signatures.Keywords";
	public KeywordsContainer(Context context) {
		this.context = context;
		
	}
	private boolean updated_records;
	private static final String PII_TYPE = "Keyword";
	HashMap<String, String> valueTypes = new HashMap<String, String>();
	
	@Override
	public String getPrivacyLeakType(String possible_pii_leak) {
		return valueTypes.get(possible_pii_leak);
	}

	@Override
	public String[] getSignature() {
		updated_records = false;
		return valueTypes.keySet().toArray(new String[valueTypes.keySet().size()]);
	}

	@Override
	public void load() {
		Log.i(logTag, "Loading container");
		HashMap<String,String> keywordsHashMap = new HashMap<String, String>();
		SharedPreferences settings = context.getSharedPreferences(Constants.SHARED_PREF_KEYWORDS, Context.MODE_PRIVATE);
		try {
		    // When no list is stored, the default is a serialized empty map, so there are no
		    // keywords. If deserializing fails, the empty map created above is kept and the reload
		    // ends with an empty signature.
		    keywordsHashMap = (HashMap<String, String>) ObjectSerializer.deserialize(settings.getString(Constants.CUSTOM_KEYWORD_LIST, ObjectSerializer.serialize(new HashMap<String, String>())));
		}catch (Exception e) {
			Log.i(logTag, "Error retrieving shared prefs: " + e.getMessage() , e);
			e.printStackTrace();
		}
		
		// A reload holds exactly the stored keywords: one removed since is no longer watched.
		valueTypes.clear();
		Iterator<String> iterator = keywordsHashMap.keySet().iterator();  
		while (iterator.hasNext()) {  
		   String key = iterator.next().toString();  
           String keytype = keywordsHashMap.get(key);
           if (StringUtils.validatePIILeakValue(key.trim())) {
       			// The key is checked in trimmed form but stored lower-cased and untrimmed. For
       			// example, a stored "Secret" of type "Name" becomes "secret" mapped to
       			// "Keyword:Name", so lookups must use the lower-cased form.
       			valueTypes.put(key.toLowerCase(), PII_TYPE + ":" + keytype);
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
