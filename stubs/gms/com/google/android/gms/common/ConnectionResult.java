/*
 * Stand-in for Google Play services' ConnectionResult (play-services is not served by any registry
 * here, and Play services is a host program on the device): the result code for "available".
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
