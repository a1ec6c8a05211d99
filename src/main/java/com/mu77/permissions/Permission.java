package com.mu77.permissions;

import android.Manifest;

/**
 * Permission groups that are asked for together.
 */
public final class Permission {

    public static final class Group {
        /** 存储 */
        public static final String[] STORAGE = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }
}
