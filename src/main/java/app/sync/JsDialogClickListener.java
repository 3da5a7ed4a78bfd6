/*
 * Resolves a JavaScript dialog's JsResult from a button press, with mode choosing the answer.
 */
package app.sync;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int mode;
    public JsDialogClickListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // Mode 1 cancels; mode 0 and any other value confirm. WebChromeHandler builds the
        // confirm() buttons with 0 and 1 and the alert's OK button with 2.
        switch (mode) {
            case 0 -> result.confirm();
            case 1 -> result.cancel();
            default -> result.confirm();
        }
    }
}
