package edu.berkeley.icsi.haystack.database;

import edu.berkeley.icsi.haystack.procmonitor.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages whose records are never exported or listed as leaks: the monitor's own traffic.
 */
public class DNTPackages {

    public static final Set<String> DNTPackages = Collections.unmodifiableSet(new HashSet<>(
            Collections.singletonList(Constants.HAYSTACK_PACKAGE)));
}
