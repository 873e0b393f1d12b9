/*
 * Runs the camera image review screen. Once the camera is ready, an ItemLoaderTask feeds camera
 * files through addObject, which groups them by base name into ReviewItems in the grid adapter,
 * and onNewObject adds shots taken meanwhile at the front. Picking an item calls showItem, which
 * shows the cached thumbnail and starts an ImageDecodeTask whose bitmap comes back through
 * onImageDecoded. Delete and move run in DeleteFilesTask and MoveFilesTask, and a new one is
 * refused while the deleting flag is set or moveTask is non-null. One exitRunnable on the handler
 * serves both the review and follow timeouts, and exitReview stops loading and starts the next
 * screen once.
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ObjectListener;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PtpDevice;

import java.lang.ref.SoftReference;

/**
 * Review of the camera's images: the grid with thumbnails, the chosen image large, delete and
 * move to the phone. Leaving starts the restore intent it was given, or the start screen.
 */
public class ReviewActivity extends PTPActivity implements AdapterView.OnItemClickListener, ObjectListener {
    /**
     * Created with the activity on the main thread, so it posts there; it carries the delayed exit
     * and the options dialogs, and the camera gets it for object-listener callbacks.
     */
    Handler handler = new Handler();

    ReviewAdapter adapter = null;
    /**
     * Non-null once the camera was ready; onCameraReady starts loading only while it is null, and
     * onNewObject ignores files until it is set.
     */
    ItemLoaderTask itemLoader = null;
    // Loads still running; review only ends by itself when none is left and the grid is empty
    int loadingCount = 0;
    /**
     * Set by deleteItems; while true, further deletes and the delete and move buttons are ignored.
     */
    boolean deleting = false;
    /**
     * Non-null once a move is started; it blocks another move and the delete and move buttons, and
     * receives download progress.
     */
    MoveFilesTask moveTask = null;

    TextView statusText = null;
    private ImageView previewImage = null;
    private ImageView optionsImage = null;

    /**
     * The item shown large; onImageDecoded drops any result for another item, so a late decode
     * can't replace a newer choice.
     */
    private ReviewItem currentItem = null;
    private ImageDecodeTask decodeTask = null;
    /**
     * A single shared instance, so removeCallbacks cancels an earlier timeout before a new one is
     * armed.
     */
    private final ExitReviewRunnable exitRunnable = new ExitReviewRunnable(this);
    /**
     * Lets exitReview run only once even when a timeout, the back key and an empty load all reach
     * it.
     */
    private boolean leaving = false;

    private Intent restoreIntent = null;
    private int reviewSeconds = 0;
    private boolean followShot = false;
    private int followTimeout = 0;
    private long showHandle = -1;
    /**
     * Saved in onCameraReady and passed when startMove registers the object listener.
     */
    private int connectionId = 0;

    /**
     * reviewSeconds > 0 leaves by itself after that many seconds. followShot adds and shows each
     * new image, and followTimeout (> 0) leaves after that many seconds without one. single shows
     * only the large image. object is shown first (null: the newest). restore is started on
     * leaving (null: the start screen).
     */
    public static Intent createIntent(int reviewSeconds, boolean followShot, boolean single, int followTimeout, ObjectInfo object, Intent restore) {
        // The extra keys written here are the ones onCreate reads back.
        Intent launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launch.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.ReviewActivity"));
        launch.putExtra("reviewseconds", reviewSeconds);
        launch.putExtra("followshot", followShot);
        launch.putExtra("single", single);
        launch.putExtra("followtimeout", followTimeout);
        // With no object no handle is written and onCreate falls back to -1; the first item added
        // is still shown because currentItem starts null.
        if (object != null) {
            launch.putExtra("objecthandle", object.handle);
        }
        launch.putExtra("restoreactivity", restore);
        return launch;
    }

    /** Adds one camera file to the grid: to the item of its base name, or as a new item. */
    final void addObject(ObjectInfo object, boolean isNew) {
        // Files are grouped by name without extension: IMG_0001.JPG and a raw IMG_0001 file both
        // join item IMG_0001.
        String path = ReviewItem.baseName(object.filename);
        ReviewItem item = null;
        // Linear search of every item by base name, so the cost grows with the grid.
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (this.adapter.getItem(i).path.equals(path)) {
                item = this.adapter.getItem(i);
            }
        }
        if (item != null) {
            // The existing item changes in place, so the adapter is told to redraw; ReviewItem.add
            // ignores a handle already present.
            item.add(object);
            this.adapter.notifyDataSetChanged();
        } else {
            item = new ReviewItem(path);
            item.add(object);
            // New shots go to position 0, files from the loader are appended in the order they
            // arrive.
            if (isNew) {
                this.adapter.insert(item, 0);
            } else {
                this.adapter.add(item);
            }
        }
        // Shows the item when nothing is shown yet, when it received the requested handle, or for
        // each new shot in follow mode. Example: with showHandle 42, the item that gets handle 42
        // is shown even after an earlier item was.
        if (this.currentItem == null || object.handle == this.showHandle || (isNew && this.followShot)) {
            showItem(item);
        }
        // Each new shot in follow mode restarts the follow timeout.
        if (isNew && this.followShot) {
            scheduleExit(this.followTimeout);
        }
    }

    final void onItemsLoaded() {
        // Pairs with the increment in onCameraReady. Review ends with nothing to show only once no
        // load remains and follow mode, which waits for new shots, is off.
        this.loadingCount--;
        if (this.adapter.getCount() == 0 && this.loadingCount == 0 && !this.followShot) {
            exitReview();
        }
    }

    /** Shows the item large: its thumbnail at once, then the decoded image. Null clears it. */
    final void showItem(ReviewItem item) {
        this.currentItem = item;
        this.adapter.setCurrentItem(item);
        // The earlier decode is cancelled and forgotten; if its bitmap still arrives for another
        // item, onImageDecoded drops it.
        if (this.decodeTask != null) {
            this.decodeTask.cancel(false);
            this.decodeTask = null;
        }
        // Cleared first so the previous item's image never stays beside the new item's status.
        this.previewImage.setImageDrawable(null);
        if (item == null) {
            this.statusText.setText("");
            return;
        }
        // Thumbnails are held softly and may have been collected; then the preview stays empty
        // until decoding ends.
        SoftReference<Bitmap> thumbnail = this.adapter.thumbnailCache.get(item);
        if (thumbnail != null && thumbnail.get() != null) {
            this.previewImage.setImageBitmap(thumbnail.get());
        }
        this.statusText.setText("加载中 ...");
        this.decodeTask = new ImageDecodeTask(this);
        this.decodeTask.execute(item);
    }

    final void onImageDecoded(ReviewItem item, Bitmap bitmap) {
        if (item != this.currentItem) {
            return;
        }
        this.decodeTask = null;
        // A null bitmap means the decode gave no image, so an error status replaces the loading
        // text.
        if (bitmap != null) {
            this.previewImage.setImageBitmap(bitmap);
            this.statusText.setText("");
        } else {
            this.statusText.setText("无法显示图像");
        }
    }

    /**
     * Any pending exit is replaced; 0 or less only cancels. Example: 5 posts the exit 5000 ms
     * later, the long factor keeping the product out of int range.
     */
    private void scheduleExit(int seconds) {
        this.handler.removeCallbacks(this.exitRunnable);
        if (seconds > 0) {
            this.handler.postDelayed(this.exitRunnable, seconds * 1000L);
        }
    }

    /** Returns through the restore intent, or to the start screen. */
    final void exitReview() {
        if (this.leaving) {
            return;
        }
        this.leaving = true;
        this.handler.removeCallbacks(this.exitRunnable);
        // Loading is stopped so no more items or thumbnails arrive while the activity finishes.
        if (this.itemLoader != null) {
            this.itemLoader.cancel(false);
        }
        this.adapter.cancelThumbnailLoads();
        Intent launch = this.restoreIntent;
        // Without a restore intent, LiveViewActivity is started.
        if (launch == null) {
            launch = new Intent();
            launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launch.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.LiveViewActivity"));
        }
        startActivity(launch);
        // Calling overridePendingTransition(0, 0) after both startActivity and finish turns off
        // both transition animations.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /** Deletes every file of the item on the camera. Runs on DeleteFilesTask's thread. */
    final void deleteFromCamera(ReviewItem item) {
        PtpDevice camera = this.bindingConnection.camera;
        // Deletes up to three files, skipping empty slots.
        if (item.primaryObject != null) {
            camera.deleteObject(item.primaryObject.handle);
        }
        if (item.secondaryObject != null) {
            camera.deleteObject(item.secondaryObject.handle);
        }
        if (item.tertiaryObject != null) {
            camera.deleteObject(item.tertiaryObject.handle);
        }
    }

    /** Asks before deleting all count images; onConfirm runs the delete. */
    final void confirmDeleteAll(int count, DeleteAllCallback onConfirm) {
        // The dialog can't be closed by touching outside it; a button or back is needed.
        createDialogBuilder(this).setTitle(R.string.app_name).setMessage("确定删除全部 " + count + " 个图像 ?").setPositiveButton("全部删除", onConfirm).setNegativeButton(R.string.generic_cancel, null).show().setCanceledOnTouchOutside(false);
    }

    final void deleteItems(ReviewItem[] items) {
        // An empty array or a delete already running does nothing.
        if (items.length == 0 || this.deleting) {
            return;
        }
        this.deleting = true;
        new DeleteFilesTask(this, items).execute();
    }

    /**
     * Moves the items' files to the phone. With chooseFiles, items that have more than one file
     * ask first whether to move all files or only the primary (JPEG) one.
     */
    final void moveItems(ReviewItem[] items, boolean chooseFiles) {
        // Only one move at a time; an empty array does nothing.
        if (items.length == 0 || this.moveTask != null) {
            return;
        }
        // True if any item has a second file; only then is the all-or-primary question worth
        // asking.
        boolean severalFiles = false;
        for (ReviewItem item : items) {
            if (item.secondaryObject != null) {
                severalFiles = true;
            }
        }
        if (chooseFiles && severalFiles) {
            // MoveFileTypeListener turns the first entry into mask 7 and the second into mask 1,
            // then calls startMove.
            createDialogBuilder(this).setTitle("传送哪些文件 ?").setItems(new CharSequence[]{"全部文件", "仅主文件 (JPEG)"}, new MoveFileTypeListener(this, items)).setNegativeButton(R.string.generic_cancel, null).show().setCanceledOnTouchOutside(false);
        } else {
            // 7 is 1 | 2 | 4: all three slots of each item.
            startMove(items, 7);
        }
    }

    /** mask: which files of each item (1 primary, 2 secondary, 4 tertiary). */
    final void startMove(ReviewItem[] items, int mask) {
        // The camera reports the bytes done of each download to onProgress.
        this.bindingConnection.camera.setObjectListener(this.connectionId, this.handler, this);
        // moveTask is set before the move starts, so onProgress reaches it and further moves are
        // refused.
        this.moveTask = new MoveFilesTask(this);
        this.moveTask.startMove(items, mask);
    }

    /**
     * Returns the grid to 无 mode and clears the options icon.
     */
    private void leaveSelection() {
        this.adapter.setMode(ReviewMode.无);
        this.optionsImage.setImageDrawable(null);
    }

    public void onDeleteClick(View view) {
        // The options dialog is posted to the handler and not offered while a delete or move runs.
        if (!this.deleting && this.moveTask == null) {
            this.handler.post(new ShowDeleteOptionsRunnable(this));
        }
    }

    public void onMoveClick(View view) {
        if (!this.deleting && this.moveTask == null) {
            this.handler.post(new ShowMoveOptionsRunnable(this));
        }
    }

    /** In a selection mode, deletes or moves the chosen items and leaves the mode. */
    public void onOptionsClick(View view) {
        ReviewMode mode = this.adapter.getMode();
        if (mode == ReviewMode.无) {
            return;
        }
        // The selection is read before leaveSelection switches the adapter back to 无.
        ReviewItem[] items = this.adapter.getSelectedItems();
        leaveSelection();
        if (mode == ReviewMode.删除) {
            deleteItems(items);
        } else {
            // Moves from a selection skip the all-or-primary question and take every file (mask
            // 7).
            moveItems(items, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReviewItem item = this.adapter.getItem(position);
        // In 无 mode a tap shows the item; in a selection mode it toggles the item's selection.
        if (this.adapter.getMode() == ReviewMode.无) {
            showItem(item);
        } else {
            this.adapter.toggleSelection(item);
        }
    }

    @Override
    public void onObjectAdded(int connectionId, ObjectInfo objectInfo) {
        // new images come through onNewObject
    }

    @Override
    public void onProgress(int connectionId, long bytesDone) {
        if (this.moveTask != null) {
            // The byte count is narrowed to int for setCurrentBytes.
            this.moveTask.setCurrentBytes((int) bytesDone);
        }
    }

    @Override
    public void onNewObject(int connectionId, ObjectInfo objectInfo) {
        // The base class handles the object first; a new file is added only after loading began
        // and never while leaving.
        super.onNewObject(connectionId, objectInfo);
        if (this.itemLoader != null && objectInfo != null && !this.leaving) {
            addObject(objectInfo, true);
        }
    }

    @Override
    public boolean onCameraReady(int connectionId) {
        boolean ready = super.onCameraReady(connectionId);
        // Loading starts only on the first ready callback; later ones keep the existing loader.
        if (ready && this.itemLoader == null) {
            this.connectionId = connectionId;
            this.adapter.setLoadingEnabled(true);
            // Decremented again in onItemsLoaded.
            this.loadingCount++;
            this.itemLoader = new ItemLoaderTask(this);
            // Loads from the storage ids held by the base activity.
            this.itemLoader.start(this.storageIds);
            // Follow mode arms its timeout now, so review ends if no shot arrives within
            // followTimeout seconds.
            if (this.followShot) {
                scheduleExit(this.followTimeout);
            }
        }
        return ready;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a selection mode; only in 无 does it leave review.
        if (this.adapter.getMode() != ReviewMode.无) {
            leaveSelection();
        } else {
            exitReview();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // Without extras every option keeps its default: no timeouts, no follow mode, no restore
        // intent, no requested handle.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            this.restoreIntent = (Intent) extras.getParcelable("restoreactivity");
            this.reviewSeconds = extras.getInt("reviewseconds", 0);
            this.followShot = extras.getBoolean("followshot", false);
            this.followTimeout = extras.getInt("followtimeout", 0);
            this.showHandle = extras.getLong("objecthandle", -1);
        }
        this.setContentView(R.layout.activity_review);
        this.statusText = (TextView) findViewById(R.id.text_status);
        this.previewImage = (ImageView) findViewById(R.id.image_preview);
        this.optionsImage = (ImageView) findViewById(R.id.image_options);
        this.adapter = new ReviewAdapter(this);
        GridView grid = (GridView) findViewById(R.id.grid_review);
        grid.setAdapter(this.adapter);
        grid.setOnItemClickListener(this);
        // single hides the grid, leaving only the large image.
        if (extras != null && extras.getBoolean("single", false)) {
            grid.setVisibility(View.GONE);
        }
        // Starts the review timeout; 0 arms nothing.
        scheduleExit(this.reviewSeconds);
    }

    @Override
    public void onDestroy() {
        // The pending exit and thumbnail loads are stopped so they don't run after the activity is
        // destroyed.
        this.handler.removeCallbacks(this.exitRunnable);
        if (this.adapter != null) {
            this.adapter.cancelThumbnailLoads();
        }
        super.onDestroy();
    }
}
