package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/** A queued thumbnail load: the item, and the grid view waiting for it (null = cache only) */
class ThumbnailRequest {
    final ReviewAdapter adapter;
    ReviewItem item = null;
    ImageView imageView = null;
    Bitmap bitmap = null;

    ThumbnailRequest(ReviewAdapter reviewAdapter) {
        this.adapter = reviewAdapter;
    }

    /**
     * Runs on the UI thread. A recycled view shows another item by now, so it only gets the
     * bitmap while its tag is still this item.
     */
    void show() {
        this.adapter.thumbnailCache.put(this.item, new SoftReference<Bitmap>(this.bitmap));
        if (this.imageView != null && this.imageView.getTag() == this.item) {
            this.imageView.setImageBitmap(this.bitmap);
        }
    }
}
