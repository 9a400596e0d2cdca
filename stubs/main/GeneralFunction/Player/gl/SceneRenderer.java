package GeneralFunction.Player.gl;

import android.content.Context;

/**
 * Stand-in for the player's scene renderer, which draws the equirectangular frame as a sphere,
 * panorama or VR pair with GL. Robolectric has no GL, so drawing does nothing.
 */
public class SceneRenderer {

    public SceneRenderer(Context context, int playerMode) {
    }

    public void draw(int texture, float[] surfaceTransform, float[] headTransform, float[] modelView, float[] modelViewProjection,
            float[] sensorHeadTransform, int viewType, int playerMode, float ratio, int viewMode, int surfaceHeight, int surfaceWidth,
            boolean showThumbnail) {
    }

    public void release() {
    }
}
