/*
 * Kinds of mail source; every origin except PLAYER counts as admin-like.
 */
package com.telvetor.mguidiscbridge.notification;

public enum BridgeMailOrigin {
    PLAYER,
    ADMIN,
    API,
    SYSTEM;

    public boolean isAdminLike() {
        return this == ADMIN || this == API || this == SYSTEM;
    }
}
