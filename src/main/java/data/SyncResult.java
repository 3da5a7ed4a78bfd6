package data;

/** The outcome of one health sync, as shown to the user. */
public final class SyncResult {
    public final String message;
    public final boolean success;

    public SyncResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }
}
