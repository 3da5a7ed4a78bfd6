/*
 * Navigation client with two modes: mode 0 for the main WebView and any other mode for popup
 * windows. In mode 0 it stores the current host in the activity's pageHost at page start and
 * finish, flushes cookies after each load and sends every link through
 * MainActivity.handleDeepLink. Also in mode 0, a failed main-frame load is replaced with an inline
 * offline page. Popups load https themselves, swallow several other schemes and pass the rest to
 * handleDeepLink. Both modes cancel every SSL error.
 */
package app.sync;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tech.fenvirel.nura.MainActivity;

public final class PageWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final int mode;
    public PageWebViewClient(MainActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap favicon) {
        switch (mode) {
            case 0 -> {
                MainActivity a = activity;
                // pageHost holds the current page's host and is never null. It is empty for a
                // missing or unparsable URL. WorkoutBridge compares it before each workout call.
                try { a.pageHost = url == null ? "" : Uri.parse(url).getHost(); if (a.pageHost == null) a.pageHost = ""; }
                catch (Exception ignored) { a.pageHost = ""; }
                super.onPageStarted(v, url, favicon);
            }
            default -> super.onPageStarted(v, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        switch (mode) {
            case 0 -> {
                MainActivity a = activity;
                // Read again at finish so pageHost matches the URL the load ended on, with the
                // same empty-string fallback.
                try { a.pageHost = url == null ? "" : Uri.parse(url).getHost(); if (a.pageHost == null) a.pageHost = ""; }
                catch (Exception ignored) { a.pageHost = ""; }
                // flush writes the cookies held in memory to persistent storage, so the session
                // outlives the process.
                CookieManager.getInstance().flush();
            }
            default -> super.onPageFinished(v, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        return switch (mode) {
            // handleDeepLink's answer decides: true stops the WebView from loading the URL itself.
            case 0 -> MainActivity.handleDeepLink(activity, request.getUrl());
            default -> {
                // A null scheme becomes "", which matches none of the cases below and so goes to
                // handleDeepLink.
                String s = request.getUrl().getScheme() == null ? "" : request.getUrl().getScheme();
                // https returns false and loads inside the popup. http, nura, file, javascript and
                // data return true and are never opened. Anything else, such as mailto, goes to
                // handleDeepLink.
                yield s.equals("https") ? false
                    : (s.equals("http") || s.equals("nura") || s.equals("file")
                        || s.equals("javascript") || s.equals("data")) ? true
                    : MainActivity.handleDeepLink(activity, request.getUrl());
            }
        };
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (mode) {
            case 0 -> {
                // Failures of subresources such as images or scripts are ignored, so one broken
                // asset does not replace the whole page.
                if (!request.isForMainFrame()) return;
                String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                    + "<body style='font-family:sans-serif;text-align:center;padding:64px 24px;color:#1B1B1F'>"
                    + "<h2>You're offline</h2>"
                    + "<p style='color:#5B5B66'>Nura couldn't reach the internet. Meals you log are saved on your phone and sync later.</p>"
                    + "<a href='nura://retry' style='display:inline-block;margin-top:24px;background:#FC4C02;color:#fff;padding:14px 28px;border-radius:14px;text-decoration:none;font-weight:bold'>Try again</a>"
                    + "</body></html>";
                // The Try again link uses the nura scheme, so mode 0's shouldOverrideUrlLoading
                // passes it to handleDeepLink.
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
            default -> super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (mode) {
            // Cancelling aborts the load, so neither mode ever continues past a certificate error.
            case 0 -> handler.cancel();
            default -> handler.cancel();
        }
    }
}
