package com.dorrinia.workspace;

/**
 * Receives the progress of a long running operation.
 */
public interface ProgressCallback {

    void start();

    /**
     * @param percent done so far, 0 to 100
     */
    void progress(double percent);

    void done();
}
