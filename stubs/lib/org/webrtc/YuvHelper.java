// Stand-in for the WebRTC library class YuvHelper: I420 to NV12 conversion written in Java
// (the library does it in native libyuv).
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {

    /**
     * Writes a packed Y plane (stride width) followed by interleaved U,V pairs (stride
     * 2 * ceil(width / 2)) into dst, from its start. The source buffers are read from index 0.
     */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        if (dst.capacity() < minSize) {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + minSize + " was " + dst.capacity());
        }
        byte[] row = new byte[Math.max(width, chromaWidth * 2)];
        for (int y = 0; y < height; y++) {
            ByteBuffer source = srcY.duplicate();
            source.position(y * srcStrideY);
            source.get(row, 0, width);
            ByteBuffer target = dst.duplicate();
            target.position(y * width);
            target.put(row, 0, width);
        }
        int uvStart = width * height;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                row[2 * x] = srcU.get(y * srcStrideU + x);
                row[2 * x + 1] = srcV.get(y * srcStrideV + x);
            }
            ByteBuffer target = dst.duplicate();
            target.position(uvStart + y * chromaWidth * 2);
            target.put(row, 0, chromaWidth * 2);
        }
    }
}
