/*
 * Turns WebView download requests into DownloadManager jobs that save to the public Downloads
 * folder. Each job carries the page's cookies and user agent, so the server sees the same session
 * as the WebView. Only https URLs on host app.example are handled; any other request is dropped
 * without a message. A failure while building or enqueuing the job shows a long toast instead.
 */
package app.sync;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import tech.fenvirel.nura.MainActivity;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;
    public DownloadStarter(MainActivity activity) { this.activity = activity; }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        MainActivity a = activity;
        Uri uri = Uri.parse(url);
        // A null scheme or host also fails these equals checks, so such URLs return early.
        if (!"https".equals(uri.getScheme()) || !"app.example".equals(uri.getHost())) return;
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // DownloadManager fetches the file itself, outside the WebView, so the session cookies
            // are copied in; without them the request would go out without the signed-in session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", userAgent);
            // guessFileName takes the Content-Disposition name first and falls back to the URL,
            // fitting the extension to the MIME type. The same name serves as the notification
            // title and the file name on disk.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            request.setMimeType(mimetype)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(a, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(a, "Couldn't start the download", Toast.LENGTH_LONG).show();
        }
    }
}
