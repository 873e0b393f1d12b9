/*
 * Callback for a step's progress, as an amount done out of a total.
 */
package eu.chainfire.libdslr;

public interface ProgressCallback {
    void onProgress(int progress, int total);
}
