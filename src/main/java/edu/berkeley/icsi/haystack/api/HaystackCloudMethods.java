package edu.berkeley.icsi.haystack.api;

/**
 * 
 * Methods supported by the cloud to Haystack
 *
 */
public class HaystackCloudMethods {

	/** Gathers and stores session metadata **/
	public final static int GET_SESSION_METADATA = 1;
	
	/** Returns the public ip address **/
	public final static int GET_PUBLIC_IP = 2;
}
