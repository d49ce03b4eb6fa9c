package edu.berkeley.icsi.haystack.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtil {

    /**
     * Returns the entries ordered by value, largest first, in a LinkedHashMap (a HashMap whose
     * iteration keeps that order).
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        LinkedHashMap<K, V> sorted = new LinkedHashMap<>();
        for (Map.Entry<K, V> e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }
}
