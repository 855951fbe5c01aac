/*
 * Shows a map of nearby catchable pokemons and redraws their markers every second so each
 * "disappears in" countdown stays current. A list can arrive from three sources: a
 * GetCatchablePokemons task started by this activity, a LocationService ACTION_DONE broadcast, or
 * a serialized list in the launching intent when opened from a notification. Every list is drawn
 * by updateMap, which also stores it in mArrayPokemons for the refreshMarkers loop to re-read.
 * onCreate needs a "login_method" extra and finishes without it; onStart and onStop pair the
 * location client connection, the receiver registration and the marker loop. The activity also
 * configures an ad SDK, shows a cached smartwall ad and schedules banner ads.
 */
package com.ralravia.pokefindr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravia.pokefindr.obj.PokemonLite;
import com.ralravia.pokefindr.utils.Utils;
import com.ekneezdfbn.zommwuqqas188628.AdConfig;
import com.ekneezdfbn.zommwuqqas188628.AdListener;
import com.ekneezdfbn.zommwuqqas188628.EulaListener;
import com.ekneezdfbn.zommwuqqas188628.Main;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.pokegoapi.exceptions.LoginFailedException;

import java.util.ArrayList;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static String TAG = "MapsAcivity";

    private static final int MARKER_REFRESH = 1000; // Delay before updating expiration time (1 sec)
    /**
     * Passed to AdConfig.setAppId in configureAirpush.
     */
    private static final int APP_ID = 0;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True when launched with a list from a notification. The camera then jumps instead of
     * animating, no fetch starts on connect, and the "found" and "notifications started" toasts
     * are suppressed.
     */
    private boolean mFromNotification = false;
    /**
     * Last known fused location, which may be null; in that case onConnected neither moves the
     * camera nor fetches.
     */
    private Location mCurrentLocation;
    /**
     * Taken from the intent, saved to prefs under "login_method" and handed to every
     * GetCatchablePokemons task.
     */
    private String mLoginMethod;
    /**
     * At most one fetch runs at a time: a new fetch cancels the previous one, and onStop cancels
     * whatever is running.
     */
    private GetCatchablePokemons mGetCatchablePokemon;
    /**
     * The last list given to updateMap, stored even when null or empty; the refresh loop and
     * onStart both read it.
     */
    private ArrayList<PokemonLite> mArrayPokemons;
    /**
     * Set when a fetch starts and cleared by updateMap; while it is true the floating button
     * ignores taps.
     */
    private boolean mIsLoading = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so broadcasts only
     * reach it while the activity is started.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Created in onCreate on the UI thread, so refreshMarkers always runs on the main thread where
     * the map can be changed.
     */
    private Handler mHandler;
    /**
     * Redraws the last known list without a toast so the "disappears in" subtitles tick down.
     * updateMap reposts it, so the loop keeps running as long as mArrayPokemons is non-empty,
     * except between onStop and onStart.
     */
    private Runnable refreshMarkers = new Runnable() {
        @Override
        public void run() {
            updateMap(mArrayPokemons, null, false);
        }
    };

    private static final String AIRPUSH_API_KEY = "YOUR_AIRPUSH_API_KEY";

    private Main airpush;
    /**
     * Static flag meaning "show the next cached ad". It is cleared before each show attempt so
     * that one request produces at most one ad.
     */
    private static boolean showAds = false;
    private static final int TIME_BEFORE_FIRST_360 = 20500; // Start additional 360 banner after 20.5 seconds
    private static final int MIN_TIME_BETWEEN_SMARTWALLS = 10500; // Start next smartwall after 10.5 seconds


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later through onMapReady, so mMap stays null until then;
        // onConnected and onMapReady each check for the other's data.
        mapFragment.getMapAsync(this);

        // Without a login method, none of the setup below runs and the activity closes
        // immediately.
        if (getIntent() != null && getIntent().getStringExtra("login_method") != null) {

            if (getIntent().getBooleanExtra("fromNotification",false)) {
                mFromNotification = true;
                // This list is drawn in onMapReady once the map exists, because the map is not
                // ready yet at this point.
                mArrayPokemons = (ArrayList<PokemonLite>) getIntent().getSerializableExtra("pokemons");
                Log.d(TAG,"From Notification");
            }

            mLoginMethod = getIntent().getStringExtra("login_method");
            Utils.getPrefs(this).edit().putString("login_method", mLoginMethod).apply();

            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(@Nullable Bundle bundle) {
                                // Connection is started in onStart; this callback then centres the
                                // camera at zoom 17 on the device and, unless the list came from a
                                // notification, fetches around it.
                                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                                if (mCurrentLocation != null && mMap != null) {
                                    LatLng newpos = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                                    if (mFromNotification) {
                                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newpos, 17));
                                    } else {
                                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newpos, 17));
                                        getCatchablePokemons(mCurrentLocation);
                                    }


                                }
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                            }
                        })
                        .addApi(LocationServices.API)
                        .build();
            }

            /*
             * Get pokemons findings from location update
             */
            // get data when task finished
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Results of the periodic background task are drawn with a toast, which
                    // updateMap still suppresses when the activity was opened from a notification.
                    if (intent.getAction().equals(LocationService.ACTION_DONE)) {

                        intent.getStringExtra(LocationService.EXTRA_TAG);
                        ArrayList<PokemonLite> arrayPokemons = (ArrayList<PokemonLite>) intent.getSerializableExtra(LocationService.EXTRA_RESULT);
                        updateMap(arrayPokemons, null, true);

                    }
                }
            };

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!mIsLoading) {
                           // Refresh is throttled to once every 15 seconds. Example: with
                           // last_update 100000 and now 110000 the gap is 10000, so the wait toast
                           // is shown; at 115000 the fetch is allowed.
                           long lastUpdate = Utils.getPrefs(getApplicationContext()).getLong("last_update", 0);
                            long now = System.currentTimeMillis();

                            if (now - lastUpdate >= 15000) {
                                try {
                                    // Searches around the centre of the visible map rather than
                                    // the device position. If mMap is still null the exception is
                                    // caught and nothing is fetched.
                                    LatLng centerMap = mMap.getCameraPosition().target;
                                    Location newLocation = new Location("");
                                    newLocation.setLatitude(centerMap.latitude);
                                    newLocation.setLongitude(centerMap.longitude);
                                    getCatchablePokemons(newLocation);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                });
            }

            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
            // Configure the refreshing colors
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                    R.color.colorAccent,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);

            // Swipe gestures are off; the layout is only used to show the loading spinner.
            mSwipeRefreshLayout.setEnabled(false);

            mHandler = new Handler();

            // Ad setup runs only on this path, after the activity is known to have a login method.
            configureAirpush();
        }
        else {
            finish();
        }

    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Disables the map toolbar, enables the my-location layer and shows any pokemons
     * that are already known.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMyLocationEnabled(true);

        // A list from a notification can arrive before the map; this draws it as soon as the map
        // exists.
        if (mArrayPokemons != null) {

            updateMap(mArrayPokemons, null, true);
        }

    }


    /**
     * Marks loading, shows the spinner and replaces any running fetch with a new one at the given
     * location. The thread-pool executor keeps the task from queuing behind other AsyncTasks on
     * the default serial executor.
     */
    private void getCatchablePokemons(Location newlocation) {

        Log.i(TAG, "getCatchablePokemons");

        mIsLoading = true;

        // Posting defers setRefreshing until the view's message queue runs, so it also takes
        // effect before the layout is first drawn.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // cancel possible running tasks and start a new one
        if (mGetCatchablePokemon != null) {
            mGetCatchablePokemon.cancel(true);
            mGetCatchablePokemon = null;
        }

        mGetCatchablePokemon = new GetCatchablePokemons(this, mLoginMethod, newlocation);
        mGetCatchablePokemon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Single entry point for results. It stores the list, stops the spinner and clears loading. A
     * non-empty list is redrawn and the next one-second redraw is scheduled; a null or empty list
     * only produces a toast. The exception is consulted only in that empty case.
     */
    public void updateMap(ArrayList<PokemonLite> pokemonList, Exception exception, boolean showToast) {

        mArrayPokemons = pokemonList;

        mSwipeRefreshLayout.setRefreshing(false);
        mIsLoading = false;

        if (pokemonList != null && pokemonList.size() > 0) {

            // The count is formatted into pokemon_found; for a list of 3 it receives 3.
            if (!mFromNotification && showToast) {
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.pokemon_found), pokemonList.size()), Toast.LENGTH_SHORT).show();
            }

            // All markers are removed before redrawing, which is how expired or changed entries
            // vanish.
            mMap.clear();

            for (PokemonLite pokemon : pokemonList) {

                    // Entries that have expired are skipped, so their markers disappear on the
                    // next one-second pass. One whose expiration time is unknown (-1) is drawn
                    // without a countdown.
                    if (pokemon.getExpirationTime() == -1 || pokemon.getExpirationTime() >= System.currentTimeMillis()) {

                        // Create the marker bitmap from the custom marker view
                        IconGenerator iconFactory = new IconGenerator(this);

                        View markerView = LayoutInflater.from(this).inflate(R.layout.marker_view, null, false);

                        TextView title = (TextView) markerView.findViewById(R.id.title);
                        title.setText(pokemon.getName());

                        // A known expiry shows a relative countdown from Utils.getRelativeTime; -1
                        // hides the subtitle.
                        if (pokemon.getExpirationTime() > -1) {
                            TextView subtitle = (TextView) markerView.findViewById(R.id.subtitle);
                            subtitle.setText(getString(R.string.disappears_in) + Utils.getRelativeTime(pokemon.getExpirationTime()));
                        } else {
                            markerView.findViewById(R.id.subtitle).setVisibility(View.GONE);
                        }

                        iconFactory.setContentView(markerView);

                        MarkerOptions markerOptions = new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon())).
                                position(new LatLng(pokemon.getLatitude(), pokemon.getLongitude())).
                                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

                        // The map shows one info window at a time, so only the last marker added
                        // keeps its window open.
                        mMap.addMarker(markerOptions).showInfoWindow();


                    }
            }

            // Removing before posting keeps a single pending redraw. Without it, every call (loop,
            // broadcast, fetch) would start another loop. Expired entries stay in the list, so the
            // loop keeps going while the list is non-empty.
            mHandler.removeCallbacks(refreshMarkers);
            mHandler.postDelayed(refreshMarkers, MARKER_REFRESH);
        } else {

            // A failed login shows a toast and logs out. Any other empty result shows "no pokemon
            // found", and the refresh loop stops because nothing reposts it.
            if (exception instanceof LoginFailedException) {
                Toast.makeText(getApplicationContext(), R.string.login_problem, Toast.LENGTH_LONG).show();
                Utils.logOut(this);

            } else {
                Toast.makeText(getApplicationContext(), R.string.no_pokemon_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.map_menu, menu);

        MenuItem item = menu.findItem(R.id.action_switch);
        // The switch lives in the action view of the menu item.
        final SwitchCompat switchCompat = (SwitchCompat) MenuItemCompat.getActionView(item).findViewById(R.id.switchNotifications);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.i(TAG,"onCheckedChanged " + isChecked);

                // activate or deactivate notification updates
                if (isChecked) {

                      startLocationUpdates();

                } else {
                    stopLocationUpdates();
                }
                Utils.getPrefs(getApplicationContext()).edit().putBoolean("notifications", isChecked).apply();

            }
        });
        // Restores the saved state, defaulting to on. setChecked fires the listener only when the
        // state actually changes, so the explicit start/stop below makes the background task match
        // the switch in every case.
        switchCompat.setChecked(Utils.getPrefs(getApplicationContext()).getBoolean("notifications", true));

        // we default to true so we have to start the notifications anyway
        if (switchCompat.isChecked()) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        // Make sure the value still exists.
        Utils.getPrefs(getApplicationContext()).edit().putBoolean("notifications", switchCompat.isChecked()).apply();

        return true;
    }

    /**
     * Reads the period from the "sync_list_key" preference (default "60") and stops any existing
     * periodic task before starting one, so only one runs. A value that fails to parse is caught,
     * leaving nothing started and no toast shown.
     */
    private void startLocationUpdates() {
        try {
            String sync_frequency = Utils.getPrefs(getApplicationContext()).getString("sync_list_key", "60");
            long period = Long.parseLong(sync_frequency);
            LocationService.stopPeriodicTask(getApplicationContext());
            LocationService.startPeriodicLocationTask(getApplicationContext(), period, null);

            if (!mFromNotification) {
                Toast.makeText(getApplicationContext(), getString(R.string.notification_started), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the periodic task; the toast is shown even when opened from a notification.
     */
    private void stopLocationUpdates() {
        LocationService.stopPeriodicTask(getApplicationContext());
        Toast.makeText(getApplicationContext(), getString(R.string.notification_stopped), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                // user selected settings option
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                // Opens settings directly on the general preference fragment with the headers list
                // hidden.
                i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
                i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(i);
                break;

            default:
                break;
        }
        // The superclass is called for every item, including the settings one handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting triggers onConnected, which centres the map and may start a fetch.
        mGoogleApiClient.connect();

        // receive the results of the periodic location task
        IntentFilter intentFilter = new IntentFilter();
        // Only local broadcasts from within this app's process reach the receiver.
        intentFilter.addAction(LocationService.ACTION_DONE);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver, intentFilter);

        // restart the marker countdown that onStop paused
        if (mMap != null && mArrayPokemons != null && mArrayPokemons.size() > 0) {
            mHandler.post(refreshMarkers);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();

        // cancel(true) interrupts the background thread if the task is still running.
        if (mGetCatchablePokemon != null) {
            mGetCatchablePokemon.cancel(true);
            mGetCatchablePokemon = null;
        }
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mReceiver);
        // the marker countdown does not run while the screen is stopped
        mHandler.removeCallbacks(refreshMarkers);
    }



    /**
     * Sets the app id, key and listeners on AdConfig before creating the Main instance, because
     * showAd and airPushAsync use that instance. A cached smartwall is shown right away, and a 360
     * banner is scheduled 20.5 seconds later.
     */
    private void configureAirpush() {
        AdConfig.setAppId(APP_ID);
        AdConfig.setApiKey(AIRPUSH_API_KEY);
        AdConfig.setEulaListener(new EulaListener() {

            @Override
            public void showingEula() {
                Log.d("BunSDK", "showingEula");
            }

            @Override
            public void optinResult(boolean optinStatus) {
                // Ad requests start only when the user accepts the EULA.
                if(optinStatus == true){
                    showAds = true;
                    airPushAsync();
                }
            }
        });

        AdConfig.setAdListener(new AdListener() {

            @Override
            public void onIntegrationError(String message) {
                Log.d("BunSDK", "onIntegrationError: " + message);
            }

            @Override
            public void onCloseListener() {
                Log.d("BunSDK", "onCloseListener");
            }

            @Override
            public void onAdShowing() {
                Log.d("BunSDK", "onAdShowing");
            }

            @Override
            public void onAdLoadingListener() {
                Log.d("BunSDK", "onAdLoadingListener");
            }

            @Override
            public void onAdLoadedListener() {
                Log.d("BunSDK", "onAdLoadedListener");
            }

            @Override
            public void onAdExpandedListner() {
                Log.d("BunSDK", "onAdExpandedListner");
            }

            @Override
            public void onAdError(String message) {
                Log.d("BunSDK", "onAdError: " + message);
            }

            @Override
            public void onAdClosed() {
                // After an ad closes, the next smartwall is requested 10.5 seconds later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Init interstial ad
                        airPushAsync();
                    }
                }, MIN_TIME_BETWEEN_SMARTWALLS);
            }

            @Override
            public void onAdClickedListener() {
                Log.d("BunSDK", "onAdClickedListener");
            }

            @Override
            public void onAdCached(AdConfig.AdType adType) {
                Log.d("BunSDK", "onAdCached, showAds: " + showAds);
                // A cached ad is shown only if a request asked for it; the flag is cleared first
                // so a single request shows one ad.
                if (showAds == true){
                    showAds = false;
                    try {
                        airpush.showCachedAd(adType);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void noAdListener() {
                Log.d("BunSDK", "noAdListener");
            }
        });

        AdConfig.setCachingEnabled(true);
        AdConfig.setPlacementId(0);
        AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);

        airpush = new Main(this);
        showAd();

        try {

            // The try covers only scheduling; an exception thrown later inside run() is not caught
            // here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    airpush.start360BannerAd(MapsActivity.this);
                }
            }, TIME_BEFORE_FIRST_360);
        }catch (Exception e) {
            Log.e("BunSDK", "360 banner not working", e);
        }

    }

    /**
     * Tries to show an already cached smartwall. If that throws, it sets showAds and requests a
     * new one, so onAdCached shows it once loaded.
     */
    private void showAd(){

        try {

            showAds = false;
            airpush.showCachedAd(AdConfig.AdType.smartwall);
        }
        catch (Exception e) {
            showAds = true;
            airPushAsync();
        }

    }

    private void airPushAsync() {

        // Does nothing until the Main instance exists.
        if (airpush != null) {
            airpush.startInterstitialAd(AdConfig.AdType.smartwall);
        }

    }
}
