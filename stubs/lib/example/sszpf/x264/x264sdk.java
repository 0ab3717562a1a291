// Stand-in for x264sdk, the JNI wrapper of the x264 H.264 encoder (native library "x264encoder"),
// which no registry serves and which does not load on this JVM. A small working encoder written
// from its callers (VideoEncodeThreadService, record/VideoEncodeThread): it turns each YU12 (I420)
// picture into Annex-B H.264 (Constrained Baseline) that mp4parser's H264TrackImpl can mux. It
// codes changed macroblocks as I_PCM (the raw samples) and skips unchanged ones, with an IDR
// picture once a second; SPS and PPS go before every picture (as x264's repeat-headers does), so
// a stream taken up at any picture can be parsed. The bitrate argument is not used: there is no
// rate control.
package example.sszpf.x264;

import java.io.ByteArrayOutputStream;

public class x264sdk {

    public interface listener {
        void h264data(byte[] buffer, int length);
    }

    private static final int NAL_SLICE = 1;
    private static final int NAL_SLICE_IDR = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;
    /** mb_type of I_PCM in an I slice; in a P slice the intra types follow the 5 P types. */
    private static final int MB_TYPE_I_PCM = 25;
    private static final int P_MB_TYPE_OFFSET = 5;
    private static final int SLICE_TYPE_P = 5;
    private static final int SLICE_TYPE_I = 7;
    /** A macroblock is coded again when its samples differ from the last coded ones by more than this on average. */
    private static final int MEAN_ABS_DIFF = 2;

    private final listener mListener;
    private int width;
    private int height;
    private int fps;
    private int mbWidth;
    private int mbHeight;
    /** Padded to whole macroblocks: the picture being coded and the decoder's last picture, both I420. */
    private byte[] current;
    private byte[] reference;
    private byte[] parameterSets;
    private int framesSinceIdr;
    private int frameNum;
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
        int padded = mbWidth * 16 * mbHeight * 16;
        current = new byte[padded * 3 / 2];
        reference = null;
        parameterSets = concat(nal(3, NAL_SPS, sps()), nal(3, NAL_PPS, pps()));
    }

    /**
     * Codes one I420 picture of the initialised size (buffer holds at least length bytes) and hands
     * it to the listener as SPS, PPS and one slice.
     */
    public void PushOriStream(byte[] buffer, int length, long time) {
        if (current == null) {
            throw new IllegalStateException("initX264Encode was not called");
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        if (length < width * height + 2 * chromaWidth * chromaHeight || buffer.length < length) {
            throw new IllegalArgumentException("picture of " + length + " bytes is not " + width + "x" + height + " I420");
        }
        int lumaStride = mbWidth * 16;
        int paddedLuma = lumaStride * mbHeight * 16;
        int chromaStride = mbWidth * 8;
        pad(buffer, 0, width, height, current, 0, lumaStride, mbHeight * 16);
        pad(buffer, width * height, chromaWidth, chromaHeight, current, paddedLuma, chromaStride, mbHeight * 8);
        pad(buffer, width * height + chromaWidth * chromaHeight, chromaWidth, chromaHeight,
                current, paddedLuma + paddedLuma / 4, chromaStride, mbHeight * 8);

        boolean idr = reference == null || framesSinceIdr >= fps;
        if (idr) {
            reference = new byte[current.length];
            framesSinceIdr = 0;
            frameNum = 0;
        }
        byte[] slice = idr ? nal(3, NAL_SLICE_IDR, slice(true)) : nal(2, NAL_SLICE, slice(false));
        framesSinceIdr++;
        frameNum = (frameNum + 1) % 16;
        if (idr) {
            idrPicId ^= 1;
        }
        byte[] out = concat(parameterSets, slice);
        mListener.h264data(out, out.length);
    }

    public void CloseX264Encode() {
        current = null;
        reference = null;
    }

    /** Copies a plane into a padded one, repeating the last column and row; 0 becomes 1 (see writeMacroblock). */
    private static void pad(byte[] src, int srcOffset, int w, int h, byte[] dst, int dstOffset, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = srcOffset + Math.min(y, h - 1) * w;
            int dstRow = dstOffset + y * dstWidth;
            for (int x = 0; x < dstWidth; x++) {
                byte sample = src[srcRow + Math.min(x, w - 1)];
                dst[dstRow + x] = sample == 0 ? 1 : sample;
            }
        }
    }

    private byte[] sps() {
        BitWriter b = new BitWriter();
        b.bits(66, 8);          // profile_idc: Baseline
        b.bits(0xC0, 8);        // constraint_set0 and set1: Constrained Baseline
        b.bits(40, 8);          // level_idc 4.0
        b.ue(0);                // seq_parameter_set_id
        b.ue(0);                // log2_max_frame_num_minus4: frame_num has 4 bits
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

    /**
     * One slice covering the picture. An IDR codes every macroblock; a P slice codes those that
     * changed and skips the rest (a skipped macroblock repeats the reference: all motion vectors
     * here are zero). Coded macroblocks are copied into the reference, which so stays the
     * decoder's picture.
     */
    private byte[] slice(boolean idr) {
        BitWriter b = new BitWriter();
        b.ue(0);                                    // first_mb_in_slice
        b.ue(idr ? SLICE_TYPE_I : SLICE_TYPE_P);
        b.ue(0);                                    // pic_parameter_set_id
        b.bits(frameNum, 4);
        if (idr) {
            b.ue(idrPicId);
            b.bits(0, 1);                           // no_output_of_prior_pics_flag
            b.bits(0, 1);                           // long_term_reference_flag
        } else {
            b.bits(0, 1);                           // num_ref_idx_active_override_flag
            b.bits(0, 1);                           // ref_pic_list_modification_flag_l0
            b.bits(0, 1);                           // adaptive_ref_pic_marking_mode_flag
        }
        b.se(0);                                    // slice_qp_delta
        b.ue(1);                                    // disable_deblocking_filter_idc: off
        int skipRun = 0;
        for (int mbY = 0; mbY < mbHeight; mbY++) {
            for (int mbX = 0; mbX < mbWidth; mbX++) {
                if (!idr && !changed(mbX, mbY)) {
                    skipRun++;
                    continue;
                }
                if (!idr) {
                    b.ue(skipRun);
                    skipRun = 0;
                }
                b.ue(idr ? MB_TYPE_I_PCM : MB_TYPE_I_PCM + P_MB_TYPE_OFFSET);
                writeMacroblock(b, mbX, mbY);
            }
        }
        if (skipRun > 0) {
            b.ue(skipRun);
        }
        b.trailingBits();
        return b.toByteArray();
    }

    private boolean changed(int mbX, int mbY) {
        long sad = 0;
        for (int[] block : blocks(mbX, mbY)) {
            for (int row = 0; row < block[2]; row++) {
                int offset = block[0] + row * block[1];
                for (int x = 0; x < block[2]; x++) {
                    sad += Math.abs((current[offset + x] & 0xFF) - (reference[offset + x] & 0xFF));
                }
            }
        }
        return sad > 384L * MEAN_ABS_DIFF;
    }

    /**
     * pcm_alignment_zero_bits, then 256 luma, 64 Cb and 64 Cr samples, row by row. Samples are
     * never 0 (pad makes them 1), as early editions of H.264 required.
     */
    private void writeMacroblock(BitWriter b, int mbX, int mbY) {
        b.align();
        for (int[] block : blocks(mbX, mbY)) {
            for (int row = 0; row < block[2]; row++) {
                int offset = block[0] + row * block[1];
                b.bytes(current, offset, block[2]);
                System.arraycopy(current, offset, reference, offset, block[2]);
            }
        }
    }

    /** The macroblock's luma, Cb and Cr blocks as {first sample, stride, size}. */
    private int[][] blocks(int mbX, int mbY) {
        int lumaStride = mbWidth * 16;
        int paddedLuma = lumaStride * mbHeight * 16;
        int chromaStride = mbWidth * 8;
        int chroma = mbY * 8 * chromaStride + mbX * 8;
        return new int[][]{
                {mbY * 16 * lumaStride + mbX * 16, lumaStride, 16},
                {paddedLuma + chroma, chromaStride, 8},
                {paddedLuma + paddedLuma / 4 + chroma, chromaStride, 8}};
    }

    /** Start code, NAL header and the payload with emulation prevention bytes. */
    private static byte[] nal(int refIdc, int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + rbsp.length / 64 + 5);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write((refIdc << 5) | type);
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

    /** Writes bits most significant first. */
    private static class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void bits(long value, int n) {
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

        /** Whole bytes; the writer must be aligned. */
        void bytes(byte[] data, int offset, int length) {
            out.write(data, offset, length);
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
