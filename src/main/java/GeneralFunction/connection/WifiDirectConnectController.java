/*
 * Drives a step-by-step connection to a camera and draws its progress in a connection panel: first
 * over Bluetooth LE, then, when the requested mode needs it, over Wi-Fi or Wi-Fi Direct. Each
 * private request method stores its step number in the shared static session and sends one remote
 * message. handleMessage receives the replies, timer expiries and UI messages and, while the step
 * still matches, calls the next request method. Failures are posted as failure codes that
 * handleMessage itself handles: it tears the link down, counts a retry and restarts from BLE init,
 * Wi-Fi Direct init or the access-point scan. The constructor must run before the other members,
 * because it creates the session that most of them read, loadStaticBleAddresses included.
 */
package GeneralFunction.connection;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.CrcUtil;
import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.ThreadUtil;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.prefs.PrefsUtil;
import GeneralFunction.state.FileDatabaseView;

import app.ble.BLEDevice;
import app.ble.DeviceInfoList;
import app.ble.cgi.ResultRecord;
import app.bluetooth.BluetoothController;
import app.mode.UiMessage;
import app.wifi.NetworkController;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import com.abilitycorp.Pocket360.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import ui_Controller.CustomWidget.ConnectionStateWidget;
import ui_Controller.paths.ChannelMask;
import ui_Controller.paths.StoragePaths;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class WifiDirectConnectController {

  /**
   * When true, each finished Wi-Fi connect also sends the database-create request (16958) right
   * after the camera-init request.
   */
  public static boolean dualStreamEnabled = false;

  /**
   * Session state shared by every instance and by the static loadStaticBleAddresses: connectStep,
   * targetStep, retry counters, the selected device and the credentials read from the camera. Each
   * constructor call replaces it, so every instance then works on the newest session.
   */
  private static P2pSession connectionData = null;

  /**
   * Panel created by initConnectionView and cleared by destroyConnectionView; null means no panel
   * is shown, and updateConnectionView then does nothing.
   */
  private ConnectionStateWidget connectionView;

  private UI_ModeMain modeMain = null;

  /**
   * Counts retryWifiConnect calls in a row; the call that finds it at 4 reports 9500 instead of
   * retrying and restarts the count at 0. 9499 also resets it.
   */
  private int pendingRetries = 0;

  /**
   * Set by 9499 and cleared by 9502, 17249 and a BLE-on 18179; while set, 9488 does not start
   * doWifiConnect even when the current SSID matches.
   */
  private boolean wifiDirectEnabled = false;

  /**
   * Set by requestCameraMode; once set, the Wi-Fi Direct exchange reply (17413) no longer sends
   * another camera-mode request.
   */
  private boolean cameraModeRequested = false;

  /**
   * Handles the panel's buttons; one listener is attached to each new panel by initConnectionView.
   */
  private ConnectionStateWidget.ConnectionStateListener buttonListener =
      new ConnectionStateWidget.ConnectionStateListener() {

        // Cancel (1) and connect (3) act only while flag 131072 is set. Scan (2) posts 9556. Return
        // (4) always clears the flags and posts 9555.
        @Override
        public void onStateRequested(int type) {
          log("ButtonId:" + type, 4);
          switch (type) {
            case 1:
              log("press cancel", 4);
              if (modeMain.isTransitionAllowed(131072L)) {
                // Every transition stays blocked until the 9472 handler drops the attempt and
                // enables them again.
                modeMain.disableTransitions(268435455L);
                modeMain.sendUiMessageDelayed(9472, 0L);
              }
              break;
            case 3:
              log("press connect", 4);
              if (modeMain.isTransitionAllowed(131072L)) {
                modeMain.disableTransitions(268435455L);
                // connectDsc may move connectStep (for example to 1 through startBleInit), so the
                // panel is redrawn with the new step before transitions are enabled again.
                connectDsc(modeMain.getMode());
                updateConnectionState(connectionData.connectStep);
                modeMain.enableTransitions(268435455L);
              }
              break;
            case 2:
              log("press scan", 4);
              modeMain.sendUiMessageDelayed(9556, 0L);
              break;
            case 4:
              log("press return", 3);
              // Transitions stay blocked here; the 9555 handler resets the step, stops the BLE
              // scan and posts 8452.
              modeMain.disableTransitions(268435455L);
              modeMain.sendUiMessageDelayed(9555, 0L);
              break;
            default:
              log("error press", 4);
              break;
          }
        }
      };

  /**
   * Builds a fresh shared session with an empty device list, empty scan results and a preferences
   * editor, creates the network and Bluetooth controllers and turns Wi-Fi on. readAppInfo writes
   * into the session's selection record, so it must come after the session exists.
   */
  public WifiDirectConnectController(UI_ModeMain act) {
    modeMain = act;
    connectionData = new P2pSession();

    connectionData.bleDevices = new DeviceInfoList();
    connectionData.scanResults = new ArrayList<ScanResult>();
    connectionData.prefs =
        PrefsUtil.getPreferences(act);
    connectionData.prefsEditor =
        connectionData.prefs.edit();

    connectionData.networkController =
        new NetworkController(act);
    connectionData.bluetoothController =
        new BluetoothController(act);
    connectionData.networkController.enableWifi();

    readAppInfo();
    logStaticBleAddress();
  }

  private static void log(String msg, int level) {
    Logger.log("[ABC]", msg, level);
  }

  /**
   * Dispatches one message and returns the flag handed back to the caller; most cases return
   * false. The message is wrapped in a UiMessage once, so every case reads its fields the same
   * way.
   */
  public boolean handleMessage(Message message) {
    boolean bNextAutoForward = false;
    UiMessage trans = new UiMessage(message);

    // connectStep holds the current connection step. Each request method stores its
    // step before sending, and most replies below act only while the step still matches, so a late
    // reply from an abandoned attempt is ignored.
    switch (message.what) {
      // Camera status re-posted by the 17507 or 17249 handlers while at step 7. Only recording and
      // time-lapse states are kept, as 5 or 7; startDscInfo moves on to step 8 whatever the
      // status.
      case 9478:
        if (connectionData.connectStep == 7) {
          String szDscStatus = trans.getString("dsc_status");
          if (szDscStatus.equals("video_recording") ||
              szDscStatus.equals("video_recording_no_dual") ||
              szDscStatus.equals("video_recording_with_dual")) {
            connectionData.cameraRecordingStatus = 5;
          } else if (szDscStatus.equals("timelapse_capturing") ||
              szDscStatus.equals("timelapse_capturing_no_dual") ||
              szDscStatus.equals("timelapse_capturing_with_dual")) {
            connectionData.cameraRecordingStatus = 7;
          }
          startDscInfo();
          bNextAutoForward = true;
        }
        break;

      // BLE-phase failures: timers 5 and 6 are cancelled, the scan stopped, and the camera is told
      // to drop each link the remote server still reports as on, leaving step 0.
      case 9482:
      case 9490:
      case 9491:
      case 9496:
        stopWifiAndDisconnect(false, false);
        requestBleScanStop();
        if (modeMain.remoteServer.isWifiDirectOn()) {
          modeMain.sendRemoteMessage(new UiMessage(16392));
        }
        if (modeMain.remoteServer.isWifiOn()) {
          modeMain.sendRemoteMessage(new UiMessage(16897));
        }
        if (modeMain.remoteServer.isBleOn()) {
          modeMain.sendRemoteMessage(new UiMessage(17409));
        }
        connectionData.connectStep = 0;
        modeMain.appState.connectionUi.statusCode = 1;
        log("sConnectionControllData.bIsConnecting: " + connectionData.connected, 3);
        // While an attempt is running, each failure here counts one retry. Example: a fourth
        // failure gives totalRetryCount 4, refreshes the retry text and calls startBleInit again,
        // which sets step 1; the sixth gives up with 9497.
        if (connectionData.connected) {
          connectionData.totalRetryCount++;
          log("sConnectionControllData.ulTotalRetryCount: " +
              connectionData.totalRetryCount, 3);
          if (connectionData.totalRetryCount > 5) {
            connectionData.connected = false;
            connectionData.totalRetryCount = 0;
            connectionData.selectedDevice = null;
            connectionData.connectStep = 0;
            modeMain.appState.connectionUi.statusCode = 1;
            modeMain.sendUiMessageDelayed(9497, 0L);
          } else if (shouldStopConnect()) {
            log("App StopConnectAction", 3);
            clearConnection();
          } else {
            updateRetryString(connectionData.totalRetryCount);
            startBleInit();
          }
          if (message.what == 18180) {
            bNextAutoForward = true;
          }
        }
        break;

      // In mode 432 a dropped socket is answered by marking an attempt as running and opening the
      // BLE session again; the flag returns true at once.
      case 18179:
        if (modeMain.getMode() == 432) {
          log("MSG_REMOTE_WIFI_SOCKET_DISCONNECT", 2);
          connectionData.connected = true;
          startOpenSession();
          return true;
        }
        // Outside mode 432 the Wi-Fi Direct broadcast flag is dropped and the BLE link closed
        // before the shared Wi-Fi failure handling below runs.
        if (modeMain.remoteServer.isBleOn()) {
          wifiDirectEnabled = false;
          modeMain.sendRemoteMessage(new UiMessage(17409));
        }
        // fall through
      case 9485:
      case 9492:
      case 9493:
      case 9494:
      case 9495:
        stopWifiAndDisconnect(false, false);
        if (modeMain.remoteServer.isWifiDirectOn()) {
          modeMain.sendRemoteMessage(new UiMessage(16392));
        }
        if (modeMain.remoteServer.isWifiOn()) {
          modeMain.sendRemoteMessage(new UiMessage(16897));
        }

        log(
            " msg.what = 0x" + Integer.toHexString(message.what) +
                " sConnectionControllData.bIsConnecting: " +
                connectionData.connected, 3);
        // totalRetryCount counts failed attempts while connected is set. The sixth failure (totalRetryCount 6) drops
        // the attempt and 9497 redraws the error state; fewer failures restart from Wi-Fi Direct
        // init or the access-point scan.
        if (connectionData.connected) {
          connectionData.totalRetryCount++;
          log("sConnectionControllData.ulTotalRetryCount: " +
              connectionData.totalRetryCount, 3);
          if (connectionData.totalRetryCount > 5) {
            if (modeMain.remoteServer.isBleOn()) {
              modeMain.sendRemoteMessage(new UiMessage(17409));
            }
            connectionData.connected = false;
            connectionData.totalRetryCount = 0;
            connectionData.selectedDevice = null;
            connectionData.connectStep = 0;
            modeMain.appState.connectionUi.statusCode = 1;
            modeMain.sendUiMessageDelayed(9497, 0L);
          } else if (shouldStopConnect()) {
            log("App StopConnectAction", 3);
            clearConnection();
          } else {
            updateRetryString(connectionData.totalRetryCount);
            // Mode 432 retries over Wi-Fi Direct; other modes arm timer 5 for 20000 and rescan for
            // the camera's access point with the SSID already read.
            if (modeMain.getMode() == 432) {
              log("[WFD]!!DoAction_WifiDirectInit", 1);
              startWifiDirectInit();
            } else {
              ThreadUtil.scheduleTimer(5, 20000);
              log("[WFD]!!DoAction_WifiStart", 1);
              startWifiScan();
            }
          }
          if (message.what == 18179) {
            bNextAutoForward = true;
          }
        } else {
          // With no attempt running, the disconnect timer is stopped as well. A link that had
          // reached step 14 or 33 falls back to step 14 while BLE is still on; in every other case
          // it falls back to step 0.
          stopWifiAndDisconnect(true, false);
          log("sConnectionControllData.lCurrentStatus: " + connectionData.connectStep +
              " IsBleConnected " + modeMain.remoteServer.isBleOn(), 3);
          if (connectionData.connectStep != 33 && connectionData.connectStep != 14 ||
              !modeMain.remoteServer.isBleOn()) {
            connectionData.connectStep = 0;
            modeMain.appState.connectionUi.statusCode = 1;
          } else {
            connectionData.connectStep = 14;
          }
        }
        break;

      // Poll driven by timer 6 (61446) during step 18. The current scan results replace the list
      // on each poll, and a result whose SSID equals the camera's stops timer 6 and moves on to
      // startWifiConnect.
      case 9487:
        if (connectionData.connectStep == 18) {
          // The count starts at 0 in startWifiScan, so polls 10, 20, 30 and so on are the ones
          // that start a new scan.
          connectionData.scanPollCount++;
          // restart the scan every ten polls
          if (connectionData.scanPollCount % 10 == 0) {
            connectionData.networkController.startScan();
          }
          connectionData.scanResults.clear();
          connectionData.scanResults.addAll(connectionData.networkController
              .getScanResults());
          if (connectionData.scanResults.size() > 0 &&
              isScanResultFound(connectionData.scanResults)) {
            ThreadUtil.cancelTimer(6);
            startWifiConnect();
          }
        }
        break;

      // Check driven by timer 6 at step 20. Once the phone reports it is on the camera's SSID,
      // timers are cancelled and doWifiConnect starts with stepRetryCount reset, so its own
      // increment makes this the first try.
      case 9488:
        if (connectionData.connectStep == 20) {
          if (wifiDirectEnabled) {
            log("Prevent retry DoAction_WifiConnect when start wifi direct", 2);
            break;
          }
          if (isCurrentSsidMatched()) {
            NetworkController.setNetworkType("NETWORK_TYPE_WIFI");
            log("MSG_UI_CONNECTION_CHECK_CONNECT_AP_DONE and DoAction_WifiConnect ", 2);
            stopWifiAndDisconnect(false, false);
            connectionData.stepRetryCount = 0;
            doWifiConnect();
          }
        }
        break;

      // Cancel on the connecting panel: the attempt is dropped and the no-connection panel shown.
      case 9472:
        connectionData.connected = false;
        // resetConnection(false) drops back to step 0 and closes any BLE or Wi-Fi link the server
        // reports as on; transitions are enabled here because the cancel button disabled them.
        resetConnection(false);
        updateConnectionState(0);
        modeMain.enableTransitions(268435455L);
        bNextAutoForward = true;
        break;

      // Drawn only while an activity is attached; updateConnectionState(-1) shows panel type 4 and
      // cancels timer 5.
      case 9497:
        if (connectionData.activity != null) {
          updateConnectionState(-1);
        }
        break;

      case 9499:
        log("MSG_UI_CONNECTION_ENABLE_WIFIDIRECT_FOR_BROADCAST", 0);
        wifiDirectEnabled = true;
        pendingRetries = 0;
        break;

      case 9502:
        log("MSG_UI_CONNECTION_ENABLE_WIFI_FOR_BROADCAST", 0);
        wifiDirectEnabled = false;
        requestWifiOn();
        break;

      // Same error panel as 9497, plus an alert built with code 8452, the same code that 9555
      // posts.
      case 9553:
        if (connectionData.activity != null) {
          updateConnectionState(-1);
          DialogHelper.showAlertWithButton(connectionData.activity, true, false,
              connectionData.activity.getResources().getString(R.string.warning),
              connectionData.activity.getResources().getString(R.string.connection_error_content),
              connectionData.activity.getResources().getString(R.string.ok), 8452);
        }
        break;

      case 9554:
        // The chosen device replaces selectedDevice, and the scan is stopped before
        // parseAdvertisement fills payload and peerInfo from its advertisement.
        connectionData.selectedDevice = (BLEDevice) trans.getObject();
        requestBleScanStop();
        parseAdvertisement(connectionData.selectedDevice);
        connectionData.deviceAddress = connectionData.selectedDevice.address;
        connectionData.deviceName = connectionData.selectedDevice.name;
        updateConnectionState(connectionData.connectStep);
        // As in the scan path, operation status 0 means the device is woken before the session is
        // opened, under the step watchdog, which the list's first results stopped.
        if (connectionData.selectedDevice.adInfo.operationStatus == 0) {
          log("[BLE Wakeup Test]start ble wakeup received msg!(" +
              connectionData.selectedDevice.adInfo.operationStatus, 0);
          ThreadUtil.scheduleTimer(5, 20000);
          sendBleWakeup();
          break;
        }
        log("[BLE Wakeup Test]start open session(" +
            connectionData.selectedDevice.adInfo.operationStatus, 0);
        startOpenSession();
        break;

      // Leaving the connection screen sets step 0 and stops the scan; no link is closed and no
      // timer is cancelled here.
      case 9555:
        connectionData.connectStep = 0;
        requestBleScanStop();
        modeMain.sendUiMessageDelayed(8452, 0L);
        break;

      // Rescan button: the list is emptied and sent at once with 9552; new devices come back
      // through 18181 only while the step is 3.
      case 9556:
        log("*****ui_MsgDef.MSG_UI_CONNECTION_RESCANE_BLE_DEVICE**", 1);
        connectionData.bleDevices.clear();
        requestBleScanList(connectionData.bleDevices);
        break;

      // Remote database built. At step 33 the store's database view is copied into the gallery
      // database and refreshed; at step 28 the recording status kept from 17249 or 17507 picks the
      // status request.
      case 12329:
        log("MSG_FILE_CREATE_REMOTE_DATABASE_DONE", 2);
        if (connectionData.connectStep == 33) {
          FileDatabaseView snapshot =
              modeMain.appState.cameraState.storeState.database.getView();
          modeMain.appState.cameraState.galleryConfig.database.loadView(snapshot, 2);
          modeMain.appState.cameraState.galleryConfig.database.refresh();
          break;
        }
        if (connectionData.connectStep == 28) {
          log("MSG_FILE_CREATE_REMOTE_DATABASE_DONE MODE_CONNECT_STATUS_WIFI_OPEN_SOCKET", 2);
          // Example: status 9 (video with dual) asks for the Wi-Fi video status only when
          // connectMode is a dual code, while status 11 (video without dual) always asks.
          if (connectionData.cameraRecordingStatus == 9) {
            if (isDualModeCode(connectionData.connectMode)) {
              requestWifiVideoStatus();
            }
            break;
          }
          if (connectionData.cameraRecordingStatus == 8) {
            if (isDualModeCode(connectionData.connectMode)) {
              requestWifiTimelapseStatus();
            }
            break;
          }
          if (connectionData.cameraRecordingStatus == 11) {
            requestWifiVideoStatus();
            break;
          }
          if (connectionData.cameraRecordingStatus == 10) {
            requestWifiTimelapseStatus();
          }
        }
        break;

      // Reply to startWifiConnect (step 19). Success records network type 0 and starts the SSID
      // check driven by timer 6; failure is posted as Wi-Fi failure 9492.
      case 16387:
        if (connectionData.connectStep == 19) {
          if (trans.getInt("result") == 0) {
            modeMain.appState.networkType = 0;
            requestWifiConnectCheck();
            break;
          }
          modeMain.sendUiMessageDelayed(9492, 0L);
        }
        break;

      // Reply to startWifiDirectInit, ignored unless at step 23. On success the phone's P2P MAC is
      // kept and sent to the camera by exchangeWifiDirectInfo; failure becomes 9494.
      case 16388:
        if (connectionData.connectStep != 23) {
          log(
              "[WFD] WARNING !sConnectionControllData.lCurrentStatus != " +
                  "ui_ModeDef.MODE_CONNECT_STATUS_WIFI_DIRECT_INIT---", 1);
          break;
        }
        log("[WFD] MSG_REMOTE_WIFI_DIRECT_INITIAL result : " + trans.getInt("result") +
            " Mode:" + modeMain.getMode(), 2);
        if (trans.getInt("result") == 0) {
          connectionData.p2pMacAddress = trans.getString("MacAddress");
          exchangeWifiDirectInfo();
          break;
        }
        modeMain.sendUiMessageDelayed(9494, 0L);
        break;

      // Reply to doWifiDirectConnectAp. Success only logs, because both 17972 and 18189 must
      // arrive before moving on; failure cancels the 80000 timer 5 and reports 9495.
      case 16389:
        if (connectionData.connectStep == 27) {
          if (trans.getInt("result") == 0) {
            log("[WFD] MSG_REMOTE_WIFI_DIRECT_CONNECT response success", 3);
            break;
          }
          log("[WFD] WARNING! MSG_REMOTE_WIFI_DIRECT_CONNECT response fail", 3);
          ThreadUtil.cancelTimer(5);
          modeMain.sendUiMessageDelayed(9495, 0L);
        }
        break;

      // Reply to startWifiDirectScan; success advances to step 25, where 18187 peer lists are
      // collected.
      case 16390:
        if (connectionData.connectStep == 24) {
          if (trans.getInt("result") == 0) {
            connectionData.connectStep = 25;
            break;
          }
          modeMain.sendUiMessageDelayed(9494, 0L);
        }
        break;

      case 16391:
        if (trans.getInt("result") == 0) {
          if (connectionData.connectStep == 26) {
          }
          break;
        }
        modeMain.sendUiMessageDelayed(9494, 0L);
        break;

      // Reply to startBleInit. Outside modes 336 and 400 it counts only at step 1, and failure
      // becomes 9490. In those two modes success starts the scan at any step and failure is
      // ignored.
      case 16640:
        log("MSG_REMOTE_BLE_INITIAL", 3);
        if (modeMain.getMode() != 336 && modeMain.getMode() != 400) {
          if (connectionData.connectStep == 1) {
            if (trans.getInt("result") == 0) {
              ThreadUtil.scheduleTimer(5, 20000);
              startBleScan();
              break;
            }
            modeMain.sendUiMessageDelayed(9490, 0L);
          }
          break;
        }
        if (trans.getInt("result") == 0) {
          ThreadUtil.scheduleTimer(5, 20000);
          startBleScan();
        }
        break;

      // Replies to startBleScan and sendBleConnectDone share this case, but only step 2 is
      // handled; success moves to step 3, where 18181 device updates are accepted.
      // sendBleConnectDone sets step 3 before sending, so its reply arrives here at step 3 and is
      // only logged.
      case 16641:
      case 16646:
        if (connectionData.connectStep != 2) {
          log("sConnectionControllData.lCurrentStatus " +
              connectionData.connectStep + " != start :2", 3);
          break;
        }
        if (trans.getInt("result") == 0) {
          connectionData.connectStep = 3;
          break;
        }
        modeMain.sendUiMessageDelayed(9490, 0L);
        break;

      // Scan-stop reply: the device list is emptied whatever the result, and a non-zero result
      // also raises 9490.
      case 16642:
        if (trans.getInt("result") != 0) {
          log("Warning!! get MSG_REMOTE_BLE_SCAN_STOP result not 0", 1);
          modeMain.sendUiMessageDelayed(9490, 0L);
        }
        log("clean content of sConnectionControllData.psBleDeviceInfoList", 3);
        connectionData.bleDevices.clear();
        break;

      // Reply to sendBleWakeup (step 5). Success resets stepRetryCount and returns to step 3
      // through sendBleConnectDone; failure forgets the device address and name and reports 9490.
      case 16643:
        if (connectionData.connectStep != 5) {
          log("MSG_REMOTE_BLE_DEVICE_WAKE_UP result : " +
              "sConnectionControllData.lCurrentStatus != ui_ModeDef.MODE_CONNECT_STATUS_BLE_WAKEUP", 1);
          break;
        }
        if (trans.getInt("result") == 0) {
          connectionData.stepRetryCount = 0;
          sendBleConnectDone();
          break;
        }
        log("Warning!! get MSG_REMOTE_BLE_DEVICE_WAKE_UP result not 0", 1);
        connectionData.deviceAddress = null;
        connectionData.deviceName = null;
        modeMain.sendUiMessageDelayed(9490, 0L);
        break;

      // Reply to restartBleInit. Success opens the session again under a fresh 20000 timer 5,
      // without another scan.
      case 16644:
        log("MSG_REMOTE_BLE_INITIAL", 2);
        if (connectionData.connectStep == 1) {
          if (trans.getInt("result") == 0) {
            ThreadUtil.scheduleTimer(5, 20000);
            startOpenSession();
            break;
          }
          modeMain.sendUiMessageDelayed(9490, 0L);
        }
        break;

      case 16896:
        if (connectionData.connectStep == 28 && trans.getInt("result") != 0) {
          // stepRetryCount counts doWifiConnect calls here. The fifth failure (stepRetryCount 5) is reported as
          // 9485 instead of another try.
          if (connectionData.stepRetryCount > 4) {
            connectionData.stepRetryCount = 0;
            modeMain.sendUiMessageDelayed(9485, 0L);
            break;
          }
          doWifiConnect();
        }
        break;

      // Reply to requestDatabaseOpen (step 32). Success hands the returned ResultRecord to
      // onDatabaseReady; failure becomes 9485.
      case 16900:
        if (connectionData.connectStep == 32) {
          if (trans.getInt("result") == 0) {
            ResultRecord eResult = (ResultRecord) trans.getHolder("ReplyDatabase").getValue();
            modeMain.onDatabaseReady(eResult);
            break;
          }
          modeMain.sendUiMessageDelayed(9485, 0L);
        }
        break;

      // Only failures of the Wi-Fi status queries are handled here; the step 29 and 30 completions
      // are handled under 17925, 17967, 17985 and 17965.
      case 16933:
        if (connectionData.connectStep == 29 && trans.getInt("result") != 0) {
          modeMain.sendUiMessageDelayed(9485, 0L);
        }
        break;

      case 16942:
        if (connectionData.connectStep == 30 && trans.getInt("result") != 0) {
          modeMain.sendUiMessageDelayed(9485, 0L);
        }
        break;

      // Reply to requestCameraReady (step 31); success opens the camera database file.
      case 17229:
        if (connectionData.connectStep == 31 && connectionData.connectStep == 31) {
          if (trans.getInt("result") == 0) {
            requestDatabaseOpen();
            break;
          }
          modeMain.sendUiMessageDelayed(9485, 0L);
        }
        break;

      // Camera status report. In mode 432 it ends the Wi-Fi Direct connect: the disconnect timer
      // is armed, the attempt is cleared, the step becomes 33 and 9501 is posted.
      case 17249:
        wifiDirectEnabled = false;
        if (modeMain.getMode() == 432) {
          startDisconnectTimer();
          connectionData.connected = false;
          connectionData.totalRetryCount = 0;
          connectionData.connectStep = 33;
          modeMain.sendUiMessageDelayed(9501, 0L);
          modeMain.appState.connectionUi.statusCode = 1;
          break;
        }
        // At step 7 the status is re-posted as 9478, the same route 17507 takes.
        if (connectionData.connectStep == 7) {
          UiMessage out = new UiMessage(9478);
          out.put("dsc_status", trans.getString("dsc_status"));
          modeMain.sendUiMessage(out, 0L);
          break;
        }
        // At step 28, a recording or time-lapse status is kept in cameraRecordingStatus (8 to 11) and
        // handled after 12329. Any other status finishes the connect here.
        if (connectionData.connectStep == 28) {
          String szDscStatus = trans.getString("dsc_status");
          if (szDscStatus.equals("video_recording") ||
              szDscStatus.equals("video_recording_no_dual")) {
            connectionData.cameraRecordingStatus = 11;
          } else if (szDscStatus.equals("timelapse_capturing") ||
              szDscStatus.equals("timelapse_capturing_no_dual")) {
            connectionData.cameraRecordingStatus = 10;
          } else if (szDscStatus.equals("video_recording_with_dual")) {
            connectionData.cameraRecordingStatus = 9;
          } else if (szDscStatus.equals("timelapse_capturing_with_dual")) {
            connectionData.cameraRecordingStatus = 8;
          } else {
            startDisconnectTimer();
            requestCameraInit();
            if (dualStreamEnabled) {
              requestDatabaseCreate();
            }
            finishWifiConnect();
          }
          modeMain.appState.connectionUi.statusCode = 1;
          // The UI is given an empty record, with no files, photos or videos, whichever status
          // arrived.
          ResultRecord eResult = new ResultRecord();
          eResult.totalFiles = 0;
          eResult.photoCount = 0;
          eResult.videoCount = 0;
          modeMain.onDatabaseReady(eResult);
        }
        break;

      case 17408:
        // A pending file refresh is cleared by any open-session reply, whatever the step.
        if (modeMain.appState.fileRefreshing) {
          modeMain.appState.fileRefreshing = false;
        }
        // Reply to startOpenSession (step 6). On success mode 432 goes to retryWifiConnect, a BLE
        // target queries the camera status, and a Wi-Fi target goes straight to startDscInfo
        // without that query.
        if (connectionData.connectStep == 6) {
          if (trans.getInt("result") == 0) {
            if (modeMain.getMode() == 432) {
              retryWifiConnect();
              break;
            }
            if (isBleConnectStep()) {
              requestBleCameraStatus();
              break;
            }
            if (isWifiConnectStep()) {
              startDscInfo();
            }
            break;
          }
          // stepRetryCount counts startOpenSession calls. After the third failed open (stepRetryCount 3) the
          // attempt ends with 9491; before that, BLE init is redone.
          if (connectionData.stepRetryCount > 2) {
            log("retry max", 0);
            connectionData.stepRetryCount = 0;
            modeMain.sendUiMessageDelayed(9491, 0L);
            break;
          }
          log("BLE connect fail 2 ", 0);
          restartBleInit();
        }
        break;

      // BLE link closed. In modes 336 and 400 the session is reopened at once, which sets step 6
      // and counts one open attempt.
      case 17409:
        log("disconnect complete", 0);
        if (modeMain.getMode() != 336 && modeMain.getMode() != 400) {
          break;
        }
        startOpenSession();
        break;

      // Reply to startDscInfo (step 8); on success the camera's name, version and id are stored in
      // peerInfo before the next request.
      case 17410:
        if (connectionData.connectStep == 8) {
          if (trans.getInt("result") == 0) {
            connectionData.peerInfo.dscName = trans.getString("DscName");
            connectionData.peerInfo.dscVersion = trans.getString("DscVersion");
            connectionData.peerInfo.dscGuid = trans.getString("DscGuid");
            // bdAddress holds the BD address once it is known; when set, the address query is
            // skipped.
            if (connectionData.bdAddress != null) {
              requestDateSync();
              break;
            }
            requestBleBdAddress();
            break;
          }
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      // Reply to exchangeWifiDirectInfo (step 22). The camera's P2P address is kept for
      // isP2pDeviceFound, and the Wi-Fi Direct scan then starts under a 20000 timer 5.
      case 17413:
        if (connectionData.connectStep == 22) {
          if (trans.getInt("result") == 0) {
            connectionData.peerAddress = trans.getString("MacAddress");
            log("EXCHANGE_WIFI_DIRECT_INFORMATION:" + connectionData.peerAddress, 2);
            connectionData.stepRetryCount = 0;
            ThreadUtil.scheduleTimer(5, 20000);
            startWifiDirectScan();
            if (!cameraModeRequested) {
              requestCameraMode();
            }
            break;
          }
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      // Reply to requestWifiOn. In modes 336 and 400 success starts the access-point scan and
      // failure posts 9503; elsewhere only a failure at step 17 is handled, as 9482.
      case 17444:
        if (modeMain.getMode() != 336 && modeMain.getMode() != 400) {
          if (connectionData.connectStep == 17 && trans.getInt("result") != 0) {
            modeMain.sendUiMessageDelayed(9482, 0L);
          }
          break;
        }
        if (trans.getInt("result") == 0) {
          ThreadUtil.scheduleTimer(5, 20000);
          startWifiScan();
          break;
        }
        modeMain.sendUiMessageDelayed(9503, 0L);
        break;

      // Reply to requestDateSync (step 10). A BLE target goes on to ask for the camera mode; a
      // Wi-Fi target posts 9481 and starts reading the SSID at step 15.
      case 17445:
        if (connectionData.connectStep == 10) {
          if (trans.getInt("result") == 0) {
            if (isBleConnectStep()) {
              requestCameraMode();
              break;
            }
            if (isWifiConnectStep()) {
              modeMain.sendUiMessageDelayed(9481, 0L);
              requestWlanSsid();
            }
            break;
          }
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      case 17446:
        if (connectionData.connectStep == 29 && trans.getInt("result") != 0) {
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      case 17447:
        if (connectionData.connectStep == 30 && trans.getInt("result") != 0) {
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      case 17448:
        if (connectionData.connectStep != 21 && connectionData.connectStep != 34 ||
            trans.getInt("result") != 0) {
        }
        break;

      // Status reply to requestBleCameraStatus. At step 7 it is forwarded as 9478; at step 28 any
      // recording status is kept, then the disconnect timer is armed and the camera-ready request
      // follows whatever the status was.
      case 17507:
        if (connectionData.connectStep == 7) {
          UiMessage out = new UiMessage(9478);
          out.put("dsc_status", trans.getString("dsc_status"));
          modeMain.sendUiMessage(out, 0L);
          break;
        }
        if (connectionData.connectStep == 28) {
          String szDscStatus = trans.getString("dsc_status");
          if (szDscStatus.equals("video_recording") ||
              szDscStatus.equals("video_recording_no_dual")) {
            connectionData.cameraRecordingStatus = 11;
          } else if (szDscStatus.equals("timelapse_capturing") ||
              szDscStatus.equals("timelapse_capturing_no_dual")) {
            connectionData.cameraRecordingStatus = 10;
          } else if (szDscStatus.equals("video_recording_with_dual")) {
            connectionData.cameraRecordingStatus = 9;
          } else if (szDscStatus.equals("timelapse_capturing_with_dual")) {
            connectionData.cameraRecordingStatus = 8;
          }
          startDisconnectTimer();
          requestCameraReady();
        }
        break;

      // Reply to requestWlanSsid (step 15); the SSID is kept for the scan match and the connect
      // request, then the password is read.
      case 17669:
        if (connectionData.connectStep == 15) {
          if (trans.getInt("result") == 0) {
            connectionData.ssid = trans.getString("value");
            log("GET_WLAN_SSID_NAME:" + connectionData.ssid, 3);
            requestWlanPassword();
            break;
          }
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      // Reply to requestWlanPassword (step 16); the passphrase is kept for startWifiConnect, then
      // requestWifiOn asks the camera to switch its Wi-Fi on.
      case 17671:
        if (connectionData.connectStep == 16) {
          if (trans.getInt("result") == 0) {
            connectionData.passphrase = trans.getString("value");
            log("GET_WLAN_PASSWORD received", 3);
            requestWifiOn();
            break;
          }
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      // Reply to requestCameraMode, not gated on any step. On a BLE target a recording status kept
      // by 9478 (5 for video, 7 for time-lapse) is queried first; otherwise the BLE connect
      // finishes at step 14.
      case 17673:
        if (trans.getInt("result") == 0) {
          if (isBleConnectStep()) {
            if (connectionData.cameraRecordingStatus == 5) {
              requestBleVideoStatus();
              break;
            }
            if (connectionData.cameraRecordingStatus == 7) {
              requestBleTimelapseStatus();
              break;
            }
            modeMain.sendUiMessageDelayed(9481, 0L);
            onBleConnectDone();
            break;
          }
          if (isWifiConnectStep()) {
          }
          break;
        }
        modeMain.sendUiMessageDelayed(9482, 0L);
        break;

      case 17704:
        if (connectionData.connectStep == 9) {
          log("MSG_REMOTE_BLE_GET_BD_ADDRESS:" + trans.getInt("result"), 3);
          if (trans.getInt("result") == 0) {
            String szTemp = trans.getString("value");
            // Colons are stripped before the address is kept and saved, e.g. "12:34:56" becomes
            // "123456"; the date sync follows.
            connectionData.bdAddress = szTemp.replace(":", "");
            log("GET_BD_ADDRESS:" + connectionData.bdAddress, 3);
            saveStaticBleAddress(connectionData.bdAddress);
            requestDateSync();
            break;
          }
          modeMain.sendUiMessageDelayed(9482, 0L);
        }
        break;

      // Full teardown: timers 5, 6 and 7 are cancelled, the selected device is forgotten and the
      // retry count reset before the camera is told to drop Wi-Fi and BLE.
      case 17921:
        stopWifiAndDisconnect(true, true);
        connectionData.totalRetryCount = 0;
        connectionData.connectStep = 0;
        modeMain.appState.connectionUi.statusCode = 1;
        if (modeMain.remoteServer.isWifiOn()) {
          modeMain.sendRemoteMessage(new UiMessage(16897));
        }
        if (modeMain.remoteServer.isBleOn()) {
          modeMain.sendRemoteMessage(new UiMessage(17409));
        }
        break;

      // Completions of the status queries. At step 11 the BLE connect ends, with 9481 posted after
      // 500; at step 29 the Wi-Fi connect finishes with camera init, the optional database create
      // and the disconnect timer.
      case 17925:
      case 17967:
      case 17985:
        if (connectionData.connectStep == 11) {
          modeMain.sendUiMessageDelayed(9481, 500L);
          onBleConnectDone();
        } else {
          if (connectionData.connectStep != 29) {
            break;
          }
          startDisconnectTimer();
          requestCameraInit();
          if (dualStreamEnabled) {
            requestDatabaseCreate();
          }
          finishWifiConnect();
        }
        bNextAutoForward = true;
        break;

      // Result of the Wi-Fi socket connect. Success asks the camera for its status with 17249,
      // whose reply finishes or defers the connect at step 28; failure calls doWifiConnect again,
      // which adds to stepRetryCount.
      case 17957:
        if (trans.getInt("result") == 0) {
          UiMessage out = new UiMessage(17249);
          modeMain.sendRemoteMessage(out);
          break;
        }
        doWifiConnect();
        break;

      // Starts the access-point connect and, after blocking this thread for 400 milliseconds, asks
      // for the camera mode.
      case 17958:
        startWifiConnect();
        try {
          Thread.sleep(400L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        requestCameraMode();
        break;

      // Only modes 336 and 400 act on this, by asking the camera again to switch its Wi-Fi on.
      case 17959:
        if (modeMain.getMode() != 336 && modeMain.getMode() != 400) {
          break;
        }
        retryWifiConnect();
        break;

      case 17965:
        if (connectionData.connectStep == 12) {
          modeMain.sendUiMessageDelayed(9481, 500L);
          onBleConnectDone();
        } else {
          if (connectionData.connectStep != 30) {
            break;
          }
          startDisconnectTimer();
          requestCameraInit();
          if (dualStreamEnabled) {
            requestDatabaseCreate();
          }
          finishWifiConnect();
        }
        bNextAutoForward = true;
        break;

      // Camera Wi-Fi state, acted on only while an attempt is running. "off" asks for it again
      // through retryWifiConnect, "on" starts Wi-Fi Direct init, and either one cancels timer 5.
      case 17970:
        if (connectionData.connected) {
          if (trans.getString("State").equals("off")) {
            ThreadUtil.cancelTimer(5);
            retryWifiConnect();
            break;
          }
          if (trans.getString("State").equals("on")) {
            ThreadUtil.cancelTimer(5);
            log("[WFD] DoAction_WifiDirectInit", 1);
            startWifiDirectInit();
          }
        }
        break;

      // Wi-Fi Direct completion reports, taken only at step 27. 18189 sets flag 0 for the phone's
      // network side; 17972 sets flag 1 for the camera side and carries the IP that doWifiConnect
      // later uses.
      case 17972:
      case 18189:
        log(
            "Connect WD:" + Integer.toHexString(message.what) + " " +
                trans.getInt("result") + " " +
                (connectionData.connectStep != 27), 2);
        if (connectionData.connectStep != 27) {
          log("[WFD] WARNING!! Do nonthing for current status is " +
              connectionData.connectStep + " not 27", 1);
          break;
        }
        if (trans.getInt("result") == 0) {
          if (message.what == 18189) {
            log(
                "[WFD] setWiFiDirectConnectDoneStatus(0, true) network is true", 1);
            setWifiDirectConnectDone(0, true);
          } else if (message.what == 17972) {
            // A non-zero connectionResult sends 16392 to the camera instead, and flag 1 stays
            // unset.
            if (trans.getString("connectionResult").equals("0")) {
              connectionData.defaultIp = trans.getString("ip_address");
              log("[WFD] WFD_CONNECTED_DONE IP:" + connectionData.defaultIp, 3);
              log(
                  "[WFD] setWiFiDirectConnectDoneStatus(1, true) DSC notify connected done", 1);
              setWifiDirectConnectDone(1, true);
            } else {
              log("[WFD] WFD IP:" + trans.getString("ip_address"), 0);
              modeMain.sendRemoteMessage(new UiMessage(16392));
            }
          }

          // both the network and the camera have to report the connection
          if (!isAllWifiDirectConnectDone()) {
            log("Need wait another WiFi-Direct connect done message.", 3);
            break;
          }

          // With both flags set, timer 5 is cancelled, the UI gets 9498 and the socket connect
          // starts at step 28 over Wi-Fi Direct.
          ThreadUtil.cancelTimer(5);
          notifyWifiDirectConnected();
          NetworkController.setNetworkType("NETWORK_TYPE_WFD");
          doWifiConnect();
          modeMain.appState.networkType = 1;
          break;
        }
        if (message.what == 18189) {
        }
        break;

      // BLE scan result, taken only at step 3; a device is considered only when it advertises the
      // fixed service UUID checked by isDefaultUuid.
      case 18181:
        if (connectionData.connectStep == 3) {
          BLEDevice src = (BLEDevice) trans.getHolder("deviceInfo").getValue();
          log("--UI_ConnectionController get device--" +
              src.name + " uuid :" + src.adInfo.uuid, 4);

          if (isDefaultUuid(src)) {
            boolean bFoundSameDevice = false;
            // A device with the same name and address as a listed one is not added a second time.
            for (int lIndex = connectionData.bleDevices.size() - 1; lIndex >= 0; lIndex--) {
              BLEDevice tOldTempInfo = connectionData.bleDevices.devices.get(lIndex);
              if (tOldTempInfo.name.equals(src.name) &&
                  tOldTempInfo.address.equals(src.address)) {
                bFoundSameDevice = true;
                break;
              }
            }

            if (!bFoundSameDevice) {
              log("add scanned device info :" + src.name, 3);
              connectionData.bleDevices.devices.add(src);
            }

            // let user select one to connect
            if (!isBleDeviceSelected()) {
              ThreadUtil.cancelTimer(5);
              if (connectionData.bleDevices.size() == 0) {
                log("no device need to be showed -> skip update UI screen", 1);
                break;
              }
              requestBleScanList(connectionData.bleDevices);
            }
            // connect when the selected device shows up
            else if (isSelectedDevice(src)) {
              parseAdvertisement(src);
              requestBleScanStop();
              connectionData.deviceAddress = src.address;
              connectionData.deviceName = src.name;
              log("Found selected device! " + src +
                  " " + src.name + " " +
                  connectionData.peerInfo.bleStatus, 3);
              // peerInfo.bleStatus was just filled by parseAdvertisement. Status 0 wakes the
              // device first and leaves timer 5 running; any other status cancels timer 5 before
              // the session opens.
              if (connectionData.peerInfo.bleStatus == 0) {
                log(
                    "[BLE Wakeup Test]start ble wake up in update BLE list (" +
                        connectionData.peerInfo.bleStatus, 0);
                sendBleWakeup();
                break;
              }
              ThreadUtil.cancelTimer(5);
              log(
                  "[BLE Wakeup Test]start open session (" +
                      connectionData.peerInfo.bleStatus, 0);
              startOpenSession();
            }
          }
          break;
        }
        log(
            "WARNING!!! update BLE device info but status is :" +
                connectionData.connectStep, 1);
        break;

      // Wi-Fi Direct peer lists. At step 24 (scan requested, reply pending) the list is re-posted
      // to the UI after 200 rather than dropped; at step 25 each list is appended to p2pDevices
      // and searched for the camera's P2P address.
      case 18187:
        log(
            "MSG_REMOTE_WIFI_DIRECT_UPDATE_SCAN_LIST lCurrentStatus: " +
                connectionData.connectStep + " Start:24 Scanning:25", 3);
        if (connectionData.connectStep == 24) {
          List psWiFiDeviceList = (List) trans.getHolder("deviceList").getValue();
          UiMessage out = new UiMessage(18187);
          out.put("deviceList", new UiMessage.FrameHolder(psWiFiDeviceList));
          modeMain.sendUiMessage(out, 200L);
          break;
        }
        if (connectionData.connectStep == 25) {
          List psTempList = (List) trans.getHolder("deviceList").getValue();
          log("psTempList.size(): " + psTempList.size(), 3);
          // Lists accumulate across reports, so a peer seen once stays a candidate; a match also
          // moves to step 26 inside isP2pDeviceFound.
          connectionData.p2pDevices.addAll(psTempList);

          if (connectionData.p2pDevices.size() > 0 &&
              isP2pDeviceFound((List) connectionData.p2pDevices)) {
            ThreadUtil.cancelTimer(5);
            doWifiDirectConnectAp();
          }
        }
        break;

      case 61445:
        // Timer 5 expiry: the failure code depends on the step reached, e.g. step 19 gives 9492
        // and step 25 gives 9494; steps not listed here are ignored.
        ThreadUtil.cancelTimer(5);
        if (connectionData.connectStep == 3) {
          requestBleScanStop();
          // stepRetryCount above zero means startOpenSession already ran in this attempt, so the timeout
          // is reported as 9491 rather than 9490.
          if (connectionData.stepRetryCount > 0) {
            connectionData.stepRetryCount = 0;
            modeMain.sendUiMessageDelayed(9491, 0L);
            break;
          }
          modeMain.sendUiMessageDelayed(9490, 0L);
          break;
        }
        if (connectionData.connectStep == 5) {
          modeMain.sendUiMessageDelayed(9490, 0L);
          break;
        }
        if (connectionData.connectStep == 18 || connectionData.connectStep == 19 ||
            connectionData.connectStep == 20) {
          modeMain.sendUiMessageDelayed(9492, 0L);
          break;
        }
        if (connectionData.connectStep == 24 || connectionData.connectStep == 25) {
          modeMain.sendUiMessageDelayed(9494, 0L);
          break;
        }
        if (connectionData.connectStep == 21) {
          modeMain.sendUiMessageDelayed(9496, 0L);
          break;
        }
        if (connectionData.connectStep == 27) {
          modeMain.sendUiMessageDelayed(9495, 0L);
        }
        break;

      // Timer 6 tick: at step 18 the scan results are polled through 9487, at step 20 the current
      // SSID is checked through 9488.
      case 61446:
        if (connectionData.connectStep == 18) {
          modeMain.sendUiMessageDelayed(9487, 0L);
          break;
        }
        if (connectionData.connectStep == 20) {
          modeMain.sendUiMessageDelayed(9488, 0L);
        }
        break;

      // Timer 7, armed by startDisconnectTimer, sends 16992 to the camera once step 33 or later
      // has been reached.
      case 61447:
        if (connectionData.connectStep >= 33) {
          modeMain.sendRemoteMessage(new UiMessage(16992));
        }
        break;

      default:
        break;
    }

    return bNextAutoForward;
  }

  /**
   * Detaches the activity and layout and drops the panel. The session and step remain, so a later
   * attachView redraws the current step.
   */
  public void clearConnection() {
    connectionData.activity = null;
    connectionData.layout = null;
    destroyConnectionView();
  }

  /**
   * Stores where the panel is drawn and draws the current step at once; until this has run,
   * updateConnectionState draws nothing.
   */
  public void attachView(BaseDialogActivity activity,
                         LinearLayout parentView) {
    connectionData.activity = activity;
    connectionData.layout = parentView;
    updateConnectionState(connectionData.connectStep);
  }

  /**
   * Same as connectDscViaNearby with reachedPhase -1, so the target comes from the mode code
   * alone.
   */
  public void connectDsc(int mode) {
    connectDscViaNearby(mode, -1);
  }

  /**
   * Sets targetStep and starts the next phase only from step 0 or 14: step 0 starts BLE init, and
   * step 14 below the target starts reading the SSID. Example: mode 0x0105 masks to 256, a Wi-Fi
   * code, so the target is 33; from step 0 the BLE phase runs first and carries on to Wi-Fi after
   * the date sync.
   */
  public void connectDscViaNearby(int mode, int reachedPhase) {
    int requestedStatus = 33;
    log("ConnectDscViaNearByMode_S:" + mode + " " + connectionData.connectStep, 3);

    connectionData.connectMode = mode;

    // Nothing below runs unless DscMessageHandler reports recording, but connectMode is stored
    // either way.
    if (DscMessageHandler.isConnectionSwitchOn()) {
      // With reachedPhase given, 14 is requested once the current step has reached it. Example:
      // reachedPhase 6 with connectStep 8 gives 14, with connectStep 3 gives 33.
      if (reachedPhase == -1 ? !isWifiModeCode(mode) : reachedPhase <= connectionData.connectStep) {
        requestedStatus = 14;
      }

      // targetStep holds the target step: 14 when a BLE link is enough, 33 when Wi-Fi is needed. It
      // is raised whenever the new target is higher, and lowered only while the current step is
      // still below the new target.
      if (requestedStatus > connectionData.targetStep) {
        connectionData.targetStep = requestedStatus;
      } else if (connectionData.connectStep < requestedStatus) {
        connectionData.targetStep = requestedStatus;
      }

      switch (connectionData.connectStep) {
        case 0:
          if (connectionData.connectStep < connectionData.targetStep) {
            connectionData.connected = true;
            connectionData.totalRetryCount = 0;
            modeMain.appState.connectionUi.statusCode = 1;
            startBleInit();
          }
          break;
        case 14:
          if (connectionData.connectStep < connectionData.targetStep) {
            connectionData.connected = true;
            connectionData.totalRetryCount = 0;
            requestWlanSsid();
          }
          break;
        // Any other step is mid-attempt; only targetStep changes, and the running sequence reads
        // it through isBleConnectStep and isWifiConnectStep.
        default:
          break;
      }
      log("ConnectDscViaNearByMode_E", 3);
    }
  }

  /**
   * Drops the link in two stages. Any step past 14 closes Wi-Fi and falls back to 14; then, unless
   * keepConnected, any step above 0 closes BLE and falls to 0. Example: step 28 with keepConnected
   * true ends at 14, while step 6 with keepConnected true stays at 6.
   */
  public void resetConnection(boolean keepConnected) {
    connectionData.selectedDevice = null;

    stopDisconnectTimer();

    // A BLE scan that has reached step 3 is stopped before the step changes.
    if (connectionData.connectStep == 3) {
      requestBleScanStop();
    }

    if (connectionData.connectStep > 14) {
      if (modeMain.remoteServer.isWifiOn()) {
        modeMain.sendRemoteMessage(new UiMessage(16897));
      }
      connectionData.connectStep = 14;
    }

    if (!keepConnected && connectionData.connectStep > 0) {
      if (modeMain.remoteServer.isBleOn()) {
        modeMain.sendRemoteMessage(new UiMessage(17409));
      }
      connectionData.connectStep = 0;
      modeMain.appState.connectionUi.statusCode = 1;
    }
  }

  /** Drops the link as resetConnection(false) does, but keeps the picked camera. */
  public void stopConnection() {
    BLEDevice picked = connectionData.selectedDevice;
    resetConnection(false);
    connectionData.selectedDevice = picked;
  }

  public boolean isBleDeviceSelected() {
    return connectionData.selectedDevice != null;
  }

  /**
   * Reports 33 when the server says Wi-Fi is on, otherwise 14 when BLE is on, otherwise 0: the
   * values connectStep holds once each link is complete or absent.
   */
  public int getConnectionModeStatus() {
    return modeMain.remoteServer.isWifiOn() ? 33 : modeMain.remoteServer.isBleOn() ? 14 : 0;
  }

  /**
   * Only the high byte of the mode counts. Example: 0x0305 masks to 768 and is a Wi-Fi code;
   * 0x0205 masks to 512 and is not.
   */
  public static boolean isWifiModeCode(int mode) {
    switch (mode & 0xff00) {
      case 256:
      case 768:
      case 1536:
      case 1792:
        return true;
      default:
        return false;
    }
  }

  /**
   * High bytes 256, 512, 768, 1536, 1792, 2048, 2304 and 2560 count; 1024 and 1280 do not.
   */
  public static boolean isConnectedModeCode(int mode) {
    switch (mode & 0xff00) {
      case 256:
      case 512:
      case 768:
      case 1536:
      case 1792:
      case 2048:
      case 2304:
      case 2560:
        return true;
      default:
        return false;
    }
  }

  /**
   * Every multiple of 256 from 512 to 2560 is dual, so 256 is the only Wi-Fi code that is not
   * dual.
   */
  public static boolean isDualModeCode(int mode) {
    switch (mode & 0xff00) {
      case 512:
      case 768:
      case 1024:
      case 1280:
      case 1536:
      case 1792:
      case 2048:
      case 2304:
      case 2560:
        return true;
      default:
        return false;
    }
  }

  /**
   * Read only after a failure, to decide whether the attempt is abandoned rather than retried.
   */
  private boolean shouldStopConnect() {
    return ChannelMask.isMaskedTo1024(modeMain.getMode()) ||
        !DscMessageHandler.isConnectionSwitchOn();
  }

  /**
   * Switches Bluetooth on if needed and sets step 1 before sending, so the 16640 reply passes its
   * step check.
   */
  private void startBleInit() {
    if (!connectionData.bluetoothController.isEnabled()) {
      connectionData.bluetoothController.setEnabled(true);
    }
    connectionData.connectStep = 1;
    UiMessage message1 = new UiMessage(16640);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Same step as startBleInit but a different request (16644), whose reply opens the session
   * directly instead of scanning.
   */
  private void restartBleInit() {
    if (!connectionData.bluetoothController.isEnabled()) {
      connectionData.bluetoothController.setEnabled(true);
    }
    connectionData.connectStep = 1;
    UiMessage message1 = new UiMessage(16644);
    modeMain.sendRemoteMessage(message1);
  }

  private void startBleScan() {
    connectionData.connectStep = 2;
    UiMessage message = new UiMessage(16641);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Sent after a successful wake-up; it sets step 3 again so 18181 updates are accepted. Needs
   * selectedDevice, whose advertised local name is sent.
   */
  private void sendBleConnectDone() {
    connectionData.connectStep = 3;
    UiMessage message3 = new UiMessage(16646);
    message3.put("szDeviceName", connectionData.selectedDevice.adInfo.localName);
    modeMain.sendRemoteMessage(message3);
  }

  private void requestBleScanStop() {
    UiMessage message = new UiMessage(16642);
    modeMain.sendRemoteMessage(message);
  }

  private void requestBleScanList(DeviceInfoList devList) {
    UiMessage msg = new UiMessage(9552);
    msg.put("BleDeviceInfoList", new UiMessage.FrameHolder(devList));
    modeMain.sendUiMessage(msg);
    // A connection panel shows the same list, for a pick on screens other than the device list.
    if (isConnectionViewShown()) {
      updateConnectionView(2, ChannelMask.isMaskedTo768(modeMain.getMode()));
    }
  }

  /**
   * Sets step 5 and wakes the camera at deviceAddress, which every caller stores beforehand.
   */
  private void sendBleWakeup() {
    connectionData.connectStep = 5;
    UiMessage message = new UiMessage(16643);
    message.put("mac", connectionData.deviceAddress);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Each call counts one open attempt in stepRetryCount, which the 17408 and 61445 handlers read
   * to cap retries; the camera is given 35000 as its timeout.
   */
  private void startOpenSession() {
    connectionData.connectStep = 6;
    connectionData.stepRetryCount++;
    UiMessage message = new UiMessage(17408);
    message.put("mac", connectionData.deviceAddress);
    message.put("timeout", 35000);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Builds the app identity sent with 17410 and sets step 8. The OS release digits are joined
   * without dots, e.g. "8.1.0" gives "810", and appended after a "0" to the fixed prefix. The
   * version name falls back to empty when the package is not found. picocam needs payload, which
   * parseAdvertisement fills when a device is picked.
   */
  private void startDscInfo() {
    String szGuid = "AB" + "2015" + "203" + "002";
    String szOsVersion = Build.VERSION.RELEASE;
    int lSdkVersion = Build.VERSION.SDK_INT;
    String[] osVersionParts = szOsVersion.split("\\.");
    String szOsVersionDigits = "";
    for (int i = 0; i < osVersionParts.length; i++) {
      szOsVersionDigits = szOsVersionDigits + osVersionParts[i];
    }
    String szFullGuid = szGuid + "0" + szOsVersionDigits;

    String szAppVersion;
    try {
      szAppVersion = modeMain.getPackageManager()
          .getPackageInfo(modeMain.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      szAppVersion = "";
    }

    String szUdid;
    try {
      szUdid = ((TelephonyManager) modeMain.getSystemService("phone")).getDeviceId();
    } catch (SecurityException e) {
      // From API 29 only privileged apps may read the IMEI; the camera is sent an empty udid.
      szUdid = "";
    }

    // CRC bytes are sent in swapped order
    String szPicoCam = Logger.toHex(connectionData.payload, 1, 2) + Logger.toHex(connectionData.payload, 0, 1);

    log("pbyCrcResult:{" + szPicoCam + "}", 3);
    connectionData.connectStep = 8;
    UiMessage message = new UiMessage(17410);
    message.put("osversion", lSdkVersion);
    message.put("appversion", szAppVersion);
    message.put("guid", szFullGuid);
    message.put("udid", szUdid);
    message.put("picocam", szPicoCam);
    modeMain.sendRemoteMessage(message);
  }

  private void requestBleBdAddress() {
    connectionData.connectStep = 9;
    UiMessage message1 = new UiMessage(17704);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Sets step 10 and sends the phone's local time as yyyyMMddHHmmss, 14 digits; when isDateValid
   * rejects the clock, a fixed fallback string is sent instead.
   */
  private void requestDateSync() {
    connectionData.connectStep = 10;

    String szDateTime = isDateValid()
        ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
        : "20150101000000";

    UiMessage message = new UiMessage(17445);
    message.put("value", szDateTime);
    modeMain.sendRemoteMessage(message);
  }

  private void requestBleVideoStatus() {
    connectionData.connectStep = 11;
    UiMessage message = new UiMessage(17446);
    modeMain.sendRemoteMessage(message);
  }

  private void requestBleTimelapseStatus() {
    connectionData.connectStep = 12;
    UiMessage message = new UiMessage(17447);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Changes no step, so its reply (17673) is handled at whatever step is current.
   */
  private void requestCameraMode() {
    UiMessage message = new UiMessage(17673);
    modeMain.sendRemoteMessage(message);
    cameraModeRequested = true;
  }

  /**
   * BLE-only connect finished: the attempt flag and retry count are cleared, the kept recording
   * status goes back to -1, and step 14 marks a BLE link.
   */
  private void onBleConnectDone() {
    log("DoAction_BleConnectDone", 3);
    connectionData.connected = false;
    connectionData.totalRetryCount = 0;
    connectionData.cameraRecordingStatus = -1;
    connectionData.connectStep = 14;
  }

  private void requestWlanSsid() {
    connectionData.connectStep = 15;
    UiMessage message2 = new UiMessage(17669);
    modeMain.sendRemoteMessage(message2);
  }

  private void notifyWifiDirectConnected() {
    UiMessage msg2 = new UiMessage(9498);
    modeMain.sendUiMessage(msg2);
  }

  private void requestWlanPassword() {
    connectionData.connectStep = 16;
    UiMessage message = new UiMessage(17671);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Step 7; the dsc_status in the reply decides whether the video or time-lapse status is queried
   * later.
   */
  private void requestBleCameraStatus() {
    log("DoAction_BleGetCameraStatus", 0);
    connectionData.connectStep = 7;
    UiMessage message = new UiMessage(17507);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Sets step 22 and sends the phone's P2P MAC together with a fixed gateway IP.
   */
  private void exchangeWifiDirectInfo() {
    connectionData.connectStep = 22;
    connectionData.gatewayIp = "192.168.10.1";
    log("Exchange APP IP::" + connectionData.gatewayIp +
        " APP Mac Address: " + connectionData.p2pMacAddress, 2);

    UiMessage message = new UiMessage(17413);
    message.put("MacAddress", connectionData.p2pMacAddress);
    message.put("Ip", connectionData.gatewayIp);
    modeMain.sendRemoteMessage(message);
  }

  /**
   * Wi-Fi is switched on locally first, then step 17 asks the camera to turn its Wi-Fi on.
   */
  private void requestWifiOn() {
    if (!connectionData.networkController.isWifiEnabled()) {
      connectionData.networkController.enableWifi();
    }

    connectionData.connectStep = 17;
    UiMessage message2 = new UiMessage(17444);
    message2.put("value", "wifi_on");
    modeMain.sendRemoteMessage(message2);
  }

  /**
   * Each call that does not find pendingRetries at 4 sets step 21, arms timer 5 for 200000 and
   * asks the camera to switch its Wi-Fi on.
   */
  private void retryWifiConnect() {
    if (pendingRetries == 4) {
      UiMessage message2 = new UiMessage(9500);
      modeMain.sendUiMessage(message2);
      pendingRetries = 0;
    } else {
      pendingRetries++;
      connectionData.connectStep = 21;
      ThreadUtil.scheduleTimer(5, 200000);

      UiMessage out = new UiMessage(17448);
      out.put("value", "on");
      modeMain.sendRemoteMessage(out);
    }
  }

  /**
   * prepareWifiScan sets step 18 and starts a scan; scanPollCount restarts at 0, and timer 6
   * drives the 9487 polls.
   */
  private void startWifiScan() {
    prepareWifiScan();
    connectionData.scanPollCount = 0;
    ThreadUtil.scheduleTimer(6, 500);
  }

  private void prepareWifiScan() {
    connectionData.connectStep = 18;
    // A new list is allocated here; the 9487 handler clears and refills it on each poll.
    connectionData.scanResults = new ArrayList<ScanResult>();
    connectionData.networkController.startScan();
  }

  /**
   * Exact, case-sensitive SSID match against the SSID read from the camera; an empty list gives
   * false.
   */
  private boolean isScanResultFound(ArrayList<ScanResult> scanResults) {
    boolean ret = false;
    for (int i = 0; i < scanResults.size(); i++) {
      if (scanResults.get(i).SSID.equals(connectionData.ssid)) {
        log("Found Device SSID:" + scanResults.get(i).SSID, 3);
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Example: a camera SSID of Cam matches only when the system reports "\"Cam\"", quotes included;
   * a null SSID gives false.
   */
  private boolean isCurrentSsidMatched() {
    String sCurConnectSSID = connectionData.networkController.getSsid();
    log("sDeviceCurConnectSSID: " + sCurConnectSSID +
        " " + connectionData.ssid, 4);
    // the system reports the SSID wrapped in quotes
    return sCurConnectSSID != null && sCurConnectSSID.equals("\"" + connectionData.ssid + "\"");
  }

  /**
   * Sets step 19 and hands the network controller, SSID and passphrase to the remote side, which
   * joins the camera's access point.
   */
  private void startWifiConnect() {
    connectionData.connectStep = 19;

    UiMessage message1 = new UiMessage(16387);
    message1.put("NetworkControler",
        new UiMessage.FrameHolder(connectionData.networkController));
    message1.put("ssid", connectionData.ssid);
    message1.put("password", connectionData.passphrase);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Step 20 sends no request; the timer 6 ticks make the 9488 handler compare the current SSID.
   */
  private void requestWifiConnectCheck() {
    connectionData.connectStep = 20;
    ThreadUtil.scheduleTimer(6, 500);
  }

  /**
   * Sets step 28 and counts the try in stepRetryCount; defaultIp is the camera address taken from
   * the 17972 report on the Wi-Fi Direct path.
   */
  private void doWifiConnect() {
    log("DoAction_WifiConnect IP : " + connectionData.defaultIp, 3);
    connectionData.connectStep = 28;
    connectionData.stepRetryCount++;
    UiMessage message1 = new UiMessage(16896);
    message1.put("timeout", 5000);
    message1.put("IP", connectionData.defaultIp);
    modeMain.sendRemoteMessage(message1);
  }

  private void requestWifiVideoStatus() {
    connectionData.connectStep = 29;
    UiMessage message1 = new UiMessage(16933);
    modeMain.sendRemoteMessage(message1);
  }

  private void requestWifiTimelapseStatus() {
    connectionData.connectStep = 30;
    UiMessage message1 = new UiMessage(16942);
    modeMain.sendRemoteMessage(message1);
  }

  private void requestCameraReady() {
    connectionData.connectStep = 31;
    UiMessage message1 = new UiMessage(17229);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Changes no step; it is always sent just before finishWifiConnect.
   */
  private void requestCameraInit() {
    UiMessage message1 = new UiMessage(17153);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Step 32; the database file has a fixed name under the app data directory.
   */
  private void requestDatabaseOpen() {
    connectionData.connectStep = 32;
    UiMessage msg = new UiMessage(16899);
    msg.put("DatabasePath", StoragePaths.appDataDir);
    msg.put("DatabaseName", "CameraDatabase.bin");
    modeMain.sendRemoteMessage(msg);
  }

  /**
   * Wi-Fi connect finished: the attempt is cleared, step 33 redraws the panel in its connected
   * state, 9484 is posted and the BLE link is closed.
   */
  private void finishWifiConnect() {
    log("DoAction_WiFiConnectDone", 3);
    connectionData.connected = false;
    connectionData.totalRetryCount = 0;
    connectionData.connectStep = 33;
    updateConnectionState(connectionData.connectStep);
    modeMain.sendUiMessageDelayed(9484, 0L);

    UiMessage message4 = new UiMessage(17409);
    modeMain.sendRemoteMessage(message4);
  }

  private void requestDatabaseCreate() {
    UiMessage message1 = new UiMessage(16958);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Step 23; the peer list is replaced, so peers collected at step 25 come only from the scan that
   * follows.
   */
  private void startWifiDirectInit() {
    if (!connectionData.networkController.isWifiEnabled()) {
      connectionData.networkController.enableWifi();
    }

    connectionData.connectStep = 23;
    UiMessage message2 = new UiMessage(16388);
    modeMain.sendRemoteMessage(message2);
    connectionData.p2pDevices = new ArrayList<WifiP2pDevice>();
  }

  private void startWifiDirectScan() {
    connectionData.connectStep = 24;
    UiMessage message1 = new UiMessage(16390);
    modeMain.sendRemoteMessage(message1);
  }

  /**
   * Compares each peer's device address with the address from the 17413 reply; a match also sets
   * step 26 as a side effect.
   */
  private boolean isP2pDeviceFound(List<WifiP2pDevice> devices) {
    boolean ret = false;
    for (int i = 0; i < devices.size(); i++) {
      if (devices.get(i).deviceAddress.equals(connectionData.peerAddress)) {
        log("[WFD] Found P2p Device address:" + devices.get(i).deviceAddress, 3);
        connectionData.connectStep = 26;
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Step 27 under an 80000 timer 5. Both done flags are cleared before the request, so only
   * reports that follow it count; GoIntent 0 and the camera's P2P address are passed on.
   */
  private void doWifiDirectConnectAp() {
    log("DoAction_WifiDirectConnectAP", 2);
    connectionData.connectStep = 27;
    ThreadUtil.scheduleTimer(5, 80000);
    resetWifiDirectStatus();
    UiMessage message4 = new UiMessage(16389);
    message4.put("GoIntent", 0);
    message4.put("MacAddress", connectionData.peerAddress);
    modeMain.sendRemoteMessage(message4);
  }

  /**
   * Always cancels timers 5 and 6; bClearHostInfo also forgets the selected device, and
   * bStopDisconnectTimer also cancels timer 7.
   */
  private void stopWifiAndDisconnect(boolean bStopDisconnectTimer,
                                     boolean bClearHostInfo) {
    ThreadUtil.cancelTimer(5);
    ThreadUtil.cancelTimer(6);

    if (bClearHostInfo) {
      connectionData.selectedDevice = null;
    }

    if (bStopDisconnectTimer) {
      stopDisconnectTimer();
    }
  }

  /**
   * Reads app facts into the session's selection record: the build time of classes.dex for the
   * log, the OS release, SDK, version name and code. The guid gets "0" plus the release digits,
   * e.g. release "9" adds "09". Either exception only logs and leaves the fields after the failing
   * call unset.
   */
  private void readAppInfo() {
    try {
      ApplicationInfo appInfo = modeMain
          .getPackageManager().getApplicationInfo(
              modeMain.getPackageName(), 0);

      ZipFile zf = new ZipFile(appInfo.sourceDir);
      long time = zf.getEntry("classes.dex").getTime();
      log("app time:" + SimpleDateFormat.getInstance().format(new Date(time)), 0);
      zf.close();

      connectionData.selection.osRelease = Build.VERSION.RELEASE;
      connectionData.selection.sdkVersion = Build.VERSION.SDK;
      connectionData.selection.versionName = modeMain.getPackageManager()
          .getPackageInfo(modeMain.getPackageName(), 0).versionName;
      connectionData.selection.versionCode = modeMain.getPackageManager()
          .getPackageInfo(modeMain.getPackageName(), 0).versionCode;

      String osVersionDigits = "";
      String[] osVersionParts = connectionData.selection.osRelease.split("\\.");
      for (int i = 0; i < osVersionParts.length; i++) {
        osVersionDigits = osVersionDigits + osVersionParts[i];
      }
      connectionData.selection.guid = connectionData.selection.guid + "0" + osVersionDigits;

      log("appname = " + connectionData.selection.versionName +
          " || lAppCode = " + connectionData.selection.versionCode, 3);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      log("getPackageInfo NameNotFoundException", 3);
    } catch (IOException e) {
      e.printStackTrace();
      log("getPackageInfo IOException", 3);
    }
  }

  // keeps the last three BD addresses; the oldest is dropped when full
  private void saveStaticBleAddress(String szStaticBdAddr) {
    // Example: with slots A, B and an empty slot 3, C fills slot 3; with A, B and C full, D shifts
    // them to B, C, D. An address already saved is stored again, not skipped.
    boolean bAutoOverwrite = true;
    for (int lIndex = 1; lIndex < 4; lIndex++) {
      if (connectionData.prefs.getString("StaticBleAddress" + lIndex, null) == null) {
        connectionData.prefsEditor.putString("StaticBleAddress" + lIndex, szStaticBdAddr);
        connectionData.prefsEditor.commit();
        bAutoOverwrite = false;
        break;
      }
    }
    if (bAutoOverwrite) {
      shiftStaticBleAddress(szStaticBdAddr);
    }
  }

  // moves the saved addresses one slot up and stores the new one last
  private void shiftStaticBleAddress(String szStaticBdAddr) {
    // Slot 1 takes slot 2's value and slot 2 takes slot 3's, committing after each, before slot 3
    // receives the new address.
    for (int lIndex = 2; lIndex < 4; lIndex++) {
      String szTemp = connectionData.prefs.getString("StaticBleAddress" + lIndex, null);
      connectionData.prefsEditor.putString("StaticBleAddress" + (lIndex - 1), szTemp);
      connectionData.prefsEditor.commit();
    }

    connectionData.prefsEditor.putString("StaticBleAddress3", szStaticBdAddr);
    connectionData.prefsEditor.commit();
  }

  /**
   * Also clears bdAddress, so the next camera-info reply reads the BD address again.
   */
  public void clearStaticBleAddress() {
    for (int lIndex = 1; lIndex < 4; lIndex++) {
      connectionData.prefsEditor.remove("StaticBleAddress" + lIndex);
      connectionData.prefsEditor.commit();
    }

    connectionData.bdAddress = null;
  }

  private void logStaticBleAddress() {
    log("load szStaticBdAddr: " + connectionData.bdAddress, 3);
  }

  /**
   * Returns the saved addresses in slot order, oldest first, skipping empty slots. Needs a
   * controller to have been built, since prefs come from the shared session.
   */
  public static ArrayList<String> loadStaticBleAddresses() {
    ArrayList<String> szBleAddress = new ArrayList<String>();
    for (int lIndex = 1; lIndex < 4; lIndex++) {
      if (connectionData.prefs.getString("StaticBleAddress" + lIndex, null) != null) {
        szBleAddress.add(
            connectionData.prefs.getString("StaticBleAddress" + lIndex, null));
      }
    }

    return szBleAddress;
  }

  /**
   * Draws the panel for a step only while a layout is attached. -1 gives panel type 4 and 0 gives
   * type 3, each cancelling timer 5; 33 gives type 0 on an existing panel only; 4 draws nothing;
   * every other step shows the busy type 1.
   */
  private void updateConnectionState(int currentStatus) {
    log("DrawConnectionState:" +
        connectionData.connectStep + " " + connectionData.layout, 3);

    if (connectionData.layout != null) {
      boolean blueTheme = ChannelMask.isMaskedTo768(modeMain.getMode());

      switch (currentStatus) {
        case -1:
          if (isConnectionViewShown()) {
            updateConnectionView(4, blueTheme);
          } else {
            initConnectionView(4, blueTheme);
          }
          ThreadUtil.cancelTimer(5);
          break;
        case 0:
          if (isConnectionViewShown()) {
            updateConnectionView(3, blueTheme);
          } else {
            initConnectionView(3, blueTheme);
          }
          ThreadUtil.cancelTimer(5);
          break;
        case 4:
          break;
        case 33:
          updateConnectionView(0, blueTheme);
          break;
        default:
          if (isConnectionViewShown()) {
            updateConnectionView(1, blueTheme);
            break;
          }
          initConnectionView(1, blueTheme);
          break;
      }
    }
  }

  private boolean isConnectionViewShown() {
    return connectionView != null;
  }

  /**
   * Creates the panel over the current BLE device list and wires the button listener; of all
   * types, only type 1 turns the busy animation on.
   */
  private void initConnectionView(int type, boolean blueTheme) {
    log("InitConnectionView", 4);

    connectionView = new ConnectionStateWidget(connectionData.activity,
        connectionData.layout, type, blueTheme, connectionData.bleDevices.devices);
    connectionView.setListener(buttonListener);

    setProgressBarEnable(type, blueTheme);
    updateRetryString(connectionData.totalRetryCount);
  }

  private void updateConnectionView(int type, boolean blueTheme) {
    log("UpdateConnectionView", 4);
    if (connectionView != null) {
      connectionView.setState(type);

      setProgressBarEnable(type, blueTheme);
      updateRetryString(connectionData.totalRetryCount);
    }
  }

  /**
   * reset runs before the reference is dropped, so the next draw builds a new panel instead of
   * updating this one.
   */
  private void destroyConnectionView() {
    log("DestroyConnectionView", 4);
    if (connectionView != null) {
      connectionView.reset();
      connectionView = null;
    }
  }

  private void setProgressBarEnable(int type, boolean blueTheme) {
    log("SetProgressBarEnable", 4);
    if (connectionView != null) {
      switch (type) {
        case 1:
          connectionView.setBusyAnimation(true, blueTheme);
          break;
        default:
          connectionView.setBusyAnimation(false, blueTheme);
          break;
      }
    }
  }

  /**
   * Only logs the count; no panel text is changed.
   */
  private void updateRetryString(int ulRetryCount) {
    log("UpdateConnectingRetryString_ulRetryCount: " + ulRetryCount, 4);
  }

  /**
   * Timer 7 leads to 61447, which sends 16992 once step 33 or later has been reached.
   */
  private void startDisconnectTimer() {
    ThreadUtil.scheduleTimer(7, 3000);
  }

  private void stopDisconnectTimer() {
    ThreadUtil.cancelTimer(7);
  }

  // the phone clock is trusted only between 2015 and the end of 2037
  private boolean isDateValid() {
    Calendar calMin = Calendar.getInstance();
    calMin.set(2015, 0, 1, 0, 0, 0);
    Calendar calMax = Calendar.getInstance();
    calMax.set(2037, 11, 31, 23, 59, 59);
    Calendar calNow = Calendar.getInstance();
    int lCompareMin = calNow.compareTo(calMin);
    int lCompareMax = calNow.compareTo(calMax);
    log("..cal_now.compareTo(cal_min).." + calNow.compareTo(calMin), 3);
    log("..cal_now.compareTo(cal_max).." + calNow.compareTo(calMax), 3);
    // Example: a clock after the lower bound and before the upper one compares as 1 and -1, so the
    // phone's time is sent.
    return lCompareMin == 1 && lCompareMax == -1 || lCompareMin == 0 && lCompareMax == 0;
  }

  /**
   * Only devices advertising this service UUID are listed or connected by the 18181 handler.
   */
  private boolean isDefaultUuid(BLEDevice devInfo) {
    return devInfo.adInfo.uuid.equals("00000000-0000-1000-1b7e-430ea194e6cf");
  }

  /**
   * Matches a scan result to the picked device by the advertised address CRC; a missing CRC on
   * either side gives false. Callers check that selectedDevice is set first.
   */
  private boolean isSelectedDevice(BLEDevice src) {
    byte[] bBdAddress_In_Scan = src.adInfo.addressCrc;
    byte[] bBdAddress_WillBe_Connect = connectionData.selectedDevice.adInfo.addressCrc;

    return bBdAddress_In_Scan != null &&
        bBdAddress_WillBe_Connect != null &&
        Arrays.equals(bBdAddress_In_Scan, bBdAddress_WillBe_Connect);
  }

  /**
   * Checks whether an advertisement belongs to a saved BD address: the hex address, with colons
   * removed, is put through the CRC and compared with the advertised address CRC. An advertisement
   * without raw data gives false.
   */
  public static boolean matchesStaticAddress(BLEDevice src, String szDevAddr) {
    boolean isAddressMatched = false;

    if (src.adInfo.rawData != null) {
      byte[] bBdAddress_In_Scan = src.adInfo.addressCrc;
      byte[] bBdAddress_WillBe_Connect = Logger.fromHex(szDevAddr.replace(":", ""));
      byte[] bBdAddress_WillBe_Connect_Crc = CrcUtil
          .compute(bBdAddress_WillBe_Connect, 0, bBdAddress_WillBe_Connect.length);

      if (bBdAddress_In_Scan != null &&
          bBdAddress_WillBe_Connect_Crc != null &&
          Arrays.equals(bBdAddress_In_Scan, bBdAddress_WillBe_Connect_Crc)) {
        isAddressMatched = true;
      }
    }
    return isAddressMatched;
  }

  /**
   * Copies the camera type and the mapped BLE status into peerInfo and computes payload, the CRC
   * later sent by startDscInfo. Status mapping: 0, 1 and 2 stay, 16 to 18 become 3 to 5, e.g. 17
   * gives 4. An unknown camera type returns false before payload or status change; an unknown
   * status returns false after payload is set.
   */
  private boolean parseAdvertisement(BLEDevice psBleDeviceInfo) {
    switch (psBleDeviceInfo.adInfo.cameraType) {
      case 0:
        connectionData.peerInfo.cameraType = 0;
        break;
      case 1:
        connectionData.peerInfo.cameraType = 1;
        break;
      default:
        log("Unknown case! sBleDeviceInfo.AdInfo.lCameraType = " +
            psBleDeviceInfo.adInfo.cameraType, 1);
        return false;
    }

    // two address CRC bytes followed by the class byte
    byte[] crcInput = new byte[3];
    // addressCrc must hold at least two bytes, or the copy throws.
    System.arraycopy(psBleDeviceInfo.adInfo.addressCrc, 0, crcInput, 0, 2);
    crcInput[2] = psBleDeviceInfo.adInfo.modelCode;
    log("pbyCrcInput: " + Logger.toHex(crcInput, 0, crcInput.length), 4);

    connectionData.payload = CrcUtil.compute(crcInput, 0, 3);

    switch (psBleDeviceInfo.adInfo.operationStatus) {
      case 0:
        connectionData.peerInfo.bleStatus = 0;
        break;
      case 1:
        connectionData.peerInfo.bleStatus = 1;
        break;
      case 2:
        connectionData.peerInfo.bleStatus = 2;
        break;
      case 16:
        connectionData.peerInfo.bleStatus = 3;
        break;
      case 17:
        connectionData.peerInfo.bleStatus = 4;
        break;
      case 18:
        connectionData.peerInfo.bleStatus = 5;
        break;
      default:
        log("Unknown case! sBleDeviceInfo.AdInfo.lOperationStatus = " +
            psBleDeviceInfo.adInfo.operationStatus, 1);
        return false;
    }

    return true;
  }

  /**
   * targetStep 14 means the attempt stops after the BLE phase; 33, checked by isWifiConnectStep,
   * means it goes on to Wi-Fi.
   */
  private boolean isBleConnectStep() {
    return connectionData.targetStep == 14;
  }

  private boolean isWifiConnectStep() {
    return connectionData.targetStep == 33;
  }

  private void resetWifiDirectStatus() {
    log("resetWiFiDirectConnectDoneStatus()", 2);
    for (int i = 0; i < connectionData.flags.length; i++) {
      connectionData.flags[i] = false;
    }
  }

  private void setWifiDirectConnectDone(int index, boolean status) {
    connectionData.flags[index] = status;
  }

  /**
   * True only when every flag is set; the first unset flag is logged.
   */
  private boolean isAllWifiDirectConnectDone() {
    for (int i = 0; i < connectionData.flags.length; i++) {
      if (!connectionData.flags[i]) {
        log("[WFD] sConnectionControllData.pStatusForWiFiDirectConnectDone[" +
            i + " is false", 0);
        return false;
      }
    }

    return true;
  }

}
