/*
 * Registers a fake AVC encoder that takes at most 64 x 32 and only semi-planar YUV 4:2:0 input.
 * The test prepares the encoder twice and feeds it three red frames, then reads the raw file back
 * to check its size and colours.
 */
package GeneralFunction.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Video making as VideoMakingHandler drives it. Robolectric's MediaCodec does not compress (its
 * codec copies input to output) and its MediaMuxer writes the samples as they come, so the file
 * holds the YUV frames that the encoder was given.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class VideoEncoderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEveryFrameScaledAndConvertedAndFallsBackWhenTooLarge() throws Exception {
        MediaFormat max = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 32);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(max).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // 64 * 32 * 3 / 2 = 3072 bytes per frame: a 2048-byte Y plane followed by 1024 bytes of
        // interleaved U and V at half resolution.
        int frameBytes = 64 * 32 * 3 / 2;
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        File file = new File(folder.getRoot(), "frames.mp4");
        Bitmap red = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);

        VideoEncoder encoder = new VideoEncoder();
        // At 128 x 64 the request is larger than the codec's 64 x 32 limit, so prepare returns -2.
        // The retry at 64 x 32 on the same path returns 0, and the 128 x 64 bitmap is then scaled
        // down for each frame.
        assertEquals(-2, encoder.prepare(RuntimeEnvironment.getApplication(), file.getPath(), 128, 64, 30, 1, 6291456));
        assertEquals(0, encoder.prepare(RuntimeEnvironment.getApplication(), file.getPath(), 64, 32, 30, 1, 6291456));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, encoder.encodeFrame(red));
        }
        encoder.stop();
        encoder.release();

        byte[] bytes = Files.readAllBytes(file.toPath());
        // Three frames of 3072 bytes give 9216 bytes, with nothing added around the samples.
        assertEquals(3 * frameBytes, bytes.length);
        // Red in BT.601 video range: Y 82, then U 90 and V 240 interleaved.
        assertArrayEquals(new byte[] {82, 82}, new byte[] {bytes[0], bytes[2 * frameBytes + 64 * 32 - 1]});
        // Offset 64 * 32 = 2048 is the first byte after frame one's Y plane, where the U and V
        // pairs begin. The earlier check read the first Y byte of frame one and the last Y byte of
        // frame three.
        assertArrayEquals(new byte[] {90, (byte) 240}, new byte[] {bytes[64 * 32], bytes[64 * 32 + 1]});
        // Once the encoder has been stopped and released, encodeFrame returns -1.
        assertEquals(-1, encoder.encodeFrame(red));
    }
}
