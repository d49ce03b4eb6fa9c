/*
 * A container with no data: load does nothing, getSignature and getPrivacyLeakType return null,
 * updated is always false, and both update methods ignore their input.
 */
package edu.berkeley.icsi.haystack.signatures;

import java.util.List;

public class LocationContainer implements SignatureContainer {

	public LocationContainer() {

	}
	@Override
	public String getPrivacyLeakType(String possible_pii_leak) {
		return null;
	}

	@Override
	public void load() {

	}

	@Override
	public String[] getSignature() {
		return null;
	}

	@Override
	public boolean updated() {
		return false;
	}
	@Override
	public void updateValue(String value, String value_type) {
		return;
		
	}

	public void updateValues(String value, List<String> value_arr) {
		return;
		
	}

}
