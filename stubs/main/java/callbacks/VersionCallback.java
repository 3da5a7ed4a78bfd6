package callbacks;

/**
 * Stand-in for the Health Connect client's internal version-check callback: the future the call
 * completes, the client, the lowest service version the call needs and the request it runs.
 */
public final class VersionCallback {
    public Object result;
    public Object client;
    public int minVersion;
    public Object request;
}
