/*
 * Gets LiveViewControl's frames; the next is fetched only after onFrame returns.
 */
package eu.chainfire.libdslr;

public interface LiveViewCallback {
    void onFrame(int connectionId, LiveViewFrame frame);
}
