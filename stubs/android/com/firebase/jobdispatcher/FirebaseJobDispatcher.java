/*
 * Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (library not served): keeps jobs by tag and, on the
 * main looper, starts each job's service at the start of its window while its network constraint holds;
 * a recurring job is then due again.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {
    private static final Map<String, Runnable> scheduled = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        synchronized (scheduled) {
            Runnable old = scheduled.remove(job.tag);
            if (old != null) {
                handler.removeCallbacks(old);
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // A job is skipped when there is no connected network, rather than held until
                    // a network appears as the library does. A one-off job then never runs, and
                    // the window end is ignored.
                    if (networkAllows(job)) {
                        context.startService(new Intent(context, job.service));
                    }
                    if (job.recurring) {
                        handler.postDelayed(this, job.trigger.windowStart * 1000L);
                    }
                }
            };
            scheduled.put(job.tag, run);
            handler.postDelayed(run, job.trigger.windowStart * 1000L);
        }
    }

    private boolean networkAllows(Job job) {
        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        }
        return true;
    }
}
