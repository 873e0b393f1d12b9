/*
 * startTask marks the slot busy and queues the task on the shared thread pool. doInBackground then
 * turns the slot's bytes into a bitmap, and it releases the frame and the slot's bytes whatever
 * the outcome. Back on the UI thread, onPostExecute clears the decoding flag, drops the task from
 * the activity's queue and shows any bitmap. slot must be set before startTask is called.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import eu.chainfire.libdslr.CameraUtils;
import eu.chainfire.libdslr.FrameArea;
import eu.chainfire.libdslr.LiveViewFrame;
import eu.chainfire.libdslr.NativeFilters;

/**
 * Decodes the JPEG of one live view frame in its slot, applies the live view settings (BT601,
 * filter, AF areas, mirroring, night mode) and hands the bitmap to the screen.
 */
class DecodeTask extends AsyncTask<LiveViewFrame, Void, Bitmap> {
    final LiveViewActivity activity;
    DecodeSlot slot = null;

    DecodeTask(LiveViewActivity liveViewActivity) {
        this.activity = liveViewActivity;
    }

    void startTask(LiveViewFrame[] frames) {
        // Set before executing, so the slot is not taken as free while the task is still waiting
        // in the pool.
        slot.decoding = true;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frames);
    }

    @Override
    protected Bitmap doInBackground(LiveViewFrame... frames) {
        LiveViewFrame frame = frames[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A mutable bitmap is needed so that setPixels can write the processed pixels back
            // into it.
            options.inMutable = true;
            // "performance" decodes to 16 bits per pixel, "quality" to 32
            options.inPreferredConfig = activity.rendererQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(slot.data, 0, slot.dataLength, options);
            // Undecodable bytes give null. The finally block still releases the frame, and
            // onPostExecute then shows nothing.
            if (bitmap == null) {
                return null;
            }
            FrameArea[] areas = frame.areas;
            // The pixels are copied out only when at least one step has work to do, so a plain
            // frame skips the copy.
            if (activity.bt601 || (activity.filter != NativeFilters.NONE) || (areas != null && areas.length > 0)
                    || (activity.mirroring != NativeFilters.MIRROR_NONE) || activity.nightMode) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                if (activity.bt601) {
                    NativeFilters.bt601(pixels);
                }
                NativeFilters.filter(pixels, w, h, activity.filter);
                // Areas are drawn before mirroring, so they turn with the picture.
                if (areas != null) {
                    for (FrameArea area : areas) {
                        drawArea(pixels, w, h, area);
                    }
                }
                NativeFilters.mirror(pixels, w, h, activity.mirroring);
                if (activity.nightMode) {
                    NativeFilters.nightMode(pixels);
                }
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            }
            return bitmap;
        } catch (Exception e) {
            CameraUtils.logException(e);
            return null;
        } finally {
            // Runs on success, on null and on an exception alike, so neither the frame nor the
            // slot's bytes are kept after a decode.
            frame.release();
            slot.data = null;
            slot.dataLength = 0;
        }
    }

    /** A two pixel frame around the area: green once the camera has focused there, else white. */
    private static void drawArea(int[] pixels, int w, int h, FrameArea area) {
        int color = (area.state != 0) ? 0xFF00FF00 : 0xFFFFFFFF;
        int left = Math.max(0, area.x);
        int top = Math.max(0, area.y);
        // Edges are clipped to the bitmap. An area wholly outside it leaves top past bottom or
        // left past right, so no pixel is set.
        int right = Math.min(w - 1, area.x + area.width - 1);
        int bottom = Math.min(h - 1, area.y + area.height - 1);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // A pixel within two of any edge belongs to the frame. For a 10 by 10 area, rows
                // and columns 0, 1, 8 and 9 are painted.
                if ((x - left < 2) || (right - x < 2) || (y - top < 2) || (bottom - y < 2)) {
                    pixels[y * w + x] = color;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        slot.decoding = false;
        if (activity.decodeQueue != null) {
            activity.decodeQueue.remove(this);
        }
        if (bitmap != null) {
            activity.showFrame(slot, bitmap);
        }
    }
}
