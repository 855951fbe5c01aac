/*
 * Robolectric tests for the background location check. runScheduledTask advances the main looper
 * until the scheduler starts LocationService's periodic task, then runs that intent in a real
 * service instance. Simulated GPS fixes then drive searches whose results show as map markers and
 * in notification 0. The "last_update" preference serves as the sign that a search ran, while
 * "notifications" and an empty "ptc_pass" are used to stop the work. MapRun supplies sign-in,
 * places and the looper helpers.
 */
package com.ralravia.pokefindr;

import static com.ralravia.pokefindr.MapRun.app;
import static com.ralravia.pokefindr.MapRun.at;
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

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.ralravia.pokefindr.obj.PokemonLite;
import com.ralravia.pokefindr.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private SharedPreferences prefs;
    private ShadowLocationManager locations;
    private NotificationManager notifications;

    /**
     * Fetched before each test from the test application, so the shadows observe the same services
     * the app uses.
     */
    @Before
    public void setUp() {
        prefs = Utils.getPrefs(app());
        locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Lets the scheduler start the periodic task, and runs it in the service. */
    private ServiceController<LocationService> runScheduledTask() {
        // 60 s is the default check period (sync_list_key "60"), so the first scheduled start is
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Intent task = shadowOf(app()).getNextStartedService();
        // Start id 1 here; later runs pass 2 and 3 to the same service instance.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, task).create().startCommand(0, 1);
        idle();
        return service;
    }

    private String notificationText() {
        // Id 0 is the notification the service posts; this returns null when none is showing, for
        // example after cancelAll.
        Notification notification = shadowOf(notifications).getNotification(0);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void backgroundCheckSearchesOnMovesAndNotifies() throws Exception {
        // The sign-in spot has no creatures, so the map's own search draws nothing and the markers
        // checked below come only from the background search.
        signIn(place(48.85, false));
        MapsActivity activity = open(ptc());
        GoogleMap map = map(activity);
        ServiceController<LocationService> service = runScheduledTask();

        Location near = place(45.0, true);
        locations.simulateLocation(near);
        idle();
        assertAllNear(map, near);
        String text = notificationText();
        // The names argument is left empty, so the expected text is only the prefix before the
        // list of names, with a count equal to the markers drawn.
        assertTrue(text, text.startsWith(activity.getString(R.string.notification_text, map.markers.size(), "")));

        // the next run searches again only after a move of more than 10 m
        notifications.cancelAll();
        // Removing last_update makes its reappearance the sign that a new search ran.
        prefs.edit().remove("last_update").commit();
        service.startCommand(0, 2);
        idle();
        // 0.00005 degrees of latitude is about 5.6 m from near, under the 10 m threshold, so no
        // search runs.
        locations.simulateLocation(at(near.getLatitude() + 0.00005, near.getLongitude()));
        idle();
        assertFalse(prefs.contains("last_update"));
        // updates closer together than the request's interval (the period, 60 s) are not delivered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 0.0002 degrees is about 22 m, far enough to search, but this fix arrives only a second
        // after the last one, so it is not delivered.
        locations.simulateLocation(at(near.getLatitude() + 0.0002, near.getLongitude()));
        idle();
        assertFalse(prefs.contains("last_update"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After a full period, a fix about 44 m (0.0004 degrees) from near is delivered and
        // searched.
        locations.simulateLocation(at(near.getLatitude() + 0.0004, near.getLongitude()));
        idle();
        assertTrue(prefs.contains("last_update"));

        // a refused search also stops the location updates
        prefs.edit().putString("ptc_pass", "").commit();
        service.startCommand(0, 3);
        idle();
        locations.simulateLocation(at(near.getLatitude() + 0.0008, near.getLongitude()));
        idle();
        // No GPS request left means the service removed its location listener after the refusal.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void notificationNamesWhatIsNear() {
        // Built and created directly, without going through the scheduler.
        LocationService service = Robolectric.setupService(LocationService.class);
        PokemonLite pidgey = pokemon("PIDGEY", 0);
        PokemonLite zubat = pokemon("ZUBAT", 0);
        PokemonLite psyduck = pokemon("PSYDUCK", 0);

        service.sendNotification(new ArrayList<>(Arrays.asList(pidgey)));
        assertEquals(service.getString(R.string.notification_text, 1, "PIDGEY"), notificationText());
        service.sendNotification(new ArrayList<>(Arrays.asList(pidgey, zubat, psyduck)));
        // Names are joined with commas and a final "and": three names give "PIDGEY, ZUBAT and
        // PSYDUCK", while a single name stands alone.
        assertEquals(service.getString(R.string.notification_text, 3, "PIDGEY, ZUBAT and PSYDUCK"), notificationText());
    }

    @Test
    public void notificationOpensMapWithItsListAndNoSearch() throws Exception {
        Location player = place(48.85, true);
        signIn(player);
        // Stores the login method that an opened map would have saved, since no map runs before
        // the notification in this test.
        prefs.edit().putString("login_method", "ptc").commit();
        ArrayList<PokemonLite> list = new ArrayList<>();
        // Expiries a minute ahead keep both markers drawn when the map opens.
        list.add(pokemon("PIDGEY", System.currentTimeMillis() + 60000));
        list.add(pokemon("ZUBAT", System.currentTimeMillis() + 60000));
        Robolectric.setupService(LocationService.class).sendNotification(list);
        // The intent saved inside the notification's PendingIntent is what a tap would launch.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        // Clears earlier toasts so the null check below sees only what the opened map shows.
        ShadowToast.reset();

        GoogleMap map = map(open(tap));
        assertEquals(2, map.markers.size());
        assertEquals(player.getLatitude(), map.getCameraPosition().target.latitude, 1e-9);
        // No last_update and no toast mean the map drew the passed list without running its own
        // search.
        assertFalse(prefs.contains("last_update"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsOffStopTheTaskAndInitializingRestartsIt() throws Exception {
        signIn(place(48.85, false));
        open(ptc());
        // Turned off before the first scheduled run.
        prefs.edit().putBoolean("notifications", false).commit();
        ServiceController<LocationService> service = runScheduledTask();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // With notifications off, the run leaves nothing scheduled for the next two periods.
        assertNull(shadowOf(app()).getNextStartedService());

        // A direct call to onInitializeTasks puts the periodic task back, due one period later.
        service.get().onInitializeTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(LocationService.TASK_GET_LOCATION_PERIODIC, shadowOf(app()).getNextStartedService().getStringExtra("tag"));
    }
}
