package eu.chainfire.libdslr;

/**
 * Where captured images are kept: CAMERA (on the camera only), or a folder on the phone that the
 * user may pick (PtpDevice.getStorageLocations), known by a stable id.
 */
public class StorageLocation {
    public static final StorageLocation CAMERA = new StorageLocation("camera", "相机", null);

    private final String id;
    private final String name;
    private final String path;

    public StorageLocation(String id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
