/*
 * Entry screen that skips straight to MapsActivity when credentials are already saved. Otherwise
 * it offers a Google sign-in, which opens an authorization URL in WebViewActivity, or a PTC form
 * that stores the username and password. The login method string it passes on, google or ptc, is
 * the value GetCatchablePokemons later switches on. Saved preferences decide the path, and
 * refresh_token is checked before the PTC pair.
 */
package com.ralravia.pokefindr;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralravia.pokefindr.utils.Utils;
import com.google.android.gms.common.SignInButton;

import java.security.SecureRandom;

/**
 * LOGIN ACTIVITY
 * Login Activity for PTC (Pokemon Trainer Club) and Google login methods
 */
public class LoginActivity extends AppCompatActivity {

    private static String TAG = LoginActivity.class.getSimpleName();

    /**
     * Only one URL request is kept; each new click cancels the older one.
     */
    private GetAuthURL mGetAuthURL;

    // Google sign in UI
    private SignInButton mGoogleButton;
    // PTC login UI
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private Button mPTCSigninButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check how the user logged in before from shared preferences
        // if user is already logged in send them to MapsActivity
        if (Utils.getPrefs(getApplicationContext()).getString("refresh_token", null) != null) {

            // A stored refresh token wins when both kinds of credentials exist. Both redirects
            // finish this activity before any layout is set.
            goToMapsActivity("google");

        } else if (Utils.getPrefs(getApplicationContext()).getString("ptc_user", null) != null && Utils.getPrefs(getApplicationContext()).getString("ptc_pass", null) != null) {

            goToMapsActivity("ptc");

        } else {

            // initialize the UI
            setContentView(R.layout.activity_login);

            // our Google login button
            mGoogleButton = (SignInButton) findViewById(R.id.buttonGoogleLogin);
            // initialize the click listener
            mGoogleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel(true) stops the older task's onPostExecute, so a double tap opens
                    // only one web view.
                    if (mGetAuthURL != null) {
                        mGetAuthURL.cancel(true);
                        mGetAuthURL = null;
                    }
                    mGetAuthURL = new GetAuthURL();
                    mGetAuthURL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            // PTC login fields
            mEditTextUsername = (EditText) findViewById(R.id.editTextPTCUsername);
            mEditTextPassword = (EditText) findViewById(R.id.editTextPTCPassword);

            // PTC login button
            mPTCSigninButton = (Button) findViewById(R.id.buttonPTCSignin);
            // initialize the click listener
            mPTCSigninButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // get the user and password
                    String userName = mEditTextUsername.getText().toString();
                    String password = mEditTextPassword.getText().toString();

                    // clear errors from fields
                    mEditTextUsername.setError(null);
                    mEditTextPassword.setError(null);

                    // here we will store any focusable view with error
                    View focusView = null;

                    // check for erros
                    if (userName.isEmpty()) {
                        // The username is checked first, so at most one field shows an error per
                        // attempt. An empty password is reported only once a username is filled
                        // in.
                        mEditTextUsername.setError(getString(R.string.user_error));
                        focusView = mEditTextUsername;
                    } else if (password.isEmpty()) {
                        mEditTextPassword.setError(getString(R.string.password_error));
                        focusView = mEditTextPassword;
                    }

                    // Credentials are written only when both fields are valid. commit writes them
                    // synchronously, so they are saved before MapsActivity and later searches read
                    // them.
                    if (focusView != null) {
                        // we've got errors - request focus to the focusable view holding the error
                        focusView.requestFocus();
                    } else {
                        // save credentials to shared preferences
                        Utils.getPrefs(getApplicationContext())
                                .edit()
                                .putString("ptc_user", userName)
                                .putString("ptc_pass", password)
                                .commit();
                        // send the user to the maps
                        goToMapsActivity("ptc");
                    }

                }
            });
        }
    }

    /**
     * Passes the method as the login_method extra and finishes this activity, so pressing back
     * does not return to the login screen.
     */
    private void goToMapsActivity(String loginMethod) {
        // create Intent
        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
        // put the login method Google or PTC
        intent.putExtra("login_method", loginMethod);
        // get started
        startActivity(intent);
        // finish this Activity
        finish();
    }

    /**
     * GET AUTH URL
     * Builds the URL the user has to open to authorize this application
     */
    private class GetAuthURL extends AsyncTask<String, Void, String> {

        /**
         * Written on the worker thread in doInBackground and read in onPostExecute; AsyncTask
         * makes that write visible on the main thread.
         */
        private String mState;

        @Override
        protected String doInBackground(String... params) {
            // random number for the state
            this.mState = "secret" + new SecureRandom().nextInt(999999);
            // get the auth URL
            return Utils.getAuthorizationURL(mState);
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            // A null URL is only logged, leaving the user on this screen with no visible message.
            if (url != null) {
                // send the user to the WebView
                Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                webIntent.putExtra("url", url);
                webIntent.putExtra("state", mState);
                startActivity(webIntent);
            } else {
                // if we don't have authorization URL stop everything
                Log.e(TAG, "No authorization URL");
            }
        }
    }

}
