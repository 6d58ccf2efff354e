/*
 * Holds the custom push permission name as a compile-time string constant.
 */
package com.torrodex.treehole;

public final class Manifest {

    public static final class permission {
        public static final String XGPUSH_RECEIVE = "com.torrodex.treehole.permission.XGPUSH_RECEIVE";
    }
}
