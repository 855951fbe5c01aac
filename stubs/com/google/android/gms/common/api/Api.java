// Stand-in for Google Play services (not served here): an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * This Api holds nothing, unlike Play services' generic Api, which carries its options and client
 * builder.
 */
public class Api {
}
