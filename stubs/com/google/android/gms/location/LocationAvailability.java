/*
 * Stand-in for Play services' LocationAvailability: d is its status code, 1000 and above meaning
 * that no fix is available.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    public final int d;

    public LocationAvailability(int status) {
        this.d = status;
    }

}
