package GeneralFunction.log.render;

import ThirdParty.OpenCV.StitchParams;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Stand-in for the stitch editor's decoder-output texture and stitch shader. The decoders
 * write into real Surfaces on SurfaceTextures here; the GL drawing and read-back are a
 * renderer, which Robolectric cannot run, so drawImage draws nothing and readPixels leaves
 * the buffer's bytes as they are.
 */
public class VideoFrameSource {
    private static final long FRAME_WAIT_MS = 500;
    private static int lastTexture = 0;

    private final Path first;
    private final Path second;

    /** One decoder output: its texture name, SurfaceTexture and Surface, and whether a frame came. */
    private static class Path implements SurfaceTexture.OnFrameAvailableListener {
        final int texture;
        final SurfaceTexture surfaceTexture;
        final Surface surface;
        private boolean frameAvailable = false;

        Path() {
            synchronized (VideoFrameSource.class) {
                texture = ++lastTexture;
            }
            surfaceTexture = new SurfaceTexture(texture);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture st) {
            frameAvailable = true;
            notifyAll();
        }

        /** Waits up to FRAME_WAIT_MS for the decoder's frame; without a GL renderer none may come. */
        synchronized void await() throws InterruptedException {
            long end = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            frameAvailable = false;
        }

        void release() {
            surface.release();
            surfaceTexture.release();
        }
    }

    public VideoFrameSource(Context context, boolean twoPath) {
        first = new Path();
        second = twoPath ? new Path() : null;
    }

    public Surface getSurface() {
        return first.surface;
    }

    public Surface getSecondSurface() {
        return second.surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return first.surfaceTexture;
    }

    public int getTextureId() {
        return first.texture;
    }

    public int getSecondTextureId() {
        return second.texture;
    }

    public void awaitNewImage() throws InterruptedException {
        first.await();
    }

    public void awaitSecondImage() throws InterruptedException {
        second.await();
    }

    public void setStitchEnabled(boolean enabled) {
    }

    public void updateStitchParams(StitchParams params, int width, int height) {
    }

    public void drawImage() {
    }

    /** Reads width x height RGBA pixels into the buffer (here: none). */
    public void readPixels(ByteBuffer rgba, int width, int height) {
    }

    public void release() {
        first.release();
        if (second != null) {
            second.release();
        }
    }
}
