/*
 * Schedules repeating ticks on a shared Handler: each tick sends its timer's message and posts
 * itself again, and the id map lets cancelTimer stop both.
 */
package GeneralFunction;

import android.os.Handler;

import java.util.HashMap;

/**
 * Numbered timers on the app's main Handler: timer N fires message 61440+N every period until
 * cancelTimer(N).
 */
public class ThreadUtil {

	private static Handler handler = null;
	private static final HashMap<Integer, Runnable> timers = new HashMap<Integer, Runnable>();

	public static synchronized void init(Handler mainHandler) {
		handler = mainHandler;
	}

	public static synchronized void scheduleTimer(final int id, final long periodMillis) {
		// Cancelling first makes a second schedule of an id replace its timer instead of running
		// two; init must have run, since handler is used unchecked.
		cancelTimer(id);
		Runnable tick = new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(61440 + id);
				handler.postDelayed(this, periodMillis);
			}
		};
		timers.put(id, tick);
		handler.postDelayed(tick, periodMillis);
	}

	public static synchronized void cancelTimer(int id) {
		Runnable tick = timers.remove(id);
		if (tick != null) {
			handler.removeCallbacks(tick);
		}
		if (handler != null) {
			// Also drops a tick message already queued but not yet handled.
			handler.removeMessages(61440 + id);
		}
	}
}
