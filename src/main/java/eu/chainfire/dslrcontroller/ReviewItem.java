package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ObjectInfo;

/**
 * One shot in review: the camera's files that share a base name. The JPEG is the primary object
 * (or the first file when there is none), the other files follow as secondary and tertiary.
 */
class ReviewItem {
    String path = null;
    ObjectInfo primaryObject = null;
    ObjectInfo secondaryObject = null;
    ObjectInfo tertiaryObject = null;

    ReviewItem(String path) {
        this.path = path;
    }

    /** "IMG_0001.JPG" gives "IMG_0001". */
    static String baseName(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot > -1 ? filename.substring(0, dot) : filename;
    }

    boolean contains(long handle) {
        return (primaryObject != null && primaryObject.handle == handle) || (secondaryObject != null && secondaryObject.handle == handle) || (tertiaryObject != null && tertiaryObject.handle == handle);
    }

    static boolean isJpeg(ObjectInfo object) {
        String name = object.filename.toUpperCase();
        return name.endsWith(".JPG") || name.endsWith(".JPEG");
    }

    /**
     * A JPEG takes the primary slot and moves the others down. A fourth file is dropped, and
     * a file already in the item is not added again.
     */
    void add(ObjectInfo object) {
        if (contains(object.handle)) {
            return;
        }
        if (primaryObject != null && isJpeg(object) && !isJpeg(primaryObject)) {
            tertiaryObject = secondaryObject;
            secondaryObject = primaryObject;
            primaryObject = null;
        }
        if (primaryObject == null) {
            primaryObject = object;
        } else if (secondaryObject == null) {
            secondaryObject = object;
        } else if (tertiaryObject == null) {
            tertiaryObject = object;
        }
    }
}
