package ui_Controller;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.abilitycorp.Pocket360.R;

import java.util.Arrays;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.camera.CameraGatt;
import stubs.camera.CameraWifi;
import ui_Controller.ui_Liveview.UI_LiveViewController;

/** Base of the camera gallery and single-photo tests: the app joined to the stand-in camera, in live view. */
@Config(shadows = {CameraGatt.class, CameraWifi.class})
public abstract class CameraAppTest extends WithCamera {
    protected UI_LiveViewController live;

    @Before
    public void openLiveView() {
        live = connect();
        until(() -> live.findViewById(R.id.LL_ui_liveview_Normal_Layout).isShown());
    }

    /** The camera's file names in order. */
    protected String cameraFiles() {
        String[] names = camera.folder.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /** A drag across the view from one share of its width to another; equal shares make a tap. */
    protected static void swipe(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        int w = view.getWidth();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, 50, 0));
        if (from != to) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2 * w, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to * w, 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to * w, 50, 0));
        run(500);
    }

    /** Presses the button of the open dialog that reads this string. */
    protected void answer(int text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (main.getString(text).equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                run(200);
                return;
            }
        }
        throw new AssertionError("no button " + main.getString(text));
    }
}
