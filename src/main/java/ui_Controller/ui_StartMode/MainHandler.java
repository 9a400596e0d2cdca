/*
 * Handles idle-check and periodic-dump messages for the mode activity, using the activity's
 * current mode and its preview byte counter. Two message codes arm or cancel timer 0 with a
 * 90-second delay, and both do nothing while the current mode is 0. The idle-timeout case
 * disconnects only in modes 14 and 33. The dump case logs the bytes received since the last dump,
 * converted to Kbits, and then zeroes the counter.
 */
package ui_Controller.ui_StartMode;

import GeneralFunction.Logger;
import GeneralFunction.ThreadUtil;

import ui_Controller.paths.ChannelMask;

import android.os.Message;

public class MainHandler {
    private UI_ModeMain modeActivity = null;
    
    public MainHandler(UI_ModeMain modeActivity) {
        this.modeActivity = modeActivity;
    }
    
    private void log(String msg, int level) {
        Logger.log("UI_MainHandler", msg, level);
    }
    
    /**
     * Returns true only for the idle-timeout and dump cases; the two idle-check cases act but
     * still report false.
     */
    public boolean handleMessage(Message msg) {
        boolean retval = false;
        switch (msg.what) {
        case 12034: {
            stopCheckIdle();
        }
        break;
        case 12036: {
            checkIdle();
        }
        break;
        // idle timeout reached
        case 61440: {
            disconnectIdleApp();
            retval = true;
            break;
        }
        // periodic app information dump
        case 61441: {
            // The throughput line is logged only when the mode is masked to 256, but the counter
            // is zeroed in every case, so each reading covers a single interval. Example: 128000
            // bytes gives 128000 * 8 / 1024 = 1000 Kbits/s.
            if (ChannelMask.isMaskedTo256(modeActivity.getMode())) {
                log("Liveview throughput:"
                        + modeActivity.appState.previewState.receivedBytes
                        * 8 / 1024 + "Kbits/s", 3);
            }
            modeActivity.appState.previewState.receivedBytes = 0;
            retval = true;
            break;
        }
        default:
            break;
        }

        return retval;
    }
    
    public void dumpAppInfo() {
        log("startDumpAppInfo", 3);
            // Arms timer 1 with a delay of 1000 ms.
            ThreadUtil.scheduleTimer(1,
                    1 * 1000);
    }
    
    /**
     * Mode 0 is skipped; any other current mode re-arms timer 0 for 90 seconds.
     */
    private void checkIdle() {
        log("startCheckIdle", 3);
        int mode = modeActivity.getCurrentMode();
        switch (mode) {
        case 0:
            log("do nothing", 3);
            break;
            default:
            ThreadUtil.scheduleTimer(0,
                    90 * 1000);
            break;
        }
    }
    
    private void stopCheckIdle() {
        log("StopCheckIdle", 3);
        int mode = modeActivity.getCurrentMode();
        switch (mode) {
        case 0:
            log("do nothing", 3);
            break;
            default:
            ThreadUtil.cancelTimer(0);
            break;
        }
    }
    
    /**
     * Only modes 14 and 33 act: they cancel the pending idle timer before disconnecting. Other
     * modes leave timer 0 as it is.
     */
    private void disconnectIdleApp() {
        int mode = modeActivity.getCurrentMode();
        log("AppIdleDisconnect:" + mode, 3);
        switch (mode) {
        case 0:
            log("do nothing", 3);
            break;
        case 14:
        case 33:
            ThreadUtil.cancelTimer(0);
            modeActivity.disconnect();
            break;
        default:
            break;
        }
    }
}
