package requests;

/**
 * Stand-in for the Health Connect client's internal request that drops a service connection.
 */
public final class CancelRequest {
    public CancelRequest(Object serviceKey) {
    }
}
