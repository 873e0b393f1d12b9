// Pictures of the stand-in camera (StubCamera): real JPEG files drawn with java.awt and encoded by
// javax.imageio, each in its own colour with its number drawn in seven-segment digits (no fonts).
package eu.chainfire.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

class Jpeg {
    // segments a..g (bit 0..6) lit for each digit
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A width x height JPEG whose colour follows hue (0..1) and which shows number. */
    static byte[] make(int width, int height, int number, float hue) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue + 0.5f, 0.8f, 0.3f));
        String digits = Integer.toString(number);
        int s = Math.max(4, Math.min(width / (digits.length() * 2 + 1), height / 4));
        int t = Math.max(1, s / 5);
        int x = (width - digits.length() * s * 3 / 2) / 2;
        int y = (height - 2 * s) / 2;
        for (char c : digits.toCharArray()) {
            int m = SEGMENTS[c - '0'];
            if ((m & 1) != 0) g.fillRect(x, y, s, t);
            if ((m & 2) != 0) g.fillRect(x + s - t, y, t, s);
            if ((m & 4) != 0) g.fillRect(x + s - t, y + s, t, s);
            if ((m & 8) != 0) g.fillRect(x, y + 2 * s - t, s, t);
            if ((m & 16) != 0) g.fillRect(x, y + s, t, s);
            if ((m & 32) != 0) g.fillRect(x, y, t, s);
            if ((m & 64) != 0) g.fillRect(x, y + s - t / 2, s, t);
            x += s * 3 / 2;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "jpg", out)) {
                throw new IOException("no JPEG writer");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
