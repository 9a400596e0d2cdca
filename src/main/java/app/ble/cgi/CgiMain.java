/*
 * Drives a remote device (capture, recording, liveview, playback and file transfer) over a CGI
 * request protocol through CgiClient, turning public calls into messages on four HandlerThreads.
 * Public methods pack their arguments into a Bundle and post it to one of two threads. The command
 * thread runs one request/response call per message and builds a RequestContext. The file-receive
 * thread runs chunked downloads, uploads and frame streams by posting its next step back to
 * itself. After a connect, the event thread polls the device's event stream the same
 * self-reposting way, maps event codes to notify ids and updates shared liveview, playback and
 * mode flags. Nearly every outcome goes to the result thread, which hands it to the ResultListener
 * under a message id, while liveview frames go to the listener straight from the file thread;
 * readDatabaseFile separately parses a downloaded database file into a ResultRecord.
 */
package app.ble.cgi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import app.Logger;
import GeneralFunction.buffer.BufferPool;
import GeneralFunction.buffer.PooledBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The static fields below (mode, photo flag, data port status, database status, checksum, context
 * and socket type) belong to the class, not to an instance. A second CgiMain therefore reads and
 * changes the same values as the first. The instance fields are read and written from all four
 * handler threads.
 */
public class CgiMain {
    /**
     * Values that storeSocketType writes into socketType. Input 3 maps to BT_MODE and 1 to
     * USB_MODE, and anything else becomes WIFI_MODE, so the stored value equals the input for 0, 1
     * and 3.
     */
    private static final int WIFI_MODE = 0;
    private static final int USB_MODE = 1;
    private static final int BT_MODE = 3;
    /**
     * Together these bound the wait in the gallery branch of the mode-change event: 50 checks 200
     * ms apart, so at most about 10 seconds for the liveview stream to end before the event thread
     * moves on.
     */
    private static final int LIVEVIEW_PORT_CONNECT_INTERVAL = 200;
    private static final int LIVEVIEW_PORT_CONNECT_COUNTER = 50;

    /**
     * Command ids handled by the command thread. The same value becomes msg_id when the command's
     * RequestContext reaches ResultListener.onResult, so every id here must stay distinct from the
     * file, event and notify ids below. CGI_CMD_PINGPONG is also accepted by the file thread,
     * where it pings over the object socket instead.
     */
    public static final int CGI_CMD_CONNECT = 1;
    public static final int CGI_CMD_DISCONNECT = 2;
    public static final int CGI_CMD_GET_CONFIG = 3;
    public static final int CGI_CMD_SET_CONFIG = 4;
    public static final int CGI_CMD_GET_STATE = 6;
    public static final int CGI_CMD_START_SPUSH = 7;
    public static final int CGI_CMD_STOP_SPUSH = 8;
    public static final int CGI_CMD_EXECUTE = 9;
    public static final int CGI_CMD_BROWSE = 10;
    public static final int CGI_CMD_DESTROYOBJECT = 11;
    public static final int CGI_CMD_GET_OBJECT_CANCEL = 12;
    public static final int CGI_CMD_GET_DEVICE_INFORMATION = 13;
    public static final int CGI_CMD_SEND_DATA_INIT = 14;
    public static final int CGI_CMD_CANCEL_SENDING_DATA = 15;
    public static final int CGI_CMD_START_PLAYVIDEO = 16;
    public static final int CGI_CMD_FW_UPDATE = 18;
    public static final int CGI_CMD_GET_CONFIG_ALL = 20;
    public static final int CGI_CMD_GET_WIFI_INFO = 21;
    public static final int CGI_CMD_PINGPONG = 22;
    public static final int CGI_CMD_SEND_DATA_DESCRIPTION = 23;
    /**
     * Connect and disconnect by MAC address. CONNECT_BY_MAC builds its CgiClient with connection
     * type 1 and registers sessionErrorCallback, which the IP connect path does not do.
     */
    public static final int CGI_CMD_CONNECT_BY_MAC = 257;
    public static final int CGI_CMD_DISCONNECT_BY_MAC = 258;

    //--------------------------- CgiEventHandler -----------------------------//
    public static final int CGI_EVENT_CONNECT = 12288;
    /**
     * Event-thread ids. CGI_EVENT_CONNECT opens the event stream and runs once per connect.
     * CGI_EVENT_GET_EVENT_CHUNK is the poll step that queues itself again after each event.
     */
    public static final int CGI_EVENT_GET_EVENT_CHUNK = 12289;

    //--------------------------- CgiFileReceiveHandler -----------------------------//
    public static final int CGI_FILE_START_GET_LIVEVIEW_FRAME = 4096;
    /**
     * Frame stream ids for the file-receive thread. Each START asks the device to begin pushing
     * and queues the matching CHUNK id. CHUNK reads one frame and queues itself again, until a
     * frame of size zero or less ends the stream.
     */
    public static final int CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK = 4097;
    public static final int CGI_FILE_START_GET_PLAYBACK_FRAME = 4098;
    public static final int CGI_FILE_GET_PLAYBACK_FRAME_CHUNK = 4099;

    /**
     * Download ids. The four START variants differ only in the size label passed to getObject
     * (ORG, LRG, SM, TN), and GET_IMAGE_JPG reuses the LRG label. All of them then loop on
     * GET_OBJECT_CHUNK and finish in GET_OBJECT_END, which reports DONE, FAIL or CANCEL to the
     * listener.
     */
    public static final int CGI_FILE_GET_ORIGINAL_FILE_START = 8192;
    public static final int CGI_FILE_GET_LARGE_FILE_START = 8193;
    public static final int CGI_FILE_GET_SMALL_FILE_START = 8194;
    public static final int CGI_FILE_GET_THUMBNAIL_FILE_START = 8195;
    public static final int CGI_FILE_GET_IMAGE_JPG = 8196;
    public static final int CGI_FILE_GET_OBJECT_CHUNK = 8198;
    public static final int CGI_FILE_GET_OBJECT_END = 8199;
    public static final int CGI_FILE_GET_OBJECT_DONE = 8200;
    public static final int CGI_FILE_GET_OBJECT_FAIL = 8201;
    public static final int CGI_FILE_GET_OBJECT_CANCEL = 8203;

    /**
     * GPS upload ids. START sends an empty cgi_senddata XML document as the first chunk, CHUNK
     * streams the file ChunkSize bytes at a time, and END reports DONE or CANCEL.
     */
    public static final int CGI_FILE_SEND_GPS_DATA_START = 8204;
    public static final int CGI_FILE_SEND_GPS_DATA_CHUNK = 8205;
    public static final int CGI_FILE_SEND_GPS_DATA_END = 8206;
    public static final int CGI_FILE_SEND_GPS_DATA_DONE = 8207;
    public static final int CGI_FILE_SEND_GPS_DATA_CANCEL = 8208;

    /**
     * Database download ids. END also sets databaseStatus and reports DATABASE_DONE with the
     * received byte total in totalSize.
     */
    public static final int CGI_FILE_GET_DATABASE_START = 8209;
    public static final int CGI_FILE_GET_DATABASE_CHUNK = 8210;
    public static final int CGI_FILE_GET_DATABASE_END = 8211;
    public static final int CGI_FILE_GET_DATABASE_DONE = 8212;

    /**
     * Time-marker download ids. When the device answers without a chunked body, NO_FILE is
     * reported and no chunk step is queued.
     */
    public static final int CGI_FILE_GET_VIDEO_TIME_MARKER_START = 8213;
    public static final int CGI_FILE_GET_VIDEO_TIME_MARKER_CHUNK = 8214;
    public static final int CGI_FILE_GET_VIDEO_TIME_MARKER_END = 8215;
    public static final int CGI_FILE_GET_VIDEO_TIME_MARKER_NO_FILE = 8216;

    /**
     * Firmware upload ids. The sequence is started by the command thread's CGI_CMD_FW_UPDATE once
     * the device has accepted the file info.
     */
    public static final int CGI_FILE_SEND_FWUPDATE_DATA_START = 8217;
    public static final int CGI_FILE_SEND_FWUPDATE_DATA_CHUNK = 8218;
    public static final int CGI_FILE_SEND_FWUPDATE_DATA_END = 8219;
    public static final int CGI_FILE_SEND_FWUPDATE_DATA_DONE = 8220;
    public static final int CGI_FILE_SEND_FWUPDATE_DATA_CANCEL = 8221;

    /**
     * Description upload ids, started from CGI_CMD_SEND_DATA_DESCRIPTION. Unlike the GPS and
     * firmware uploads, a cancelled description upload reports nothing at END.
     */
    public static final int CGI_FILE_SEND_DESCRIPTION_DATA_START = 8222;
    public static final int CGI_FILE_SEND_DESCRIPTION_DATA_CHUNK = 8223;
    public static final int CGI_FILE_SEND_DESCRIPTION_DATA_END = 8224;
    public static final int CGI_FILE_SEND_DESCRIPTION_DATA_DONE = 8225;

    /**
     * Description download ids. END reports DESCRIPTION_DONE only when the transfer neither failed
     * nor was cancelled.
     */
    public static final int CGI_FILE_GET_DESCRIPTION_START = 8226;
    public static final int CGI_FILE_GET_DESCRIPTION_CHUNK = 8227;
    public static final int CGI_FILE_GET_DESCRIPTION_END = 8228;
    public static final int CGI_FILE_GET_DESCRIPTION_DONE = 8229;

    //--------------------------- CgiOnResultHandler -----------------------------//
    public static final int CGI_NOTIFY_LIVEVIEW_ALREADY_END = 36864;
    /**
     * Posted to the result thread when a liveview or playback stream reaches its end frame and the
     * deinit wait is over; resultCode is -1 if that wait timed out. The liveview notice is skipped
     * while currentMode is MODE_SWITCH_ROMOTE.
     */
    public static final int CGI_NOTIFY_PLAYVIDEO_ALREADY_END = 36865;

    //--------------------------- Event messageEventValue -----------------------------//
    public static final int CGI_NOTIFY_EVENT_DISCONNECTION = 37120;
    /**
     * Like CGI_NOTIFY_EVENT_DISCONNECTION above, these are the ids toEventCode produces from the
     * device's event code string, and each equals 37120 plus that code read as hexadecimal. For
     * example "1D" is 29, giving 37149, CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE. The id becomes
     * msg_id at the listener, so the listener can switch on these constants directly.
     */
    public static final int CGI_NOTIFY_EVENT_POWER_OFF = 37121;
    public static final int CGI_NOTIFY_EVENT_SNAP_KEY = 37122;
    public static final int CGI_NOTIFY_EVENT_CAPTURE_DONE = 37123;
    public static final int CGI_NOTIFY_EVENT_REC_DONE = 37124;
    public static final int CGI_NOTIFY_EVENT_PIV_DONE = 37125;
    public static final int CGI_NOTIFY_EVENT_LOW_BATTERY = 37126;
    public static final int CGI_NOTIFY_EVENT_MEMORY_FULL = 37127;
    public static final int CGI_NOTIFY_EVENT_MODE_CHANGE = 37128;
    public static final int CGI_NOTIFY_EVENT_CHARGE_STOP = 37129;
    public static final int CGI_NOTIFY_EVENT_CHARGE_START = 37130;
    public static final int CGI_NOTIFY_EVENT_RESET_DONE = 37131;
    public static final int CGI_NOTIFY_EVENT_FORMAT_DONE = 37132;
    public static final int CGI_NOTIFY_EVENT_RECORDING_START_OK = 37133;
    public static final int CGI_NOTIFY_EVENT_RECORDING_START_FAIL = 37134;
    public static final int CGI_NOTIFY_EVENT_DCF_FULL = 37135;
    public static final int CGI_NOTIFY_EVENT_RECORDING_STOP_START = 37136;
    public static final int CGI_NOTIFY_EVENT_LIVE_VIEW_INIT_DONE = 37137;
    public static final int CGI_NOTIFY_EVENT_LIVE_VIEW_DEINIT_DONE = 37138;
    public static final int CGI_NOTIFY_EVENT_CHANGE_MODE_DONE = 37139;
    public static final int CGI_NOTIFY_EVENT_CAMERA_OVER_HEAT = 37140;
    public static final int CGI_NOTIFY_EVENT_CANCEL_RECEIVE_DATA_FROM_APP = 37141;
    public static final int CGI_NOTIFY_EVENT_DSC_SEND_FILE_START = 37142;
    public static final int CGI_NOTIFY_EVENT_DSC_SEND_FILE_PAUSE = 37143;
    public static final int CGI_NOTIFY_EVENT_DSC_SEND_FILE_RESUME = 37144;
    public static final int CGI_NOTIFY_EVENT_DSC_SEND_FILE_CNACEL = 37145;
    public static final int CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_CLOSE = 37146;
    public static final int CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_OPEN = 37147;
    public static final int CGI_NOTIFY_EVENT_DSC_USB_PLUG_IN = 37148;
    public static final int CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE = 37149;
    public static final int CGI_NOTIFY_EVENT_PLAY_VIDEO_DEINIT_DONE = 37150;
    public static final int CGI_NOTIFY_EVENT_VIDEO_CUT_AND_MERGE_DONE = 37151;
    public static final int CGI_NOTIFY_EVENT_CHANGE_MODE_DONE2 = 37152;
    public static final int CGI_NOTIFY_EVENT_CONNECT_WIFI_DONE = 37153;
    public static final int CGI_NOTIFY_EVENT_SET_PHOTO_SIZE_DONE = 37154;
    public static final int CGI_NOTIFY_EVENT_SET_VIDEO_SIZE_DONE = 37155;
    public static final int CGI_NOTIFY_EVENT_SET_LIVEVIEW_RESOLUTION_DONE = 37156;
    public static final int CGI_NOTIFY_EVENT_SCAN_WIFI_AP_DONE = 37157;
    public static final int CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE2 = 37158;
    public static final int CGI_NOTIFY_EVENT_DSC_STATUS = 37159;
    public static final int CGI_NOTIFY_EVENT_VIDEO_RECORDING_STATUS = 37160;
    public static final int CGI_NOTIFY_EVENT_INFORM_HOST_CONNECTION_STATUS = 37161;
    public static final int CGI_NOTIFY_EVENT_AP_MODE_ENABLE_DONE = 37162;
    public static final int CGI_NOTIFY_EVENT_STATION_MODE_ENABLE_DONE = 37163;
    public static final int CGI_NOTIFY_EVENT_AP_MODE_DISABLE_DONE = 37164;
    public static final int CGI_NOTIFY_EVENT_STATION_MODE_DISABLE_DONE = 37165;
    public static final int CGI_NOTIFY_EVENT_REGIST_FAVORITE_AP_DONE = 37166;
    public static final int CGI_NOTIFY_EVENT_TIMELAPSE_START_DONE = 37167;
    public static final int CGI_NOTIFY_EVENT_CAPTURE_START = 37168;
    public static final int CGI_NOTIFY_EVENT_TIMELAPSE_STOP_DONE = 37169;
    public static final int CGI_NOTIFY_EVENT_PIV_DONE2 = 37170;
    public static final int CGI_NOTIFY_EVENT_RECORDING_DONE2 = 37171;
    public static final int CGI_NOTIFY_EVENT_SET_LDC_DONE = 37172;
    public static final int CGI_NOTIFY_EVENT_EXECUTE_WIFI_DIRECT_DONE = 37173;
    public static final int CGI_NOTIFY_EVENT_EXECUTE_SPECIFIC_LIVEVIEW_DONE = 37174;
    public static final int CGI_NOTIFY_EVENT_DSC_STATUS_VIDEO_RECORDING_WITH_LIVEVIEW = 37175;
    public static final int CGI_NOTIFY_EVENT_WFD_CONNECTED_DONE = 37176;
    public static final int CGI_NOTIFY_EVENT_DSC_DELETE_FILE_DONE = 37177;
    public static final int CGI_NOTIFY_EVENT_DSC_RECORD_NEW_FILE = 37178;
    public static final int CGI_NOTIFY_EVENT_DSC_CANCEL_GETTING_OBJECT = 37184;
    public static final int CGI_NOTIFY_EVENT_DSC_FILE_RECEVING_DONE = 37187;
    public static final int CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE3 = 37188;
    public static final int CGI_NOTIFY_EVENT_DSC_PIV_DONE3 = 37189;
    public static final int CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3 = 37190;
    public static final int CGI_NOTIFY_EVENT_DSC_CONNECT_TOAP_FAIL = 37192;
    public static final int CGI_NOTIFY_EVENT_DSC_FILE_RECEIVING_CANCEL = 37193;
    public static final int CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE = 37196;
    public static final int CGI_NOTIFY_EVENT_DSC_FIEL_RECEIVE_DONE = 37197;
    /**
     * Returned by toEventCode for any code string it does not list. Such an event is still
     * reported to the listener, and the next poll is still queued.
     */
    public static final int CGI_NOTIFY_EVENT_UNKNOWN = 37274;

    /**
     * Values of currentMode. switchMode sets it from the requested mode, and the CHANGE_MODE_DONE2
     * event sets it again from the mode the device reports.
     */
    public static final int MODE_SWITCH_ROMOTE = 0;
    public static final int MODE_SWITCH_GALLERY = 1;
    public static final int MODE_SWITCH_CAMERA = 2;
    public static final int MODE_SWITCH_SETTINGS = 3;
    /**
     * Holds -1 until the first switchMode call or mode-change event. Remote mode gates several
     * behaviours: liveview auto-start on recording-start and capture events, the restart after a
     * specific-liveview event, and suppression of CGI_NOTIFY_LIVEVIEW_ALREADY_END.
     */
    public static int currentMode = -1;
    /**
     * Set to 0 when the last mode-change event's detail was "photo_single" and to 1 for any other
     * detail. CAPTURE_DONE3 restarts liveview in remote mode only when this is 1.
     */
    public static int photoSingleFlag = 0;

    /**
     * Values for dataPortStatus, which records what the data/file port is currently used for.
     * Besides these named values, the code also stores 0 at the start of object and database
     * downloads, 3 after a specific-liveview restart that found liveview still running, and 6
     * while a firmware upload runs.
     */
    public static final int DATA_PORT_DISCONNECT    = -1;
    public static final int DATA_PORT_GET_IMAGE_JPG = 1;
    public static final int DATA_PORT_LIVEVIEW      = 2;
    public static final int DATA_PORT_UNUSABLE      = 4;
    public static final int DATA_PORT_TIME_LAPSE    = 5;
    /**
     * Static and read from several threads. getBattery and the file thread's ping both test it for
     * DATA_PORT_DISCONNECT. GET_OBJECT_END checks it for DATA_PORT_GET_IMAGE_JPG to decide whether
     * to resume liveview, and CAPTURE_DONE3 skips the liveview restart while it is
     * DATA_PORT_TIME_LAPSE.
     */
    public static int dataPortStatus                = 0;

    /**
     * Set at the end of each database download: -1 when zero bytes arrived, 0 otherwise.
     */
    public static int databaseStatus                = 0;
    /**
     * Sum of the firmware file's unsigned bytes modulo 256. It is computed in CGI_CMD_FW_UPDATE
     * after the device accepts the file info, and updateFirmware sends it later as the second
     * execute value.
     */
    public static long fwChecksum                   = 0;

    /**
     * Static, so each new CgiMain overwrites it. The command thread passes it to every CgiClient
     * it creates.
     */
    private static Context appContext;
    /**
     * Stays -1 until setSocketType runs. connect copies whatever it holds into the connect Bundle
     * at call time.
     */
    private static int socketType                       = -1;

    /**
     * Only one output file and one input file can be open at once. Each download START replaces
     * outputStream through prepareOutputFile, and each upload START or size check replaces
     * inputStream through openInputFile.
     */
    private FileOutputStream outputStream;
    private FileInputStream inputStream;
    /**
     * Receive or send buffer for the current transfer, reallocated at each START. Sizes are 131074
     * bytes (128 KiB + 2) for object downloads, 32770 (32 KiB + 2) for database, time-marker and
     * description downloads, and ChunkSize + 2 for uploads.
     */
    private byte[] fileBuffer;
    /**
     * 256-byte scratch array reused by readDatabaseFile. Each field read overwrites it from index
     * 0, so a value has to be converted before the next read.
     */
    private byte[] getBuf;
    private ErrorListener errorListener;
    private ResultListener resultListener;
    /**
     * Each stop flag is set before its thread is quit. Any message the looper delivers after that
     * point returns at the top of handleMessage without acting.
     */
    private boolean isStopCommandThread                 = false;
    private Handler CgiCommandHandler                   = null;
    private HandlerThread CgiCommandThread              = null;
    private boolean isStopFileReceiveThread             = false;
    private Handler CgiFileReceiveHandler               = null;
    private HandlerThread CgiFileReceiveThread          = null;
    private boolean isStopEventThread                   = false;
    private Handler CgiEventHandler                     = null;
    private HandlerThread CgiEventThread                = null;
    private boolean isStopResultThread                  = false;
    private Handler CgiOnResultHandler                  = null;
    private HandlerThread CgiOnResultThread             = null;
    /**
     * Created on the command thread by each connect and then used from all four threads. It is
     * null before the first connect and after destroy.
     */
    private CgiClient cgiClient                         = null;
    /**
     * Frame buffer pools. START_SPUSH sizes the liveview pool from its Bundle, while the event
     * thread and CGI_FILE_START_GET_LIVEVIEW_FRAME create it with two 600 KiB buffers.
     * CGI_CMD_START_PLAYVIDEO creates the playback pool with eight 150 KiB buffers, and the frame
     * loops set each pool to null when their stream ends.
     */
    private BufferPool mLiveviewBufferPool              = null;
    private BufferPool mPlaybackBufferPool              = null;
    /**
     * Byte count whose meaning depends on the last operation. During a download it is the bytes
     * received so far. After openInputFile it is the input file's size, which uploads read up to
     * and which readDatabaseFile uses to bound the entry count.
     */
    private int fileSize                                = 0;
    /**
     * Bytes already written (downloads) or sent (uploads) for the current transfer. Uploads stop
     * reading file data once it reaches fileSize.
     */
    private int CurrentFilePartialOffset                = 0;
    /**
     * Upload chunk length, set on the caller's thread before the command is queued.
     * sendFirmwareUpdate defaults it to 262144 and sendDescriptionFile to 131072, and the GPS
     * upload uses whatever value was left here.
     */
    private int ChunkSize                               = 0;
    /**
     * Set when a download chunk fails or cannot be written. The END step then reports FAIL instead
     * of DONE.
     */
    private boolean mIsTransferFail                     = false;
    /**
     * Set by cancelObjectTransfer and by CGI_CMD_CANCEL_SENDING_DATA. A download keeps reading
     * until the device ends the stream; END then deletes the partial file and reports CANCEL. An
     * upload stops reading and sends a zero-length chunk on its next CHUNK step.
     */
    private boolean mIsTransferCancelToFail             = false;
    /**
     * Remote path of the most recently started download. CGI_CMD_GET_OBJECT_CANCEL passes it to
     * cancelSendingObject.
     */
    private String currentRemtePath                     = "";
    /**
     * Local file of the current download, deleted when a chunk fails or the download is cancelled.
     */
    private String currentLocalPath                     = "";
    /**
     * True after a successful connect, and cleared by disconnect and by failed connection checks.
     * The command handler calls cgiClient.isConnected() after a request only while this is true.
     */
    private boolean mIsConnect                          = false;
    /**
     * Marks a liveview frame loop as active. Callers set it before queuing a start so that a
     * second start is not queued. The end frame clears it, as do connect and disconnect, and the
     * gallery and specific-liveview event handlers wait on it.
     */
    private boolean mIsLiveviewRunning                  = false;
    private boolean mIsPlayVideoRunning                 = false;
    /**
     * Set true only by the event thread's INIT_DONE events and set false by DEINIT_DONE events.
     * Each is also cleared just before a start, so the start's wait needs a fresh init event. The
     * command thread waits for true before a stream starts, and the file thread waits for false
     * after it ends.
     */
    private boolean mIsLiveviewInit                     = false;
    private boolean mIsPlayVideoInit                    = false;
    /**
     * Set by CGI_CMD_DISCONNECT and cleared by CGI_EVENT_CONNECT. While it is set, the next poll
     * step returns without polling or requeuing, which ends the event loop.
     */
    private boolean mIsEventPause                       = false;
    private boolean getObjectActive                     = false;
    private boolean sendActive                          = false;
    private boolean databaseActive                      = false;
    private boolean timeMarkerActive                    = false;
    private boolean descriptionActive                   = false;
    /**
     * 1 MiB read-ahead window over inputStream, used by readDatabase. It survives between
     * readDatabaseFile calls until resetCgi clears it.
     */
    private ByteBuffer cache                            = null;

    /**
     * Registered as the client's listener only on the by-MAC connect. It logs the session error
     * code and port, then forwards the code to errorListener.
     */
    private CgiClient.ProgressListener sessionErrorCallback = new CgiClient.ProgressListener() {
        @Override
        public void onUpdate(int errorCode, int port) {
            logMessage("ErrorCode: " + errorCode + ", Port: " + port, 4);
            errorListener.onError(errorCode);
        }
    };

    /**
     * Starts all four handler threads. No connection is made until connect or a by-MAC connect
     * command runs.
     */
    public CgiMain(Context context) {
        appContext = context;
        mIsLiveviewRunning = false;
        // The result thread is created first, so it exists before any other thread can post to it;
        // destroy stops it last for the same reason.
        createCgiOnResultHandlerThread();
        createCgiCommandHandlerThread();
        createCgiFileReceiveHandlerThread();
        createCgiEventHandlerThread();
    }

    /**
     * The listener is called on the result thread for most results and on the file-receive thread
     * for each liveview frame. It therefore has to accept calls from both threads.
     */
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Tags every line with CGI_Main and passes the second argument to Logger as the level. This
     * class uses 0 and 1 for failures and up to 4 for per-chunk and per-frame detail.
     */
    static void logMessage(String message, int msgLevel) {
        Logger.log("CGI_Main", message, msgLevel);
    }

    /**
     * Stops the three producer threads first, so nothing else reaches cgiClient or the pools. It
     * then releases the client and both frame pools and stops the result thread last. Messages
     * still queued on a thread when it quits are dropped.
     */
    public void destroy() {
        stopCgiCommandHandlerThread();
        stopCgiFileReceiveHandlerThread();
        stopCgiEventHandlerThread();
        if (cgiClient != null) {
            cgiClient.release();
            cgiClient = null;
        }
        if (mLiveviewBufferPool != null) {
            mLiveviewBufferPool.release();
            mLiveviewBufferPool = null;
        }
        if (mPlaybackBufferPool != null) {
            mPlaybackBufferPool.release();
            mPlaybackBufferPool = null;
        }
        logMessage("UI_Destroy", 3);
        stopCgiOnResultHandlerThread();
    }

    /**
     * Reflects mIsLiveviewRunning, which callers set as soon as a liveview start is decided,
     * before the first frame arrives.
     */
    public boolean isLiveviewActive() {
        return mIsLiveviewRunning;
    }

    /**
     * Must be called before connect to take effect, because connect copies socketType into its
     * Bundle when it is called.
     */
    public void setSocketType(int connectionType) {
        storeSocketType(connectionType);
    }

    /**
     * Only queues CGI_CMD_CONNECT. The outcome arrives later at the listener with msg_id
     * CGI_CMD_CONNECT and resultCode 0 or -1, and a successful connect also starts the event poll
     * loop.
     */
    public void connect(String ipAddress, int socketPort, int liveviewPort, int eventPort, int FileReceivPort, int timeout) {
        Bundle data = new Bundle();
        data.putString("ip", ipAddress);
        data.putInt("command_port", socketPort);
        data.putInt("data_port", liveviewPort);
        data.putInt("event_port", eventPort);
        data.putInt("file_receive_port", FileReceivPort);
        data.putInt("timeout", timeout);
        data.putInt("socket_Type", socketType);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_CONNECT, data);
    }

    /**
     * Returns 0 when the message was queued and -1 when the command thread has already been
     * stopped. The device's answer comes through the listener.
     */
    public int disconnect() {
        return CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_DISCONNECT, new Bundle());
    }

    /**
     * Downloads fileFullPath with the LRG size label into storagePath + storageName. Liveview
     * frames are requested again when the transfer ends, when the request gets a null reply, and
     * when the device reports no file.
     */
    public void getImageFile(String storagePath, String storageName, String fileFullPath) {
        Bundle data = new Bundle();
        data.putString("storage_path", storagePath);
        data.putString("storage_name", storageName);
        data.putString("full_path", fileFullPath);
        CgiMain.this.sendFileReceiveHandlerMessage(CgiMain.CGI_FILE_GET_IMAGE_JPG, data);
    }

    /**
     * Leaves "type" unset, which is what makes CGI_CMD_GET_DEVICE_INFORMATION call getDeviceInfo.
     * "development" is fixed to Android.
     */
    public void sendDeviceInfo(String OS, String AppVer, String GUID, String UDID, String picocam) {
        Bundle data = new Bundle();
        data.putString("development", "Android");
        data.putString("os_version", OS);
        data.putString("app_version", AppVer);
        data.putString("guid", GUID);
        data.putString("udid", UDID);
        data.putString("picocam", picocam);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_DEVICE_INFORMATION, data);
    }

    /**
     * The cancel flag is set on the caller's thread before the command is queued. The download's
     * END step therefore reports CANCEL, unless a chunk had failed, even if the device finishes
     * sending first.
     */
    public void cancelObjectTransfer() {
        mIsTransferCancelToFail = true;
        Bundle data = new Bundle();
        data.putString("type", "cgi_cancelSendingObject");
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_OBJECT_CANCEL, data);
    }

    /**
     * This getter and the config getters below send CGI_CMD_GET_CONFIG with only a type key. On
     * success the reply label arrives as RequestContext.value, with requestType set to that key.
     */
    public void getIntervalRecTime() {
        CgiMain.this.getCgiConfig("cf_interval_rec_interval_time");
    }

    public void getPhotoResolution() {
        CgiMain.this.getCgiConfig("cf_photo_resolution");
    }

    public void getBurstShot() {
        CgiMain.this.getCgiConfig("cf_burst_shot");
    }

    public void getEvb() {
        CgiMain.this.getCgiConfig("cf_evb");
    }

    public void getVideoSetting() {
        CgiMain.this.getCgiConfig("cf_video_setting");
    }

    public void getLoopRecordingTime() {
        CgiMain.this.getCgiConfig("cf_loop_recording_time");
    }

    public void getCyclic() {
        CgiMain.this.getCgiConfig("cf_cyclic");
    }

    public void getSound() {
        CgiMain.this.getCgiConfig("cf_sound");
    }

    public void getEis() {
        CgiMain.this.getCgiConfig("cf_eis");
    }

    public void getTriggerAutoMode() {
        CgiMain.this.getCgiConfig("cf_trigger_auto_mode");
    }

    public void getOledStandbyType() {
        CgiMain.this.getCgiConfig("cf_oled_standby_type");
    }

    public void getDateStamp() {
        CgiMain.this.getCgiConfig("cf_date_stamp");
    }

    public void getVideoDateStamp() {
        CgiMain.this.getCgiConfig("cf_vdo_date_stamp");
    }

    public void getAutoPowerOff() {
        CgiMain.this.getCgiConfig("cf_auto_power_off");
    }

    public void getLdc() {
        CgiMain.this.getCgiConfig("cf_ldc");
    }

    /**
     * State reads go through CGI_CMD_GET_STATE with value "0". A successful reply fills value,
     * secondaryValue, title, extras and fileInfos.
     */
    public void getTotalNumber() {
        CgiMain.this.getCgiState("s_total_number");
    }

    public void getRemainNumber() {
        CgiMain.this.getCgiState("s_remain_number");
    }

    public void getRemainTime() {
        CgiMain.this.getCgiState("s_remain_time");
    }

    public void getApModeSsid() {
        CgiMain.this.getCgiConfig("cf_apmode_ssid");
    }

    public void getApModeEncryptKey() {
        CgiMain.this.getCgiConfig("cf_apmode_encrypt_key");
    }

    public void getZoom() {
        CgiMain.this.getCgiConfig("cf_zoom");
    }

    public void getLiveRes() {
        CgiMain.this.getCgiConfig("cf2_live_res");
    }

    /**
     * Sends CGI_CMD_GET_CONFIG with a value as well as a type. The non-null value makes the
     * command thread call getConfigValue rather than getConfig.
     */
    public void setVideoCategoryValue(String str) {
        CgiMain.this.getCgiConfigWithValue("cf_video_category", str);
    }

    public void getEncryptedToken() {
        CgiMain.this.getCgiConfig("cf_encrypted_token");
    }

    /**
     * The reply's settings come back in extras. requestType is null, because this Bundle carries
     * no type key.
     */
    public void getAllSettings() {
        CgiMain.this.sendCommandMsg(CGI_CMD_GET_CONFIG_ALL, new Bundle());
    }

    public void getVdoStitch() {
        CgiMain.this.getCgiConfig("cf_vdo_stitch");
    }

    /**
     * Each setter sends CGI_CMD_SET_CONFIG with a one-element value list. The reply label comes
     * back as RequestContext.value.
     */
    public void setIntervalRecTime(String str) {
        CgiMain.this.setCgiConfigValues("cf_interval_rec_interval_time", str, null);
    }

    public void setBurstShot(String str) {
        CgiMain.this.setCgiConfigValues("cf_burst_shot", str, null);
    }

    public void setEvb(String str) {
        CgiMain.this.setCgiConfigValues("cf_evb", str, null);
    }

    public void setLoopRecordingTime(String str) {
        CgiMain.this.setCgiConfigValues("cf_loop_recording_time", str, null);
    }

    public void setCyclic(String str) {
        CgiMain.this.setCgiConfigValues("cf_cyclic", str, null);
    }

    public void setSound(String str) {
        CgiMain.this.setCgiConfigValues("cf_sound", str, null);
    }

    public void setEis(String str) {
        CgiMain.this.setCgiConfigValues("cf_eis", str, null);
    }

    public void setWdr(String str) {
        CgiMain.this.setCgiConfigValues("cf_wdr", str, null);
    }

    public void setTriggerAutoMode(String str) {
        CgiMain.this.setCgiConfigValues("cf_trigger_auto_mode", str, null);
    }

    public void setOledStandbyType(String str) {
        CgiMain.this.setCgiConfigValues("cf_oled_standby_type", str, null);
    }

    public void setDateStamp(String str) {
        CgiMain.this.setCgiConfigValues("cf_date_stamp", str, null);
    }

    public void setVideoDateStamp(String str) {
        CgiMain.this.setCgiConfigValues("cf_vdo_date_stamp", str, null);
    }

    public void setAutoPowerOff(String str) {
        CgiMain.this.setCgiConfigValues("cf_auto_power_off", str, null);
    }

    public void setLdc(String str) {
        CgiMain.this.setCgiConfigValues("cf_ldc", str, null);
    }

    public void setApModeSsid(String str) {
        CgiMain.this.setCgiConfigValues("cf_apmode_ssid", str, null);
    }

    public void setApModeEncryptKey(String str) {
        CgiMain.this.setCgiConfigValues("cf_apmode_encrypt_key", str, null);
    }

    public void setZoom(String str) {
        CgiMain.this.setCgiConfigValues("cf_zoom", str, null);
    }

    public void setAppConfirm(String str) {
        CgiMain.this.setCgiConfigValues("cf_app_confirm", str, null);
    }

    public void setLiveRes(String str) {
        CgiMain.this.setCgiConfigValues("cf2_live_res", str, null);
    }

    public void setPhotoResolution(String str) {
        CgiMain.this.setCgiConfigValues("cf2_photo_resolution", str, null);
    }

    /**
     * Sends a four-element value list in a fixed order: "mp4", "2:1", the caller's setting and
     * "30".
     */
    public void setVideoSetting(String setting) {
        logMessage("UI_ConfigSet_Video_Res" + setting, 2);
        ArrayList<String> value = new ArrayList<>();
        value.add("mp4");
        value.add("2:1");
        value.add(setting);
        value.add("30");
        CgiMain.this.sendCgiConfigSet("cf_video_setting", value);
    }

    /**
     * currentMode is set here before the command is even queued, and the mode-change event sets it
     * again from the device's reply. Any mode string other than remote, gallery or camera counts
     * as settings here.
     */
    public void switchMode(String mode, String liveviewValue, String cf_photo_type, String cf_video_type) {
        if (mode.equals("remote")) {
            currentMode = MODE_SWITCH_ROMOTE;
        } else if (mode.equals("gallery")) {
            currentMode = MODE_SWITCH_GALLERY;
        } else if (mode.equals("camera")) {
            currentMode = MODE_SWITCH_CAMERA;
        } else {
            currentMode = MODE_SWITCH_SETTINGS;
        }
        ArrayList<Node> values = new ArrayList<>();
        values.add(new Node("mode", mode));
        // If either type is null, both are replaced with photo_none and video_none, so a
        // half-filled pair is not sent.
        if (cf_photo_type == null || cf_video_type == null) {
            ArrayList<Node> element = new ArrayList<>();
            element.add(new Node("photo_type", "photo_none"));
            element.add(new Node("video_type", "video_none"));
            values.add(new Node("type", element));
        } else {
            ArrayList<Node> element = new ArrayList<>();
            element.add(new Node("photo_type", cf_photo_type));
            element.add(new Node("video_type", cf_video_type));
            values.add(new Node("type", element));
        }
        // The nested values (mode, then type with photo_type and video_type, then liveview_enable)
        // travel as a Node list in msg.obj rather than as Bundle entries.
        values.add(new Node("liveview_enable", liveviewValue));
        CgiMain.this.sendCgiConfigNodes("cf2_mode_switch", values);
    }

    public void setAutoBackup(String str) {
        CgiMain.this.setCgiConfigValue("cf_auto_backup", str);
    }

    public void setDscCustomizeName(String name) {
        CgiMain.this.setCgiConfigValue("cf_dsc_customize_name", name);
    }

    /**
     * Drops the database reader's cache, so that the next readDatabaseFile reads its own file.
     */
    public void resetCgi() {
        cache = null;
    }

    public void setCameraProfile(String cameraProfile) {
        CgiMain.this.setCgiConfigValue("cf_camera_profile", cameraProfile);
    }

    /**
     * Sends a Node list with filename and category under cf_video_category. setVideoCategoryValue
     * instead reads that key with a value.
     */
    public void setVideoCategory(String filename, String category) {
        ArrayList<Node> values = new ArrayList<>();
        values.add(new Node("filename", filename));
        values.add(new Node("category", category));
        CgiMain.this.sendCgiConfigNodes("cf_video_category", values);
    }

    public void setDecryptedToken(String token) {
        CgiMain.this.setCgiConfigValue("cf_decrypted_token", token);
    }

    public void setVdoStitch(String value) {
        CgiMain.this.setCgiConfigValue("cf_vdo_stitch", value);
    }

    /**
     * localFileFullPath must end with a path separator, because prepareOutputFile joins it to
     * localFileName by plain string concatenation.
     */
    public void getDatabase(String localFileFullPath, String localFileName) {
        Bundle data = new Bundle();
        data.putString("storage_path", localFileFullPath);
        data.putString("storage_name", localFileName);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DATABASE_START, data);
    }

    /**
     * Downloads the remote file in 32 KiB chunks to storage path + storage name, and records the
     * remote path so a cancel can name it.
     */
    public void getDescription(String remoteFileFullPath, String localFileFullPath, String localFileName) {
        Bundle data = new Bundle();
        data.putString("storage_path", localFileFullPath);
        data.putString("storage_name", localFileName);
        data.putString("file_fullpath", remoteFileFullPath);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DESCRIPTION_START, data);
    }

    /**
     * Unlike the large, small and thumbnail variants, fileFullPath is sent as given rather than
     * being built from a path and a name.
     */
    public void getOriginalFile(String fileFullPath, String storagePath, String storageName) {
        Bundle data = new Bundle();
        data.putString("storage_path", storagePath);
        data.putString("storage_name", storageName);
        data.putString("file_size", "ORG");
        data.putString("file_fullpath", fileFullPath);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_ORIGINAL_FILE_START, data);
    }

    /**
     * remotePath + remoteName is the path requested from the device, and storagePath with
     * storageName names the local file that is written. getSmallFile and getThumbnailFile do the same.
     */
    public void getLargeFile(String remotePath, String remoteName, String storagePath, String storageName) {
        Bundle data = new Bundle();
        data.putString("storage_path", storagePath);
        data.putString("storage_name", storageName);
        data.putString("file_size", "LRG");
        data.putString("file_fullpath", remotePath + remoteName);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_LARGE_FILE_START, data);
    }

    public void getSmallFile(String remotePath, String remoteName, String storagePath, String storageName) {
        Bundle data = new Bundle();
        data.putString("storage_path", storagePath);
        data.putString("storage_name", storageName);
        data.putString("file_size", "SM");
        data.putString("file_fullpath", remotePath + remoteName);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_SMALL_FILE_START, data);
    }

    public void getThumbnailFile(String remotePath, String remoteName, String storagePath, String storageName) {
        Bundle data = new Bundle();
        data.putString("storage_path", storagePath);
        data.putString("storage_name", storageName);
        data.putString("file_size", "TN");
        data.putString("file_fullpath", remotePath + remoteName);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_THUMBNAIL_FILE_START, data);
    }

    /**
     * The result comes back under CGI_CMD_DESTROYOBJECT with requestType cgi_destroyObject.
     */
    public void deleteObject(String remtePath) {
        Bundle data = new Bundle();
        data.putString("file_fullpath", remtePath);
        CgiMain.this.sendCommandMsg(CGI_CMD_DESTROYOBJECT, data);
    }

    /**
     * Makes two separate requests. The battery state goes to the command thread. While
     * dataPortStatus is DATA_PORT_DISCONNECT, a ping is also queued on the file thread over the
     * object socket, and that ping posts no result.
     */
    public void getBattery() {
        Bundle data = new Bundle();
        data.putString("type", "s_battery");
        data.putString("value", "0");
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_STATE, data);
        if (dataPortStatus == DATA_PORT_DISCONNECT) {
            CgiMain.this.sendFileReceiveHandlerMessage(CGI_CMD_PINGPONG, new Bundle());
            logMessage("CGI_CMD_PINGPONG by FilePort", 2);
        }
    }

    public void getCameraStatus() {
        Bundle data = new Bundle();
        data.putString("type", "s_camera_status");
        data.putString("value", "0");
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_STATE, data);
    }

    /**
     * Same state request as the other getters, but it carries the caller's value instead of "0".
     */
    public void sendMediaInfo(String value) {
        Bundle data = new Bundle();
        data.putString("type", "s_media_info");
        data.putString("value", value);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_STATE, data);
    }

    public void getVersion() {
        Bundle data = new Bundle();
        data.putString("type", "s_version");
        data.putString("value", "0");
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_STATE, data);
    }

    public void getCurrentRecordingTime() {
        Bundle data = new Bundle();
        data.putString("type", "s_current_recording_time");
        data.putString("value", "0");
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_STATE, data);
    }

    /**
     * Execute commands go through CGI_CMD_EXECUTE with the value wrapped in a one-element list.
     * The reply label comes back as RequestContext.value.
     */
    public void setDatetime(String datetime) {
        CgiMain.this.executeCgiList("e_datetime", datetime);
    }

    public void formatSd() {
        CgiMain.this.executeCgiList("e_format_sd", "0");
    }

    public void setRecording(String value) {
        CgiMain.this.executeCgiList("e_rec", value);
    }

    public void setCapture(String value) {
        CgiMain.this.executeCgiList("e_capture", value);
    }

    /**
     * Value "2" marks the data port as DATA_PORT_TIME_LAPSE before the command is queued, which
     * stops CAPTURE_DONE3 from restarting liveview. Other values leave dataPortStatus unchanged.
     */
    public void setTimeLapse(String value) {
        if (value.equals("2")) {
            dataPortStatus = DATA_PORT_TIME_LAPSE;
            logMessage("UI_Execute_Time_Lapse off", 2);
        }
        CgiMain.this.executeCgiList("e_time_lapse", value);
    }

    public void powerOff() {
        CgiMain.this.executeCgiList("e_power_off", "0");
    }

    public void initialize() {
        CgiMain.this.executeCgiList("e_initialize", "0");
    }

    public void setRecCapture(String value) {
        CgiMain.this.executeCgiList("e_rec_capture", value);
    }

    public void notifyWifiDisconnection() {
        CgiMain.this.executeCgiList("e_wifi_disconnection", "0");
    }

    public void releaseShutterKey() {
        CgiMain.this.executeCgiList("e_release_sh_key", "0");
    }

    public void setZoomCommand(String value) {
        CgiMain.this.executeCgiList("e_zoom", value);
    }

    public void setUtcDatetime(String datetime) {
        CgiMain.this.executeCgiList("e_utc_datetime", datetime);
    }

    /**
     * Clears the init flag before queuing, so the wait in CGI_CMD_START_PLAYVIDEO cannot end on an
     * init event left from an earlier playback.
     */
    public void startVideoPlayback(String fullPath, int startSec, int endSec) {
        mIsPlayVideoInit = false;
        ArrayList<String> values = new ArrayList<>();
        values.add(fullPath);
        values.add(Integer.toString(startSec));
        values.add(Integer.toString(endSec));
        CgiMain.this.executeCgiList("e_playvideo_start", values);
    }

    public void pausePlayback() {
        CgiMain.this.executeCgiList("e_playvideo_pause", "0");
    }

    public void resumePlayback() {
        CgiMain.this.executeCgiList("e_playvideo_resume", "0");
    }

    public void stopPlayback() {
        CgiMain.this.executeCgiList("e_playvideo_stop", "0");
    }

    /**
     * Sends fwChecksum as it currently stands, so it belongs after sendFirmwareUpdate has computed
     * the checksum for the same file. Otherwise the previous file's checksum, or 0, is sent.
     */
    public void updateFirmware() {
        ArrayList<String> value = new ArrayList<String>();
        value.add("0");
        value.add(Long.toString(fwChecksum));
        CgiMain.this.executeCgiList("e_fw_update", value);
    }

    public void syncGpsData() {
        CgiMain.this.executeCgiList("e_gps_data_sync", "0");
    }

    /**
     * Pairs up sourceFilenames as start,end items separated by spaces. For [a, b, c, d], pairCount
     * is 2 and the third value is "a,b c,d"; an odd last entry is ignored.
     */
    public void cutAndMergeVideo(String targetFilename, ArrayList<String> sourceFilenames) {
        ArrayList<String> values = new ArrayList<>();
        int pairCount = sourceFilenames.size() / 2;
        String tmpStr = new String();
        for (int i = 0; i < pairCount; i++) {
            tmpStr += sourceFilenames.get(i * 2) + ",";
            tmpStr += sourceFilenames.get(i * 2 + 1) + " ";
        }
        values.add(targetFilename);
        values.add(Integer.toString(pairCount));
        // Drops the trailing space. The list needs at least two entries, because with fewer tmpStr
        // stays empty and substring(0, -1) throws.
        values.add(tmpStr.substring(0, tmpStr.length() - 1));
        CgiMain.this.executeCgiList("e_video_cut_and_merge", values);
    }

    /**
     * The result arrives under CGI_CMD_EXECUTE. The EXECUTE_SPECIFIC_LIVEVIEW_DONE event handler
     * is what restarts liveview in remote mode.
     */
    public void setSpecificLiveview(String priority, String slot) {
        ArrayList<String> values = new ArrayList<>();
        values.add(priority);
        values.add(slot);
        CgiMain.this.executeCgiList("e_specific_liveview", values);
    }

    /**
     * The event-thread callers set mIsLiveviewRunning and build a fresh pool before calling this.
     */
    public void startLiveviewFrames() {
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_START_GET_LIVEVIEW_FRAME, new Bundle());
    }

    /**
     * Called from CGI_CMD_START_PLAYVIDEO once playback init has been seen or the wait has timed
     * out.
     */
    public void startPlaybackFrames() {
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_START_GET_PLAYBACK_FRAME, new Bundle());
    }

    /**
     * Reached only from CGI_CMD_SEND_DATA_INIT, after the device has accepted the file info.
     */
    private void startSendGeodata(String gpsFilePath, String gpsFileName) {
        Bundle data = new Bundle();
        data.putString("filePath", gpsFilePath);
        data.putString("fileName", gpsFileName);
        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_GPS_DATA_START, data);
    }

    /**
     * Sets ChunkSize on the caller's thread, then queues CGI_CMD_FW_UPDATE. That command measures
     * the file, announces it, computes fwChecksum and starts the upload. A packetSize of 0 or less
     * gives 262144-byte chunks.
     */
    public void sendFirmwareUpdate(String fwFilePath, String fwFileName, int packetSize) {
        if (packetSize <= 0)
            ChunkSize = 256 * 1024;
        else
            ChunkSize = packetSize;
        Bundle data = new Bundle();
        data.putString("type", "s_fw");
        data.putString("filePath", fwFilePath);
        data.putString("fileName", fwFileName);
        CgiMain.this.sendCommandMsg(CGI_CMD_FW_UPDATE, data);
    }

    /**
     * The default chunk is 131072 bytes. The device is told TargetFileFullPath as the file name,
     * while the local descFilePath + descFileName is the file that gets streamed.
     */
    public void sendDescriptionFile(String TargetFileFullPath, String descFilePath, String descFileName, int packetSize) {
        if (packetSize <= 0)
            ChunkSize = 128 * 1024;
        else
            ChunkSize = packetSize;
        Bundle data = new Bundle();
        data.putString("type", "s_description");
        data.putString("TargetFileFullPath", TargetFileFullPath);
        data.putString("filePath", descFilePath);
        data.putString("fileName", descFileName);
        CgiMain.this.sendCommandMsg(CGI_CMD_SEND_DATA_DESCRIPTION, data);
    }

    /**
     * Produces an empty version-2048 record, the layout readDatabaseFile treats as the newer
     * format.
     */
    public void resetDatabaseHeader(ResultRecord DB) {
        DB.reset();
        DB.version = 2048;
        DB.totalFiles = 0;
    }

    /**
     * Parses a little-endian database file made of a header, DB.totalFiles 72-byte entries and a
     * trailer timestamp. Version 2048 has a 48-byte header, an 8-byte trailer and binary date and
     * time fields. Any other version has a 40-byte header, a 4-byte trailer and ASCII date and
     * time. Reads go through readDatabase, so bytes left in the cache from an earlier file are
     * consumed first unless resetCgi ran.
     */
    public void readDatabaseFile(ResultRecord DB, String filePath) {
        DB.reset();
        getBuf = new byte[256];
        openInputFile(filePath);
        // The version comes first, as a signed 16-bit value: bytes 00 08 give 0x0800 = 2048.
        readDatabase(getBuf, 0, 2);
        DB.version = ByteArrayToShort(getBuf);
        readDatabase(getBuf, 0, 16);
        DB.model = new String(getBuf, 0, 16);
        DB.model = DB.model.trim();
        // The 2048 layout skips two bytes and then holds 32-bit counts, while older layouts hold
        // 16-bit counts directly.
        if (DB.version == 2048) {
            readDatabase(getBuf, 0, 2);
            readDatabase(getBuf, 0, 4);
            DB.totalFiles = ByteArrayToInt(getBuf, 4);
            readDatabase(getBuf, 0, 4);
            DB.groupCount = ByteArrayToInt(getBuf, 4);
        } else {
            readDatabase(getBuf, 0, 2);
            DB.totalFiles = ByteArrayToInt(getBuf, 2);
            readDatabase(getBuf, 0, 2);
            DB.groupCount = ByteArrayToInt(getBuf, 2);
        }
        readDatabase(getBuf, 0, 2);
        DB.bodySize = ByteArrayToShort(getBuf);
        if (DB.version == 2048) {
            readDatabase(getBuf, 0, 18);
            DB.source = new String(getBuf, 0, 18);
        } else {
            readDatabase(getBuf, 0, 16);
            DB.source = new String(getBuf, 0, 16);
        }
        logMessage("bodySize : " + DB.bodySize, 3);
        logMessage("version " + DB.version + " model " + DB.model + " totalFile " + DB.totalFiles + " numOfGroup " + DB.groupCount, 3);
        // Header sizes are 2+16+2+4+4+2+18 = 48 bytes for version 2048 and 2+16+2+2+2+16 = 40
        // otherwise. Entries are 72 bytes in both layouts.
        int headerLength = (DB.version == 2048) ? 48 : 40;
        int trailerLength = (DB.version == 2048) ? 8 : 4;
        int entryLength = 72;
        // Caps the entry count at what the file can hold. For a 272-byte version-2048 file, (272 -
        // 48 - 8) / 72 = 3, so a header claiming 10 files is cut to 3; a negative count is also
        // replaced by this bound.
        int maxEntries = Math.max(0, (fileSize - headerLength - trailerLength) / entryLength);
        if (DB.totalFiles < 0 || DB.totalFiles > maxEntries) {
            logMessage("totalFile " + DB.totalFiles + " exceeds database size, limited to " + maxEntries, 1);
            DB.totalFiles = maxEntries;
        }
        // Used only by the older layout, which numbers files within a group here because its own
        // index field is skipped.
        int groupId = -1;
        int relativeIndex = 1;
        for (int i = 0; i < DB.totalFiles; i++) {
            DatabaseEntry Item = new DatabaseEntry();
            // The version-2048 entry is 4+2+2+32+2+1+1+4+4+2+2+8+2+1+1+1+3 = 72 bytes.
            if (DB.version == 2048) {
                readDatabase(getBuf, 0, 4);//groupid
                Item.groupIndex = ByteArrayToInt(getBuf, 4);
                readDatabase(getBuf, 0, 2);//file in group
                Item.fileNumberInGroup = ByteArrayToShort(getBuf);
                readDatabase(getBuf, 0, 2);//file index in group
                Item.fileIndexInGroup = ByteArrayToShort(getBuf);
                readDatabase(getBuf, 0, 32);//file full path
                Item.fileFullPath = new String(getBuf, 0, 32);
                Item.fileFullPath = Item.fileFullPath.trim();
                readDatabase(getBuf, 0, 2);//file date year
                Item.year = ByteArrayToShort(getBuf);
                readDatabase(getBuf, 0, 1);//file date month
                Item.month = getBuf[0];
                readDatabase(getBuf, 0, 1);//file date day
                Item.day = getBuf[0];
                readDatabase(getBuf, 0, 4);//file date time
                Item.time = ByteArrayToInt(getBuf, 4);
                readDatabase(getBuf, 0, 4);//file Pre Recording Time
                Item.preRecordingTime = ByteArrayToInt(getBuf, 4);
                readDatabase(getBuf, 0, 2);//file width
                Item.width = ByteArrayToInt(getBuf, 2);
                readDatabase(getBuf, 0, 2);//file height
                Item.height = ByteArrayToInt(getBuf, 2);
                readDatabase(getBuf, 0, 8);//file size
                Item.fileSize = ByteArrayToLong(getBuf, 8);
                readDatabase(getBuf, 0, 2);//file duration
                Item.duration = ByteArrayToInt(getBuf, 2);
                readDatabase(getBuf, 0, 1);//file type
                Item.fileType = getBuf[0];
                readDatabase(getBuf, 0, 1);//file orientation
                Item.orientation = getBuf[0];
                readDatabase(getBuf, 0, 1);//protect byte
                // Flag byte: bit 0 is protected, bit 1 is360File, bit 2 have360Stitch. For
                // example, 0x05 sets protectedFile and have360Stitch.
                Item.protectedFile = (getBuf[0] & 0x01) != 0;
                Item.is360File = (getBuf[0] & 0x02) != 0;
                Item.have360Stitch = (getBuf[0] & 0x04) != 0;
                readDatabase(getBuf, 0, 3);//file reserved
            } else {
                // The older entry is 2+2+2+1+32+9+4+1+10+1+2+2+2+2 = 72 bytes, with date and time
                // stored as ASCII digits.
                readDatabase(getBuf, 0, 2);//Group ID
                Item.groupIndex = ByteArrayToInt(getBuf, 2);
                readDatabase(getBuf, 0, 2);//file in group
                Item.fileNumberInGroup = ByteArrayToShort(getBuf);
                // Consecutive entries with the same group id count up from 1, and a new id
                // restarts at 1: group ids 5, 5, 7 give indexes 1, 2, 1. A group that reappears
                // after another group starts again at 1.
                if (Item.groupIndex == groupId)
                    relativeIndex++;
                else {
                    groupId = Item.groupIndex;
                    relativeIndex = 1;
                }
                readDatabase(getBuf, 0, 2);
                Item.fileIndexInGroup = (short) relativeIndex;
                readDatabase(getBuf, 0, 1);
                Item.fileType = getBuf[0];
                readDatabase(getBuf, 0, 32);
                Item.fileFullPath = new String(getBuf, 0, 32);
                Item.fileFullPath = Item.fileFullPath.trim();
                // The date is nine ASCII bytes: four digits of year, two of month, two of day, and
                // a ninth byte that is read but not parsed. Non-digit text makes the parse calls
                // throw NumberFormatException.
                readDatabase(getBuf, 0, 9);
                String temp = new String(getBuf, 0, 9);
                Item.year = Short.parseShort(temp.substring(0, 4));
                Item.month = Byte.parseByte(temp.substring(4, 6));
                Item.day = Byte.parseByte(temp.substring(6, 8));
                readDatabase(getBuf, 0, 4);
                Item.fileSize = ByteArrayToLong(getBuf, 4);
                readDatabase(getBuf, 0, 1);
                Item.orientation = getBuf[0];
                readDatabase(getBuf, 0, 10);
                temp = new String(getBuf, 0, 10);
                // The time is ten ASCII bytes: HHMMSS plus three digits of milliseconds, then one
                // unused byte, converted to milliseconds. "123456789" followed by any byte gives
                // 12*3600000 + 34*60000 + 56*1000 + 789 = 45296789.
                Item.time = Integer.parseInt(temp.substring(0, 2)) * 60 * 60 * 1000;
                Item.time += Integer.parseInt(temp.substring(2, 4)) * 60 * 1000;
                Item.time += Integer.parseInt(temp.substring(4, 6)) * 1000;
                int temp0 = Item.time;
                Item.time = Integer.parseInt(temp.substring(6, 9)) + temp0;
                // Version 1536 stores a plain protected byte, where any nonzero value counts.
                // Other older versions use the same bit flags as version 2048.
                if (DB.version == 1536) {
                    readDatabase(getBuf, 0, 1);//protect byte
                    Item.protectedFile = getBuf[0] != 0;
                } else {
                    readDatabase(getBuf, 0, 1);//360 byte
                    logMessage("360 byte:" + getBuf[0], 4);
                    Item.protectedFile = (getBuf[0] & 0x01) != 0;
                    Item.is360File = (getBuf[0] & 0x02) != 0;
                    Item.have360Stitch = (getBuf[0] & 0x04) != 0;
                }
                readDatabase(getBuf, 0, 2);//duration
                Item.duration = ByteArrayToInt(getBuf, 2);
                readDatabase(getBuf, 0, 2);
                Item.width = ByteArrayToInt(getBuf, 2);
                readDatabase(getBuf, 0, 2);
                Item.height = ByteArrayToInt(getBuf, 2);
                // The last two bytes of an older entry are read only to keep the position aligned
                // with the next entry.
                readDatabase(getBuf, 0, 2);
            }
            DB.items.add(Item);
            logMessage("groupIndex " + Item.groupIndex + " fileNumberInGroup " + Item.fileNumberInGroup + " fileIndexInGroup " + Item.fileIndexInGroup, 4);
            logMessage("fileType " + Item.fileType + " fileFullPath " + Item.fileFullPath + " fileDate " + Item.year + " " + Item.month + " " + Item.day + " " + Item.time, 4);
            logMessage("nFileSize " + Item.fileSize + " orientation " + Item.orientation + " lPreRecordingTimeInMiniSec " + Item.preRecordingTime, 4);
            logMessage("bIsFileProtected " + Item.protectedFile + " bIs360File " + Item.is360File + " bHave360Stitch " + Item.have360Stitch, 4);
        }
        // The trailer timestamp is 8 bytes in version 2048. Otherwise it is 4 bytes, read as a
        // signed int.
        if (DB.version == 2048) {
            readDatabase(getBuf, 0, 8);
            DB.timestamp = ByteArrayToLong(getBuf, 8);
        } else {
            readDatabase(getBuf, 0, 4);
            DB.timestamp = ByteArrayToInt(getBuf, 4);
        }
        closeInputFile();
        logMessage("Database parse done", 3);
    }

    /**
     * Little-endian signed 16-bit. Bytes FF FF give -1 here, whereas ByteArrayToInt(b, 2) gives
     * 65535 for the same bytes.
     */
    private short ByteArrayToShort(byte[] b) {
        return (short) (((b[1] & 0xff) << 8) | (b[0] & 0xff));
    }

    /**
     * Little-endian to int. Length 2 is unsigned (0 to 65535); length 4 keeps the sign, so FF FF
     * FF FF gives -1. Any other length logs and returns 0.
     */
    private int ByteArrayToInt(byte[] b, int length) {
        int val = 0;
        switch (length) {
            case 2:
                val = ((b[1] & 0xff) << 8) | (b[0] & 0xff);
                break;
            case 4:
                val = (((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff));
                break;
            default:
                logMessage("ByteArrayToShort not handle", 1);
                break;
        }
        return val;
    }

    /**
     * Little-endian to long, widening each byte first, so length 4 is unsigned: FF FF FF FF gives
     * 4294967295. Other lengths log and return 0.
     */
    private long ByteArrayToLong(byte[] b, int length) {
        long val;
        switch (length) {
            case 4:
                val = (((b[3] & 0xffL) << 24) | ((b[2] & 0xffL) << 16) | ((b[1] & 0xffL) << 8) | (b[0] & 0xffL));
                break;
            case 8:
                val = (((b[7] & 0xffL) << 56) | ((b[6] & 0xffL) << 48) | ((b[5] & 0xffL) << 40)
                        | ((b[4] & 0xffL) << 32) | ((b[3] & 0xffL) << 24) | ((b[2] & 0xffL) << 16)
                        | ((b[1] & 0xffL) << 8) | (b[0] & 0xffL));
                break;
            default:
                logMessage("ByteArrayToLong not handle", 1);
                val = 0L;
                break;
        }
        return val;
    }

    /**
     * Returns 0 once the message is queued and -1 if the command thread is gone. Among the public
     * methods, only disconnect passes this on.
     */
    private int sendCommandMsg(int msgId, Bundle data) {
        return CgiMain.this.sendCommandMsgwithList(msgId, data, null);
    }

    /**
     * msg.obj carries the optional Node list. Only CGI_CMD_SET_CONFIG reads it, passing it to
     * setConfig.
     */
    private int sendCommandMsgwithList(int msgId, Bundle data, ArrayList<Node> list) {
        int nRet = 0;
        if (CgiCommandHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.obj = list;
            msg.setData(data);
            CgiCommandHandler.sendMessage(msg);
        } else {
            logMessage("CgiCommandHandler is null", 0);
            nRet = -1;
        }
        return nRet;
    }

    /**
     * Returns nothing: after the file thread has stopped, requests are only logged and dropped.
     */
    private void sendFileReceiveHandlerMessage(int msgId, Bundle data) {
        if (CgiFileReceiveHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.setData(data);
            CgiFileReceiveHandler.sendMessage(msg);
        } else {
            logMessage("CgiFileReceiveHandler is null", 0);
        }
    }

    private void sendEventHandlerMessage(int msgId, Bundle data) {
        if (CgiEventHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            msg.setData(data);
            CgiEventHandler.sendMessage(msg);
        } else {
            logMessage("CgiEventHandler is null", 0);
        }
    }

    /**
     * Wraps the RequestContext in a list inside a list under "reply_data", and the result handler
     * unwraps it with get(0).get(0), so both sides must change together. The raw ArrayList types
     * are what let this nesting pass the compile-time type of putParcelableArrayList.
     */
    private void sendCgiOnResultHandlerMessage(int msgId, RequestContext reqCtx) {
        if (CgiOnResultHandler != null) {
            Message msg = new Message();
            msg.what = msgId;
            Bundle data = new Bundle();
            ArrayList replyDataList = new ArrayList<>();
            ArrayList reqCtxList = new ArrayList<>();
            reqCtxList.add(reqCtx);
            replyDataList.add(reqCtxList);
            data.putParcelableArrayList("reply_data", replyDataList);
            msg.setData(data);
            CgiOnResultHandler.sendMessage(msg);
            logMessage("CgiOnResultHandler MsgId : " + msgId, 2);
        } else {
            logMessage("CgiOnResultHandler is null, MsgId : " + msgId, 0);
        }
    }

    /**
     * Sends only a type key, so the command thread calls getConfig.
     */
    private void getCgiConfig(String type) {
        Bundle data = new Bundle();
        data.putString("type", type);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_CONFIG, data);
    }

    private void getCgiState(String type) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("value", "0");
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_STATE, data);
    }

    private void getCgiConfigWithValue(String type, String value) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("value", value);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_GET_CONFIG, data);
    }

    private void setCgiConfigValue(String type, String value) {
        CgiMain.this.setCgiConfigValues(type, value, null);
    }

    /**
     * Builds a one- or two-element value list; value2 is left out when it is null.
     */
    private void setCgiConfigValues(String type, String value1, String value2) {
        ArrayList<String> values = new ArrayList<>();
        values.add(value1);
        if (value2 != null)
            values.add(value2);
        CgiMain.this.sendCgiConfigSet(type, values);
    }

    private void sendCgiConfigSet(String type, ArrayList<String> values) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putStringArrayList("value", values);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_SET_CONFIG, data);
    }

    /**
     * Used for nested values: the Node list bypasses the Bundle and travels in msg.obj.
     */
    private void sendCgiConfigNodes(String type, ArrayList<Node> values) {
        Bundle data = new Bundle();
        data.putString("type", type);
        CgiMain.this.sendCommandMsgwithList(CgiMain.CGI_CMD_SET_CONFIG, data, values);
    }

    private void executeCgiList(String type, String value) {
        Bundle data = new Bundle();
        ArrayList<String> values = new ArrayList<>();
        values.add(value);
        data.putString("type", type);
        data.putStringArrayList("value", values);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_EXECUTE, data);
    }

    /**
     * The list overload is for execute commands with several positional values, such as playback
     * start, firmware update and cut-and-merge.
     */
    private void executeCgiList(String type, ArrayList<String> values) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putStringArrayList("value", values);
        CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_EXECUTE, data);
    }

    /**
     * Called on the command thread after a successful connect. onConnectFailed, by contrast, is
     * also called from the file and event threads when a connection check fails.
     */
    public void onConnectSuccess() {
        logMessage("Connect Success", 3);
        mIsConnect = true;
    }

    public void onConnectFailed() {
        logMessage("Connect False", 3);
        mIsConnect = false;
    }

    /**
     * Runs one blocking CgiClient request per message, in queue order. Each case fills a fresh
     * RequestContext; then the connection is checked and the context is posted to the result
     * thread under msg.what. A command queued behind one that waits, such as a stream-init wait,
     * runs only after that wait ends.
     */
    private void createCgiCommandHandlerThread() {
        CgiCommandThread = new HandlerThread("CgiCommandThread");
        CgiCommandThread.start();
        CgiCommandHandler = new Handler(CgiCommandThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isStopCommandThread) {
                    logMessage("bIsStopCommandThread", 2);
                    return;
                }
                Bundle data = msg.getData();
                // resultCode carries the outcome to the listener: -1 for a null reply or a failed
                // connect, the device's nonzero count for a refused request, and 0 for success.
                // deviceAddress carries the request type, so results under one id can be told
                // apart.
                RequestContext reqCtx = new RequestContext();
                logMessage("CgiCommandHandler:" + msg.what, 2);
                switch (msg.what) {
                    // Resets the data port and liveview flags, builds a new CgiClient for the
                    // socket type in the Bundle, and connects with the command, data, event and
                    // file ports. On success the event loop is started; on failure -1 is reported
                    // and no event loop runs.
                    case CGI_CMD_CONNECT: {
                        dataPortStatus = DATA_PORT_DISCONNECT;
                        mIsLiveviewRunning = false;
                        // Each connect builds a fresh client. The socket type comes from the
                        // Bundle, i.e. the value setSocketType had set when connect was called.
                        cgiClient = new CgiClient(appContext, data.getInt("socket_Type"));
                        if (cgiClient.connectWithPorts(data.getString("ip"), data.getInt("command_port"),
                                data.getInt("data_port"), data.getInt("event_port"), data.getInt("file_receive_port"),
                                data.getInt("timeout"), data.getInt("socket_Type")) != 0) {
                            reqCtx.resultCode = -1;
                            break;
                        }
                        reqCtx.resultCode = 0;
                        onConnectSuccess();
                        CgiMain.this.sendEventHandlerMessage(CGI_EVENT_CONNECT, new Bundle());
                        break;
                    }
                    // mIsEventPause makes the event thread stop at its next poll step. A poll
                    // already in progress is not interrupted here.
                    case CGI_CMD_DISCONNECT: {
                        dataPortStatus = DATA_PORT_DISCONNECT;
                        mIsLiveviewRunning = false;
                        cgiClient.disconnect();
                        onConnectFailed();
                        reqCtx.resultCode = 0;
                        mIsEventPause = true;
                        break;
                    }
                    // A present value key selects getConfigValue. On success, cf_selftimer also
                    // returns the reply description, and cf_favorite_ap_list copies the reply's
                    // attribute list.
                    case CGI_CMD_GET_CONFIG: {
                        Session session;
                        if (data.getString("value") != null) {
                            session = cgiClient.getConfigValue(data.getString("type"), data.getString("value"));
                        } else {
                            session = cgiClient.getConfig(data.getString("type"));
                        }
                        if (session == null) {
                            logMessage("CGI config get null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI config get fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI config get success", 3);
                            logMessage("Config get result:" + session.returnCode, 3);
                            logMessage("Config get config value:" + session.label, 2);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = session.label;
                            if (reqCtx.requestType.equals("cf_selftimer")) {
                                reqCtx.secondaryValue = session.description;
                            } else if (reqCtx.requestType.equals("cf_favorite_ap_list")) {
                                reqCtx.attributes = new ArrayList<>(session.attributes);
                            }
                        }
                        break;
                    }
                    // The values come from the Bundle's string list and the Node list from
                    // msg.obj; either can be null, depending on which helper queued the command.
                    case CGI_CMD_SET_CONFIG: {
                        logMessage("Config set type:" + data.getString("type"), 3);
                        Session session = cgiClient.setConfig(data.getString("type"), data.getStringArrayList("value"), msg.obj);
                        if (session == null) {
                            logMessage("CGI config set null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI config set fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("Config set result:" + session.returnCode, 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = session.label;
                        }
                        break;
                    }
                    // Wraps the single Bundle value in a list for getState. On failure, value is
                    // set to the empty string, so listeners can read it without a null check.
                    case CGI_CMD_GET_STATE: {
                        ArrayList<String> value = new ArrayList<>();
                        value.add(data.getString("value"));
                        Session session = cgiClient.getState(data.getString("type"), value);
                        if (session == null) {
                            logMessage("CGI state get null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = "";
                        } else if (session.returnCode != 0) {
                            logMessage("CGI state get fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = "";
                        } else {
                            logMessage("CGI state get success", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = session.label;
                            reqCtx.secondaryValue = session.description;
                            reqCtx.title = session.tag;
                            reqCtx.extras = session.extras;
                            reqCtx.fileInfos = session.entries;
                        }
                        break;
                    }
                    // Replaces any liveview pool, asks the device to start pushing, then waits for
                    // the event thread to report liveview init. The init flag is cleared first, so
                    // only a new init event ends the wait.
                    case CGI_CMD_START_SPUSH: {
                        mIsLiveviewInit = false;
                        if (mLiveviewBufferPool != null) {
                            mLiveviewBufferPool.release();
                            mLiveviewBufferPool = null;
                        }
                        // Pool size comes from buffer_number and buffer_size in the Bundle;
                        // Bundle.getInt gives 0 for a missing key.
                        mLiveviewBufferPool = new BufferPool(data.getInt("buffer_number"), data.getInt("buffer_size"));
                        Session cmdResult = cgiClient.startSPush();
                        boolean bIsInitFail = false;
                        long counter = System.currentTimeMillis();
                        // Checks every 5 ms until the event thread sets mIsLiveviewInit or
                        // cgiClient.timeout milliseconds have passed; with a 3000 ms timeout that
                        // is about 600 checks. The command thread handles nothing else meanwhile,
                        // and the init event can only arrive while the event loop is running.
                        while (!mIsLiveviewInit) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (System.currentTimeMillis() - counter > cgiClient.timeout) {
                                bIsInitFail = true;
                                logMessage("CGI_CMD_START_LIVEVIEW wait init timeout!", 1);
                                break;
                            }
                        }
                        // A timed-out init wait counts as failure (-1) even if the start command
                        // itself succeeded.
                        if (cmdResult == null || bIsInitFail) {
                            reqCtx.resultCode = -1;
                        } else if (cmdResult.returnCode != 0) {
                            reqCtx.resultCode = cmdResult.returnCode;
                        } else {
                            mIsLiveviewRunning = true;
                            reqCtx.resultCode = 0;
                        }
                        break;
                    }
                    case CGI_CMD_STOP_SPUSH: {
                        Session cmdResult = cgiClient.stopSPush();
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                        } else if (cmdResult.returnCode != 0) {
                            reqCtx.resultCode = cmdResult.returnCode;
                        } else {
                            reqCtx.resultCode = 0;
                        }
                        break;
                    }
                    // The reply label becomes value. A successful e_playvideo_start queues
                    // CGI_CMD_START_PLAYVIDEO, which runs on this same thread after this result
                    // has been posted.
                    case CGI_CMD_EXECUTE: {
                        Session cmdResult2 = cgiClient.execute(data.getString("type"), data.getStringArrayList("value"));
                        if (cmdResult2 == null) {
                            logMessage("CGI execute get null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (cmdResult2.returnCode != 0) {
                            logMessage("CGI execute get fail", 1);
                            reqCtx.resultCode = cmdResult2.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI execute get success", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = cmdResult2.label;
                            if (reqCtx.requestType.equals("e_playvideo_start")) {
                                Bundle data_tmp = new Bundle();
                                CgiMain.this.sendCommandMsg(CgiMain.CGI_CMD_START_PLAYVIDEO, data_tmp);
                            }
                        }
                        break;
                    }
                    // Browses from start_index for request_count items. Only a null section is
                    // treated as failure; there is no return-code check.
                    case CGI_CMD_BROWSE: {
                        Section section = cgiClient.browse(0, "*", data.getInt("start_index"),
                                data.getInt("request_count"), "none");
                        if (section == null) {
                            logMessage("CGI browse null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = "cgi_browse";
                        } else {
                            logMessage("CGI browse success", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_browse";
                            reqCtx.section = section;
                        }
                        break;
                    }
                    case CGI_CMD_DESTROYOBJECT: {
                        logMessage("CGI_FILE_DELETE_OBJECT", 4);
                        Session session = cgiClient.destroyObject(data.getString("file_fullpath"));
                        if (session == null) {
                            logMessage("CGI delete object null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = "cgi_destroyObject";
                        } else if (session.returnCode != 0) {
                            logMessage("CGI delete object fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = "cgi_destroyObject";
                        } else {
                            logMessage("CGI delete object success", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_destroyObject";
                        }
                        break;
                    }
                    // Cancels by currentRemtePath, the path of the download most recently started
                    // on the file thread.
                    case CGI_CMD_GET_OBJECT_CANCEL: {
                        logMessage("CGI_CMD_GET_OBJECT_CANCEL", 4);
                        Session session = cgiClient.cancelSendingObject(currentRemtePath);
                        if (session == null) {
                            logMessage("CGI cancel object null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI cancel object fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI cancel object success", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                        }
                        break;
                    }
                    // With no type key (queued by sendDeviceInfo), getDeviceInfo runs; type
                    // i_wifi_direct calls getWifiDirectInfo with MacAddress and Ip. Any other type
                    // leaves the result null and reports -1.
                    case CGI_CMD_GET_DEVICE_INFORMATION: {
                        VersionInfo cmdResult3 = null;
                        if (data.getString("type") != null) {
                            if (data.getString("type").equals("i_wifi_direct")) {
                                cmdResult3 = cgiClient.getWifiDirectInfo(data.getString("type"), data.getString("MacAddress"), data.getString("Ip"));
                            }
                        } else {
                            cmdResult3 = cgiClient.getDeviceInfo(data.getString("development"), data.getString("os_version"),
                                    data.getString("app_version"), data.getString("guid"), data.getString("udid"),
                                    data.getString("picocam"));
                        }
                        if (cmdResult3 == null) {
                            logMessage("CGI Change Information null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI Change Information success", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.version = cmdResult3;
                        }
                        break;
                    }
                    // Opening and at once closing the file only sets fileSize to the local file's
                    // length for sendFileInfo. If the device accepts, startSendGeodata queues the
                    // GPS upload on the file thread.
                    case CGI_CMD_SEND_DATA_INIT: {
                        openInputFile(data.getString("filePath") + data.getString("fileName"));
                        closeInputFile();
                        Session session = cgiClient.sendFileInfo(data.getString("type"), fileSize, data.getString("fileName"), data.getInt("fileIndex"), data.getInt("totalNumber"));
                        if (session == null) {
                            logMessage("CGI MAIN: send data init fail", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI send data init fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI MAIN: send data init result:" + session.returnCode, 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = session.label;
                            startSendGeodata(data.getString("filePath"), data.getString("fileName"));
                        }
                        break;
                    }
                    // Sets mIsTransferCancelToFail whatever the reply, so a running upload sends
                    // its empty final chunk on its next step.
                    case CGI_CMD_CANCEL_SENDING_DATA: {
                        Session session = cgiClient.cancelSendingData();
                        mIsTransferCancelToFail = true;
                        if (session == null) {
                            logMessage("CGI MAIN: send data cancel fail", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = "cgi_cancelsendingdata";
                        } else if (session.returnCode != 0) {
                            logMessage("CGI send data cancel fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = "cgi_cancelsendingdata";
                        } else {
                            logMessage("CGI MAIN: send data cancel result:" + session.returnCode, 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_cancelsendingdata";
                        }
                        break;
                    }
                    // Replaces the playback pool with eight 150 KiB buffers, waits for the
                    // play-video init event, then starts the frame loop. A timed-out wait is only
                    // logged: frames are started and resultCode is 0 either way.
                    case CGI_CMD_START_PLAYVIDEO: {
                        if (mPlaybackBufferPool != null) {
                            mPlaybackBufferPool.release();
                            mPlaybackBufferPool = null;
                        }
                        mPlaybackBufferPool = new BufferPool(8, 150 * 1024);
                        long counter = System.currentTimeMillis();
                        // Waits for the event thread to report play video init. startVideoPlayback
                        // clears mIsPlayVideoInit before queuing, so only a fresh init event or the
                        // client timeout ends this wait.
                        while (!mIsPlayVideoInit) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (System.currentTimeMillis() - counter > cgiClient.timeout) {
                                logMessage("CGI_CMD_START_PLAYVIDEO wait init timeout!", 1);
                                break;
                            }
                        }
                        // mIsPlayVideoRunning is set even after a timed-out wait; the playback
                        // frame loop clears it when the stream ends.
                        mIsPlayVideoRunning = true;
                        startPlaybackFrames();
                        reqCtx.resultCode = 0;
                        break;
                    }
                    // Measures the firmware file, reads all of it into memory for the checksum,
                    // announces it with sendFileInfo and, if the device accepts, starts the
                    // chunked upload.
                    case CGI_CMD_FW_UPDATE: {
                        openInputFile(data.getString("filePath") + data.getString("fileName"));
                        closeInputFile();
                        File file = new File(data.getString("filePath") + data.getString("fileName"));
                        byte[] buffer = new byte[(int) file.length()];
                        try {
                            BufferedInputStream tmpBufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                            tmpBufferedInputStream.read(buffer, 0, buffer.length);
                            tmpBufferedInputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Session session = cgiClient.sendFileInfo(data.getString("type"), fileSize, data.getString("fileName"), 0, 0);
                        if (session == null) {
                            logMessage("CGI MAIN: send data init fail", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI send data init fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            // Sum of unsigned bytes modulo 256: bytes FF and 02 sum to 257,
                            // leaving 1. It is computed only when the device accepts the file
                            // info, so after a rejection fwChecksum keeps its previous value.
                            fwChecksum = 0;
                            for (byte b : buffer) {
                                fwChecksum += (b & 0xFF);
                            }
                            fwChecksum %= 256;
                            logMessage("FWchksum:" + fwChecksum, 2);
                            logMessage("CGI MAIN: send data init result:" + session.returnCode, 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = session.label;
                            // Hands the same Bundle, still carrying filePath and fileName, to
                            // CGI_FILE_SEND_FWUPDATE_DATA_START.
                            sendFileReceiveHandlerMessage(CGI_FILE_SEND_FWUPDATE_DATA_START, data);
                        }
                        break;
                    }
                    // On success the settings come back in extras.
                    case CGI_CMD_GET_CONFIG_ALL: {
                        Session session = cgiClient.getAllSettings();
                        if (session == null) {
                            logMessage("CGI all settings get null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI get all settings fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI get all settings success", 3);
                            logMessage("Config get result:" + session.returnCode, 3);
                            logMessage("Config get config value:" + session.label, 2);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.extras = session.extras;
                        }
                        break;
                    }
                    case CGI_CMD_GET_WIFI_INFO: {
                        Session cmdResult4 = cgiClient.getWifiInfo();
                        if (cmdResult4 == null) {
                            logMessage("CGI wifi info get null", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (cmdResult4.returnCode != 0) {
                            logMessage("CGI get wifi info fail", 1);
                            reqCtx.resultCode = cmdResult4.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI get wifi info success", 3);
                            logMessage("Config get config value:" + cmdResult4.label, 2);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = cmdResult4.label;
                            reqCtx.secondaryValue = cmdResult4.description;
                        }
                        break;
                    }
                    // Pings over the command socket; the file thread's ping goes over the object
                    // socket instead.
                    case CGI_CMD_PINGPONG: {
                        Session cmdResult5 = cgiClient.requestCgi("cgi_pingpong");
                        if (cmdResult5 == null) {
                            logMessage("CGI ping pong null", 0);
                            reqCtx.resultCode = -1;
                        } else if (cmdResult5.returnCode != 0) {
                            logMessage("CGI ping pong fail", 1);
                            reqCtx.resultCode = cmdResult5.returnCode;
                        } else {
                            logMessage("CGI ping pong success", 3);
                            reqCtx.resultCode = 0;
                        }
                        break;
                    }
                    // Same measure, announce and start sequence as the firmware upload, except
                    // that the device is told TargetFileFullPath and no checksum is computed.
                    case CGI_CMD_SEND_DATA_DESCRIPTION: {
                        openInputFile(data.getString("filePath") + data.getString("fileName"));
                        closeInputFile();
                        Session session = cgiClient.sendFileInfo(data.getString("type"), fileSize, data.getString("TargetFileFullPath"), 0, 0);
                        if (session == null) {
                            logMessage("CGI MAIN: send data init fail", 0);
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = data.getString("type");
                        } else if (session.returnCode != 0) {
                            logMessage("CGI send data init fail", 1);
                            reqCtx.resultCode = session.returnCode;
                            reqCtx.requestType = data.getString("type");
                        } else {
                            logMessage("CGI MAIN: send data init result:" + session.returnCode, 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = data.getString("type");
                            reqCtx.value = session.label;
                            sendFileReceiveHandlerMessage(CGI_FILE_SEND_DESCRIPTION_DATA_START, data);
                        }
                        break;
                    }
                    // Builds a client with type 1, registers sessionErrorCallback, connects with
                    // the MAC address and timeout from the Bundle, and on success starts the event
                    // loop like the IP connect does.
                    case CGI_CMD_CONNECT_BY_MAC: {
                        cgiClient = new CgiClient(appContext, 1);
                        cgiClient.setListener(sessionErrorCallback);
                        if (cgiClient.connect(data.getString("MAC_Address"), data.getInt("timeout"), 1, 2) != 0) {
                            reqCtx.resultCode = -1;
                            break;
                        }
                        reqCtx.resultCode = 0;
                        onConnectSuccess();
                        CgiMain.this.sendEventHandlerMessage(CGI_EVENT_CONNECT, new Bundle());
                        break;
                    }
                    // Unlike CGI_CMD_DISCONNECT, this leaves dataPortStatus, the liveview flag and
                    // mIsEventPause unchanged.
                    case CGI_CMD_DISCONNECT_BY_MAC: {
                        cgiClient.disconnectCmd();
                        onConnectFailed();
                        reqCtx.resultCode = 0;
                        break;
                    }
                    default:
                        break;
                }
                // After any command, if mIsConnect is true but the client reports itself
                // disconnected, mIsConnect is cleared. The result is posted either way.
                if (mIsConnect) {
                    logMessage("CgiCommandHandler:Check connection", 2);
                    if (reqCtx == null || !cgiClient.isConnected()) {
                        onConnectFailed();
                    }
                }
                // msg.what becomes the listener's msg_id, so results are told apart by command id
                // and then by requestType.
                CgiMain.this.sendCgiOnResultHandlerMessage(msg.what, reqCtx);
            }
        };
    }

    /**
     * Nulling the handler first makes sendCommandMsg return -1 instead of posting. quit drops
     * pending messages, and the loop waits 10 ms at a time until the thread has finished its
     * current message.
     */
    private void stopCgiCommandHandlerThread() {
        isStopCommandThread = true;
        CgiCommandHandler = null;
        CgiCommandThread.quit();
        while (CgiCommandThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CgiCommandThread = null;
    }

    /**
     * Runs one transfer step per message. A long transfer is split into START, CHUNK and END
     * messages, and each CHUNK queues the next one at the back of the queue, so requests posted by
     * callers run between chunks. The end of handleMessage posts the step's result unless the case
     * returned early.
     */
    private void createCgiFileReceiveHandlerThread() {
        CgiFileReceiveThread = new HandlerThread("CgiFileReceivThread");
        CgiFileReceiveThread.start();
        CgiFileReceiveHandler = new Handler(CgiFileReceiveThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // bNeedCheckConnection is set only by the four frame cases, which check the
                // connection whatever mIsConnect holds. bNeedReport is cleared only for liveview
                // frames, whose result has already gone to the listener.
                boolean bNeedCheckConnection = false;
                boolean bNeedReport = true;
                super.handleMessage(msg);
                if (isStopFileReceiveThread) {
                    return;
                }
                Bundle data = msg.getData();
                RequestContext reqCtx = new RequestContext();
                switch (msg.what) {
                    // Rechecks the port state on this thread, because it may have changed since
                    // getBattery queued the ping. It returns without posting any result.
                    case CGI_CMD_PINGPONG:
                        logMessage("DataPortStatus:" + dataPortStatus, 0);
                        if (dataPortStatus == DATA_PORT_DISCONNECT && !mIsLiveviewRunning) {
                            logMessage("[CgiFileReceiveThread]CGI_Main.CGI_CMD_PINGPONG_S", 0);
                            if (cgiClient.requestCgiFromObjectSocket("cgi_pingpong") == null) {
                                reqCtx.resultCode = -1;
                                dataPortStatus = DATA_PORT_DISCONNECT;
                                logMessage("[CgiFileReceiveThread]CGI_Main.CGI_CMD_PINGPONG cmdResult is null", 0);
                            }
                            logMessage("[CgiFileReceiveThread]CGI_Main.CGI_CMD_PINGPONG_E", 0);
                        }
                        return;
                    // Marks the data port as liveview before asking the device to push, and sets
                    // it back to DATA_PORT_DISCONNECT on failure. On success a pool of two 600 KiB
                    // buffers is created only if no caller has built one.
                    case CGI_FILE_START_GET_LIVEVIEW_FRAME: {
                        dataPortStatus = DATA_PORT_LIVEVIEW;
                        Session cmdResult = cgiClient.startLiveviewPush();
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                            dataPortStatus = DATA_PORT_DISCONNECT;
                            logMessage("[LIVEVIEW]CGI_CMD_START_GET_LIVEVIEW_FRAME fail:null result", 2);
                        } else if (cmdResult.returnCode != 0) {
                            reqCtx.resultCode = cmdResult.returnCode;
                            dataPortStatus = DATA_PORT_DISCONNECT;
                            logMessage("[LIVEVIEW]CGI_CMD_START_GET_LIVEVIEW_FRAME fail:" + cmdResult.returnCode, 2);
                        } else {
                            mIsLiveviewRunning = true;
                            reqCtx.resultCode = 0;
                            if (mLiveviewBufferPool == null) {
                                mLiveviewBufferPool = new BufferPool(2, 600 * 1024);
                            }
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK, new Bundle());
                        }
                        bNeedCheckConnection = true;
                        break;
                    }
                    // Reads one liveview frame into a pooled buffer. If acquire returns no buffer,
                    // it sleeps 3 ms and requeues itself, so frames are read only while a buffer
                    // is free.
                    case CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK: {
                        PooledBuffer pooledBuffer = mLiveviewBufferPool.acquire();
                        if (pooledBuffer == null) {
                            try {
                                logMessage("Wait LiveviewBuffer buffer!", 4);
                                Thread.sleep(3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK, new Bundle());
                            return;
                        }
                        reqCtx.info = new Frame(pooledBuffer);
                        pooledBuffer.startTime = System.currentTimeMillis();
                        int readResult = cgiClient.readFrame(reqCtx.info);
                        pooledBuffer.endTime = System.currentTimeMillis();
                        // On a read failure the buffer is freed here, the listener gets resultCode
                        // -1 and the loop is not requeued, so liveview stops.
                        if (readResult != 0) {
                            pooledBuffer.markFree();
                            reqCtx.resultCode = -1;
                        } else if (reqCtx.info.buffer.size <= 0) {
                            logMessage("[LIVEVIEW]LIVEVIEW chunk end.", 0);
                            pooledBuffer.markFree();
                            reqCtx.resultCode = 0;
                            mIsLiveviewRunning = false;
                            boolean bIsDeinitFail = false;
                            long counter = System.currentTimeMillis();
                            // Waits for the event thread's LIVE_VIEW_DEINIT_DONE to clear
                            // mIsLiveviewInit, checking every 5 ms. A timeout turns the reported
                            // resultCode into -1.
                            while (mIsLiveviewInit) {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (System.currentTimeMillis() - counter > cgiClient.timeout) {
                                    logMessage("[LIVEVIEW]CGI_NOTIFY_LIVEVIEW_ALREADY_END wait deinit timeout!", 1);
                                    bIsDeinitFail = true;
                                    break;
                                }
                            }
                            if (bIsDeinitFail) {
                                reqCtx.resultCode = -1;
                            }
                            // Dropping the pool reference makes the next liveview start build a
                            // new pool.
                            mLiveviewBufferPool = null;
                            if (currentMode != MODE_SWITCH_ROMOTE) {
                                CgiMain.this.sendCgiOnResultHandlerMessage(CGI_NOTIFY_LIVEVIEW_ALREADY_END, reqCtx);
                                logMessage("[LIVEVIEW]CurrentMode != MODE_SWITCH_ROMOTE CGI_NOTIFY_LIVEVIEW_ALREADY_END!", 3);
                            }
                            return;
                        } else {
                            reqCtx.resultCode = 0;
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_LIVEVIEW_FRAME_CHUNK, new Bundle());
                        }
                        // Frames are delivered straight to the listener on this thread
                        if (resultListener != null) {
                            if (reqCtx.resultCode == -1) {
                                onConnectFailed();
                            }
                            resultListener.onResult(msg.what, reqCtx);
                        }
                        bNeedReport = false;
                        bNeedCheckConnection = true;
                        break;
                    }
                    // The first playback chunk step is queued whatever the start reply was. A
                    // failed start is reported with its code while the chunk loop still runs.
                    case CGI_FILE_START_GET_PLAYBACK_FRAME: {
                        Session cmdResult = cgiClient.startVideoPush();
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                        } else if (cmdResult.returnCode != 0) {
                            reqCtx.resultCode = cmdResult.returnCode;
                        } else {
                            reqCtx.resultCode = 0;
                        }
                        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_PLAYBACK_FRAME_CHUNK, new Bundle());
                        bNeedCheckConnection = true;
                        break;
                    }
                    // Same buffer wait, read and end handling as the liveview loop, but each
                    // frame's result goes through the result thread with msg_id
                    // CGI_FILE_GET_PLAYBACK_FRAME_CHUNK, and the end notice is posted in every
                    // mode.
                    case CGI_FILE_GET_PLAYBACK_FRAME_CHUNK: {
                        PooledBuffer pooledBuffer = mPlaybackBufferPool.acquire();
                        if (pooledBuffer == null) {
                            try {
                                Thread.sleep(3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_PLAYBACK_FRAME_CHUNK, new Bundle());
                            return;
                        }
                        reqCtx.info = new Frame(pooledBuffer);
                        pooledBuffer.startTime = System.currentTimeMillis();
                        int readResult = cgiClient.readFrame(reqCtx.info);
                        pooledBuffer.endTime = System.currentTimeMillis();
                        // A read failure reports -1 through the result thread and ends the loop,
                        // because only a successful read requeues.
                        if (readResult != 0) {
                            pooledBuffer.markFree();
                            reqCtx.resultCode = -1;
                        } else if (reqCtx.info.buffer.size > 0) {
                            reqCtx.resultCode = 0;
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_PLAYBACK_FRAME_CHUNK, new Bundle());
                        } else {
                            pooledBuffer.markFree();
                            reqCtx.resultCode = 0;
                            mIsPlayVideoRunning = false;
                            boolean bIsDeinitFail = false;
                            long counter = System.currentTimeMillis();
                            while (mIsPlayVideoInit) {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (System.currentTimeMillis() - counter > cgiClient.timeout) {
                                    logMessage("CGI_NOTIFY_PLAYVIDEO_ALREADY_END wait deinit timeout!", 1);
                                    bIsDeinitFail = true;
                                    break;
                                }
                            }
                            if (bIsDeinitFail) {
                                reqCtx.resultCode = -1;
                            }
                            mPlaybackBufferPool = null;
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_NOTIFY_PLAYVIDEO_ALREADY_END, reqCtx);
                            return;
                        }
                        bNeedCheckConnection = true;
                        break;
                    }
                    // Setting dataPortStatus to 0 here, instead of DATA_PORT_GET_IMAGE_JPG, keeps
                    // GET_OBJECT_END from restarting liveview afterwards.
                    case CGI_FILE_GET_ORIGINAL_FILE_START:
                    case CGI_FILE_GET_LARGE_FILE_START:
                    case CGI_FILE_GET_SMALL_FILE_START:
                    case CGI_FILE_GET_THUMBNAIL_FILE_START: {
                        dataPortStatus = 0;
                        logMessage("Get Object Start msg.what " + msg.what, 4);
                        // 131074 bytes, two more than the 128 KiB chunk size requested from
                        // getObject just below.
                        fileBuffer = new byte[131074];
                        fileSize = 0;
                        CurrentFilePartialOffset = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        getObjectActive = true;
                        currentRemtePath = data.getString("file_fullpath");
                        currentLocalPath = data.getString("storage_path") + data.getString("storage_name");
                        // prepareOutputFile deletes any existing local file of that name before
                        // the first chunk arrives.
                        prepareOutputFile(data.getString("storage_path"), data.getString("storage_name"));
                        Log.d("[File Transfer]", "Send Get Object Start");
                        Session cmdResult = cgiClient.getObject(data.getString("file_fullpath"), data.getString("file_size"), 128 * 1024);
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                            dataPortStatus = DATA_PORT_DISCONNECT;
                        } else if (cmdResult.chunked) {
                            reqCtx.resultCode = cmdResult.returnCode;
                            reqCtx.requestType = "cgi_getObject";
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_OBJECT_CHUNK, new Bundle());
                        } else {
                            logMessage("CGI object get no file", 3);
                            reqCtx.resultCode = cmdResult.returnCode;
                            reqCtx.requestType = "cgi_getObject";
                            reqCtx.noFile = true;
                            getObjectActive = false;
                            dataPortStatus = DATA_PORT_DISCONNECT;
                        }
                        break;
                    }
                    // Same download as the START cases, but the port is marked
                    // DATA_PORT_GET_IMAGE_JPG. Every exit path, including a null reply and a
                    // no-file answer, ends by restarting liveview frames.
                    case CGI_FILE_GET_IMAGE_JPG: {
                        dataPortStatus = DATA_PORT_GET_IMAGE_JPG;
                        fileBuffer = new byte[131074];
                        fileSize = 0;
                        CurrentFilePartialOffset = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        getObjectActive = true;
                        currentRemtePath = data.getString("full_path");
                        currentLocalPath = data.getString("storage_path") + data.getString("storage_name");
                        prepareOutputFile(data.getString("storage_path"), data.getString("storage_name"));
                        Session cmdResult = cgiClient.getObject(data.getString("full_path"), "LRG", 128 * 1024);
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                            reqCtx.requestType = "cgi_image.jpg";
                            // A null reply still hands the port back to liveview before the -1
                            // result is posted.
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_START_GET_LIVEVIEW_FRAME, new Bundle());
                        } else if (cmdResult.chunked) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_image.jpg";
                            reqCtx.noFile = false;
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_OBJECT_CHUNK, new Bundle());
                        } else {
                            logMessage("CGI object get no file", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_image.jpg";
                            reqCtx.noFile = true;
                            // For the JPG path, the no-file answer is also reported as
                            // GET_OBJECT_DONE with noFile set.
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_DONE, reqCtx);
                            getObjectActive = false;
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_START_GET_LIVEVIEW_FRAME, new Bundle());
                        }
                        break;
                    }
                    // Fills fileBuffer with the next chunk, and tmpBlock.offset is the number of
                    // bytes received. A failure closes and deletes the partial file and goes to
                    // END with mIsTransferFail set; a count of zero is the normal end.
                    case CGI_FILE_GET_OBJECT_CHUNK: {
                        DataBlock tmpBlock = new DataBlock(fileBuffer, fileBuffer.length);
                        if (cgiClient.getObjectChunk(tmpBlock) != 0) {
                            reqCtx.resultCode = -1;
                            mIsTransferFail = true;
                            try {
                                outputStream.close();
                                deleteFile(currentLocalPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_OBJECT_END, new Bundle());
                            break;
                        }
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getObject";
                        // timeout is reused to carry this chunk's length to the listener, which
                        // receives one result per chunk. At the end, totalSize carries the total.
                        reqCtx.chunkSize = tmpBlock.offset;
                        fileSize += tmpBlock.offset;
                        // A zero-length chunk ends the download. This step returns without posting
                        // a CHUNK result, so the listener only sees END's notice for it.
                        if (tmpBlock.offset == 0) {
                            logMessage("get file done(0)", 3);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_OBJECT_END, new Bundle());
                            return;
                        }
                        // A missing output stream does not stop the loop: chunks are still drained
                        // from the device, and END reports FAIL.
                        if (outputStream != null) {
                            try {
                                outputStream.write(tmpBlock.data, 0, tmpBlock.offset);
                                CurrentFilePartialOffset = CurrentFilePartialOffset + tmpBlock.offset;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                mIsTransferFail = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                mIsTransferFail = true;
                            }
                        } else {
                            mIsTransferFail = true;
                        }
                        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_OBJECT_CHUNK, new Bundle());
                        break;
                    }
                    // Precedence is fail, then cancel, then done. totalSize is the byte total
                    // counted across all chunks, including bytes that could not be written.
                    case CGI_FILE_GET_OBJECT_END: {
                        Log.d("[File Transfer]", "Get Object Chunk End");
                        logMessage("CGI_FILE_GET_OBJECT_END", 2);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getObject";
                        reqCtx.chunkSize = 0;
                        reqCtx.totalSize = fileSize;
                        getObjectActive = false;
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (mIsTransferFail) {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_FAIL, reqCtx);
                        } else if (mIsTransferCancelToFail) {
                            deleteFile(currentLocalPath);
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_CANCEL, reqCtx);
                        } else {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_DONE, reqCtx);
                        }
                        // Image downloads hand the port back to liveview; all other downloads
                        // release it.
                        if (dataPortStatus == DATA_PORT_GET_IMAGE_JPG) {
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_START_GET_LIVEVIEW_FRAME, new Bundle());
                            return;
                        }
                        dataPortStatus = DATA_PORT_DISCONNECT;
                        return;
                    }
                    // fileSize is zeroed and then set again by openInputFile to the GPS file's
                    // length. The empty cgi_senddata XML goes first as its own chunk, before any
                    // file data.
                    case CGI_FILE_SEND_GPS_DATA_START: {
                        fileBuffer = new byte[ChunkSize + 2];
                        CurrentFilePartialOffset = 0;
                        fileSize = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        sendActive = true;
                        openInputFile(data.getString("filePath") + data.getString("fileName"));
                        if (cgiClient.sendData() == null) {
                            reqCtx.resultCode = -1;
                            closeInputFile();
                            break;
                        }
                        String empty_xml = "<?xml version='1.0' encoding='UTF-8'?><cgi_senddata></cgi_senddata>";
                        // The chunk buffer stays sized for file chunks; the header goes in its own array
                        DataBlock tmpBlock1 = new DataBlock(empty_xml.getBytes(), empty_xml.length());
                        if (cgiClient.sendChunk(tmpBlock1) == 0) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "s_geodata";
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_GPS_DATA_CHUNK, new Bundle());
                        } else {
                            reqCtx.resultCode = -1;
                        }
                        break;
                    }
                    // Reads the smaller of ChunkSize and the bytes left. With fileSize 300000 and
                    // ChunkSize 262144, the steps send 262144, then 37856, then an empty chunk
                    // that ends the upload. After a cancel, the next step sends the empty chunk at
                    // once.
                    case CGI_FILE_SEND_GPS_DATA_CHUNK: {
                        int readFileLength;
                        if ((fileSize > CurrentFilePartialOffset) && !mIsTransferCancelToFail) {
                            if ((fileSize - CurrentFilePartialOffset) >= ChunkSize)
                                readFileLength = ChunkSize;
                            else
                                readFileLength = fileSize - CurrentFilePartialOffset;
                            try {
                                inputStream.read(fileBuffer, 0, readFileLength);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            readFileLength = 0;
                        }
                        logMessage("fileSize " + fileSize + " CurrentFilePartialOffset " + CurrentFilePartialOffset, 4);
                        DataBlock tmpBlock = new DataBlock(fileBuffer, readFileLength);
                        if (cgiClient.sendChunk(tmpBlock) == 0) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_senddata";
                            CurrentFilePartialOffset = CurrentFilePartialOffset + readFileLength;
                            // An accepted zero-length chunk is the end marker. The END step then
                            // closes the file and reports.
                            if (readFileLength == 0) {
                                logMessage("send file done(0)", 3);
                                CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_GPS_DATA_END, new Bundle());
                                return;
                            }
                            logMessage("send chunk success", 3);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_GPS_DATA_CHUNK, new Bundle());
                            break;
                        }
                        // A rejected chunk closes the file and reports -1 under the CHUNK id. No
                        // END step follows, so neither DONE nor CANCEL is posted.
                        logMessage("send chunk fail", 0);
                        reqCtx.resultCode = -1;
                        closeInputFile();
                        break;
                    }
                    // Reports CANCEL if a cancel arrived during the upload, otherwise DONE.
                    case CGI_FILE_SEND_GPS_DATA_END: {
                        logMessage("CGI_FILE_SEND_GPS_DATA_END", 3);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_senddata";
                        sendActive = false;
                        closeInputFile();
                        if (mIsTransferFail) {
                            logMessage("impossible!!", 0);
                            return;
                        }
                        if (mIsTransferCancelToFail) {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_SEND_GPS_DATA_CANCEL, reqCtx);
                            return;
                        }
                        CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_SEND_GPS_DATA_DONE, reqCtx);
                        return;
                    }
                    // Like the object download, but with 32 KiB buffers and no remote path. A zero
                    // byte total at END marks the database as missing through databaseStatus.
                    case CGI_FILE_GET_DATABASE_START: {
                        dataPortStatus = 0;
                        logMessage("CGI_Main.CGI_FILE_GET_DATABASE_START", 2);
                        fileBuffer = new byte[32770];
                        fileSize = 0;
                        CurrentFilePartialOffset = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        databaseActive = true;
                        currentLocalPath = data.getString("storage_path") + data.getString("storage_name");
                        logMessage("create file start", 2);
                        prepareOutputFile(data.getString("storage_path"), data.getString("storage_name"));
                        logMessage("create file done", 2);
                        Session cmdResult = cgiClient.getDatabase();
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                            dataPortStatus = DATA_PORT_DISCONNECT;
                        } else if (cmdResult.chunked) {
                            reqCtx.resultCode = cmdResult.returnCode;
                            reqCtx.requestType = "cgi_getDatabase";
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DATABASE_CHUNK, new Bundle());
                        } else {
                            logMessage("CGI database get no file", 2);
                            reqCtx.resultCode = cmdResult.returnCode;
                            reqCtx.requestType = "cgi_getDatabase";
                            reqCtx.noFile = true;
                            databaseActive = false;
                            dataPortStatus = DATA_PORT_DISCONNECT;
                        }
                        break;
                    }
                    // Same chunk loop as object downloads, except that a failure closes and
                    // deletes the file and reports -1 without an END step, and write errors are
                    // only logged.
                    case CGI_FILE_GET_DATABASE_CHUNK: {
                        logMessage("CGI_Main.CGI_FILE_GET_DATABASE_CHUNK", 2);
                        DataBlock tmpBlock = new DataBlock(fileBuffer, fileBuffer.length);
                        if (cgiClient.getDatabaseChunk(tmpBlock) != 0) {
                            reqCtx.resultCode = -1;
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                    deleteFile(currentLocalPath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getDatabase";
                        reqCtx.chunkSize = tmpBlock.offset;
                        fileSize += tmpBlock.offset;
                        logMessage("fileSize = " + fileSize, 2);
                        if (tmpBlock.offset == 0) {
                            logMessage("get file done(0)", 2);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DATABASE_END, new Bundle());
                            return;
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.write(tmpBlock.data, 0, tmpBlock.offset);
                            }
                            CurrentFilePartialOffset = CurrentFilePartialOffset + tmpBlock.offset;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DATABASE_CHUNK, new Bundle());
                        break;
                    }
                    // fileSize holds the received byte count here, so an empty database gives
                    // databaseStatus -1 and a non-empty one 0. DATABASE_DONE carries the count as
                    // totalSize.
                    case CGI_FILE_GET_DATABASE_END: {
                        dataPortStatus = DATA_PORT_DISCONNECT;
                        logMessage("CGI_FILE_GET_DATABASE_END", 2);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getDatabase";
                        reqCtx.chunkSize = 0;
                        reqCtx.totalSize = fileSize;
                        getObjectActive = false;
                        if (fileSize == 0)
                            databaseStatus = -1;
                        else
                            databaseStatus = 0;
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_DATABASE_DONE, reqCtx);
                        return;
                    }
                    // The time-marker download uses 32 KiB buffers and records only the local
                    // path. A chunked reply queues the first chunk step.
                    case CGI_FILE_GET_VIDEO_TIME_MARKER_START: {
                        fileBuffer = new byte[32770];
                        fileSize = 0;
                        CurrentFilePartialOffset = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        timeMarkerActive = true;
                        currentLocalPath = data.getString("storage_path") + data.getString("storage_name");
                        prepareOutputFile(data.getString("storage_path"), data.getString("storage_name"));
                        Session cmdResult = cgiClient.getVideoTimeMarker();
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                        } else if (!cmdResult.chunked) {
                            logMessage("CGI VideoTimeMarker get no file", 3);
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_getVideoTimeMarker";
                            reqCtx.noFile = true;
                            timeMarkerActive = false;
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_VIDEO_TIME_MARKER_NO_FILE, reqCtx);
                            return;
                        } else {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "cgi_getVideoTimeMarker";
                        }
                        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_VIDEO_TIME_MARKER_CHUNK, new Bundle());
                        break;
                    }
                    // Same chunk loop as the other downloads. A failure reports -1 under the CHUNK
                    // id, and no END step runs.
                    case CGI_FILE_GET_VIDEO_TIME_MARKER_CHUNK: {
                        DataBlock tmpBlock = new DataBlock(fileBuffer, fileBuffer.length);
                        if (cgiClient.getVideoTimeMarkerChunk(tmpBlock) != 0) {
                            reqCtx.resultCode = -1;
                            try {
                                outputStream.close();
                                deleteFile(currentLocalPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getVideoTimeMarker";
                        reqCtx.chunkSize = tmpBlock.offset;
                        fileSize += tmpBlock.offset;
                        if (tmpBlock.offset == 0) {
                            logMessage("get file done(0)", 3);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_VIDEO_TIME_MARKER_END, new Bundle());
                            return;
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.write(tmpBlock.data, 0, tmpBlock.offset);
                            }
                            CurrentFilePartialOffset = CurrentFilePartialOffset + tmpBlock.offset;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_VIDEO_TIME_MARKER_CHUNK, new Bundle());
                        break;
                    }
                    // Reports through the generic object ids, so listeners see
                    // CGI_FILE_GET_OBJECT_DONE, FAIL or CANCEL for time markers too, with
                    // requestType cgi_getVideoTimeMarker to tell them apart.
                    case CGI_FILE_GET_VIDEO_TIME_MARKER_END: {
                        logMessage("CGI_FILE_GET_VIDEO_TIME_MARKER_END", 3);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getVideoTimeMarker";
                        reqCtx.chunkSize = 0;
                        reqCtx.totalSize = fileSize;
                        getObjectActive = false;
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (mIsTransferFail) {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_FAIL, reqCtx);
                            return;
                        }
                        if (mIsTransferCancelToFail) {
                            deleteFile(currentLocalPath);
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_CANCEL, reqCtx);
                            return;
                        }
                        CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_OBJECT_DONE, reqCtx);
                        return;
                    }
                    // The port is marked with 6 until END or a failed start. fileBuffer is
                    // replaced by the header's bytes below, which is why each CHUNK step allocates
                    // a new ChunkSize + 2 buffer.
                    case CGI_FILE_SEND_FWUPDATE_DATA_START: {
                        dataPortStatus = 6;
                        fileBuffer = new byte[ChunkSize + 2];
                        CurrentFilePartialOffset = 0;
                        fileSize = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        sendActive = true;
                        openInputFile(data.getString("filePath") + data.getString("fileName"));
                        if (cgiClient.sendData() == null) {
                            reqCtx.resultCode = -1;
                            closeInputFile();
                            dataPortStatus = DATA_PORT_DISCONNECT;
                            break;
                        }
                        String empty_xml = "<?xml version='1.0' encoding='UTF-8'?><cgi_senddata></cgi_senddata>";
                        fileBuffer = empty_xml.getBytes();
                        DataBlock tmpBlock1 = new DataBlock(fileBuffer, empty_xml.length());
                        if (cgiClient.sendChunk(tmpBlock1) == 0) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "s_fw";
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_FWUPDATE_DATA_CHUNK, new Bundle());
                        } else {
                            reqCtx.resultCode = -1;
                        }
                        break;
                    }
                    case CGI_FILE_SEND_FWUPDATE_DATA_CHUNK: {
                        // A new array on every step; with the 262144 default, that is 262146 bytes
                        // allocated per chunk.
                        fileBuffer = new byte[ChunkSize + 2];
                        logMessage("CGI_FILE_SEND_FWUPDATE_DATA_CHUNK", 2);
                        int readLength;
                        if ((fileSize > CurrentFilePartialOffset) && !mIsTransferCancelToFail) {
                            if ((fileSize - CurrentFilePartialOffset) >= ChunkSize)
                                readLength = ChunkSize;
                            else
                                readLength = fileSize - CurrentFilePartialOffset;
                            try {
                                inputStream.read(fileBuffer, 0, readLength);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            readLength = 0;
                        }
                        logMessage("fileSize " + fileSize + " CurrentFilePartialOffset " + CurrentFilePartialOffset, 2);
                        DataBlock tmpBlock = new DataBlock(fileBuffer, readLength);
                        // Progress goes out with each chunk result: extras hold the file size and
                        // the offset after this chunk, for example 262144 of 300000 after the
                        // first step.
                        if (cgiClient.sendChunk(tmpBlock) == 0) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "s_fw";
                            CurrentFilePartialOffset = CurrentFilePartialOffset + readLength;
                            reqCtx.extras = new Bundle();
                            reqCtx.extras.putInt("fileSize", fileSize);
                            reqCtx.extras.putInt("CurrentFilePartialOffset", CurrentFilePartialOffset);
                            if (readLength == 0) {
                                logMessage("send file done(0)", 3);
                                CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_FWUPDATE_DATA_END, new Bundle());
                                return;
                            }
                            logMessage("send chunk success", 3);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_FWUPDATE_DATA_CHUNK, new Bundle());
                            break;
                        }
                        logMessage("send chunk fail", 0);
                        reqCtx.resultCode = -1;
                        closeInputFile();
                        break;
                    }
                    // Frees the port and reports CANCEL or DONE. Sending e_fw_update with the
                    // checksum is a separate call, updateFirmware.
                    case CGI_FILE_SEND_FWUPDATE_DATA_END: {
                        dataPortStatus = DATA_PORT_DISCONNECT;
                        logMessage("CGI_FILE_SEND_FWUPDATE_DATA_END", 2);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "s_fw";
                        sendActive = false;
                        closeInputFile();
                        if (mIsTransferFail) {
                            logMessage("impossible!!", 0);
                            return;
                        }
                        if (mIsTransferCancelToFail) {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_SEND_FWUPDATE_DATA_CANCEL, reqCtx);
                            return;
                        }
                        CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_SEND_FWUPDATE_DATA_DONE, reqCtx);
                        return;
                    }
                    // Same upload start as GPS, with requestType s_description and the header in
                    // its own array.
                    case CGI_FILE_SEND_DESCRIPTION_DATA_START: {
                        fileBuffer = new byte[ChunkSize + 2];
                        CurrentFilePartialOffset = 0;
                        fileSize = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        sendActive = true;
                        openInputFile(data.getString("filePath") + data.getString("fileName"));
                        if (cgiClient.sendData() == null) {
                            reqCtx.resultCode = -1;
                            closeInputFile();
                            break;
                        }
                        String empty_xml = "<?xml version='1.0' encoding='UTF-8'?><cgi_senddata></cgi_senddata>";
                        // The chunk buffer stays sized for file chunks; the header goes in its own array
                        DataBlock tmpBlock1 = new DataBlock(empty_xml.getBytes(), empty_xml.length());
                        if (cgiClient.sendChunk(tmpBlock1) == 0) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "s_description";
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_DESCRIPTION_DATA_CHUNK, new Bundle());
                        } else {
                            reqCtx.resultCode = -1;
                        }
                        break;
                    }
                    // Same read-size rule as the GPS upload, with progress extras like the
                    // firmware upload.
                    case CGI_FILE_SEND_DESCRIPTION_DATA_CHUNK: {
                        int readLength;
                        if ((fileSize > CurrentFilePartialOffset) && !mIsTransferCancelToFail) {
                            if ((fileSize - CurrentFilePartialOffset) >= ChunkSize)
                                readLength = ChunkSize;
                            else
                                readLength = fileSize - CurrentFilePartialOffset;
                            try {
                                inputStream.read(fileBuffer, 0, readLength);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            readLength = 0;
                        }
                        logMessage("fileSize " + fileSize + " CurrentFilePartialOffset " + CurrentFilePartialOffset, 4);
                        DataBlock tmpBlock = new DataBlock(fileBuffer, readLength);
                        if (cgiClient.sendChunk(tmpBlock) == 0) {
                            reqCtx.resultCode = 0;
                            reqCtx.requestType = "s_description";
                            CurrentFilePartialOffset = CurrentFilePartialOffset + readLength;
                            reqCtx.extras = new Bundle();
                            reqCtx.extras.putInt("fileSize", fileSize);
                            reqCtx.extras.putInt("CurrentFilePartialOffset", CurrentFilePartialOffset);
                            if (readLength == 0) {
                                logMessage("send file done(0)", 3);
                                CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_DESCRIPTION_DATA_END, new Bundle());
                                return;
                            }
                            logMessage("send chunk success", 3);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_SEND_DESCRIPTION_DATA_CHUNK, new Bundle());
                            break;
                        }
                        logMessage("send chunk fail", 0);
                        reqCtx.resultCode = -1;
                        closeInputFile();
                        break;
                    }
                    // A cancelled description upload ends with no notice; only a normal end posts
                    // DESCRIPTION_DATA_DONE.
                    case CGI_FILE_SEND_DESCRIPTION_DATA_END: {
                        logMessage("CGI_FILE_SEND_DESCRIPTION_DATA_END", 3);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "s_description";
                        sendActive = false;
                        closeInputFile();
                        if (mIsTransferFail) {
                            logMessage("impossible!!", 0);
                            return;
                        }
                        if (!mIsTransferCancelToFail) {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_SEND_DESCRIPTION_DATA_DONE, reqCtx);
                        }
                        return;
                    }
                    // Requests 32 KiB chunks through getObjectFile and records the remote path, so
                    // a cancel can name it.
                    case CGI_FILE_GET_DESCRIPTION_START: {
                        logMessage("Get Description Start msg.what " + msg.what, 4);
                        fileBuffer = new byte[32770];
                        fileSize = 0;
                        CurrentFilePartialOffset = 0;
                        mIsTransferFail = false;
                        mIsTransferCancelToFail = false;
                        descriptionActive = true;
                        currentRemtePath = data.getString("file_fullpath");
                        currentLocalPath = data.getString("storage_path") + data.getString("storage_name");
                        prepareOutputFile(data.getString("storage_path"), data.getString("storage_name"));
                        Session cmdResult = cgiClient.getObjectFile(data.getString("file_fullpath"), 32 * 1024);
                        if (cmdResult == null) {
                            reqCtx.resultCode = -1;
                        } else if (cmdResult.chunked) {
                            reqCtx.resultCode = cmdResult.returnCode;
                            reqCtx.requestType = "cgi_getVideoDescription";
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DESCRIPTION_CHUNK, new Bundle());
                        } else {
                            logMessage("CGI Description get no file", 3);
                            reqCtx.resultCode = cmdResult.returnCode;
                            reqCtx.requestType = "cgi_getVideoDescription";
                            reqCtx.noFile = true;
                            descriptionActive = false;
                        }
                        break;
                    }
                    // Write errors are only logged. A chunk failure closes and deletes the file
                    // and reports -1 without an END step.
                    case CGI_FILE_GET_DESCRIPTION_CHUNK: {
                        DataBlock tmpBlock = new DataBlock(fileBuffer, fileBuffer.length);
                        if (cgiClient.getDescriptionChunk(tmpBlock) != 0) {
                            reqCtx.resultCode = -1;
                            try {
                                outputStream.close();
                                deleteFile(currentLocalPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getVideoDescription";
                        reqCtx.chunkSize = tmpBlock.offset;
                        fileSize += tmpBlock.offset;
                        if (tmpBlock.offset == 0) {
                            logMessage("get Description file done(0)", 3);
                            CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DESCRIPTION_END, new Bundle());
                            return;
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.write(tmpBlock.data, 0, tmpBlock.offset);
                                CurrentFilePartialOffset = CurrentFilePartialOffset + tmpBlock.offset;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        CgiMain.this.sendFileReceiveHandlerMessage(CGI_FILE_GET_DESCRIPTION_CHUNK, new Bundle());
                        break;
                    }
                    // A failed or cancelled description download ends with no notice to the
                    // listener.
                    case CGI_FILE_GET_DESCRIPTION_END: {
                        logMessage("CGI_FILE_GET_DESCRIPTION_END", 4);
                        reqCtx.resultCode = 0;
                        reqCtx.requestType = "cgi_getVideoDescription";
                        reqCtx.chunkSize = 0;
                        reqCtx.totalSize = fileSize;
                        descriptionActive = false;
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!mIsTransferFail && !mIsTransferCancelToFail) {
                            CgiMain.this.sendCgiOnResultHandlerMessage(CGI_FILE_GET_DESCRIPTION_DONE, reqCtx);
                        }
                        return;
                    }
                    default:
                        break;
                }
                // Frame starts and chunks check the connection even while mIsConnect is false, and
                // a -1 result also clears mIsConnect. Other steps check only while mIsConnect is
                // true, and both branches post the result under msg.what.
                if (bNeedCheckConnection) {
                    if (!cgiClient.isConnected()) {
                        onConnectFailed();
                    }
                    if (bNeedReport) {
                        if (reqCtx.resultCode == -1) {
                            onConnectFailed();
                        }
                        CgiMain.this.sendCgiOnResultHandlerMessage(msg.what, reqCtx);
                    }
                } else {
                    if (mIsConnect && (reqCtx == null || !cgiClient.isConnected())) {
                        onConnectFailed();
                    }
                    CgiMain.this.sendCgiOnResultHandlerMessage(msg.what, reqCtx);
                }
            }
        };
    }

    private void stopCgiFileReceiveHandlerThread() {
        isStopFileReceiveThread = true;
        CgiFileReceiveHandler = null;
        CgiFileReceiveThread.quit();
        while (CgiFileReceiveThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CgiFileReceiveThread = null;
    }

    /**
     * Polls device events. CGI_EVENT_CONNECT opens the stream; each CGI_EVENT_GET_EVENT_CHUNK
     * waits for one event, applies its side effects to shared flags, reports it and queues the
     * next poll. The gallery and specific-liveview handlers can sleep for seconds, which delays
     * later events.
     */
    private void createCgiEventHandlerThread() {
        CgiEventThread = new HandlerThread("CgiEventThread");
        CgiEventThread.start();
        CgiEventHandler = new Handler(CgiEventThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isStopEventThread) {
                    return;
                }
                RequestContext reqCtx = new RequestContext();
                switch (msg.what) {
                    // Queued by both connect paths. Its result is reported as
                    // CGI_NOTIFY_EVENT_DSC_STATUS, with value "none" on success, and the poll loop
                    // starts only when getEvent succeeds.
                    case CGI_EVENT_CONNECT: {
                        mIsEventPause = false;
                        Session cmdResult = cgiClient.getEvent();
                        if (cmdResult == null) {
                            logMessage("cmdResult 1", 2);
                            reqCtx.resultCode = -1;
                        } else if (cmdResult.returnCode != 0) {
                            logMessage("cmdResult 2", 2);
                            reqCtx.resultCode = cmdResult.returnCode;
                        } else {
                            logMessage("cmdResult 3", 2);
                            reqCtx.resultCode = 0;
                            reqCtx.value = "none";
                            CgiMain.this.sendEventHandlerMessage(CGI_EVENT_GET_EVENT_CHUNK, new Bundle());
                        }
                        // Posted whatever the outcome, so the listener learns whether event
                        // polling started.
                        CgiMain.this.sendCgiOnResultHandlerMessage(CGI_NOTIFY_EVENT_DSC_STATUS, reqCtx);
                        break;
                    }
                    case CGI_EVENT_GET_EVENT_CHUNK: {
                        logMessage("CGI_EVENT_GET_EVENT_CHUNK", 2);
                        // A pause ends the loop silently, with no result and no requeue; the next
                        // CGI_EVENT_CONNECT restarts it.
                        if (mIsEventPause) {
                            break;
                        }
                        EventChunk cmdResult2 = cgiClient.pollEvent();
                        // A failed poll also ends the loop without a result. mIsConnect is cleared
                        // only if the client reports that it is no longer connected.
                        if (cmdResult2.status == -1) {
                            logMessage("Event receive data fail", 3);
                            if (mIsConnect && !cgiClient.isConnected()) {
                                onConnectFailed();
                            }
                            break;
                        }
                        // Maps the code string to a notify id, which also serves as the message id
                        // passed to the listener.
                        int tmpInt = toEventCode(cmdResult2.eventCode);
                        logMessage("Get Event Msg  : 0x" + Integer.toHexString(tmpInt), 2);
                        switch (tmpInt) {
                            // These two cases drive the waits on mIsLiveviewInit in the command
                            // and file threads.
                            case CGI_NOTIFY_EVENT_LIVE_VIEW_INIT_DONE:
                                mIsLiveviewInit = true;
                                break;
                            case CGI_NOTIFY_EVENT_LIVE_VIEW_DEINIT_DONE:
                                mIsLiveviewInit = false;
                                break;
                            // In remote mode, a recording start begins liveview frames if none are
                            // running. If a stream is already marked running, the port is marked
                            // DATA_PORT_UNUSABLE instead.
                            case CGI_NOTIFY_EVENT_RECORDING_START_OK:
                                if (currentMode == MODE_SWITCH_ROMOTE) {
                                    if (!mIsLiveviewRunning) {
                                        mIsLiveviewRunning = true;
                                        mLiveviewBufferPool = new BufferPool(2, 600 * 1024);
                                        startLiveviewFrames();
                                    } else {
                                        dataPortStatus = DATA_PORT_UNUSABLE;
                                    }
                                }
                                break;
                            case CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE:
                                mIsPlayVideoInit = true;
                                break;
                            case CGI_NOTIFY_EVENT_PLAY_VIDEO_DEINIT_DONE:
                                mIsPlayVideoInit = false;
                                break;
                            // Copies the first item's fields into a single ServiceConfig, so this
                            // event is expected to carry at least one item.
                            case CGI_NOTIFY_EVENT_DSC_SEND_FILE_START: {
                                ServiceConfig serviceConfig = new ServiceConfig();
                                reqCtx.fileInfos = new ArrayList<>();
                                serviceConfig.fileFullPath = cmdResult2.items.get(0).fileFullPath;
                                serviceConfig.fileType = cmdResult2.items.get(0).fileType;
                                serviceConfig.fileSize = cmdResult2.items.get(0).fileSize;
                                serviceConfig.fileIndex = cmdResult2.items.get(0).fileIndex;
                                serviceConfig.groupTotalFile = cmdResult2.items.get(0).groupTotalFile;
                                reqCtx.fileInfos.add(serviceConfig);
                                break;
                            }
                            // Like SEND_FILE_START, but without fileSize.
                            case CGI_NOTIFY_EVENT_CAPTURE_DONE: {
                                ServiceConfig captureConfig = new ServiceConfig();
                                reqCtx.fileInfos = new ArrayList<>();
                                captureConfig.fileFullPath = cmdResult2.items.get(0).fileFullPath;
                                captureConfig.fileType = cmdResult2.items.get(0).fileType;
                                captureConfig.fileIndex = cmdResult2.items.get(0).fileIndex;
                                captureConfig.groupTotalFile = cmdResult2.items.get(0).groupTotalFile;
                                reqCtx.fileInfos.add(captureConfig);
                                break;
                            }
                            // Here an empty item list is accepted and yields a null path.
                            case CGI_NOTIFY_EVENT_VIDEO_CUT_AND_MERGE_DONE: {
                                ServiceConfig videoConfig = new ServiceConfig();
                                reqCtx.fileInfos = new ArrayList<>();
                                if (cmdResult2.items.size() == 0) {
                                    videoConfig.fileFullPath = null;
                                } else {
                                    videoConfig.fileFullPath = cmdResult2.items.get(0).fileFullPath;
                                }
                                reqCtx.fileInfos.add(videoConfig);
                                break;
                            }
                            case CGI_NOTIFY_EVENT_PIV_DONE:
                                reqCtx.value = cmdResult2.value;
                                break;
                            // Copies value, secondaryValue and extras, then sets photoSingleFlag
                            // from detail and currentMode from value. For gallery it releases the
                            // data port and blocks for up to 50 x 200 ms while liveview ends. For
                            // remote it starts liveview if none is running.
                            case CGI_NOTIFY_EVENT_CHANGE_MODE_DONE2:
                                reqCtx.value = cmdResult2.value;
                                reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                reqCtx.extras = cmdResult2.extras;
                                logMessage("[LIVEVIEW]Change mode done, check start liveview:" + reqCtx.value + " " + mIsLiveviewRunning, 4);
                                if (cmdResult2.detail.equals("photo_single")) {
                                    photoSingleFlag = 0;
                                } else {
                                    photoSingleFlag = 1;
                                }
                                // Unlike switchMode, unknown mode strings map to camera here, and
                                // the settings mode is spelled "setup".
                                if (reqCtx.value.equals("remote")) {
                                    currentMode = MODE_SWITCH_ROMOTE;
                                } else if (reqCtx.value.equals("gallery")) {
                                    // While this waits, the event thread handles nothing else.
                                    // Only the liveview loop on the file thread clears
                                    // mIsLiveviewRunning.
                                    currentMode = MODE_SWITCH_GALLERY;
                                    dataPortStatus = DATA_PORT_DISCONNECT;
                                    int i = 0;
                                    while (mIsLiveviewRunning) {
                                        if (i == LIVEVIEW_PORT_CONNECT_COUNTER) {
                                            logMessage("[Error]Change to gallery mode but live view still not chunk end!!", 0);
                                            break;
                                        }
                                        try {
                                            Thread.sleep(LIVEVIEW_PORT_CONNECT_INTERVAL);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        i++;
                                    }
                                } else if (reqCtx.value.equals("setup")) {
                                    currentMode = MODE_SWITCH_SETTINGS;
                                    dataPortStatus = DATA_PORT_DISCONNECT;
                                } else {
                                    currentMode = MODE_SWITCH_CAMERA;
                                }
                                // mIsLiveviewRunning is set before the start is queued, so a
                                // repeated event does not start a second stream.
                                if (reqCtx.value.equals("remote") && !mIsLiveviewRunning) {
                                    mIsLiveviewRunning = true;
                                    mLiveviewBufferPool = new BufferPool(2, 600 * 1024);
                                    startLiveviewFrames();
                                }
                                break;
                            // Passes the value and a copy of the scanned attribute list.
                            case CGI_NOTIFY_EVENT_SCAN_WIFI_AP_DONE:
                                reqCtx.value = cmdResult2.value;
                                reqCtx.attributes = new ArrayList<>(cmdResult2.attributes);
                                break;
                            // These four events pass value and all items, and PIV_DONE2 also
                            // passes secondaryValue.
                            case CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE2:
                            case CGI_NOTIFY_EVENT_PIV_DONE2:
                            case CGI_NOTIFY_EVENT_RECORDING_DONE2:
                            case CGI_NOTIFY_EVENT_DSC_DELETE_FILE_DONE:
                                reqCtx.value = cmdResult2.value;
                                if (tmpInt == CGI_NOTIFY_EVENT_PIV_DONE2) {
                                    reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                }
                                reqCtx.fileInfos = new ArrayList<>();
                                reqCtx.fileInfos.addAll(cmdResult2.items);
                                break;
                            case CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE3:
                                reqCtx.value = cmdResult2.value;
                                reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                // Restarts liveview after a capture only in remote mode, with
                                // photoSingleFlag 1 and no time lapse in progress. A stream still
                                // marked running sets DATA_PORT_UNUSABLE instead.
                                if (currentMode == MODE_SWITCH_ROMOTE && photoSingleFlag == 1 && dataPortStatus != DATA_PORT_TIME_LAPSE) {
                                    if (!mIsLiveviewRunning) {
                                        mIsLiveviewRunning = true;
                                        mLiveviewBufferPool = new BufferPool(2, 600 * 1024);
                                        startLiveviewFrames();
                                    } else {
                                        dataPortStatus = DATA_PORT_UNUSABLE;
                                    }
                                }
                                break;
                            case CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3:
                                reqCtx.value = cmdResult2.value;
                                reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                break;
                            case CGI_NOTIFY_EVENT_DSC_PIV_DONE3:
                                reqCtx.value = cmdResult2.value;
                                reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                reqCtx.title = cmdResult2.detail;
                                break;
                            case CGI_NOTIFY_EVENT_RECORDING_STOP_START:
                                logMessage("[CP] event REC STOP", 3);
                                reqCtx.value = cmdResult2.value;
                                break;
                            case CGI_NOTIFY_EVENT_DSC_RECORD_NEW_FILE:
                                reqCtx.fileInfos = new ArrayList<>();
                                reqCtx.fileInfos.addAll(cmdResult2.items);
                                break;
                            case CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE:
                                logMessage("Get message CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE", 3);
                                reqCtx.value = cmdResult2.value;
                                reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                break;
                            // Value-only events.
                            case CGI_NOTIFY_EVENT_DSC_STATUS:
                            case CGI_NOTIFY_EVENT_INFORM_HOST_CONNECTION_STATUS:
                            case CGI_NOTIFY_EVENT_EXECUTE_WIFI_DIRECT_DONE:
                            case CGI_NOTIFY_EVENT_WFD_CONNECTED_DONE:
                                reqCtx.value = cmdResult2.value;
                                break;
                            // In remote mode, waits up to 200 x 50 ms, about 10 seconds, for the
                            // current liveview to end, then starts a new one. If it is still
                            // running after the wait, dataPortStatus is set to 3.
                            case CGI_NOTIFY_EVENT_EXECUTE_SPECIFIC_LIVEVIEW_DONE:
                                reqCtx.value = cmdResult2.value;
                                reqCtx.secondaryValue = cmdResult2.secondaryValue;
                                if (currentMode == MODE_SWITCH_ROMOTE) {
                                    int waitCount = 0;
                                    while (mIsLiveviewRunning) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (++waitCount == 200)
                                            break;
                                    }
                                    if (!mIsLiveviewRunning) {
                                        mIsLiveviewRunning = true;
                                        mLiveviewBufferPool = new BufferPool(2, 600 * 1024);
                                        startLiveviewFrames();
                                    } else {
                                        dataPortStatus = 3;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (tmpInt == -1 && tmpInt == 37273) {
                            reqCtx.resultCode = -1;
                            CgiMain.this.sendCgiOnResultHandlerMessage(msg.what, reqCtx);
                            break;
                        }
                        // The poll's result code becomes resultCode, the mapped event code becomes
                        // the message id the listener sees, and the next poll is queued.
                        reqCtx.resultCode = cmdResult2.status;
                        CgiMain.this.sendCgiOnResultHandlerMessage(tmpInt, reqCtx);
                        CgiMain.this.sendEventHandlerMessage(CGI_EVENT_GET_EVENT_CHUNK, new Bundle());
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    private void stopCgiEventHandlerThread() {
        isStopEventThread = true;
        CgiEventHandler = null;
        CgiEventThread.quit();
        while (CgiEventThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CgiEventThread = null;
    }

    /**
     * Only delivers results: it unpacks each RequestContext and calls the listener in the order
     * the messages were posted, so results from the command, file and event threads arrive one at
     * a time.
     */
    private void createCgiOnResultHandlerThread() {
        CgiOnResultThread = new HandlerThread("CgiOnResultThread");
        CgiOnResultThread.start();
        CgiOnResultHandler = new Handler(CgiOnResultThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isStopResultThread) {
                    return;
                }
                // Unpacks the nesting built by sendCgiOnResultHandlerMessage. resultListener is
                // read at delivery time, so a listener set after posting still receives the
                // result, and a null one drops it.
                RequestContext reqCtx = (RequestContext) ((ArrayList) msg.getData().getParcelableArrayList("reply_data").get(0)).get(0);
                if (resultListener != null) {
                    resultListener.onResult(msg.what, reqCtx);
                }
            }
        };
    }

    /**
     * Stopped last by destroy; results still queued at that point are discarded.
     */
    private void stopCgiOnResultHandlerThread() {
        isStopResultThread = true;
        CgiOnResultHandler = null;
        CgiOnResultThread.quit();
        while (CgiOnResultThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        CgiOnResultThread = null;
    }

    /**
     * Matches the device's event code as an exact string, and only 4C also accepts lowercase.
     * Listed codes map to 37120 plus their hex value. "99" yields 37273 by the same rule, though
     * no named constant holds it, and anything unlisted yields CGI_NOTIFY_EVENT_UNKNOWN; a null
     * string throws.
     */
    private int toEventCode(String codeData) {
        int resultCode;
        if (codeData.equals("0")) {
            logMessage("CGI_NOTIFY_EVENT_DISCONNECTION", 3);
            resultCode = CGI_NOTIFY_EVENT_DISCONNECTION;
        } else if (codeData.equals("1")) {
            logMessage("CGI_NOTIFY_EVENT_POWER_OFF", 3);
            resultCode = CGI_NOTIFY_EVENT_POWER_OFF;
        } else if (codeData.equals("2")) {
            logMessage("CGI_NOTIFY_EVENT_SNAP_KEY", 3);
            resultCode = CGI_NOTIFY_EVENT_SNAP_KEY;
        } else if (codeData.equals("3")) {
            logMessage("CGI_NOTIFY_EVENT_CAPTURE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_CAPTURE_DONE;
        } else if (codeData.equals("4")) {
            logMessage("CGI_NOTIFY_EVENT_REC_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_REC_DONE;
        } else if (codeData.equals("5")) {
            logMessage("CGI_NOTIFY_EVENT_PIV_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_PIV_DONE;
        } else if (codeData.equals("6")) {
            logMessage("CGI_NOTIFY_EVENT_LOW_BATTERY", 3);
            resultCode = CGI_NOTIFY_EVENT_LOW_BATTERY;
        } else if (codeData.equals("7")) {
            logMessage("CGI_NOTIFY_EVENT_MEMORY_FULL", 3);
            resultCode = CGI_NOTIFY_EVENT_MEMORY_FULL;
        } else if (codeData.equals("8")) {
            logMessage("CGI_NOTIFY_EVENT_MODE_CHANGE", 3);
            resultCode = CGI_NOTIFY_EVENT_MODE_CHANGE;
        } else if (codeData.equals("9")) {
            logMessage("CGI_NOTIFY_EVENT_CHARGE_STOP", 3);
            resultCode = CGI_NOTIFY_EVENT_CHARGE_STOP;
        } else if (codeData.equals("A")) {
            logMessage("CGI_NOTIFY_EVENT_CHARGE_START", 3);
            resultCode = CGI_NOTIFY_EVENT_CHARGE_START;
        } else if (codeData.equals("B")) {
            logMessage("CGI_NOTIFY_EVENT_RESET_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_RESET_DONE;
        } else if (codeData.equals("C")) {
            logMessage("CGI_NOTIFY_EVENT_FORMAT_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_FORMAT_DONE;
        } else if (codeData.equals("D")) {
            logMessage("CGI_NOTIFY_EVENT_RECORDING_START_OK", 3);
            resultCode = CGI_NOTIFY_EVENT_RECORDING_START_OK;
        } else if (codeData.equals("E")) {
            logMessage("CGI_NOTIFY_EVENT_RECORDING_START_FAIL", 3);
            resultCode = CGI_NOTIFY_EVENT_RECORDING_START_FAIL;
        } else if (codeData.equals("F")) {
            logMessage("CGI_NOTIFY_EVENT_DCF_FULL", 3);
            resultCode = CGI_NOTIFY_EVENT_DCF_FULL;
        } else if (codeData.equals("10")) {
            logMessage("CGI_NOTIFY_EVENT_RECORDING_STOP_START", 3);
            resultCode = CGI_NOTIFY_EVENT_RECORDING_STOP_START;
        } else if (codeData.equals("11")) {
            logMessage("CGI_NOTIFY_EVENT_LIVE_VIEW_INIT_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_LIVE_VIEW_INIT_DONE;
        } else if (codeData.equals("12")) {
            logMessage("CGI_NOTIFY_EVENT_LIVE_VIEW_DEINIT_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_LIVE_VIEW_DEINIT_DONE;
        } else if (codeData.equals("13")) {
            logMessage("CGI_NOTIFY_EVENT_CHANGE_MODE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_CHANGE_MODE_DONE;
        } else if (codeData.equals("14")) {
            logMessage("CGI_NOTIFY_EVENT_CAMERA_OVER_HEAT", 3);
            resultCode = CGI_NOTIFY_EVENT_CAMERA_OVER_HEAT;
        } else if (codeData.equals("15")) {
            logMessage("CGI_NOTIFY_EVENT_CANCEL_RECEIVE_DATA_FROM_APP", 3);
            resultCode = CGI_NOTIFY_EVENT_CANCEL_RECEIVE_DATA_FROM_APP;
        } else if (codeData.equals("16")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_SEND_FILE_START", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_SEND_FILE_START;
        } else if (codeData.equals("17")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_SEND_FILE_PAUSE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_SEND_FILE_PAUSE;
        } else if (codeData.equals("18")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_SEND_FILE_RESUME", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_SEND_FILE_RESUME;
        } else if (codeData.equals("19")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_SEND_FILE_CNACEL", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_SEND_FILE_CNACEL;
        } else if (codeData.equals("1A")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_CLOSE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_CLOSE;
        } else if (codeData.equals("1B")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_OPEN", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_FLASH_LAMPSHADE_OPEN;
        } else if (codeData.equals("1C")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_USB_PLUG_IN", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_USB_PLUG_IN;
        } else if (codeData.equals("1D")) {
            logMessage("CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_PLAY_VIDEO_INIT_DONE;
        } else if (codeData.equals("1E")) {
            logMessage("CGI_NOTIFY_EVENT_PLAY_VIDEO_DEINIT_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_PLAY_VIDEO_DEINIT_DONE;
        } else if (codeData.equals("1F")) {
            logMessage("CGI_NOTIFY_EVENT_VIDEO_CUT_AND_MERGE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_VIDEO_CUT_AND_MERGE_DONE;
        } else if (codeData.equals("20")) {
            logMessage("CGI_NOTIFY_EVENT_CHANGE_MODE_DONE2", 3);
            resultCode = CGI_NOTIFY_EVENT_CHANGE_MODE_DONE2;
        } else if (codeData.equals("21")) {
            logMessage("CGI_NOTIFY_EVENT_CONNECT_WIFI_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_CONNECT_WIFI_DONE;
        } else if (codeData.equals("22")) {
            logMessage("CGI_NOTIFY_EVENT_SET_PHOTO_SIZE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_SET_PHOTO_SIZE_DONE;
        } else if (codeData.equals("23")) {
            logMessage("CGI_NOTIFY_EVENT_SET_VIDEO_SIZE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_SET_VIDEO_SIZE_DONE;
        } else if (codeData.equals("24")) {
            logMessage("CGI_NOTIFY_EVENT_SET_LIVEVIEW_RESOLUTION_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_SET_LIVEVIEW_RESOLUTION_DONE;
        } else if (codeData.equals("25")) {
            logMessage("CGI_NOTIFY_EVENT_SCAN_WIFI_AP_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_SCAN_WIFI_AP_DONE;
        } else if (codeData.equals("26")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE2", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE2;
        } else if (codeData.equals("27")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_STATUS", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_STATUS;
        } else if (codeData.equals("28")) {
            logMessage("CGI_NOTIFY_EVENT_VIDEO_RECORDING_STATUS", 3);
            resultCode = CGI_NOTIFY_EVENT_VIDEO_RECORDING_STATUS;
        } else if (codeData.equals("29")) {
            logMessage("CGI_NOTIFY_EVENT_INFORM_HOST_CONNECTION_STATUS", 3);
            resultCode = CGI_NOTIFY_EVENT_INFORM_HOST_CONNECTION_STATUS;
        } else if (codeData.equals("2A")) {
            logMessage("CGI_NOTIFY_EVENT_AP_MODE_ENABLE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_AP_MODE_ENABLE_DONE;
        } else if (codeData.equals("2B")) {
            logMessage("CGI_NOTIFY_EVENT_STATION_MODE_ENABLE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_STATION_MODE_ENABLE_DONE;
        } else if (codeData.equals("2C")) {
            logMessage("CGI_NOTIFY_EVENT_AP_MODE_DISABLE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_AP_MODE_DISABLE_DONE;
        } else if (codeData.equals("2D")) {
            logMessage("CGI_NOTIFY_EVENT_STATION_MODE_DISABLE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_STATION_MODE_DISABLE_DONE;
        } else if (codeData.equals("2E")) {
            logMessage("CGI_NOTIFY_EVENT_REGIST_FAVORITE_AP_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_REGIST_FAVORITE_AP_DONE;
        } else if (codeData.equals("2F")) {
            logMessage("CGI_NOTIFY_EVENT_TIMELAPSE_START_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_TIMELAPSE_START_DONE;
        } else if (codeData.equals("30")) {
            logMessage("CGI_NOTIFY_EVENT_CAPTURE_START", 3);
            resultCode = CGI_NOTIFY_EVENT_CAPTURE_START;
        } else if (codeData.equals("31")) {
            logMessage("CGI_NOTIFY_EVENT_TIMELAPSE_STOP_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_TIMELAPSE_STOP_DONE;
        } else if (codeData.equals("32")) {
            logMessage("CGI_NOTIFY_EVENT_PIV_DONE2", 3);
            resultCode = CGI_NOTIFY_EVENT_PIV_DONE2;
        } else if (codeData.equals("33")) {
            logMessage("CGI_NOTIFY_EVENT_RECORDING_DONE2", 3);
            resultCode = CGI_NOTIFY_EVENT_RECORDING_DONE2;
        } else if (codeData.equals("34")) {
            logMessage("CGI_NOTIFY_EVENT_SET_LDC_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_SET_LDC_DONE;
        } else if (codeData.equals("35")) {
            logMessage("CGI_NOTIFY_EVENT_EXECUTE_WIFI_DIRECT_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_EXECUTE_WIFI_DIRECT_DONE;
        } else if (codeData.equals("36")) {
            logMessage("CGI_NOTIFY_EVENT_EXECUTE_SPECIFIC_LIVEVIEW_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_EXECUTE_SPECIFIC_LIVEVIEW_DONE;
        } else if (codeData.equals("37")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_STATUS_VIDEO_RECORDING_WITH_LIVEVIEW", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_STATUS_VIDEO_RECORDING_WITH_LIVEVIEW;
        } else if (codeData.equals("38")) {
            logMessage("CGI_NOTIFY_EVENT_WFD_CONNECTED_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_WFD_CONNECTED_DONE;
        } else if (codeData.equals("39")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_DELETE_FILE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_DELETE_FILE_DONE;
        } else if (codeData.equals("3A")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_RECORD_NEW_FILE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_RECORD_NEW_FILE;
        } else if (codeData.equals("40")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_CANCEL_GETTING_OBJECT", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_CANCEL_GETTING_OBJECT;
        } else if (codeData.equals("43")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_FILE_RECEVING_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_FILE_RECEVING_DONE;
        } else if (codeData.equals("44")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE3", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_CAPTURE_DONE3;
        } else if (codeData.equals("45")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_PIV_DONE3", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_PIV_DONE3;
        } else if (codeData.equals("46")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_RECORDING_DONE3;
        } else if (codeData.equals("48")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_CONNECT_TOAP_FAIL", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_CONNECT_TOAP_FAIL;
        } else if (codeData.equals("49")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_FILE_RECEIVING_CANCEL", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_FILE_RECEIVING_CANCEL;
        } else if (codeData.equals("4C") || codeData.equals("4c")) {
            logMessage("Get event" + codeData.toString() + "return CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_FILE_DIVIDED_DONE;
        } else if (codeData.equals("4D")) {
            logMessage("CGI_NOTIFY_EVENT_DSC_FIEL_RECEIVE_DONE", 3);
            resultCode = CGI_NOTIFY_EVENT_DSC_FIEL_RECEIVE_DONE;
        } else if (codeData.equals("99")) {
            resultCode = 37273;
        } else {
            logMessage("CGI_NOTIFY_EVENT_UNKNOW! " + codeData, 1);
            resultCode = CGI_NOTIFY_EVENT_UNKNOWN;
        }
        return resultCode;
    }

    /**
     * Creates FullPath's directories if needed, replaces any existing file with an empty one and
     * opens outputStream on it. FullPath must end with a separator: "/a/b/" + "x.jpg" gives
     * /a/b/x.jpg, while "/a/b" would give /a/bx.jpg.
     */
    private void prepareOutputFile(String FullPath, String Filename) {
        File destinationDir = new File(FullPath);
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }
        File destinationFile = new File(FullPath + Filename);
        if (!destinationFile.exists()) {
            try {
                destinationFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The existing file is deleted and recreated, so a new download starts from an empty
            // file.
            destinationFile.delete();
            try {
                destinationFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            outputStream = new FileOutputStream(FullPath + Filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens inputStream and sets fileSize from available(), which for a local file is its length
     * in bytes. The command thread's size checks rely on this before they close the stream again.
     */
    private void openInputFile(String Filename) {
        try {
            inputStream = new FileInputStream(Filename);
            fileSize = inputStream.available();
            logMessage("fileSize " + fileSize, 3);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads through a 1 MB cache that is refilled from the input file when it runs short
    private int readDatabase(byte[] buffer, int start, int length) {
        // len is the number of bytes read from the stream during this call, or 0 when the cache
        // already held the data. readDatabaseFile ignores it.
        int len;
        // The first use fills the cache with up to 1 MiB.
        if (cache == null) {
            byte[] inputbuffer = new byte[1024 * 1024];
            try {
                len = inputStream.read(inputbuffer, 0, 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
                len = 0;
            }
            cache = ByteBuffer.wrap(inputbuffer, 0, len);
        } else {
            len = 0;
        }
        int remaining = cache.remaining();
        // A field that straddles the end of the cache is split: the remaining bytes are copied,
        // the cache is refilled with the next 1 MiB, and the rest comes from the new cache. With 3
        // bytes left and a 4-byte read, 3 bytes come from the old window and 1 from the new.
        if (length > remaining) {
            if (remaining > 0) {
                cache.get(buffer, start, remaining);
                start += remaining;
                length -= remaining;
            }
            try {
                byte[] inputbuffer = new byte[1024 * 1024];
                len = inputStream.read(inputbuffer, 0, 1024 * 1024);
                cache = ByteBuffer.wrap(inputbuffer, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cache.get(buffer, start, length);
        return len;
    }

    /**
     * Closes the stream but leaves the field referring to it, and does nothing when no stream was
     * ever opened.
     */
    private void closeInputFile() {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteFile(String filePath) {
        new File(filePath).delete();
    }

    /**
     * Maps 3 to BT_MODE, 1 to USB_MODE, and every other value, including 2, to WIFI_MODE (0).
     */
    private void storeSocketType(int value) {
        if (value == 3)
            socketType = BT_MODE;
        else if (value == 1)
            socketType = USB_MODE;
        else
            socketType = WIFI_MODE;
    }

    /**
     * Receives the session error codes that sessionErrorCallback forwards.
     */
    public interface ErrorListener {
        void onError(int errorCode);
    }

    /**
     * msg_id is the command, file, event or notify id the result belongs to. result carries
     * resultCode plus whichever fields that case filled in.
     */
    public interface ResultListener {
        void onResult(int msg_id, RequestContext result);
    }
}
