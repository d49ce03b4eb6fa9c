package edu.berkeley.icsi.haystack.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Multi-pattern matcher: createTrie loads the patterns, getFailure links the trie, and search
 * returns every stored pattern found in a text in one pass. Unless it is case sensitive, patterns
 * and text are compared in lower case; the patterns are returned as they were stored.
 */
public class AhoCorasick {

    private static class Node {
        final Map<Character, Node> next = new HashMap<>();
        Node failure;
        final List<String> outputs = new ArrayList<>();
    }

    private final boolean caseSensitive;
    private Node root = new Node();

    public AhoCorasick(boolean caseSensitive, String name) {
        this.caseSensitive = caseSensitive;
    }

    /** Replaces the trie with one holding the given patterns; empty and null ones are skipped. */
    public void createTrie(String[] patterns) {
        Node newRoot = new Node();
        for (String pattern : patterns) {
            if (pattern == null || pattern.isEmpty()) {
                continue;
            }
            String key = caseSensitive ? pattern : pattern.toLowerCase();
            Node node = newRoot;
            for (int i = 0; i < key.length(); i++) {
                Node child = node.next.get(key.charAt(i));
                if (child == null) {
                    child = new Node();
                    node.next.put(key.charAt(i), child);
                }
                node = child;
            }
            node.outputs.add(pattern);
        }
        root = newRoot;
    }

    /** Computes the failure links, breadth first, and merges the outputs along them. */
    public void getFailure() {
        Queue<Node> queue = new ArrayDeque<>();
        root.failure = root;
        for (Node child : root.next.values()) {
            child.failure = root;
            queue.add(child);
        }
        while (!queue.isEmpty()) {
            Node node = queue.remove();
            for (Map.Entry<Character, Node> e : node.next.entrySet()) {
                Node child = e.getValue();
                Node f = node.failure;
                while (f != root && !f.next.containsKey(e.getKey())) {
                    f = f.failure;
                }
                Node target = f.next.get(e.getKey());
                child.failure = (target != null && target != child) ? target : root;
                child.outputs.addAll(child.failure.outputs);
                queue.add(child);
            }
        }
    }

    /**
     * The stored patterns that occur in text, each once, in the order their ends are reached.
     * With firstOnly the search stops at the first match.
     */
    public Iterable<String> search(String text, boolean firstOnly) {
        Set<String> found = new LinkedHashSet<>();
        if (text == null) {
            return found;
        }
        String input = caseSensitive ? text : text.toLowerCase();
        Node node = root;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            while (node != root && !node.next.containsKey(c)) {
                node = node.failure;
            }
            Node next = node.next.get(c);
            node = next == null ? root : next;
            if (!node.outputs.isEmpty()) {
                found.addAll(node.outputs);
                if (firstOnly) {
                    break;
                }
            }
        }
        return found;
    }
}
