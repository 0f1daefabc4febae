/*
 * Stand-in for Play services' base API client (R8 name a_2): e disconnects it, keeping the reason.
 */
package com.google.android.gms.common.internal;

public class a_2 {

    public boolean connected = true;
    public String disconnectReason;

    public void e(String reason) {
        connected = false;
        disconnectReason = reason;
    }

}
