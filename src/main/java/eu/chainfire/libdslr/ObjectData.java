package eu.chainfire.libdslr;

/** Thumbnail data of an object just added on the camera. */
public class ObjectData {
    public ObjectInfo info;
    public byte[] data;

    public ObjectData(ObjectInfo info, byte[] data) {
        this.info = info;
        this.data = data;
    }

    public void release() {
        data = null;
    }
}
