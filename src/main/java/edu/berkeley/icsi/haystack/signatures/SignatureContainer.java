package edu.berkeley.icsi.haystack.signatures;

public interface SignatureContainer {

	/**
	 * Reads values from the container's source. Most implementations never clear the map first,
	 * so repeated calls add to earlier entries; KeywordsContainer replaces its entries on each call.
	 */
	public void load();
	/**
	 * Some sign sources may not be known in advance. 
	 * In such cases calling load() does not do anything, rather the value to be updated is passed in updateValue.
	 * @param value The information to be updated.
	 */
	public void updateValue(String value, String value_type);
	
	/**
	 * 
	 * @param value value to be checked
	 * @return returns the source that generated this sig.
	 */
	public String getPrivacyLeakType(String value);

	/**
	 * Returns the signature of this container (as a string array).
	 * Used by the detectors to do signature matching.
	 * @return container signature. 
	 */
	public String[] getSignature();

	/**
	 *  Returns true if the container was dynamically updated since the last time getSignature was called.
	 * @return true if the container was updated since the last call to getSignature.
	 */
	public boolean updated();
}
