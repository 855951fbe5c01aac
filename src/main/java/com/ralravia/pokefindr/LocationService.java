/*
 * Runs as a periodic scheduled task that, while notifications are enabled, turns on fused location
 * updates and searches for catchable pokemons whenever the device has moved. onInitializeTasks and
 * startPeriodicLocationTask schedule onRunTask with the sync_list_key period. onRunTask connects a
 * GoogleApiClient, and its onConnected callback requests updates at that same period.
 * onLocationChanged starts a GetCatchablePokemons task, which calls back into sendDataToActivity,
 * sendNotification or stopLocationUpdates. Any delivered result therefore ends the update session
 * until the next run.
 */
package com.ralravia.pokefindr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralravia.pokefindr.obj.PokemonLite;
import com.ralravia.pokefindr.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

/**
 * LOCATION SERVICE <br/>
 * Service to get the device location based on the period set in the "sync_list_key" preference
 */
public class LocationService extends GcmTaskService implements LocationListener {

    private static final String TAG = LocationService.class.getSimpleName();

    // default parameters
    public static final String TASK_GET_LOCATION_PERIODIC = "location_periodic_task";

    // parameters required for sending data back to the activity
    public static final String ACTION_DONE = "GcmTaskService#ACTION_DONE";
    /**
     * Key under which the PokemonLite list travels in the ACTION_DONE broadcast.
     */
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_TAG = "extra_tag";

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * The location from the previous update, compared with each new one to decide whether to
     * search again. Nothing here clears it, so it survives between runs on the same service
     * instance.
     */
    private Location mLastLocation;
    /**
     * At most one search is kept here; starting a new one cancels the current one.
     */
    private GetCatchablePokemons mGetCatchablePokemons;

    /**
     * Reschedules the periodic task with the stored period. Long.parseLong throws if the
     * preference is not a whole number.
     */
    @Override
    public void onInitializeTasks() {
        // setup all necessary tasks here
        String interval = Utils.getPrefs(getApplicationContext()).getString("sync_list_key", "60");
        // Used here as seconds, the unit PeriodicTask periods take; the default is 60.
        long syncFrequency = Long.parseLong(interval);
        LocationService.startPeriodicLocationTask(LocationService.this, syncFrequency, null);
    }

    /**
     * Returns success at once, because the connection and search it starts finish asynchronously
     * after this method returns.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {

        // print the log
        Log.d(TAG, "onRunTask: " + taskParams.getTag());

        // variable to check for notifications
        boolean sendNotification = Utils.getPrefs(getApplicationContext()).getBoolean("notifications", true);

        // check if we should do this
        if (sendNotification) {

            // get location updates
            getLocationUpdates();

        } else {
            // stop everything
            stopLocationUpdates();
            // Turning notifications off cancels the schedule itself, so no further runs happen
            // until startPeriodicLocationTask is called again.
            LocationService.stopPeriodicTask(this);
        }

        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Get Catchable Pokemons
     * Start the AsyncTask to retrieve the catchable pokemons
     */
    private void getCatchablePokemons(Location location) {
        Log.i(TAG, "getCatchablePokemons");
        // check if we already have a task running
        if (mGetCatchablePokemons != null) {
            // cancel(true) keeps the old task's onPostExecute from running, so only the newest
            // location's result is delivered.
            mGetCatchablePokemons.cancel(true);
            mGetCatchablePokemons = null;
        }

        // initialize the task
        mGetCatchablePokemons = new GetCatchablePokemons(this, Utils.getPrefs(this).getString("login_method", null), location);
        // The thread pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        mGetCatchablePokemons.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get Location Updates
     * Start the location updates
     */
    private void getLocationUpdates() {

        // check if we already have the google api client
        if (mGoogleApiClient == null) {
            // request location updates
            createLocationRequest();
            // get the google api client
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            Log.d(TAG, "onConnected");
                            // Updates can only be requested on a connected client, which is why
                            // the request is made here rather than right after connect.
                            startLocationUpdates();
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

        // connect if not null
        if (mGoogleApiClient != null) {
            // connect runs on every task run, but the client and its request are built only the
            // first time. A changed sync_list_key therefore changes the update interval only after
            // the service instance is recreated.
            mGoogleApiClient.connect();
        }

    }

    /**
     * Example: a stored value of 60 gives 60000 ms for both the interval and the fastest interval,
     * so updates arrive at most once a minute.
     */
    protected void createLocationRequest() {
        // get the location update interval from preferences
        String interval = Utils.getPrefs(getApplicationContext()).getString("sync_list_key", "60");
        // the preference is in seconds, the location request takes milliseconds
        long syncFrequency = Long.parseLong(interval) * 1000;
        // initialize the location request
        mLocationRequest = new LocationRequest();
        // set the update interval
        mLocationRequest.setInterval(syncFrequency);
        // use the same frequency to set the fastest interval
        mLocationRequest.setFastestInterval(syncFrequency);
        // set the priority to high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Must run only after mGoogleApiClient is connected and createLocationRequest has run; updates
     * are delivered to onLocationChanged here.
     */
    protected void startLocationUpdates() {
        // request the location updates finally
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Stop Location Updates
     */
    protected void stopLocationUpdates() {
        // stop retrieving location updates and disconnect the google api client
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Both steps are guarded by isConnected, so calling this before connecting, or twice,
            // does nothing.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Broadcasts the list locally under ACTION_DONE with EXTRA_RESULT, then ends this update
     * session so each run delivers at most one result.
     */
    public void sendDataToActivity(ArrayList<PokemonLite> results) {
        // send data to activity
        Intent sendIntent = new Intent();
        sendIntent.setAction(ACTION_DONE);
        sendIntent.putExtra(EXTRA_RESULT, results);
        LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(sendIntent);

        // stop location updates
        stopLocationUpdates();

        // disconnect the google api client
        mGoogleApiClient.disconnect();
    }

    /**
     * Send Notification
     *
     * @param pokemons the array list of pokemons gotten from the Pokemon API
     */
    public void sendNotification(ArrayList<PokemonLite> pokemons) {

        // build intent
        Intent intent = new Intent(this.getApplicationContext(), MapsActivity.class);
        // The notify action, the fromNotification flag, the login method and the list are what
        // MapsActivity receives when the notification is tapped.
        intent.setAction("notify");
        intent.putExtra("fromNotification", true);
        intent.putExtra("login_method", Utils.getPrefs(this).getString("login_method", null));
        intent.putExtra("pokemons", pokemons);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MapsActivity instead of stacking another
        // one. NEW_TASK is required because the start comes from a service, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The cast applies to currentTimeMillis before the mask, which keeps the low 28 bits. The
        // request code is therefore always in 0..268435455 and differs between calls made in
        // different milliseconds, so each PendingIntent is distinct.
        int requestID = (int) System.currentTimeMillis() & 0xfffffff;
        // build pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = getNotificationMessage(pokemons);

        // build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_pokefinder_black)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent);

        // notify
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is always used, so each notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0, builder.build());

        // print log at info level
        Log.i(TAG, "sent notification: " + message);
    }

    /**
     * Get Notification Message
     *
     * @param pokemons the array list of pokemons gotten from Pokemon API
     * @return the notification text listing the pokemon names
     */
    private String getNotificationMessage(ArrayList<PokemonLite> pokemons) {

        StringBuilder sb = new StringBuilder();
        int size = pokemons.size();
        PokemonLite model;
        for (int i = 0; i < size; i++) {

            model = pokemons.get(i);
            // For three names A, B, C this builds "A, " then "B", then the and string and "C". For
            // two names it gives "A" plus the and string plus "B". A single name is appended
            // alone, and an empty list leaves the builder empty.
            if (size > 1) {

                if (i == size - 2) {
                    sb.append(model.getName());
                } else if (i < size - 1) {
                    sb.append(model.getName());
                    sb.append(", ");
                } else if (i == size - 1) {
                    sb.append(getString(R.string.and));
                    sb.append(model.getName());
                }
            } else {
                sb.append(model.getName());
            }
        }

        // The notification_text format receives the count first and the joined names second.
        return String.format(getString(R.string.notification_text), pokemons.size(), sb.toString());
    }

    @Override
    public void onLocationChanged(Location location) {

        // The first update after the service is created always triggers a search.
        if (mLastLocation != null) {
            // calculate the distance to the last location
            float distance = mLastLocation.distanceTo(location);
            // distanceTo is in meters. mLastLocation is replaced on every update, so this compares
            // against the previous update, not the last search. Steps that each stay under 10
            // meters never trigger a search.
            if (distance > 10) {
                // if we are more than 10 meters away from the previous location let's do this
                getCatchablePokemons(location);
            }
        } else {
            // get catchable pokemons
            getCatchablePokemons(location);
        }

        mLastLocation = location;
    }

    /**
     * The task persists across reboots, needs a connected network, and may run up to 5 seconds
     * early within each period. Scheduling again with the same tag replaces the earlier schedule,
     * which is how a new period takes effect.
     */
    public static void startPeriodicLocationTask(Context context, Long repeatPeriod, Bundle extras) {

        Log.d(TAG, "startPeriodicLocationTask with period " + repeatPeriod);
        // get an instance of GcmNetworkManager
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        // build the PeriodicTask
        PeriodicTask.Builder builder = new PeriodicTask.Builder()
                .setService(LocationService.class)
                .setTag(TASK_GET_LOCATION_PERIODIC)
                .setPeriod(repeatPeriod)
                .setFlex(5)
                .setPersisted(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
        if (extras != null) {
            builder.setExtras(extras);
        }
        // schedule the PeriodicTask task
        gcmNetworkManager.schedule(builder.build());
    }

    public static void stopPeriodicTask(Context context) {
        Log.d(TAG, "stopPeriodicTask");
        // Cancels by the same tag and service class used when scheduling.
        GcmNetworkManager.getInstance(context).cancelTask(LocationService.TASK_GET_LOCATION_PERIODIC, LocationService.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
