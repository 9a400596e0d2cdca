/*
 * Routes UI and remote-camera messages for the live view screen into controller calls, remote
 * requests and further dispatched commands. dispatch handles the codes that act the same in every
 * mode, such as navigation, timers, the wake lock, battery events and incoming live-view frames.
 * It passes every other code to the handler for the mode that modeMain.getMode() returns. The mode
 * handlers run capture, recording, timelapse, the setting and EV menus, and Youtube or Facebook
 * broadcasting as small state machines. They switch mode with registerActivity, keep progress in
 * sharedState.previewState, and often re-dispatch a code so that the handler of the new mode picks
 * it up. While a broadcast is live, handleVideoFrame and handleAudioFrame interleave video and
 * audio by timestamp through the shared queues before streaming them.
 */
package ui_Controller.ui_Liveview;

import GeneralFunction.buffer.PooledBuffer;
import GeneralFunction.Logger;
import GeneralFunction.ThreadUtil;
import GeneralFunction.DialogHelper;
import GeneralFunction.share.AccountSession;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.SelectionState;

import app.ble.cgi.Frame;
import app.ble.cgi.ServiceConfig;
import app.mode.ParamCodec;
import app.mode.UiMessage;
import app.wifi.NetworkController;

import ui_Controller.state.CodecConfig;

import ThirdParty.FFMPEG.FfmpegStreamer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;

import com.abilitycorp.Pocket360.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Setting.UI_SettingMenuController;
import ui_Controller.ui_Thumbnail.UI_ThumbnailController;

public class LiveViewHandler {
    /**
     * Timelapse capture timer: 17963 creates a new one and 8783 cancels it. The field is static,
     * so every LiveViewHandler instance shares it. A java.util.Timer cannot be scheduled again
     * after cancel, which is why each timelapse start builds a fresh one.
     */
    private static Timer          captureTimer                      = null;
    private UI_LiveViewController liveViewController                = null;
    /**
     * Set when a timelapse stop is requested (8783) and cleared when 17965 arrives. While it is
     * set, the capture-done events 17924 and 17984 leave the capture controls locked instead of
     * releasing them with 65 and re-enabling transitions.
     */
    private Boolean               timelapseStopping                 = false;
    /**
     * True from a timelapse shot start (17964) until its done event (17924 or 17984). The
     * timelapse 17965 and the recording 12326 read it to decide whether transitions are disabled
     * or re-enabled.
     */
    private Boolean               capturing                         = false;
    /**
     * Two-arrival gate shared by the capture and recording handlers. The first completion signal
     * only sets it; the second runs the finish steps and clears it. Example in mode 288: 17924
     * dispatches 8710, which finds false and sets true. A later 17248 finds true, returns to mode
     * 272, requests a thumbnail (8740), cancels timer 2 (8716) and resets the flag to false.
     */
    private Boolean               mediaReady                        = false;
    /**
     * Seconds between timelapse shots, chosen from the camera interval setting in 17963 and
     * multiplied by 1000 to give the timer period in milliseconds.
     */
    private long                  timelapsePeriod                   = 0;
    /**
     * Stop reason parsed from 17937, or -1 when none is pending. The camera handler's 17154 reply
     * shows the SD card dialog when the value is 1 and then sets it back to -1.
     */
    private int                   recStopReason                     = -1;
    /**
     * When true, the frame handlers swap incoming video data for bundled raw frames and audio for
     * a one-byte buffer. 10774 and 10775 toggle it, and both stop handlers force it off whenever a
     * broadcast ends.
     */
    private boolean               testMode_UseFakeVideoEncodeData   = false;
    /**
     * Set by the back-key paths of the recording and timelapse handlers. Only the camera handler's
     * 12326 reads and clears it.
     */
    private boolean               bExitStop                         = false;

    public LiveViewHandler(UI_LiveViewController c) {
        liveViewController = c;
    }

    private void log(String msg, int verbose) {
        Logger.log("UI_LiveViewHandler", msg, verbose);
    }

    /**
     * Wraps msg in a UiMessage for keyed field lookups, then handles the mode-independent codes
     * here. These cases are matched first, so no mode handler ever receives them. For example,
     * 8449 dispatched from a stop handler always lands on the return-to-previous-mode case below,
     * whatever mode is current.
     */
    public void dispatch(Message msg) {
        UiMessage objMsgEx = new UiMessage(msg);

        switch (msg.what) {
        // Returns to the previous mode. registerActivity(0, null) then detaches this controller,
        // the same final step taken by each screen change in this switch.
        case 8449: {
            liveViewController.showProgress(false);
            liveViewController.modeMain.returnToPreviousMode(liveViewController);
            liveViewController.modeMain.registerActivity(0, null);
            break;
        }
        case 8450: {
            liveViewController.showProgress(false);
            Intent intent = new Intent(liveViewController, UI_CameraGalleryController.class);
            liveViewController.modeMain.changeMode(768, liveViewController, intent);
            liveViewController.modeMain.registerActivity(0, null);
            break;
        }
        // Reached through 8840, so a disconnection or an event timeout ends in the phone gallery
        // with dialogs dismissed and the status code reset to 0.
        case 8452: {
            DialogHelper.dismissDialogs(liveViewController);
            liveViewController.modeMain.appState.statusInfo.statusCode = 0;
            Intent intent = new Intent(liveViewController, UI_PhoneGalleryController.class);
            liveViewController.modeMain.changeMode(1024, liveViewController, intent);
            liveViewController.modeMain.registerActivity(0, null);
            break;
        }
        case 8460: {
            Intent intent = new Intent(liveViewController, UI_SettingMenuController.class);
            liveViewController.showProgress(false);
            liveViewController.modeMain.changeMode(512, liveViewController, intent);
            liveViewController.modeMain.registerActivity(0, null);
            break;
        }
        // Clears pending calibration data through 8717 only when the list is non-empty, then calls
        // handleCaptureTypeChange(64).
        case 8704: {
            if (liveViewController.sharedState.previewState.calibrationList.size() > 0) {
                liveViewController.dispatchCommand(8717, 0);
            }
            liveViewController.handleCaptureTypeChange(64);
            break;
        }
        // 8715 arms timer 2 for 20000 ms (20 s) and 8716 cancels it. The mode handlers send 8715
        // right after issuing a remote request and 8716 once its answer has been handled; 61442
        // also cancels this timer.
        case 8715: {
            ThreadUtil.scheduleTimer(2, 20000);
            break;
        }
        case 8716: {
            ThreadUtil.cancelTimer(2);
            break;
        }
        case 8718: {
            log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE", 3);
            int iStatus = objMsgEx.getInt("sphericalVideoPlayerStatus");
            // On stand-by the player is configured between startRenderThread and play. The
            // mapping from displayMode to view type and interactive mode must match the 8786
            // cycle. A displayMode outside 0–2 leaves the player defaults.
            if (iStatus == 1) {
                log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE STAND_BY", 3);
                liveViewController.playerView.startRenderThread();
                liveViewController.playerView.setPlayerMode(2);
                if (liveViewController.sharedState.previewState.mode360 == 0) {
                    liveViewController.playerView.setViewType(3);
                    liveViewController.playerView.setInteractiveMode(0);
                } else if (liveViewController.sharedState.previewState.mode360 == 1) {
                    liveViewController.playerView.setViewType(0);
                    liveViewController.playerView.setInteractiveMode(2);
                } else if (liveViewController.sharedState.previewState.mode360 == 2) {
                    liveViewController.playerView.setViewType(0);
                    liveViewController.playerView.setInteractiveMode(1);
                }
                liveViewController.playerView.play();
            } else if (iStatus == 0) {
                log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE NOT_READY", 3);
                // NOT_READY looks the player view up again. The statuses after it are only logged
                // and change nothing.
                liveViewController.findPlayerView();
            } else if (iStatus == 2) {
                log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE PLAY_READY", 3);
            } else if (iStatus == 3) {
                log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE PLAY_COMPLETE", 3);
            } else if (iStatus == 4) {
                log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE PAUSE", 3);
            } else if (iStatus == 5) {
                log("MSG_UI_VIEW_360_DECODER_STATUS_CHANGE DESTROY", 3);
            }
            break;
        }
        case 8720: {
            // Timer 4 is armed for 20 s by the Youtube handler's 17971 after it asks for a Youtube
            // event. It is cancelled by 8721, which 10837 to 10839 dispatch.
            ThreadUtil.scheduleTimer(4, 20000);
            break;
        }
        case 8721: {
            ThreadUtil.cancelTimer(4);
            break;
        }
        // Paired with 12035, in every mode, so pausing while recording or broadcasting releases
        // it. The lock is stored on the controller so that 12035 can release it.
        case 12034: {
            PowerManager powerManager = (PowerManager) liveViewController.getSystemService("power");
            liveViewController.wakeLock = powerManager.newWakeLock(10, "Lexiconda");
            liveViewController.wakeLock.acquire();
            break;
        }
        case 12035: {
            // The null check and the clearing of the field after release make a repeated 12035 do
            // nothing.
            if (liveViewController.wakeLock != null) {
                liveViewController.wakeLock.release();
                liveViewController.wakeLock = null;
            }
            break;
        }
        case 8840: {
            // Marks the app as disconnected before leaving for the phone gallery through 8452.
            // Both 18179 (outside mode 432) and 61442 end up here.
            liveViewController.modeMain.appState.disconnected = true;
            liveViewController.dispatchCommand(8452);
            break;
        }
        // switches the live stream to fake test frames and back
        case 10774: {
            if (!testMode_UseFakeVideoEncodeData) {
                testMode_UseFakeVideoEncodeData = true;
            } else {
                log("wrong status", 0);
            }
            break;
        }
        case 10775: {
            if (testMode_UseFakeVideoEncodeData) {
                testMode_UseFakeVideoEncodeData = false;
            } else {
                log("wrong status", 0);
            }
            break;
        }
        case 12039: {
            // Target of the OK button in the driving-recorder, SD card and live-unavailable
            // dialogs. It clears the status code those dialogs set, returns to mode 272 and
            // re-enables transitions with mask 268435455 (0x0FFFFFFF, the low 28 bits). Every
            // enable and disable call in this class uses that same mask.
            liveViewController.modeMain.appState.statusInfo.statusCode = 0;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            DialogHelper.dismissDialogs(liveViewController);
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }
        case 16992: {
            liveViewController.updateBatteryIcon();
            break;
        }
        case 17921: {
            log("MSG_REMOTE_EVENT_POWER_OFF", 4);
            break;
        }
        case 17927: {
            // Low battery forces the camera battery level to 0, and start of charging (17931) sets
            // it to 5, before the icon is redrawn. Stop of charging only redraws the icon.
            log("MSG_REMOTE_EVENT_LOW_BATTERY", 4);
            DscMessageHandler.setDscBatteryLevel(0);
            liveViewController.updateBatteryIcon();
            break;
        }
        case 17928: {
            log("MSG_REMOTE_EVENT_MEMORY_FULL", 4);
            break;
        }
        case 17930: {
            log("MSG_REMOTE_EVENT_STOP_CHARGE", 4);
            liveViewController.updateBatteryIcon();
            break;
        }
        case 17931: {
            log("MSG_REMOTE_EVENT_START_CHARGE", 4);
            DscMessageHandler.setDscBatteryLevel(5);
            liveViewController.updateBatteryIcon();
            break;
        }
        case 17936: {
            // Storage full: sets playState 295, the same value 8711 and 8712 set, and cancels
            // timer 2 through 8716.
            log("MSG_REMOTE_EVENT_DCF_FULL", 4);
            liveViewController.onStorageFull();
            liveViewController.sharedState.previewState.playState = 295;
            liveViewController.dispatchCommand(8716, 0);
            break;
        }
        case 18176: {
            // Adds the frame size to receivedBytes before checking the type, so frames of an
            // unknown type are still counted. For video, stream configuration is applied from the
            // frame only once the player reports ready, and the frame then goes to
            // handleVideoFrame in either case.
            Frame frame = (Frame) objMsgEx.getHolder("LiveViewFrame").getValue();
            liveViewController.sharedState.previewState.receivedBytes += frame.buffer.size;
            if (frame.type.equals("V")) {
                if (liveViewController.isPlayerReady()) {
                    liveViewController.applyStreamConfig(frame);
                }
                handleVideoFrame(frame);
            } else if (frame.type.equals("A")) {
                handleAudioFrame(frame);
            } else {
                log("unknow liveview frame type:" + frame.type, 0);
            }
            break;
        }
        case 18179: {
            // A disconnection is ignored in mode 432, the mode that 8794 enters after sending
            // 16897 (the same request switchToWiFiDirect sends). In any other mode it leads to
            // 8840.
            if (liveViewController.modeMain.getMode() != 432) {
                log("MSG_REMOTE_EVENT_DISCONNECTION", 4);
                liveViewController.dispatchCommand(8840, 0);
            }
            break;
        }
        case 61442: {
            // Event timeout: cancels timer 2, leaves for the phone gallery through 8840, and
            // records the timeout on modeMain.
            log("event time out!!", 4);
            log("UI_LiveViewHandler event time out!!", 3);
            ThreadUtil.cancelTimer(2);
            liveViewController.dispatchCommand(8840, 0);
            liveViewController.modeMain.setEventTimeout(true);
            break;
        }

        default: {
            // all other messages are handled by the current mode
            switch (liveViewController.modeMain.getMode()) {
            case 272: {
                handleCameraEvents(msg);
                break;
            }
            case 288: {
                handleCaptureEvents(msg);
                break;
            }
            case 304: {
                handleRecordingEvents(msg);
                break;
            }
            case 320: {
                handleTimelapseEvents(msg);
                break;
            }
            // Modes 336 and 337 share handleYoutubeEvents, so the stop, back-key and error codes
            // are handled the same before and after 8788 moves the mode from 336 to 337.
            case 336: {
                handleYoutubeEvents(msg);
                break;
            }
            case 337: {
                handleYoutubeEvents(msg);
                break;
            }
            case 352: {
                handleYoutubeStopEvents(msg);
                break;
            }
            case 368: {
                handleSettingEvents(msg);
                break;
            }
            case 384: {
                handleMenuEvents(msg);
                break;
            }
            case 400: {
                handleFacebookEvents(msg);
                break;
            }
            case 416: {
                handleFacebookStopEvents(msg);
                break;
            }
            case 432: {
                handleLiveStreamEvents(msg);
                break;
            }
            default:
                break;
            }
            break;
        }
        }
    }

    /**
     * Answers only 9501, in mode 432. It turns remote live view on with the current photo and
     * video types, then checks reachability on a new thread. On success it enters the Youtube
     * (336) or Facebook (400) mode and dispatches 8793, which that mode's handler answers by
     * starting sign-in. On failure it first registers mode 272 and then dispatches 8794, so the
     * camera handler receives it.
     */
    void handleLiveStreamEvents(Message msg) {
        switch (msg.what) {
        case 9501: {
            UiMessage objMsg = new UiMessage(17156);
            objMsg.put("Mode", "remote");
            objMsg.put("photo_type", photoType());
            objMsg.put("video_type", videoType());
            objMsg.put("Liveview_Enable", "on");
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            // The ping runs on its own thread so the dispatching thread does not wait for the
            // network check. The mode changes and commands issued from here go through modeMain
            // and dispatchCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkController.pingGoogleIp()) {
                        log("MSG_UI_VIEW_PING_GOOGLE_SUCCESS", 0);
                        if (liveViewController.broadcastType == UI_LiveViewController.BroadcastType.Youtube) {
                            liveViewController.modeMain.registerActivity(336, liveViewController);
                        } else if (liveViewController.broadcastType == UI_LiveViewController.BroadcastType.Facebook) {
                            liveViewController.modeMain.registerActivity(400, liveViewController);
                        }
                        liveViewController.dispatchCommand(8793);
                    } else {
                        log("MSG_UI_VIEW_PING_GOOGLE_FAIL", 0);
                        liveViewController.modeMain.registerActivity(272, liveViewController);
                        liveViewController.dispatchCommand(8794);
                    }
                }
            }).start();
            break;
        }
        default:
            break;
        }
    }

    @SuppressLint("Wakelock")
    public void handleCameraEvents(Message msg) {
        UiMessage objMsgEx = new UiMessage(msg);
        // pageIndex decides which end of the file view 12033 and 12326 select: slot 1 takes the
        // first item, any other slot takes the last.
        int slot = liveViewController.sharedState.cameraState.pageIndex;

        switch (msg.what) {
        case 0: {
            DialogHelper.dismissDialogs(liveViewController);
            liveViewController.modeMain.appState.statusInfo.statusCode = 0;
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }
        case 8454: {
            Intent intent = new Intent(liveViewController, UI_SettingMenuController.class);
            intent.putExtra("CaptureSetting", true);
            liveViewController.modeMain.changeMode(2048, liveViewController, intent);
            liveViewController.modeMain.registerActivity(0, null);
            break;
        }
        case 8459: {
            Intent intent = new Intent(liveViewController, UI_ThumbnailController.class);
            liveViewController.modeMain.changeMode(1792, liveViewController, intent);
            liveViewController.modeMain.registerActivity(0, null);
            break;
        }

        case 8480: {
            int ulDscStatus = objMsgEx.getInt("CameraStatus");

            log("ulDscStatus: " + ulDscStatus, 2);

            // Maps the reported camera status to a mode. 5 or 11 lock transitions and start the
            // recording sequence through 8774. 7 or 10 lock them and start a timelapse through
            // 8782. 9 enters mode 304 and requests 16996, which the recording handler answers. 8
            // enters mode 320 directly. Any other value only starts the status refresh with 8738.
            if (ulDscStatus == 5 || ulDscStatus == 11) {
                liveViewController.modeMain.disableTransitions(268435455L);
                liveViewController.dispatchCommand(8774, 0);
            } else if (ulDscStatus == 7 || ulDscStatus == 10) {
                liveViewController.modeMain.disableTransitions(268435455L);
                liveViewController.dispatchCommand(8782, 0);
            } else if (ulDscStatus == 9) {
                liveViewController.modeMain.registerActivity(304, liveViewController);
                liveViewController.modeMain.sendRemoteMessage(new UiMessage(16996));
            } else if (ulDscStatus == 8) {
                liveViewController.modeMain.registerActivity(320, liveViewController);
            } else {
                liveViewController.dispatchCommand(8738, 0);
            }
            break;
        }
        case 8709:
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16946));
            break;
        case 8717: {
            // Wraps the clearing of calibrationList between startPreviewControl and
            // stopPreviewControl. dispatch's 8704 sends this only when the list is non-empty.
            liveViewController.startPreviewControl();
            for (int j = liveViewController.sharedState.previewState.calibrationList.size() - 1; j >= 0; --j) {}
            liveViewController.sharedState.previewState.calibrationList.clear();
            liveViewController.stopPreviewControl();
            break;
        }
        case 8738: {
            // First request of the refresh chain. 8739 is dispatched only from the 17153 reply, so
            // remote 17154 is requested only after 17153 has been answered.
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(17153));
            break;
        }
        case 8739: {
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(17154));
            break;
        }
        case 8740: {
            log("MSG_UI_VIEW_GET_THUMBNAIL_IMAGE", 2);
            liveViewController.modeMain.requestThumbnail();
            break;
        }
        case 8768: {
            // 8768 enters the setting mode (368) and 8771 the EV menu mode (384). Each refreshes
            // its icons and switches the OSD to layout 10 or 7. handleSettingEvents and
            // handleMenuEvents then receive the following codes and restore layout 1 when the menu
            // closes.
            liveViewController.modeMain.registerActivity(368, liveViewController);
            liveViewController.refreshCaptureModeIcons();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(10);
            break;
        }
        case 8771: {
            liveViewController.modeMain.registerActivity(384, liveViewController);
            liveViewController.refreshEvMenu();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(7);
            break;
        }
        case 8772: {
            // Each of these cases stores a playState tag and then dispatches a navigation code:
            // 8772 → 8458, 8773 → 8454 (capture settings), 8776 → 8459 (thumbnails), 8779 → 8449
            // (previous mode), 8780 → 8460 (settings menu).
            liveViewController.sharedState.previewState.playState = 302;
            liveViewController.dispatchCommand(8458, 0);
            break;
        }
        case 8773: {
            liveViewController.sharedState.previewState.playState = 303;
            liveViewController.dispatchCommand(8454, 0);
            break;
        }
        case 8774: {
            // Registers mode 304 before sending 16932, so the camera's answers reach
            // handleRecordingEvents. It then sets playState 294 and arms timer 2.
            liveViewController.modeMain.registerActivity(304, liveViewController);
            liveViewController.sharedState.previewState.playState = 294;
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16932));
            liveViewController.dispatchCommand(8715, 0);
            break;
        }
        case 8775: {
            // Registers mode 288 before sending the capture request 16936, so the done events
            // 17924, 17984 and 17248 reach handleCaptureEvents and its mediaReady gate.
            liveViewController.modeMain.registerActivity(288, liveViewController);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.sharedState.previewState.playState = 289;
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16936));
            liveViewController.dispatchCommand(8715, 0);
            break;
        }
        case 8776: {
            liveViewController.sharedState.previewState.playState = 306;
            liveViewController.dispatchCommand(8459, 0);
            break;
        }
        case 8779: {
            liveViewController.sharedState.previewState.playState = 304;
            liveViewController.dispatchCommand(8449, 0);
            break;
        }
        case 8780: {
            liveViewController.sharedState.previewState.playState = 305;
            liveViewController.dispatchCommand(8460, 0);
            break;
        }
        case 8782: {
            // Registers mode 320, sets playState 291 and sends 16941. handleTimelapseEvents
            // receives the camera's replies, and its 17963 starts the periodic shots.
            liveViewController.modeMain.registerActivity(320, liveViewController);
            liveViewController.sharedState.previewState.playState = 291;
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16941));
            liveViewController.dispatchCommand(8715, 0);
            break;
        }
        // cycles through the three display modes
        case 8786: {
            // Each step applies the same view type and interactive mode that 8718 applies on
            // stand-by. Example: mode360 1 becomes 2, giving view type 0 and interactive mode 1. A
            // value outside 0–2 is left unchanged and no view setting is touched.
            if (liveViewController.sharedState.previewState.mode360 == 0) {
                liveViewController.sharedState.previewState.mode360 = 1;
                liveViewController.playerView.setViewType(0);
                liveViewController.playerView.setInteractiveMode(2);
            } else if (liveViewController.sharedState.previewState.mode360 == 1) {
                liveViewController.sharedState.previewState.mode360 = 2;
                liveViewController.playerView.setViewType(0);
                liveViewController.playerView.setInteractiveMode(1);
            } else if (liveViewController.sharedState.previewState.mode360 == 2) {
                liveViewController.sharedState.previewState.mode360 = 0;
                liveViewController.playerView.setViewType(3);
                liveViewController.playerView.setInteractiveMode(0);
            }
            break;
        }
        case 8787: {
            // Flips the camera option flag and stores its encoded form from
            // ParamCodec.formatBinaryFlag, so the flag and its code are set together, then
            // re-enables transitions.
            if (DscMessageHandler.isOptionEnabled()) {
                DscMessageHandler.setOptionEnabled(false);
                DscMessageHandler.setOptionCode(ParamCodec.formatBinaryFlag(false));
            } else {
                DscMessageHandler.setOptionEnabled(true);
                DscMessageHandler.setOptionCode(ParamCodec.formatBinaryFlag(true));
            }
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }
        case 8789: {
            // Any merge360Mode other than 0 goes back to 0, so after one toggle the value only
            // alternates between 0 and 1.
            if (liveViewController.sharedState.previewState.merge360Mode == 0) {
                liveViewController.sharedState.previewState.merge360Mode = 1;
            } else {
                liveViewController.sharedState.previewState.merge360Mode = 0;
            }
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }
        case 8794: {
            // Reached when the reachability check of 8795 fails, and after the mode-432 path has
            // switched back to mode 272. networkType 1 shows the live-unavailable dialog.
            // networkType 0 enters mode 432, where handleLiveStreamEvents answers 9501 with a
            // fresh check. Any other networkType does nothing.
            if (liveViewController.modeMain.appState.networkType == 1) {
                showLiveUnavailableDialog();
            } else if (liveViewController.modeMain.appState.networkType == 0) {
                liveViewController.modeMain.registerActivity(432, liveViewController);
                liveViewController.modeMain.sendRemoteMessage(new UiMessage(16897));
            }
            break;
        }
        case 8795: {
            // Starts a broadcast request: locks capture controls with 64, shows the initializing
            // text and pings on a new thread. A failure here dispatches 8794 without registering
            // mode 272 first, because this handler only runs in mode 272.
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.showProgressText(liveViewController.getResources().getString(R.string.initializing));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkController.pingGoogleIp()) {
                        log("MSG_UI_VIEW_PING_GOOGLE_SUCCESS", 0);
                        if (liveViewController.broadcastType == UI_LiveViewController.BroadcastType.Youtube) {
                            liveViewController.modeMain.registerActivity(336, liveViewController);
                        } else if (liveViewController.broadcastType == UI_LiveViewController.BroadcastType.Facebook) {
                            liveViewController.modeMain.registerActivity(400, liveViewController);
                        }
                        liveViewController.dispatchCommand(8793);
                    } else {
                        log("MSG_UI_VIEW_PING_GOOGLE_FAIL", 0);
                        liveViewController.dispatchCommand(8794);
                    }
                }
            }).start();
            break;
        }
        case 8796:
            liveViewController.setOsdLayoutMode(1);
            break;
        case 8818:
            liveViewController.updateLiveViewOsd();
            liveViewController.handleCaptureTypeChange(65);
            break;
        case 8819:
            liveViewController.updateCaptureButtons();
            break;

        case 8837:
            liveViewController.updateThumbnail(liveViewController.sharedState.previewState.currentSelection);
            break;

        case 8839:
        case 8846:
        case 8847:
        case 8848:
        case 8849:
        case 8850:
        case 8851:
        case 8852:
            // Each of these codes disables video capture, redraws the OSD, shows the warning for
            // the stored remainNumberCondition and then calls handleCaptureTypeChange(65).
            liveViewController.disableVideoCapture();
            liveViewController.updateAllOsd();
            liveViewController.updateWarningMessage(liveViewController.sharedState.previewState.remainNumberCondition);
            liveViewController.handleCaptureTypeChange(65);
            break;

        case 8845:
            // Driving-recorder notice whose OK button sends 12039. statusCode is 337 while the
            // notice is shown, and 12039 sets it back to 0.
            DialogHelper.dismissDialogs(liveViewController);
            DialogHelper.showAlertWithButton(liveViewController, true, false,
                    liveViewController.getResources().getString(R.string.driving_recorder_title),
                    liveViewController.getResources().getString(R.string.driving_recorder_context),
                    liveViewController.getResources().getString(R.string.ok), 12039);
            liveViewController.modeMain.appState.statusInfo.statusCode = 337;
            break;
        case 12032: {
            // Yes target of the exit dialog (32768): ends this app's own process, then finishes
            // the activity.
            android.os.Process.killProcess(android.os.Process.myPid());
            liveViewController.finish();
            break;
        }
        case 12033: {
            // reset() runs first, so a null view leaves the values reset() gave. Otherwise a view
            // of media group 2 for the current slot sets hasFiles and the current selection. With
            // items [a, b, c], slot 1 selects a and any other slot selects c; an empty list sets
            // hasFiles false. initViews runs in every case.
            liveViewController.sharedState.previewState.reset();
            FileDatabaseView tempView = liveViewController.sharedState.cameraState.mediaGroups.createView(2, slot, true);
            if (tempView != null) {
                ArrayList<SelectionState> pTempData = tempView.items;
                if (pTempData.size() > 0) {
                    liveViewController.sharedState.previewState.hasFiles = true;
                    if (slot == 1) {
                        liveViewController.sharedState.previewState.currentSelection = pTempData.get(0);
                    } else {
                        liveViewController.sharedState.previewState.currentSelection = pTempData.get(pTempData.size() - 1);
                    }
                } else {
                    liveViewController.sharedState.previewState.hasFiles = false;
                }
            }
            liveViewController.initViews();
            break;
        }
        case 12036:
            log("ACTIVITY_STOP", 4);
            break;
        case 12037:
            log("ACTIVITY_DESTROY", 4);
            break;

        case 12326: {
            log("MSG_FILE_DOWNLOAD_QUICKVIE_DONE", 2);
            // Applies the same selection rule as 12033 to a fresh view and redraws the thumbnail.
            // It then starts the refresh chain with 8738, whose 17154 reply may navigate on
            // pendingDestination.
            ArrayList<SelectionState> pTempData = liveViewController.sharedState.cameraState.mediaGroups.createView(
                    2, slot, true).items;

            for (int i = 0; i < pTempData.size(); i++) {
                log("gsUI.sView.pTempData(" + i + ").lGroupIndex: " + pTempData.get(i).secondIndex, 4);
                log("gsUI.sView.pTempData(" + i + ").psChildIndex.get(0): "
                        + String.valueOf(pTempData.get(i).selectedIndices.get(0)), 4);
            }
            if (slot == 1) {
                liveViewController.sharedState.previewState.currentSelection = pTempData.get(0);
            } else {
                liveViewController.sharedState.previewState.currentSelection = pTempData.get(pTempData.size() - 1);
            }

            liveViewController.updateThumbnail(liveViewController.sharedState.previewState.currentSelection);

            liveViewController.dispatchCommand(8738, 0);

            // a back key pressed while recording is replayed once the file arrived
            if (bExitStop) {
                liveViewController.dispatchCommand(32768);
                bExitStop = false;
            }
            break;
        }

        case 17153:
            log("objMsgEx.getInt(value1): " + objMsgEx.getInt("value1"), 2);
            // value1 goes to the camera's remaining photo count. value2 is stored in both the view and the
            // device state.
            DscMessageHandler.setDscRemainNumber(objMsgEx.getInt("value1"));
            liveViewController.sharedState.previewState.batteryValue = objMsgEx.getInt("value2");
            liveViewController.sharedState.deviceSettings.batteryLevel = objMsgEx.getInt("value2");
            // Continues the chain: 8739 requests remote 17154, the second half of the refresh.
            liveViewController.dispatchCommand(8739, 0);
            break;

        case 17154:
            // Last step of the refresh chain. A pendingDestination of 304 or 305, stored when 8779
            // or 8780 asked to leave during a stop, now leaves through 8449 or 8460 and skips the
            // OSD refresh and both dialogs. Otherwise the OSD is redrawn, the SD card dialog is
            // shown once for stop reason 1, and a flagged driving-recorder notice is shown through
            // 8845.
            log("objMsgEx.getInt(value1): " + objMsgEx.getInt("value1"), 2);
            DscMessageHandler.setDscRemainTime(objMsgEx.getInt("value1"));
            liveViewController.sharedState.previewState.storageValue = objMsgEx.getInt("value2");
            if (liveViewController.sharedState.previewState.pendingDestination == 304) {
                liveViewController.dispatchCommand(8449, 0);
                break;
            }
            if (liveViewController.sharedState.previewState.pendingDestination == 305) {
                liveViewController.dispatchCommand(8460, 0);
                break;
            }
            liveViewController.updateLiveViewOsd();
            liveViewController.handleCaptureTypeChange(65);
            log("recStopReason:" + recStopReason, 0);
            if (recStopReason == 1) {
                DialogHelper.showAlertWithButton(liveViewController, true, false,
                        liveViewController.getResources().getString(R.string.sd_card_issue),
                        liveViewController.getResources().getString(R.string.sd_card_issue_content),
                        liveViewController.getResources().getString(R.string.ok), 12039);
                recStopReason = -1;
            }
            if (liveViewController.sharedState.previewState.showDrivingRecorderDialog) {
                liveViewController.sharedState.previewState.showDrivingRecorderDialog = false;
                liveViewController.dispatchCommand(8845, 0);
            }
            break;

        case 32768:
            // Back key in the idle live view asks before leaving. No sends 0, which dismisses
            // dialogs, clears the status code and re-enables transitions; Yes sends 12032.
            // statusCode stays 10 until one of those runs.
            DialogHelper.showAlertWithButtons(liveViewController, true, false,
                    liveViewController.getResources().getString(R.string.exit),
                    liveViewController.getResources().getString(R.string.leave_app_check),
                    new String[] { liveViewController.getResources().getString(R.string.no),
                            liveViewController.getResources().getString(R.string.yes) }, new int[] { 0, 12032 });
            liveViewController.modeMain.appState.statusInfo.statusCode = 10;
            break;

        default: {
            break;
        }
        }
    }

    /**
     * Capture mode 1 reports photo_timelapse; 0 and any other value report photo_single. The value
     * goes into the 17156 live-view message of both broadcast paths.
     */
    private String photoType() {
        String photoType = "";
        switch (DscMessageHandler.getDscCaptureMode()) {
        case 0:
            photoType = "photo_single";
            break;
        case 1:
            photoType = "photo_timelapse";
            break;
        default:
            photoType = "photo_single";
            break;
        }
        return photoType;
    }

    private String videoType() {
        return "video_normal";
    }

    /**
     * Handler for mode 288. The done events 17924 and 17984 are turned into 8710, and 8710 and
     * 17248 share the mediaReady gate. The return to mode 272, the thumbnail request and the timer
     * cancel therefore happen only on the second of these arrivals.
     */
    public void handleCaptureEvents(Message msg) {
        switch (msg.what) {
        case 8710: {
            if (mediaReady == false) {
                mediaReady = true;
            } else {
                liveViewController.sharedState.previewState.playState = 288;
                liveViewController.modeMain.registerActivity(272, liveViewController);
                liveViewController.dispatchCommand(8740, 0);
                liveViewController.dispatchCommand(8716, 0);
                mediaReady = false;
            }
            break;
        }
        case 17248: {
            log("MSG_REMOTE_STATE_MEDIA_INFO", 3);

            if (mediaReady == false) {
                mediaReady = true;
            } else {
                liveViewController.sharedState.previewState.playState = 288;
                liveViewController.modeMain.registerActivity(272, liveViewController);
                liveViewController.dispatchCommand(8740, 0);
                liveViewController.dispatchCommand(8716, 0);
                mediaReady = false;
            }
            break;
        }
        case 17924: {
            log("MSG_REMOTE_EVENT_CAPTURE_DONE2", 4);
            liveViewController.dispatchCommand(8710, 0);
            break;
        }
        case 17984: {
            log("MSG_REMOTE_EVENT_CAPTURE_DONE3", 3);
            liveViewController.dispatchCommand(8710, 0);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Handler for mode 304. Start: 8777 waits for a positive recordingTime before sending 16938,
     * and 17934 marks recording, switches to 15 fps and polls 16996 for the elapsed time. Stop:
     * 8778, also reached from the back key, sends 16933, and 17937 records the reason and restores
     * 30 fps. The done events then pass through the mediaReady gate of 8713 or 17248 back to mode
     * 272.
     */
    public void handleRecordingEvents(Message msg) {
        UiMessage objMsgEx = new UiMessage(msg);
        switch (msg.what) {

        case 8710: {
            if (mediaReady == false) {
                mediaReady = true;
            } else {
                liveViewController.sharedState.previewState.playState = 288;
                liveViewController.modeMain.registerActivity(272, liveViewController);
                liveViewController.dispatchCommand(8740, 0);
                liveViewController.dispatchCommand(8716, 0);
                mediaReady = false;
            }
            break;
        }
        case 8711:
            // 8711 and 8712 end a 17966 or 17986 result: -17 gives 8712, any other value gives
            // 8711. Both set playState 295 and cancel timer 2. Only 8711 asks for a thumbnail, and
            // only 8712 releases controls with 65 and re-enables transitions.
            liveViewController.sharedState.previewState.playState = 295;
            liveViewController.dispatchCommand(8740, 0);
            liveViewController.dispatchCommand(8716, 0);
            break;
        case 8712:
            liveViewController.sharedState.previewState.playState = 295;
            liveViewController.dispatchCommand(8716, 0);
            liveViewController.handleCaptureTypeChange(65);
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        case 8713:
            // Same two-arrival gate as 8710, but the second arrival also disables transitions.
            // 17967 and 17985 both feed this case, and 17248 uses the same flag.
            if (!mediaReady) {
                mediaReady = true;
                break;
            }
            if (mediaReady) {
                liveViewController.modeMain.disableTransitions(268435455L);
                liveViewController.sharedState.previewState.playState = 288;
                liveViewController.modeMain.registerActivity(272, liveViewController);
                liveViewController.dispatchCommand(8740, 0);
                liveViewController.dispatchCommand(8716, 0);
                mediaReady = false;
            }
            break;
        case 8714:
            // Reached from 17935. Returns to mode 272 at once, flags the driving-recorder notice
            // for the next 17154 reply when the camera reports that mode, and starts the refresh
            // chain with 8738.
            liveViewController.sharedState.previewState.playState = 288;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            if (DscMessageHandler.isDscDrivingRecorder()) {
                liveViewController.sharedState.previewState.showDrivingRecorderDialog = true;
            }
            liveViewController.dispatchCommand(8738, 0);
            liveViewController.dispatchCommand(8716, 0);
            break;
        case 8740:
            liveViewController.modeMain.requestThumbnail();
            break;
        case 8777:
            // Re-dispatches itself after 200 ms until recordingTime is positive, so 16938 is sent
            // only once an elapsed time exists. Each pass repeats the disable, 64 and playState
            // 296 steps.
            liveViewController.modeMain.disableTransitions(268435455L);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.sharedState.previewState.playState = 296;
            if (liveViewController.sharedState.previewState.recordingTime > 0) {
                liveViewController.modeMain.sendRemoteMessage(new UiMessage(16938));
                liveViewController.dispatchCommand(8715, 0);
            } else {
                liveViewController.dispatchCommand(8777, 200);
            }
            break;
        case 32768:
            bExitStop = true;
            log("MSG_KEY_BACK stop recording", 3);
            // falls through to stop the recording
        case 8778:
            liveViewController.handleCaptureKey(53);
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16933));
            liveViewController.dispatchCommand(8715, 0);
            break;
        case 8779:
            // Stores where to go once stopped and stops through 8778. The navigation itself
            // happens later, in the camera handler's 17154 reply.
            liveViewController.sharedState.previewState.pendingDestination = 304;
            liveViewController.dispatchCommand(8778, 0);
            break;
        case 8780:
            liveViewController.sharedState.previewState.pendingDestination = 305;
            liveViewController.dispatchCommand(8778, 0);
            break;
        case 8825: {
            log("[VSF011W-1736] MSG_UI_VIEW_UPDATE_OSD_RECORDING_SEC: " + liveViewController.sharedState.previewState.recordingTime,
                    1);
            liveViewController.updateRecordTime(true, liveViewController.sharedState.previewState.recordingTime);
            // The first update at one second or more sets recordingStartNotified and calls
            // enableVideoCapture, so this runs once per recording. toIntExact throws instead of
            // wrapping if recordingTime is outside int range.
            if (toIntExact(liveViewController.sharedState.previewState.recordingTime) >= 1
                    && liveViewController.sharedState.previewState.recordingStartNotified == false) {
                liveViewController.sharedState.previewState.recordingStartNotified = true;
                liveViewController.enableVideoCapture();
            }
            break;
        }
        case 8843:
            liveViewController.handleCaptureKey(52);
            break;
        case 12326: {
            // Rebuilds the media group 2 view for the current slot, then releases controls unless
            // capturing is set. Only the timelapse handler changes capturing.
            int slot = liveViewController.sharedState.cameraState.pageIndex;
            liveViewController.sharedState.cameraState.mediaGroups.createView(2, slot, true);
            if (!capturing) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.modeMain.enableTransitions(268435455L);
            }
            break;
        }
        case 16996: {
            log("[VSF011W-1736] MSG_REMOTE_GET_CURRENT_RECORDING_TIME value: " + objMsgEx.getInt("value"), 1);
            // Elapsed-time reply. While recording is true, a value of 0 or less is requested again
            // after 200 ms, and a positive value calls handleCaptureKey(49). When recording is
            // false it goes to 8843, which calls handleCaptureKey(52).
            liveViewController.sharedState.previewState.recordingTime = objMsgEx.getInt("value");
            if (liveViewController.sharedState.previewState.recording == true) {
                if (liveViewController.sharedState.previewState.recordingTime <= 0) {
                    liveViewController.modeMain.sendRemoteMessageDelayed(new UiMessage(16996), 200);
                } else {
                    liveViewController.handleCaptureKey(49);
                }
            } else {
                liveViewController.dispatchCommand(8843, 0);
            }
            break;
        }
        case 17248: {
            log("MSG_REMOTE_STATE_MEDIA_INFO", 2);
            // Reads the index of the first ServiceConfig in ReceiveFileInfo. Index 17987 is only
            // logged and leaves mediaReady alone, so it does not count as one of the gate's two
            // arrivals. The casts throw if the holder is not a non-empty list whose first element
            // is a ServiceConfig.
            int ixd = ((ServiceConfig) ((ArrayList<?>) objMsgEx.getHolder("ReceiveFileInfo").getValue()).get(0)).index;
            if (ixd == 17987) {
                log("MSG_REMOTE_EVENT_FILE_DIVIDED_DONE", 2);
            } else {
                if (mediaReady == false) {
                    mediaReady = true;
                } else {
                    liveViewController.sharedState.previewState.playState = 288;
                    liveViewController.modeMain.registerActivity(272, liveViewController);
                    liveViewController.dispatchCommand(8740, 0);
                    liveViewController.dispatchCommand(8716, 0);
                    mediaReady = false;
                }
            }
            break;
        }
        case 17934:
            log("MSG_REMOTE_EVENT_RECORDING_START_OK", 1);
            liveViewController.setFrameRate(15);
            // recording is set before 16996 is requested, so the reply takes the recording branch.
            liveViewController.sharedState.previewState.recording = true;

            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16996));

            liveViewController.handleCaptureKey(48);
            liveViewController.dispatchCommand(8716, 0);
            break;
        case 17935:
            log("MSG_REMOTE_EVENT_RECORDING_START_FAIL", 4);

            liveViewController.handleCaptureTypeChange(64);
            liveViewController.dispatchCommand(8714, 0);
            liveViewController.dispatchCommand(8716, 0);
            break;

        case 17937:
            log("MSG_REMOTE_EVENT_STOP_RECORDING:" + objMsgEx.getString("stop_reason"), 3);
            // Integer.decode accepts decimal, 0x or # hex and leading-0 octal text, so "1" and
            // "0x1" both give 1. Text it cannot parse throws NumberFormatException. The camera
            // handler's 17154 reply consumes the stored value.
            recStopReason = Integer.decode(objMsgEx.getString("stop_reason"));
            liveViewController.setFrameRate(30);
            liveViewController.handleCaptureKey(53);
            break;

        case 17966:
            log("MSG_REMOTE_EVENT_PIV_DONE2 result: " + objMsgEx.getInt("result"), 4);

            if (objMsgEx.getInt("result") == -17) {
                liveViewController.dispatchCommand(8712, 0);
            } else {
                liveViewController.dispatchCommand(8711, 0);
            }
            break;
        case 17967:
            log("MSG_REMOTE_EVENT_RECORDING_DONE2", 4);
            liveViewController.dispatchCommand(8713, 0);
            break;
        case 17985:
            log("MSG_REMOTE_EVENT_RECORDING_DONE_3", 2);
            liveViewController.dispatchCommand(8713, 0);
            break;

        case 17986:
            log("MSG_REMOTE_EVENT_PIV_DONE_3 result: " + objMsgEx.getInt("result"), 4);

            if (objMsgEx.getInt("result") == -17) {
                liveViewController.dispatchCommand(8712, 0);
            } else {
                liveViewController.dispatchCommand(8711, 0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handler for mode 320. 17963 starts a fixed-rate timer that sends 16936 every timelapsePeriod
     * seconds. Each shot is bracketed by 17964 and then 17924 or 17984, which keep capturing up to
     * date. 8783 (the stop key, the back key, or 8779 and 8780 after storing a destination)
     * cancels the timer and sends 16942, and 17965 returns to mode 272.
     */
    public void handleTimelapseEvents(Message msg) {
        switch (msg.what) {
        case 8779:
            liveViewController.sharedState.previewState.pendingDestination = 304;
            liveViewController.dispatchCommand(8783, 0);
            break;
        case 8780:
            liveViewController.sharedState.previewState.pendingDestination = 305;
            liveViewController.dispatchCommand(8783, 0);
            break;
        case 32768:
            bExitStop = true;
            log("MSG_KEY_BACK timelapse", 4);
            // falls through to stop the timelapse
        case 8783: {
            // Set before the remote stop so that done events arriving in between leave the
            // controls locked.
            timelapseStopping = true;
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.modeMain.sendRemoteMessage(new UiMessage(16942));
            liveViewController.dispatchCommand(8715, 0);
            // captureTimer is still null before the first 17963. Timer.cancel stops future runs
            // but lets a task that is already running finish.
            if (captureTimer != null) {
                captureTimer.cancel();
            }
            log("Timelapse do stop", 3);
            break;
        }

        case 17963:
            log("MSG_REMOTE_EVENT_TIMELAPSE_START_DONE", 4);

            // Maps the camera's interval-time setting to the timelapse interval in seconds: -2
            // gives 1, -1 gives 2, 0 gives 5, 1 gives 10, 2 gives 30 and 3 gives 60.
            switch (DscMessageHandler.getDscIntervalTime()) {
            case -2:
                timelapsePeriod = 1;
                break;
            case -1:
                timelapsePeriod = 2;
                break;
            case 0:
                timelapsePeriod = 5;
                break;
            case 1:
                timelapsePeriod = 10;
                break;
            case 2:
                timelapsePeriod = 30;
                break;
            case 3:
                timelapsePeriod = 60;
                break;
            default:
                log("UI_LiveviewTimeLapse setting error", 0);
                break;
            }

            // The period is timelapsePeriod × 1000 ms, for example setting 2 → 30 s → 30000 ms,
            // and the first run happens at once (delay 0). TimerTask.run executes on the Timer's
            // own thread, not the dispatching thread. An unmapped setting keeps the previous
            // timelapsePeriod.
            captureTimer = new Timer();
            captureTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    liveViewController.modeMain.sendRemoteMessage(new UiMessage(16936));
                    log("Timelapse do capture,period:" + timelapsePeriod, 3);
                }
            }, 0, timelapsePeriod * 1000);
            // falls through to show the timelapse view
        case 8844: {
            // On its own, 8844 shows the timelapse controls without starting a timer; after 17963
            // it runs as the second half of that case.
            liveViewController.modeMain.enableTransitions(268435455L);
            liveViewController.sharedState.previewState.playState = 292;
            liveViewController.updateCaptureButtons();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(3);
            liveViewController.dispatchCommand(8716, 0);
            break;
        }
        case 17924: {
            // Either done event ends the current shot. Controls are released with 65 only while no
            // stop is pending; otherwise they stay locked until 17965.
            capturing = false;
            log("MSG_REMOTE_EVENT_CAPTURE_DONE2", 4);
            liveViewController.dispatchCommand(8716, 0);
            if (!timelapseStopping) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.modeMain.enableTransitions(268435455L);
            }
            break;
        }

        case 17964: {
            capturing = true;
            log("MSG_REMOTE_EVENT_CAPTURE_START", 4);
            liveViewController.modeMain.disableTransitions(268435455L);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.dispatchCommand(8715, 0);
            break;
        }

        case 17965: {
            // Transitions are disabled here only when no shot is in progress. A shot still in
            // progress re-enables them through its done event, because timelapseStopping has just
            // been cleared.
            timelapseStopping = false;
            if (!capturing) {
                liveViewController.modeMain.disableTransitions(268435455L);
            }
            liveViewController.sharedState.previewState.playState = 288;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.dispatchCommand(8740, 0);
            liveViewController.dispatchCommand(8716, 0);
            break;
        }
        case 17984: {
            capturing = false;
            log("MSG_REMOTE_EVENT_CAPTURE_DONE_3", 2);
            liveViewController.dispatchCommand(8716, 0);
            if (!timelapseStopping) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.modeMain.enableTransitions(268435455L);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Handler for modes 336 and 337. 8793 runs startYoutubeStream, 8788 moves to mode 337 and
     * sends 16957 on, and 17971 sets playState 298 and creates the event under timer 4. 10837 to
     * 10839 send the streaming parameters, and 10845 sets playState 299, the state in which frames
     * are streamed. The stop codes switch to mode 352 and re-dispatch 8785 for
     * handleYoutubeStopEvents.
     */
    public void handleYoutubeEvents(Message msg) {
        switch (msg.what) {

        case 8719:
            log("MSG_UI_VIEW_GOOGLE_LOGOUT", 0);
            liveViewController.modeMain.registerActivity(352, liveViewController);
            liveViewController.dispatchCommand(10756, 0);
            break;
        case 8779:
            // Each of these cases registers mode 352 before re-dispatching 8785, so the re-sent
            // code is routed to handleYoutubeStopEvents rather than back to this handler.
            liveViewController.sharedState.previewState.pendingDestination = 304;
            liveViewController.modeMain.registerActivity(352, liveViewController);
            liveViewController.dispatchCommand(8785, 0);
            break;
        case 8780:
            liveViewController.sharedState.previewState.pendingDestination = 305;
            liveViewController.modeMain.registerActivity(352, liveViewController);
            liveViewController.dispatchCommand(8785, 0);
            break;
        case 8785:
            log("MSG_UI_VIEW_KEY_YOUTUBE_STOP", 3);
            liveViewController.modeMain.registerActivity(352, liveViewController);
            liveViewController.dispatchCommand(8785, 0);
            break;

        case 8788: {
            log("MSG_UI_VIEW_KEY_START_YOUTUBE_STREAM", 2);
            // Moves to mode 337, locks controls and shows the waiting text. It then dispatches
            // action 10763 and asks the remote to turn the stream on, arming timer 2 for the
            // reply.
            liveViewController.modeMain.registerActivity(337, liveViewController);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.showProgressText(liveViewController.getResources().getString(
                    R.string.waiting_for_activation));
            UiMessage objMsg = new UiMessage(10763);
            liveViewController.dispatchAction(objMsg);
            UiMessage MsgObj = new UiMessage(16957);
            MsgObj.put("StreamType", "youtube");
            MsgObj.put("State", "on");
            liveViewController.modeMain.sendRemoteMessage(MsgObj);
            liveViewController.dispatchCommand(8715, 0);
            break;
        }
        case 8793:
            liveViewController.handleCaptureTypeChange(65);
            startYoutubeStream();
            break;
        case 8794: {
            liveViewController.handleCaptureTypeChange(65);
            // On networkType 0 with no mobile network it tries switchToWiFiDirect; in every other
            // case it shows the live-unavailable dialog. 9500 and 9501 below are this handler's
            // follow-ups.
            if (liveViewController.modeMain.appState.networkType == 0) {
                if (NetworkController.isNoMobileNetwork(liveViewController)) {
                    switchToWiFiDirect();
                } else {
                    showLiveUnavailableDialog();
                }
            } else {
                showLiveUnavailableDialog();
            }
            break;
        }
        case 9500:
            log("MSG_UI_CONNECTION_WIFIDIRECT_FOR_BROADCAST_FAIL 123", 2);
            liveViewController.dispatchCommand(9502, 0);
            break;

        case 9501: {
            // Turns remote live view back on with the current photo and video types. It then
            // checks reachability with pingGoogleDns on the dispatching thread itself, whereas
            // 8795 and mode 432 run pingGoogleIp on a new thread.
            log("MSG_UI_CONNECTION_WIFIDIRECT_FOR_BROADCAST_SUCCESS", 2);
            UiMessage objMsg = new UiMessage(17156);
            objMsg.put("Mode", "remote");
            objMsg.put("photo_type", photoType());
            objMsg.put("video_type", videoType());
            objMsg.put("Liveview_Enable", "on");
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            if (NetworkController.pingGoogleDns()) {
                startYoutubeStream();
            } else {
                liveViewController.showProgress(false);
                showLiveUnavailableDialog();
            }
            break;
        }
        case 9503:
            // Returns to mode 272 and reports a disconnection through 18179, which dispatch turns
            // into 8840.
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.dispatchCommand(18179, 0);
            break;
        case 10776:
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.setOsdLayoutMode(1);
            break;

        case 10835: {
            log("MSG_UI_LIVE_STREAMING_GOOGLE_LOGIN_DONE", 2);
            liveViewController.showProgress(false);
            liveViewController.showProgressText("");
            liveViewController.dispatchCommand(8788, 0);
            break;
        }

        case 10837:
        case 10838:
        case 10839: {
            // Cancels timer 4 first. The parameters are fixed: 1440 × 720 video at 30 fps with GOP
            // 15 (half a second of frames at that rate), 48000 Hz audio, bitrate 3145728 (3 × 1024
            // × 1024), and CodecConfig.spsPps with SpsPpsSize 27. The Facebook 10834 case passes
            // the same values to FfmpegStreamer, so the two sets should stay equal.
            liveViewController.dispatchCommand(8721, 0);
            log("MSG_UI_LIVE_STREAMING_YOUTUBE_CREATE_360_EVENT_DONE", 2);
            UiMessage objMsg = new UiMessage(10760);
            objMsg.put("StreamingType", 1);
            objMsg.put("Width", 1440);
            objMsg.put("Height", 720);
            objMsg.put("AudioSampleRate", 48000);
            objMsg.put("SpsPpsBuffer", CodecConfig.spsPps);
            objMsg.put("SpsPpsSize", 27);
            objMsg.put("VideoFps", 30);
            objMsg.put("VideoBitrate", 3145728);
            objMsg.put("VideoGOP", 15);

            liveViewController.dispatchAction(objMsg);
            break;
        }

        case 10845: {
            // playState 299 is the only state in which handleVideoFrame and handleAudioFrame
            // stream frames.
            log("MSG_UI_LIVE_STREAMING_START_EVENT_STARTED", 2);
            liveViewController.handleCaptureTypeChange(65);
            liveViewController.setOsdLayoutMode(6);
            liveViewController.sharedState.previewState.playState = 299;
            break;
        }

        case 10914: {
            log("MSG_UI_LIVE_STREAMING_GOOGLE_LOGIN_FAIL", 2);
            liveViewController.showLoginFail();
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.showProgress(false);
            liveViewController.showProgressText("");
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }

        case 10917: {
            // 10917 also sets playState back to 288, which stops frame handling; 10921 and 61444
            // only show the error. In both cases the OK button sends 10776, which returns to mode
            // 272.
            liveViewController.handleCaptureTypeChange(65);
            DialogHelper.showAlertWithButton(liveViewController, true, false, liveViewController.getResources()
                    .getString(R.string.internet_error), liveViewController.getResources().getString(
                    R.string.internet_error_description), liveViewController.getResources().getString(R.string.ok),
                    10776);
            liveViewController.sharedState.previewState.playState = 288;
            break;
        }

        case 10921:
        case 61444: {
            liveViewController.handleCaptureTypeChange(65);
            DialogHelper.showAlertWithButton(liveViewController, true, false, liveViewController.getResources()
                    .getString(R.string.internet_error), liveViewController.getResources().getString(
                    R.string.internet_error_description), liveViewController.getResources().getString(R.string.ok),
                    10776);
            break;
        }

        case 17971: {
            log("MSG_REMOTE_EVENT_ENABLE_SPECIFIC_LIVEVIEW_DONE", 2);
            liveViewController.modeMain.enableTransitions(268435455L);
            liveViewController.updateAllOsd();
            liveViewController.dispatchCommand(8716, 0);
            liveViewController.sharedState.previewState.playState = 298;
            liveViewController.createYoutubeEvent(10759);
            liveViewController.dispatchCommand(8720, 0);
            break;
        }

        case 32768: {
            log("MSG_KEY_BACK youtube", 2);
            liveViewController.modeMain.registerActivity(352, liveViewController);
            liveViewController.dispatchCommand(8785, 0);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Handler for mode 352, the Youtube stop sequence. 8785 tears the broadcast down and asks the
     * remote to turn the stream off. 17971 then returns to mode 272 and leaves for a stored
     * pendingDestination, while 10836 ends a sign-out started by 8719.
     */
    public void handleYoutubeStopEvents(Message msg) {
        switch (msg.what) {

        case 8785: {
            log("MSG_UI_VIEW_KEY_YOUTUBE_STOP UI_LiveviewYoutubeStop", 2);
            // playState 288 is set first, so frames that arrive during the stop are neither
            // streamed nor queued. The queues are then emptied, and action 10761 is dispatched
            // with the extra argument 3.
            liveViewController.sharedState.previewState.playState = 288;
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.showProgressText(liveViewController.getResources().getString(R.string.stop_broadcasting));
            UiMessage objMsg = new UiMessage(16957);
            objMsg.put("StreamType", "youtube");
            objMsg.put("State", "off");
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            liveViewController.dispatchCommand(8715, 0);
            liveViewController.sharedState.previewState.videoQueue.clear();
            liveViewController.sharedState.previewState.audioQueue.clear();
            // the next broadcast starts unpaused, at an I-frame
            liveViewController.onLiveStopRequested();
            testMode_UseFakeVideoEncodeData = false;
            liveViewController.sharedState.previewState.firstIFrameSent = false;
            UiMessage message = new UiMessage(10761);
            message.put("StreamingType", 1);
            liveViewController.dispatchAction(message, 3);
            break;
        }

        case 10836: {
            log("MSG_UI_LIVE_STREAMING_GOOGLE_LOGOUT_DONE", 0);
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.setOsdLayoutMode(1);
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }

        case 17971: {
            log("MSG_REMOTE_EVENT_ENABLE_SPECIFIC_LIVEVIEW_DONE UI_LiveviewYoutubeStop", 2);
            liveViewController.modeMain.enableTransitions(268435455L);
            liveViewController.sharedState.previewState.playState = 300;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(1);
            liveViewController.dispatchCommand(8716, 0);

            // Every branch calls handleCaptureTypeChange(65). Destinations 304 and 305, stored by
            // 8779 and 8780, also leave through 8449 or 8460.
            if (liveViewController.sharedState.previewState.pendingDestination == 304) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.dispatchCommand(8449, 0);
            } else if (liveViewController.sharedState.previewState.pendingDestination == 305) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.dispatchCommand(8460, 0);
            } else {
                liveViewController.handleCaptureTypeChange(65);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Handler for mode 400, parallel to handleYoutubeEvents. 8793 runs startFacebookStream, and
     * Continue (8790) asks the remote to start the stream. 17971 sets playState 298 and dispatches
     * 10754, 10834 configures FfmpegStreamer with the RTMP URL from the message, and 10845 sets
     * playState 299. The stop codes enter mode 416 and dispatch 8792 for handleFacebookStopEvents.
     */
    public void handleFacebookEvents(Message msg) {
        switch (msg.what) {

        case 8779:
            liveViewController.sharedState.previewState.pendingDestination = 304;
            liveViewController.modeMain.registerActivity(416, liveViewController);
            liveViewController.dispatchCommand(8792, 0);
            break;
        case 8780:
            liveViewController.sharedState.previewState.pendingDestination = 305;
            liveViewController.modeMain.registerActivity(416, liveViewController);
            liveViewController.dispatchCommand(8792, 0);
            break;
        case 8785:
            liveViewController.modeMain.registerActivity(416, liveViewController);
            liveViewController.dispatchCommand(8792, 0);
            break;

        case 8790: {
            log("MSG_UI_VIEW_KEY_START_FACEBOOK_STREAM", 0);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.showProgressText(liveViewController.getResources().getString(R.string.signing_in));
            UiMessage objMsg = new UiMessage(16957);
            objMsg.put("StreamType", "youtube");
            objMsg.put("State", "on");
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            liveViewController.dispatchCommand(8715, 0);
            break;
        }

        case 8793:
            liveViewController.handleCaptureTypeChange(65);
            startFacebookStream();
            break;

        case 8794: {
            liveViewController.handleCaptureTypeChange(65);
            if (liveViewController.modeMain.appState.networkType == 0) {
                if (NetworkController.isNoMobileNetwork(liveViewController)) {
                    switchToWiFiDirect();
                } else {
                    showLiveUnavailableDialog();
                }
            } else {
                showLiveUnavailableDialog();
            }
            break;
        }

        case 9500:
            log("MSG_UI_CONNECTION_WIFIDIRECT_FOR_BROADCAST_FAIL 123", 2);
            liveViewController.dispatchCommand(9502, 0);
            break;

        case 9501: {
            log("MSG_UI_CONNECTION_WIFIDIRECT_FOR_BROADCAST_SUCCESS", 2);
            UiMessage objMsg = new UiMessage(17156);
            objMsg.put("Mode", "remote");
            objMsg.put("photo_type", photoType());
            objMsg.put("video_type", videoType());
            objMsg.put("Liveview_Enable", "on");
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            if (NetworkController.pingGoogleDns()) {
                startFacebookStream();
            } else {
                liveViewController.showProgress(false);
                showLiveUnavailableDialog();
            }
            break;
        }

        case 9503:
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.dispatchCommand(18179, 0);
            break;

        case 10753:
            // Sign-out button of the Facebook account dialog. It switches back with setMode(272)
            // and does not call registerActivity.
            liveViewController.modeMain.setMode(272);
            liveViewController.setOsdLayoutMode(1);
            break;

        case 10776:
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.setOsdLayoutMode(1);
            break;

        case 10832:
            liveViewController.dispatchCommand(10754, 0);
            break;

        case 10834: {
            log("MSG_UI_LIVE_STREAMING_FACEBOOK_CREATE_LIVE_VIDEOS_DONE", 0);
            liveViewController.showProgressText(liveViewController.getResources().getString(
                    R.string.waiting_for_activation));
            // The RTMP URL comes from the incoming message. It goes both to
            // FfmpegStreamer.configure and to action 10764, alongside the same fixed parameters as
            // the Youtube 10837 to 10839 case.
            UiMessage objMsg = new UiMessage(msg);
            UiMessage m = new UiMessage(10764);
            FfmpegStreamer.getInstance().configure(1440, 720, 48000, CodecConfig.spsPps, 27, 30, 3145728, 15,
                    objMsg.getString("rtmpURL"));
            m.put("StreamingType", 1);
            m.put("Width", 1440);
            m.put("Height", 720);
            m.put("AudioSampleRate", 48000);
            m.put("SpsPpsBuffer", CodecConfig.spsPps);
            m.put("SpsPpsSize", 27);
            m.put("VideoFps", 30);
            m.put("VideoBitrate", 3145728);
            m.put("VideoGOP", 15);
            m.put("rtmpURL", objMsg.getString("rtmpURL"));

            liveViewController.dispatchAction(m);
            break;
        }

        case 10845: {
            log("MSG_UI_LIVE_STREAMING_START_EVENT_STARTED", 0);
            liveViewController.handleCaptureTypeChange(65);
            liveViewController.setOsdLayoutMode(6);
            liveViewController.sharedState.previewState.playState = 299;
            break;
        }

        case 10912: {
            liveViewController.handleCaptureTypeChange(65);
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.showLoginFail();
            break;
        }

        case 10921: {
            liveViewController.handleCaptureTypeChange(65);
            DialogHelper.showAlertWithButton(liveViewController, true, false, liveViewController.getResources()
                    .getString(R.string.internet_error), liveViewController.getResources().getString(
                    R.string.internet_error_description), liveViewController.getResources().getString(R.string.ok),
                    10776);
            break;
        }

        case 17971: {
            log("MSG_REMOTE_EVENT_ENABLE_SPECIFIC_LIVEVIEW_DONE", 0);
            liveViewController.modeMain.enableTransitions(268435455L);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.dispatchCommand(8716, 0);
            liveViewController.sharedState.previewState.playState = 298;
            UiMessage m = new UiMessage(10754);
            liveViewController.dispatchAction(m);
            break;
        }

        case 32768: {
            log("MSG_KEY_BACK youtube", 4);
            // Enters mode 416 and calls onLiveStopRequested before dispatching 8792; the stop
            // handler's 8792 calls onLiveStopRequested again.
            liveViewController.modeMain.registerActivity(416, liveViewController);
            liveViewController.onLiveStopRequested();
            liveViewController.dispatchCommand(8792, 0);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Handler for mode 416. It follows handleYoutubeStopEvents, but dispatches action 10773
     * instead of 10761, and its 17971 also dispatches 10765 before navigating on
     * pendingDestination.
     */
    public void handleFacebookStopEvents(Message msg) {
        switch (msg.what) {
        case 8792: {
            liveViewController.sharedState.previewState.playState = 288;
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.showProgressText(liveViewController.getResources().getString(R.string.stop_broadcasting));
            UiMessage objMsg = new UiMessage(16957);
            objMsg.put("StreamType", "youtube");
            objMsg.put("State", "off");
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            liveViewController.dispatchCommand(8715, 0);
            liveViewController.sharedState.previewState.videoQueue.clear();
            liveViewController.sharedState.previewState.audioQueue.clear();
            // the next broadcast starts unpaused, at an I-frame
            liveViewController.onLiveStopRequested();
            testMode_UseFakeVideoEncodeData = false;
            liveViewController.sharedState.previewState.firstIFrameSent = false;
            UiMessage message = new UiMessage(10773);
            message.put("StreamingType", 1);
            liveViewController.dispatchAction(message, 3);
            break;
        }

        case 10836: {
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }

        case 17971: {
            log("MSG_REMOTE_EVENT_ENABLE_SPECIFIC_LIVEVIEW_DONE", 0);
            liveViewController.modeMain.enableTransitions(268435455L);
            liveViewController.sharedState.previewState.playState = 300;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(1);
            liveViewController.dispatchCommand(8716, 0);

            liveViewController.dispatchCommand(10765, 0);

            if (liveViewController.sharedState.previewState.pendingDestination == 304) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.dispatchCommand(8449, 0);
            } else if (liveViewController.sharedState.previewState.pendingDestination == 305) {
                liveViewController.handleCaptureTypeChange(65);
                liveViewController.dispatchCommand(8460, 0);
            } else {
                liveViewController.handleCaptureTypeChange(65);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Handler for mode 368. 8779 and 8780 close the menu by returning to mode 272 and re-dispatch
     * the same code, so the camera handler then stores the playState and navigates. 8736 changes
     * to mode 256 and arms timer 2; 8836 closes the menu and restores layout 1.
     */
    public void handleSettingEvents(Message msg) {
        switch (msg.what) {
        case 8480:
            liveViewController.modeMain.enableTransitions(268435455L);
            liveViewController.refreshCaptureModeIcons();
            liveViewController.dispatchCommand(8716, 0);
            break;

        case 8736:
            liveViewController.sharedState.previewState.playState = 301;
            log("UI_SettingControl.GetCaptureType(): " + DscMessageHandler.getDscCaptureMode(), 3);
            liveViewController.modeMain.changeMode(256, liveViewController, null);
            liveViewController.dispatchCommand(8715, 0);
            break;

        case 8779:
            liveViewController.sharedState.previewState.menuState = 256;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.modeMain.disableTransitions(268435455L);
            liveViewController.dispatchCommand(8779, 0);
            break;

        case 8780:
            liveViewController.sharedState.previewState.menuState = 256;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.modeMain.disableTransitions(268435455L);
            liveViewController.dispatchCommand(8780, 0);
            break;

        case 8835:
            liveViewController.refreshCaptureModeIcons();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(10);
            break;

        case 8836: {
            liveViewController.sharedState.previewState.menuState = 256;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.updateLiveViewOsd();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(1);
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Handler for mode 384, the EV menu. 8737 sends the current EV bias, encoded by
     * ParamCodec.formatEvbCode, as 17158, and the 17158 reply refreshes the menu. Closing through
     * 8830 or the back key clears the EV selection and its text colours and restores layout 1.
     */
    public void handleMenuEvents(Message msg) {
        switch (msg.what) {
        case 8737: {
            UiMessage objMsg = new UiMessage(17158);
            objMsg.put("value", ParamCodec.formatEvbCode(DscMessageHandler.getDscEvBias()));
            liveViewController.modeMain.sendRemoteMessage(objMsg);
            break;
        }

        case 8779:
            liveViewController.sharedState.previewState.menuState = 256;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.modeMain.disableTransitions(268435455L);
            liveViewController.dispatchCommand(8779, 0);
            break;

        case 8780:
            liveViewController.sharedState.previewState.menuState = 256;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.modeMain.disableTransitions(268435455L);
            liveViewController.dispatchCommand(8780, 0);
            break;

        case 8829: {
            liveViewController.refreshEvMenu();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(7);
            break;
        }

        case 32768:
            log("MSG_KEY_BACK hide menu", 3);
            // falls through to close the menu
        case 8830: {
            liveViewController.sharedState.previewState.menuState = 256;
            liveViewController.modeMain.registerActivity(272, liveViewController);
            liveViewController.clearEvSelection();
            liveViewController.setEvTextColorsWhite();
            liveViewController.updateCaptureButtons();
            liveViewController.updateAllOsd();
            liveViewController.setOsdLayoutMode(1);
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }

        case 17158: {
            liveViewController.refreshEvMenu();
            liveViewController.modeMain.enableTransitions(268435455L);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Narrows a long to int only when the value survives the cast. 42 returns 42, while 2147483648
     * casts to -2147483648, differs from the original, and throws IllegalArgumentException.
     */
    private static int toIntExact(long value) {
        if ((int) value != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    private void handleVideoFrame(Frame frame) {

        if (testMode_UseFakeVideoEncodeData) {
            frame.buffer = readFakeVideoFrame();
        }

        // The frame is appended and the queue head taken, so an empty queue yields the same frame
        // at once and a non-empty one delays it behind older frames.
        if (liveViewController.sharedState.previewState.playState == 299) {
            liveViewController.sharedState.previewState.videoQueue.add(frame);
            Frame videoFrame = liveViewController.sharedState.previewState.videoQueue.get(0);
            liveViewController.sharedState.previewState.videoQueue.remove(0);

            if (liveViewController.sharedState.previewState.firstIFrameSent) {
                // A lastVideoTimestamp of 0 means no frame has been seen yet. A gap above 85 is
                // only logged, and the frame is still sent.
                if (liveViewController.sharedState.previewState.lastVideoTimestamp == 0) {
                    liveViewController.sharedState.previewState.lastVideoTimestamp = videoFrame.timestamp;
                } else {
                    if ((videoFrame.timestamp - liveViewController.sharedState.previewState.lastVideoTimestamp) > 85) {
                        log("[Live DBG]Drop video frame:" + liveViewController.sharedState.previewState.lastVideoTimestamp
                                + "~" + videoFrame.timestamp, 1);
                    }
                    liveViewController.sharedState.previewState.lastVideoTimestamp = videoFrame.timestamp;
                }
                if (liveViewController.sharedState.previewState.videoFrameCount % 60 == 0) {
                    log("[Live DBG]RECEIVE video frame number:" + liveViewController.sharedState.previewState.videoFrameCount,
                            2);
                }
                // send audio frames older than this video frame first
                for (int i = 0; i < liveViewController.sharedState.previewState.audioQueue.size(); i++) {
                    // Example: with audio queued at 980 and 1010 and a video frame at 1000, audio
                    // 980 is streamed and removed, the loop stops at 1010, and the video frame is
                    // streamed next.
                    Frame audioFrame = liveViewController.sharedState.previewState.audioQueue.get(0);
                    if (audioFrame.timestamp >= videoFrame.timestamp) {
                        break;
                    }
                    liveViewController.streamAudioFrame(audioFrame.buffer, audioFrame.timestamp);
                    liveViewController.sharedState.previewState.audioQueue.remove(0);
                    log("[Live DBG] Send old audio frame first:" + i, 2);
                }
                liveViewController.sharedState.previewState.videoFrameCount++;
                liveViewController.streamVideoFrame(videoFrame.buffer, videoFrame.timestamp);
            } else {
                // the stream starts with the first I frame
                if (videoFrame.flags == 1) {
                    liveViewController.sharedState.previewState.videoQueue.clear();
                    for (int i = 0; i < liveViewController.sharedState.previewState.audioQueue.size(); i++) {
                        Frame audioFrame = liveViewController.sharedState.previewState.audioQueue.get(0);
                        if (audioFrame.timestamp < videoFrame.timestamp) {
                            liveViewController.sharedState.previewState.audioQueue.remove(0);
                            log("[Live DBG] Clear old audio frame before first I frame:" + i, 2);
                        }
                    }
                    liveViewController.sharedState.previewState.firstIFrameSent = true;
                    log("[Live DBG]Send fist I frame", 2);
                    liveViewController.streamVideoFrame(videoFrame.buffer, videoFrame.timestamp);
                }
            }

        } else {
            if (liveViewController.sharedState.previewState.playState == 298) {
                if (frame.flags == 1) {
                    liveViewController.sharedState.previewState.videoQueue.clear();
                    for (int i = 0; i < liveViewController.sharedState.previewState.audioQueue.size(); i++) {
                        Frame audioFrame = liveViewController.sharedState.previewState.audioQueue.get(0);
                        if (audioFrame.timestamp < frame.timestamp) {

                            liveViewController.sharedState.previewState.audioQueue.remove(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one of 15 raw resources: frame_1 plus videoFrameCount modulo 15, so a count of 17
     * gives frame_1 + 2. The buffer is sized by available() and filled by a single read. If an
     * IOException comes before the buffer is built, null is returned; the stream is closed in
     * every case.
     */
    private PooledBuffer readFakeVideoFrame() {
        InputStream is = liveViewController.getResources()
                .openRawResource(
                        R.raw.frame_1 + (int) (liveViewController.sharedState.previewState.videoFrameCount % 15));
        PooledBuffer pb = null;
        byte[] buf;
        try {
            buf = new byte[is.available()];
            pb = new PooledBuffer(buf);
            is.read(pb.getData());
        } catch (IOException e) {
            log("***FAKE FRAME IO ERROR***", 0);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log("***FAKE FRAME IO ERROR***", 0);
            }
        }
        return pb;
    }

    /**
     * One zero byte, swapped in for audio data while testMode_UseFakeVideoEncodeData is set.
     */
    private PooledBuffer emptyAudioFrame() {
        return new PooledBuffer(new byte[1]);
    }

    private void handleAudioFrame(Frame frame) {
        if (testMode_UseFakeVideoEncodeData) {
            frame.buffer = emptyAudioFrame();
        }

        if (liveViewController.sharedState.previewState.playState == 299) {
            liveViewController.sharedState.previewState.audioQueue.add(frame);
            Frame audioFrame = liveViewController.sharedState.previewState.audioQueue.get(0);
            liveViewController.sharedState.previewState.audioQueue.remove(0);
            if (liveViewController.sharedState.previewState.lastAudioTimestamp == 0) {
                liveViewController.sharedState.previewState.lastAudioTimestamp = audioFrame.timestamp;
            } else {
                if ((audioFrame.timestamp - liveViewController.sharedState.previewState.lastAudioTimestamp) > 28) {
                    log("[Live DBG]Drop audio frame:" + liveViewController.sharedState.previewState.lastAudioTimestamp + "~"
                            + audioFrame.timestamp, 1);
                }
                liveViewController.sharedState.previewState.lastAudioTimestamp = audioFrame.timestamp;
            }
            if (liveViewController.sharedState.previewState.audioFrameCount % 86 == 0) {
                log("[Live DBG]RECEIVE audio frame number:" + liveViewController.sharedState.previewState.audioFrameCount, 2);
            }
            if (liveViewController.sharedState.previewState.firstIFrameSent) {
                for (int i = 0; i < liveViewController.sharedState.previewState.videoQueue.size(); i++) {
                    Frame videoFrame = liveViewController.sharedState.previewState.videoQueue.get(0);
                    if (videoFrame.timestamp >= audioFrame.timestamp) {
                        break;
                    }
                    log("[Live DBG] Send old video frame first:" + i, 2);
                    liveViewController.streamVideoFrame(videoFrame.buffer, videoFrame.timestamp);
                    liveViewController.sharedState.previewState.videoQueue.remove(0);
                }
                liveViewController.sharedState.previewState.audioFrameCount++;
                liveViewController.streamAudioFrame(audioFrame.buffer, audioFrame.timestamp);
            }
        } else if (liveViewController.sharedState.previewState.playState == 298) {
        }
    }

    /**
     * Releases controls with 65, replaces any open dialog and shows the live warning, whose OK
     * sends 12039 back to camera mode. statusCode stays 336 until then.
     */
    private void showLiveUnavailableDialog() {
        liveViewController.handleCaptureTypeChange(65);
        DialogHelper.dismissDialogs(liveViewController);
        DialogHelper.showAlertWithButton(liveViewController, true, false,
                liveViewController.getResources().getString(R.string.live), liveViewController.getResources()
                        .getString(R.string.youtubelive_warning_description),
                liveViewController.getResources().getString(R.string.ok), 12039);
        liveViewController.modeMain.appState.statusInfo.statusCode = 336;
        liveViewController.setOsdLayoutMode(1);
    }

    /**
     * When AccountSession reports a login, it shows the account name with Sign out (10753) and
     * Continue (8790). Otherwise it dispatches 10752, locks controls with 64 and shows the
     * signing-in text.
     */
    private void startFacebookStream() {
        liveViewController.modeMain.getAccounts();
        if (AccountSession.isLoggedIn()) {

            log("MSG_UI_VIEW_KEY_START_FACEBOOK_STREAM", 2);
            DialogHelper.showAlertWithButtons(liveViewController, true, false,
                    liveViewController.getResources().getString(R.string.live),
                    liveViewController.modeMain.getAccounts().getFacebookAccountName(),
                    new String[] { liveViewController.getResources().getString(R.string.sign_out),
                            liveViewController.getResources().getString(R.string.word_continue) }, new int[] {
                            10753, 8790 });

        } else {
            log("MSG_UI_LIVE_STREAMING_FACEBOOK_LOGIN", 2);
            liveViewController.dispatchCommand(10752, 0);
            liveViewController.handleCaptureTypeChange(64);
            liveViewController.showProgressText(liveViewController.getResources().getString(R.string.signing_in));
        }
    }

    /**
     * If signed in, it shows a dialog where Sign out sends 8719 and Continue sends 8788. If not,
     * it dispatches 10755 and shows the signing-in progress; the Youtube handler's 10835 and 10914
     * continue from there.
     */
    private void startYoutubeStream() {
        if (liveViewController.modeMain.getAccounts().isGoogleSignedIn()) {
            DialogHelper.showAlertWithButtons(liveViewController, true, false,
                    liveViewController.getResources().getString(R.string.live),
                    liveViewController.modeMain.getAccounts().getGoogleAccountName(),
                    new String[] { liveViewController.getResources().getString(R.string.sign_out),
                            liveViewController.getResources().getString(R.string.word_continue) }, new int[] {
                            8719, 8788 });
        } else {
            liveViewController.dispatchCommand(10755, 0);
            liveViewController.showProgress(true);
            liveViewController.showProgressText(liveViewController.getResources().getString(R.string.signing_in));
        }
    }

    /**
     * Shows progress with empty text, sends the same remote 16897 that the camera handler's 8794
     * sends, and dispatches 9499.
     */
    private void switchToWiFiDirect() {
        log("switchToWiFiDirect", 2);
        liveViewController.showProgress(true);
        liveViewController.showProgressText("");
        liveViewController.modeMain.sendRemoteMessage(new UiMessage(16897));
        liveViewController.dispatchCommand(9499, 0);
    }
}
