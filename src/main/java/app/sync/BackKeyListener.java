/*
 * Handles key presses on the popup dialog: a released Back key steps the popup WebView back
 * through its history, or closes the popup when there is no history left.
 */
package app.sync;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import tech.fenvirel.nura.MainActivity;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;
    public BackKeyListener(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean onKey(DialogInterface d, int key, KeyEvent e) {
        MainActivity a = activity;
        // Only ACTION_UP acts, so one press moves one step. Returning true consumes the release;
        // other keys return false and get the dialog's normal handling.
        if (key == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
            WebView w = a.popupWebView;
            if (w != null && w.canGoBack()) w.goBack();
            else a.dismissPopup();
            return true;
        }
        return false;
    }
}
