package app.mapimport;

/**
 * Told when results have been loaded: by ResultCache (through ActivityTask) once its scan of the
 * result folder is done, and by CourseResults once a course's results are read.
 */
public interface Overlay {
    void onResultsLoaded();
}
