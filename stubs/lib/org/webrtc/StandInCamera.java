// Stand-in for the camera hardware behind the WebRTC library's camera classes (not a library
// class itself): two cameras, "0" facing back and "1" facing front, each making I420 frames of a
// bright square moving across a colour gradient, at the asked size and rate, on its own thread.
// Torch brightens the picture, low-light mode (max ISO) amplifies it, rotation is frame metadata.
// setStill() stops the square.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each camera sends frames from one daemon thread on a schedule fixed at start(): late frames go
 * out back to back, and once more than a second behind it stops catching up. stop() waits up to 2
 * s for that thread unless called from it. Each frame is released when the listener returns, so a
 * listener that keeps one must retain it. The gradient background is cached until torch or
 * low-light changes.
 */
public final class StandInCamera {
    static final String BACK_CAMERA = "0";
    static final String FRONT_CAMERA = "1";
    private static final int SECONDS_PER_CROSSING = 2;
    private static volatile boolean still;

    interface FrameListener {
        void onFrame(VideoFrame frame);
    }

    private final String name;
    private final int width;
    private final int height;
    private final int framerate;
    private volatile int rotation;
    private volatile boolean torch;
    private volatile boolean lowLight;
    private volatile boolean running;
    private Thread thread;
    private String backgroundKey;
    private byte[] backgroundY;
    private byte[] backgroundU;
    private byte[] backgroundV;

    StandInCamera(String name, int width, int height, int framerate) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /** True: the square stays where it is (a still scene), false: it moves again. */
    public static void setStill(boolean on) {
        still = on;
    }

    static String[] deviceNames() {
        return new String[]{BACK_CAMERA, FRONT_CAMERA};
    }

    static List<CameraEnumerationAndroid.CaptureFormat> supportedFormats(String name) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        if (BACK_CAMERA.equals(name)) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(1920, 1080, 15000, 30000));
        }
        if (BACK_CAMERA.equals(name) || FRONT_CAMERA.equals(name)) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15000, 30000));
            formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000));
        }
        return formats;
    }

    /** Why a camera can't be opened with these settings, or null when it can. */
    static String checkOpen(String name, int width, int height, int framerate) {
        if (!Arrays.asList(deviceNames()).contains(name)) {
            return "Unknown camera: " + name;
        }
        if (width <= 0 || height <= 0 || framerate <= 0) {
            return "Bad capture format " + width + "x" + height + "@" + framerate;
        }
        return null;
    }

    /** A capturer for the library enumerators: its sessions only deliver the frames. */
    static CameraVideoCapturer createPlainCapturer(String name, CameraVideoCapturer.CameraEventsHandler handler,
                                                   CameraEnumerator enumerator) {
        return new CameraCapturer(name, handler, enumerator) {
            @Override
            protected void createCameraSession(CameraSession.CreateSessionCallback callback,
                                               CameraSession.Events events, android.content.Context context,
                                               SurfaceTextureHelper helper, String cameraName,
                                               int w, int h, int fps) {
                if (StandInCameraSession.opening(callback, events, cameraName, w, h, fps)) {
                    new StandInCameraSession(events, cameraName, w, h, fps).begin(callback);
                }
            }
        };
    }

    void setRotation(int rotation) {
        // Wraps into 0..359, then rounds down to a multiple of 90: -90 gives 270, 100 gives 90.
        this.rotation = ((rotation % 360) + 360) % 360 / 90 * 90;
    }

    void setTorch(boolean torch) {
        this.torch = torch;
    }

    boolean isTorch() {
        return torch;
    }

    void setLowLight(boolean lowLight) {
        this.lowLight = lowLight;
    }

    synchronized void start(final FrameListener listener) {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(() -> {
            final long period = 1_000_000_000L / framerate;
            long start = System.nanoTime();
            long index = 0;
            long shown = 0;
            while (running) {
                long wait = start + index * period - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                } else if (wait < -1_000_000_000L) {
                    // Sinks were slower than the frame rate for a second: drop the backlog.
                    start = System.nanoTime() - index * period;
                }
                if (!running) {
                    break;
                }
                if (!still) {
                    shown = index;
                }
                index++;
                VideoFrame frame = makeFrame(shown);
                try {
                    listener.onFrame(frame);
                } finally {
                    frame.release();
                }
            }
        }, "StandInCamera-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        Thread worker;
        synchronized (this) {
            running = false;
            worker = thread;
            thread = null;
        }
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Frame number index: the gradient and the square at its place index / framerate s in. */
    VideoFrame makeFrame(long index) {
        prepareBackground();
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = buffer.getDataY();
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        y.put(backgroundY);
        u.put(backgroundU);
        v.put(backgroundV);

        int side = Math.max(2, (height / 4) & ~1);
        int travel = Math.max(1, width - side);
        long cycle = 2L * SECONDS_PER_CROSSING * framerate;
        long phase = index % cycle;
        long half = cycle / 2;
        // Triangle wave over cycle = 4 s of frames. At 30 fps the cycle is 120 and half is 60. For
        // 640x480, side is 120 and travel is 520, so phase 90 maps to 120 - 90 = 30 and left = 30
        // * 520 / 60 = 260, kept even.
        int left = (int) ((phase <= half ? phase : cycle - phase) * travel / half) & ~1;
        int top = ((height - side) / 2) & ~1;
        byte luma = (byte) level(235);
        for (int row = top; row < top + side && row < height; row++) {
            for (int col = left; col < left + side && col < width; col++) {
                y.put(row * width + col, luma);
            }
        }
        int chromaWidth = (width + 1) / 2;
        for (int row = top / 2; row < (top + side) / 2; row++) {
            for (int col = left / 2; col < (left + side) / 2 && col < chromaWidth; col++) {
                u.put(row * chromaWidth + col, (byte) 84);
                v.put(row * chromaWidth + col, (byte) 200);
            }
        }
        return new VideoFrame(buffer, rotation, System.nanoTime());
    }

    /** The luma a surface of brightness base shows with the torch and gain. */
    private int level(int base) {
        int value = base;
        if (torch) {
            value += 60;
        }
        if (lowLight) {
            // Gain of 8/5 above black: 100 becomes 16 + 84 * 8 / 5 = 150. With the torch, 235 + 60
            // is clamped back to 235.
            value = 16 + (value - 16) * 8 / 5;
        }
        return Math.max(16, Math.min(235, value));
    }

    private void prepareBackground() {
        String key = torch + "/" + lowLight;
        if (key.equals(backgroundKey)) {
            return;
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        backgroundY = new byte[width * height];
        backgroundU = new byte[chromaWidth * chromaHeight];
        backgroundV = new byte[chromaWidth * chromaHeight];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                backgroundY[row * width + col] = (byte) level(40 + 130 * col / width + 50 * row / height);
            }
        }
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                backgroundU[row * chromaWidth + col] = (byte) (108 + 40 * col / chromaWidth);
                backgroundV[row * chromaWidth + col] = (byte) (148 - 40 * row / chromaHeight);
            }
        }
        backgroundKey = key;
    }
}
