/*
 * Methods exposed to page JavaScript for voice input and workout step tracking. Speech start and
 * stop are posted to the main handler as MainActivityTask codes 0 and 1. The workout calls run on
 * the calling thread and return JSON strings. Each workout call first checks that pageHost, which
 * PageWebViewClient sets, equals app.example, and returns "{}" if it does not.
 */
package app.sync;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import tech.fenvirel.nura.MainActivity;

public final class WorkoutBridge {
    public final MainActivity activity;
    public WorkoutBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public void startSpeech() {
        MainActivity a = activity;
        a.mainHandler.post(new MainActivityTask(a, 0));
    }

    @JavascriptInterface
    public void stopSpeech() {
        MainActivity a = activity;
        a.mainHandler.post(new MainActivityTask(a, 1));
    }

    @JavascriptInterface
    public String workoutStart() {
        String result;
        MainActivity a = activity;
        if (!"app.example".equals(a.pageHost)) return "{}";
        // With a step sensor, counting starts only when ACTIVITY_RECOGNITION is already granted.
        // Without a sensor, buildState reports available as false and nothing starts.
        if (a.getStepCounter().stepSensor != null) {
            if (a.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                a.getStepCounter().startCounting();
                result = a.getStepCounter().buildState().toString();
            } else {
                // Without the permission, the flag is set and task 5 is posted to the main
                // handler. The answer then comes from stepStatusJson(true) instead of a running
                // state.
                a.stepPermissionRequested = true;
                a.mainHandler.post(new MainActivityTask(a, 5));
                result = a.stepStatusJson(true);
            }
        } else result = a.getStepCounter().buildState().toString();
        return result;
    }

    @JavascriptInterface
    public String workoutStop() {
        MainActivity a = activity;
        if (!"app.example".equals(a.pageHost)) return "{}";
        StepCounter counter = a.getStepCounter();
        JSONObject state;
        // Locking the counter keeps onSensorChanged and startCounting from running between reading
        // the final state and clearing it.
        synchronized (counter) {
            // The state is read before running is cleared, so the returned JSON still holds the
            // final step count.
            state = counter.buildState();
            counter.prefs.edit().putBoolean("running", false).apply();
            if (counter.listening) { counter.sensorManager.unregisterListener(counter); counter.listening = false; }
            // Resets latestValue to -1, the "no reading" value the counter starts with.
            counter.latestValue = -1f;
        }
        return state.toString();
    }

    @JavascriptInterface
    public String workoutState() {
        String result;
        MainActivity a = activity;
        if (!"app.example".equals(a.pageHost)) return "{}";
        result = a.stepStatusJson(false);
        return result;
    }
}
