package com.galrenex.ewelinkcamera.Util;

/**
 * AAC helpers.
 */
public class AudioUtil {

    /** ADTS sampling_frequency_index is the position of the sample rate in this table. */
    private static final int[] ADTS_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /** MPEG-4 audio object type AAC LC. */
    private static final int AAC_LC = 2;

    /**
     * Writes a 7-byte ADTS header (MPEG-4, no CRC, AAC LC) into packet[0..6] for a frame of
     * packetLen bytes, header included. A sample rate not in the ADTS table uses 8000 Hz's index.
     * For example 8000 Hz mono with packetLen 207 gives FF F1 6C 40 19 FF FC.
     */
    public static void addADTSHead(int sampleRate, byte[] packet, int packetLen, int channelCount) {
        int freqIdx = 11;
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == sampleRate) {
                freqIdx = i;
                break;
            }
        }
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((AAC_LC - 1) << 6) + (freqIdx << 2) + (channelCount >> 2));
        packet[3] = (byte) (((channelCount & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
