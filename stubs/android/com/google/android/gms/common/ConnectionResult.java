// Stand-in for Google Play services' result codes (the Play services app is a host program this
// machine lacks).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
