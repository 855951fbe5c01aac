/*
 * Robolectric tests of the Google sign-in page. Each test opens WebViewActivity on the
 * authorization URL with state "secret42". pageFinished then hands the screen's WebViewClient a
 * page whose title carries the approval result. The token exchange is pointed at SignInServer
 * through the system property that Utils reads, so an approved code stores a refresh token and
 * opens the map.
 */
package com.ralravia.pokefindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.ralravia.pokefindr.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The URL passed with every finished page; only the title varies between calls.
     */
    private static final String APPROVAL = "https://accounts.google.com/o/oauth2/approval?as=1";

    private final SharedPreferences prefs = Utils.getPrefs(RuntimeEnvironment.getApplication());
    private WebViewActivity activity;

    @Before
    public void openSignInPage() throws Exception {
        // The property outlives each test, so only the first test to run starts the server.
        if (System.getProperty(Utils.TOKEN_ENDPOINT_PROPERTY) == null) {
            System.setProperty(Utils.TOKEN_ENDPOINT_PROPERTY, SignInServer.start(0));
        }
        // Runs AsyncTasks inline, so the code exchange finishes within pageFinished's looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", Utils.getAuthorizationURL("secret42"))
                .putExtra("state", "secret42");
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private void pageFinished(final String title) {
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // A WebView whose getTitle returns the given text, since the client reads the approval
        // result from the page title.
        webView.getWebViewClient().onPageFinished(new WebView(activity) {
            @Override
            public String getTitle() {
                return title;
            }
        }, APPROVAL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void approvedCodeIsExchangedAndOpensMap() {
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals(Utils.getAuthorizationURL("secret42"), shadowOf(webView).getLastLoadedUrl());

        pageFinished("Success code=4/abc&state=secret42");

        // A refresh token beginning with "1/" comes back from the exchange and is stored.
        assertTrue(prefs.getString("refresh_token", "").startsWith("1/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("google", intent.getStringExtra("login_method"));
        // CLEAR_TASK removes the sign-in screens from the back stack.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongStateOrRefusedCodeChangesNothing() {
        // A wrong state, a denial and an empty code each leave the preferences and the screen
        // untouched.
        pageFinished("Success code=4/abc&state=secret43");
        pageFinished("Denied error=access_denied");
        // the sign-in server refuses an empty code
        pageFinished("Success code=&state=secret42");

        assertNull(prefs.getString("refresh_token", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingExtrasCloseTheScreen() {
        // Without the url and state extras, the screen closes at once.
        WebViewActivity bare = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertTrue(bare.isFinishing());
    }
}
