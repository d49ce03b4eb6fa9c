package edu.berkeley.icsi.haystack.utils;

import com.google.common.net.InternetDomainName;

public class DomainManipulation {

    public static String getTopPrivateDomain(String fullName) {

        // Removes all whitespace and lowercases before parsing. Guava's from() throws on names it
        // cannot parse, and topPrivateDomain() throws when there is no public suffix.
        fullName = fullName.replaceAll("\\s+", "").trim().toLowerCase();
        InternetDomainName idn = InternetDomainName.from(fullName);
        String topPD = idn.topPrivateDomain().toString();
        // If the top private domain still carries a www part, fall back to the
        // normalized full name with its first four characters dropped.
        if (topPD.startsWith("www") || topPD.contains("www.")) {
            fullName = fullName.replaceAll("\\s+", "").trim().toLowerCase().substring(4);
            return fullName;
        }
        return topPD;
    }
}
