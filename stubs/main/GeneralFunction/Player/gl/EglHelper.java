package GeneralFunction.Player.gl;

import android.graphics.SurfaceTexture;

/**
 * Stand-in for the player's EGL helper (an EGL context and window surface on the player's
 * TextureView). The GL drawing is a renderer, which Robolectric cannot run, so this only keeps
 * whether a context is held: init takes one, release drops it.
 */
public class EglHelper {
    private SurfaceTexture window;

    public void init(SurfaceTexture surfaceTexture) {
        window = surfaceTexture;
    }

    public boolean hasContext() {
        return window != null;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
        window = null;
    }
}
