package GeneralFunction.log.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

/**
 * Stand-in for the stitch editor's preview EGL renderer (a window surface on the preview,
 * sharing the encoder's context). The GL drawing is a renderer, which Robolectric cannot run,
 * so it renders nothing.
 */
public class EglRenderer {

    public EglRenderer(SurfaceTexture surfaceTexture, EGLContext sharedContext) {
    }

    public void init() {
    }

    public void render() {
    }
}
