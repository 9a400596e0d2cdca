/*
 * Drives a mode change from a request to the app switch. changeMode records a target camera mode,
 * then either sends a set-mode request (status 3), starts a connection (status 1 or 2), or
 * switches the app at once. handleMessage advances the same state as responses, connection
 * results, mode-change events and disconnects arrive. All state lives in one ModeControlData,
 * shared by every method here. The switch completes once the activity-init flag and, when needed,
 * the camera-done flag are set. A delayed 8480 message then hides the progress view, but only if
 * it carries the current change timestamp and status is back to 0.
 */
package ui_Controller.ui_StartMode;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.connection.WifiDirectConnectController;

import app.ble.cgi.Frame;
import app.mode.ParamCodec;
import app.mode.UiMessage;

import ui_Controller.paths.ChannelMask;
import ui_Controller.ui_BleList.UI_BLEDeviceScanController;

import android.content.Intent;
import android.os.Message;
import android.widget.LinearLayout;

public class ModeController {
    private UI_ModeMain modeActivity = null;
    /**
     * Created lazily by initChangeModeView and set back to null by destroyChangeModeView;
     * hasChangeModeView only tests it for null.
     */
    private ModeChangeProgress changeModeView;
    private ModeControlData controlData = null;
    
    public ModeController (UI_ModeMain modeActivity){
        this.modeActivity = modeActivity;
        this.controlData = new ModeControlData();
    }
    
    private void log (String msg , int level){
        Logger.log("UI_ModeConrtoller", msg, level);
    }
    
    /**
     * Returns true for most cases it handles. The BLE and Wi-Fi connect-done, activity-init and
     * disconnect cases return false even after acting, as does a valid change-mode-complete
     * message.
     */
    public boolean handleMessage(Message msg) {
        boolean retval = false;
        UiMessage uiMsg = new UiMessage(msg);
        
        switch (msg.what) {
        // set mode response
        case 17156:
        case 17701: {
            log("ui_RemoteMsgDef.MSG_REMOTE_SET_MODE",
                    2);
            // Acts only while a set-mode request is outstanding (status 3, set by changeDscMode).
            // A response in any other status is just consumed.
            if (controlData.lStatus == 3) {
                if (uiMsg.getInt("result") == 0) {
                    changeAppMode();
                    setStatus(4);
                    
                    // If the mode-change event arrived before this response, it was stashed by the
                    // 17951 case and is re-sent now with no delay. By then status is 4, so it
                    // takes the normal path.
                    if (null != controlData.pendingChangeModeDoneMsg) {
                        modeActivity.sendUiMessage(controlData.pendingChangeModeDoneMsg,
                                0);
                        controlData.pendingChangeModeDoneMsg = null;
                        
                        return true;
                    }
                } else {
                    // On failure, the current-mode snapshot and any stashed event are cleared, but
                    // the app is still switched and status returns to 0.
                    resetModeControlData();
                    changeAppMode();
                    setStatus(0);
                    return true;
                }
            }
            retval = true;
            break;
        }
        
        // BLE connection done
        case 9481: {
            // A connect-done while a connection is still needed re-runs getDscModeForApp, which
            // may start connecting again. Otherwise the camera is moved to the target mode, or
            // status goes idle.
            if (checkIsNeedConnectDsc(controlData.lAppMode)) {
                setStatus(getDscModeForApp(controlData.lAppMode));
            } else {
                // A "remote" target is rebuilt with the capture mode read from DscMessageHandler,
                // so the photo type compared below reflects the camera.
                if(controlData.targetDscMode == "remote"){
                    setTargetDscMode(0, DscMessageHandler.getDscRemoteCaptureMode());
                }
                if (isDscModeChanged()) {
                    int lDscMainMode = ParamCodec
                            .parseScreenName(controlData.targetDscMode);
                    int lDscSubMode = ParamCodec
                            .parseCaptureMode(controlData.targetPhotoType);

                    log("MSG_UI_CONNECTION_BLE_CONNECT_DONE"
                            + " ChangeDscMode " + lDscMainMode + " "
                            + lDscSubMode, 4);

                    changeDscMode(lDscMainMode, lDscSubMode);
                } else {
                    setStatus(0);

                }
            }
            break;
        }
        
        // liveview frame refresh
        case 18176: {
            // Outside live view (screen mode not masked to 256) the frame's buffer goes back to the
            // pool and the message is consumed.
            if (!ChannelMask.isMaskedTo256(modeActivity.getMode())) {
                ((Frame)uiMsg.getHolder("LiveViewFrame").getValue()).buffer.markFree();
                retval = true;
            }
            break;
        }
        
        // Wi-Fi connection done
        case 9484: {
            // Unlike the BLE path, Wi-Fi connect-done always sends a set-mode request without
            // comparing current and target first.
            if(controlData.targetDscMode == "remote"){
                setTargetDscMode(0, DscMessageHandler.getDscRemoteCaptureMode());
            }
            int lDscMainMode = ParamCodec.parseScreenName(controlData.targetDscMode);
            int lDscSubMode  = ParamCodec.parseCaptureMode(controlData.targetPhotoType);
            log("MSG_UI_CONNECTION_WIFI_CONNECT_DONE"
                    + " ChangeDscMode " + lDscMainMode + " "
                    + lDscSubMode, 4);
            
            changeDscMode(lDscMainMode, lDscSubMode);
            break;
        }
        
        // activity init
        case 12033: {
            // Starts the 500 ms minimum display window measured in checkAndSendChangeModeDoneMsg.
            controlData.lDrawChangeModeTime = System.currentTimeMillis();
            log("sModeControlData.lDrawChangeModeTime: "
                            + controlData.lDrawChangeModeTime, 3);
            setReadyStatus(0, true);
            log("MSG_UI_SYSTEM_ACTIVITY_INIT:" + isDscModeChanged() + " "
                    + isRemoteModeActive(), 3);
            // When modes still differ, sending waits for the 17951 event to set readiness flag 1.
            if (!isDscModeChanged()) {
                checkAndSendChangeModeDoneMsg();
            }
        }
            break;
        
        case 17957: {
            retval = true;
            break;
        }
        
        // mode change done event
        case 17951: {
            if (controlData.lStatus == 3) {
                log("MODE_CHANGE Event is faster than change mode response.", 4);
                                
                // A copy is stashed because the original message belongs to the current dispatch.
                // It is replayed when the set-mode response moves status to 4.
                controlData.pendingChangeModeDoneMsg = new UiMessage(Message.obtain(msg));
                
                retval = true;
                break;
            }
            
            log(uiMsg.getString("target_mode")+" "+
                    uiMsg.getString("photo_type")+" "+
                    uiMsg.getString("video_type")+" "+
                    uiMsg.getString("liveview_enable"), 2);
            setCurrentDscMode(uiMsg.getString("target_mode"), uiMsg.getString("photo_type"), uiMsg.getString("video_type"), uiMsg.getString("liveview_enable"));
            log("MODE_CHANGE_DONE:" + checkIsNeedConnectDsc(controlData.lAppMode) + " "
                    + isDscModeChanged(), 3);
            // The connection need is checked before mode equality, so a pending connection sets
            // status 1 or 2 and defers both the camera mode and the done message.
            if (checkIsNeedConnectDsc(controlData.lAppMode)) {
                setStatus(getDscModeForApp(controlData.lAppMode));

                retval = true;
                break;
            }

            // The reported mode still differs from the target, so another set-mode request goes
            // out and status returns to 3.
            if (isDscModeChanged()) {
                changeDscMode(ParamCodec.parseScreenName(controlData.targetDscMode), ParamCodec.parseCaptureMode(controlData.targetPhotoType));
                retval = true;
                break;
            }
            // Target reached: go idle, mark camera-done ready and try to finish the change.
            setStatus(0);
            setReadyStatus(1, true);
            checkAndSendChangeModeDoneMsg();

            retval = true;
            break;
        }
        
        // BLE disconnected
        case 18180:
            // Clearing the current snapshot makes the next comparison against target differ, which
            // forces a new set-mode request after reconnect. The status fallback applies only when
            // the last request went over BLE (bWifiConnection false, set for mode 14 in
            // changeDscMode).
            resetModeControlData();

            if (!controlData.bWifiConnection) {
                if (controlData.lStatus == 3) {
                    log("ui_RemoteMsgDef.MSG_REMOTE_BLE_DISCONNECT ChangeAppMode",
                            2);

                    changeAppMode();
                    setStatus(0);
                    
                } else if (controlData.lStatus == 4) {
                    setStatus(0);
                }
            }
            break;
        
        // Wi-Fi socket disconnected
        case 18179:
            // Mirror of the BLE case, reacting only when the last request went out while in mode
            // 33 (bWifiConnection true).
            resetModeControlData();
            if (controlData.bWifiConnection) {
                if (controlData.lStatus == 3) {
                    log("ui_RemoteMsgDef.MSG_REMOTE_WIFI_SOCKET_DISCONNECT ChangeAppMode",
                            2);
                    
                    changeAppMode();
                    setStatus(0);
                } else if (controlData.lStatus == 4) {
                    setStatus(0);
                }
            }
            break;
        
        // camera status update
        case 17249: {
            // Stored as a parsed value, later attached to the valid change-mode-complete message
            // and then reset to -1.
            controlData.lCameraStatus = ParamCodec.parseCameraState(uiMsg.getString("dsc_status"));
            retval = true;
        }
            break;
        
        // change mode complete
        case 8480: {
            // Message 8480 is posted by checkAndSendChangeModeDoneMsg. One tagged by an earlier
            // changeMode call (a different lChangeModeTime), or arriving while status is not 0, is
            // consumed here.
            if (controlData.lStatus == 0
                    && uiMsg.getLong("ValidChangeModeTime") == controlData.lChangeModeTime) {
                // The valid message leaves with the last camera status in its bundle. The draw
                // time is zeroed so a later delay calculation clamps to 0.
                msg.getData().putInt("CameraStatus", controlData.lCameraStatus);
                controlData.lCameraStatus = -1;
                controlData.lDrawChangeModeTime = 0;
                invisibleChangeModeView();
            } else {
                log("Ignore mode change complete message when status not idle",
                        3);
                retval = true;
            }
        }
            break;
        default:
            break;
        }
        
        return retval;
    }
    
    /**
     * Draws nothing until registerView has supplied a layout. Status 3 or 4 shows indicator state
     * 1 (busy), and every other status shows 0; the 768 mask picks the blue theme.
     */
    private void drawChangeModeState(int status) {
        log("DrawChangeModeState:" + controlData.lStatus + " "
                + controlData.changeModeLayout, 3);
        if (controlData.changeModeLayout != null) {
            boolean masked = ChannelMask.isMaskedTo768(modeActivity.getMode());
            switch (status) {
            case 3:
            case 4:
                if (hasChangeModeView()) {
                    updateChangeModeView(1, masked);
                } else {
                    initChangeModeView(1, masked);
                }
                break;
            default:
                if (hasChangeModeView()) {
                    updateChangeModeView(0, masked);
                } else {
                    initChangeModeView(0, masked);
                }
                break;
            }
        }
        
    }
    
    /**
     * Entry point for a new app mode. It stamps the change time, clears readiness flags, computes
     * the target camera mode and acts on the current status. Example: status 0, current mode 14,
     * an app in group 0x300 whose target mode differs from the current one: target screen 1 is
     * sent as a set-mode request, status becomes 3, and the app switch waits for the response.
     */
    public void changeMode(int a_targetAppMode,
            BaseDialogActivity a_ChangeModeCallback, Intent AppIntent) {
        log("ChangeMode lAppMode:" + a_targetAppMode + " sModeControlData.lStatus:"
                + controlData.lStatus + " CheckIsNeedConnectDsc:"
                + checkIsNeedConnectDsc(a_targetAppMode) + " HaveConnection:"
                + isRemoteModeActive(), 2);
        log("ChangeMode lAppMode:" + a_targetAppMode + " sModeControlData.lStatus:"
                + controlData.lStatus + " CheckIsNeedConnectDsc:"
                + checkIsNeedConnectDsc(a_targetAppMode) + " HaveConnection:"
                + isRemoteModeActive(), 3);
        
        boolean bSwitchApp = false;
        boolean bDoChangeDscMode = true;

        // This timestamp tags the done message so the 8480 case can drop messages from an earlier
        // change.
        controlData.lChangeModeTime = System.currentTimeMillis();
        resetChangeModeReadyStatus();
        int lDscSubMode = -1;
        // Only a target screen of 0 takes a sub mode, read from the camera, with capture mode 2
        // sent as 0. Every other screen keeps -1.
        if(getRemoteDscModeByUiMode(a_targetAppMode) == 0){
            if(DscMessageHandler.getDscRemoteCaptureMode() == 2){
                lDscSubMode = 0;
            }else{
                lDscSubMode = DscMessageHandler.getDscRemoteCaptureMode();
            }
        }
        setTargetDscMode(getRemoteDscModeByUiMode(a_targetAppMode), lDscSubMode);
        // Status 1, 2 and 4 always switch the app now, and status 1 or 2 may also start a new
        // connection. Status 3 and unknown values only record the new app, intent and activity.
        switch (controlData.lStatus) {
        case 0:
            if (checkIsNeedConnectDsc(a_targetAppMode)) {
                setStatus(getDscModeForApp(a_targetAppMode));
                bDoChangeDscMode = false;
                bSwitchApp = true;

            } else {
                if (!isRemoteModeActive()) {
                    bDoChangeDscMode = false;
                    bSwitchApp = true;
                } else {
                    bDoChangeDscMode = true;
                    if (isDscModeChanged()) {
                        log("bDoChangeDscMode = true", 2);
                    } else {
                        bDoChangeDscMode = false;
                        bSwitchApp = true;
                    }
                }
            }
            break;
        case 1:
        case 2:
            if (checkIsNeedConnectDsc(a_targetAppMode)) {
                setStatus(getDscModeForApp(a_targetAppMode));
            }
            bDoChangeDscMode = false;
            bSwitchApp = true;
            break;
        
        // A request is already outstanding, so its response will call changeAppMode with the
        // values stored below.
        case 3:
            bDoChangeDscMode = false;
            break;
        case 4:
            bDoChangeDscMode = false;
            bSwitchApp = true;
            break;
            
        default:
            bDoChangeDscMode = false;
            break;
        }
        
        if (bDoChangeDscMode) {
            log("bDoChangeDscMode = true 2", 2);
            changeDscMode(getRemoteDscModeByUiMode(a_targetAppMode),
                    lDscSubMode);
        }

        // Stored before changeAppMode runs, because it reads the app mode, activity and intent
        // from controlData.
        controlData.lAppMode = a_targetAppMode;
        controlData.activity = a_ChangeModeCallback;
        controlData.appIntent = AppIntent;
        
        if (bSwitchApp) {
            changeAppMode();
            checkAndSendChangeModeDoneMsg();
        }
    }
    
    private void revokeView() {
        log("RevokeView:" + controlData.lStatus + " " + controlData.changeModeLayout, 3);
        destroyChangeModeView();
    }
    
    /**
     * Attaches the activity and layout and redraws the current status, so a newly created screen
     * shows a change already in progress.
     */
    public void registerView(BaseDialogActivity a_ChangeModeCallback,
            LinearLayout changeModeLayout) {
        log("RegisterView:" + controlData.lStatus + " " + controlData.changeModeLayout, 3);
        controlData.activity = a_ChangeModeCallback;
        controlData.changeModeLayout = changeModeLayout;
        
        drawChangeModeState(controlData.lStatus);
    }
    
    // ================================
    // ChangeMode Views function.
    // ================================
    private boolean hasChangeModeView() {
        if (null == changeModeView) {
            return false;
        }
        return true;
    }
    
    private void initChangeModeView(int state, boolean blueTheme) {
        log("InitChangeModeView ulChangeModeState: " + state, 4);
        // Needs both activity and changeModeLayout from registerView.
        changeModeView = new ModeChangeProgress(controlData.activity, controlData.changeModeLayout, state, blueTheme);
        setProgressBarEnable(state, blueTheme);
    }

    private void updateChangeModeView(int state, boolean blueTheme) {
        log("UpdateChangeModeView ulChangeModeState: " + state, 4);
        if (null != changeModeView) {
            changeModeView.setIndicatorState(state);

            setProgressBarEnable(state, blueTheme);
        }
    }

    private void destroyChangeModeView() {
        log("DestroyChangeModeView", 4);
        if (null != changeModeView) {
            changeModeView.reset();
            changeModeView = null;
        }
    }

    private void setProgressBarEnable(int state, boolean blueTheme) {
        log("SetProgressBarEnable", 4);
        if (null != changeModeView) {
            switch (state) {
            case 1:
                changeModeView.setBusy(true, blueTheme);
                break;
                
            default:
                changeModeView.setBusy(false, blueTheme);
                break;
            }
        }
    }

    private void invisibleChangeModeView() {
        log("InvisibleChangeModeView", 4);
        if (null != changeModeView) {
            changeModeView.hide();
        }
    }
    
    /**
     * Returns false when no intent is pending, which is the case after a switch already happened.
     * That path marks the activity-init flag ready instead.
     */
    private boolean changeAppMode() {
        boolean bResault = true;

        log("ChangeAppMode:" + controlData.appIntent, 2);

        // Tears down this screen before starting the next one: the registered activity is cleared,
        // the switch finished and the progress view destroyed.
        if (controlData.appIntent != null) {

            modeActivity.registerActivity(0, null);
            modeActivity.finishSwitch();

            // update View by finish
            revokeView();

            // without a connection, online modes go through the BLE device scan first
            if ((modeActivity.getCurrentMode() == 0)&&(isOfflineMode(controlData.lAppMode) == false)) {
                // In mode 0 an online app is not opened directly: the intent is replaced by the
                // BLE scan screen, carrying the requested app mode as an extra.
                controlData.appIntent = new Intent(controlData.activity, UI_BLEDeviceScanController.class);
                                
                controlData.appIntent.putExtra("TargetAppMode", controlData.lAppMode);
            }
            
            controlData.activity.startActivity(controlData.appIntent);

            controlData.activity.finish();
            // Clearing the intent makes a later call take the false branch.
            controlData.appIntent = null;
            
            resetChangeModeReadyStatus();

        } else {
            setReadyStatus(0, true);
            bResault = false;
        }
        
        return bResault;
        
    }
    
    private void setStatus(int lSetStatus) {
        controlData.lStatus = lSetStatus;

    }
    
    /**
     * True only when the current mode is 14 or 33.
     */
    private boolean isRemoteModeActive() {

        boolean bRet = false;

        switch (modeActivity.getCurrentMode()) {
        case 14:
            
            bRet = true;
            break;
        
        case 33:
            bRet = true;
            
            break;
        default:
            break;
        }
        
        return bRet;
    }

    /**
     * Has the side effect of starting a connection. From mode 0, a Wi-Fi code returns 2 and a
     * connected code returns 1; from mode 14, only a Wi-Fi code connects (2). Every other case
     * returns 0. The result is used directly as the new status.
     */
    private int getDscModeForApp(int lAppMode) {

        int lDscMode = 0;

        switch (modeActivity.getCurrentMode()) {
        case 0:
            if (WifiDirectConnectController.isWifiModeCode(lAppMode)) {
                modeActivity.startConnecting(lAppMode);
                lDscMode = 2;
            } else if (WifiDirectConnectController.isConnectedModeCode(lAppMode)) {

                modeActivity.startConnecting(lAppMode);
                lDscMode = 1;
            }
            
            break;
        case 14:
            lDscMode = 0;
            if (WifiDirectConnectController.isWifiModeCode(lAppMode)) {
                modeActivity.startConnecting(lAppMode);
                lDscMode = 2;
            }
            
            break;
        case 33:
            lDscMode = 0;
            break;
        default:
            break;
        }
        
        return lDscMode;
    }

    /**
     * Uses the same conditions as getDscModeForApp without its side effect. It is true exactly
     * when that method would start connecting.
     */
    private boolean checkIsNeedConnectDsc(int lAppMode) {
        boolean bResualt = false;
        log("CheckIsNeedConnectDsc:" + modeActivity.getCurrentMode()
                + " " + WifiDirectConnectController.isWifiModeCode(lAppMode)
                + " " + WifiDirectConnectController.isConnectedModeCode(lAppMode), 4);
        switch (modeActivity.getCurrentMode()) {
        case 0:
            if (WifiDirectConnectController.isWifiModeCode(lAppMode) || WifiDirectConnectController.isConnectedModeCode(lAppMode)) {
                bResualt = true;
            }
            break;
        case 14:
            if (WifiDirectConnectController.isWifiModeCode(lAppMode)) {
                bResualt = true;
            }
            break;
        case 33:

            bResualt = false;
            break;
        default:

            break;
        }
        return bResualt;
    }
    
    /**
     * Classifies by bits 8–15, e.g. 0x0412 & 0xFF00 = 0x400, which counts as offline. Unknown
     * groups are logged and also treated as offline, so they skip the BLE scan redirect.
     */
    private boolean isOfflineMode(int lAppMode) {
        boolean bResault = false;
        switch (0xFF00&lAppMode) {
        case 0x100:
        case 0x200:
        case 0x300:
        case 0x600:
        case 0x700:
        case 0x800:
        case 0x900:
        case 0xA00:
            bResault = false;
            break;
        
        case 0x400:
        case 0x500:
            bResault = true;
            break;
        default:
            log("IsOfflineMode Error:"+lAppMode, 0);
            bResault = true;
            break;
        }
        return bResault;
    }
    
    private void resetChangeModeReadyStatus() {
        log("ResetChangeModeReadyStatus()", 4);
        for (int i = 0; i < 2; i++) {
            controlData.pReadyStatusForSendChangeModeDoneMsg[i] = false;
        }
        
    }
    
    private void setReadyStatus(int index, boolean bReady) {
        controlData.pReadyStatusForSendChangeModeDoneMsg[index] = bReady;
    }
    
    /**
     * Three gates must pass: activity-init ready, camera-done ready whenever modes differ, and no
     * connection still needed. Flags are cleared before sending so the message goes out once per
     * change.
     */
    private void checkAndSendChangeModeDoneMsg() {

        if (!controlData.pReadyStatusForSendChangeModeDoneMsg[0]) {
            log("!sModeControlData.pReadyStatusForSendChangeModeDoneMsg[SMODE_CONTROL.READY_STATUS_ACTIVITY_INIT]",
                    4);
            return;
        }

        if (isDscModeChanged()
                && !controlData.pReadyStatusForSendChangeModeDoneMsg[1]) {
            log("!sModeControlData.pReadyStatusForSendChangeModeDoneMsg[SMODE_CONTROL.READY_STATUS_REMOTE_CHANGE_MODE_DONE]",
                    4);
            return;
        }
        
        if (checkIsNeedConnectDsc(controlData.lAppMode)) {
            log("CheckIsNeedConnectDsc(sModeControlData.lTargetAppMode)",
                    4);
            return;
        }
        
        resetChangeModeReadyStatus();

        // keep the change mode progress visible for at least 500 ms
        long lDelayTime = (500L - (System
                .currentTimeMillis() - controlData.lDrawChangeModeTime));
        log("CheckAndSendChangeModeDoneMsg lDelayTime: " + lDelayTime,
                3);
        // Example: the draw time was set 200 ms ago, so the delay is 500 - 200 = 300 ms. A zero
        // draw time makes the difference huge and the delay clamps to 0.
        if (lDelayTime < 0) {
            lDelayTime = 0;
        }
        
        // Tagged with lChangeModeTime so the 8480 case can reject messages from superseded
        // changes.
        UiMessage msg = new UiMessage(8480);

        msg.put("ValidChangeModeTime", controlData.lChangeModeTime);
        modeActivity.sendUiMessage(msg, lDelayTime);
    }
    
    private boolean isDscModeChanged() {
        return isNeedChangeDscMode(controlData.currentDscMode, controlData.currentPhotoType, controlData.currentVideoType, controlData.currentLiveviewEnable);
    }
    
    /**
     * True if any of the four target fields differs from the given current values, compared with
     * equals.
     */
    private boolean isNeedChangeDscMode(String szCurrentDscMode,
    		String szCurrentPhotoType, String szCurrentVideoType, String szCurrentLiveviewEnable) {

        log("CheckIsNeedChangeDscMode:"+szCurrentDscMode+" "+szCurrentPhotoType+" "+szCurrentVideoType+" "+ szCurrentLiveviewEnable+" target:"
        		+controlData.targetDscMode+" "+controlData.targetPhotoType+" "+controlData.targetVideoType+" "+ controlData.targetLiveviewEnable, 2);
        log("CheckIsNeedChangeDscMode szTargetDscMode:"+controlData.targetDscMode, 4);
        log("CheckIsNeedChangeDscMode szCurrentDscMode:"+szCurrentDscMode, 4);
        boolean bResult = false;
        if ((!controlData.targetDscMode.equals(szCurrentDscMode))
        		||(!controlData.targetPhotoType.equals(szCurrentPhotoType))
        		||(!controlData.targetVideoType.equals(szCurrentVideoType))
        		||(!controlData.targetLiveviewEnable.equals(szCurrentLiveviewEnable))){
        	bResult = true;
        }
        return bResult;
    }
    
    
    /**
     * For a non-zero screen, photo and video are stored as "defalt", matching what
     * setTargetDscMode writes for such targets, so equal modes compare equal.
     */
    private void setCurrentDscMode(String szDscMode, String szPhotoMode, String szVideoMode, String szLiveviewState) {
        log("SetCurrentDscMode:"+szDscMode, 4);

        if(ParamCodec.parseScreenName(szDscMode)==0){
        	controlData.currentDscMode = szDscMode;
        	controlData.currentPhotoType = szPhotoMode;
        	controlData.currentVideoType = szVideoMode;
        	controlData.currentLiveviewEnable = szLiveviewState;
        }else{
        	controlData.currentDscMode = szDscMode;
        	controlData.currentPhotoType = "defalt";
        	controlData.currentVideoType = "defalt";
        	controlData.currentLiveviewEnable = szLiveviewState;
        }
    }
    
    /**
     * Screen 0 gets a formatted capture mode, "video_normal" and liveview "on". Any other screen
     * gets "defalt" types and liveview "off".
     */
    private void setTargetDscMode(int lDscMode, int lCaptureMode){
    	log("SetTargetDscMode:"+lDscMode, 2);
    	controlData.targetDscMode = ParamCodec.formatScreenName(lDscMode);
        if(lDscMode==0){
        	controlData.targetPhotoType = ParamCodec.formatCaptureMode(lCaptureMode);
        	controlData.targetVideoType = "video_normal";
        	controlData.targetLiveviewEnable = "on";
        }else{
        	controlData.targetPhotoType = "defalt";
        	controlData.targetVideoType = "defalt";
        	controlData.targetLiveviewEnable = "off";
        }
    }
    
    /**
     * Sends a request only when the current mode is 33 (message 17156) or 14 (17701), the same
     * codes the response case listens for, and sets status 3. bWifiConnection records which of the
     * two was used for the disconnect cases. In other modes nothing is sent and status is
     * unchanged, but the view is still redrawn.
     */
    private void changeDscMode(int lDscMainMode, int lDscSubMode) {
        log("ChangeDscMode lDscMainMode:"+lDscMainMode+",lDscSubMode:"+lDscSubMode, 2);

        if (modeActivity.getCurrentMode() == 33) {
        	controlData.bWifiConnection = true;
            
        	UiMessage setMode = new UiMessage(17156);
        	setMode.put("Mode", ParamCodec.formatScreenName(lDscMainMode));
            if(lDscMainMode==0){
            	setMode.put("photo_type", ParamCodec.formatCaptureMode(lDscSubMode));
            	setMode.put("video_type", "video_normal");
            	setMode.put("Liveview_Enable", "on");
            }else{
            	setMode.put("Liveview_Enable", "off");
            }
            modeActivity.sendUiMessage(setMode);
            
            setStatus(3);
        } else if (modeActivity.getCurrentMode() == 14) {
        	controlData.bWifiConnection = false;
            
        	UiMessage setMode = new UiMessage(17701);
        	setMode.put("Mode", ParamCodec.formatScreenName(lDscMainMode));
            if(lDscMainMode==0){
            	setMode.put("photo_type", ParamCodec.formatCaptureMode(lDscSubMode));
            	setMode.put("video_type", "video_normal");
            	setMode.put("Liveview_Enable", "on");
            }else{
            	setMode.put("Liveview_Enable", "off");
            }
            modeActivity.sendUiMessage(setMode);
            setStatus(3);
        }
        
        drawChangeModeState(controlData.lStatus);

    }
    
    private int getRemoteDscModeByUiMode(int lCameraMode) {

        log("GetRemoteDscModeByUiMode:" + lCameraMode, 2);
        int lRemoteDscMode = 0;

        // Same mask as 0xFF00. Example: 0x0905 gives 0x900 and maps to 3. The 0x800 group keeps
        // whatever screen the current target names, and unlisted groups such as 0x100 or 0x700 map
        // to 0.
        switch ((0xFF)<<8 & lCameraMode) {

        case 0x200:
        case 0x900:
        case 0xA00:
            lRemoteDscMode = 3;
            break;
        
        case 0x300:
        case 0x400:
        case 0x500:
            lRemoteDscMode = 1;
            break;
        
        case 0x600:
            lRemoteDscMode = 2;
            break;
        
        case 0x800:
            lRemoteDscMode = ParamCodec.parseScreenName(controlData.targetDscMode);
            break;
        
        default:
            break;
        }
        return lRemoteDscMode;
    }
    
    /**
     * Resets only the current side and the stashed event. Targets are kept, so the next comparison
     * reports a change.
     */
    private void resetModeControlData() {
        controlData.currentDscMode = "defalt";
        controlData.currentPhotoType = "defalt";
        controlData.currentVideoType = "defalt";
        controlData.currentLiveviewEnable = "defalt";
        controlData.pendingChangeModeDoneMsg = null;
    }
}
