/*
 * Holds one passive DNS answer: the queried name, record type, CNAME and TTL. An expiration time
 * is derived at creation so callers can tell when the record lapses.
 */
package edu.berkeley.icsi.haystack.database.containers;

import java.io.Serializable;

public class PassiveDNSTrafficEntry implements Serializable {
	
	private String fqdn= null;
	private long TTL=-1l;
	private long expiration_ts=-1l;
	private long timestamp=-1L;
	private String rrtype="";
	private String cname="";

	
	public PassiveDNSTrafficEntry(String fqdn, long timestamp, long TTL, String rrtype, String cname){
		
		this.fqdn = fqdn;
		this.TTL=TTL;
		this.timestamp = timestamp;
		// Timestamp is in milliseconds, as compared against System.currentTimeMillis, and TTL in
		// seconds with 10 added; e.g. timestamp 1000 and TTL 60 give 1000 + 70000 = 71000.
		this.expiration_ts = timestamp + (TTL + 10)*1000;
		this.rrtype=rrtype;
		this.cname=cname;

	}
	
	/**
	 * E.g. an expiration time of 71000 reports expired only once the clock passes 81000.
	 */
	public boolean expired(){
		//we give extra ten seconds past the expiration time
		
		return (System.currentTimeMillis() > (this.expiration_ts+10*1000));
	}
	
	
	public String getCName (){
		return cname;
	}
	
	public long getCreationTime (){
		return this.timestamp;
	}
	
	public long getExpirationTime(){
		return this.expiration_ts;
	}
	
	public String getFQDN(){
		return this.fqdn;
	}
	
	public long getTTL(){
		return this.TTL;
	}
	
	
}
