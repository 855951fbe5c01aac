// Stand-in for Google Play services' task scheduler (not served here): keeps one task per tag and,
// every period, starts the task's service with its tag from the main looper.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> mScheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        mContext = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new GcmNetworkManager(application);
        }
        return sInstance;
    }

    public synchronized void schedule(final Task task) {
        // Only a PeriodicTask gets past this cast; Play services also schedules one-off tasks.
        final long periodMs = ((PeriodicTask) task).period * 1000;
        cancel(task.tag);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, task.service).putExtra(GcmTaskService.EXTRA_TAG, task.tag);
                if (task.extras != null) {
                    intent.putExtras(task.extras);
                }
                mContext.startService(intent);
                mHandler.postDelayed(this, periodMs);
            }
        };
        mScheduled.put(task.tag, run);
        mHandler.postDelayed(run, periodMs);
    }

    /**
     * The service is ignored here, while Play services cancels the tag only for that service.
     */
    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        cancel(tag);
    }

    private void cancel(String tag) {
        Runnable run = mScheduled.remove(tag);
        if (run != null) {
            mHandler.removeCallbacks(run);
        }
    }
}
