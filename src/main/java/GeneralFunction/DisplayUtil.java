package GeneralFunction;

import android.content.Context;

/**
 * Converts pixel sizes, worked out from the screen size, to the sp values TextView.setTextSize takes.
 */
public class DisplayUtil {
	public static int pxToSp(Context context, int px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (px / scaledDensity + 0.5f);
	}
}
