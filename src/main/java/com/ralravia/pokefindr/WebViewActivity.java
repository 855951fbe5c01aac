/*
 * Runs a browser-based OAuth login. It loads the URL passed in the intent, reads the code and
 * state from the title of the approval page and, if the state matches the one passed in, exchanges
 * the code for tokens in GetTokens. The refresh token is saved to prefs under "refresh_token", and
 * MapsActivity is opened with login_method "google". Both "url" and "state" extras are required,
 * otherwise the activity finishes.
 */
package com.ralravia.pokefindr;

import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravia.pokefindr.utils.Utils;
import com.github.scribejava.core.model.OAuth2AccessToken;

public class WebViewActivity extends AppCompatActivity {

    private static String TAG = "WebViewActivity";
    private static String AUTH_URL = "https://accounts.google.com/o/oauth2/approval";

    private WebView mWebView;
    private String mUrl = "";
    private String mState = "";
    private GetTokens mGetTokens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mWebView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled so the login pages can run in the WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);

        if (getIntent() != null && getIntent().getStringExtra("url") != null && getIntent().getStringExtra("state") != null) {
            mUrl = getIntent().getStringExtra("url");
            mState = getIntent().getStringExtra("state");

            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {

                    // Only pages under the approval URL are inspected; every other finished page
                    // is just logged.
                    if (url.startsWith(AUTH_URL)) {

                        try {
                            // Get the OAuth approval code from the page title
                            String title = view.getTitle();
                            String code  = parseTitle(title, "code");
                            String state = parseTitle(title, "state");

                            // A code is exchanged only when the state from the title equals the
                            // state sent out. A title without the "Success " prefix gives an empty
                            // state, so it fails this check.
                            if (state != null && state.equals(mState)) {
                                // cancel possible running tasks and start a new one
                                if (mGetTokens != null) {
                                    mGetTokens.cancel(true);
                                    mGetTokens = null;
                                }

                                mGetTokens = new GetTokens();
                                mGetTokens.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);

                            } else {
                                Log.e(TAG, "Auth not approved. State doesn't match");
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    Log.i(TAG, "onPageFinished : " + url);
                }
            });
            mWebView.loadUrl(mUrl);

        } else {
            finish();
        }
    }

    /**
     * Expects a title such as "Success state=s1&code=c9". It strips the prefix and appends the
     * rest as a query to an absolute URL so UrlQuerySanitizer can parse it; getValue("code") then
     * yields "c9". It returns "" when the prefix is missing or parsing throws.
     */
    private String parseTitle(String title, String paramenter) {

        String result = "";

        // Parse the OAuth response
        String SUCCESS = "Success ";

        if (title.startsWith(SUCCESS)) {
            try {
                final String params = title.substring(SUCCESS.length(), title.length());
                // Use an arbitrary non-empty base URI since parseUrl() requires an absolute URL
                final String url = "http://test.com?" + params;

                UrlQuerySanitizer usq = new UrlQuerySanitizer();
                // Without this, the sanitizer would drop any parameter not registered beforehand.
                usq.setAllowUnregisteredParamaters(true);
                usq.parseUrl(url);

                result = usq.getValue(paramenter);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Async task that exchanges an OAuth Code for a Service Refresh Token
     * String: The code to exchange with the Authentication Service
     */
    public class GetTokens extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... codes) {

            // The result is a signal only: "" means the refresh token was stored, and null means
            // the exchange failed.
            String error = null;

            try {
                OAuth2AccessToken oauthToken = Utils.getOauthServiceInstance(mState).getAccessToken(codes[0]);

                // commit writes synchronously, which is acceptable on this background thread and
                // ensures the token is saved before MapsActivity starts.
                Utils.getPrefs(getApplicationContext()).edit().putString("refresh_token", oauthToken.getRefreshToken()).commit();
                error = "";
            }
            catch (Exception e) {
                e.printStackTrace();
                error = null;
            }

            return error;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);

            // Any non-null result counts as success; failure only logs, leaving the user on the
            // WebView.
            if (token != null) {
                // Go back to MapsActivity
                Intent i = new Intent(getApplicationContext(), MapsActivity.class);
                i.putExtra("login_method", "google");
                // These flags clear the existing task, so MapsActivity becomes its only activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
            else {
                Log.e(TAG, "Tokens not valid");
            }
        }
    }
}
