// Stand-in for the WebRTC library class JavaI420Buffer: an I420 picture in three Java byte
// buffers; crop and scale are done in Java (nearest sample) instead of native libyuv.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                           int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /**
     * Heap buffers pass here; the library's wrap also throws IllegalArgumentException when any
     * buffer is not direct.
     */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
                                      ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV,
                                      Runnable releaseCallback) {
        if (dataY == null || dataU == null || dataV == null) {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
        int chromaHeight = (height + 1) / 2;
        if (dataY.remaining() < strideY * (height - 1) + width
                || dataU.remaining() < strideU * (chromaHeight - 1) + (width + 1) / 2
                || dataV.remaining() < strideV * (chromaHeight - 1) + (width + 1) / 2) {
            throw new IllegalArgumentException("Data buffers too small for " + width + "x" + height);
        }
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
                dataV.slice(), strideV, releaseCallback);
    }

    /**
     * Allocates heap buffers without a release callback; the library allocates direct native
     * memory and frees it when the count reaches zero.
     */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(width, height, ByteBuffer.allocate(width * height), width,
                ByteBuffer.allocate(chromaWidth * chromaHeight), chromaWidth,
                ByteBuffer.allocate(chromaWidth * chromaHeight), chromaWidth, null);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        int left = refCount.decrementAndGet();
        if (left == 0 && releaseCallback != null) {
            releaseCallback.run();
        } else if (left < 0) {
            throw new IllegalStateException("JavaI420Buffer released more often than retained");
        }
    }

    /**
     * Always copies into a new buffer; when the crop size equals the scale size the library
     * instead returns a view that shares this buffer's memory and retains it.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        if (cropX < 0 || cropY < 0 || cropWidth <= 0 || cropHeight <= 0
                || cropX + cropWidth > width || cropY + cropHeight > height
                || scaleWidth <= 0 || scaleHeight <= 0) {
            throw new IllegalArgumentException("Bad crop " + cropX + "," + cropY + " " + cropWidth + "x"
                    + cropHeight + " of " + width + "x" + height + " to " + scaleWidth + "x" + scaleHeight);
        }
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight,
                out.dataY, out.strideY, scaleWidth, scaleHeight);
        // Chroma is half size: the crop rectangle is halved (rounded to cover the luma area).
        int cx = cropX / 2;
        int cy = cropY / 2;
        int cw = Math.max(1, Math.min((cropX + cropWidth + 1) / 2, (width + 1) / 2) - cx);
        int ch = Math.max(1, Math.min((cropY + cropHeight + 1) / 2, (height + 1) / 2) - cy);
        int sw = (scaleWidth + 1) / 2;
        int sh = (scaleHeight + 1) / 2;
        scalePlane(dataU, strideU, cx, cy, cw, ch, out.dataU, out.strideU, sw, sh);
        scalePlane(dataV, strideV, cx, cy, cw, ch, out.dataV, out.strideV, sw, sh);
        return out;
    }

    /** Nearest-sample scaling of a rectangle of one plane into a whole destination plane. */
    private static void scalePlane(ByteBuffer src, int srcStride, int srcX, int srcY, int srcW, int srcH,
                                   ByteBuffer dst, int dstStride, int dstW, int dstH) {
        int[] columns = new int[dstW];
        for (int x = 0; x < dstW; x++) {
            columns[x] = srcX + (int) (((2L * x + 1) * srcW) / (2L * dstW));
        }
        byte[] row = new byte[dstW];
        for (int y = 0; y < dstH; y++) {
            int srcRow = (srcY + (int) (((2L * y + 1) * srcH) / (2L * dstH))) * srcStride;
            for (int x = 0; x < dstW; x++) {
                row[x] = src.get(srcRow + columns[x]);
            }
            ByteBuffer target = dst.duplicate();
            target.position(y * dstStride);
            target.put(row, 0, dstW);
        }
    }
}
