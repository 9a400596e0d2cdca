package GeneralFunction;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for the bars that screens show and hide: the navigation bar and the thumbnail list
 * slide at the bottom edge, the top bar at the top edge.
 */
public class AnimationUtil {
	public static Animation navigationBarAnimation(boolean show, int durationMs) {
		return slide(show, 1.0f, durationMs);
	}

	public static Animation topBarAnimation(boolean show, int durationMs) {
		return slide(show, -1.0f, durationMs);
	}

	public static Animation listBarAnimation(boolean show, int durationMs) {
		return slide(show, 1.0f, durationMs);
	}

	// offset is the hidden position in own heights: 1 below, -1 above.
	private static Animation slide(boolean show, float offset, int durationMs) {
		float from = show ? offset : 0.0f;
		float to = show ? 0.0f : offset;
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		animation.setDuration(durationMs);
		return animation;
	}
}
