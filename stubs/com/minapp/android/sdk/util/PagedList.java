// Replacement of the BaaS SDK, written for this app: one page of query results.
package com.minapp.android.sdk.util;

import java.util.List;

public class PagedList<T> {

    private final List<T> objects;

    public PagedList(List<T> objects) {
        this.objects = objects;
    }

    public List<T> getObjects() {
        return objects;
    }
}
