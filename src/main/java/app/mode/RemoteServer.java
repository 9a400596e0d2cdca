/*
 * Bridges a UI layer to a camera reached over Wi-Fi CGI, BLE, BLE wake-up scanning, Wi-Fi Direct
 * and UPnP. It turns numbered requests into blocking controller calls and numbered replies.
 * Callers post UiMessages through send or sendDelayed. Two ids go to a separate interrupt thread;
 * all others go to one remote HandlerThread, which routes by the id's high byte to handleWifi,
 * handleBle, handleWakeup or handleWifiDirect. A handler issues a controller call, blocks on a
 * shared queue that the controller's result listener fills until a result with an expected id
 * arrives, then reports to the ReplyListener, while onCameraEvent turns listener results into
 * unsolicited event replies. start() must run before anything is sent, since it builds the shared
 * SendState, both queues and both threads.
 */
package app.mode;

import app.Logger;
import app.ble.cgi.BleLiteMain;
import app.ble.cgi.CgiMain;
import app.ble.cgi.ServiceConfig;
import app.ble.cgi.Frame;
import app.ble.cgi.RequestContext;
import app.ble.cgi.ResultRecord;
import app.ble.BLEDevice;
import app.ble.BleController;
import app.wifi.NetworkController;
import app.wifidirect.WifiDirectManager;
import app.upnp.UpnpManager;
import GeneralFunction.buffer.PooledBuffer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * One instance serves one ReplyListener and owns its threads and controllers. Every Wi-Fi, BLE,
 * wake-up and Wi-Fi Direct request runs serialized on the remote thread. A slow camera call or an
 * unanswered queue wait therefore delays every later request, except the two ids that
 * isDirectMessage sends to the interrupt thread.
 */
public class RemoteServer {

    /**
     * Receives every reply and event. reply() calls onMessage directly on whichever thread
     * produced the message: the remote thread, the interrupt thread, or the thread that calls a
     * controller or Wi-Fi Direct listener. An implementation that touches UI must move the work to
     * the right thread itself.
     */
    public interface ReplyListener {
        void onMessage(UiMessage reply);
    }

    /**
     * Used for the permission checks and passed to every controller and manager constructor. It is
     * set once in the constructor and not replaced afterwards.
     */
    private Context context = null;
    /**
     * The Wi-Fi CGI session. It is null until a 16896 connect creates it, and a disconnect or a
     * failed connect sets it back to null. wifiLinkState is 1 only while this field holds a
     * session whose connect returned resultCode 0, so the gate in handleWifi keeps the later cases
     * from running when the field is null.
     */
    private CgiMain camera = null;
    /**
     * The BLE session, created by each 17408 connect and set to null again by a failed connect or
     * a disconnect. bleLinkState is 1 only while it holds a connected session, and the gate at the
     * top of handleBle relies on that.
     */
    private BleLiteMain bleController = null;

    /**
     * Built anew by every 16640 or 16644 request. The other wake-up ids and the 16645 interrupt
     * use whichever instance was made last. The interrupt path checks it for null and then replies
     * -1.
     */
    private BleController bleWakeup = null;

    /**
     * Created by 16388 and used by the other Wi-Fi Direct ids. state.wifiDirectReady records
     * whether it is currently registered.
     */
    private WifiDirectManager wifiDirect = null;
    /**
     * Created by 16384. 16385 and 16386 call into it, so they need that request first.
     */
    private UpnpManager upnpManager = null;

    /**
     * The thread that runs all handle* methods. Its handler is the one dispatch posts to for every
     * id that isDirectMessage rejects.
     */
    private HandlerThread remoteThread = null;
    private Handler remoteHandler = null;

    /**
     * A second looper that only the two interrupt ids reach. It can answer while the remote thread
     * is blocked.
     */
    private HandlerThread interruptThread = null;
    private Handler interruptHandler = null;

    /**
     * Connection flags are kept here. state.wifiLinkState == 1 means the Wi-Fi CGI session is up,
     * bleLinkState == 1 means BLE is connected, and wifiDirectReady means Wi-Fi Direct is initialised.
     * sentCount counts messages queued to or running on the remote thread.
     */
    private SendState state = null;
    /**
     * Must be non-null, because reply() calls it without a check. It receives both request replies
     * and unsolicited events.
     */
    private ReplyListener listener = null;

    /**
     * Written only in the single-photo branch of onCameraEvent, where it takes the capture
     * result's secondaryValue.
     */
    private String fileIndex = null;
    /**
     * Holds a reply id for the last capture, PIV, recording or file-divided event: 17975, 17977,
     * 17976, 17987, or 17965 for a single-photo capture. onCameraEvent reads it when a media-info
     * state result arrives, to tag the file entries and pick the follow-up event. It starts at 0
     * and keeps its value until the next such event.
     */
    private int eventCode = 0;

    /**
     * Only stores the two arguments. No thread, queue or state exists until start() runs.
     */
    public RemoteServer(Context context, ReplyListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Adds the same fixed tag to every log line. The level number is handed to Logger unchanged.
     */
    private void log(String message, int level) {
        Logger.log("[ABC]", message, level);
    }

    /************************************************************/
    /*		Launch														*/
    /************************************************************/
    public void start() {
        // Quitting earlier threads lets start() be called more than once. HandlerThread.quit stops
        // the looper without handling messages still in its queue, so requests pending at a
        // restart never get a reply.
        if (remoteThread != null) {
            remoteThread.quit();
        }
        if (interruptThread != null) {
            interruptThread.quit();
        }
        // A fresh SendState sets both link flags to down, clears the Wi-Fi Direct flag and
        // replaces both reply queues, so results queued before a restart are dropped. The
        // controllers from the earlier run stay in their fields.
        state = new SendState();
        state.sentCount = 0;
        // Each queue holds at most 32 results. ArrayBlockingQueue.put blocks while a queue is
        // full, so a listener callback stalls until a wait on the remote thread takes an entry.
        state.sendQueue = new ArrayBlockingQueue<UiMessage>(32);
        state.receiveQueue = new ArrayBlockingQueue<UiMessage>(32);
        state.wifiLinkState = 0;
        state.bleLinkState = 0;
        state.wifiDirectReady = false;

        // The remote thread handles one message at a time. That is what lets each wait pair a
        // shared result id with the request that was just issued.
        remoteThread = new HandlerThread("RemoteControlServer");
        remoteThread.start();
        remoteHandler = newRemoteHandler(remoteThread);

        // A separate looper means the two interrupt ids are answered even while the remote thread
        // sits in a queue wait or a long controller call. A message on one thread never waits
        // behind messages on the other.
        interruptThread = new HandlerThread("RemoteInterruptServer");
        interruptThread.start();
        interruptHandler = newInterruptHandler(interruptThread);

        // The version text is a fixed string that is only logged.
        log("Library Version : 0.0D", 2);

        // Results are only logged here and no permission is requested. Missing permissions matter
        // later, when handleWakeup or the 16899 database case checks again and replies -99.
        checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /************************************************************/
    /*		Message Send											*/
    /************************************************************/
    public void send(UiMessage message) {
        // Same as sendDelayed with a delay of 0, so the request runs as soon as its target thread
        // reaches it.
        sendDelayed(message, 0);
    }

    public void sendDelayed(UiMessage message, long delayMillis) {
        // Converts the UiMessage into the Android Message that getMessage returns, then routes it
        // through dispatch.
        dispatch(message.getMessage(), delayMillis);
    }

    public void dispatch(Message message, long delayMills) {
        // Both handlers and state come from start(), so calling this before start() dereferences
        // null. The delay is passed straight to sendMessageDelayed on the chosen handler.
        if(isDirectMessage(message)) {
            // Interrupt messages go to their own thread, all others are queued on the remote thread
            interruptHandler.sendMessageDelayed(message, delayMills);
        }
        else {
            // sentCount goes up here and down when the remote handler finishes the message, so it
            // counts remote requests that are queued or running. Interrupt messages are never
            // counted. Example: two sends with one finished leave it at 1.
            state.sentCount++;
            remoteHandler.sendMessageDelayed(message, delayMills);
        }
    }

    /************************************************************/
    /*		Return Current State										*/
    /************************************************************/
    public boolean isWifiOn(){
        // True only between a 16896 connect that returned resultCode 0 and the next disconnect or
        // forced teardown. Those clear the flag on the remote thread.
        return state.wifiLinkState==1;
    }
    public boolean isBleOn(){
        // True only between a 17408 connect that returned resultCode 0 and the next BLE disconnect
        // or forced teardown.
        return state.bleLinkState==1;
    }
    public boolean isWifiDirectOn(){
        // Set by 16388 and cleared by 16392, so it reports whether the Wi-Fi Direct manager is
        // registered.
        return state.wifiDirectReady;
    }

    /************************************************************/
    /*		Wait for Wifi response queue  							*/
    /************************************************************/
    private UiMessage waitForWifiReply( ArrayList<Integer> msgIds){
        // Blocks the caller, normally the remote thread, with no timeout until the Wi-Fi listener
        // queues a result whose id is in msgIds. Any result taken with another id is thrown away,
        // so results left over from earlier requests are drained rather than returned. Example:
        // with msgIds holding only CGI_CMD_EXECUTE, a queued connect result is taken and
        // discarded, and the loop takes the next one.
        UiMessage msg = null;
        int i = 0;
        while(true){
            try {
                // sendQueue is filled only by wifiCallback, so this loop sees only CGI results
                // that isNotifiable let through.
                msg = state.sendQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int nReplyID = msg.getWhat();
            for (i=0;i<msgIds.size();i++){
                // Comparing an Integer from the list with an int unboxes it, so this is a numeric
                // comparison and not an identity check.
                if(msgIds.get(i)==nReplyID){
                    return msg;
                }
            }
        }
    }
    /************************************************************/
    /*		Wait for Ble response queue  							*/
    /************************************************************/
    private UiMessage waitForBleReply(ArrayList<Integer> msgIds ){
        // Same matching and discarding rule as waitForWifiReply, but it reads receiveQueue, which
        // only bleCallback fills. The ids come from each BLE case as plain numbers.
        UiMessage msg = null;
        int i = 0;
        while(true){
            try {
                msg = state.receiveQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int nReplyID = msg.getWhat();
            for (i=0;i<msgIds.size();i++){
                if(msgIds.get(i)==nReplyID){
                    return msg;
                }
            }
        }
    }

    /************************************************************/
    /*		Interruption Message Handler Creation					*/
    /************************************************************/
    private Handler newInterruptHandler(HandlerThread thread) {
        // Builds the handler for the interrupt thread. Each message is logged in hex and passed to
        // handleInterrupt; the return value is not used.
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                log("Remote Interrupt handleMessage: 0x" + Integer.toHexString(message.what),  3);
                handleInterrupt(message);
            }
        };
    }

    /************************************************************/
    /*		Interruption Message Handling						*/
    /************************************************************/
    private boolean handleInterrupt(Message message) {
        // retries starts at -1, so the reply carries -1 when the controller for that id has not
        // been created yet. The reply goes out under the request's own id.
        int retries = -1;
        boolean resultFlag = true;
        // Create the reply message
        UiMessage reply = new UiMessage(message.what);

        // Only the two ids that isDirectMessage routes here have cases. Any other id gets no reply
        // and the method returns false.
        switch (message.what) {
            case 16645:
            {
                if(bleWakeup != null){
                    // cancelConnect runs on this thread, so it does not wait behind whatever the
                    // remote thread is doing with the same bleWakeup.
                    retries = bleWakeup.cancelConnect();
                }
                break;
            }
            case 17414:
            {
                if(bleController != null){
                    // Answers from the current BLE controller without waiting for the remote
                    // thread, which may be blocked in waitForBleReply at that moment.
                    retries = bleController.getConnectionStatus();
                }
                break;
            }
            default:
            {
                resultFlag = false;
                break;
            }
        }
        // Both handled ids always reply, with the controller's value or -1. resultFlag is false
        // only for the default case.
        if(resultFlag){
            reply.put("result", retries);
            reply(reply);
        }
        return resultFlag;
    }

    /************************************************************/
    /*		Message Handler Creation								*/
    /************************************************************/
    private Handler newRemoteHandler(HandlerThread thread) {
        // Builds the remote thread's handler. Every message, recognized or not, ends by
        // decrementing sentCount after its handler returns.
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                log("Remote handleMessage: 0x" + Integer.toHexString(message.what),  3);

                // Routes by the high byte of the id. Example: 16896 is 0x4200, and 0x4200 & 0xFF00
                // = 0x4200, so it goes to handleWifi; 17408 is 0x4400, so it goes to handleBle.
                // Ids in the 0x4300 and 0x4500 groups share those two handlers.
                switch (message.what & 0xFF00) {
                    case 0x4000:
                    {
                        handleWifiDirect(message);
                        break;
                    }
                    case 0x4100:
                    {
                        handleWakeup(message);
                        break;
                    }
                    case 0x4200:
                    case 0x4300:
                    {
                        handleWifi(message);
                        break;
                    }
                    case 0x4400:
                    case 0x4500:
                    {
                        handleBle(message);
                        break;
                    }
                    default:
                        // An id outside these groups is logged, the thread sleeps one second, and
                        // the break leaves the loop after a single pass. Unknown ids get no reply
                        // and delay the next request by about a second.
                        while(true){
                            log("Remote not handle message!! ID:" + message.what, 0);
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                }

                // Runs after every handler return, including early returns from the link gates. It
                // is skipped only if a handler throws.
                state.sentCount--;
            }
        };
    }

    /************************************************************/
    /*		Handle Wifi Message										*/
    /************************************************************/
    private boolean handleWifi(Message message) {
        // Wi-Fi (CGI) requests. Each case issues one camera call and waits for its result id. The
        // common tail then copies resultCode into "result" and replies under the request id.
        boolean handled = true;
        // msg is read for the request's fields, and reply is the answer under the same id. The
        // common tail below sends reply unless a case returns early.
        UiMessage msg = new UiMessage(message);
        // bccErr is set by the connect and disconnect cases. It keeps the tail from treating their
        // -1 result as a broken link and queuing another disconnect.
        boolean bccErr = false;
        // Holds the result ids the current case accepts. Cases add to it without clearing, so a
        // second wait in the same case also accepts the ids of the first.
        ArrayList<Integer> msgIds = new ArrayList<>();
        // replyMessage keeps the queued result message, and replyContent keeps its RequestContext.
        // When a case leaves both null, the tail sends the reply without a result field and skips
        // the link check.
        UiMessage replyMessage = null;
        RequestContext replyContent = null;
        UiMessage reply = new UiMessage(message.what);

        // While the link is down, only connect, disconnect and the internal disconnect 16927 get
        // through. Every other id gets result -1 at once and no camera call is made, which is why
        // the cases below use camera without checking it for null.
        if(state.wifiLinkState != 1) {
            switch (message.what) {
                case 16896:
                case 16897:
                case 16927:
                    break;
                default: {
                    log("WiFi already close! no handle msgId:" + message.what, 1);
                    reply.put("result", -1);
                    reply(reply);
                    return false;
                }
            }
        }
        switch (message.what) {
            case 16896:	/* Connect with Wi-Fi */
            {
                // An existing session is shut down first. Its disconnect result is waited for only
                // when disconnect() returns 0, and the list is then cleared so the connect wait
                // below accepts only the connect id.
                if (camera != null) {
                    if (camera.disconnect() == 0) {
                        msgIds.add(CgiMain.CGI_CMD_DISCONNECT);
                        waitForWifiReply(msgIds);
                        msgIds.clear();
                    }
                    camera.destroy();
                    camera = null;
                    state.wifiLinkState = 0;
                }
                camera = new CgiMain(context);
                // The listener is attached before connect so the connect result passes through
                // wifiCallback into sendQueue, where the wait below can find it.
                camera.setResultListener(wifiCallback);
                camera.setSocketType(0);
                log("IP:"+msg.getString("IP"), 4);
                // The four port numbers are fixed in this call. Only the address and the timeout
                // come from the request.
                camera.connect(msg.getString("IP"),
                        52299,
                        63420,
                        59898,
                        63420,
                        msg.getInt("timeout"));
                msgIds.add(CgiMain.CGI_CMD_CONNECT);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // Only resultCode 0 marks the link up. On failure the new camera is disconnected
                // and destroyed. msgIds still holds the connect id when the disconnect id is
                // added, so that wait ends on either one.
                if (replyContent.resultCode == 0) {
                    state.wifiLinkState = 1;
                }else{
                    if(camera.disconnect()==0) {
                        msgIds.add(CgiMain.CGI_CMD_DISCONNECT);
                        waitForWifiReply(msgIds);
                    }
                    camera.destroy();
                    camera = null;
                }
                bccErr = true;
                break;
            }
            case 16897:	/* Disconnect with Wi-Fi */
            case 16927:
            {
                // 18179 goes out before the teardown and only if the link was up. The forced
                // disconnect in the tail clears the flag and sends its own 18179 before queuing
                // 16927, so that path never gets a second event.
                if (state.wifiLinkState == 1) {
                    reply(new UiMessage(18179));
                }
                if (camera != null) {
                    // replyContent is set only when the disconnect result arrives. If disconnect()
                    // fails, the reply carries -1. In every case with a camera, the session is
                    // destroyed and the flag cleared.
                    if (camera.disconnect() == 0) {
                        msgIds.add(CgiMain.CGI_CMD_DISCONNECT);
                        replyMessage = waitForWifiReply(msgIds);
                        replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                    } else {
                        reply.put("result", -1);
                    }
                    camera.destroy();
                    camera = null;
                    state.wifiLinkState = 0;
                } else {
                    reply.put("result", -1);
                }

                // 16927 is the internal disconnect that the tails queue. It returns before the
                // reply step, so it sends nothing under its own id.
                if (message.what == 16927)
                    return true;
                bccErr = true;
                break;
            }
            case 16898:
            {
                // All five strings go to the camera, but only the three name fields come back,
                // read from replyContent.version.
                String dscName    = msg.getString("DscName" );
                String dscVersion = msg.getString("DscVersion" );
                String dscGuid    = msg.getString("DscGuid" );

                String dscUuid    = msg.getString("DscUuid" );
                String dscPicocam = msg.getString("DscPicocam" );

                camera.sendDeviceInfo(dscName, dscVersion, dscGuid, dscUuid, dscPicocam );
                msgIds.add(CgiMain.CGI_CMD_GET_DEVICE_INFORMATION);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("DscName"   , replyContent.version.dscName);
                reply.put("DscVersion", replyContent.version.dscVersion);
                reply.put("DscGuid"   , replyContent.version.dscGuid);
                break;
            }
            case 16899:
            {
                // Checked on each request, not only in start(). Without the permission the reply
                // is -99 and nothing is sent to the camera.
                if(!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    log("WRITE_EXTERNAL_STORAGE permission denine! no handle msgId:" + message.what, 1);
                    reply.put("result", -99);
                    reply(reply);
                    return false;
                }

                String storagePath = msg.getString("DatabasePath");
                String storageName = msg.getString("DatabaseName");

                // Works in two phases. The first result is answered at once under this request id.
                // The handler then keeps waiting for the DONE result and answers a second time
                // under 16900 with the parsed record.
                camera.getDatabase(storagePath,storageName);
                msgIds.add(CgiMain.CGI_FILE_GET_DATABASE_START);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                if(replyContent.resultCode == 0){
                    if (replyContent != null) {
                        reply.put("result", replyContent.resultCode);
                    }
                    reply(reply);
                    // msgIds now holds both ids, but the first result has already been taken from
                    // the queue, so this wait normally ends on the DONE id.
                    msgIds.add(CgiMain.CGI_FILE_GET_DATABASE_DONE);
                    replyMessage = waitForWifiReply(msgIds);
                    replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                    ResultRecord tmpDatabase = new ResultRecord();
                    try {
                        // The file path is storagePath joined directly to storageName with no
                        // separator added. An IndexOutOfBoundsException is only logged, and
                        // tmpDatabase is still sent on.
                        camera.readDatabaseFile(tmpDatabase, storagePath + storageName);
                    } catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                        log("Database is null !!!", 0);
                    }
                    // reply is replaced here, so the tail attaches the DONE result's resultCode to
                    // the 16900 message and not to this request's id.
                    reply = new UiMessage(16900);
                    replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                    // bHaveFile is the negation of the DONE result's bHaveNoFile flag.
                    reply.put("bHaveFile", !replyMessage.getBoolean("bHaveNoFile"));
                    reply.put("ReplyDatabase", new UiMessage.FrameHolder(tmpDatabase));
                } else {
                    log("MSG_REMOTE_GET_DATABASE:"+replyContent.resultCode ,2);
                    // Setting resultCode to 0 changes the shared result object, so the 16900 reply
                    // and the common tail both see 0. A failed fetch therefore never triggers the
                    // -1 forced disconnect. The record sent is the one resetDatabaseHeader filled,
                    // with bHaveFile false.
                    replyContent.resultCode = 0;
                    reply.put("result", replyContent.resultCode);
                    reply(reply);
                    ResultRecord tmpDatabase = new ResultRecord();
                    camera.resetDatabaseHeader(tmpDatabase);
                    reply = new UiMessage(16900);
                    replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                    reply.put("bHaveFile", false);
                    reply.put("ReplyDatabase", new UiMessage.FrameHolder(tmpDatabase));
                }
                break;
            }
            case 16902:
            {
                // Waits for live view to stop before requesting the image, polling every 50 ms
                // with no upper limit. The counter only paces the warning: it fires when i reaches
                // 2001, about 2001 × 50 ms ≈ 100 s, and i then starts again at 0.
                int i = 0;
                while(true) {
                    if (!camera.isLiveviewActive()) break;
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i++;
                    if(i > 2000){
                        log("Try to download file before stream off, please check status.", 0);
                        i = 0;
                    }
                }
                String storagePath = msg.getString("StorageFilePath");
                String storageName = msg.getString("StorageFileName");
                String fileFullPath = msg.getString("FileFullPath");
                // The camera is given the local path, the local name and the camera-side full
                // path. The reply carries only the result code.
                camera.getImageFile(storagePath, storageName, fileFullPath);
                msgIds.add(CgiMain.CGI_FILE_GET_IMAGE_JPG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16903:
            {
                String targetPath = msg.getString("TargetFilePath");
                String targetName = msg.getString("TargetFileName");
                String storagePath = msg.getString("StorageFilePath");
                String storageName = msg.getString("StorageFileName");
                // The camera-side target is passed as one joined path, while the local destination
                // stays split into path and name.
                camera.getDescription(targetPath + targetName, storagePath, storageName);
                msgIds.add(CgiMain.CGI_FILE_GET_DESCRIPTION_START);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16928:
            {
                String value = msg.getString("value");
                camera.setDatetime(value);
                // Most commands from here on follow one shape: one camera call, then a wait on a
                // shared result id such as CGI_CMD_EXECUTE. The id names the kind of result, not
                // the request, so the pairing depends on the remote thread issuing one request at
                // a time.
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16929:
            {
                camera.formatSd();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16932:
            {
                // 16932 and 16933 differ only in the string passed to setRecording, as 16941 and
                // 16942 do for setTimeLapse.
                camera.setRecording("1");
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16933:
            {
                camera.setRecording("2");
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16936:
            case 16939:
            {
                // 16936 and 16939 make the same call with the same argument.
                camera.setCapture("0");
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16938:
            {
                camera.setRecCapture("0");
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16941:
            {
                camera.setTimeLapse("1");
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16942:
            {
                camera.setTimeLapse("2");
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16943:
            {
                camera.powerOff();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16944:
            {
                camera.initialize();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16945:
            {
                camera.notifyWifiDisconnection();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16946:
            {
                camera.releaseShutterKey();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16947:
            {
                String value = msg.getString("value");
                // 16947 and 16948 run the same setZoomCommand call, so the request's value alone
                // decides what the camera is told.
                camera.setZoomCommand(value);
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16948:
            {
                String value = msg.getString("value");
                camera.setZoomCommand(value);
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16949:
            {
                String value = msg.getString("value");
                camera.setUtcDatetime(value);
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16950:
            {
                String filePath = msg.getString("filePath");
                int startTime   = msg.getInt("startTime");
                int endTime     = msg.getInt("endTime");
                // startTime and endTime are read as ints and passed on together with the file
                // path.
                camera.startVideoPlayback(filePath, startTime, endTime);
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16951:
            {
                camera.pausePlayback();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16952:
            {
                camera.resumePlayback();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16953:
            {
                camera.stopPlayback();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16954:
            {
                camera.updateFirmware();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16955:
            {
                camera.syncGpsData();
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16956:
            {
                String filePath = msg.getString("filePath");
                // executeSegment is an untyped ArrayList taken from the request's holder and
                // handed to the camera unchanged.
                ArrayList executeSegment = (ArrayList) msg.getHolder("executeSegment").getValue();
                camera.cutAndMergeVideo(filePath, executeSegment);
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16957:
            {
                camera.setSpecificLiveview(msg.getString("StreamType"), msg.getString("State"));
                msgIds.add(CgiMain.CGI_CMD_EXECUTE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 16958:
            {
                // No wait follows resetCgi. With both locals null, the tail replies without a
                // result field and the broken-link check does not run.
                camera.resetCgi();
                replyContent = null;
                replyMessage = null;
                break;
            }
            case 16992:
            {
                camera.getBattery();
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // The value comes back as text in value and is not parsed.
                reply.put("value", replyContent.value);
                break;
            }
            case 16995:
            {
                camera.getVersion();
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // The version text is added only on resultCode 0. The tail adds the code itself
                // either way.
                if (replyContent.resultCode == 0) {
                    reply.put("value", replyContent.value);
                }
                break;
            }
            case 16996:
            {
                camera.getCurrentRecordingTime();
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                if (replyContent.resultCode == 0) {
                    // Parsed only when resultCode is 0. value must then hold numeric text, or
                    // parseInt throws.
                    reply.put("value", Integer.parseInt(replyContent.value));
                }
                break;
            }
            case 17025:
            case 17026:
            case 17027:
            case 17028:
            {
                String targetPath = msg.getString("TargetFilePath");
                String targetName = msg.getString("TargetFileName");
                String storagePath = msg.getString("StorageFilePath");
                String storageName = msg.getString("StorageFileName");
                // Uses the same unbounded live-view poll as 16902 before any of the four file
                // requests.
                int i = 0;
                while (true) {
                    if (!camera.isLiveviewActive()) break;
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i++;
                    if (i > 2000) {
                        log("Try to download file before stream off, please check status.", 0);
                        i = 0;
                    }
                }
                // Each of the four ids has its own start result id. The wait ends on that id only,
                // so this reply does not wait for the transfer to finish.
                switch (message.what) {
                    case 17025:
                        camera.getOriginalFile(targetPath+targetName,storagePath,storageName);
                        msgIds.add(CgiMain.CGI_FILE_GET_ORIGINAL_FILE_START);
                        break;
                    case 17026:
                        camera.getLargeFile(targetPath,targetName,storagePath,storageName);
                        msgIds.add(CgiMain.CGI_FILE_GET_LARGE_FILE_START);
                        break;
                    case 17027:
                        camera.getSmallFile(targetPath,targetName,storagePath,storageName);
                        msgIds.add(CgiMain.CGI_FILE_GET_SMALL_FILE_START);
                        break;
                    case 17028:
                        camera.getThumbnailFile(targetPath,targetName,storagePath,storageName);
                        msgIds.add(CgiMain.CGI_FILE_GET_THUMBNAIL_FILE_START);
                        break;
                    default:
                        msgIds.add(0);
                        break;
                }
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17029:
            {
                String targetFileFullPath = msg.getString("TargetFullPath");
                log("getStringData TargetFullPath "+targetFileFullPath, 4);
                if(camera==null){
                    log("objCgiMain is null", 4);
                }
                // The request's full camera-side path is passed unchanged. The reply carries only
                // the result code.
                camera.deleteObject(targetFileFullPath);
                msgIds.add(CgiMain.CGI_CMD_DESTROYOBJECT);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17030:
            {
                // Waits on CGI_CMD_GET_OBJECT_CANCEL. onCameraEvent separately turns
                // CGI_FILE_GET_OBJECT_CANCEL results into 18186 events, and isNotifiable keeps
                // that one out of the queue.
                camera.cancelObjectTransfer();
                msgIds.add(CgiMain.CGI_CMD_GET_OBJECT_CANCEL);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17032:
            {
                String firmwareUpdateFileStoragePath = msg.getString("filePath");
                String firmwareUpdateFileName = msg.getString("fileName");
                int firmwareUpdateChunkSize = msg.getInt("ChunkSize");
                // The reply here carries only the command result. onCameraEvent turns
                // CGI_FILE_SEND_FWUPDATE_DATA_CHUNK results into 18182 events with fileSize and
                // CurrentFilePartialOffset.
                camera.sendFirmwareUpdate(firmwareUpdateFileStoragePath, firmwareUpdateFileName, firmwareUpdateChunkSize);
                msgIds.add(CgiMain.CGI_CMD_FW_UPDATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17036:
            {
                String descriptionFullPath = msg.getString("TargetFileFullPath");
                String descriptionStoragePath = msg.getString("FilePath");
                String descriptionFileName = msg.getString("FileName");
                int descriptionChunkSize = msg.getInt("ChunkSize");
                // The camera-side full path, the local path and name, and the chunk size all come
                // from the request. Completion is reported by onCameraEvent as 18183.
                camera.sendDescriptionFile(descriptionFullPath, descriptionStoragePath, descriptionFileName, descriptionChunkSize);
                msgIds.add(CgiMain.CGI_CMD_SEND_DATA_DESCRIPTION);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17152:
            {
                camera.getTotalNumber();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                try {
                    // A value that is not numeric text is logged, and the reply goes out with only
                    // the result code.
                    reply.put("value", Integer.parseInt(replyContent.value));
                } catch (NumberFormatException e) {
                    log("NumberFormatException", 1);
                }
                break;
            }
            case 17153:
            {
                camera.getRemainNumber();
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // Both strings must be non-null to be parsed. Otherwise they are logged and the
                // reply carries only the result.
                if(replyContent.value!=null && replyContent.secondaryValue!=null) {
                    reply.put("value1", Integer.parseInt(replyContent.value));
                    reply.put("value2", Integer.parseInt(replyContent.secondaryValue));
                }else{
                    log("MSG_REMOTE_GET_CAPTURE_REMAIN_NUM value1:"+replyContent.value+" value2"+replyContent.secondaryValue, 0);
                }
                break;
            }
            case 17154:
            {
                camera.getRemainTime();
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // Both strings must hold numeric text. Otherwise it is logged, and the reply
                // carries only the result.
                try {
                    int value1 = Integer.parseInt(replyContent.value);
                    int value2 = Integer.parseInt(replyContent.secondaryValue);
                    reply.put("value1", value1);
                    reply.put("value2", value2);
                } catch (NumberFormatException e) {
                    log("NumberFormatException", 1);
                }
                break;
            }
            case 17156:
            {
                String Mode = msg.getString("Mode");
                String Liveview_Enable = msg.getString("Liveview_Enable");
                String photo_type = msg.getString("photo_type");
                String video_type = msg.getString("video_type");
                // All four strings go to the camera as given. The mode change completing is
                // reported separately through onCameraEvent as 17951.
                camera.switchMode(Mode, Liveview_Enable, photo_type, video_type);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17157:
            {
                camera.getEvb();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // Config getters from here on copy value into the reply as text. The matching
                // setters reply with the result code only.
                reply.put("value", replyContent.value);
                break;
            }
            case 17158:
            {
                String value = msg.getString("value");
                camera.setEvb(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17159:
            {
                camera.getPhotoResolution();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17161:
            {
                String value = msg.getString("value");
                camera.setPhotoResolution(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17162:
            {
                camera.getVideoSetting();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17164:
            {
                String value = msg.getString("value");
                camera.setVideoSetting(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17165:
            {
                camera.getBurstShot();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17166:
            {
                String value = msg.getString("value");
                camera.setBurstShot(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17167:
            {
                camera.getIntervalRecTime();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17168:
            {
                String value = msg.getString("value");
                camera.setIntervalRecTime(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17169:
            {
                camera.getLoopRecordingTime();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17170:
            {
                String value = msg.getString("value");
                camera.setLoopRecordingTime(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17171:
            {
                camera.getCyclic();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17172:
            {
                String value = msg.getString("value");
                camera.setCyclic(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17173:
            {
                camera.getSound();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17174:
            {
                String value = msg.getString("value");
                camera.setSound(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17175:
            {
                camera.getEis();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17176:
            {
                String value = msg.getString("value");
                camera.setEis(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17177:
            {
                camera.getTriggerAutoMode();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17178:
            {
                String value = msg.getString("value");
                camera.setTriggerAutoMode(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17179:
            {
                camera.getOledStandbyType();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17180:
            {
                String value = msg.getString("value");
                camera.setOledStandbyType(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17181:
            {
                camera.getDateStamp();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17182:
            {
                String value = msg.getString("value");
                camera.setDateStamp(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }

            case 17183:
            {
                camera.getVideoDateStamp();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17184:
            {
                String value = msg.getString("value");
                camera.setVideoDateStamp(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17185:
            {
                camera.getAutoPowerOff();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17186:
            {
                String value = msg.getString("value");
                camera.setAutoPowerOff(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17187:
            {
                camera.getLdc();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17188:
            {
                String value = msg.getString("value");
                camera.setLdc(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17189:
            {
                camera.getZoom();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17190:
            {
                String value = msg.getString("value");
                camera.setZoom(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17191:
            {
                camera.getApModeSsid();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17192:
            {
                // Setters in this group take the request's value field and wait on
                // CGI_CMD_SET_CONFIG.
                camera.setApModeSsid(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17193:
            {
                camera.getApModeEncryptKey();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17194:
            {
                camera.setApModeEncryptKey(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17197:
            {
                camera.getLiveRes();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17198:
            {
                camera.setLiveRes(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17227:
            {
                String value = msg.getString("value");
                camera.setAppConfirm(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17229:
            {
                camera.getAllSettings();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG_ALL);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // Every extras key is copied into the reply as a string, so which keys the reply
                // has depends on what the camera returned.
                for (String key : replyContent.extras.keySet())
                    reply.put(key, replyContent.extras.getString(key));
                break;
            }
            case 17230:
            {
                camera.setAutoBackup(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17232:
            {
                camera.setDscCustomizeName(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17234:
            {
                camera.setCameraProfile(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17236:
            {
                camera.setDecryptedToken(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // This setter waits on id 4 like the others but also returns the reply's
                // value.
                reply.put("value", replyContent.value);
                break;
            }
            case 17237:
            {
                camera.getEncryptedToken();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17238:
            {
                camera.setVideoCategory(msg.getString("filename"), msg.getString("category"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17239:
            {
                // Waits on CGI_CMD_GET_CONFIG and returns value, as the getters do, though it
                // passes a file name.
                camera.setVideoCategoryValue(msg.getString("filename"));
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17240:
            {
                camera.setVdoStitch(msg.getString("value"));
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17241:
            {
                camera.getVdoStitch();
                msgIds.add(CgiMain.CGI_CMD_GET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17248:
            {
                // The GET_STATE result this produces also passes through onCameraEvent. When its
                // requestType is s_media_info, that method tags each fileInfos entry with
                // eventCode and may send a follow-up event.
                String FileName  = msg.getString("FileIndex");
                log("MSG_REMOTE_STATE_MEDIA_INFO FileIndex:"+FileName, 2);
                if(camera==null){
                    log("objCgiMain is null", 4);
                }
                camera.sendMediaInfo(FileName);
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // The file entry list (fileInfos) is forwarded as is in a FrameHolder.
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(replyContent.fileInfos));
                break;
            }
            case 17249:	/* The status of remote camera */
            {
                log("MSG_REMOTE_STATE_STATUS_OF_DSC", 2);
                if(camera==null){
                    log("objCgiMain is null", 4);
                }
                // The status text goes back under dsc_status. The result is put here, and the tail
                // puts the same value under the same key again.
                camera.getCameraStatus();
                msgIds.add(CgiMain.CGI_CMD_GET_STATE);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("dsc_status", replyContent.value);
                reply.put("result", replyContent.resultCode);
                break;
            }
            case 17250:
            {
                String value = msg.getString("value");
                camera.setWdr(value);
                msgIds.add(CgiMain.CGI_CMD_SET_CONFIG);
                replyMessage = waitForWifiReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            default:
            {
                // Unknown ids in the 0x4200 and 0x4300 groups are ignored and get no reply.
                handled = false;
                replyContent = null;
                replyMessage = null;
                break;
            }
        }

        if(handled){
            // The reply always goes out before the link check, so the caller sees the failing
            // result before the 18179 event.
            if(replyContent!=null)
                reply.put("result", replyContent.resultCode);
            reply(reply);
            // A result of -1 means the connection broke, so force a disconnect
            if(!bccErr && replyMessage!=null && replyMessage.getHolder("result")!=null &&
                    ((RequestContext)replyMessage.getHolder("result").getValue()).resultCode == -1 && isWifiOn()){
                // Example: a getter returns -1 while the link is up. The reply carries -1, the
                // flag drops to 0 and 18179 is sent, and 16927 is queued behind anything already
                // waiting. Requests queued earlier meet the gate and get -1. When 16927 runs, it
                // tears down the camera and sends no second 18179.
                log("WiFi error, disconnect.", 1);
                send(new UiMessage(16927));
                state.wifiLinkState = 0;
                reply(new UiMessage(18179));
            }
        }

        return handled;
    }
    /************************************************************/
    /*		Call back for Wi-Fi										*/
    /************************************************************/
    private CgiMain.ResultListener wifiCallback = new CgiMain.ResultListener() {
        @Override
        public void onResult(int what, RequestContext result) {
            // Runs on whichever thread CgiMain calls back on. Results that pass isNotifiable go to
            // sendQueue for the remote thread's waits. Every result, queued or not, then goes to
            // onCameraEvent, so one result can both end a wait and raise an event.
            if(isNotifiable(what)){
                UiMessage uiMessage = new UiMessage(what);
                uiMessage.put("result", new UiMessage.FrameHolder(result));
                try {
                    // put blocks while the queue already holds 32 entries, holding up this
                    // callback until the remote thread takes one.
                    state.sendQueue.put(uiMessage);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onCameraEvent(what, result);
        }
    };
    /************************************************************/
    /*		Call back for BLE										*/
    /************************************************************/
    private BleLiteMain.ResultListener bleCallback = new BleLiteMain.ResultListener() {
        @Override
        public void onResult(int what, RequestContext result) {
            // The BLE results go through the same isNotifiable filter and the same onCameraEvent
            // mapping as the Wi-Fi ones, but they are queued in receiveQueue, which
            // waitForBleReply reads.
            if(isNotifiable(what)){
                UiMessage uiMessage = new UiMessage(what);
                uiMessage.put("result", new UiMessage.FrameHolder(result));
                try {
                    state.receiveQueue.put(uiMessage);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onCameraEvent(what, result);
        }
    };
    /************************************************************/
    /*		Wi-Fi direct Scan Callback									*/
    /************************************************************/
    private WifiDirectManager.PeerListener wifiDirectScanCallback = new WifiDirectManager.PeerListener() {
        @Override
        public void onPeersChanged(List<WifiP2pDevice> peer) {
            // Every peer-list change becomes an 18187 reply while the listener is attached. 16390
            // attaches it and 16391 removes it.
            UiMessage uiMessage = new UiMessage(18187);
            uiMessage.put("deviceList", new UiMessage.FrameHolder(peer));
            reply(uiMessage);
        }
    };
    /************************************************************/
    /*		Wi-Fi direct Connection Callback						*/
    /************************************************************/
    private WifiDirectManager.ConnectionListener wifiDirectCallback = new WifiDirectManager.ConnectionListener() {
        @Override
        public void onConnected() {
            // Connection outcomes arrive here as 18189 with result 0, or with -1 from
            // onDisconnected. They are separate from the reply to the 16389 request.
            log("[WFD] onGroupStarted  Send MSG_REMOTE_WIFI_DIRECT_CONNECT_DONE result OK: ", 1);
            UiMessage msg = new UiMessage(18189);
            msg.put("result", 0);
            reply(msg);
        }

        @Override
        public void onDisconnected() {
            log("[WFD] Warning Failed to connect WFD -> group remove", 1);
            UiMessage msg = new UiMessage(18189);
            msg.put("result", -1);
            reply(msg);
        }
    };

    /************************************************************/
    /*		Receiver Callback for Wakeup							*/
    /************************************************************/
    private BleController.OnScanResultListener wakeupCallback = new BleController.OnScanResultListener() {
        @Override
        public void onScanResult(BLEDevice device) {
            // Each scan result becomes its own 18181 reply carrying the device object.
            log("remote callback get device "+ device.name, 4);
            UiMessage msg = new UiMessage(18181);
            msg.put("deviceInfo", new UiMessage.FrameHolder(device));
            reply(msg);
        }
    };
    /************************************************************/
    /*		Error Callback for BLE									*/
    /************************************************************/
    private BleLiteMain.ErrorListener bleErrorCallback = new BleLiteMain.ErrorListener(){
        @Override
        public void onError(int errorCode) {
            // Error code 1 queues a 17409 BLE disconnect on the remote thread, counted in
            // sentCount. It runs after the request in progress, the gate lets it through even if
            // the link is already down, and the caller then gets a 17409 reply. Other codes are
            // only logged.
            log("ErrorCode: " + errorCode, 4);
            switch(errorCode){
                case 1:
                {
                    send(new UiMessage(17409));
                    break;
                }
                default:
                    break;
            }
        }
    };
    /************************************************************/
    /*		Handle Wakeup Event										*/
    /************************************************************/
    private boolean handleWakeup(Message message) {
        // Every wake-up request first needs both location permissions. Missing either one gives
        // result -99 under the request id and no controller call.
        boolean handled = true;
        UiMessage msg = new UiMessage(message);
        UiMessage reply = new UiMessage(message.what);

        if (!checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || !checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission denine! no handle msgId:" + message.what, 1);
            reply.put("result", -99);
            reply(reply);
            return false;
        }

        switch (message.what) {
            case 16640:	/* Device Scanning*/
            case 16644:
            {
                // Each scan request builds a new BleController and replaces the earlier reference.
                // The reply carries start()'s return value.
                bleWakeup = new BleController(context);
                int ret = bleWakeup.start();
                bleWakeup.setScanResultListener(wakeupCallback);
                reply.put("result", ret);
                break;
            }
            case 16641:
            {
                // 16641 and 16642 need a controller from an earlier scan request. They pass true
                // and false to setNotify and return its result.
                reply.put("result", bleWakeup.setNotify(true));
                break;
            }
            case 16642:
            {
                reply.put("result", bleWakeup.setNotify(false));
                break;
            }
            case 16643:
            {
                // A timeout of 0 falls back to 35000, so timeout 0 becomes wakeUp(mac, 35000). The
                // wake-up result is only logged, the controller is then disconnected, and the
                // reply always carries 0.
                int nTimeOut = msg.getInt("timeout");
                if(nTimeOut == 0)
                    nTimeOut = 35000;
                log("Do MSG_REMOTE_BLE_DEVICE_WAKE_UP timeout set as "+nTimeOut, 1);
                int result = bleWakeup.wakeUp(msg.getString("mac"), nTimeOut);
                log("BLE WAKE_UP connect result:"+result, 2);
                bleWakeup.disconnect();
                reply.put("result", 0);
                break;
            }
            case 16646:
            {
                log("[BLE Wakeup Test] start scan with name", 0);
                String szDeviceName = msg.getString("szDeviceName");
                // Passes the requested device name to setNotifyUuid and replies with its return
                // value.
                int ret = bleWakeup.setNotifyUuid(true, szDeviceName);
                reply.put("result", ret);
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        // Unknown ids in the 0x4100 group get no reply.
        if(handled)
            reply(reply);

        return handled;
    }
    /************************************************************/
    /*		Handle BLE Message										*/
    /************************************************************/
    private boolean handleBle(Message message) {
        // BLE requests over BleLiteMain. The pattern matches handleWifi, but waits read
        // receiveQueue and BLE-up means bleLinkState == 1.
        UiMessage msg = new UiMessage(message);
        // bccErr has the same role as in handleWifi: connect and disconnect set it so their -1
        // does not start the broken-link teardown.
        boolean bccErr = false;
        ArrayList<Integer> msgIds = new ArrayList<>();
        UiMessage replyMessage = null;
        RequestContext replyContent = null;
        UiMessage reply = new UiMessage(message.what);

        // While BLE is down, only 17408, 17409 and the internal 17439 get through. Other ids get
        // -1 and make no controller call.
        if(state.bleLinkState != 1) {
            switch (message.what) {
                case 17408:
                case 17409:
                case 17439:
                    break;
                default: {
                    log("Ble already close! no handle msgId:" + Integer.toHexString(message.what), 1);
                    reply.put("result", -1);
                    reply(reply);
                    return false;
                }
            }
        }
        boolean handled = true;
        switch ( message.what ) {
            case 17408: /* Connect with BLE */
            {
                // Each connect builds a new BleLiteMain and attaches both listeners before
                // connectDevice, so its result reaches receiveQueue. The connection mode is fixed
                // at 1.
                bleController = new BleLiteMain(context);
                bleController.setErrorListener(bleErrorCallback);
                bleController.setResultListener(bleCallback);
                bleController.setConnectionMode(1);
                bleController.connectDevice(msg.getString("mac"), msg.getInt("timeout"));
                // The connect result is expected under id 257 and a disconnect result under 258.
                // On failure msgIds holds both ids during the disconnect wait.
                msgIds.add(257);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                if(replyContent.resultCode == 0){
                    state.bleLinkState = 1;
                } else{
                    if(bleController.disconnect()==0) {
                        msgIds.add(258);
                        waitForBleReply(msgIds);
                    }
                    bleController.destroy();
                    bleController = null;
                }
                // Pauses one second after success or failure, before the reply is sent. Every
                // queued remote request waits too.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                bccErr = true;
                break;
            }
            case 17409:	/* Disconnect with BLE */
            case 17439:
            {
                // Sends 18180 only if the link was up. The forced teardown in the tail sends 18180
                // and clears the flag before queuing 17439, so that path never sends a second one.
                if(state.bleLinkState == 1) {
                    reply(new UiMessage(18180));
                }
                if (bleController != null) {
                    if (bleController.disconnect() == 0) {
                        msgIds.add(258);
                        replyMessage = waitForBleReply(msgIds);
                        replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                    } else {
                        reply.put("result", -1);
                    }
                    bleController.destroy();
                    bleController = null;
                    state.bleLinkState = 0;
                }else{
                    reply.put("result", -1);
                }
                // 17439 is the internal disconnect. It returns before the reply step.
                if(message.what == 17439)
                    return true;
                bccErr = true;
                break;
            }
            case 17410:
            {
                int    osVersion  = msg.getInt   ("osversion"   );
                String appVersion = msg.getString("appversion" );
                String dscGuid    = msg.getString("guid"   );
                String dscUuid    = msg.getString("udid"   );
                String dscPicocam = msg.getString("picocam" );
                // osversion is read as an int and sent as decimal text; for example, 30 becomes
                // "30".
                bleController.setDeviceInfo("" + osVersion, appVersion, dscGuid, dscUuid, dscPicocam );
                msgIds.add(13);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // The name fields are copied only when resultCode is 0.
                if(replyContent.resultCode == 0) {
                    reply.put("DscName", replyContent.version.dscName);
                    reply.put("DscVersion", replyContent.version.dscVersion);
                    reply.put("DscGuid", replyContent.version.dscGuid);
                }
                break;
            }
            case 17411:
            {
                // Waits on id 22. The reply carries only the result code.
                bleController.pingPong();
                msgIds.add(22);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17412:
            {
                bleController.getWifiInfo();
                msgIds.add(21);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // The SSID comes back in value and the IP address in secondaryValue.
                reply.put("w_ssid", replyContent.value);
                reply.put("w_ip_address", replyContent.secondaryValue);
                break;
            }
            case 17413:
            {
                String mac = msg.getString("MacAddress");
                String ip  = msg.getString("Ip");
                bleController.connectWifiDirect(mac, ip);
                msgIds.add(13);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // MacAddress is added only when the result has a version object.
                if(replyContent.version!=null)
                    reply.put("MacAddress", replyContent.version.macAddress);
                break;
            }
            case 17440:
            {
                bleController.startAutoRecording();
                // The commands in this group all share result id 9, so, as over Wi-Fi, the pairing
                // relies on one request at a time.
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17441:
            {
                bleController.scanWifiAp();
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17442:
            {
                bleController.formatSd();
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17443:
            {
                bleController.initializeDevice();
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17444:
            {
                bleController.enableWifi(msg.getString("value"), msg.getString("ap_selection"));
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // When this request sent wifi_off while a CGI session is up, the session is closed
                // the same way 16897 closes it. The disconnect result then replaces replyMessage
                // and replyContent, so the tail reports the disconnect's code, and a -1 there
                // starts the BLE tail's teardown.
                if(isWifiOn() &&
                        msg.getString("value").equals("wifi_off")){
                    log("Close WiFi CGI when close DSC AP.", 3);
                    // Mock Wifi disconnect command
                    if (state.wifiLinkState == 1) {
                        reply(new UiMessage(18179));
                    }
                    if (camera != null) {
                        if(camera.disconnect() == 0) {
                            // msgIds still holds 9 at this point, so this wait on the Wi-Fi queue
                            // ends on either id.
                            msgIds.add(2);
                            replyMessage = waitForWifiReply(msgIds);
                            replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                        }
                        camera.destroy();
                        camera = null;
                        state.wifiLinkState = 0;
                    }
                }
                break;
            }
            case 17445:
            {
                String value = msg.getString("value");
                bleController.setDatetime(value);
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17446:
            {
                bleController.setRec("2");
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17447:
            {
                bleController.setTimeLapse("2");
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17448:
            {
                String str = msg.getString("value");
                bleController.setWifiDirect(str);
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17449:
            {
                // The four strings go to the camera unchanged. The reply carries only the result
                // code.
                String SSID        = msg.getString("SSID");
                String pw          = msg.getString("password");
                String encry_type  = msg.getString("encryption_type");
                String mac_address = msg.getString("mac_address");
                bleController.connectWifiAp(SSID, pw, encry_type, mac_address);
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17450:
            {
                String SSID   = msg.getString("SSID");
                String pw     = msg.getString("password");
                String encry  = msg.getString("encryption_type");
                bleController.connectApPreparation(SSID, pw, encry);
                msgIds.add(9);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17504:
            {
                bleController.getBattery();
                // The status getters in this group wait on id 6.
                msgIds.add(6);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17505:
            {
                bleController.getUserInfo();
                msgIds.add(6);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // Copies every extras key as a string, as 17229 does over Wi-Fi.
                for (String key : replyContent.extras.keySet())
                    reply.put(key, replyContent.extras.getString(key));
                break;
            }
            case 17506:
            {
                bleController.getVersion();
                msgIds.add(6);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17507:
            {
                log("MSG_REMOTE_GET_CAMERA_STATUS", 0);
                bleController.getCameraStatus();
                msgIds.add(6);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                log("MSG_REMOTE_GET_CAMERA_STATUS DONE", 0);
                reply.put("dsc_status", replyContent.value);
                break;
            }
            case 17664:
            {
                String value = msg.getString("value");
                bleController.setAutoBackup(value);
                // In this group, setters wait on id 4 and getters on id 3. getAllSettings waits on
                // 20 instead.
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17665:
            {
                bleController.getAutoBackup();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17666:
            {
                bleController.getFavoriteApList();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                // The attributes object from the result is forwarded inside a holder under
                // WifiApList.
                reply.put("WifiApList", new UiMessage.FrameHolder(replyContent.attributes));
                break;
            }
            case 17667:
            {
                String SSID        = msg.getString("SSID");
                String Password    = msg.getString("Password");
                String encry_type  = msg.getString("encryption_type");
                String mac_address = msg.getString("mac_address");
                bleController.registerFavoriteWifiAp(SSID, Password, encry_type, mac_address);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17668:
            {
                String SSID        = msg.getString("SSID");
                String Password    = msg.getString("Password");
                String encry_type  = msg.getString("encryption_type");
                String mac_address = msg.getString("mac_address");
                bleController.removeFavoriteWifiAp(SSID, Password, encry_type, mac_address);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17669:
            {
                bleController.getApModeSsid();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17670:
            {
                String value = msg.getString("value");
                bleController.setApModeSsid(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17671:
            {
                bleController.getApModeEncryptKey();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17672:
            {
                String value = msg.getString("value");
                bleController.setApModeEncryptKey(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17673:
            {
                bleController.getAllSettings();
                msgIds.add(20);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                for (String key : replyContent.extras.keySet())
                    reply.put(key, replyContent.extras.getString(key));
                break;
            }
            case 17674:
            {
                bleController.getBurstShot();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17675:
            {
                String value = msg.getString("value");
                bleController.setBurstShot(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17676:
            {
                bleController.getIntervalRecTime();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17677:
            {
                String value = msg.getString("value");
                bleController.setIntervalRecTime(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17678:
            {
                bleController.getPhotoResolution();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17680:
            {
                String value = msg.getString("value");
                bleController.setPhotoResolution(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17681:
            {
                bleController.getVideoResolution();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17683:
            {
                String value = msg.getString("value");
                bleController.setVideoSetting(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17684:
            {
                bleController.getLiveRes();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17685:
            {
                bleController.setLiveRes(msg.getString("value"));
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17686:
            {
                bleController.getEis();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17687:
            {
                String value = msg.getString("value");
                bleController.setEis(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17688:
            {
                bleController.getLdc();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17689:
            {
                String value = msg.getString("value");
                bleController.setLdc(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17690:
            {
                bleController.getZoom();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17691:
            {
                String value = msg.getString("value");
                bleController.setZoom(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17692:
            {
                bleController.getDateStamp();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17693:
            {
                String value = msg.getString("value");
                bleController.setDateStamp(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17694:
            {
                bleController.getVdoDateStamp();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17695:
            {
                String value = msg.getString("value");
                bleController.setVdoDateStamp(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17696:
            {
                bleController.getSound();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17697:
            {
                String value = msg.getString("value");
                bleController.setSound(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17698:
            {
                bleController.setDscCustomizeName(msg.getString("value"));
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17701:
            {
                String Mode            = msg.getString("Mode");
                String Liveview_Enable = msg.getString("Liveview_Enable");
                String photo_type      = msg.getString("photo_type");
                String video_type      = msg.getString("video_type");
                // The same four strings as the Wi-Fi 17156 case, sent over BLE.
                bleController.setModeSwitch(Mode, Liveview_Enable, photo_type, video_type);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17702:
            {
                bleController.getCyclic();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17703:
            {
                String value = msg.getString("value");
                bleController.setCyclic(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17704:
            {
                bleController.getBdAddress();
                msgIds.add(3);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                reply.put("value", replyContent.value);
                break;
            }
            case 17705:
            {
                bleController.setCameraProfile(msg.getString("value"));
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            case 17707:
            {
                String value = msg.getString("value");
                bleController.setWdr(value);
                msgIds.add(4);
                replyMessage = waitForBleReply(msgIds);
                replyContent = (RequestContext) replyMessage.getHolder("result").getValue();
                break;
            }
            default:
            {
                // Unknown ids in the 0x4400 and 0x4500 groups get no reply.
                handled = false;
                replyContent = null;
                replyMessage = null;
                break;
            }
        }

        if(handled) {
            if(replyContent!=null)
                reply.put("result", replyContent.resultCode);
            reply(reply);
            // A result of -1 means the connection broke, so force a disconnect
            if(!bccErr && replyMessage!=null && replyMessage.getHolder("result")!=null &&
                    ((RequestContext)replyMessage.getHolder("result").getValue()).resultCode == -1){
                if(isWifiOn()) {
                    log("WiFi error, disconnect.", 1);
                    send(new UiMessage(16927));
                    state.wifiLinkState = 0;
                    reply(new UiMessage(18179));
                }
                if(isBleOn()) {
                    log("Ble error, disconnect.", 1);
                    send(new UiMessage(17439));
                    state.bleLinkState = 0;
                    reply(new UiMessage(18180));
                }
            }
        }
        return handled;
    }
    /************************************************************/
    /*		Handle Wi-Fi Direct										*/
    /************************************************************/
    private boolean handleWifiDirect(Message message) {
        // Unlike the other handlers, handled starts false and each case sets it. The reply is sent
        // only for ids that matched a case.
        boolean handled = false;
        UiMessage msg = new UiMessage(message);
        UiMessage reply = new UiMessage(message.what);

        switch (message.what) {
            case 16384:
                // Creates the UPnP manager that 16385 and 16386 call into, so those ids need this
                // request first.
                upnpManager = new UpnpManager(context);
                reply.put("result", 0);
                handled = true;
                break;
            case 16385:
                reply.put("result", upnpManager.startSearch());
                handled = true;
                break;
            case 16386:
                reply.put("result", upnpManager.stopSearch());
                handled = true;
                break;
            case 16387:
            {
                // The NetworkController arrives inside the request under the key NetworkControler.
                // Its connect return value becomes the result.
                NetworkController networkController = (NetworkController) msg.getHolder("NetworkControler").getValue();
                reply.put("result", networkController.connect(msg.getString("ssid"), msg.getString("password")));
                log("-----wifiInfo.getMacAddress : "+networkController.getMacAddress(),1);
                handled = true;
                break;
            }
            case 16388:
                log("MSG_REMOTE_WIFI_DIRECT_INITIAL", 2);
                // Already initialized is answered with a reply that carries neither MacAddress nor
                // result.
                if(isWifiDirectOn()) {
                    log("WiFi Direct is already initial", 2);
                    handled = true;
                    break;
                }
                wifiDirect = new WifiDirectManager(context);
                wifiDirect.setConnectionListener(wifiDirectCallback);
                wifiDirect.register();
                wifiDirect.deletePersistentGroups();
                // The flag is set before the address is known, so isWifiDirectOn reports true
                // while the loop below still waits.
                state.wifiDirectReady = true;
                // Polls every 30 ms, with no limit, until the device address is known. The remote
                // thread handles nothing else meanwhile. The address is then returned as
                // MacAddress with result 0.
                while(wifiDirect.getDeviceAddress()==null) {
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                reply.put("MacAddress", wifiDirect.getDeviceAddress());
                reply.put("result", 0);
                handled = true;
                break;
            case 16389:
            {
                log("[WFD] MSG_REMOTE_WIFI_DIRECT_CONNECT", 2);
                // The group owner intent from the request is applied before connect. The reply
                // carries connect's return value.
                wifiDirect.setGroupOwnerIntent(msg.getInt("GoIntent"));
                int result = wifiDirect.connect(msg.getString("MacAddress"));
                reply.put("result", result);
                handled = true;
                break;
            }
            case 16390:
                log("MSG_REMOTE_WIFI_DIRECT_SCAN_START", 2);
                // Attaches the peer listener before discovery starts, so peer changes become 18187
                // replies.
                wifiDirect.setPeerListener(wifiDirectScanCallback);
                reply.put("result", wifiDirect.discoverPeers());
                handled = true;
                break;
            case 16391:
                log("MSG_REMOTE_WIFI_DIRECT_SCAN_STOP", 2);
                // Detaches the listener and answers 0. No other call is made on wifiDirect.
                wifiDirect.setPeerListener(null);
                reply.put("result", 0);
                handled = true;
                break;
            case 16392:
            {
                log("MSG_REMOTE_WIFI_DIRECT_DEINITIAL", 2);
                // Already deinitialized is answered with a reply that carries no result.
                if(!isWifiDirectOn()) {
                    log("Wifi Direct is already deinitial", 4);
                    handled = true;
                    break;
                }
                // The manager object stays in its field after unregister. A later 16388 builds a
                // new one.
                wifiDirect.disconnect();
                wifiDirect.unregister();
                state.wifiDirectReady = false;
                handled = true;
                break;
            }
            case 16393:
            {
                NetworkController networkController = (NetworkController) msg.getHolder("NetworkControler").getValue();
                // Uses the same request-borne NetworkController as 16387. The type string and
                // context are passed to bindProcessTo.
                reply.put("result", networkController.bindProcessTo(msg.getString("type"), context));
                handled = true;
                break;
            }
            default:
                break;
        }

        if(handled)
            reply(reply);

        return handled;
    }
    /************************************************************/
    /*		Check if the result goes to the reply queue				*/
    /************************************************************/
    private boolean isNotifiable(int what) {
        // Decides which listener results go to the reply queues. Results it rejects reach only
        // onCameraEvent.
        boolean notifiable = false;
        // Events of the 0x9000 group are never queued
        if((what & 0x9000) != 0x9000) {
            // Example: 37273 is 0x9199, and 0x9199 & 0x9000 = 0x9000, so it is never queued, and
            // onCameraEvent turns it into 17950. The test matches any id that has both the 0x8000
            // and 0x1000 bits set.
            switch(what){
                // The streaming and transfer results listed here are never queued. A wait on one
                // of these ids would never end, and keeping them out leaves the 32 slots for
                // command results.
                case CgiMain.CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK:
                case CgiMain.CGI_FILE_GET_PLAYBACK_FRAME_CHUNK:
                case CgiMain.CGI_FILE_GET_OBJECT_CHUNK:
                case CgiMain.CGI_FILE_GET_OBJECT_DONE:
                case CgiMain.CGI_FILE_GET_OBJECT_FAIL:
                case 8202:
                case CgiMain.CGI_FILE_GET_OBJECT_CANCEL:
                case CgiMain.CGI_FILE_SEND_FWUPDATE_DATA_CHUNK:
                    break;
                default:
                    notifiable = true;
                    break;
            }
        }
        return notifiable;
    }

    /************************************************************/
    /*		Camera Notification									*/
    /************************************************************/
    private boolean onCameraEvent(int what, RequestContext result) {
        // Maps one listener result to an unsolicited event reply and returns whether one was sent.
        // It runs for every Wi-Fi and BLE result, after the queue step, on the callback thread.
        boolean handled;
        UiMessage reply;

        switch (what) {
            case CgiMain.CGI_CMD_GET_STATE:
                // Only media-info state results become events. Other GET_STATE results produce no
                // event here.
                if (result.requestType.equals("s_media_info")) {
                    Iterator<ServiceConfig> iterator = result.fileInfos.iterator();
                    while (iterator.hasNext()) {
                        // Each file entry is tagged with the last capture-type event code before
                        // the follow-up event is chosen.
                        iterator.next().index = eventCode;
                    }
                    // Example: a capture-done3 event with photoSingleFlag not 1 sets eventCode to
                    // 17975, and the next media-info result then sends 17984. After a
                    // recording-done3 it sends 17985. After 17965 or 17987 it sends nothing. Any
                    // other value, such as 0 or 17977, sends 17986.
                    if (eventCode == 17975) {
                        reply = new UiMessage(17984);
                        log("MSG_REMOTE_EVENT_CAPTURE_DONE_3", 2);
                        handled = true;
                        break;
                    }
                    if (eventCode == 17976) {
                        reply = new UiMessage(17985);
                        log("MSG_REMOTE_EVENT_RECORDING_DONE3", 2);
                        handled = true;
                        break;
                    }
                    if (eventCode == 17965) {
                        reply = null;
                        handled = false;
                        break;
                    }
                    if (eventCode == 17987) {
                        reply = null;
                        handled = false;
                        break;
                    }
                    reply = new UiMessage(17986);
                    handled = true;
                    break;
                }
                reply = null;
                handled = false;
                break;
            case CgiMain.CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK:
            {
                // A live-view frame is forwarded only when resultCode is 0.
                reply = new UiMessage(18176);
                // A nonzero code builds the reply but never sends it.
                if (result.resultCode != 0) {
                    handled = false;
                    break;
                }
                Frame frame = result.info;
                // Copies exactly size bytes out of the pooled buffer and then calls markFree on
                // it. From then on, the frame refers only to a new PooledBuffer over the copy,
                // with width and height carried over. The same Frame object is reused with its
                // buffer swapped.
                int size = result.info.buffer.size;
                byte[] recvData = new byte[size];
                System.arraycopy(result.info.buffer.getData(), 0, recvData, 0, size);
                result.info.buffer.markFree();
                PooledBuffer frameCopy = new PooledBuffer(recvData);
                frameCopy.width = result.info.buffer.width;
                frameCopy.height = result.info.buffer.height;
                frame.buffer = frameCopy;
                reply.put("LiveViewFrame", new UiMessage.FrameHolder(frame));
                handled = true;
                break;
            }
            case CgiMain.CGI_FILE_GET_PLAYBACK_FRAME_CHUNK:
            {
                reply = new UiMessage(18178);
                // Gated on info being present rather than on resultCode. Only the bytes are copied
                // into the new PooledBuffer.
                if (result.info == null) {
                    handled = false;
                    break;
                }
                Frame frame = result.info;
                int size = result.info.buffer.size;
                byte[] recvData2 = new byte[size];
                System.arraycopy(result.info.buffer.getData(), 0, recvData2, 0, size);
                result.info.buffer.markFree();
                frame.buffer = new PooledBuffer(recvData2);
                reply.put("PlayVideoFrame", new UiMessage.FrameHolder(result.info));
                handled = true;
                break;
            }
            case CgiMain.CGI_FILE_GET_OBJECT_CHUNK:
                reply = new UiMessage(18177);
                // Each chunk result becomes one 18177 event carrying the chunk size.
                reply.put("ChunkSize", result.chunkSize);
                handled = true;
                break;
            case CgiMain.CGI_FILE_GET_OBJECT_DONE:
                reply = new UiMessage(18185);
                handled = true;
                break;
            case CgiMain.CGI_FILE_GET_OBJECT_CANCEL:
                reply = new UiMessage(18186);
                handled = true;
                break;
            case CgiMain.CGI_FILE_SEND_FWUPDATE_DATA_CHUNK:
                reply = new UiMessage(18182);
                // Both progress numbers are read from extras as ints.
                reply.put("fileSize", result.extras.getInt("fileSize"));
                reply.put("CurrentFilePartialOffset", result.extras.getInt("CurrentFilePartialOffset"));
                handled = true;
                break;
            case CgiMain.CGI_FILE_SEND_FWUPDATE_DATA_DONE:
                // The firmware data done result raises no event.
                reply = null;
                handled = false;
                break;
            case CgiMain.CGI_FILE_SEND_DESCRIPTION_DATA_DONE:
                reply = new UiMessage(18183);
                handled = true;
                break;
            case CgiMain.CGI_FILE_GET_DESCRIPTION_DONE:
                reply = new UiMessage(18188);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DISCONNECTION:
                reply = new UiMessage(17920);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_POWER_OFF:
                reply = new UiMessage(17921);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_SNAP_KEY:
                reply = new UiMessage(17922);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CAPTURE_DONE:
                reply = new UiMessage(17923);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_REC_DONE:
                reply = new UiMessage(17925);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_PIV_DONE:
                reply = new UiMessage(17926);
                // The remaining number is forwarded as the text in value, unparsed.
                reply.put("RemainNumber", result.value);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_LOW_BATTERY:
                reply = new UiMessage(17927);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_MEMORY_FULL:
                reply = new UiMessage(17928);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CHARGE_STOP:
                reply = new UiMessage(17930);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CHARGE_START:
                reply = new UiMessage(17931);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_RESET_DONE:
                reply = new UiMessage(17932);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_FORMAT_DONE:
                reply = new UiMessage(17933);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_RECORDING_START_OK:
                reply = new UiMessage(17934);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_RECORDING_START_FAIL:
                reply = new UiMessage(17935);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DCF_FULL:
                reply = new UiMessage(17936);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_RECORDING_STOP_START:
                log("[CP] SendNotifyMsg Event REC STOP", 3);
                reply = new UiMessage(17937);
                // The stop reason is forwarded as the text in value.
                reply.put("stop_reason", result.value);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CAMERA_OVER_HEAT:
                reply = new UiMessage(17938);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CANCEL_RECEIVE_DATA_FROM_APP:
                reply = new UiMessage(17939);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_SEND_FILE_START:
                reply = new UiMessage(17940);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_SEND_FILE_PAUSE:
                reply = new UiMessage(17941);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_SEND_FILE_RESUME:
                reply = new UiMessage(17942);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_SEND_FILE_CNACEL:
                reply = new UiMessage(17943);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_CLOSE:
                reply = new UiMessage(17944);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_OPEN:
                reply = new UiMessage(17945);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_USB_PLUG_IN:
                reply = new UiMessage(17946);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE:
                reply = new UiMessage(17947);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_PLAY_VIDEO_DEINIT_DONE:
                reply = new UiMessage(17948);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_VIDEO_CUT_AND_MERGE_DONE:
                reply = new UiMessage(17949);
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(result.fileInfos));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CHANGE_MODE_DONE2:
                reply = new UiMessage(17951);
                reply.put("target_mode", result.value);
                reply.put("liveview_enable", result.secondaryValue);
                // The mode and live-view flag come from value and secondaryValue, and the two
                // types come from extras.
                reply.put("photo_type", result.extras.getString("photo_type"));
                reply.put("video_type", result.extras.getString("video_type"));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CONNECT_WIFI_DONE:
                reply = new UiMessage(17953);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_SET_PHOTO_SIZE_DONE:
                reply = new UiMessage(17954);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_SET_VIDEO_SIZE_DONE:
                reply = new UiMessage(17955);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_SET_LIVEVIEW_RESOLUTION_DONE:
                reply = new UiMessage(17956);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_SCAN_WIFI_AP_DONE:
                reply = new UiMessage(17952);
                // value must hold numeric text, or parseInt throws out of this callback before any
                // reply is sent.
                reply.put("TotalApNumber", Integer.parseInt(result.value));
                reply.put("WifiApList", new UiMessage.FrameHolder(result.attributes));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE2:
                reply = new UiMessage(17924);
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(result.fileInfos));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_STATUS:
                reply = new UiMessage(17957);
                reply.put("result", result.resultCode);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_INFORM_HOST_CONNECTION_STATUS:
                reply = new UiMessage(17968);
                reply.put("connect_status", result.value);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_AP_MODE_ENABLE_DONE:
                reply = new UiMessage(17958);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_STATION_MODE_ENABLE_DONE:
                reply = new UiMessage(17960);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_AP_MODE_DISABLE_DONE:
                reply = new UiMessage(17959);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_STATION_MODE_DISABLE_DONE:
                reply = new UiMessage(17961);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_REGIST_FAVORITE_AP_DONE:
                reply = new UiMessage(17962);
                reply.put("result", result.resultCode);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_TIMELAPSE_START_DONE:
                reply = new UiMessage(17963);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_CAPTURE_START:
                reply = new UiMessage(17964);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_TIMELAPSE_STOP_DONE:
                reply = new UiMessage(17965);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_PIV_DONE2:
                reply = new UiMessage(17966);
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(result.fileInfos));
                reply.put("result", result.resultCode);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_RECORDING_DONE2:
                reply = new UiMessage(17967);
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(result.fileInfos));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_SET_LDC_DONE:
                reply = new UiMessage(17969);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_EXECUTE_WIFI_DIRECT_DONE:
                reply = new UiMessage(17970);
                reply.put("State", result.value);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_EXECUTE_SPECIFIC_LIVEVIEW_DONE:
                reply = new UiMessage(17971);
                reply.put("StreamType", result.value);
                reply.put("State", result.secondaryValue);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_WFD_CONNECTED_DONE:
                reply = new UiMessage(17972);
                reply.put("result", result.resultCode);
                reply.put("ip_address", result.value);
                reply.put("connectionResult", result.secondaryValue);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_DELETE_FILE_DONE:
                reply = new UiMessage(17973);
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(result.fileInfos));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_RECORD_NEW_FILE:
                reply = new UiMessage(17974);
                reply.put("ReceiveFileInfo", new UiMessage.FrameHolder(result.fileInfos));
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE3:
                // photoSingleFlag is a static field of CgiMain, read when the event arrives. When
                // it is 1, eventCode becomes 17965, so the later media-info result sends nothing,
                // and 17984 goes out here before 17975. Otherwise eventCode is 17975 and 17984
                // waits for the media-info result.
                if(CgiMain.photoSingleFlag == 1) {
                    eventCode = 17965;
                    fileIndex = result.secondaryValue;
                    reply(new UiMessage(17984));
                    reply = new UiMessage(17975);
                    reply.put("FileIndex", result.secondaryValue);
                    handled = true;
                    break;
                }
                eventCode = 17975;
                log("Single send fileindex:" + result.secondaryValue, 2);
                reply = new UiMessage(17975);
                reply.put("FileIndex", result.secondaryValue);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_PIV_DONE3:
                eventCode = 17977;
                // The file index for this event comes from title, while the other done3 events
                // read secondaryValue.
                log("CGI_NOTIFY_EVENT_DSC_PIV_DONE3 fileindex:" + result.title, 2);
                reply = new UiMessage(17977);
                reply.put("FileIndex", result.title);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3:
                eventCode = 17976;
                log("CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3 fileindex:" + result.secondaryValue, 2);
                reply = new UiMessage(17976);
                reply.put("FileIndex", result.secondaryValue);
                // Sleeps one second on the callback thread before the 17976 reply is sent, holding
                // that thread for the whole second.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE:
                eventCode = 17987;
                log("CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE fileindex:" + result.secondaryValue, 2);
                reply = new UiMessage(17987);
                reply.put("FileIndex", result.secondaryValue);
                handled = true;
                break;
            case CgiMain.CGI_NOTIFY_EVENT_DSC_FIEL_RECEIVE_DONE:
                reply = new UiMessage(18183);
                handled = true;
                break;
            // Its high bits keep isNotifiable from queuing it, so it reaches the caller only as
            // 17950.
            case 37273:
                reply = new UiMessage(17950);
                handled = true;
                break;
            default:
                // Unlisted results raise no event. Whether they ended a wait was already decided
                // by isNotifiable.
                reply = null;
                handled = false;
                break;
        }
        if (handled) {
            reply(reply);
        }
        return handled;
    }
    /************************************************************/
    /*		Check messages handled on the interrupt thread		*/
    /************************************************************/
    private boolean isDirectMessage(Message message) {
        // These two ids must match the cases in handleInterrupt. Any other id sent to the
        // interrupt thread would get no reply.
        switch (message.what) {
            case 16645:
            case 17414:
                return true;
            default: break;
        }
        return false;
    }

    /************************************************************/
    /*		Reply events and message								*/
    /************************************************************/
    private void reply(UiMessage reply) {
        // Calls the listener on the current thread, so replies from different threads can reach it
        // concurrently.
        listener.onMessage(reply);
    }

    /************************************************************/
    /*		Check runtime permission								*/
    /************************************************************/
    private boolean checkPermission(String permission) {
        // Only checks the permission and logs the outcome. It never asks the user to grant it.
        if (ContextCompat.checkSelfPermission(context, permission)!= PackageManager.PERMISSION_GRANTED) {
            log("Permission Not Granted : " + permission, 2);
            return false;
        }
        log("Permission Granted : " + permission, 4);
        return true;
    }
}
