/*
 * Shared helpers that run the map as a signed-in trainer-club player. place() queries the
 * PokemonGo client for a spot with or without catchable creatures. signIn() stores credentials,
 * grants location permission and sets the last known GPS fix. open() and map() then build
 * MapsActivity and fetch its GoogleMap. Because AsyncTasks run inline and idle() drains the main
 * looper, a search started by the screen has finished before the assertions run.
 */
package com.ralravia.pokefindr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.pokegoapi.api.PokemonGo;
import com.pokegoapi.auth.PtcCredentialProvider;
import com.ralravia.pokefindr.obj.PokemonLite;
import com.ralravia.pokefindr.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the map as a signed-in trainer-club player standing at a given place. */
class MapRun {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Steps north from a start until the game's stand-in gives creatures there, or none. */
    static Location place(double latitude, boolean withCreatures) throws Exception {
        // what spawns changes every 15 minutes: don't pick a place just before it does
        long left = 900000 - System.currentTimeMillis() % 900000;
        // left is the time until the next 15-minute window. For example, 895000 ms into a window
        // leaves 5000 ms, so the helper sleeps 5 s and starts fresh in the next one.
        if (left < 10000) {
            Thread.sleep(left);
        }
        // Uses the same club credentials that signIn stores.
        PokemonGo go = new PokemonGo(new PtcCredentialProvider(null, "ash", "pikachu"), null);
        // Steps 0.003 degrees of latitude (about 333 m) north each time at a fixed longitude of
        // 2.35; there is no bound, so it loops until a spot matches.
        for (; ; latitude += 0.003) {
            go.setLocation(latitude, 2.35, 0);
            // Returns when the result's emptiness differs from withCreatures: creatures are
            // present when true, none when false.
            if (go.getMap().getCatchablePokemon().isEmpty() != withCreatures) {
                return at(latitude, 2.35);
            }
        }
    }

    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall-clock and elapsed time so that intervals between simulated
        // fixes reflect real gaps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Signs in by trainer club, grants location and puts the player at the place given. */
    static void signIn(Location player) {
        Utils.getPrefs(app()).edit().putString("ptc_user", "ash").putString("ptc_pass", "pikachu").commit();
        shadowOf(app()).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, player);
        // Every later AsyncTask in the test, including the screen's searches, runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static MapsActivity open(Intent intent) {
        // setup runs create through resume; idle then lets the first search deliver its result.
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static Intent ptc() {
        return new Intent(app(), MapsActivity.class).putExtra("login_method", "ptc");
    }

    static GoogleMap map(MapsActivity activity) {
        // A one-element array lets the lambda hand the map out. getMapAsync delivers through the
        // looper, hence the idle before reading it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static float distance(Location from, double latitude, double longitude) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into index 0.
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, distance);
        return distance[0];
    }

    static void assertAllNear(GoogleMap map, Location place) {
        assertFalse(map.markers.isEmpty());
        for (Marker marker : map.markers) {
            // Every marker must lie within 200 m of the searched place.
            assertTrue(distance(place, marker.position.latitude, marker.position.longitude) <= 200);
        }
    }

    /**
     * All creatures share one fixed position and keep id 0; only the name and expiry vary between
     * calls.
     */
    static PokemonLite pokemon(String name, long expirationTime) {
        PokemonLite pokemon = new PokemonLite();
        pokemon.setName(name);
        pokemon.setLatitude(48.85);
        pokemon.setLongitude(2.35);
        pokemon.setExpirationTime(expirationTime);
        return pokemon;
    }
}
