// Stand-in for Google Play services' task scheduler (not served here): the service a task runs in.
// Started with a task's tag it runs that task; started without one it sets its tasks up again.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String EXTRA_TAG = "tag";

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        if (tag == null) {
            onInitializeTasks();
        } else {
            // onRunTask runs on the main thread with its result ignored; Play services uses a
            // worker thread and can reschedule.
            onRunTask(new TaskParams(tag));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
