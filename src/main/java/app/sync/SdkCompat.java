package app.sync;

import android.app.ActivityManager;
import android.os.ext.SdkExtensions;

import java.util.List;

/** Wrappers for newer platform APIs. */
public abstract class SdkCompat {

    public static int getSdkExtensionVersion() {
        // Returns the SDK extension version for API level 34.
        return SdkExtensions.getExtensionVersion(android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }

    /** All recorded historical process exit reasons of this app. */
    public static List getHistoricalExitReasons(ActivityManager am) {
        // A null package means this app, and pid 0 and max 0 request all records.
        return am.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
