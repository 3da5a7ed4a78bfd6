package requests;

/**
 * Stand-in for the Health Connect client's internal ApiVersionException: the service is older
 * than the call needs.
 */
public final class VersionMismatchException extends Exception {
    public VersionMismatchException(int remoteVersion, int minVersion) {
        super("Service version " + remoteVersion + " is below the required " + minVersion);
    }
}
