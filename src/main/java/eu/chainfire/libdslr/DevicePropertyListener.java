/*
 * Receives one changed device property per call, tagged with its connection.
 */
package eu.chainfire.libdslr;

public interface DevicePropertyListener {
    void onPropertyChanged(int connectionId, long propertyCode, long value, int size);
}
