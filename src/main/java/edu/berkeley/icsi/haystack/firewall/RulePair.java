/*
 * Holds a domain name together with an app name and a package name, set once by the constructor
 * and read only through getters.
 */
package edu.berkeley.icsi.haystack.firewall;

public class RulePair {
   
   	private String domainName = null;
	private String appName = null;
	private String packageName = null;
	
	public RulePair(String domainName, String appName, String packageName) {
		super();
		this.appName = appName;
		this.domainName = domainName;
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getPackageName() {
		return packageName;
	}
}
