/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order.
 */
public class LinkedQueueMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
