/*
 * Immutable set of volume figures with percentage getters, each share computed against the total
 * given to the constructor.
 */
package edu.berkeley.icsi.haystack.database.containers;

import java.io.Serializable;

public class TrafficVolumeBreakdown implements Serializable{
	
	
	private long total=0, cellular=0,wifi=0,  adsVolume=0;
	
	
	public TrafficVolumeBreakdown (long total, long cellular, long wifi, long adsVolume) {
		this.total=total;
		this.cellular=cellular;
		this.wifi=wifi;
		this.adsVolume=adsVolume;
	}
	
	
	public float get3GPPVolumeRatio() {
		// Divides in double before casting; e.g. 300 cellular of 1200 gives 25.0. A zero total
		// gives NaN or Infinity, and the other ratios behave the same way.
		return (float)(cellular*100.0/total);
	}
	
	
	public float getAdAndAnalyticsVolumeRatio() {
		return (float) (adsVolume*100.0/total);
	}
	
	
	
	public long getCellularVolume() {
		return cellular;
	}
	
	
	public long getTotalVolume() {
		return total;
	}
	
	
	public long getWiFiVolume() {
		return wifi;
	}
	
	
	public float getWiFiVolumeRatio() {
		return (float)(wifi*100.0/total);
	}

}
