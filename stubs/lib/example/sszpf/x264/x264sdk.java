// Stand-in for x264sdk, the JNI wrapper of the x264 H.264 encoder (native library "x264encoder"),
// which no registry serves and which does not load on this JVM. A small working encoder written
// from its callers (VideoEncodeThreadService, record/VideoEncodeThread): it turns each YU12 (I420)
// picture into one Annex-B unit of SPS, PPS and an IDR picture (Constrained Baseline, CAVLC).
// Every picture is an IDR because the callers' sinks write soft-encoded units from whichever one
// comes first, and mp4parser's H264TrackImpl needs an MP4 to start with an IDR. A macroblock that
// one of the 16x16 intra predictions (vertical, horizontal, DC, plane) matches within MAX_ABS_DIFF
// is sent as that prediction with no residual (a few bits), any other one as I_PCM (its samples).
// The bitrate argument is not used: there is no rate control.
package example.sszpf.x264;

import java.io.ByteArrayOutputStream;

public class x264sdk {

    public interface listener {
        void h264data(byte[] buffer, int length);
    }

    private static final int NAL_SLICE_IDR = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;
    private static final int SLICE_TYPE_I = 7;
    private static final int MB_TYPE_I_PCM = 25;
    /** I_16x16 predictions; the chroma modes are numbered DC, horizontal, vertical, plane. */
    private static final int PRED_VERTICAL = 0;
    private static final int PRED_HORIZONTAL = 1;
    private static final int PRED_DC = 2;
    private static final int PRED_PLANE = 3;
    private static final int[] CHROMA_MODE = {2, 1, 0, 3};
    /** A prediction is used when no sample of it differs from the picture by more than this. */
    private static final int MAX_ABS_DIFF = 4;

    private final listener mListener;
    private int width;
    private int height;
    private int fps;
    private int mbWidth;
    private int mbHeight;
    /** Planes padded to whole macroblocks: the picture being coded and what a decoder makes of it. */
    private Plane[] source;
    private Plane[] decoded;
    /** Per macroblock of the current picture: coded as I_PCM. */
    private boolean[] pcm;
    private byte[] parameterSets;
    private int idrPicId;

    public x264sdk(listener l) {
        mListener = l;
    }

    public void initX264Encode(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = Math.max(1, fps);
        mbWidth = (width + 15) / 16;
        mbHeight = (height + 15) / 16;
        source = new Plane[]{new Plane(mbWidth * 16, mbHeight * 16), new Plane(mbWidth * 8, mbHeight * 8), new Plane(mbWidth * 8, mbHeight * 8)};
        decoded = new Plane[]{new Plane(mbWidth * 16, mbHeight * 16), new Plane(mbWidth * 8, mbHeight * 8), new Plane(mbWidth * 8, mbHeight * 8)};
        pcm = new boolean[mbWidth * mbHeight];
        parameterSets = concat(nal(NAL_SPS, sps()), nal(NAL_PPS, pps()));
    }

    /**
     * Codes one I420 picture of the initialised size (buffer holds at least length bytes) and hands
     * it to the listener.
     */
    public void PushOriStream(byte[] buffer, int length, long time) {
        if (source == null) {
            throw new IllegalStateException("initX264Encode was not called");
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        if (length < width * height + 2 * chromaWidth * chromaHeight || buffer.length < length) {
            throw new IllegalArgumentException("picture of " + length + " bytes is not " + width + "x" + height + " I420");
        }
        source[0].fill(buffer, 0, width, height);
        source[1].fill(buffer, width * height, chromaWidth, chromaHeight);
        source[2].fill(buffer, width * height + chromaWidth * chromaHeight, chromaWidth, chromaHeight);
        byte[] out = concat(parameterSets, nal(NAL_SLICE_IDR, slice()));
        idrPicId ^= 1;
        mListener.h264data(out, out.length);
    }

    public void CloseX264Encode() {
        source = null;
        decoded = null;
    }

    private byte[] sps() {
        BitWriter b = new BitWriter();
        b.bits(66, 8);          // profile_idc: Baseline
        b.bits(0xC0, 8);        // constraint_set0 and set1: Constrained Baseline
        b.bits(40, 8);          // level_idc 4.0
        b.ue(0);                // seq_parameter_set_id
        b.ue(0);                // log2_max_frame_num_minus4
        b.ue(2);                // pic_order_cnt_type 2: output in decoding order
        b.ue(1);                // max_num_ref_frames
        b.bits(0, 1);           // gaps_in_frame_num_value_allowed_flag
        b.ue(mbWidth - 1);
        b.ue(mbHeight - 1);
        b.bits(1, 1);           // frame_mbs_only_flag
        b.bits(1, 1);           // direct_8x8_inference_flag
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        b.bits(crop ? 1 : 0, 1);
        if (crop) {             // in units of 2 samples
            b.ue(0);
            b.ue((mbWidth * 16 - width) / 2);
            b.ue(0);
            b.ue((mbHeight * 16 - height) / 2);
        }
        b.bits(1, 1);           // vui_parameters_present_flag
        b.bits(0, 4);           // no aspect ratio, overscan, video signal type, chroma location
        b.bits(1, 1);           // timing_info_present_flag
        b.bits(1, 32);          // num_units_in_tick
        b.bits(2L * fps, 32);   // time_scale: two ticks a frame
        b.bits(1, 1);           // fixed_frame_rate_flag
        b.bits(0, 4);           // no NAL or VCL HRD, no pic_struct, no bitstream restriction
        b.trailingBits();
        return b.toByteArray();
    }

    private static byte[] pps() {
        BitWriter b = new BitWriter();
        b.ue(0);                // pic_parameter_set_id
        b.ue(0);                // seq_parameter_set_id
        b.bits(0, 1);           // entropy_coding_mode_flag: CAVLC
        b.bits(0, 1);           // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);                // num_slice_groups_minus1
        b.ue(0);                // num_ref_idx_l0_default_active_minus1
        b.ue(0);                // num_ref_idx_l1_default_active_minus1
        b.bits(0, 1);           // weighted_pred_flag
        b.bits(0, 2);           // weighted_bipred_idc
        b.se(0);                // pic_init_qp_minus26
        b.se(0);                // pic_init_qs_minus26
        b.se(0);                // chroma_qp_index_offset
        b.bits(1, 1);           // deblocking_filter_control_present_flag
        b.bits(0, 1);           // constrained_intra_pred_flag
        b.bits(0, 1);           // redundant_pic_cnt_present_flag
        b.trailingBits();
        return b.toByteArray();
    }

    /** One I slice covering the picture. */
    private byte[] slice() {
        BitWriter b = new BitWriter();
        b.ue(0);                // first_mb_in_slice
        b.ue(SLICE_TYPE_I);
        b.ue(0);                // pic_parameter_set_id
        b.bits(0, 4);           // frame_num
        b.ue(idrPicId);
        b.bits(0, 1);           // no_output_of_prior_pics_flag
        b.bits(0, 1);           // long_term_reference_flag
        b.se(0);                // slice_qp_delta
        b.ue(1);                // disable_deblocking_filter_idc: no deblocking
        for (int mbY = 0; mbY < mbHeight; mbY++) {
            for (int mbX = 0; mbX < mbWidth; mbX++) {
                writeMacroblock(b, mbX, mbY);
            }
        }
        b.trailingBits();
        return b.toByteArray();
    }

    /**
     * Picks the luma and chroma predictions nearest the picture. If both are within MAX_ABS_DIFF
     * the macroblock is I_16x16 with no residual, else I_PCM; decoded then holds what a decoder
     * shows, which later macroblocks predict from.
     */
    private void writeMacroblock(BitWriter b, int mbX, int mbY) {
        boolean left = mbX > 0;
        boolean top = mbY > 0;
        int[] luma = new int[256];
        int[] bestLuma = new int[256];
        int lumaMode = -1;
        int lumaError = MAX_ABS_DIFF + 1;
        for (int mode = 0; mode < 4 && lumaError > 0; mode++) {
            if (predict(decoded[0], mbX * 16, mbY * 16, 16, mode, left, top, luma)) {
                int error = source[0].maxDiff(mbX * 16, mbY * 16, 16, luma, lumaError);
                if (error < lumaError) {
                    lumaError = error;
                    lumaMode = mode;
                    int[] swap = bestLuma;
                    bestLuma = luma;
                    luma = swap;
                }
            }
        }
        int[][] chroma = {new int[64], new int[64]};
        int[][] bestChroma = {new int[64], new int[64]};
        int chromaMode = -1;
        int chromaError = lumaError > MAX_ABS_DIFF ? 0 : MAX_ABS_DIFF + 1;
        for (int mode = 0; mode < 4 && chromaError > 0; mode++) {
            if (predict(decoded[1], mbX * 8, mbY * 8, 8, mode, left, top, chroma[0])
                    && predict(decoded[2], mbX * 8, mbY * 8, 8, mode, left, top, chroma[1])) {
                int error = source[1].maxDiff(mbX * 8, mbY * 8, 8, chroma[0], chromaError);
                if (error < chromaError) {
                    error = Math.max(error, source[2].maxDiff(mbX * 8, mbY * 8, 8, chroma[1], chromaError));
                }
                if (error < chromaError) {
                    chromaError = error;
                    chromaMode = mode;
                    int[][] swap = bestChroma;
                    bestChroma = chroma;
                    chroma = swap;
                }
            }
        }
        int mbAddr = mbY * mbWidth + mbX;
        pcm[mbAddr] = lumaMode < 0 || chromaMode < 0;
        if (pcm[mbAddr]) {
            b.ue(MB_TYPE_I_PCM);
            b.align();
            for (int plane = 0; plane < 3; plane++) {
                int size = plane == 0 ? 16 : 8;
                source[plane].copyBlock(mbX * size, mbY * size, size, decoded[plane], b);
            }
            return;
        }
        b.ue(1 + lumaMode);                 // I_16x16, no coded luma or chroma coefficients
        b.ue(CHROMA_MODE[chromaMode]);      // intra_chroma_pred_mode
        b.se(0);                            // mb_qp_delta
        // Intra16x16DCLevel with no coefficient: coeff_token for TotalCoeff 0 under nC, which
        // averages the coefficient counts of the left and top macroblocks (16 for I_PCM, 0 here).
        int nC;
        if (left && top) {
            nC = ((pcm[mbAddr - 1] ? 16 : 0) + (pcm[mbAddr - mbWidth] ? 16 : 0) + 1) >> 1;
        } else if (left) {
            nC = pcm[mbAddr - 1] ? 16 : 0;
        } else if (top) {
            nC = pcm[mbAddr - mbWidth] ? 16 : 0;
        } else {
            nC = 0;
        }
        if (nC < 2) {
            b.bits(1, 1);
        } else {                            // 8 <= nC: the 6-bit fixed-length code
            b.bits(3, 6);
        }
        decoded[0].setBlock(mbX * 16, mbY * 16, 16, bestLuma);
        decoded[1].setBlock(mbX * 8, mbY * 8, 8, bestChroma[0]);
        decoded[2].setBlock(mbX * 8, mbY * 8, 8, bestChroma[1]);
    }

    /**
     * The size x size intra prediction (16 for luma, 8 for chroma) of the block at (x0, y0) from
     * the decoded samples around it; false if the mode needs a neighbour that is missing.
     * DC of chroma is worked out per 4x4 block, as H.264 does.
     */
    private static boolean predict(Plane p, int x0, int y0, int size, int mode, boolean left, boolean top, int[] out) {
        switch (mode) {
            case PRED_VERTICAL:
                if (!top) {
                    return false;
                }
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        out[y * size + x] = p.at(x0 + x, y0 - 1);
                    }
                }
                return true;
            case PRED_HORIZONTAL:
                if (!left) {
                    return false;
                }
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        out[y * size + x] = p.at(x0 - 1, y0 + y);
                    }
                }
                return true;
            case PRED_DC:
                int part = size == 16 ? 16 : 4;
                for (int by = 0; by < size; by += part) {
                    for (int bx = 0; bx < size; bx += part) {
                        int dc = dc(p, x0, y0, bx, by, part, size == 16 || bx == by, bx > 0 && by == 0, left, top);
                        for (int y = by; y < by + part; y++) {
                            for (int x = bx; x < bx + part; x++) {
                                out[y * size + x] = dc;
                            }
                        }
                    }
                }
                return true;
            default:
                if (!left || !top) {
                    return false;
                }
                int half = size / 2;
                int h = 0;
                int v = 0;
                for (int i = 0; i < half; i++) {
                    h += (i + 1) * (p.at(x0 + half + i, y0 - 1) - p.at(x0 + half - 2 - i, y0 - 1));
                    v += (i + 1) * (p.at(x0 - 1, y0 + half + i) - p.at(x0 - 1, y0 + half - 2 - i));
                }
                int scale = size == 16 ? 5 : 34;
                int a = 16 * (p.at(x0 - 1, y0 + size - 1) + p.at(x0 + size - 1, y0 - 1));
                int bCoef = (scale * h + 32) >> 6;
                int cCoef = (scale * v + 32) >> 6;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int value = (a + bCoef * (x - (half - 1)) + cCoef * (y - (half - 1)) + 16) >> 5;
                        out[y * size + x] = Math.max(0, Math.min(255, value));
                    }
                }
                return true;
        }
    }

    /**
     * DC of the part x part block at (bx, by) in the block at (x0, y0), from the samples of the
     * row above and the column to the left of (x0, y0) that line up with it. both: the block uses
     * both when it has them (luma, and chroma blocks on the diagonal); topFirst: a chroma block of
     * the top row that prefers the row above, else the column to the left comes first.
     */
    private static int dc(Plane p, int x0, int y0, int bx, int by, int part, boolean both, boolean topFirst, boolean left, boolean top) {
        int sumTop = 0;
        int sumLeft = 0;
        for (int i = 0; i < part; i++) {
            if (top) {
                sumTop += p.at(x0 + bx + i, y0 - 1);
            }
            if (left) {
                sumLeft += p.at(x0 - 1, y0 + by + i);
            }
        }
        int shift = part == 16 ? 4 : 2;
        if (both && left && top) {
            return (sumTop + sumLeft + part) >> (shift + 1);
        }
        if (top && (topFirst || !left)) {
            return (sumTop + (part >> 1)) >> shift;
        }
        if (left) {
            return (sumLeft + (part >> 1)) >> shift;
        }
        return 128;
    }

    /** Start code, NAL header (nal_ref_idc 3) and the payload with emulation prevention bytes. */
    private static byte[] nal(int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + rbsp.length / 64 + 5);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write((3 << 5) | type);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros == 2 && (value & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** One plane of samples, padded to whole macroblocks. */
    private static class Plane {
        final int stride;
        final int rows;
        final byte[] samples;

        Plane(int stride, int rows) {
            this.stride = stride;
            this.rows = rows;
            samples = new byte[stride * rows];
        }

        int at(int x, int y) {
            return samples[y * stride + x] & 0xFF;
        }

        /** Copies a w x h plane from src, repeating its last column and row into the padding. */
        void fill(byte[] src, int offset, int w, int h) {
            for (int y = 0; y < rows; y++) {
                int srcRow = offset + Math.min(y, h - 1) * w;
                for (int x = 0; x < stride; x++) {
                    samples[y * stride + x] = src[srcRow + Math.min(x, w - 1)];
                }
            }
        }

        /** The largest difference between block and the samples at (x0, y0); stops at limit. */
        int maxDiff(int x0, int y0, int size, int[] block, int limit) {
            int max = 0;
            for (int y = 0; y < size; y++) {
                int row = (y0 + y) * stride + x0;
                for (int x = 0; x < size; x++) {
                    int diff = Math.abs((samples[row + x] & 0xFF) - block[y * size + x]);
                    if (diff > max) {
                        max = diff;
                        if (max >= limit) {
                            return max;
                        }
                    }
                }
            }
            return max;
        }

        void setBlock(int x0, int y0, int size, int[] block) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    samples[(y0 + y) * stride + x0 + x] = (byte) block[y * size + x];
                }
            }
        }

        /**
         * Writes the block's samples as pcm samples and puts them in target. A 0 is sent as 1,
         * since early editions of H.264 forbid 0 there.
         */
        void copyBlock(int x0, int y0, int size, Plane target, BitWriter b) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int i = (y0 + y) * stride + x0 + x;
                    byte sample = samples[i] == 0 ? 1 : samples[i];
                    target.samples[i] = sample;
                    b.bits(sample & 0xFF, 8);
                }
            }
        }
    }

    /** Writes bits most significant first. */
    private static class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void bits(long value, int n) {
            if (n == 8 && count == 0) {
                out.write((int) value);
                return;
            }
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        /** Unsigned Exp-Golomb code. */
        void ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            bits(0, length - 1);
            bits(code, length);
        }

        /** Signed Exp-Golomb code. */
        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            if (count > 0) {
                bits(0, 8 - count);
            }
        }

        void trailingBits() {
            bits(1, 1);
            align();
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
