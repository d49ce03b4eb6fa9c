/*
 * Accumulates volume, connection count, distinct destination IPs and latest timestamp for one
 * protocol. The constructor counts the first connection, and each updateEntry call adds one more
 * connection along with its volume.
 */
package edu.berkeley.icsi.haystack.database.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Stores basic high-level statistics (volume, connections, destination IPs, last seen)
 * for a single protocol
 * 
 *
 */

public class ProtocolStats implements Serializable{

	private long volume = 0;
	
	
	private HashSet<String> destinationIPs = new HashSet<String>();
	private long lastSeen=-1;
	private long connections=0;
	private String protocol = "";
	
	public ProtocolStats (String protocolLabel, long volume, long lastSeen, String ip) {
		
		this.protocol=protocolLabel;
		this.destinationIPs.add(ip);
		this.volume=volume;
		this.connections=1;
		this.lastSeen=lastSeen;
	}
	
	
	public long getConnections() {
		return connections;
	}
	
	/**
	 * Builds a new list on each call, so callers can change it without touching the stored set.
	 */
	public ArrayList<String> getIPList(){
		return new ArrayList<String>(this.destinationIPs);
	}
	
	public long getLastSeen() {
		return lastSeen;
	}

	
	public String getProtocolLabel(){
		return this.protocol;
	}
	
	public long getTotalVolume(){
		return volume;
	}
	
	public long getUniqueIPs(){
		return destinationIPs.size();
	}
	
	

	public void updateEntry(String ip, long volume, long lastSeen) {
		this.connections++;
		this.volume+=volume;
		this.destinationIPs.add(ip);
		// Keeps the latest time even when updates arrive out of order; e.g. lastSeen 500 followed
		// by an update at 300 stays 500.
		if (lastSeen > this.lastSeen){
			this.lastSeen= lastSeen;
		}
		
	}
	

	
	
}
