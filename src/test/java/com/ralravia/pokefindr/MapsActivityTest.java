/*
 * Robolectric tests of the map screen, built on MapRun. Opening the screen while signed in centres
 * it on the player and searches there. Searches toast their count, and a timer redraws the
 * markers, dropping expired ones. A refused sign-in logs out, a failed search retries, and the
 * search button is rate-limited. The notification switch and the settings control the background
 * task, and ads follow the EULA answer. Each test signs in at a spot found through the PokemonGo
 * client, and expiry checks depend on System time.
 */
package com.ralravia.pokefindr;

import static com.ralravia.pokefindr.MapRun.app;
import static com.ralravia.pokefindr.MapRun.assertAllNear;
import static com.ralravia.pokefindr.MapRun.idle;
import static com.ralravia.pokefindr.MapRun.map;
import static com.ralravia.pokefindr.MapRun.open;
import static com.ralravia.pokefindr.MapRun.place;
import static com.ralravia.pokefindr.MapRun.pokemon;
import static com.ralravia.pokefindr.MapRun.ptc;
import static com.ralravia.pokefindr.MapRun.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralravia.pokefindr.obj.PokemonLite;
import com.ralravia.pokefindr.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private final SharedPreferences prefs = Utils.getPrefs(app());

    @Test
    public void mapOpensOnThePlayerAndSearchesThere() throws Exception {
        Location player = place(48.85, true);
        signIn(player);
        MapsActivity activity = open(ptc());

        GoogleMap map = map(activity);
        // The camera centres exactly on the player's fix at zoom 17.
        assertEquals(player.getLatitude(), map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals("ptc", prefs.getString("login_method", null));
        assertAllNear(map, player);

        // Opening without a login_method extra finishes the screen at once.
        assertTrue(Robolectric.buildActivity(MapsActivity.class).create().get().isFinishing());
    }

    @Test
    public void searchToastsCountAndRedrawDropsExpired() throws Exception {
        signIn(place(48.85, true));
        // The controller is kept so the screen can be stopped later.
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class, ptc()).setup();
        idle();
        MapsActivity activity = screen.get();
        GoogleMap map = map(activity);
        // The first search toasts the count of markers drawn.
        assertEquals(activity.getString(R.string.pokemon_found, map.markers.size()), ShadowToast.getTextOfLatestToast());

        long now = System.currentTimeMillis();
        ArrayList<PokemonLite> list = new ArrayList<>();
        // PIDGEY expires in ten minutes, ZUBAT in one second, and RATTATA has already expired.
        list.add(pokemon("PIDGEY", now + 600000));
        list.add(pokemon("ZUBAT", now + 1000));
        list.add(pokemon("RATTATA", now - 1000));
        // an unknown expiration time (-1) is drawn without a countdown
        list.add(pokemon("DITTO", -1));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent(LocationService.ACTION_DONE).putExtra(LocationService.EXTRA_RESULT, list));
        idle();
        // The toast counts all four creatures passed, but only three are drawn: RATTATA, already
        // expired, is left out, while DITTO is kept.
        assertEquals(activity.getString(R.string.pokemon_found, 4), ShadowToast.getTextOfLatestToast());
        assertEquals(3, map.markers.size());

        // Both real time and looper time move past ZUBAT's one-second expiry before the next
        // redraw, which drops it.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, map.markers.size());

        // a stopped screen is not redrawn
        List<Marker> shown = new ArrayList<>(map.markers);
        // After stop, three seconds of looper time bring no redraw, so the marker list holds the
        // same objects.
        screen.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, map.markers);
    }

    @Test
    public void searchWithoutCreaturesOrWithRefusedSignIn() throws Exception {
        // At a spot without creatures, the first search draws nothing and toasts no_pokemon_found.
        signIn(place(48.85, false));
        MapsActivity activity = open(ptc());
        assertTrue(map(activity).markers.isEmpty());
        assertEquals(activity.getString(R.string.no_pokemon_found), ShadowToast.getTextOfLatestToast());

        // An empty password is refused at sign-in; the screen then logs out, clearing both
        // credential fields and starting LoginActivity.
        prefs.edit().putString("ptc_pass", "").commit();
        open(ptc());
        assertEquals(activity.getString(R.string.login_problem), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("ptc_user", null));
        assertNull(prefs.getString("ptc_pass", null));
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void serverErrorRetriesAfterFiveSeconds() throws Exception {
        signIn(place(48.85, false));
        MapsActivity activity = open(ptc());
        // Latitude 100 lies outside -90..90, so the search there fails, and the toast is the same
        // as for an empty result.
        Location offTheGlobe = MapRun.at(100, 2.35);
        new GetCatchablePokemons(activity, "ptc", offTheGlobe).execute();
        idle();
        assertEquals(activity.getString(R.string.no_pokemon_found), ShadowToast.getTextOfLatestToast());

        // Overwrites in place the Location the failed search was given, so the retry five seconds
        // later searches at the new spot.
        offTheGlobe.set(place(48.85, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertAllNear(map(activity), offTheGlobe);
    }

    @Test
    public void buttonSearchesAtMapCentreAtMostEveryFifteenSeconds() throws Exception {
        signIn(place(48.85, false));
        MapsActivity activity = open(ptc());
        GoogleMap map = map(activity);

        // Right after the opening search, a tap is refused with the wait toast.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.wait), ShadowToast.getTextOfLatestToast());

        // A last_update exactly 15 s in the past is at the limit and lets the tap through.
        prefs.edit().putLong("last_update", System.currentTimeMillis() - 15000).commit();
        Location centre = place(40.0, true);
        // This second spot with creatures is at least 0.01 degrees (about 1.1 km) north, so
        // markers from there would fail the 200 m check against centre.
        Location elsewhere = place(centre.getLatitude() + 0.01, true);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centre.getLatitude(), centre.getLongitude()), 17));
        // Searches at the camera's centre, not at the player's fix.
        activity.findViewById(R.id.fab).performClick();
        // a tap while the search is loading is ignored
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(elsewhere.getLatitude(), elsewhere.getLongitude()), 17));
        activity.findViewById(R.id.fab).performClick();
        idle();
        // Only the first tap's search drew markers.
        assertAllNear(map, centre);
    }

    @Test
    public void notificationSwitchSchedulesOrCancelsTheTask() throws Exception {
        signIn(place(48.85, false));
        // Turned off before opening, so the switch starts unchecked and nothing is scheduled.
        prefs.edit().putBoolean("notifications", false).commit();
        MapsActivity activity = open(ptc());
        SwitchCompat notifications = (SwitchCompat) activity.findViewById(R.id.switchNotifications);
        assertFalse(notifications.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app()).getNextStartedService());

        // Checking the switch saves the preference and schedules the task; the first run comes
        // after the default 60 s period.
        notifications.setChecked(true);
        assertEquals(activity.getString(R.string.notification_started), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("notifications", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent task = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), task.getComponent().getClassName());
        assertEquals(LocationService.TASK_GET_LOCATION_PERIODIC, task.getStringExtra("tag"));

        // Unchecking cancels the task, so no start follows within a period.
        notifications.setChecked(false);
        assertEquals(activity.getString(R.string.notification_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("notifications", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void settingsChooseThePeriodOfTheChecks() throws Exception {
        signIn(place(48.85, false));
        MapsActivity activity = open(ptc());
        // The settings menu item starts SettingsActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListPreference frequency = (ListPreference) fragment.findPreference("sync_list_key");
        // The default period is "60" seconds; "300" sets five minutes.
        assertEquals("60", frequency.getValue());
        frequency.setValue("300");

        SwitchCompat notifications = (SwitchCompat) activity.findViewById(R.id.switchNotifications);
        // Toggling off and on reschedules with the new period: no start by 299 s, then one at 300
        // s.
        notifications.setChecked(false);
        notifications.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertNull(shadowOf(app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LocationService.TASK_GET_LOCATION_PERIODIC, shadowOf(app()).getNextStartedService().getStringExtra("tag"));
    }

    @Test
    public void countdownShowsMinutesAndSeconds() {
        // The extra 500 ms leaves a margin for the time spent before the call, so the value stays
        // above 245 s and shows 4:05; a past time clamps to 0:00.
        assertEquals("4:05", Utils.getRelativeTime(System.currentTimeMillis() + 245500));
        assertEquals("0:00", Utils.getRelativeTime(System.currentTimeMillis() - 5000));
    }

    private static CharSequence latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private static void idleUntil(long uptimeMillis) {
        // Turns an absolute uptime into a duration from now, so the ad timings below can be
        // measured from fixed points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    @Test
    public void adsAfterOptInShowSmartwallsAndBanner() throws Exception {
        signIn(place(48.85, false));
        // Uptime at opening, the base for the 20 s ad timings below.
        long opened = SystemClock.uptimeMillis();
        open(ptc());
        // Accepting the EULA dialog shows the first smartwall right away.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Smartwall ad", latestDialogMessage());

        long closed = SystemClock.uptimeMillis();
        // After the dismissal, the next ad is cached about 10.5 s later; the log tag is checked on
        // either side of that point, at 10.4 s and 10.6 s.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLog.clear();
        idleUntil(closed + 10400);
        assertTrue(ShadowLog.getLogsForTag("BunSDK").isEmpty());
        idleUntil(closed + 10600);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BunSDK");
        assertEquals("onAdCached, showAds: false", logs.get(logs.size() - 1).msg);

        // About 20.5 s after opening, the smartwall is replaced by the banner dialog.
        idleUntil(opened + 20400);
        assertEquals("Smartwall ad", latestDialogMessage());
        idleUntil(opened + 20600);
        assertEquals("360 banner ad", latestDialogMessage());
    }

    @Test
    public void adsDeclinedShowNothing() throws Exception {
        signIn(place(48.85, false));
        open(ptc());
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // Declining keeps the EULA as the latest dialog for 30 s, so no ad dialog opens.
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(eula, ShadowAlertDialog.getLatestAlertDialog());
    }
}
