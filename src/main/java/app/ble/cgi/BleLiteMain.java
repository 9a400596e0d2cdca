/*
 * Wraps a CgiClient camera connection in Android HandlerThreads so the public request methods
 * return without waiting for the device. Each public method packs its request into a Bundle and
 * posts it with a numeric id to the command thread. That thread runs the matching CgiClient call
 * synchronously, fills a RequestContext and posts it to the result thread, which passes it to
 * ResultListener.onResult with the same id. After a successful connect, the command thread starts
 * the event thread. The event thread polls one device event at a time, maps its code through
 * toEventCode and reports it the same way, while setting the flags that the live view and video
 * playback commands wait on. The constructor creates the threads and must run first, and destroy
 * tears them down.
 */
package app.ble.cgi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import GeneralFunction.buffer.BufferPool;
import app.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Each instance owns its handler threads and CgiClient, but appContext and connectionMode are
 * static, so a second instance overwrites the values the first one set.
 */
public class BleLiteMain {
    /**
     * Replaced by each constructor and handed to every CgiClient built by commands 257 and 1.
     */
    private static Context appContext = null;
    // Connection mode chosen by setConnectionMode (3, 1 or 0).
    private static int connectionMode = -1;
    /**
     * errorCallback calls this without a null check, so it must be set before a connection made
     * with connectDevice can report an error.
     */
    private ErrorListener errorListener;
    /**
     * Read on the result thread for each message; while it is null, results and events are dropped
     * there without notice.
     */
    private ResultListener resultListener;
    /**
     * Holds the stream from openFile, which closeFile closes right after, so it lives only long
     * enough to measure fileSize.
     */
    private FileInputStream fileStream;
    /**
     * Set by releaseCommandThread before quitting, so any command the looper dispatches afterwards
     * returns at once without producing a result.
     */
    private boolean commandStopped = false;
    /**
     * Null after releaseCommandThread; sendCommand checks it and returns -1 instead of posting.
     */
    private Handler commandHandler = null;
    private HandlerThread commandThread = null;
    private boolean pendingFlag = false;
    /**
     * Target of startSession and stopSession through sendData, which logs and drops the message
     * while this is null.
     */
    private Handler dataHandler = null;
    private HandlerThread dataThread = null;
    private boolean disconnecting = false;
    /**
     * Target of sendFile and of commands 18 and 23 through sendFileReceive, which logs and drops
     * the message while this is null.
     */
    private Handler fileReceiveHandler = null;
    private HandlerThread fileReceiveThread = null;
    /**
     * Set by releaseEventThread so that event messages dispatched afterwards return without
     * polling.
     */
    private boolean eventStopped = false;
    private Handler eventHandler = null;
    private HandlerThread eventThread = null;
    /**
     * Set by releaseResultThread so that results dispatched afterwards never reach the listener.
     */
    private boolean resultStopped = false;
    private Handler resultHandler = null;
    private HandlerThread resultThread = null;
    /**
     * Created by command 257 or 1 and released by destroy. Every other command and the event loop
     * dereference it, so a connect command has to run first.
     */
    private CgiClient cgiConnection = null;
    /**
     * Live view pool: command 7 replaces it with the requested count and size, and the first
     * change to remote mode creates it as 2 buffers of 600 * 1024 = 614400 bytes.
     */
    private BufferPool liveviewBuffer = null;
    /**
     * Recreated by command 16 each time video playback starts.
     */
    private BufferPool playVideoBuffer = null;
    /**
     * Byte count measured by openFile and sent as the size in sendFileInfo by commands 14, 18 and
     * 23.
     */
    private int fileSize = 0;
    private int totalCount = 0;
    private int sentCount = 0;
    private boolean sendActive = false;
    /**
     * Set by command 15 whether or not the cancel request succeeds.
     */
    private boolean sendCancelled = false;
    /**
     * The path that command 12 asks the device to stop sending.
     */
    private String cancelObjectPath = "";
    private String pendingName = "";
    /**
     * Set when a connect succeeds. It is cleared when cgiConnection reports the link down, which
     * is checked after each command and after each failed event poll.
     */
    private boolean connected = false;
    /**
     * Set when command 7 fully succeeds or when a remote-mode change first starts the session.
     * Once it is true, CHANGE_MODE_DONE2 no longer starts another session.
     */
    private boolean liveviewStarted = false;
    /**
     * Set by command 16 after its wait, whether or not PLAY_VIDEO_INIT_DONE arrived in time.
     */
    private boolean playVideoStarted = false;
    /**
     * Written by the event thread on LIVE_VIEW_INIT_DONE and LIVE_VIEW_DEINIT_DONE, and polled by
     * command 7 on the command thread.
     */
    private boolean liveviewInitDone = false;
    /**
     * Written by the event thread on the play video init and deinit events, and polled by command
     * 16.
     */
    private boolean playVideoInitDone = false;
    /**
     * While it is true the event loop stops re-posting its poll message. Command 2 sets it and
     * message 12288 clears it.
     */
    private boolean eventDisconnecting = false;
    private boolean cgiBusy = false;
    private boolean modeSwitching = false;
    private boolean initialized = false;
    private boolean shutdownRequested = false;
    private boolean releasing = false;
    private ByteBuffer dataBuffer = null;

    /**
     * Attached only to clients built by command 257. It logs both the error code and the port, but
     * forwards only the code to errorListener.
     */
    private CgiClient.ProgressListener errorCallback = new CgiClient.ProgressListener() {

        @Override
        public void onUpdate(int error_code, int port) {
            log("ErrorCode: " + error_code + ", Port: " + port, 4);
            errorListener.onError(error_code);
        }
    };

    /**
     * The result thread starts before the command and event threads, so the first result any of
     * them posts already has a handler to receive it.
     */
    public BleLiteMain(Context context) {
        appContext = context;
        initResultThread();
        initCommandThread();
        initEventThread();
    }


    /**
     * The result thread reads this field for each message, so whichever listener is in place when
     * a result is dispatched receives it.
     */
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    static void log(String output, int level) {
        Logger.log("CGI_BleLiteMain", output, level);
    }


    /**
     * Stops the command and event threads first so no new results are produced, then releases the
     * client and both buffer pools, and quits the result thread last. Each release blocks until
     * its thread finishes the message it is on, and quit discards results still queued. Call it
     * only once, because the release methods use thread fields that the first call sets to null.
     */
    public void destroy() {
        releaseCommandThread();
        releaseEventThread();
        if (cgiConnection != null) {
            cgiConnection.release();
            cgiConnection = null;
        }

        if (liveviewBuffer != null) {
            liveviewBuffer.release();
            liveviewBuffer = null;
        }

        if (playVideoBuffer != null) {
            playVideoBuffer.release();
            playVideoBuffer = null;
        }
        log("UI_Destroy", 3);
        releaseResultThread();
    }


    public void setConnectionMode(int value) {
        applyConnectionMode(value);
    }


    /**
     * Queues command 257. The outcome arrives later as onResult(257, ...) with resultCode 0 on
     * success or -1 on failure.
     */
    public void connectDevice(String deviceAddress, int timeoutMs) {
        Bundle bundle = new Bundle();
        bundle.putString("MAC_Address", deviceAddress);
        bundle.putInt("timeout", timeoutMs);
        sendMessage(257, bundle);

    }


    /**
     * Reads the client directly on the caller's thread. It returns -1 before the first connect and
     * after destroy, when there is no client.
     */
    public int getConnectionStatus() {
        return (cgiConnection == null) ? -1 : cgiConnection.getConnectionStatus();

    }


    /**
     * Returns 0 once command 258 is queued, or -1 if the command thread is gone. The disconnect
     * itself is reported later as onResult(258, ...).
     */
    public int disconnect() {
        return sendMessage(258, new Bundle());

    }


    /**
     * The bundle has no type key, which is how command 13 chooses getDeviceInfo over the Wi-Fi
     * Direct request. development is always Android.
     */
    public void setDeviceInfo(String osVersion, String appVersion, String guid, String udid, String picocam) {
        Bundle bundle = new Bundle();
        bundle.putString("development", "Android");
        bundle.putString("os_version", osVersion);
        bundle.putString("app_version", appVersion);
        bundle.putString("guid", guid);
        bundle.putString("udid", udid);
        bundle.putString("picocam", picocam);
        sendMessage(13, bundle);

    }


    /**
     * Shares command 13 with setDeviceInfo; the type i_wifi_direct routes it to getWifiDirectInfo
     * with the MAC and IP.
     */
    public void connectWifiDirect(String macAddress, String ipAddress) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "i_wifi_direct");
        bundle.putString("MacAddress", macAddress);
        bundle.putString("Ip", ipAddress);
        sendMessage(13, bundle);

    }


    /**
     * Command 22 sends cgi_pingpong, and its result has only resultCode set.
     */
    public void pingPong() {
        sendMessage(22, new Bundle());

    }


    /**
     * Each config getter from here on sends only a type key under command 3. The handler therefore
     * takes the getConfig branch and returns the config label as value, with extra fields for a
     * few types.
     */
    public void getIntervalRecTime() {
        requestConfig("cf_interval_rec_interval_time");

    }


    public void getPhotoResolution() {
        requestConfig("cf_photo_resolution");

    }


    public void getBurstShot() {
        requestConfig("cf_burst_shot");

    }


    public void getVideoResolution() {
        requestConfig("cf_video_resolution");

    }


    public void getSound() {
        requestConfig("cf_sound");

    }


    public void getEis() {
        requestConfig("cf_eis");

    }


    public void getDateStamp() {
        requestConfig("cf_date_stamp");
    }


    public void getVdoDateStamp() {
        requestConfig("cf_vdo_date_stamp");
    }


    public void getCyclic() {
        requestConfig("cf_cyclic");
    }


    public void getLdc() {
        requestConfig("cf_ldc");

    }


    public void getApModeSsid() {
        requestConfig("cf_apmode_ssid");

    }


    public void getApModeEncryptKey() {
        requestConfig("cf_apmode_encrypt_key");

    }


    public void getZoom() {
        requestConfig("cf_zoom");

    }


    public void getLiveRes() {
        requestConfig("cf2_live_res");

    }


    public void getFavoriteApList() {
        requestConfig("cf_favorite_ap_list");

    }


    public void getAutoBackup() {
        requestConfig("cf_auto_backup");

    }


    public void getBdAddress() {
        requestConfig("cf_bd_address");

    }


    /**
     * Command 20 returns its data only in extras. requestType stays null because this bundle
     * carries no type, so the listener must tell the reply apart by code 20.
     */
    public void getAllSettings() {
        sendMessage(20, new Bundle());

    }


    /**
     * Command 21 returns the session label as value and the description as secondaryValue;
     * requestType stays null here as well.
     */
    public void getWifiInfo() {
        sendMessage(21, new Bundle());

    }


    /**
     * Each single-value setter wraps its value in a one-element list under command 4, and on
     * success the session label comes back as value.
     */
    public void setVideoSetting(String value) {
        sendSettingValues("cf_video_setting", value, null);

    }


    public void setIntervalRecTime(String value) {
        sendSettingValues("cf_interval_rec_interval_time", value, null);

    }


    public void setBurstShot(String value) {
        sendSettingValues("cf_burst_shot", value, null);

    }


    public void setCyclic(String value) {
        sendSettingValues("cf_cyclic", value, null);

    }


    public void setSound(String value) {
        sendSettingValues("cf_sound", value, null);

    }


    public void setEis(String value) {
        sendSettingValues("cf_eis", value, null);

    }


    public void setWdr(String value) {
        sendSettingValues("cf_wdr", value, null);

    }


    public void setDateStamp(String value) {
        sendSettingValues("cf_date_stamp", value, null);

    }


    public void setVdoDateStamp(String value) {
        sendSettingValues("cf_vdo_date_stamp", value, null);

    }


    public void setLdc(String value) {
        sendSettingValues("cf_ldc", value, null);

    }


    public void setApModeSsid(String value) {
        sendSettingValues("cf_apmode_ssid", value, null);

    }


    public void setApModeEncryptKey(String value) {
        sendSettingValues("cf_apmode_encrypt_key", value, null);

    }


    public void setZoom(String value) {
        sendSettingValues("cf_zoom", value, null);

    }


    public void setLiveRes(String value) {
        sendSettingValues("cf2_live_res", value, null);

    }


    /**
     * Writes cf2_photo_resolution, while getPhotoResolution reads cf_photo_resolution.
     */
    public void setPhotoResolution(String value) {
        sendSettingValues("cf2_photo_resolution", value, null);

    }


    /**
     * The nodes go out as mode, type (photo_type and video_type) and liveview_enable, which differs
     * from the parameter order.
     */
    public void setModeSwitch(String mode, String liveviewEnable, String photoType, String videoType) {
        // The camera reads the nodes it reads over Wi-Fi (CgiMain.switchMode): mode, type, liveview_enable.
        ArrayList<Node> type = new ArrayList<>();
        // If either type is null, both nodes fall back: setModeSwitch("remote", "1", null, "v")
        // sends photo_none and video_none, not v.
        type.add(new Node("photo_type", photoType == null || videoType == null ? "photo_none" : photoType));
        type.add(new Node("video_type", photoType == null || videoType == null ? "video_none" : videoType));
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(new Node("mode", mode));
        // A Node can hold a child list, so type nests photo_type and video_type one level below
        // the top nodes.
        nodes.add(new Node("type", type));
        nodes.add(new Node("liveview_enable", liveviewEnable));
        Bundle bundle = new Bundle();
        bundle.putString("type", "cf2_mode_switch");
        // The nodes travel in Message.obj and reach setConfig as its third argument. The bundle
        // has no value list, so setConfig gets null as its second argument here.
        sendCommand(4, bundle, nodes);

    }


    /**
     * The four strings go out as one ordered value list, so the device receives them as SSID,
     * password, encryption type, MAC.
     */
    public void registerFavoriteWifiAp(String ssid, String password, String encryptionType, String macAddress) {
        ArrayList<String> list = new ArrayList<>();
        list.add(ssid);
        list.add(password);
        list.add(encryptionType);
        list.add(macAddress);
        sendConfigList("cf_regist_favorite_wifi_ap", list);

    }


    /**
     * Same list layout as registerFavoriteWifiAp, under a different config type.
     */
    public void removeFavoriteWifiAp(String ssid, String password, String encryptionType, String macAddress) {
        ArrayList<String> list = new ArrayList<>();
        list.add(ssid);
        list.add(password);
        list.add(encryptionType);
        list.add(macAddress);
        sendConfigList("cf_remove_favorite_wifi_ap", list);

    }


    /**
     * sendSetting is sendSettingValues without a second value, so these requests have the same
     * form as the setters above.
     */
    public void setAutoBackup(String value) {
        sendSetting("cf_auto_backup", value);

    }


    public void setDscCustomizeName(String value) {
        sendSetting("cf_dsc_customize_name", value);

    }


    public void setCameraProfile(String value) {
        sendSetting("cf_camera_profile", value);

    }

    /**
     * Get the remaining battery level.<br>
     * The received data is notified using a callback.<br>
     *
     * @see ResultListener#onResult(int, RequestContext)
     */
    public void getBattery() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "s_battery");
        sendMessage(6, bundle);

    }

    /**
     * Get Version.<br>
     * The received data is notified using a callback.<br>
     *
     * @see ResultListener#onResult(int, RequestContext)
     */
    public void getVersion() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "s_version");
        sendMessage(6, bundle);

    }


    /**
     * A state request under command 6, like getBattery. On success value holds the session label
     * and extras the session extras; on failure value is cleared.
     */
    public void getCameraStatus() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "s_camera_status");
        sendMessage(6, bundle);

    }


    public void getUserInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "s_user_info");
        sendMessage(6, bundle);

    }


    /**
     * Execute requests go as command 9 with a one-element value list, and on success the session
     * label comes back as value.
     */
    public void setDatetime(String value) {
        sendExecuteValue("e_datetime", value);

    }


    /**
     * Like the other parameterless executes, this sends the single value "0".
     */
    public void formatSd() {
        sendExecuteValue("e_format_sd", "0");

    }


    public void setRec(String value) {
        sendExecuteValue("e_rec", value);

    }


    public void setTimeLapse(String value) {
        sendExecuteValue("e_time_lapse", value);

    }


    public void initializeDevice() {
        sendExecuteValue("e_initialize", "0");

    }


    public void scanWifiAp() {
        sendExecuteValue("e_scan_wifi_ap", "0");

    }


    /**
     * Ordered list in the same layout as registerFavoriteWifiAp, sent as an execute instead of a
     * config set.
     */
    public void connectWifiAp(String ssid, String password, String encryptionType, String macAddress) {
        ArrayList<String> list = new ArrayList<>();
        list.add(ssid);
        list.add(password);
        list.add(encryptionType);
        list.add(macAddress);
        sendExecuteList("e_connect_wifi_ap", list);

    }


    /**
     * Two-element list: Wi-Fi mode first, then the AP selection.
     */
    public void enableWifi(String wifiMode, String apSelection) {
        ArrayList<String> list = new ArrayList<>();
        list.add(wifiMode);
        list.add(apSelection);
        sendExecuteList("e_wifi_enable", list);

    }


    public void setWifiDirect(String value) {
        sendExecuteValue("e_wifi_direct", value);

    }


    public void startAutoRecording() {
        sendExecuteValue("e_auto_recording", "0");

    }


    /**
     * Three-element list with SSID, password and encryption type, and no MAC.
     */
    public void connectApPreparation(String ssid, String password, String encryptionType) {
        ArrayList<String> list = new ArrayList<>();
        list.add(ssid);
        list.add(password);
        list.add(encryptionType);
        sendExecuteList("e_connect_ap_preparation", list);

    }


    /**
     * Goes to the data thread as 4096, not to the command thread, so no result for it passes
     * through the command switch.
     */
    public void startSession() {
        sendData(4096, new Bundle());

    }


    /**
     * Posts 4098 to the data thread. Command 16 calls it after video playback is marked started.
     */
    public void stopSession() {
        sendData(4098, new Bundle());

    }


    /**
     * Called by command 14 after sendFileInfo succeeds; it hands the path and name to the
     * file-receive thread as 8204.
     */
    private void sendFile(String filePath, String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("fileName", fileName);
        sendFileReceive(8204, bundle);

    }


    /**
     * Posts with no node list. Every command-thread request except setModeSwitch comes through
     * here, including command 9's follow-up command 16.
     */
    private int sendMessage(int msgId, Bundle param) {
        ArrayList<Node> args = null;
        return sendCommand(msgId, param, args);

    }


    // send commands to CmdHandler
    private int sendCommand(int msgId, Bundle param, ArrayList<Node> nodes) {
        // A return of 0 only means the message was queued; the device's answer arrives later
        // through the result thread.
        int ret = 0;
        if (commandHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            // Only the config-set handler (case 4) reads msg.obj.
            msg.obj = nodes;
            msg.setData(param);
            commandHandler.sendMessage(msg);
        } else {
            log("CgiCommandHandler is null", 0);
            ret = -1;
        }

        return ret;

    }


    // send commands to FileRecvHandler
    private void sendFileReceive(int msgId, Bundle param) {
        if (fileReceiveHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.setData(param);
            fileReceiveHandler.sendMessage(msg);
        } else {
            log("CgiFileReceiveHandler is null", 0);
        }

    }


    // send commands to CgiDataHandler
    private void sendData(int msgId, Bundle param) {
        if (dataHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.setData(param);
            dataHandler.sendMessage(msg);
        } else {
            log("CgiDataHandler is null", 0);
        }

    }


    // send commands to CgiEventHandler
    private void sendEvent(int msgId, Bundle param) {
        // Used by the connect commands to start event polling, and by the event thread to post its
        // own next poll.
        if (eventHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.setData(param);
            eventHandler.sendMessage(msg);
        } else {
            log("CgiEventHandler is null", 0);
        }

    }


    // send run results to callback
    private void sendResult(int msgId, RequestContext result) {
        if (resultHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            Bundle bundle = new Bundle();
            // The result is wrapped in a list holding a one-element list so it fits
            // putParcelableArrayList; the result thread unwraps the same nesting.
            ArrayList replyData = new ArrayList<>();
            ArrayList<RequestContext> replyDataChild = new ArrayList<>();
            replyDataChild.add(result);
            replyData.add(replyDataChild);
            bundle.putParcelableArrayList("reply_data", replyData);
            msg.setData(bundle);
            resultHandler.sendMessage(msg);
        } else {
            log("CgiOnResultHandler is null, MsgId : " + msgId, 0);
        }

    }


    /**
     * Only a type key is set, so case 3 calls getConfig rather than getConfigValue.
     */
    private void requestConfig(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        sendMessage(3, bundle);

    }


    private void sendSetting(String type, String value) {
        sendSettingValues(type, value, null);

    }


    /**
     * value2 is added only when non-null, which gives a one- or two-element list; every caller
     * shown passes null.
     */
    private void sendSettingValues(String type, String value, String value2) {
        ArrayList<String> list = new ArrayList<>();
        list.add(value);
        if (value2 != null) {
            list.add(value2);
        }
        sendConfigList(type, list);

    }


    /**
     * Config sets go as command 4 with no node list, so setConfig receives null nodes.
     */
    private void sendConfigList(String type, ArrayList<String> strings) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putStringArrayList("value", strings);
        sendMessage(4, bundle);

    }


    /**
     * Wraps a single string into the list form that case 9 passes to execute.
     */
    private void sendExecuteValue(String type, String value) {
        Bundle bundle = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        list.add(value);
        bundle.putString("type", type);
        bundle.putStringArrayList("value", list);
        sendMessage(9, bundle);

    }


    private void sendExecuteList(String type, ArrayList<String> list) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putStringArrayList("value", list);
        sendMessage(9, bundle);

    }


    /**
     * Called on the command thread after a connect succeeds; it only sets the flag and logs.
     */
    public void onConnected() {
        log("Connect Success", 3);
        connected = true;
    }


    /**
     * Called after disconnect commands and whenever the client reports the link down.
     */
    public void onDisconnected() {
        log("Connect False", 3);
        connected = false;
    }


    // Initialize the CmdHandler
    private void initCommandThread() {
        // Each message is handled completely, including blocking CgiClient calls and the init
        // waits, before the next one is taken, so commands run strictly in the order they were
        // posted.
        commandThread = new HandlerThread("CgiCommandThread");
        commandThread.start();
        commandHandler = new Handler(commandThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Set by releaseCommandThread; messages dispatched after that are dropped without
                // a result.
                if (commandStopped) {
                    return;
                }
                Bundle param = msg.getData();
                // resultCode carries the outcome: -1 when no session came back, the nonzero
                // session.returnCode on failure, and 0 on success. requestType usually carries the
                // request type and value the session label.
                RequestContext result = new RequestContext();
                log("CgiCommandHandler:" + msg.what, 2);
                switch (msg.what) {

                    case 257: {
                        // Connect the device.
                        cgiConnection = new CgiClient(appContext, 1);

                        // Only this connect path attaches errorCallback, so errorListener hears
                        // only about connections made through connectDevice.
                        cgiConnection.setListener(errorCallback);

                        // The value given to connectDevice as timeoutMs arrives here under
                        // "timeout".
                        if (cgiConnection.connect(param.getString("MAC_Address"), param.getInt("timeout"), 1, 2) != 0) {
                            // Failed connecting to the device.
                            result.resultCode = -1;
                            // On failure cgiConnection still holds the new client, so
                            // getConnectionStatus reports that client's status instead of -1.
                            break;
                        }
                        result.resultCode = 0;
                        onConnected();
                        // Starts the event loop only after a successful connect, because polling
                        // needs an open client.
                        sendEvent(12288, new Bundle());
                        break;
                    }
                    case 258: {
                        // Unlike command 2, this leaves eventDisconnecting false, so the event
                        // loop keeps re-posting until a poll fails.
                        cgiConnection.disconnectCmd();
                        // Disconnect the device.
                        onDisconnected();
                        result.resultCode = 0;
                        break;
                    }
                    case 6: {
                        log("CGI_CMD_GET_STATE", 0);
                        // Passing null as the second argument asks for the state by type alone;
                        // extras are copied only on success.
                        Session session = cgiConnection.getState(param.getString("type"), null);
                        if (session == null) {
                            log("CGI state get null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                            result.value = "";
                        } else if (session.returnCode != 0) {
                            log("CGI state get fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                            result.value = "";
                        } else {
                            log("CGI state get success", 0);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            result.extras = session.extras;
                        }
                        break;
                    }
                    case 3: {
                        Session session;
                        // The public getters never set a value key, so they always reach
                        // getConfig; getConfigValue runs only for a bundle that carries one.
                        if (param.getString("value") != null) {
                            session = cgiConnection.getConfigValue(param.getString("type"), param.getString("value"));
                        } else {
                            session = cgiConnection.getConfig(param.getString("type"));
                        }
                        if (session == null) {
                            log("CGI config get null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI config get fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI config get success", 3);
                            log("Config get result:" + session.returnCode, 3);
                            log("Config get config value:" + session.label, 2);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            // Only these types copy extra session fields: description into
                            // secondaryValue for remain number, remain time, self-timer and
                            // acceleration, tag into title for acceleration, and a copy of
                            // attributes for the favorite AP list.
                            if (result.requestType.equals("cf_remain_number") || result.requestType.equals("cf_remain_time")) {
                                result.secondaryValue = session.description;
                            } else if (result.requestType.equals("cf_selftimer")) {
                                result.secondaryValue = session.description;
                            } else if (result.requestType.equals("cf_acceleration")) {
                                result.secondaryValue = session.description;
                                result.title = session.tag;
                            } else if (result.requestType.equals("cf_favorite_ap_list")) {
                                result.attributes = new ArrayList<>(session.attributes);
                            }
                        }
                        break;
                    }
                    case 4: {
                        log("Config set type:" + param.getString("type"), 3);
                        // msg.obj is null for the plain setters and holds the node list for
                        // setModeSwitch.
                        Session session = cgiConnection.setConfig(param.getString("type"), param.getStringArrayList("value"), msg.obj);
                        if (session == null) {
                            log("CGI config set null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI config set fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("Config set result:" + session.returnCode, 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                        }
                        break;
                    }
                    case 9: {
                        log("CGI_CMD_EXECUTE:" + param.getString("type"), 0);
                        Session session = cgiConnection.execute(param.getString("type"), param.getStringArrayList("value"));
                        if (session == null) {
                            log("CGI execute get null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI execute get fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI execute get success", 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            // A successful e_playvideo_start posts command 16 to this same thread.
                            // It runs after the current message, so the listener receives result 9
                            // before result 16.
                            if (result.requestType.equals("e_playvideo_start")) {
                                Bundle bundle = new Bundle();
                                BleLiteMain.this.sendMessage(16, bundle);
                            }
                        }
                        break;
                    }
                    case 21: {
                        Session session = cgiConnection.getWifiInfo();
                        if (session == null) {
                            log("CGI wifi info get null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI get wifi info fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI get wifi info success", 3);
                            log("Config get config value:" + session.label, 2);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            result.secondaryValue = session.description;
                        }
                        break;
                    }
                    case 20: {
                        Session session = cgiConnection.getAllSettings();
                        if (session == null) {
                            log("CGI all settings get null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI get all settings fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI get all settings success", 3);
                            log("Config get result:" + session.returnCode, 3);
                            log("Config get config value:" + session.label, 2);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.extras = session.extras;
                        }
                        break;
                    }
                    case 13: {
                        VersionInfo versionInfo = null;
                        // setDeviceInfo puts no type and lands in the else branch. A non-null type
                        // other than i_wifi_direct leaves versionInfo null and reports -1.
                        if (param.getString("type") != null) {
                            if (param.getString("type").equals("i_wifi_direct")) {
                                versionInfo = cgiConnection.getWifiDirectInfo(param.getString("type"), param.getString("MacAddress"), param.getString("Ip"));
                            }
                        } else {
                            versionInfo = cgiConnection.getDeviceInfo(param.getString("development"), param.getString("os_version"), param.getString("app_version"), param.getString("guid"), param.getString("udid"), param.getString("picocam"));
                        }
                        if (versionInfo == null) {
                            log("CGI Change Information null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI Change Information success", 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.version = versionInfo;
                        }
                        break;
                    }
                    case 22: {
                        // Success here means only that the device answered the ping with return
                        // code 0.
                        Session session = cgiConnection.requestCgi("cgi_pingpong");
                        if (session == null) {
                            log("CGI ping pong null", 0);
                            result.resultCode = -1;
                        } else if (session.returnCode != 0) {
                            log("CGI ping pong fail", 1);
                            result.resultCode = session.returnCode;
                        } else {
                            log("CGI ping pong success", 3);
                            result.resultCode = 0;
                        }
                        break;
                    }
                    case 7: {
                        // Cleared before starting, so the wait below ends only on an INIT_DONE
                        // event that arrives after this command.
                        liveviewInitDone = false;
                        if (liveviewBuffer != null) {
                            liveviewBuffer.release();
                            liveviewBuffer = null;
                        }
                        // Replaces any previous pool with buffer_number buffers of buffer_size
                        // bytes each, both taken from the bundle.
                        liveviewBuffer = new BufferPool(param.getInt("buffer_number"), param.getInt("buffer_size"));
                        Session session = cgiConnection.startSPush();
                        long current_time = System.currentTimeMillis();
                        int wait_init_timeout = 0;
                        // Wait for the live view init done event.
                        while (!liveviewInitDone) {
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // cgiConnection.timeout is compared with elapsed milliseconds. With a
                            // timeout of 3000, the loop sleeps 5 ms at a time for about 600 rounds
                            // before giving up.
                            if (System.currentTimeMillis() - current_time > cgiConnection.timeout) {
                                log("CGI_CMD_START_LIVEVIEW wait init timeout!", 1);
                                wait_init_timeout = 1;
                                break;
                            }
                        }
                        // A timeout counts as failure even when startSPush returned a good
                        // session, and liveviewStarted is set only on full success.
                        if (session == null || wait_init_timeout != 0) {
                            result.resultCode = -1;
                        } else if (session.returnCode != 0) {
                            result.resultCode = session.returnCode;
                        } else {
                            liveviewStarted = true;
                            result.resultCode = 0;
                        }
                        break;
                    }
                    case 8: {
                        Session session = cgiConnection.stopSPush();
                        if (session == null) {
                            result.resultCode = -1;
                        } else if (session.returnCode != 0) {
                            result.resultCode = session.returnCode;
                        } else {
                            result.resultCode = 0;
                        }
                        break;
                    }
                    case 16: {
                        if (playVideoBuffer != null) {
                            playVideoBuffer.release();
                            playVideoBuffer = null;
                        }
                        // 8 buffers of 150 * 1024 = 153600 bytes each, fixed rather than taken
                        // from the bundle.
                        playVideoBuffer = new BufferPool(8, 150 * 1024);
                        long current_time = System.currentTimeMillis();
                        // Wait for the play video init done event.
                        while (!playVideoInitDone) {
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (System.currentTimeMillis() - current_time > cgiConnection.timeout) {
                                log("CGI_CMD_START_PLAYVIDEO wait init timeout!", 1);
                                break;
                            }
                        }
                        // The timeout only ends the wait: playVideoStarted is still set and
                        // resultCode is 0 even if PLAY_VIDEO_INIT_DONE never came.
                        playVideoStarted = true;
                        stopSession();
                        result.resultCode = 0;
                        break;
                    }
                    case 14: {
                        // The file is opened and closed at once only to set fileSize, which
                        // sendFileInfo then reports to the device.
                        openFile(param.getString("filePath") + param.getString("fileName"));
                        closeFile();
                        // Command 14 forwards fileIndex and totalNumber from the bundle; commands
                        // 18 and 23 pass 0 for both.
                        Session session = cgiConnection.sendFileInfo(param.getString("type"), fileSize, param.getString("fileName"), param.getInt("fileIndex"), param.getInt("totalNumber"));
                        if (session == null) {
                            log("CGI MAIN: send data init fail", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI send data init fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI MAIN: send data init result:" + session.returnCode, 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            // The transfer goes to the file-receive thread only after the device
                            // accepts the file info.
                            sendFile(param.getString("filePath"), param.getString("fileName"));
                        }
                        break;
                    }
                    case 15: {
                        Session session = cgiConnection.cancelSendingData();
                        // Set before the reply is checked, so it is true even when the cancel
                        // request fails.
                        sendCancelled = true;
                        if (session == null) {
                            log("CGI MAIN: send data cancel fail", 0);
                            result.resultCode = -1;
                            result.requestType = "cgi_cancelsendingdata";
                        } else if (session.returnCode != 0) {
                            log("CGI send data cancel fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = "cgi_cancelsendingdata";
                        } else {
                            log("CGI MAIN: send data cancel result:" + session.returnCode, 3);
                            result.resultCode = 0;
                            result.requestType = "cgi_cancelsendingdata";
                        }
                        break;
                    }
                    case 12: {
                        log("CGI_CMD_GET_OBJECT_CANCEL", 4);
                        // Cancels the path held in cancelObjectPath; nothing from the bundle is
                        // used.
                        Session session = cgiConnection.cancelSendingObject(cancelObjectPath);
                        if (session == null) {
                            log("CGI cancel object null", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI cancel object fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI cancel object success", 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                        }
                        break;
                    }
                    case 11: {
                        log("CGI_FILE_DELETE_OBJECT", 4);
                        Session session = cgiConnection.destroyObject(param.getString("file_fullpath"));
                        if (session == null) {
                            log("CGI delete object null", 0);
                            result.resultCode = -1;
                            result.requestType = "cgi_destroyObject";
                        } else if (session.returnCode != 0) {
                            log("CGI delete object fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = "cgi_destroyObject";
                        } else {
                            log("CGI delete object success", 3);
                            result.resultCode = 0;
                            result.requestType = "cgi_destroyObject";
                        }
                        break;
                    }
                    case 10: {
                        // Browses with the fixed arguments 0, "*" and "none"; only the start index
                        // and the count come from the bundle.
                        Section section = cgiConnection.browse(0, "*", param.getInt("start_index"), param.getInt("request_count"), "none");
                        if (section == null) {
                            log("CGI browse null", 0);
                            result.resultCode = -1;
                            result.requestType = "cgi_browse";
                        } else {
                            log("CGI browse success", 3);
                            result.resultCode = 0;
                            result.requestType = "cgi_browse";
                            result.section = section;
                        }
                        break;
                    }
                    case 18: {
                        openFile(param.getString("filePath") + param.getString("fileName"));
                        closeFile();
                        // Like command 14, but with index and total 0, and on success the whole
                        // bundle is forwarded to the file-receive thread as 8217.
                        Session session = cgiConnection.sendFileInfo(param.getString("type"), fileSize, param.getString("fileName"), 0, 0);
                        if (session == null) {
                            log("CGI MAIN: send data init fail", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI send data init fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI MAIN: send data init result:" + session.returnCode, 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            sendFileReceive(8217, param);
                        }
                        break;
                    }
                    case 23: {
                        openFile(param.getString("filePath") + param.getString("fileName"));
                        closeFile();
                        // Sends TargetFileFullPath as the name, while the measured size still
                        // comes from filePath plus fileName. On success the bundle is forwarded as
                        // 8222.
                        Session session = cgiConnection.sendFileInfo(param.getString("type"), fileSize, param.getString("TargetFileFullPath"), 0, 0);
                        if (session == null) {
                            log("CGI MAIN: send data init fail", 0);
                            result.resultCode = -1;
                            result.requestType = param.getString("type");
                        } else if (session.returnCode != 0) {
                            log("CGI send data init fail", 1);
                            result.resultCode = session.returnCode;
                            result.requestType = param.getString("type");
                        } else {
                            log("CGI MAIN: send data init result:" + session.returnCode, 3);
                            result.resultCode = 0;
                            result.requestType = param.getString("type");
                            result.value = session.label;
                            sendFileReceive(8222, param);
                        }
                        break;
                    }
                    // Only logged; the result goes out with resultCode 0 and no other fields.
                    case 37196:
                        log("Received CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE in BLElitMain", 3);
                        break;
                    case 1: {
                        // Connect to the device by IP address and ports.
                        cgiConnection = new CgiClient(appContext, param.getInt("socket_Type"));
                        // Takes the IP, all four ports, the timeout and the socket type from the
                        // bundle. No error listener is attached on this path.
                        if (cgiConnection.connectWithPorts(param.getString("ip"), param.getInt("command_port"), param.getInt("data_port"), param.getInt("event_port"), param.getInt("file_receive_port"), param.getInt("timeout"), param.getInt("socket_Type")) != 0) {
                            // Failed connecting to the device.
                            result.resultCode = -1;
                            break;
                        }
                        result.resultCode = 0;
                        onConnected();
                        sendEvent(12288, new Bundle());
                        break;
                    }
                    case 2: {
                        cgiConnection.disconnect();
                        // Disconnect the device.
                        onDisconnected();
                        result.resultCode = 0;
                        // Tells the event thread to stop re-posting its poll once the current
                        // message is done.
                        eventDisconnecting = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Runs after every command, so a link that drops during any request clears
                // connected. It dereferences cgiConnection, so it relies on a client existing
                // whenever connected is true.
                if (connected && (result == null || !cgiConnection.isConnected())) {
                    onDisconnected();
                }
                // Every message handled here, including failed and unmatched ids, produces exactly
                // one result, and its code is msg.what.
                sendResult(msg.what, result);
            }
        };
    }


    private void releaseCommandThread() {
        // The flag is set first so messages still dispatched return early, and the handler is
        // nulled so new requests are logged and refused.
        commandStopped = true;
        commandHandler = null;
        commandThread.quit();
        // quit does not interrupt a message in progress, so this loop polls every 10 ms until it
        // finishes. That can last as long as a blocking CgiClient call or an init wait.
        while (commandThread.isAlive()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        commandThread = null;
    }


    // Initialize the EventHandler
    private void initEventThread() {
        // A message 12289 is always present while the loop runs, and each one polls exactly one
        // event and then posts the next.
        eventThread = new HandlerThread("CgiEventThread");
        eventThread.start();
        eventHandler = new Handler(eventThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (eventStopped) {
                    return;
                }
                RequestContext result = new RequestContext();
                switch (msg.what) {

                    case 12288: {
                        // Clears any stop left by command 2 so that a reconnect polls again, then
                        // posts the first poll.
                        eventDisconnecting = false;
                        sendEvent(12289, new Bundle());
                        break;
                    }
                    case 12289: {
                        // With the flag set, the message is consumed without polling or
                        // re-posting, which ends the loop until the next 12288.
                        if (!eventDisconnecting) {
                            EventChunk chunk = cgiConnection.pollEvent();
                            // A failed poll ends the loop without reporting to the listener.
                            // connected is cleared only if the client also reports no link.
                            if (chunk.status == -1) {
                                log("Event receive data fail", 3);
                                if (connected && !cgiConnection.isConnected()) {
                                    onDisconnected();
                                }
                                break;
                            }
                            // The event string becomes a numeric code, such as 37137 for "11",
                            // which both the cases below and the listener use.
                            int eventId = toEventCode(chunk.eventCode);
                            log("Get Event Msg  : 0x" + Integer.toHexString(eventId), 2);
                            switch (eventId) {
                                case 37137:
                                    // LIVE_VIEW_INIT_DONE
                                    liveviewInitDone = true;
                                    break;
                                case 37138:
                                    // LIVE_VIEW_DEINIT_DONE
                                    liveviewInitDone = false;
                                    break;
                                case 37149:
                                    // PLAY_VIDEO_INIT_DONE
                                    playVideoInitDone = true;
                                    break;
                                case 37150:
                                    // PLAY_VIDEO_DEINIT_DONE
                                    playVideoInitDone = false;
                                    break;
                                case 37142:
                                    // DSC_SEND_FILE_START
                                    ServiceConfig config0 = new ServiceConfig();
                                    result.fileInfos = new ArrayList<>();
                                    config0.fileFullPath = chunk.items.get(0).fileFullPath;
                                    config0.fileType = chunk.items.get(0).fileType;
                                    config0.fileSize = chunk.items.get(0).fileSize;
                                    config0.fileIndex = chunk.items.get(0).fileIndex;
                                    config0.groupTotalFile = chunk.items.get(0).groupTotalFile;
                                    result.fileInfos.add(config0);
                                    break;
                                case 37123:
                                    // CAPTURE_DONE
                                    ServiceConfig config = new ServiceConfig();
                                    result.fileInfos = new ArrayList<>();
                                    config.fileFullPath = chunk.items.get(0).fileFullPath;
                                    config.fileType = chunk.items.get(0).fileType;
                                    config.fileIndex = chunk.items.get(0).fileIndex;
                                    config.groupTotalFile = chunk.items.get(0).groupTotalFile;
                                    result.fileInfos.add(config);
                                    break;
                                case 37151:
                                    // VIDEO_CUT_AND_MERGE_DONE
                                    ServiceConfig param = new ServiceConfig();
                                    result.fileInfos = new ArrayList<>();
                                    // This case alone tolerates an empty item list; it then still
                                    // sends one entry, with a null path.
                                    if (chunk.items.size() == 0) {
                                        param.fileFullPath = null;
                                    } else {
                                        param.fileFullPath = chunk.items.get(0).fileFullPath;
                                    }
                                    result.fileInfos.add(param);
                                    break;
                                case 37125:
                                    // PIV_DONE
                                    result.value = chunk.value;
                                    break;
                                case 37152:
                                    // CHANGE_MODE_DONE2
                                    result.value = chunk.value;
                                    result.secondaryValue = chunk.secondaryValue;
                                    result.extras = chunk.extras;
                                    log("[LIVEVIEW]Change mode done, check start liveview:" + result.value + " " + liveviewStarted, 4);
                                    // Entering "remote" mode starts the live view session only
                                    // once. liveviewStarted is never set back to false, so later
                                    // "remote" changes skip this. chunk.value must not be null.
                                    if (result.value.equals("remote")) {
                                        if (!liveviewStarted) {
                                            liveviewStarted = true;
                                            liveviewBuffer = new BufferPool(2, 600 * 1024);
                                            startSession();
                                        }
                                    }
                                    break;
                                case 37157:
                                    // SCAN_WIFI_AP_DONE
                                    result.value = chunk.value;
                                    // Copies the attributes into a new list, so the result does
                                    // not share the chunk's list object.
                                    result.attributes = new ArrayList<>(chunk.attributes);
                                    break;
                                case 37136:
                                    // RECORDING_STOP_START
                                    result.value = chunk.value;
                                    log("[CP] BLE EVENT REC STOP ", 4);
                                    break;
                                case 37158:
                                case 37170:
                                case 37171:
                                case 37177:
                                    // DSC_CAPTURE_DONE2, PIV_DONE2, RECORDING_DONE2, DSC_DELETE_FILE_DONE
                                    result.value = chunk.value;
                                    // Only PIV_DONE2 also carries chunk.secondaryValue.
                                    if (eventId == 37170) {
                                        result.secondaryValue = chunk.secondaryValue;
                                    }
                                    result.fileInfos = new ArrayList<>();
                                    // Adds every item the chunk carries, unlike the cases above
                                    // that use only the first.
                                    result.fileInfos.addAll(chunk.items);
                                    break;
                                case 37178:
                                    // DSC_RECORD_NEW_FILE
                                    result.fileInfos = new ArrayList<>();
                                    result.fileInfos.addAll(chunk.items);
                                    break;
                                case 37159:
                                    // DSC_STATUS
                                    result.value = chunk.value;
                                    break;
                                case 37161:
                                    // INFORM_HOST_CONNECTION_STATUS
                                    result.value = chunk.value;
                                    break;
                                case 37176:
                                    // WFD_CONNECTED_DONE
                                    result.value = chunk.value;
                                    result.secondaryValue = chunk.secondaryValue;
                                    break;
                                case 37174:
                                    // EXECUTE_SPECIFIC_LIVEVIEW_DONE
                                    result.value = chunk.value;
                                    result.secondaryValue = chunk.secondaryValue;
                                    break;
                                case 37173:
                                    // EXECUTE_WIFI_DIRECT_DONE
                                    result.value = chunk.value;
                                    break;
                                case 37189:
                                    // DSC_PIV_DONE3
                                    result.value = chunk.value;
                                    result.secondaryValue = chunk.secondaryValue;
                                    result.title = chunk.detail;
                                    break;
                                case 37190:
                                    result.value = chunk.value;
                                    result.secondaryValue = chunk.secondaryValue;
                                    break;
                            }
                            if (eventId == -1) {
                                if (eventId == 37273) {
                                    result.resultCode = -1;
                                    sendResult(msg.what, result);
                                    break;
                                }
                            }
                            // Every event reaches the listener with its event code and the raw
                            // chunk status in resultCode. This includes events with no case above and
                            // unknown ones mapped to 37274. Event codes start at 37120, so they
                            // never collide with the command ids used as result codes.
                            result.resultCode = chunk.status;
                            sendResult(eventId, result);
                            // Re-posting after each event keeps exactly one poll queued, so events
                            // are read and reported one at a time in arrival order.
                            sendEvent(12289, new Bundle());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
    }


    private void releaseEventThread() {
        eventStopped = true;
        eventHandler = null;
        eventThread.quit();
        while (eventThread.isAlive()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        eventThread = null;
    }


    // Initialize the ResultHandler
    private void initResultThread() {
        // The listener runs on this thread, so a slow listener delays only later results, not
        // commands or event polling.
        resultThread = new HandlerThread("CgiOnResultThread");
        resultThread.start();
        resultHandler = new Handler(resultThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (resultStopped) {
                    return;
                }
                Bundle bundle = msg.getData();
                ArrayList replyData = bundle.getParcelableArrayList("reply_data");
                // Unwraps the nesting built in sendResult: element 0 of the outer list, then
                // element 0 of the inner one.
                RequestContext result = (RequestContext) ((ArrayList) replyData.get(0)).get(0);
                if (resultListener != null) {
                    resultListener.onResult(msg.what, result);
                }
            }
        };
    }


    private void releaseResultThread() {
        // Same shutdown order as releaseCommandThread. destroy calls this last, so results posted
        // by the other threads before they stopped may still be delivered.
        resultStopped = true;
        resultHandler = null;
        resultThread.quit();
        while (resultThread.isAlive()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        resultThread = null;
    }

    /**
     * Maps the device's event string to the code passed to ResultListener. Each mapped value is
     * 0x9100 plus the string read as hexadecimal: "1F" gives 0x911F = 37151 and "99" gives 0x9199
     * = 37273. "4" keeps the starting 37124, "4C" gives 37196, "4D" gives 37197, and any other
     * string gives 37274. Matching is case-sensitive except for "4c", and str must not be null.
     */
    private int toEventCode(String str) {
        int ret = 37124;
        if (str.equals("0")) {
            log("CGI_NOTIFY_EVENT_DISCONNECTION", 3);
            ret = 37120;
        } else if (str.equals("1")) {
            log("CGI_NOTIFY_EVENT_POWER_OFF", 3);
            ret = 37121;
        } else if (str.equals("2")) {
            log("CGI_NOTIFY_EVENT_SNAP_KEY", 3);
            ret = 37122;
        } else if (str.equals("3")) {
            log("CGI_NOTIFY_EVENT_CAPTURE_DONE", 3);
            ret = 37123;
        } else if (str.equals("4")) {
            log("CGI_NOTIFY_EVENT_REC_DONE", 3);
        } else if (str.equals("5")) {
            log("CGI_NOTIFY_EVENT_PIV_DONE", 3);
            ret = 37125;
        } else if (str.equals("6")) {
            log("CGI_NOTIFY_EVENT_LOW_BATTERY", 3);
            ret = 37126;
        } else if (str.equals("7")) {
            log("CGI_NOTIFY_EVENT_MEMORY_FULL", 3);
            ret = 37127;
        } else if (str.equals("8")) {
            log("CGI_NOTIFY_EVENT_MODE_CHANGE", 3);
            ret = 37128;
        } else if (str.equals("9")) {
            log("CGI_NOTIFY_EVENT_CHARGE_STOP", 3);
            ret = 37129;
        } else if (str.equals("A")) {
            log("CGI_NOTIFY_EVENT_CHARGE_START", 3);
            ret = 37130;
        } else if (str.equals("B")) {
            log("CGI_NOTIFY_EVENT_RESET_DONE", 3);
            ret = 37131;
        } else if (str.equals("C")) {
            log("CGI_NOTIFY_EVENT_FORMAT_DONE", 3);
            ret = 37132;
        } else if (str.equals("D")) {
            log("CGI_NOTIFY_EVENT_RECORDING_START_OK", 3);
            ret = 37133;
        } else if (str.equals("E")) {
            log("CGI_NOTIFY_EVENT_RECORDING_START_FAIL", 3);
            ret = 37134;
        } else if (str.equals("F")) {
            log("CGI_NOTIFY_EVENT_DCF_FULL", 3);
            ret = 37135;
        } else if (str.equals("10")) {
            log("CGI_NOTIFY_EVENT_RECORDING_STOP_START", 3);
            ret = 37136;
        } else if (str.equals("11")) {
            log("CGI_NOTIFY_EVENT_LIVE_VIEW_INIT_DONE", 3);
            ret = 37137;
        } else if (str.equals("12")) {
            log("CGI_NOTIFY_EVENT_LIVE_VIEW_DEINIT_DONE", 3);
            ret = 37138;
        } else if (str.equals("13")) {
            log("CGI_NOTIFY_EVENT_CHANGE_MODE_DONE", 3);
            ret = 37139;
        } else if (str.equals("14")) {
            log("CGI_NOTIFY_EVENT_CAMERA_OVER_HEAT", 3);
            ret = 37140;
        } else if (str.equals("15")) {
            log("CGI_NOTIFY_EVENT_CANCEL_RECEIVE_DATA_FROM_APP", 3);
            ret = 37141;
        } else if (str.equals("16")) {
            log("CGI_NOTIFY_EVENT_DSC_SEND_FILE_START", 3);
            ret = 37142;
        } else if (str.equals("17")) {
            log("CGI_NOTIFY_EVENT_DSC_SEND_FILE_PAUSE", 3);
            ret = 37143;
        } else if (str.equals("18")) {
            log("CGI_NOTIFY_EVENT_DSC_SEND_FILE_RESUME", 3);
            ret = 37144;
        } else if (str.equals("19")) {
            log("CGI_NOTIFY_EVENT_DSC_SEND_FILE_CNACEL", 3);
            ret = 37145;
        } else if (str.equals("1A")) {
            log("CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_CLOSE", 3);
            ret = 37146;
        } else if (str.equals("1B")) {
            log("CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_OPEN", 3);
            ret = 37147;
        } else if (str.equals("1C")) {
            log("CGI_NOTIFY_EVENT_DSC_USB_PLUG_IN", 3);
            ret = 37148;
        } else if (str.equals("1D")) {
            log("CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE", 3);
            ret = 37149;
        } else if (str.equals("1E")) {
            log("CGI_NOTIFY_EVENT_PLAY_VIDEO_DEINIT_DONE", 3);
            ret = 37150;
        } else if (str.equals("1F")) {
            log("CGI_NOTIFY_EVENT_VIDEO_CUT_AND_MERGE_DONE", 3);
            ret = 37151;
        } else if (str.equals("20")) {
            log("CGI_NOTIFY_EVENT_CHANGE_MODE_DONE2", 3);
            ret = 37152;
        } else if (str.equals("21")) {
            log("CGI_NOTIFY_EVENT_CONNECT_WIFI_DONE", 3);
            ret = 37153;
        } else if (str.equals("22")) {
            log("CGI_NOTIFY_EVENT_SET_PHOTO_SIZE_DONE", 3);
            ret = 37154;
        } else if (str.equals("23")) {
            log("CGI_NOTIFY_EVENT_SET_VIDEO_SIZE_DONE", 3);
            ret = 37155;
        } else if (str.equals("24")) {
            log("CGI_NOTIFY_EVENT_SET_LIVEVIEW_RESOLUTION_DONE", 3);
            ret = 37156;
        } else if (str.equals("25")) {
            log("CGI_NOTIFY_EVENT_SCAN_WIFI_AP_DONE", 3);
            ret = 37157;
        } else if (str.equals("26")) {
            log("CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE2", 3);
            ret = 37158;
        } else if (str.equals("27")) {
            log("CGI_NOTIFY_EVENT_DSC_STATUS", 3);
            ret = 37159;
        } else if (str.equals("28")) {
            log("CGI_NOTIFY_EVENT_VIDEO_RECORDING_STATUS", 3);
            ret = 37160;
        } else if (str.equals("29")) {
            log("CGI_NOTIFY_EVENT_INFORM_HOST_CONNECTION_STATUS", 3);
            ret = 37161;
        } else if (str.equals("2A")) {
            log("CGI_NOTIFY_EVENT_AP_MODE_ENABLE_DONE", 3);
            ret = 37162;
        } else if (str.equals("2B")) {
            log("CGI_NOTIFY_EVENT_STATION_MODE_ENABLE_DONE", 3);
            ret = 37163;
        } else if (str.equals("2C")) {
            log("CGI_NOTIFY_EVENT_AP_MODE_DISABLE_DONE", 3);
            ret = 37164;
        } else if (str.equals("2D")) {
            log("CGI_NOTIFY_EVENT_STATION_MODE_DISABLE_DONE", 3);
            ret = 37165;
        } else if (str.equals("2E")) {
            log("CGI_NOTIFY_EVENT_REGIST_FAVORITE_AP_DONE", 3);
            ret = 37166;
        } else if (str.equals("2F")) {
            log("CGI_NOTIFY_EVENT_TIMELAPSE_START_DONE", 3);
            ret = 37167;
        } else if (str.equals("30")) {
            log("CGI_NOTIFY_EVENT_CAPTURE_START", 3);
            ret = 37168;
        } else if (str.equals("31")) {
            log("CGI_NOTIFY_EVENT_TIMELAPSE_STOP_DONE", 3);
            ret = 37169;
        } else if (str.equals("32")) {
            log("CGI_NOTIFY_EVENT_PIV_DONE2", 3);
            ret = 37170;
        } else if (str.equals("33")) {
            log("CGI_NOTIFY_EVENT_RECORDING_DONE2", 3);
            ret = 37171;
        } else if (str.equals("34")) {
            log("CGI_NOTIFY_EVENT_SET_LDC_DONE", 3);
            ret = 37172;
        } else if (str.equals("35")) {
            log("CGI_NOTIFY_EVENT_EXECUTE_WIFI_DIRECT_DONE", 3);
            ret = 37173;
        } else if (str.equals("36")) {
            log("CGI_NOTIFY_EVENT_EXECUTE_SPECIFIC_LIVEVIEW_DONE", 3);
            ret = 37174;
        } else if (str.equals("37")) {
            log("CGI_NOTIFY_EVENT_DSC_STATUS_VIDEO_RECORDING_WITH_LIVEVIEW", 3);
            ret = 37175;
        } else if (str.equals("38")) {
            log("CGI_NOTIFY_EVENT_WFD_CONNECTED_DONE", 3);
            ret = 37176;
        } else if (str.equals("39")) {
            log("CGI_NOTIFY_EVENT_DSC_DELETE_FILE_DONE", 3);
            ret = 37177;
        } else if (str.equals("3A")) {
            log("CGI_NOTIFY_EVENT_DSC_RECORD_NEW_FILE", 3);
            ret = 37178;
        } else if (str.equals("40")) {
            log("CGI_NOTIFY_EVENT_DSC_CANCEL_GETTING_OBJECT", 3);
            ret = 37184;
        } else if (str.equals("43")) {
            log("CGI_NOTIFY_EVENT_DSC_FILE_RECEVING_DONE", 3);
            ret = 37187;
        } else if (str.equals("44")) {
            log("CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE3", 3);
            ret = 37188;
        } else if (str.equals("45")) {
            log("CGI_NOTIFY_EVENT_DSC_PIV_DONE3", 3);
            ret = 37189;
        } else if (str.equals("46")) {
            log("CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3", 3);
            ret = 37190;
        } else if (str.equals("48")) {
            log("CGI_NOTIFY_EVENT_DSC_CONNECT_TOAP_FAIL", 3);
            ret = 37192;
        } else if (str.equals("49")) {
            log("CGI_NOTIFY_EVENT_DSC_FILE_RECEIVING_CANCEL", 3);
            ret = 37193;
        } else if (str.equals("4C") || str.equals("4c")) {
            log("Received" + str.toString() + "CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE", 3);
            ret = 37196;
        } else if (str.equals("4D")) {
            log("CGI_NOTIFY_EVENT_DSC_FIEL_RECEIVE_DONE", 3);
            ret = 37197;
        } else if (str.equals("99")) {
            ret = 37273;
        } else {
            // Matching is exact, so for example "1f" misses the "1F" branch and ends here with
            // 37274.
            log("CGI_NOTIFY_EVENT_UNKNOW! " + str, 0);
            ret = 37274;
        }
        return ret;

    }


    private void openFile(String path) {
        try {
            // available() on the freshly opened stream serves as the file size. If opening fails,
            // the error is only printed and fileSize keeps its previous value.
            fileStream = new FileInputStream(path);
            fileSize = fileStream.available();
            log("fileSize " + fileSize, 3);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private void closeFile() {
        // Returns quietly when no stream has ever been opened.
        if (fileStream == null) {
            return;
        }
        try {
            fileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // Initialize the connection mode
    private void applyConnectionMode(int mode) {
        // Any value other than 3 or 1 is stored as 0, so setConnectionMode(2) leaves
        // connectionMode at 0 for every instance.
        if (mode == 3) {
            connectionMode = 3;
        } else if (mode == 1) {
            connectionMode = 1;
        } else {
            connectionMode = 0;
        }
    }


    /**
     * The listener must be in place before connectDevice, since errorCallback forwards to it
     * without checking for null.
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Receives connection error codes.
     */
    public interface ErrorListener {

        /**
         * Receives only the error code; the port that errorCallback also gets is logged and not
         * passed on.
         */
        void onError(int code);
    }

    /**
     * Receives the result of each request or event.
     */
    public interface ResultListener {

        /**
         * code is the command id for command results, such as 3 for a config get, or the code from
         * toEventCode for device events, such as 37152 for a mode change.
         */
        void onResult(int code, RequestContext result);
    }
}
