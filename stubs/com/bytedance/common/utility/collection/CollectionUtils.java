package com.bytedance.common.utility.collection;

import java.util.Collection;

/**
 * Stand-in for the network utility library's collection helpers.
 */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
