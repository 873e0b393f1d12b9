/*
 * Backs the review image grid. It holds review items, builds each cell with a thumbnail and a
 * background colour that marks the current or selected items, and tracks the selection for the
 * current ReviewMode. In 无 mode the selection is just currentItem; in the other modes it is
 * selectedItems, seeded with currentItem when the mode is set. Thumbnails come from a
 * soft-reference cache or are queued as ThumbnailRequest entries in thumbnailRequests, which
 * loadThumbnail edits under that list's lock. A ThumbnailLoaderTask that is given this adapter is
 * started in the constructor and stopped by cancelThumbnailLoads.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.chainfire.libdslr.PTPActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/** Image grid adapter */
public class ReviewAdapter extends ArrayAdapter<ReviewItem> {
    private LayoutInflater inflater = null;
    PTPActivity activity = null;
    private ReviewItem currentItem = null;
    private volatile ReviewMode mode = ReviewMode.无;
    private ArrayList<ReviewItem> selectedItems = null;
    volatile boolean loadingEnabled = false;
    /**
     * The VM may clear soft references under memory pressure. An entry can remain with a cleared
     * bitmap, and loadThumbnail treats that as a miss.
     */
    HashMap<ReviewItem, SoftReference<Bitmap>> thumbnailCache = new HashMap();
    /**
     * Requests with a view are inserted at index 0; requests without a view are appended at the
     * end.
     */
    ArrayList<ThumbnailRequest> thumbnailRequests = new ArrayList();
    private ThumbnailLoaderTask thumbnailLoader = new ThumbnailLoaderTask(this);

    /**
     * Shows a cached bitmap at once when the reference still holds one and a view is given;
     * otherwise it falls through to queuing a request.
     */
    final void loadThumbnail(ReviewItem item, ImageView imageView) {
        SoftReference<Bitmap> softReference = this.thumbnailCache.get(item);
        if (softReference != null && softReference.get() != null) {
            Bitmap bitmap = softReference.get();
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }
        synchronized (this.thumbnailRequests) {
            if (imageView == null) {
                // Drop a pending request for this item, or queue one without a view
                int index = this.thumbnailRequests.size() - 1;
                boolean found = false;
                // Searches from the newest end and removes only the first match. A second call
                // with a null view for the same item therefore cancels the first: it acts as a
                // toggle.
                while (index >= 0) {
                    if (this.thumbnailRequests.get(index).item == item) {
                        found = true;
                        this.thumbnailRequests.remove(index);
                        break;
                    }
                    index--;
                }
                if (!found) {
                    ThumbnailRequest request = new ThumbnailRequest(this);
                    request.imageView = null;
                    request.item = item;
                    this.thumbnailRequests.add(request);
                }
            } else {
                try {
                    // Shows the loading image while waiting; if that runs out of memory, the view
                    // is cleared instead.
                    imageView.setImageResource(R.drawable.thumb_loading_big);
                } catch (OutOfMemoryError e) {
                    imageView.setImageDrawable(null);
                }
                // Removes every earlier request for this view, so a recycled view loads only the
                // item it was most recently asked to show.
                for (int index = this.thumbnailRequests.size() - 1; index >= 0; index--) {
                    if (this.thumbnailRequests.get(index).imageView == imageView) {
                        this.thumbnailRequests.remove(index);
                    }
                }
                ThumbnailRequest request = new ThumbnailRequest(this);
                request.imageView = imageView;
                request.item = item;
                // Index 0 puts this request ahead of all earlier ones.
                this.thumbnailRequests.add(0, request);
            }
        }
    }

    public ReviewMode getMode() {
        return this.mode;
    }

    public void setCurrentItem(ReviewItem item) {
        this.currentItem = item;
        notifyDataSetChanged();
    }

    /**
     * Any mode other than 无 starts a fresh selection, dropping earlier picks and seeded with
     * currentItem if it is set; 无 discards the list.
     */
    public void setMode(ReviewMode reviewMode) {
        this.mode = reviewMode;
        if (this.mode == ReviewMode.无) {
            this.selectedItems = null;
        } else {
            this.selectedItems = new ArrayList();
            if (this.currentItem != null) {
                this.selectedItems.add(this.currentItem);
            }
        }
        notifyDataSetChanged();
    }

    public void setLoadingEnabled(boolean enabled) {
        this.loadingEnabled = enabled;
    }

    @Override
    public void add(ReviewItem item) {
        addItem(item);
    }

    public int getSelectedCount() {
        // In 无 mode the count is 1 with a current item and 0 without; in the other modes it is the
        // size of the list.
        return this.mode == ReviewMode.无 ? this.currentItem == null ? 0 : 1 : this.selectedItems.size();
    }

    /**
     * In 无 mode, tapping the current item clears it and tapping any other item makes it current.
     * In the other modes the item is added to or removed from the selection.
     */
    public void toggleSelection(ReviewItem item) {
        if (this.mode == ReviewMode.无) {
            if (this.currentItem == item) {
                setCurrentItem(null);
            } else {
                setCurrentItem(item);
            }
        } else if (this.selectedItems.indexOf(item) > -1) {
            this.selectedItems.remove(this.selectedItems.indexOf(item));
            notifyDataSetChanged();
        } else {
            this.selectedItems.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Picks the item to show next to the given one. Null gives the first item, the last item gives
     * the one before it, and any other item gives the one after. With A, B, C: null gives A, B
     * gives C, C gives B. With one item, any non-null item gives null, as does an item not in the
     * list.
     */
    public ReviewItem getNextItem(ReviewItem item) {
        if (item == null && getCount() > 0) {
            return getItem(0);
        }
        if (getCount() < 2) {
            return null;
        }
        if (item == getItem(getCount() - 1)) {
            return getItem(getCount() - 2);
        }
        for (int i = 0; i < getCount() - 1; i++) {
            if (getItem(i) == item) {
                return getItem(i + 1);
            }
        }
        return null;
    }

    public ReviewItem[] getSelectedItems() {
        // Uses the same rule as getSelectedCount and returns a new array, which is empty when
        // nothing is selected.
        return this.mode == ReviewMode.无 ? this.currentItem == null ? new ReviewItem[0] : new ReviewItem[]{this.currentItem} : this.selectedItems.toArray(new ReviewItem[this.selectedItems.size()]);
    }

    public void addItem(ReviewItem item) {
        super.add(item);
    }

    /**
     * Copies the current items into a new array in adapter order, so callers iterate a fixed
     * snapshot.
     */
    public ReviewItem[] getAllItems() {
        ReviewItem[] items = new ReviewItem[getCount()];
        for (int i = 0; i < getCount(); i++) {
            items[i] = getItem(i);
        }
        return items;
    }

    public ReviewAdapter(PTPActivity ptpActivity) {
        super(ptpActivity, R.layout.listview_review_item);
        this.activity = ptpActivity;
        this.inflater = (LayoutInflater) ptpActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader is started here, before any item has been added.
        this.thumbnailLoader.startTask();
    }

    public void cancelThumbnailLoads() {
        // cancel(true) may interrupt the loader. Clearing afterwards leaves no queued requests and
        // no cached bitmaps, and nothing in this class restarts the loader.
        this.thumbnailLoader.cancel(true);
        this.thumbnailRequests.clear();
        this.thumbnailCache.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        // A given convertView is reused instead of inflating a new row.
        if (convertView == null) {
            itemView = this.inflater.inflate(R.layout.listview_review_item, null);
        } else {
            itemView = convertView;
        }
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_option_item);
        LinearLayout container = (LinearLayout) itemView.findViewById(R.id.image_option_container);
        ReviewItem item = getItem(position);
        imageView.setTag(item);
        loadThumbnail(item, imageView);
        // The index is -1 when the item is not selected, or when there is no selection list, as in
        // 无 mode.
        int selectedIndex = this.selectedItems != null ? this.selectedItems.indexOf(item) : -1;
        // Selected items are red in 删除 mode and green in 移动 mode. In 无 mode the current item is
        // white. Everything else is black.
        if (this.mode == ReviewMode.删除 && selectedIndex > -1) {
            container.setBackgroundColor(Color.RED);
        } else if (this.mode != ReviewMode.移动 || selectedIndex <= -1) {
            if (this.mode == ReviewMode.无 && item == this.currentItem) {
                container.setBackgroundColor(Color.WHITE);
            } else {
                container.setBackgroundColor(Color.BLACK);
            }
        } else {
            container.setBackgroundColor(Color.GREEN);
        }
        return itemView;
    }
}
