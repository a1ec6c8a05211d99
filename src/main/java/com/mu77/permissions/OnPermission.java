package com.mu77.permissions;

import java.util.List;

/**
 * The answer to a permission request, given once.
 */
public interface OnPermission {

    /**
     * Some or all were granted; isAll is true when every one asked for was.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * None was granted; quick is true when the system will no longer ask for some of them.
     */
    void noPermission(List<String> denied, boolean quick);
}
