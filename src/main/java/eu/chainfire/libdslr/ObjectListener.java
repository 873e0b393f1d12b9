/*
 * Reports added camera objects and a transfer's progress in bytes.
 */
package eu.chainfire.libdslr;

public interface ObjectListener {
    void onObjectAdded(int connectionId, ObjectInfo objectInfo);

    void onProgress(int connectionId, long bytesDone);
}
