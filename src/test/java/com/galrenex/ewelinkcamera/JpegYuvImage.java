/*
 * Shadows YuvImage so that compressToJpeg really encodes: it reads the real object's NV21 bytes,
 * converts the requested rectangle to RGB pixel by pixel and writes that out as JPEG through
 * ImageIO. MediaTest installs it through @Config(shadows).
 */
package com.galrenex.ewelinkcamera;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Robolectric has no JPEG encoder behind YuvImage: one on javax.imageio, as a phone has. */
@Implements(YuvImage.class)
public class JpegYuvImage {
    /**
     * Robolectric injects the YuvImage this shadow serves, so its data, width and height are the
     * ones the app built it with.
     */
    @RealObject
    YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
        // NV21 layout: a Y plane of width*height bytes, then one interleaved V,U pair for each 2x2
        // block of pixels.
        byte[] nv21 = image.getYuvData();
        int w = image.getWidth();
        BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = rect.left + x;
                int py = rect.top + y;
                // Skips the Y plane, goes to chroma row py/2 (each w bytes), and clears the low
                // bit of px so that both pixels of a pair share it; e.g. w=4, h=2, px=3, py=1
                // gives 8+0+2=10.
                int uv = w * image.getHeight() + py / 2 * w + (px & ~1);
                int luma = nv21[py * w + px] & 0xFF;
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // Full-range BT.601 YUV to RGB, packed as 0xRRGGBB.
                rgb.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8
                        | clamp(luma + 1.772 * u));
            }
        }
        // ImageIO returns false when it has no writer for "jpg".
        return ImageIO.write(rgb, "jpg", stream);
    }

    private static int clamp(double value) {
        // Limits to 0..255, then truncates, so -3.2 becomes 0 and 255.9 becomes 255.
        return (int) Math.max(0, Math.min(255, value));
    }
}
