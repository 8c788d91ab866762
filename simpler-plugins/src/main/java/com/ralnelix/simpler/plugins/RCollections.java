package com.ralnelix.simpler.plugins;

import java.util.List;
import java.util.Map;

/**
 * Unchecked casts only. Nothing is copied or checked, so a wrong element type fails later, where
 * an element is used.
 */
public class RCollections {

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object object) {
        return (List<T>) object;
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> toMap(Object object) {
        return (Map<String, T>) object;
    }
}
