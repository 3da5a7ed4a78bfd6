/*
 * Resolves a JavaScript dialog's JsResult when the dialog is cancelled, for example by Back, so
 * the page's alert or confirm call is not left waiting.
 */
package app.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final JsResult result;
    public final int mode;
    public JsDialogCancelListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void onCancel(DialogInterface d) {
        // Every mode cancels, so a dismissed confirm() returns false to the script.
        switch (mode) {
            case 0 -> result.cancel();
            default -> result.cancel();
        }
    }
}
