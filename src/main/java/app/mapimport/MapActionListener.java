package app.mapimport;

/**
 * Told by CourseUploader when an upload or delete on the server has ended: whether it succeeded,
 * and a message (the error, or what the caller needs next).
 */
public interface MapActionListener {
    void onUploadFinished(boolean success, String message);
}
