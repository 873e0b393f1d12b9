/*
 * Holds the camera's identity and capabilities with no logic of its own. Each string and each code
 * array starts empty, so a field that is never filled reads as empty instead of null.
 */
package eu.chainfire.libdslr;

/** The PTP DeviceInfo dataset, filled in by PtpDevice. */
public class DeviceInfo {
    public int standardVersion;
    public long vendorExtensionId;
    public int vendorExtensionVersion;
    public String vendorExtensionDesc = "";
    public int functionalMode;
    public int[] operationsSupported = new int[0];
    public int[] eventsSupported = new int[0];
    public int[] devicePropertiesSupported = new int[0];
    public int[] captureFormats = new int[0];
    public int[] imageFormats = new int[0];
    public String manufacturer = "";
    public String model = "";
    public String deviceVersion = "";
    public String serialNumber = "";
}
