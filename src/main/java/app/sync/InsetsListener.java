/*
 * Fits the activity's layout to the window insets. The web view gets margins equal to the
 * system-bar, keyboard and cutout insets, and the splash view is resized to the top inset's
 * height. The listener then consumes the insets.
 */
package app.sync;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import tech.fenvirel.nura.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
        public InsetsListener(MainActivity a, View view) {
            this.activity = a;
            this.view = view;
        }

        public final MainActivity activity;
        public final View view;

        @Override
        public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            final MainActivity a = activity;
            View splash = view;
            int top;
            int bottom;
            int left;
            int right;
            // API 30 and above merges system bars, IME and display cutout into one Insets value;
            // older versions use the system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                left = system.left;
                top = system.top;
                right = system.right;
                bottom = system.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) a.webView.getLayoutParams();
            // Margins replace any earlier ones, so the web view always sits inside the current
            // insets.
            params.setMargins(left, top, right, bottom);
            a.webView.setLayoutParams(params);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) splash.getLayoutParams();
            // Only the height changes; a 24 px top inset makes the splash view 24 px tall.
            p.height = top;
            splash.setLayoutParams(p);
            // Returning CONSUMED stops further dispatch of these insets to child views.
            return WindowInsets.CONSUMED;
        }
}
