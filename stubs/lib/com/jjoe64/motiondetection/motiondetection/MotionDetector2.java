// Stand-in for MotionDetector2 of the jjoe64 motion detection library, which no registry serves:
// a small working detector written from its callers (MotionDetectService). It compares the mean
// luma of a grid of cells between successive NV21 frames.
package com.jjoe64.motiondetection.motiondetection;

public class MotionDetector2 {

    /** Called on the detecting thread with the frame in which motion was seen. */
    public interface MotionDetectorCallback {
        void onMotionDetected(byte[] frame);
    }

    /** The frame is split into GRID_COLUMNS x GRID_ROWS cells. */
    private static final int GRID_COLUMNS = 16;
    private static final int GRID_ROWS = 12;
    /** A cell changes when its mean luma moves by more than leniency * this. */
    private static final int LUMA_STEP_PER_LENIENCY = 4;

    private final MotionDetectorCallback callback;
    private volatile int leniency;
    /** Cell means of the previous frame; null before the first frame or after a size change. */
    private State previous;

    /**
     * leniency: the lower, the more sensitive. A cell counts as changed when its mean luma moves by
     * more than 4 * leniency (after taking out a change of the whole picture's brightness), and
     * motion is reported when at least leniency cells changed.
     */
    public MotionDetector2(MotionDetectorCallback callback, int leniency) {
        this.callback = callback;
        this.leniency = leniency;
    }

    public void setLeniency(int leniency) {
        this.leniency = leniency;
    }

    /**
     * Compares the luma (the first width * height bytes of nv21) with the previous frame's and
     * calls back with nv21 when enough cells changed. Frames are expected one at a time, on one
     * thread.
     */
    public void detect(byte[] nv21, int width, int height) {
        if (width < GRID_COLUMNS || height < GRID_ROWS || nv21 == null || nv21.length < width * height) {
            throw new IllegalArgumentException("frame of " + (nv21 == null ? 0 : nv21.length)
                    + " bytes does not hold a " + width + "x" + height + " luma plane");
        }
        State current = new State(cellMeans(nv21, width, height), GRID_COLUMNS, GRID_ROWS);
        State last = previous;
        previous = current;
        if (last == null || last.getWidth() != current.getWidth() || last.getHeight() != current.getHeight()) {
            return;
        }
        int[] now = current.getMap();
        int[] before = last.getMap();
        // A change of the whole picture's brightness (exposure, light switched on) is not motion.
        int shift = (sum(now) - sum(before)) / now.length;
        int threshold = leniency * LUMA_STEP_PER_LENIENCY;
        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            if (Math.abs(now[i] - before[i] - shift) > threshold) {
                changed++;
            }
        }
        if (changed >= Math.max(1, leniency)) {
            callback.onMotionDetected(nv21);
        }
    }

    /** Mean luma of each cell, row by row; the last row and column take the remainder. */
    private static int[] cellMeans(byte[] nv21, int width, int height) {
        int[] means = new int[GRID_COLUMNS * GRID_ROWS];
        int cellWidth = width / GRID_COLUMNS;
        int cellHeight = height / GRID_ROWS;
        for (int row = 0; row < GRID_ROWS; row++) {
            int top = row * cellHeight;
            int bottom = row == GRID_ROWS - 1 ? height : top + cellHeight;
            for (int column = 0; column < GRID_COLUMNS; column++) {
                int left = column * cellWidth;
                int right = column == GRID_COLUMNS - 1 ? width : left + cellWidth;
                long total = 0;
                for (int y = top; y < bottom; y++) {
                    int offset = y * width;
                    for (int x = left; x < right; x++) {
                        total += nv21[offset + x] & 0xFF;
                    }
                }
                means[row * GRID_COLUMNS + column] = (int) (total / ((long) (bottom - top) * (right - left)));
            }
        }
        return means;
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int value : values) {
            total += value;
        }
        return total;
    }
}
