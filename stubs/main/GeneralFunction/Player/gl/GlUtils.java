package GeneralFunction.Player.gl;

/**
 * Stand-in for the player's GL helpers (texture creation and GL error checks). Robolectric has
 * no GL, so texture names are handed out from a counter and there are no GL errors to check.
 */
public class GlUtils {
    private static int lastTexture = 0;

    /** Returns a new texture name; the real one is an external (OES) texture for the video modes 1 and 2 and a 2D one for bitmaps (mode 3). */
    public static synchronized int createTexture(int playerMode) {
        return ++lastTexture;
    }

    public static void checkGlError(String op) {
    }
}
