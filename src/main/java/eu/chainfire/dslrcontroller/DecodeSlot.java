package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;

/**
 * One place for a live view frame: the JPEG bytes waiting to be decoded, and the bitmap decoded
 * from them. A slot is free when it is neither being decoded nor shown.
 */
class DecodeSlot {
    final LiveViewActivity activity;
    byte[] data = null;
    int dataLength = 0;
    Bitmap bitmap = null;
    boolean decoding = false;
    boolean shown = false;

    DecodeSlot(LiveViewActivity liveViewActivity) {
        this.activity = liveViewActivity;
    }

    boolean isFree() {
        return !decoding && !shown;
    }

    /** Empties a free slot before a new frame goes in. */
    void reset() {
        data = null;
        dataLength = 0;
        bitmap = null;
    }
}
