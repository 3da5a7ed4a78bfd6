/*
 * Browser chrome client with two modes: mode 0 for the main WebView and any other mode for popups,
 * where most callbacks fall back to the default WebChromeClient. Mode 0 shows native dialogs for
 * alert and confirm and moves permission requests onto the UI thread. It also opens window.open
 * targets in a full-screen dialog with its own WebView, and serves file inputs from the camera or
 * the system picker. The popup WebView gets clients in mode 1, whose onCloseWindow dismisses the
 * popup. The pending file chooser callback and the camera URI stay on the activity until the
 * activity result arrives.
 */
package app.sync;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

import tasks.MessageRunnable;
import tech.fenvirel.nura.MainActivity;

public final class WebChromeHandler extends WebChromeClient {
    public final MainActivity activity;
    public final int mode;
    public WebChromeHandler(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        switch (mode) {
            // The request goes to the UI thread inside a MessageRunnable tagged 10. WebView keeps
            // it pending until grant or deny is called on it.
            case 0 -> { MainActivity a = activity; a.runOnUiThread(new MessageRunnable(10, this, request)); }
            default -> super.onPermissionRequest(request);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        switch (mode) {
            case 0 -> {
                MainActivity a = activity;
                // Returning true tells WebView the app answers the dialog itself, so both OK (mode
                // 2, confirm) and a cancel resolve the JsResult.
                new AlertDialog.Builder(a)
                    .setMessage(message)
                    .setPositiveButton("OK", new JsDialogClickListener(result, 2))
                    .setOnCancelListener(new JsDialogCancelListener(result, 1))
                    .show();
                return true;
            }
            default -> {
                return super.onJsAlert(view, url, message, result);
            }
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        switch (mode) {
            case 0 -> {
                MainActivity a = activity;
                // Only OK confirms, so confirm() returns true only when OK is pressed; Cancel and
                // a cancelled dialog both cancel.
                new AlertDialog.Builder(a)
                    .setMessage(message)
                    .setPositiveButton("OK", new JsDialogClickListener(result, 0))
                    .setNegativeButton("Cancel", new JsDialogClickListener(result, 1))
                    .setOnCancelListener(new JsDialogCancelListener(result, 0))
                    .show();
                return true;
            }
            default -> {
                return super.onJsConfirm(view, url, message, result);
            }
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
        switch (mode) {
            case 0 -> {
                // Without a user gesture, a popup opens only while the opener is on app.example.
                // String.valueOf turns a null URL into "null", which has no host and fails the
                // check.
                if (!userGesture && !"app.example".equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) return false;
                MainActivity a = activity;
                // Closes any earlier popup before popupWebView and popupDialog are replaced.
                a.dismissPopup();
                a.popupWebView = new WebView(a);
                WebSettings s = a.popupWebView.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                // The popup can't read local files or content providers, and it blocks http
                // content on https pages.
                s.setAllowFileAccess(false);
                s.setAllowContentAccess(false);
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                // Copied from the main WebView, so both send the same user agent.
                s.setUserAgentString(a.webView.getSettings().getUserAgentString());
                // Third-party cookies are accepted in the popup.
                CookieManager.getInstance().setAcceptThirdPartyCookies(a.popupWebView, true);
                a.popupWebView.setWebViewClient(new PageWebViewClient(a, 1));
                a.popupWebView.setWebChromeClient(new WebChromeHandler(a, 1));
                a.popupDialog = new Dialog(a, android.R.style.Theme_Material_Light_NoActionBar);
                a.popupDialog.setContentView(a.popupWebView);
                a.popupDialog.setOnKeyListener(new BackKeyListener(a));
                a.popupDialog.show();
                ((WebView.WebViewTransport) msg.obj).setWebView(a.popupWebView);
                // Setting the popup on the WebViewTransport and sending msg completes the opener's
                // window.open with this WebView.
                msg.sendToTarget();
                return true;
            }
            default -> {
                return super.onCreateWindow(view, dialog, userGesture, msg);
            }
        }
    }

    @Override
    public void onCloseWindow(WebView w) {
        switch (mode) {
            // Only popup clients (mode 1) act here, closing the dialog on window.close(); the main
            // WebView falls back to the default.
            case 1 -> { MainActivity a = activity; a.dismissPopup(); }
            default -> super.onCloseWindow(w);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> incoming, FileChooserParams params) {
        switch (mode) {
            case 0 -> {
                MainActivity a = activity;
                // An earlier chooser that was never answered is resolved with null, so that input
                // is released before the new callback is stored.
                if (a.filePathCallback != null) a.filePathCallback.onReceiveValue(null);
                a.filePathCallback = incoming;
                try {
                    // The camera is used only when the input asks for capture and CAMERA is
                    // already granted; otherwise the system chooser built from params opens.
                    // Request codes 14 and 11 tell the two results apart in the activity.
                    if (params.isCaptureEnabled() && a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        File dir = new File(a.getCacheDir(), "captures");
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                        File file = File.createTempFile("photo_", ".jpg", dir);
                        // The photo goes into a cache file shared through FileProvider. The write
                        // grant lets the camera app fill it, and cameraPhotoUri keeps the URI
                        // for the result.
                        a.cameraPhotoUri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", file);
                        a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, a.cameraPhotoUri)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 14);
                    } else {
                        a.startActivityForResult(params.createIntent(), 11);
                    }
                    return true;
                } catch (Exception e) {
                    // Returning false means WebView will not use this callback, so the activity
                    // does not keep it.
                    a.filePathCallback = null;
                    return false;
                }
            }
            default -> {
                return super.onShowFileChooser(view, incoming, params);
            }
        }
    }
}
