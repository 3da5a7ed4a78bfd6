/*
 * Runs one MainActivity action chosen by its action code, so a single Runnable type can be posted
 * for each job. The jobs are starting or stopping voice input, marking the web page linked or
 * unlinked, initializing the app, and requesting a permission. Both fields are fixed at
 * construction.
 */
package app.sync;

import android.content.pm.PackageManager;
import android.speech.SpeechRecognizer;
import android.webkit.WebSettings;

import core.AppInit;

import tech.fenvirel.nura.MainActivity;

public final class MainActivityTask implements Runnable {
        public final MainActivity activity;
        public MainActivityTask(MainActivity a, int action) { this.activity = a; this.action = action; }

        public final int action;

        @Override
        public final void run() {
            MainActivity activity = this.activity;
            switch (action) {
                case 0:
                // Voice input starts only while the loaded page's host matches this exact host; on
                // any other host nothing happens.
                if ("app.example".equals(activity.pageHost)) {
                    // Without PERMISSION_GRANTED, voiceRequested is flagged and the
                    // grant is requested with request code 15.
                    if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        activity.voiceRequested = true;
                        activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 15);
                    } else {
                        // Permission is already granted, so listening starts at once.
                        activity.startListening();
                    }
                }
                return;
                case 1:
                // The recognizer may never have been created; stopping is then skipped.
                SpeechRecognizer recognizer = activity.speechRecognizer;
                if (recognizer != null) recognizer.stopListening();
                return;
                case 2:
                WebSettings settings = activity.webView.getSettings();
                // The check stops the " linked" marker from being appended twice when this action
                // repeats.
                if (!settings.getUserAgentString().contains(" linked")) {
                    settings.setUserAgentString(settings.getUserAgentString() + " linked");
                }
                // Sets the page flag, then dispatches a "nura:linked" event, before asking the
                // activity for notification access.
                activity.webView.evaluateJavascript("window.__nuraLinked=true;window.dispatchEvent(new Event('nura:linked'))", null);
                activity.requestNotificationAccess();
                break;
                case 3:
                WebSettings settings2 = activity.webView.getSettings();
                // Removes every " linked" occurrence and clears the flag; no event is dispatched
                // on unlinking.
                settings2.setUserAgentString(settings2.getUserAgentString().replace(" linked", ""));
                activity.webView.evaluateJavascript("window.__nuraLinked=false", null);
                break;
                case 4:
                // Initialization is handed the application context, not the activity.
                AppInit.init(activity.getApplicationContext());
                break;
                default:
                // Any unlisted code, for example 5, requests activity-recognition permission with
                // request code 16.
                String[] permissions = {"android.permission.ACTIVITY_RECOGNITION"};
                activity.requestPermissions(permissions, 16);
                break;
            }
        }
}
