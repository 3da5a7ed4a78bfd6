package requests;

/**
 * Stand-in for the Health Connect client's internal RemoteFutureOperation.
 */
public interface RequestTask {
}
