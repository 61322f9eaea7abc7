package com.obsanix.squared.connected.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by the value they hold under one key, such as the "label" of a menu row.
 */
public class MapComparator implements Comparator<Map<String, String>> {
    private final String key;

    public MapComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, String> first, Map<String, String> second) {
        return first.get(key).compareTo(second.get(key));
    }
}
