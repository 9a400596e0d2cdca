/*
 * Reads and writes single integer EXIF tags of an image file through android.media.ExifInterface,
 * opening the file afresh on every call. Reads return -1 when the file cannot be opened or the tag
 * is absent. setOrientation returns 0 once the attributes are saved and -1 if opening or saving
 * fails.
 */
package GeneralFunction;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {
	public static int getImageWidth(String aFilename) {
		return readAttribute(aFilename, ExifInterface.TAG_IMAGE_WIDTH);
	}

	public static int getImageLength(String aFilename) {
		return readAttribute(aFilename, ExifInterface.TAG_IMAGE_LENGTH);
	}

	public static int getOrientation(String aFilename) {
		return readAttribute(aFilename, ExifInterface.TAG_ORIENTATION);
	}

	public static int setOrientation(String aFilename, int aOrientation) {
		return writeAttribute(aFilename, ExifInterface.TAG_ORIENTATION,
				String.valueOf(aOrientation));
	}

	private static int readAttribute(String aFilename, String aAttribute) {
		// -1 is also the default passed to getAttributeInt, so a missing tag and an unreadable
		// file give the same result.
		int lRetVal = -1;
		try {
			ExifInterface lInfo = new ExifInterface(aFilename);
			lRetVal = lInfo.getAttributeInt(aAttribute, lRetVal);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return lRetVal;
	}

	private static int writeAttribute(String aFilename, String aAttribute,
			String aAttributeVal) {
		int lRetVal = -1;
		ExifInterface lInfo;
		try {
			lInfo = new ExifInterface(aFilename);
		} catch (IOException ex) {
			ex.printStackTrace();
			return lRetVal;
		}
		// setAttribute changes only the in-memory copy; the file changes only when saveAttributes
		// succeeds, which is when lRetVal becomes 0.
		lInfo.setAttribute(aAttribute, aAttributeVal);
		try {
			lInfo.saveAttributes();
			lRetVal = 0;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
		}
		return lRetVal;
	}

}
