/*
 * Creates an empty ArrayList whose element type is inferred from the call site.
 */
package com.apps.applockIND.pattern;

import java.util.ArrayList;

public class ListFactory {
    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
