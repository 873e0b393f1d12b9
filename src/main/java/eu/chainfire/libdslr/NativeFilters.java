package eu.chainfire.libdslr;

import android.graphics.Bitmap;

/**
 * Pixel filters for live view and review, in plain Java on ARGB pixels. filter is one of
 * NONE, EXPOSURE, CONTRAST, PEAKING, LUMINANCE, CHANNEL (the menu's filter order); mirroring is
 * MIRROR_NONE, MIRROR_X, MIRROR_Y or MIRROR_XY.
 */
public class NativeFilters {
    public static final int NONE = 0;
    public static final int EXPOSURE = 1;
    public static final int CONTRAST = 2;
    public static final int PEAKING = 3;
    public static final int LUMINANCE = 4;
    public static final int CHANNEL = 5;
    public static final int MIRROR_NONE = 0;
    public static final int MIRROR_X = 1;
    public static final int MIRROR_Y = 2;
    public static final int MIRROR_XY = 3;

    /** Applies a filter to a review image or thumbnail, in place (bitmap must be mutable). */
    public static void filterReview(Bitmap bitmap, int filter) {
        if (filter == NONE) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        filter(pixels, w, h, filter);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static int luma(int p) {
        return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
    }

    private static int clamp(int v) {
        return (v < 0) ? 0 : ((v > 255) ? 255 : v);
    }

    private static int rgb(int r, int g, int b) {
        return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * EXPOSURE marks blown highlights red and crushed shadows blue; CONTRAST stretches around mid
     * grey by 1.5; PEAKING marks sharp edges green; LUMINANCE is grey; CHANNEL keeps only the
     * clipped channels of each pixel.
     */
    public static void filter(int[] pixels, int w, int h, int filter) {
        int[] source = (filter == PEAKING) ? pixels.clone() : null;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            switch (filter) {
                case EXPOSURE: {
                    int y = luma(p);
                    pixels[i] = (y >= 250) ? 0xFFFF0000 : ((y <= 5) ? 0xFF0000FF : p);
                    break;
                }
                case CONTRAST:
                    pixels[i] = rgb(128 + (r - 128) * 3 / 2, 128 + (g - 128) * 3 / 2, 128 + (b - 128) * 3 / 2);
                    break;
                case PEAKING: {
                    int x = i % w;
                    if ((x > 0) && (x < w - 1) && (i >= w) && (i < pixels.length - w)) {
                        int gx = luma(source[i + 1]) - luma(source[i - 1]);
                        int gy = luma(source[i + w]) - luma(source[i - w]);
                        if (gx * gx + gy * gy > 64 * 64) {
                            pixels[i] = 0xFF00FF00;
                        }
                    }
                    break;
                }
                case LUMINANCE: {
                    int y = luma(p);
                    pixels[i] = rgb(y, y, y);
                    break;
                }
                case CHANNEL:
                    pixels[i] = rgb((r >= 250) ? 255 : 0, (g >= 250) ? 255 : 0, (b >= 250) ? 255 : 0);
                    break;
                default:
                    return;
            }
        }
    }

    /** Flips the image left-right (X), upside down (Y) or both (XY). */
    public static void mirror(int[] pixels, int w, int h, int mirroring) {
        boolean x = (mirroring == MIRROR_X) || (mirroring == MIRROR_XY);
        boolean y = (mirroring == MIRROR_Y) || (mirroring == MIRROR_XY);
        if (!x && !y) {
            return;
        }
        int[] source = pixels.clone();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                pixels[row * w + col] = source[(y ? h - 1 - row : row) * w + (x ? w - 1 - col : col)];
            }
        }
    }

    /** Expands BT.601 studio range (16..235) to full range (0..255). */
    public static void bt601(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = rgb((((p >> 16) & 0xFF) - 16) * 255 / 219, (((p >> 8) & 0xFF) - 16) * 255 / 219, ((p & 0xFF) - 16) * 255 / 219);
        }
    }

    /** Night mode: the image in red only, its brightness from the luminance. */
    public static void nightMode(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = rgb(luma(pixels[i]), 0, 0);
        }
    }
}
