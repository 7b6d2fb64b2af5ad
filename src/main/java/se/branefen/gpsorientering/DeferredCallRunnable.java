/*
 * Wraps a deferred call: when run, it passes the stored CourseUploader and path array to
 * CourseUploader.writeArchive.
 */
package se.branefen.gpsorientering;

final class DeferredCallRunnable implements Runnable {

    final CourseUploader owner;
    final String[] paths;

    DeferredCallRunnable(CourseUploader owner, String[] paths) {
        this.owner = owner;
        this.paths = paths;
    }

    @Override
    public final void run() {
        CourseUploader.writeArchive(owner, this.paths);
    }

}
