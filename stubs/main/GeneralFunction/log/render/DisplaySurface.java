package GeneralFunction.log.render;

import ThirdParty.OpenCV.StitchParams;

import android.content.Context;
import android.graphics.SurfaceTexture;

/**
 * Stand-in for the stitch editor's preview drawer (draws the decoded texture, stitched, on the
 * preview). The GL drawing is a renderer, which Robolectric cannot run, so it draws nothing.
 */
public class DisplaySurface {

    public DisplaySurface(Context context, SurfaceTexture surfaceTexture, int texture) {
    }

    public DisplaySurface(Context context, SurfaceTexture surfaceTexture, int texture, int secondTexture) {
    }

    public void setRendererPerformDraw(boolean draw) {
    }

    public void setInputResolution(StitchParams params, int width, int height) {
    }

    public void freeze(boolean freeze) {
    }
}
