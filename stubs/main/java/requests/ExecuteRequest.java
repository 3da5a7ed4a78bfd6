package requests;

import androidx.health.platform.client.impl.ipc.RemoteFutureOperation;

import client.ServiceClient;

/**
 * Stand-in for the Health Connect client's internal queued operation, which runs a request on the
 * service and completes a future with its outcome.
 */
public final class ExecuteRequest {
    public ExecuteRequest(ServiceClient client, Object serviceKey, RemoteFutureOperation request, Object future) {
    }
}
