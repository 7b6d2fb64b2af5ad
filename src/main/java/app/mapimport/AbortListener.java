package app.mapimport;

/**
 * Told by CloudFileDownloader when a download has ended: the id or name it was started with,
 * whether it succeeded, and the error message (or the file name) it ended with.
 */
public interface AbortListener {
    void onFinished(String id, boolean success, String message);
}
