/*
 * Sends one POST with an empty body to the server's revoke endpoint, with the token as a bearer
 * credential, and logs the status code. Any failure, such as a timeout, is logged and swallowed,
 * so run does not throw.
 */
package tasks;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/** Tells the server that a device token is revoked. */
public final class RevokeTask implements Runnable {
    public final int action;
    public final String token;

    public RevokeTask(int action, String token) {
        this.action = action;
        this.token = token;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("https://app.example/api/device/revoke").openConnection();
            conn.setRequestMethod("POST");
            // Waits up to 15 s to connect and 30 s for the reply.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);
            // Opening and closing the output stream sends the empty body; getResponseCode then
            // completes the request and reads the status.
            conn.getOutputStream().close();
            Log.i("NuraRevoke", "revoke -> " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.w("NuraRevoke", "revoke failed: " + e);
        }
    }
}
