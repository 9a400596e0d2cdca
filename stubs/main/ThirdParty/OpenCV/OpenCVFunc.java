package ThirdParty.OpenCV;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the project's native OpenCV wrapper (not served by Maven Central). The seam
 * match is native image matching that cannot be had: it finds nothing better and leaves the
 * parameters as they are. The JPEG is written for real through android.graphics.
 */
public class OpenCVFunc {

    /** Returns 0 with inOut unchanged; the native match returns a negative value on failure. */
    public int findStitchMatch(ByteBuffer rgba, int width, int height, StitchParams inOut, boolean first, boolean debug) {
        return 0;
    }

    public void cancelStitchMatch() {
    }

    /** Writes width x height RGBA pixels from the buffer as a JPEG file. */
    public void saveImageBufferToJPG(String path, ByteBuffer rgba, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rgba.rewind();
        bitmap.copyPixelsFromBuffer(rgba);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
    }
}
