/*
 * Holds the mutable state that ModeController reads and writes during a mode change. This covers
 * the status value, the requested app mode, current and target camera mode strings with "defalt"
 * as the unset value, readiness flags, a stashed completion event, and the activity, layout and
 * intent used for the app switch.
 */
package ui_Controller.ui_StartMode;

import GeneralFunction.BaseDialogActivity;

import app.mode.UiMessage;

import android.content.Intent;
import android.widget.LinearLayout;

public class ModeControlData {
    //message handle intermediate data
    public int lStatus = 0;
    public int lAppMode = -1;
    public long lChangeModeTime = 0;
    public String currentDscMode = "defalt";
    public String currentPhotoType = "defalt";
    public String currentVideoType = "defalt";
    public String currentLiveviewEnable = "defalt";
    public String targetDscMode = "defalt";
    public String targetPhotoType = "defalt";
    public String targetVideoType = "defalt";
    public String targetLiveviewEnable = "defalt";
    public int lTargetAppMode = -1;
    public boolean bWifiConnection = true;
    /**
     * Index 0 is set by the activity-init message and index 1 by the camera's mode-change-done
     * event. Index 1 is required only while current and target modes still differ.
     */
    public boolean pReadyStatusForSendChangeModeDoneMsg[] = { false, false };
    public UiMessage pendingChangeModeDoneMsg = null;
    public int lCameraStatus = -1;
    public long lDrawChangeModeTime = 0;
    //Android dependent ui data
    public BaseDialogActivity activity = null;
    public LinearLayout changeModeLayout = null;
    public Intent appIntent = null;
}
