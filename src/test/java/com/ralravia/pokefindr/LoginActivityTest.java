/*
 * Robolectric tests for the sign-in screen. launch() builds LoginActivity and returns the activity
 * it started, or null if it stayed on its form. The tests cover skipping sign-in from stored
 * credentials, the field checks on the trainer-club form, and the Google button's hand-off to
 * WebViewActivity. State passes between steps only through the default preferences.
 */
package com.ralravia.pokefindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.ralravia.pokefindr.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Robolectric gives each test a fresh application and preferences, so values written here do
     * not carry into other tests.
     */
    private final SharedPreferences prefs = Utils.getPrefs(RuntimeEnvironment.getApplication());

    private Intent launch() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void returningPlayerSkipsSignIn() {
        // With both trainer-club fields stored, the map starts with login_method "ptc".
        prefs.edit().putString("ptc_user", "ash").putString("ptc_pass", "pikachu").commit();
        assertEquals("ptc", launch().getStringExtra("login_method"));

        // A refresh token added on top takes precedence: the map starts as "google" even with the
        // club credentials still stored.
        prefs.edit().putString("refresh_token", "1/token").commit();
        Intent intent = launch();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("google", intent.getStringExtra("login_method"));

        prefs.edit().clear().commit();
        // A stored user without a password is not enough to skip the form, so nothing starts.
        prefs.edit().putString("ptc_user", "ash").commit();
        assertNull(launch());
    }

    @Test
    public void trainerClubSignInChecksFieldsThenOpensMap() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = (EditText) activity.findViewById(R.id.editTextPTCUsername);
        EditText password = (EditText) activity.findViewById(R.id.editTextPTCPassword);

        // With both fields empty, only the user field is flagged and focused; the password is
        // checked only once the user is filled in.
        activity.findViewById(R.id.buttonPTCSignin).performClick();
        assertEquals(activity.getString(R.string.user_error), user.getError());
        assertTrue(user.hasFocus());

        user.setText("ash");
        activity.findViewById(R.id.buttonPTCSignin).performClick();
        assertNull(user.getError());
        assertEquals(activity.getString(R.string.password_error), password.getError());
        assertTrue(password.hasFocus());
        // A failed check starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("pikachu");
        activity.findViewById(R.id.buttonPTCSignin).performClick();
        // Credentials are saved before the map starts, and the form finishes so Back does not
        // return to it.
        assertEquals("ash", prefs.getString("ptc_user", null));
        assertEquals("pikachu", prefs.getString("ptc_pass", null));
        assertEquals("ptc", shadowOf(activity).getNextStartedActivity().getStringExtra("login_method"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleButtonOpensAuthorizationPageWithItsState() {
        // Runs AsyncTask work inline, so a single idle of the main looper is enough for the
        // started activity to be known.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.buttonGoogleLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The state sent to WebViewActivity must equal the one in the URL, so the state in the
        // approval page title can be matched there.
        String state = intent.getStringExtra("state");
        assertNotNull(state);
        Uri url = Uri.parse(intent.getStringExtra("url"));
        assertEquals(state, url.getQueryParameter("state"));
        assertEquals("urn:ietf:wg:oauth:2.0:oob", url.getQueryParameter("redirect_uri"));
    }
}
