package edu.berkeley.icsi.haystack.database;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages whose records are never exported or listed as leaks: the monitor's own traffic.
 */
public class DNTPackages {

    public static final Set<String> DNTPackages = Collections.unmodifiableSet(new HashSet<>(
            Collections.singletonList("edu.berkeley.icsi.haystack")));
}
