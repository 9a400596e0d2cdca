package ThirdParty.FFMPEG;

import GeneralFunction.Logger;

/**
 * Stand-in for the project's native FFmpeg RTMP streamer (not served by Maven Central, and
 * android.media has no RTMP): it logs the stream settings it is given and sends nothing.
 */
public class FfmpegStreamer {
    private static FfmpegStreamer instance = null;

    public static synchronized FfmpegStreamer getInstance() {
        if (instance == null) {
            instance = new FfmpegStreamer();
        }
        return instance;
    }

    /** Takes the settings of the next RTMP stream. */
    public void configure(int width, int height, int audioSampleRate, byte[] spsPps, int spsPpsSize, int fps, int bitrate, int gop,
            String rtmpUrl) {
        Logger.log("FfmpegStreamer", "configure " + width + "x" + height + " " + fps + " fps " + bitrate + " bps, GOP " + gop
                + ", " + spsPpsSize + " bytes SPS/PPS, audio " + audioSampleRate + " Hz, " + rtmpUrl, 3);
    }
}
