package edu.berkeley.icsi.haystack.activities;

/**
 * Only domainName is kept. The other constructor arguments are not stored.
 */
public class DomainInfo {

    String domainName = "";
    Boolean blocked = false;

    public DomainInfo(String domainName, String appPackageName, String domainCategory, boolean allBlocked) {
        this.domainName = domainName;
    }

    public class DomainBlockingStatus {}

    public boolean allBlocked() {
        return true;
    }

    public String getDomainName() { return this.domainName; }

}
