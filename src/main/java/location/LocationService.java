/*
 * A singleton that gathers GPS fixes through LocationTask. That task registers itself as a
 * LocationListener on the main looper and then blocks a pool thread on a latch until stopped, so
 * its status reads RUNNING for as long as updates are wanted. init runs once. startUpdates first
 * asks for permission through PermissionHelper when needed. stopUpdates ends the task, while pause
 * and resume only detach and reattach the listener. The latest fix is read as JSON through
 * getCurrentTask().toJson().
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

import permission.PermissionHelper;

public class LocationService {

    /**
     * Set once by init; getInstance returns null before that.
     */
    private static LocationService instance;

    private final Context context;
    private final LocationManager locationManager;
    private LocationTask currentTask;

    /** Receives GPS updates from its start until it is stopped; runs while they are wanted. */
    public class LocationTask extends AsyncTask<Void, Void, Void> implements LocationListener {
        /**
         * Count of one: stop releases it once, which lets doInBackground return.
         */
        private final CountDownLatch stopped = new CountDownLatch(1);
        /**
         * Volatile because the listener writes it on the main thread while toJson may read it from
         * another thread.
         */
        private volatile Location latest;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the thread that executes the task, so the listener is
            // registered before the background wait begins.
            requestUpdates();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This wait is what keeps the task RUNNING; only stop or an interrupt ends it.
                stopped.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return null;
        }

        void requestUpdates() {
            // A minimum time and distance of 0 delivers every fix; passing the main looper sends
            // callbacks to the main thread whatever thread calls this.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }

        void removeUpdates() {
            locationManager.removeUpdates(this);
        }

        /**
         * Removing updates before releasing the latch means no fix is recorded after the task has
         * finished.
         */
        void stop() {
            removeUpdates();
            stopped.countDown();
        }

        @Override
        public void onLocationChanged(Location location) {
            latest = location;
        }

        public String toJson() {
            Location location = latest;
            if (location == null) {
                // The string "null" is itself valid JSON, so callers can embed the result either
                // way.
                return "null";
            }
            try {
                return new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("time", location.getTime())
                        .toString();
            } catch (JSONException e) {
                return "null";
            }
        }
    }

    private LocationService(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized void init(Context context) {
        if (instance != null) {
            // A second init throws; TestApp clears instance by reflection for this reason.
            throw new IllegalStateException("LocationService is already set up");
        }
        instance = new LocationService(context);
    }

    public static LocationService getInstance() {
        return instance;
    }

    public void startUpdates() {
        // Only fine location is checked, but the request asks for fine and coarse together, and
        // the callback gets a single boolean for both.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startTask();
        } else {
            PermissionHelper
                    .request(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .onResult(granted -> {
                        if (granted) {
                            startTask();
                        }
                    });
        }
    }

    private synchronized void startTask() {
        // Ending any earlier task first keeps at most one registered listener and one blocked pool
        // thread.
        stopUpdates();
        currentTask = new LocationTask();
        // The thread pool executor keeps the blocked doInBackground off the serial executor that
        // plain execute() would share with other AsyncTasks.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized void stopUpdates() {
        if (currentTask != null) {
            currentTask.stop();
            currentTask = null;
        }
    }

    /**
     * The latch is left alone, so the task stays RUNNING and resume can register the same listener
     * again.
     */
    public synchronized void pause() {
        if (currentTask != null) {
            currentTask.removeUpdates();
        }
    }

    public synchronized void resume() {
        if (currentTask != null) {
            currentTask.requestUpdates();
        }
    }

    public synchronized AsyncTask.Status getStatus() {
        // Null, not a status, when no task exists; MainActivityTest checks this after recreate.
        return currentTask == null ? null : currentTask.getStatus();
    }

    public synchronized LocationTask getCurrentTask() {
        return currentTask;
    }
}
