package GeneralFunction.log.render;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.view.Surface;

/**
 * Stand-in for the stitch editor's EGL window on the video encoder's input Surface. The GL
 * drawing is a renderer, which Robolectric cannot run (and Robolectric's encoder gives a null
 * input Surface), so no frame reaches the encoder through it; it keeps only the Surface.
 */
public class EncoderInputSurface {
    private Surface surface;

    public EncoderInputSurface(Surface surface) {
        this.surface = surface;
    }

    public void makeCurrent() {
    }

    public EGLContext getEGLContext() {
        return EGL14.EGL_NO_CONTEXT;
    }

    /** Time stamp of the next frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
    }

    public void swapBuffers() {
    }

    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
