package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;

/**
 * Shows the newest image in the interactive panel; a null bitmap (not decodable) changes nothing.
 */
class ThumbnailRunnable implements Runnable {
    final TimeLapseView view;
    private final Bitmap bitmap;

    ThumbnailRunnable(TimeLapseView tlv, Bitmap bm) {
        view = tlv;
        bitmap = bm;
    }

    @Override
    public void run() {
        if ((bitmap != null) && (view.thumbnail != null)) {
            view.thumbnail.setImageBitmap(bitmap);
        }
    }
}
