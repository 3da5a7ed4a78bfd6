package client;

import android.os.Handler;

/**
 * Stand-in for the Health Connect client's internal Client: its connection key, and the
 * connection manager whose handler runs the queued requests.
 */
public final class ServiceClient {
    public Object serviceKey;
    public HandlerHolder handlerHolder;

    /**
     * Stand-in for the Health Connect client's internal ConnectionManager.
     */
    public static final class HandlerHolder {
        public Handler handler;
    }
}
