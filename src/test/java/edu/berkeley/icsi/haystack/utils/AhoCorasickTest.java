/*
 * Builds an Aho-Corasick automaton from a pattern list and checks which patterns a search reports;
 * each test calls createTrie and then getFailure before it searches.
 */
package edu.berkeley.icsi.haystack.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AhoCorasickTest {

    private static List<String> find(AhoCorasick ac, String text) {
        List<String> out = new ArrayList<>();
        for (String s : ac.search(text, false)) {
            out.add(s);
        }
        return out;
    }

    @Test
    public void findsOverlappingAndNestedPatternsIgnoringCase() {
        AhoCorasick ac = new AhoCorasick(false, "SYS");
        ac.createTrie(new String[]{"he", "she", "hers", "His", "Alice@Example.com"});
        ac.getFailure();
        // In "ushers", she and he both end at index 3 and hers ends at index 5, so the matches are
        // expected in the order in which they end.
        assertEquals(Arrays.asList("she", "he", "hers"), find(ac, "ushers"));
        // Matching ignores case, but the pattern comes back as it was given, so "this" yields His.
        assertEquals(Arrays.asList("His"), find(ac, "this"));
        assertEquals(Arrays.asList("Alice@Example.com"), find(ac, "to=alice@example.com&x=1"));
        assertEquals(new ArrayList<String>(), find(ac, "xyz"));
    }

    @Test
    public void createTrieReplacesThePatterns() {
        AhoCorasick ac = new AhoCorasick(false, "SYS");
        ac.createTrie(new String[]{"imei123456"});
        ac.getFailure();
        ac.createTrie(new String[]{"keyword99"});
        ac.getFailure();
        // Only the second set is found: imei123456 is in the text but is no longer a pattern.
        assertEquals(Arrays.asList("keyword99"), find(ac, "imei123456 keyword99"));
    }
}
