/*
 * Activity base that DialogHelper casts its context to, both to record the dialog owner and to
 * send button presses. Each command, action and message hook returns without doing anything, and
 * isRunning always reports true.
 */
package GeneralFunction;

import android.app.Activity;
import android.os.Message;

import app.mode.UiMessage;

public class BaseDialogActivity extends Activity {

	public void dispatchCommand(int uiCmd) {
		dispatchCommand(uiCmd, 0);
	}

	public void dispatchCommand(int uiCmd, long delay) {
		return;
	}

	public void dispatchAction(UiMessage action) {
		dispatchAction(action, 0);
	}

	public void dispatchAction(UiMessage action, long delay) {
		return;
	}

	public void onMessage(Message msg) {
		return;
	}

	public void onDelayedMessage(Message delayMsg) {
		return;
	}

	public void dispatchDelayedCommand(int uiCmd) {
		dispatchDelayedCommand(uiCmd, 0);
	}

	public void dispatchDelayedCommand(int uiCmd, long delay) {
	}

	public boolean isRunning() {
		return true;
	}
}
