/*
 * Turns an IP protocol number and a port into display labels for an application protocol. jpcap's
 * port tables do the lookup, and the second helper joins the two names into one key.
 */
package edu.berkeley.icsi.haystack.utils;

import net.sourceforge.jpcap.util.TCPProtocolPorts;
import net.sourceforge.jpcap.util.UDPProtocolPorts;

/**
 * Utility functions related to protocols
 *
 */
public class ProtocolUtils {
	
	//get the application layer protocol name
	public static String getAppLayerProtoName(int proto, int tuplePort){
		String appProtoName = "Other";
		// Protocol numbers other than 6 and 17 keep "Other".
		if(proto == 6){ // TCP
			appProtoName = TCPProtocolPorts.getProtocolName(tuplePort);
		}else if(proto == 17){ // UDP
			appProtoName = UDPProtocolPorts.getProtocolName(tuplePort);
		}
		return appProtoName;
	}
	
	public static String getProtoKey(String appLayerName, String protoName){
		String keyStr = protoName;
		// Example: getProtoKey("TCP", "HTTP") gives "HTTP (TCP)". Any protoName containing "Other"
		// is returned unchanged.
		if(!protoName.contains("Other"))
			keyStr = protoName + " ("+appLayerName+")";
		return keyStr;
	}
}
