/*
 * Shared helpers used across the screens. getPrefs gives the default SharedPreferences that hold
 * credentials, login method and settings. getOauthServiceInstance builds a new Google OAuth 2.0
 * service on each call, and getAuthorizationURL gives that service's sign-in page URL.
 * getRelativeTime formats a countdown, and logOut clears the stored credentials and restarts at
 * the sign-in screen.
 */
package com.ralravia.pokefindr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.ralravia.pokefindr.LoginActivity;

import java.util.Locale;

/**
 * UTILS
 * Preferences, Google OAuth 2.0 service, countdown text and log out
 */
public class Utils {

    private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    // Google's out-of-band redirect: the approval page title carries "Success code=..&state=.."
    private static final String GOOGLE_CALLBACK = "urn:ietf:wg:oauth:2.0:oob";
    // Java system property that points the token exchange at another endpoint (the sign-in stand-in)
    public static final String TOKEN_ENDPOINT_PROPERTY = "pokefindr.token_endpoint";

    /**
     * The app's default preferences, the same ones SettingsActivity writes
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The state given here is echoed back on the approval page, so the caller can match it against
     * the one it sent. The anonymous GoogleApi20 subclass changes only where the token exchange
     * goes.
     */
    public static OAuth20Service getOauthServiceInstance(String state) {
        return new ServiceBuilder()
                .apiKey(GOOGLE_CLIENT_ID)
                .apiSecret(GOOGLE_CLIENT_SECRET)
                .callback(GOOGLE_CALLBACK)
                .scope("openid email")
                .state(state)
                .build(new GoogleApi20() {
                    @Override
                    public String getAccessTokenEndpoint() {
                        // Read each time the endpoint is asked for, so setting the property before
                        // the exchange is enough. When it is unset, GoogleApi20's own endpoint is
                        // used.
                        return System.getProperty(TOKEN_ENDPOINT_PROPERTY, super.getAccessTokenEndpoint());
                    }
                });
    }

    public static String getAuthorizationURL(String state) {
        // The URL carries the state and the out-of-band redirect as query parameters, as
        // LoginActivityTest checks.
        return getOauthServiceInstance(state).getAuthorizationUrl();
    }

    /**
     * Time left from now until expirationTime (ms since the epoch) as minutes and seconds, e.g. "4:05"
     */
    public static String getRelativeTime(long expirationTime) {
        // A past expiry is clamped to zero before the division. For example, 245500 ms left gives
        // 245 s (the leftover 500 ms is dropped by integer division), and 5000 ms past gives 0.
        long seconds = Math.max(0, expirationTime - System.currentTimeMillis()) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale. Minutes are not capped, so 3700
        // s gives 61:40.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Removes the stored credentials and opens the sign-in screen on a new, cleared task
     */
    public static void logOut(Context context) {
        // commit writes synchronously, so the credentials are gone before LoginActivity starts and
        // reads them. The login_method key is left in place.
        getPrefs(context).edit()
                .remove("refresh_token")
                .remove("ptc_user")
                .remove("ptc_pass")
                .commit();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes the
        // screens below it so Back cannot return to a signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
