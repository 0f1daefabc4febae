/*
 * Stand-in for Play services' LocationResult: a holds the fixes, oldest first.
 */
package com.google.android.gms.location;

import java.util.List;

public final class LocationResult {

    public final List a;

    public LocationResult(List locations) {
        this.a = locations;
    }

}
