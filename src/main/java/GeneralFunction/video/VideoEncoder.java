/*
 * Turns a series of bitmaps into an H.264 track in an MP4 file. prepare chooses an encoder and its
 * YUV layout and opens the muxer. Each encodeFrame converts one bitmap, queues it with a timestamp
 * derived from the frame count, and drains ready output into the muxer. stop sends end of stream
 * and drains to the last buffer, and release frees codec and muxer and resets the counters so
 * prepare can run again.
 */
package GeneralFunction.video;

import GeneralFunction.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes bitmaps, one per frame, into an H.264 MP4 file with MediaCodec and MediaMuxer.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits up to 10 ms, so with MAX_TRIES a wait for an input buffer, or the final
     * drain's empty polls, is bounded near 100 × 10 ms = 1 s.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_TRIES = 100;

    private MediaCodec codec = null;
    private MediaMuxer muxer = null;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int track = -1;
    private boolean muxerStarted = false;
    private boolean semiPlanar = true;
    private int width;
    private int height;
    private int frameRate;
    private long frameCount = 0;

    /**
     * Opens an encoder for width x height and the MP4 file at path. Returns 0, -2 when no
     * encoder takes that size, -1 on other failures.
     */
    public int prepare(Context context, String path, int width, int height, int frameRate, int iFrameInterval, int bitRate) {
        release();
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        if (name == null) {
            Logger.log(TAG, "no encoder for " + width + "x" + height, 1);
            return -2;
        }
        try {
            codec = MediaCodec.createByCodecName(name);
            MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType(MIME);
            // Semi-planar is chosen when the encoder lists it or lists neither layout; only an
            // encoder listing planar alone gets planar, and toYuv420 writes whichever layout is
            // chosen.
            semiPlanar = hasColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    || !hasColorFormat(caps, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, semiPlanar
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Any exception up to here releases whatever was built and returns -1, and size and
            // rate are stored only after success.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            Logger.log(TAG, "prepare failed: " + e, 0);
            release();
            return -1;
        }
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        return 0;
    }

    private static boolean hasColorFormat(MediaCodecInfo.CodecCapabilities caps, int colorFormat) {
        for (int format : caps.colorFormats) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the bitmap as the next frame, scaled to the prepared size. Returns 0, or -1 when
     * the encoder is not prepared or fails.
     */
    public int encodeFrame(Bitmap bitmap) {
        if (codec == null) {
            return -1;
        }
        Bitmap frame = bitmap;
        // The scaled copy is recycled once its pixels are read; the caller's bitmap never is.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        if (frame != bitmap) {
            frame.recycle();
        }
        try {
            // At 30 fps, frame 3 is stamped 3 × 1,000,000 / 30 = 100,000 µs; frameCount rises only
            // once a frame is queued, so a failed frame leaves no gap.
            if (!queueInput(toYuv420(argb, width, height, semiPlanar), frameCount * 1000000L / frameRate, 0)) {
                return -1;
            }
            frameCount++;
            drain(false);
        } catch (RuntimeException e) {
            Logger.log(TAG, "encodeFrame failed: " + e, 0);
            return -1;
        }
        return 0;
    }

    /** Ends the stream and finishes the MP4 file. */
    public void stop() {
        if (codec == null) {
            return;
        }
        try {
            // End of stream is an empty buffer stamped just after the last frame; drain(true) then
            // waits for the flag to come out.
            if (queueInput(new byte[0], frameCount * 1000000L / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                drain(true);
            }
            codec.stop();
            // MediaMuxer.stop throws on a muxer that was never started, which is the case when the
            // codec never reported an output format.
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
        } catch (RuntimeException e) {
            Logger.log(TAG, "stop failed: " + e, 0);
        }
    }

    public void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        track = -1;
        muxerStarted = false;
        frameCount = 0;
    }

    private boolean queueInput(byte[] data, long presentationTimeUs, int flags) {
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(data);
                codec.queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
                return true;
            }
            // Output is drained between attempts so a full output side does not hold input back;
            // after MAX_TRIES the frame is given up.
            drain(false);
        }
        Logger.log(TAG, "no input buffer", 0);
        return false;
    }

    /** Writes what the encoder has put out to the muxer; at the end of the stream, waits for its last buffer. */
    private void drain(boolean endOfStream) {
        int idle = 0;
        while (idle < MAX_TRIES) {
            // Mid-stream the poll does not wait and returns at the first empty answer; at end of
            // stream each poll waits TIMEOUT_US, and MAX_TRIES empty answers in total end the
            // loop.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                idle++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A muxer accepts tracks only before start, so the track is added and the muxer
                // started when the encoder reports its output format.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // The codec config (SPS/PPS) reaches the muxer through the output format.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Converts ARGB pixels to YUV 4:2:0 (BT.601, video range): the Y plane, then U and V
     * interleaved (semi-planar) or as two planes, one chroma sample per 2 x 2 block.
     */
    static byte[] toYuv420(int[] argb, int width, int height, boolean semiPlanar) {
        int frameSize = width * height;
        // 640 × 480 gives 307,200 Y bytes plus two 76,800-byte chroma planes, 460,800 in all.
        byte[] yuv = new byte[frameSize * 3 / 2];
        int chroma = frameSize / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Black gives (128 >> 8) + 16 = 16 and white ((220 × 255 + 128) >> 8) + 16 = 235;
                // alpha is ignored and the byte cast keeps the low 8 bits.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2 × 2 block, not an average.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // At width 4, pixel (2, 2) is block 3: semi-planar puts U at frameSize + 6 and
                    // V at + 7, while planar puts U at frameSize + 3 and V at frameSize + chroma +
                    // 3.
                    int k = (j / 2) * (width / 2) + i / 2;
                    if (semiPlanar) {
                        yuv[frameSize + 2 * k] = (byte) u;
                        yuv[frameSize + 2 * k + 1] = (byte) v;
                    } else {
                        yuv[frameSize + k] = (byte) u;
                        yuv[frameSize + chroma + k] = (byte) v;
                    }
                }
            }
        }
        return yuv;
    }
}
