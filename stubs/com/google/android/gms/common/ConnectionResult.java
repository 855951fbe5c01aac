// Stand-in for Google Play services (not served here): the result of a failed connection.
package com.google.android.gms.common;

/**
 * ConnectionResult carries nothing in this stub, unlike Play services, where it holds an error
 * code and a possible resolution.
 */
public class ConnectionResult {
}
