/*
 * Drives a device's CGI interface by sending small XML documents as HTTP requests over separate
 * HttpClient connections for commands, events and object transfers, and turns the XML replies into
 * Session, EventChunk, VersionInfo and Section results. Nearly every request follows one path. It
 * builds an XML body, sends it with sendRequest, advances sequenceNo, borrows a BufferPool buffer
 * as the response body, reads the reply with receiveResponse, parses it with parseXml into
 * NodeGroup lists, picks values out with indexOf and getValue, then marks the buffer free. connect
 * or connectWithPorts must run first, since sendRequest refuses a null or disconnected client.
 * Transfers take two steps: a request on the object client starts them, then the chunk methods
 * read or write bytes on that same client.
 */
package app.ble.cgi;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import app.Logger;
import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import app.socket.SocketServer;
import GeneralFunction.buffer.BufferPool;
import GeneralFunction.buffer.PooledBuffer;

/**
 * Holds one HttpClient per channel, the pool of response buffers and the running sequence number.
 * No method here synchronizes, so all requests on one instance share the pool and the counter
 * without locking.
 */
public class CgiClient {
    /**
     * Carries the configuration, state and execute requests, plus the information, browse and
     * cancel calls. Both connect methods create it and apply the timeout field once it opens.
     */
    private HttpClient cmdSocket = null;
    private HttpClient videoSocket = null;
    /**
     * Carries bulk traffic: liveview frames, object and database downloads, and uploads with their
     * chunks. Only connectWithPorts creates it, so the transfer methods need that connection path.
     */
    private HttpClient objectSocket = null;
    /**
     * Receives the replies read by getEvent and pollEvent. Both connect methods give it timeout 0
     * once it is open, and getEvent switches it to the timeout field only for its own request.
     */
    private HttpClient eventSocket = null;
    /**
     * Four buffers of bufferSize bytes, lent out as response bodies. Each path that acquires one
     * marks it free before a normal return, on success and on failure alike.
     */
    private BufferPool bufferPool = null;
    /**
     * Created once in the constructor and handed to every HttpClient built here; its progress
     * callbacks reach sessionListener.
     */
    private SocketServer socketServer = null;
    /**
     * Static, so every instance shares it, and each constructor call replaces the value that later
     * connect calls use when they create clients.
     */
    private static Context context;

    /**
     * Read when a connect method has opened the command and object clients, and on every getEvent
     * call. A change made after connecting therefore reaches only getEvent until the next connect.
     */
    public int timeout = 30000;
    /**
     * Length of each pooled array, and so the length of the body array handed to receiveResponse
     * on the pooled request paths.
     */
    private final int bufferSize = 40960;

    /**
     * Start value of sequenceNo, and the value it wraps back to after 0xffff.
     */
    private static int defaultRetry = 10;

    /**
     * Counter passed to buildCgiUrl with each request and advanced by incrementSequence after
     * every successful send, so it runs 10, 11, and so on up to 65535, then back to 10.
     */
    private int sequenceNo = defaultRetry;

    /**
     * Target of sessionListener. It must be set through setListener before SocketServer reports
     * progress, because the forwarding callback calls it without a null check.
     */
    private ProgressListener listener;

    /**
     * The type value is kept in mode, which decides whether isConnected checks only the command
     * client (mode 1) or the command and object clients. No socket is opened here; that waits for
     * a connect call.
     */
    public CgiClient(Context context, int type) {
        CgiClient.context = context;
        this.mode = type;
        this.cmdSocket = null;
        this.videoSocket = null;
        this.eventSocket = null;
        this.objectSocket = null;
        this.socketServer = new SocketServer(context);
        // sessionListener is an instance field with an initializer, and Java runs every field
        // initializer before the constructor body, so the listener is already built when it is
        // registered here.
        this.socketServer.Observe(sessionListener);
        // sendCommand and sendSetCommand treat a null from acquire as a failed receive, while the
        // other request paths use the acquired buffer directly.
        this.bufferPool = new BufferPool(4, bufferSize);
    }

    /**
     * Sends msg to Logger under the fixed tag CGI_Command; type is passed on unchanged.
     */
    static void log(String msg, int type) {
        Logger.log("CGI_Command", msg, type);
    }

    /**
     * Frees only the buffer pool and leaves the clients open, so call disconnect first when
     * tearing down.
     */
    public void release() {
        if (this.bufferPool != null) {
            this.bufferPool.release();
        }
    }

    private int state = 0;

    // disconnect all session
    public int disconnect() {
        this.cmdSocket.closeSocket();
        this.objectSocket.closeSocket();
        this.eventSocket.closeSocket();
        return 0;
    }

    /**
     * Opens the command client and, only if that succeeds, the event client, both addressed by
     * macAddress with a null IP and port -1; 10000 and 50000 are passed as the fourth openSocket
     * argument. Returns 0 when both open and -1 otherwise, and a failed attempt still leaves the
     * new HttpClient objects in the fields.
     */
    public int connect(String macAddress, int timeoutMs, int cmdConnectType, int eventConnectType) {
        Boolean isSuccessConnected = true;
        this.cmdSocket = new HttpClient(context, this.socketServer);
        if (this.cmdSocket.openSocket(null, -1, macAddress, 10000, timeoutMs, cmdConnectType) != 0) {
            isSuccessConnected = false;
        } else {
            // The command timeout is set only after its socket has opened.
            this.cmdSocket.setTimeout(this.timeout);
            this.eventSocket = new HttpClient(context, this.socketServer);
            if (this.eventSocket.openSocket(null, -1, macAddress, 50000, timeoutMs, eventConnectType) != 0) {
                isSuccessConnected = false;
            } else {
                // getEvent restores timeout 0 after each of its requests, so the event client
                // stays at this setting between calls.
                this.eventSocket.setTimeout(0);
            }
        }
        return (isSuccessConnected)? 0:-1;
    }
    /**
     * Closes only the command client and leaves the event and object clients open; always returns
     * 0.
     */
    public int disconnectCmd(){
        this.cmdSocket.closeSocket();
        return 0;
    }
    /**
     * Creates all three clients up front, then opens command, object and event against the same
     * serverIp on their own ports, stopping at the first failure. Returns 0 only if all three
     * open.
     */
    public int connectWithPorts(String serverIp, int httpControlPort, int reservedPort,
                                int httpEventPort, int httpObjectPort, int timeoutMs, int connectType) {
        Boolean isSuccessConnected = true;
        this.cmdSocket = new HttpClient(context, this.socketServer);
        this.objectSocket = new HttpClient(context, this.socketServer);
        this.eventSocket = new HttpClient(context, this.socketServer);
        if (this.cmdSocket.openSocket(serverIp, httpControlPort, serverIp,
                httpControlPort, timeoutMs, connectType) != 0) {
            isSuccessConnected = false;
        }else{
            if (this.objectSocket.openSocket(serverIp, httpObjectPort, serverIp, httpObjectPort,
                    timeoutMs, connectType) != 0){
                isSuccessConnected = false;
            }else{
                if (this.eventSocket.openSocket(serverIp, httpEventPort, serverIp, httpEventPort,
                        timeoutMs, connectType) != 0){
                    isSuccessConnected = false;
                }else{
                    // Timeouts are set only when all three clients have opened, so after a partial
                    // failure none of them gets the timeout field.
                    this.cmdSocket.setTimeout(this.timeout);
                    this.objectSocket.setTimeout(this.timeout);
                    this.eventSocket.setTimeout(0);
                }
            }
        }

        return (isSuccessConnected)? 0:-1;
    }

    /**
     * The cs_settings minor makes sendCommand flatten every setting into session.extras, keyed by
     * setting name. The result is null when the send or receive fails or the status is not 200.
     */
    public Session getAllSettings() {
        Session session = new Session();
        Session tempSession = sendCommand(this.cmdSocket, "cgi_all_settings", "cs_settings", null, null, null);
        if(tempSession==null){
            return null;
        }
        else{
            session = tempSession;
            return session;
        }

    }
    /**
     * Reads w_ssid into label and w_ip_address into description from the first cgi_wifi_info
     * group, so a 200 reply without that element fails on content.get(0). A missing tag gives
     * null.
     */
    public Session getWifiInfo(){
        Session session = null;
        Session tempSession = sendCommand(this.cmdSocket, "cgi_wifi_info", null, null, null, null);
        if(tempSession==null){
            return null;
        }
        else{
            log("get cgi_wifi_info", 4);
            session = tempSession;
            session.label = getValue("w_ssid", session.content.get(0));
            session.description = getValue("w_ip_address", session.content.get(0));
            return session;
        }
    }

    /**
     * Sends cgi_cfget with type as the minor element and no child values. For cf_video_category
     * the label comes from the category tag; for any other type it comes from val.
     */
    public Session getConfigValue(String type,String subtype){
        Session session = null;
        Session tempSession = sendCommand(this.cmdSocket, "cgi_cfget", type, subtype, null, null);
        if(tempSession==null){
            return null;
        }
        else{
            session = tempSession;
            if(type.equals("cf_video_category")){
                session.label = getValue("category", session.content.get(0));
            }
            else{
                session.label = getValue("val", session.content.get(0));
            }
            return session;
        }
    }

    /**
     * Both branches send the same cgi_cfget request; the type only changes how the reply is read
     * afterwards.
     */
    public Session getConfig(String type) {
        Session session = null;
        Session tempSession = new Session();
        log("CGI_ConfigGet--type:" + type, 3);
        if ("cf_selftimer".equals(type)) {
            log("go with CGI_CommandForGetSelfTimer", 3);
            tempSession = sendCommand(this.cmdSocket, "cgi_cfget", type, null, null,
                    null);
        } else {
            tempSession = sendCommand(this.cmdSocket, "cgi_cfget", type, null, null, null);
        }
        if(tempSession==null){
            return null;
        }
        else{
            session = tempSession;
            // Replies for cf_selftimer, cf_favorite_ap_list and cf2_mode_switch are left in
            // content as parsed, and the favorite list also fills attributes inside sendCommand.
            // Every other type gets its label from val.
            if (!"cf_selftimer".equals(type)
                    && !"cf_favorite_ap_list".equals(type)
                    && !"cf2_mode_switch".equals(type)) {
                session.label = getValue("val", session.content.get(0));
                if (type.equals("cf_remain_number")
                        || type.equals("cf_remain_time")) {
                    // The two remaining-count types also report cf_status_type, stored in
                    // description.
                    session.description = getValue("cf_status_type",
                            session.content.get(0));
                }
            }
            return session;
        }

    }

    /**
     * Each branch picks the tag names for the values in sub, and sendCommand pairs sub.get(i) with
     * subType.get(i), so sub must not be longer than the chosen list. For a default type cf_xyz
     * with sub [3], the body is the XML declaration followed by
     * <cgi_cfset><cf_xyz><val>3</val></cf_xyz></cgi_cfset>.
     */
    public Session setConfig(String type, ArrayList<String> sub,
                             Object value) {
        Session session = new Session();
        Session tempSession = null;
        log("CGI_ConfigSet--type:" + type, 3);
        if ("cf_selftimer".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("selftimer_total");
            subType.add("selftimer_value");
            tempSession = sendCommand(this.cmdSocket, "cgi_cfset", type, null, sub,
                    subType);
        } else if (type.equals("cf2_mode_switch")
                || type.equals("cf_video_category")) {
            // These two types send value as a list of Node through sendSetCommand. That path
            // allows one level of nested elements and reads its status from result rather than
            // rst.
            tempSession = sendSetCommand(this.cmdSocket, "cgi_cfset", type, value);
        } else if (type.equals("cf_video_setting")) {
            ArrayList<String> subType = new ArrayList<>();
            subType.add("format");
            subType.add("ratio");
            subType.add("resolution");
            subType.add("fps");
            tempSession = sendCommand(this.cmdSocket, "cgi_cfset", type, null, sub,
                    subType);
        } else if (type
                .equals("cf_regist_favorite_wifi_ap")) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("SSID");
            subType.add("password");
            subType.add("encryption_type");
            subType.add("mac_address");
            tempSession = sendCommand(this.cmdSocket, "cgi_cfset", type, null, sub,
                    subType);
        } else if (type.equals("cf_remove_favorite_wifi_ap")) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("SSID");
            subType.add("password");
            subType.add("encryption_type");
            subType.add("mac_address");
            tempSession = sendCommand(this.cmdSocket, "cgi_cfset", type, null, sub,
                    subType);
        }else if(type.equals("cf_wdr")){
            ArrayList<String> subType = new ArrayList<>();
            subType.add("switch");
            // sub.get(0), here and in the default branch, requires sub to hold at least one value.
            tempSession = sendCommand(this.cmdSocket, "cgi_cfset", type, sub.get(0), sub,
                    subType);
        } else {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("val");
            tempSession = sendCommand(this.cmdSocket, "cgi_cfset", type, sub.get(0), sub,
                    subType);
        }

        if(tempSession==null){
            return null;
        }
        else{
            session = tempSession;
            // label is taken from val for every type, so it is null whenever the first group of
            // the reply has no val tag.
            session.label = getValue("val", session.content.get(0));
            return session;
        }

    }

    /**
     * type becomes the outer element of an otherwise empty body: for type T, the body is <T></T>
     * after the declaration. With no minor, sendCommand reads rst from the first group into
     * returnCode and removes it from content.
     */
    public Session requestCgi(String type) {
        return sendCommand(this.cmdSocket, type, null, null, null, null);
    }

    /**
     * Same as requestCgi, but sent and answered on the object client, which only connectWithPorts
     * opens.
     */
    public Session requestCgiFromObjectSocket(String type) {
        return sendCommand(this.objectSocket, type, null, null, null, null);
    }

    /**
     * Only one tag name is supplied, so sub may hold at most one value; a null sub sends an empty
     * minor element. s_media_info sends the value as req_index and every other type sends it as
     * val. The first group of the reply is then read per type.
     */
    public Session getState(String type, ArrayList<String> sub) {
        Session session = null;
        Session tempSession = new Session();
        ServiceConfig tempServiceConfig = new ServiceConfig();
        ArrayList<String> subType = new ArrayList<String>();
        if ("s_media_info".equals(type)) {
            subType.add("req_index");
        } else {
            subType.add("val");
        }

        tempSession = sendCommand(this.cmdSocket, "cgi_state", type, null, sub,
                subType);
        if(tempSession==null){
            return null;
        }
        else{
            session = tempSession;
            if (type.equals("s_user_info")) {
                // Copies each child into extras by name. getValue returns the first match, so a
                // repeated tag stores its first value under that name.
                for (int i = 0; i < session.content.get(0).size(); i++) {
                    String key = session.content.get(0).get(i).name;
                    String value = getValue(session.content.get(0).get(i).name,
                            session.content.get(0));
                    session.extras.putString(key, value);
                }
            } else if (type.equals("s_acceleration")) {
                // Takes the first three children by position, whatever their names, so the reply
                // must carry at least three.
                session.label = getValue(session.content.get(0).get(0).name, session.content
                        .get(0));
                session.description = getValue(session.content.get(0).get(1).name, session.content
                        .get(0));
                session.tag = getValue(session.content.get(0).get(2).name, session.content
                        .get(0));
            } else if (type.equals("s_remain_number")
                    || type.equals("s_remain_time")) {
                // Reads the values of the first two children by position, so their order in the
                // reply decides label and description.
                session.label = session.content.get(0).get(0).value;
                session.description = session.content.get(0).get(1).value;
            } else if (type.equals("s_media_info")) {
                // Builds one ServiceConfig from the first group only. Unknown tag names are
                // ignored, and numeric fields throw NumberFormatException on non-numeric text.
                session.entries = new ArrayList<ServiceConfig>();
                for (int j = 0; j < session.content.get(0).size(); j++) {
                    if (session.content.get(0).get(j).name
                            .equals("file_full_path")) {
                        tempServiceConfig.fileFullPath = session.content.get(0).get(j).value;
                    } else if (session.content.get(0).get(j).name
                            .equals("file_size")) {
                        // file_size is parsed as a long, so sizes beyond the int range are kept.
                        tempServiceConfig.fileSize = Long.parseLong(session.content.get(0)
                                .get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("file_type")) {
                        tempServiceConfig.fileType = session.content.get(0).get(j).value;
                    } else if (session.content.get(0).get(j).name
                            .equals("file_index")) {
                        tempServiceConfig.fileIndex = Integer.parseInt(session.content
                                .get(0).get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("group_total_file")) {
                        tempServiceConfig.groupTotalFile = Integer.parseInt(session.content
                                .get(0).get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("group_index")) {
                        tempServiceConfig.groupIndex = Integer.parseInt(session.content
                                .get(0).get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("file_create_time")) {
                        tempServiceConfig.fileCreateTime = session.content.get(0).get(j).value;
                    } else if (session.content.get(0).get(j).name
                            .equals("file_create_date")) {
                        tempServiceConfig.fileCreateDate = session.content.get(0).get(j).value;
                    } else if (session.content.get(0).get(j).name
                            .equals("file_orientation")) {
                        tempServiceConfig.fileOrientation = Integer.parseInt(session.content
                                .get(0).get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("file_attribute")) {
                        // file_attribute is a bit mask: 5 (binary 101) gives attributeBit0 true,
                        // attributeBit1 false and attributeBit2 true. Bits above the third are
                        // dropped.
                        int temp = Integer.parseInt(session.content.get(0).get(j).value);
                        tempServiceConfig.attributeBit0 = (temp & 0x01) != 0x00;
                        tempServiceConfig.attributeBit1 = (temp & 0x02) != 0x00;
                        tempServiceConfig.attributeBit2 = (temp & 0x04) != 0x00;
                    } else if (session.content.get(0).get(j).name
                            .equals("video_duration")) {
                        tempServiceConfig.videoDuration = Integer.parseInt(session.content
                                .get(0).get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("res_width")) {
                        tempServiceConfig.width = Integer.parseInt(session.content.get(0)
                                .get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("res_height")) {
                        tempServiceConfig.height = Integer.parseInt(session.content.get(0)
                                .get(j).value);
                    } else if (session.content.get(0).get(j).name
                            .equals("pre_rec_time")) {
                        tempServiceConfig.preRecTime = Integer.parseInt(session.content.get(0)
                                .get(j).value);
                    }
                }
                session.entries.add(tempServiceConfig);
            } else {
                // Any other state type gets its label from val in the first group.
                session.label = getValue("val", session.content.get(0));
                log("CGI_State:" + session.label, 2);
            }

            return session;

        }

    }

    /**
     * Chooses the child tag names for sub by command type, then copies rst from the reply as a
     * string into label. When rst is present, sendCommand has already parsed it into returnCode.
     * As in setConfig, sub must not be longer than the chosen tag list.
     */
    public Session execute(String type, ArrayList<String> sub) {
        Session session = null;
        Session tempSession = new Session();
        if ("e_playvideo_start".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("file_fullpath");
            subType.add("start_time");
            subType.add("end_time");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, null, sub,
                    subType);
        } else if ("e_video_cut_and_merge".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("file_fullpath");
            subType.add("total_segment");
            subType.add("segment_duration");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, null, sub,
                    subType);
        } else if ("e_connect_wifi_ap".equals(type)
                || "e_connect_ap_preparation".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("SSID");
            subType.add("password");
            subType.add("encryption_type");
            subType.add("mac_address");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, null, sub,
                    subType);
        } else if ("e_specific_liveview".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("type");
            subType.add("execute");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, null, sub,
                    subType);
        } else if ("e_wifi_direct".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("execute");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, null, sub,
                    subType);
        } else if ("e_wifi_enable".equals(type)) {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("wifi_mode");
            subType.add("ap_selection");

            // e_wifi_enable, e_fw_update and the default branch pass sub.get(0) as arg, so they
            // need a non-empty sub.
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, sub.get(0),
                    sub, subType);
        } else if("e_fw_update".equals(type)){
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("val");
            subType.add("chksum");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, sub.get(0),
                    sub, subType);

        }else {
            ArrayList<String> subType = new ArrayList<String>();
            subType.add("val");
            tempSession = sendCommand(this.cmdSocket, "cgi_exec", type, sub.get(0),
                    sub, subType);
            log("exec return", 2);
        }
        if(tempSession==null){
            return null;
        }
        else{
            session = tempSession;
            session.label = getValue("rst", session.content.get(0));
            return session;
        }

    }

    /**
     * Sends e_startspush with a single val of 0 on the command client and returns the sendCommand
     * result unchanged.
     */
    public Session startSPush() {
        ArrayList<String> subType = new ArrayList<String>();
        ArrayList<String> sub = new ArrayList<String>();
        subType.add("val");
        sub.add("0");
        return sendCommand(this.cmdSocket, "cgi_exec", "e_startspush",
                null, sub, subType);

    }

    /**
     * Counterpart of startSPush: sends e_stpspush with val 0.
     */
    public Session stopSPush() {
        ArrayList<String> subType = new ArrayList<String>();
        ArrayList<String> sub = new ArrayList<String>();
        subType.add("val");
        sub.add("0");
        return sendCommand(this.cmdSocket, "cgi_exec", "e_stpspush",
                null, sub, subType);
    }

    /**
     * Requests p_liveview on the object client, with partialSize, offset and total all 0.
     * readFrame later reads chunks from that same client.
     */
    public Session startLiveviewPush() {
        ArrayList<String> subType = new ArrayList<String>();
        ArrayList<String> sub = new ArrayList<String>();
        subType.add("partialSize");
        subType.add("offset");
        subType.add("total");
        sub.add("0");
        sub.add("0");
        sub.add("0");
        return sendCommand(objectSocket, "cgi_spush", "p_liveview", null,
                sub, subType);
    }

    /**
     * Same request for p_video on the video client. While videoSocket is null, sendRequest rejects
     * it and null is returned.
     */
    public Session startVideoPush() {
        ArrayList<String> subType = new ArrayList<String>();
        ArrayList<String> sub = new ArrayList<String>();
        subType.add("partialSize");
        subType.add("offset");
        subType.add("total");
        sub.add("0");
        sub.add("0");
        sub.add("0");
        return sendCommand(videoSocket, "cgi_spush", "p_video", null, sub,
                subType);

    }

    /**
     * Reads one chunk from the object client into the frame's own buffer and parses the text
     * header before the payload. It then moves the payload to the start of the buffer and sets its
     * size. Returns -1 when the read fails and 0 otherwise, including when the header type is
     * unknown.
     */
    public int readFrame(Frame f) {
        int retVal = 0;
        // The whole backing array is offered to the read, so receiveChunk may fill it up to its
        // full length.
        DataBlock db = new DataBlock(f.buffer.getData(), f.buffer.getData().length);
        retVal = this.readResponseBody(this.objectSocket, db);
        if (retVal == -1) {
            return retVal;
        } else {
            // An empty read is not an error: size becomes 0 and 0 is returned.
            if (db.offset == 0) {
                f.buffer.size = db.offset;
                return retVal;
            }
            // a text header line ends with CR, the frame data starts after the following LF
            int sepLine = 0;
            // sepLine is 1 right after a CR. An LF in that state ends the header; any other byte
            // resets the search.
            for (int i = 0; i < db.offset; i++) {
                if (sepLine == 0 && db.data[i] == 0x0D) {
                    String fmt = new String(db.data, 0, i);
                    String[] s = fmt.split(" ");
                    // Video header example: "V 12 5000 640x480 80 1 3e8" sets sequence 12,
                    // payloadSize 5000, width 640, height 480, quality 80, flags 1 and timestamp
                    // 0x3e8 = 1000. Flags and timestamp are read as hex.
                    if (s[0].equals("V")) {
                        f.type = s[0];
                        f.sequence = Integer.parseInt(s[1]);
                        f.payloadSize = Integer.parseInt(s[2]);
                        String[] r = s[3].split("x");
                        f.width = Integer.parseInt(r[0]);
                        f.height = Integer.parseInt(r[1]);
                        f.quality = Integer.parseInt(s[4]);
                        f.flags = Integer.parseInt(s[5], 16);
                        f.timestamp = Long.parseLong(s[6], 16);
                    } else if (s[0].equals("A")) {
                        f.type = s[0];
                        f.sequence = Integer.parseInt(s[1]);
                        f.flags = Integer.parseInt(s[2], 16);
                        f.timestamp = Long.parseLong(s[3], 16);

                    } else {
                        // An unknown type is only logged; sepLine still becomes 1, so the payload
                        // after the LF is moved as usual.
                        log("Frame type error:" + new String(db.data, 0, i), 0);
                    }
                    sepLine = 1;
                } else if (sepLine == 1 && db.data[i] == 0x0A) {
                    // With the example header the CR is at index 26 and the LF at 27, so the
                    // payload starts at 28 and its size is offset - 28.
                    f.buffer.size = db.offset - (i + 1);
                    // System.arraycopy copies correctly when source and destination overlap in the
                    // same array, so the payload can move down in place.
                    System.arraycopy(db.data, i + 1, db.data, 0, db.offset
                            - (i + 1));
                    break;
                } else {
                    sepLine = 0;
                }
            }
        }
        // If the chunk holds no CR LF pair, buffer.size is never set and the bytes stay where they
        // were.
        return retVal;
    }

    /**
     * Uses the timeout field for this single request and restores 0 before the null check, so the
     * reset also happens when the request fails.
     */
    public Session getEvent() {

        this.eventSocket.setTimeout(this.timeout);

        Session session = sendCommand(this.eventSocket, "cgi_event", null, null, null, null);
        this.eventSocket.setTimeout(0);
        if(session==null){
            return null;
        }
        else{

            return session;
        }

    }

    /**
     * Reads one chunk from the event client into a fresh 16384-byte array and decodes it as a
     * cgi_event document. status holds the read error code on failure, -1 when there is no
     * cgi_event element, and 0 once event_index is read. An empty chunk returns the EventChunk
     * with status untouched. Event codes are compared as text, so values such as 1F, 3A and 4C
     * must match the reply exactly.
     */
    public EventChunk pollEvent() {
        byte[] body = new byte[16384];
        DataBlock db = new DataBlock(body, 16384);
        ArrayList<ArrayList<NodeGroup>> xmlContent = new ArrayList<ArrayList<NodeGroup>>();
        ArrayList<ArrayList<NodeGroup>> xmlContent_Sub1 = new ArrayList<ArrayList<NodeGroup>>();
        EventChunk result = new EventChunk();
        result.items = new ArrayList<ServiceConfig>();
        ServiceConfig tempServiceConfigure = new ServiceConfig();
        int retVal = this.readResponseBody(this.eventSocket, db);
        if (retVal != 0) {
            result.status = retVal;
        } else if (db.offset > 0) {
            // Only the bytes actually read, db.offset of them, are parsed.
            InputStream xml = new ByteArrayInputStream(db.data, 0, db.offset);
            log("CGI_GetEventChunk:\r\n" + new String(db.data, 0, db.offset), 2);
            this.parseXml(xml, "cgi_event", xmlContent);
            if (xmlContent.size() > 0) {
                // event_index must be present, because indexOf returns -1 otherwise and get(-1)
                // throws.
                int index_event_index = this.indexOf("event_index",
                        xmlContent.get(0));
                result.eventCode = xmlContent.get(0).get(
                        index_event_index).value;
                result.status = 0;
                result.type = 10;
                // Each parse consumes its stream, so every further parse gets a new
                // ByteArrayInputStream over the same bytes.
                xml = new ByteArrayInputStream(db.data, 0, db.offset);
                this.parseXml(xml, "event_message", xmlContent_Sub1);
                log("XmlContent_Sub1.size() : " + xmlContent_Sub1.size(), 3);
                // When the reply has no event_message element, nothing beyond the event code and
                // status is filled.
                if (xmlContent_Sub1.size() > 0) {
                    // Code 5 puts remain_number into value; code 10 puts stop_reason there.
                    if (result.eventCode.equals("5")) {
                        result.value = this.getValue("remain_number",
                                xmlContent_Sub1.get(0));
                        log("result.event_message: "
                                + result.value, 2);
                    } else if (result.eventCode.equals("10")) {
                        result.value = this.getValue("stop_reason",
                                xmlContent_Sub1.get(0));
                        log("[CP] CGI_GetEventChunkEvent Rec Stop , reason : "
                                + result.value, 3);
                    } else if (result.eventCode.equals("20")) {
                        // For code 20, target_mode and liveview_enable are optional. Each one
                        // found goes to value or secondaryValue and also into extras under its own
                        // name.
                        int index = this.indexOf("target_mode", xmlContent_Sub1
                                .get(0));
                        if (index != -1) {
                            result.value = xmlContent_Sub1.get(0).get(index).value;
                            log("index: " + index
                                    + ", result.event_message: "
                                    + result.value, 2);
                            result.extras.putString("target_mode",
                                    xmlContent_Sub1.get(0).get(index).value);
                        }
                        index = this.indexOf(
                                "liveview_enable", xmlContent_Sub1
                                        .get(0));
                        if (index != -1) {
                            result.secondaryValue = xmlContent_Sub1.get(0).get(index).value;
                            log("index: "
                                    + index
                                    + ", result.event_message2: "
                                    + result.secondaryValue, 2);
                            result.extras
                                    .putString(
                                            "liveview_enable",
                                            xmlContent_Sub1.get(0).get(index).value);

                        }
                        // When target_type exists, each of its children is copied into extras, and
                        // photo_type also goes into detail. The list is cleared first, so get(0)
                        // is the first target_type element.
                        if (this.indexOf("target_type", xmlContent_Sub1.get(0)) != -1) {
                            xml = new ByteArrayInputStream(db.data,
                                    0, db.offset);
                            xmlContent_Sub1.clear();
                            this.parseXml(xml, "target_type", xmlContent_Sub1);
                            for (int i = 0; i < xmlContent_Sub1.get(0).size(); i++) {
                                String tag = xmlContent_Sub1.get(0).get(i).name;
                                String tagValue = this.getValue(xmlContent_Sub1.get(0).get(i).name,
                                        xmlContent_Sub1.get(0));
                                if (tag.equals("photo_type")) {
                                    result.detail = tagValue;
                                }
                                result.extras.putString(tag, tagValue);
                            }
                        }
                    } else if (result.eventCode.equals("25")) {
                        // For code 25, value gets total_ap_number and each ap_information element
                        // becomes an Attribute.
                        result.value = this.getValue("total_ap_number",
                                xmlContent_Sub1.get(0));

                        xml = new ByteArrayInputStream(db.data,
                                0, db.offset);
                        xmlContent_Sub1.clear();
                        this.parseXml(xml, "ap_information", xmlContent_Sub1);
                        result.attributes = new ArrayList<Attribute>();
                        // These locals live outside the loop, so a tag missing from one access
                        // point keeps the previous access point's value.
                        String signal_strength = null;
                        String enc_type = null;
                        String password = null;
                        String ssid = null;
                        String mac_address = null;
                        for (int i = 0; i < xmlContent_Sub1.size(); i++) {
                            ArrayList<NodeGroup> info = xmlContent_Sub1.get(i);

                            for (int j = 0; j < info.size(); j++) {
                                if (info.get(j).name.equals("ssid")) {
                                    ssid = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("password")) {
                                    password = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("encryption_type")) {
                                    enc_type = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("signal_strength")) {
                                    signal_strength = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("mac_address")) {
                                    mac_address = new String(info.get(j).value);
                                }
                            }
                            // signal_strength must be present and numeric in every group, since
                            // Integer.parseInt throws NumberFormatException on null or non-numeric
                            // text.
                            result.attributes.add(new Attribute(ssid, password,
                                    enc_type, mac_address, Integer.parseInt(signal_strength)));
                        }
                    } else if (!result.eventCode.equals("26")
                            && !result.eventCode.equals("32")
                            && !result.eventCode.equals("33")
                            && !result.eventCode.equals("39")
                            && !result.eventCode.equals("3A")) {
                        // Codes 27, 29, 35, 36 and 38 each copy one or two event_message tags into
                        // value and secondaryValue.
                        if (result.eventCode.equals("27")) {
                            result.value = this.getValue("dsc_status",
                                    xmlContent_Sub1.get(0));
                            log("result.event_message: "
                                    + result.value, 2);
                        } else if (result.eventCode.equals("29")) {
                            result.value = this.getValue("connect_status",
                                    xmlContent_Sub1.get(0));
                            log("result.event_message: "
                                    + result.value, 2);
                        } else if (result.eventCode.equals("35")) {
                            result.value = this.getValue("execute",
                                    xmlContent_Sub1.get(0));
                        } else if (result.eventCode.equals("36")) {
                            result.value = this.getValue("type",
                                    xmlContent_Sub1.get(0));
                            result.secondaryValue = this.getValue(
                                    "execute", xmlContent_Sub1.get(0));
                        } else if (result.eventCode.equals("38")) {
                            result.value = this.getValue("dsc_ip_address",
                                    xmlContent_Sub1.get(0));
                        } else {

                            // The remaining codes fill the single tempServiceConfigure. Code 3
                            // reads name, type, index and group total; 1F reads only the full
                            // path; 16 also reads the size.
                            if (result.eventCode.equals("3")) {
                                tempServiceConfigure.fileFullPath = this
                                        .getValue(
                                                "file_name",
                                                xmlContent_Sub1.get(0));
                                log("tempReceiveFileInfo.fileFullPath: "
                                        + tempServiceConfigure.fileFullPath, 3);
                                tempServiceConfigure.fileType = this
                                        .getValue(
                                                "file_type",
                                                xmlContent_Sub1.get(0));
                                log("tempReceiveFileInfo.fileType: "
                                        + tempServiceConfigure.fileType, 3);
                                // file_index and group_total_file must be present and numeric, or
                                // parseInt throws.
                                tempServiceConfigure.fileIndex = Integer
                                        .parseInt(this
                                                .getValue(
                                                        "file_index",
                                                        xmlContent_Sub1.get(0)));
                                log("tempReceiveFileInfo.fileIndex: "
                                        + tempServiceConfigure.fileIndex, 3);
                                tempServiceConfigure.groupTotalFile = Integer
                                        .parseInt(this
                                                .getValue(
                                                        "group_total_file",
                                                        xmlContent_Sub1.get(0)));
                                log("tempReceiveFileInfo.groupTotalFile: "
                                        + tempServiceConfigure.groupTotalFile, 3);
                            } else if (result.eventCode.equals("1F")) {
                                tempServiceConfigure.fileFullPath = this
                                        .getValue(
                                                "file_full_path",
                                                xmlContent_Sub1.get(0));
                                log("tempReceiveFileInfo.fileFullPath: "
                                        + tempServiceConfigure.fileFullPath, 3);
                            } else if (result.eventCode.equals("16")) {
                                tempServiceConfigure.fileFullPath = this
                                        .getValue(
                                                "file_name",
                                                xmlContent_Sub1.get(0));
                                // file_size is parsed with Integer.parseInt here, so it must fit
                                // in an int, unlike the long used in the file list below.
                                tempServiceConfigure.fileSize = Integer
                                        .parseInt(this
                                                .getValue(
                                                        "file_size",
                                                        xmlContent_Sub1.get(0)));
                                tempServiceConfigure.fileType = this
                                        .getValue(
                                                "file_type",
                                                xmlContent_Sub1.get(0));
                                tempServiceConfigure.fileIndex = Integer
                                        .parseInt(this
                                                .getValue(
                                                        "file_index",
                                                        xmlContent_Sub1.get(0)));
                                tempServiceConfigure.groupTotalFile = Integer
                                        .parseInt(this
                                                .getValue(
                                                        "group_total_file",
                                                        xmlContent_Sub1.get(0)));
                            } else if (!result.eventCode.equals("44")
                                    && !result.eventCode.equals("46")
                                    && !result.eventCode.equals("4C")) {
                                // Code 45 fills value, secondaryValue and detail; 44, 46 and 4C
                                // fill value and secondaryValue; any other code is only logged.
                                if (result.eventCode.equals("45")) {
                                    result.value = this.getValue(
                                            "remain_number",
                                            xmlContent_Sub1.get(0));
                                    result.secondaryValue = this
                                            .getValue(
                                                    "total_number",
                                                    xmlContent_Sub1.get(0));
                                    result.detail = this.getValue(
                                            "file_index",
                                            xmlContent_Sub1.get(0));
                                } else {
                                    log("CAN NOT HANDLE THIS EVENT MESSAGE", 0);
                                }
                            } else {
                                result.value = this.getValue("total_number",
                                        xmlContent_Sub1.get(0));
                                result.secondaryValue = this.getValue("file_index",
                                        xmlContent_Sub1.get(0));
                            }
                            // Every code that reaches this level adds tempServiceConfigure to
                            // items, including codes that set none of its fields, so items then
                            // holds exactly that one entry.
                            result.items.add(tempServiceConfigure);
                        }
                    } else {
                        // Codes 26, 32, 33 and 39 put total_number into value, and 32 also puts
                        // remain_number into secondaryValue. 3A sets neither before the list is
                        // built.
                        if (result.eventCode.equals("26")
                                || result.eventCode.equals("32")
                                || result.eventCode.equals("33")
                                || result.eventCode.equals("39")) {
                            result.value = this.getValue("total_number",
                                    xmlContent_Sub1.get(0));
                        }
                        if (result.eventCode.equals("32")) {
                            result.secondaryValue = this.getValue("remain_number",
                                    xmlContent_Sub1.get(0));
                        }
                        xml = new ByteArrayInputStream(
                                db.data, 0, db.offset);
                        xmlContent_Sub1.clear();
                        this.parseXml(xml, "file_information", xmlContent_Sub1);
                        log("XmlContent_Sub1.size():"
                                + xmlContent_Sub1.size(), 4);
                        // Each file_information element becomes its own ServiceConfig, in document
                        // order. Unknown tags are skipped, and numeric tags throw on non-numeric
                        // text.
                        for (int i = 0; i < xmlContent_Sub1.size(); i++) {
                            ServiceConfig fileInfo = new ServiceConfig();
                            ArrayList<NodeGroup> info = xmlContent_Sub1.get(i);
                            for (int j = 0; j < info.size(); j++) {
                                if (info.get(j).name.equals("file_name")) {
                                    fileInfo.fileFullPath = info.get(j).value;
                                } else if (info.get(j).name.equals("file_size")) {
                                    fileInfo.fileSize = Long.parseLong(info.get(j).value);
                                } else if (info.get(j).name.equals("file_type")) {
                                    fileInfo.fileType = info.get(j).value;
                                } else if (info.get(j).name.equals("file_index")) {
                                    fileInfo.fileIndex = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("group_total_file")) {
                                    fileInfo.groupTotalFile = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("group_index")) {
                                    fileInfo.groupIndex = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("file_create_time")) {
                                    fileInfo.fileCreateTime = info.get(j).value;
                                } else if (info.get(j).name.equals("file_create_date")) {
                                    fileInfo.fileCreateDate = info.get(j).value;
                                } else if (info.get(j).name.equals("file_orientation")) {
                                    fileInfo.fileOrientation = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("file_attribute")) {
                                    int temp = Integer.parseInt(info.get(j).value);
                                    fileInfo.attributeBit0 = (temp & 0x01) != 0x00;
                                    fileInfo.attributeBit1 = (temp & 0x02) != 0x00;
                                    fileInfo.attributeBit2 = (temp & 0x04) != 0x00;
                                } else if (info.get(j).name.equals("video_duration")) {
                                    fileInfo.videoDuration = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("res_width")) {
                                    fileInfo.width = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("res_height")) {
                                    fileInfo.height = Integer.parseInt(info.get(j).value);
                                } else if (info.get(j).name.equals("video_pre_rec_time")) {
                                    fileInfo.preRecTime = Integer.parseInt(info.get(j).value);
                                }
                            }
                            result.items.add(fileInfo);
                        }
                    }
                }
            } else {
                // A reply without a cgi_event element is reported as status -1 with no other
                // fields set.
                result.status = -1;
            }
        }

        return result;
    }

    /**
     * Thin wrapper over fetchDeviceInfo, which builds the request body and decides between null,
     * placeholder and parsed results.
     */
    public VersionInfo getDeviceInfo(String appName, String osVersion, String appVersion,
                                     String applicationGuid, String udid, String picocam) {
        return this.fetchDeviceInfo(appName, osVersion, appVersion, applicationGuid, udid, picocam);
    }

    /**
     * Thin wrapper over fetchWifiDirectInfo; minor is used only for the URL built by buildCgiUrl.
     */
    public VersionInfo getWifiDirectInfo(String minor, String macAddress, String ipAddress) {
        return this.fetchWifiDirectInfo(minor, macAddress, ipAddress);
    }

    /**
     * Thin wrapper over fetchBrowse. Returns one page of items plus numberReturned and
     * totalMatches, or null on failure.
     */
    public Section browse(int objectID, String filter, int startingIndex,
                         int requestedCount, String sortCriteria) {
        return this.fetchBrowse(objectID, filter, startingIndex, requestedCount, sortCriteria);
    }

    /**
     * Starts a cgi_getObject request for fileFullPath on the object client, sending fileSize as
     * the text given. getObjectChunk later reads from the same client.
     */
    public Session getObject(String fileFullPath, String fileSize, int partial_size) {
        return this.getFileInternal("cgi_getObject", fileFullPath, fileSize, partial_size);
    }

    /**
     * Reads the next piece from the object client into db and leaves the byte count in db.offset.
     * A zero-length read still returns 0, so callers must stop on their own byte count or on -1.
     */
    public int getObjectChunk(DataBlock db) {
        int retVal = 0;
        retVal = this.readResponseBody(this.objectSocket, db);
        if (retVal != 0) {

            log(
                    "GetObjectChunk Fail", 0);
            return -1;
        } else {
            log(
                    "GetObjectChunk Success", 3);
        }
        return 0;
    }

    /**
     * Uses one pooled buffer as the response body for the cancel request and returns it to the
     * pool afterwards, whatever getFileStream returned.
     */
    public Session cancelSendingObject(String objectID) {
        Session result = new Session();
        PooledBuffer pb = this.bufferPool.acquire();
        result = this.getFileStream("cgi_cancelSendingObject", objectID, pb.getData(), pb.getData().length);
        pb.markFree();
        return result;
    }

    /**
     * Same pattern as cancelSendingObject, with cgi_destroyObject as the outer element.
     */
    public Session destroyObject(String objectID) {
        Session result = new Session();
        PooledBuffer pb = this.bufferPool.acquire();
        result = this.getFileStream("cgi_destroyObject", objectID, pb.getData(), pb.getData().length);
        pb.markFree();
        return result;

    }

    /**
     * Starts the o_database request on the object client; getDatabaseChunk reads from that same
     * client afterwards.
     */
    public Session getDatabase() {
        return this.getDatabaseInternal("cgi_getDatabase");
    }

    /**
     * Same read as getObjectChunk, logged under database names.
     */
    public int getDatabaseChunk(DataBlock db) {
        int retVal = 0;
        log("CGI_GetDatabaseChunk", 3);
        retVal = this.readResponseBody(this.objectSocket, db);
        if (retVal != 0) {

            log("GetDatabaseChunk Fail", 0);
            return -1;
        } else {
            log("GetDatabaseChunk Success", 3);
        }
        return 0;
    }

    /**
     * Starts a cgi_getObject request for objectID. Unlike getObject, the body has no minor element
     * and no fileSize, and the status comes from result.
     */
    public Session getObjectFile(String objectID, int partial_size) {
        return this.getObjectChunkInternal("cgi_getObject", objectID, partial_size);
    }

    /**
     * Reads the next chunk from the object client. Returns -1 on a read error, else 0 with the
     * byte count in db.offset.
     */
    public int getDescriptionChunk(DataBlock db) {
        int retVal = 0;
        retVal = this.readResponseBody(this.objectSocket, db);
        if (retVal != 0) {

            log("GetDescriptionChunk Fail", 0);
            return -1;
        } else {

            log("GetDescriptionChunk Success", 3);
        }
        return 0;
    }

    /**
     * Requests o_video_time_marker on the object client; getVideoTimeMarkerChunk reads from that
     * same client afterwards.
     */
    public Session getVideoTimeMarker() {
        return this.getVideoTimeMarkerInternal("cgi_getObject");
    }

    /**
     * Same contract as getDescriptionChunk: -1 on a read error, else 0 with the count in
     * db.offset.
     */
    public int getVideoTimeMarkerChunk(DataBlock db) {
        int retVal = 0;
        retVal = this.readResponseBody(this.objectSocket, db);
        if (retVal != 0) {
            log("GetVideoTimeMarkerChunk Fail", 0);
            return -1;
        } else {
            log("GetVideoTimeMarkerChunk Success", 3);
        }
        return 0;

    }

    /**
     * Announces an upload through startSendFile, with objectCode choosing which size and name tags
     * are sent. Returns null when the send or receive fails, the status is not 200, or a non-empty
     * reply lacks the objectCode element.
     */
    public Session sendFileInfo(String objectCode, int fileSize, String fileName, int multipleIndex, int multipleTotal) {
        Session result = new Session();
        Session tempSession = this.startSendFile("cgi_startsenddata", objectCode, fileSize, fileName,
                multipleIndex, multipleTotal);
        if (tempSession == null) {
            return null;
        }
        result = tempSession;
        return result;
    }

    /**
     * Sends cgi_cancelsendingdata on the command client, not on the object client that carries
     * uploads.
     */
    public Session cancelSendingData() {
        return this.sendCommand(this.cmdSocket, "cgi_cancelsendingdata", null, null, null, null);
    }

    /**
     * Opens the upload request on the object client; sendFileInfo and sendChunk use that same
     * client.
     */
    public Session sendData() {
        return this.sendDataCommand("cgi_senddata");
    }

    /**
     * Writes the first db.offset bytes of db.data as one chunk on the object client. Returns 0 on
     * success and -1 on any failure from the client.
     */
    public int sendChunk(DataBlock db) {
        int retVal = 0;
        retVal = this.objectSocket.sendChunk(db.offset, db.data);
        if (retVal != 0) {
            log(
                    "Send Chunk Fail", 0);
            return -1;
        } else {
            log(
                    "Send Chunk Success " + db.offset, 3);
        }
        return retVal;

    }

    /**
     * Core request path for the configuration, state, execute and event calls. major names the
     * outer element; minor, when present, names the inner element and decides how the reply is
     * parsed again. sub and subType give the child values and their tag names, paired by index.
     * Returns null when the send or receive fails or the status is not 200; a 200 reply with an
     * empty body returns a Session with nothing parsed.
     */
    private Session sendCommand(HttpClient httpClient, String major,
                                String minor, String arg, ArrayList<String> sub,
                                ArrayList<String> subType) {
        ArrayList<NodeGroup> xmlContent = null;
        String bodyStr = null;

        int retVal = 0;
        Session session = new Session();

        // buildCgiUrl always yields cam.cgi, so the command is identified only by the XML body.
        String path = this.buildCgiUrl(major, minor, arg,
                this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 0x01;
        if (sub != null) {
            xmlContent = new ArrayList<NodeGroup>();
            for (int i = 0; i < sub.size(); i++) {
                // A null name or value drops that pair with a log line instead of writing an empty
                // element.
                if (subType.get(i) != null && sub.get(i) != null) {

                    xmlContent.add(new NodeGroup(subType.get(i), sub.get(i), null));
                } else {

                    log("SubType or Value is null", 3);
                }

            }
            bodyStr = this.buildRequestXml(major, minor, xmlContent);
            log("bodyStr:" + bodyStr, 4);
            if (bodyStr != null) {
                httpReq.body = bodyStr.getBytes();
                httpReq.header.contentLength = httpReq.body.length;
            }

        } else {
            // Without sub the body holds only the wrapper elements, for example
            // <cgi_wifi_info></cgi_wifi_info> after the declaration for getWifiInfo.
            bodyStr = this.buildRequestXml(major, minor, (ArrayList<NodeGroup>) null);
            log("bodyStr:" + bodyStr, 2);
            if (bodyStr != null) {
                httpReq.body = bodyStr.getBytes();
                httpReq.header.contentLength = httpReq.body.length;
            }
        }
        log(bodyStr, 2);
        retVal = this.sendRequest(httpClient, httpReq);
        if (retVal != 0) {
            log("SendRequest fail", 2);
            return null;
        } else {
            // The counter advances once the send succeeds and before the reply is read, so a
            // failed receive still uses up a sequence number.
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            // The pooled array itself becomes the response body, so it must not be marked free
            // until every parse of httpResp.body below has finished.
            PooledBuffer pb = this.bufferPool.acquire();
            if (pb != null) {
                httpResp.body = pb.getData();
                retVal = this.receiveResponse(httpClient, httpResp);
            } else {
                // With no buffer available, the receive is skipped and treated as a failure.
                retVal = -1;
            }
            if (retVal == -1) {
                log("receive response fail", 2);
            }
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    // This first parse keeps the groups of the outer major element; the branches
                    // below may clear content and refill it.
                    retVal = this.parseXml(new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength),
                            major, session.content);
                    // A non-null minor other than cf_favorite_ap_list parses the reply again under
                    // minor. A null minor or the favorite list reads rst from the major group
                    // instead.
                    if ((minor != null)
                            && (!minor.equals("cf_favorite_ap_list"))) {
                        /* get all settings*/
                        if (minor.equals("cs_settings")) {
                            // Clearing drops the major groups, so content.get(0) becomes the
                            // cs_settings group, whose children are the setting names.
                            session.content.clear();
                            ArrayList<ArrayList<NodeGroup>> xmlSubContent = new ArrayList<ArrayList<NodeGroup>>();
                            ArrayList<ArrayList<NodeGroup>> xmlSubContent_TJ = new ArrayList<ArrayList<NodeGroup>>();
                            ByteArrayInputStream xml = new ByteArrayInputStream(httpResp.body, 0,
                                    httpResp.header.contentLength);

                            String strParams = new String(httpResp.body, 0, httpResp.header.contentLength);
                            retVal = this.parseXml(xml, "cs_settings", session.content);
                            // rename every setting tag to "sub" so all settings can be parsed in one pass
                            for (int i = 0; i < session.content.get(0).size(); i++) {
                                // Example: children cf_a and cf_b, each holding a val, become
                                // <sub><val>1</val></sub><sub><val>2</val></sub>, so group i of
                                // xmlSubContent belongs to the setting named by child i.
                                // replaceAll changes every occurrence in the text, so the pairing
                                // relies on each name appearing only in its own tags.
                                strParams = strParams.replaceAll(session.content.get(0).get(i).name, "sub");
                            }
                            // getBytes uses the platform default charset, matching the String
                            // built from the reply bytes just above.
                            xml = new ByteArrayInputStream(strParams.getBytes());
                            retVal = this.parseXml(xml, "sub", xmlSubContent);

                            for (int i=0; i<xmlSubContent.size(); i++){
                                // Child i of cs_settings names the setting for group i, so both
                                // lists must keep the same order.
                                String type = session.content.get(0).get(i).name;
                                if(type.equals("cf_video_setting")){
                                    // cf_video_setting is read by position: its third child goes
                                    // to both label and extras.
                                    session.label = xmlSubContent.get(i).get(2).value;
                                    session.extras.putString("cf_video_setting", xmlSubContent.get(i).get(2).value);
                                }else if(type.equals("cf2_mode_switch")){
                                    log("cf2_mode_switch",2);
                                    xml = new ByteArrayInputStream(httpResp.body, 0,
                                            httpResp.header.contentLength);
                                    // cf2_mode_switch stores its first child as mode and its third
                                    // as liveview_enable. It then reads photo_type and video_type
                                    // from the first two children of the first type element in the
                                    // original, unrenamed body.
                                    session.extras.putString("mode",xmlSubContent.get(i).get(0).value);
                                    session.extras.putString("liveview_enable", xmlSubContent.get(i).get(2).value);
                                    retVal = this.parseXml(xml, "type", xmlSubContent_TJ);
                                    session.extras.putString("photo_type", xmlSubContent_TJ.get(0).get(0).value);
                                    session.extras.putString("video_type",xmlSubContent_TJ.get(0).get(1).value);
                                }else session.extras.putString(session.content.get(0).get(i).name, xmlSubContent.get(i).get(0).value);
                            }
                            // returnCode is set to 0 for cs_settings without reading any status
                            // tag.
                            session.returnCode = 0;
                        }else{
                            // Other minors are parsed again under their own element. returnCode
                            // comes from rst in the first such group, and unlike the null-minor
                            // case, rst stays in content.
                            session.content.clear();
                            ByteArrayInputStream xml = new ByteArrayInputStream(httpResp.body, 0,
                                    httpResp.header.contentLength);
                            retVal = this.parseXml(xml, minor, session.content);
                            int index_return_code = this
                                    .indexOf("rst",
                                            session.content.get(0));
                            // Without an rst child, returnCode keeps the value new Session() gave
                            // it.
                            if(index_return_code!=-1){
                                session.returnCode = Integer
                                        .parseInt(session.content
                                                .get(0)
                                                .get(index_return_code).value);
                            }
                            log("Parse completely", 4);
                        }
                    } else {
                        // For a null minor or the favorite list, rst is read from the first major
                        // group and then removed, so callers see only the data children.
                        int index_return_code = this.indexOf(
                                "rst", session.content.get(0));

                        if (index_return_code != -1) {
                            session.returnCode = Integer.parseInt(session.content.get(0).get(index_return_code).value);
                            session.content.get(0).remove(index_return_code);
                        }
                    }
                    if(minor == null){
                        log("type == null!", 4);
                    }else if (minor.equals("cf_favorite_ap_list")) {
                        // The favorite list is rebuilt from every favorite_ap element, each
                        // becoming one Attribute of SSID, password, encryption_type and
                        // mac_address.
                        ByteArrayInputStream xml = new ByteArrayInputStream(
                                httpResp.body, 0, httpResp.header.contentLength);
                        session.content.clear();
                        retVal = this.parseXml(xml, "favorite_ap", session.content);
                        session.attributes = new ArrayList<Attribute>();
                        // Declared outside the loop, so a field missing from one access point
                        // keeps the previous access point's value. An empty group is only logged
                        // and adds no Attribute.
                        String ssid = null;
                        String password = null;
                        String enc_type = null;
                        String mac_address = null;
                        for (int i = 0; i < session.content.size(); i++) {
                            ArrayList<NodeGroup> info = session.content.get(i);
                            if (info.size() == 0) {
                                log("FAVORITE AP CONTENT IS EMPTY!", 0);
                            } else {
                                for (int j = 0; j < info.size(); j++) {
                                    // A tag without text is skipped, so the previous value of that
                                    // field is kept.
                                    if (info.get(j).value == null) {
                                        log("the value is empty: "
                                                + info.get(j).name, 2);
                                        continue;
                                    }

                                    if (info.get(j).name.equals("SSID")) {
                                        ssid = new String(info.get(j).value);
                                    } else if (info.get(j).name.equals("password")) {
                                        password = new String(info.get(j).value);
                                    } else if (info.get(j).name.equals("encryption_type")) {
                                        enc_type = new String(info.get(j).value);
                                    } else if (info.get(j).name.equals("mac_address")) {
                                        mac_address = new String(info.get(j).value);
                                    }
                                }
                                session.attributes.add(new Attribute(ssid, password, enc_type, mac_address));

                            }
                        }
                    }else if(minor.equals("cf_video_category")){
                        ByteArrayInputStream xml = new ByteArrayInputStream(httpResp.body, 0,
                                httpResp.header.contentLength);
                        retVal = this.parseXml(xml, minor, session.content);
                    }else if(minor.equals("s_user_info")){
                        ByteArrayInputStream xml = new ByteArrayInputStream(httpResp.body, 0,
                                httpResp.header.contentLength);
                        retVal = this.parseXml(xml, minor, session.content);
                    }
                }
                // Freed only after all parsing, since httpResp.body is the pooled array.
                pb.markFree();
            } else {
                if (pb != null) {
                    pb.markFree();
                }
                // A non-200 status, a receive failure and a missing buffer all end in null.
                session = null;
            }
        }

        return session;
    }

    /**
     * Variant for settings whose value is a nested list of Node; arg must be an ArrayList of Node.
     * buildXml writes each entry either as a text element or as an element wrapping one level of
     * text children. The status is read from result rather than rst and then removed. Returns null
     * on a send or receive failure or a non-200 status.
     */
    @SuppressWarnings("unchecked")
    private Session sendSetCommand(HttpClient httpClient, String major,
                                   String minor, Object arg) {

        ArrayList<Node> xmlContent = null;
        String bodyStr = null;
        int retVal = 0;
        Session session = new Session();
        ByteArrayInputStream xml = null;
        String path = this.buildCgiUrl(major, minor, null,
                this.sequenceNo);
        int index_return_code = 0;
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        // With a null arg, neither a body nor a content type is set, and the request goes out
        // without a body.
        if (arg != null) {
            xmlContent = (ArrayList<Node>) arg;
            httpReq.header.contentType = 1;
            bodyStr = this.buildXml(major, minor, xmlContent);
            log("bodyStr:" + bodyStr, 2);
            if (bodyStr != null) {
                httpReq.body = bodyStr.getBytes();
                httpReq.header.contentLength = httpReq.body.length;
            }

        }
        retVal = this.sendRequest(httpClient, httpReq);
        if (retVal != 0) {
            return null;
        } else {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            if (pb != null) {
                httpResp.body = pb.getData();
                retVal = this.receiveResponse(httpClient, httpResp);
            } else {
                retVal = -1;
            }
            if (retVal == -1) {
                log("receive response fail", 0);
            }
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {

                    xml = new ByteArrayInputStream(httpResp.body, 0, httpResp.header.contentLength);
                    retVal = this.parseXml(xml, major, session.content);
                    // result, when present, must be a numeric child of the first major group.
                    index_return_code = this.indexOf("result", session.content
                            .get(0));
                    if (index_return_code != -1) {
                        session.returnCode = Integer.parseInt(session.content
                                .get(0).get(index_return_code).value);
                        session.content.get(0).remove(index_return_code);
                    }
                    // minor must be non-null here, since equals is called on it. setConfig, its
                    // only caller, passes cf2_mode_switch or cf_video_category.
                    if (minor.equals("cf_favorite_ap_list")) {
                        xml = new ByteArrayInputStream(httpResp.body,
                                0, httpResp.header.contentLength);
                        session.content.clear();
                        retVal = this.parseXml(xml, "favorite_ap",
                                session.content);

                        // Same per-access-point loop as in sendCommand, but it also reads
                        // signal_strength, which must be present and numeric in every group.
                        session.attributes = new ArrayList<Attribute>();
                        String ssid = null;
                        String password = null;
                        String enc_type = null;
                        String strength = null;
                        String mac_address = null;
                        for (int i = 0; i < session.content.size(); i++) {
                            ArrayList<NodeGroup> info = session.content.get(i);
                            for (int j = 0; j < info.size(); j++) {
                                if (info.get(j).name.equals("SSID")) {
                                    ssid = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("password")) {
                                    password = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("encryption_type")) {
                                    enc_type = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("signal_strength")) {
                                    strength = new String(info.get(j).value);
                                } else if (info.get(j).name.equals("mac_address")) {
                                    mac_address = new String(info.get(j).value);
                                }

                            }

                            session.attributes.add(new Attribute(ssid, password,
                                    enc_type, mac_address, Integer.parseInt(strength)));

                        }

                    } else if (minor.equals("cs_settings")) {
                        log("get all setting:cs_settings", 4);
                        xml = new ByteArrayInputStream(httpResp.body, 0,
                                httpResp.header.contentLength);
                        retVal = this.parseXml(xml, "cs_settings", session.content);
                    }else if(minor.equals("cf_video_category")){
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(httpResp.body, 0,
                                httpResp.header.contentLength);
                        retVal = this.parseXml(inputStream, minor, session.content);
                    }

                }
                pb.markFree();
            } else {
                if (pb != null) {
                    pb.markFree();
                }
                session = null;
            }
        }

        return session;
    }

    /**
     * Hands the whole db.data array to receiveChunk and records the returned count in db.offset. A
     * negative count returns -1 and leaves db.offset unchanged; 0 bytes is a success with offset
     * 0.
     */
    private int readResponseBody(HttpClient httpClient, DataBlock db) {
        int readsize = 0;
        readsize = httpClient.receiveChunk(db.data, 0, db.data.length);
        if (readsize >= 0) {
            db.offset = readsize;
        } else if (readsize < 0) {
            return -1;
        }

        return 0;
    }

    /**
     * Exchanges identity with the device through a cgi_information request. Its i_exchange element
     * holds development, osversion, appversion and guid, plus udid and picocam when they are
     * non-null. Returns null on a send failure, a non-200 status or a reply without
     * cgi_information. A receive result of -3 instead yields the placeholder name
     * Not_Support_BLE_Session with empty version and GUID.
     */
    private VersionInfo fetchDeviceInfo(String appName,
                                        String osVersion,
                                        String appVersion,
                                        String applicationGuid,
                                        String udid, String picocam) {
        VersionInfo result = new VersionInfo();
        ArrayList<ArrayList<NodeGroup>> xmlContent = new ArrayList<ArrayList<NodeGroup>>();
        String path = this.buildCgiUrl("cgi_information", null, null,
                this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;

        ArrayList<NodeGroup> bodyContext = new ArrayList<>();
        bodyContext.add(new NodeGroup("development", appName, null));
        bodyContext.add(new NodeGroup("osversion", osVersion, null));
        // String concatenation turns a null appVersion into the text null instead of failing.
        bodyContext.add(new NodeGroup("appversion", "" + appVersion, null));
        bodyContext.add(new NodeGroup("guid", applicationGuid, null));
        if (udid != null) {
            bodyContext.add(new NodeGroup("udid", udid, null));
        }
        if (picocam != null) {
            bodyContext.add(new NodeGroup("picocam", picocam, null));
        }
        String bodyStr = this.buildXmlBody("cgi_information", "i_exchange", bodyContext);
        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.cmdSocket, httpReq);
        if (retVal != 0) {
            return null;
        } else {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.cmdSocket, httpResp);
            // receiveResponse passes -3 through unchanged and folds every other failure into -1,
            // so only this outcome gets the placeholder result.
            if (retVal == -3) {
                result.dscName = "Not_Support_BLE_Session";
                result.dscVersion = "";
                result.dscGuid = "";

                pb.markFree();

            } else if (retVal == 0 && httpResp.statusCode == 200) {
                // A 200 reply with an empty body returns the VersionInfo with none of its fields
                // set.
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength);
                    retVal = this.parseXml(xml, "cgi_information",
                            xmlContent);
                    if (!(xmlContent.size() > 0)) {
                        pb.markFree();
                        return null;
                    }
                    // Each missing tag becomes null in the result.
                    String result_dscName = this.getValue("dscname",
                            xmlContent.get(0));
                    String result_dscVersion = this.getValue("dscversion",
                            xmlContent.get(0));
                    String result_dscGUID = this.getValue("dscguid",
                            xmlContent.get(0));

                    result.dscName = result_dscName;
                    result.dscVersion = result_dscVersion;
                    result.dscGuid = result_dscGUID;

                }
                pb.markFree();
                log(
                        "result dscName: "
                                + result.dscName,
                        2);
                log(
                        "result dscVersion: "
                                + result.dscVersion,
                        2);
                log(
                        "result dscGUID: "
                                + result.dscGuid,
                        2);
            } else {
                pb.markFree();
                result = null;
            }
        }
        return result;
    }

    /**
     * Sends mac_address and ip inside cgi_information/i_exchange and reads mac_address back from
     * the i_wifi_direct element. The result stays null on any failure, or when a non-empty reply
     * lacks i_wifi_direct. A 200 reply with an empty body yields a VersionInfo whose macAddress is
     * unset.
     */
    private VersionInfo fetchWifiDirectInfo(String minor, String macAddress, String ipAddress) {
        VersionInfo result = null;
        VersionInfo mediaInfo = new VersionInfo();
        ArrayList<ArrayList<NodeGroup>> xmlContent = new ArrayList<ArrayList<NodeGroup>>();
        String path = this.buildCgiUrl("cgi_information", minor, null,
                this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        bodyContent.add(new NodeGroup("mac_address", macAddress, null));
        bodyContent.add(new NodeGroup("ip", ipAddress, null));

        String bodyStr = this.buildXmlBody("cgi_information", "i_exchange", bodyContent);
        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.cmdSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.cmdSocket, httpResp);
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(httpResp.body, 0, httpResp.header.contentLength);
                    retVal = this.parseXml(xml, "i_wifi_direct", xmlContent);
                    if (!(xmlContent.size() > 0)) {
                        pb.markFree();
                        return result;
                    }
                    String result_wd_direct_result = this.getValue("mac_address", xmlContent.get(0));
                    mediaInfo.macAddress = result_wd_direct_result;
                }
                pb.markFree();
                log("result mac_address: "
                        + mediaInfo.macAddress, 2);
                result = mediaInfo;
            } else {
                pb.markFree();
            }
        }
        return result;
    }

    /**
     * Requests one page of objects from cgi_browse. The body element of the reply supplies
     * numberReturned and totalMatches, which must be numeric, and each object element becomes an
     * Item. Returns null on a send failure, a non-200 status or a reply without body.
     */
    private Section fetchBrowse(int objectID, String filter, int startingIndex,
                               int requestedCount, String sortCriteria) {
        Section result = new Section();
        ArrayList<ArrayList<NodeGroup>> xmlContent = new ArrayList<ArrayList<NodeGroup>>();
        String path = this.buildCgiUrl("cgi_browse", null, null,
                this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContext = new ArrayList<NodeGroup>();
        // Numbers are sent as decimal text built by string concatenation.
        bodyContext.add(new NodeGroup("objectID", objectID + "", null));
        bodyContext.add(new NodeGroup("filter", filter, null));
        bodyContext.add(new NodeGroup("startingIndex", startingIndex + "",
                null));
        bodyContext.add(new NodeGroup("requestedCount", requestedCount
                + "", null));
        bodyContext.add(new NodeGroup("sortCriteria", sortCriteria, null));
        String bodyStr = this.buildXmlBody("cgi_browse", null, bodyContext);

        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.cmdSocket, httpReq);
        if (retVal != 0) {
            return null;
        } else {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.cmdSocket, httpResp);
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength);
                    retVal = this.parseXml(xml, "body", xmlContent);
                    if (!(xmlContent.size() > 0)) {
                        pb.markFree();
                        return null;
                    }
                    String numberReturned = this.getValue("numberReturned", xmlContent.get(0));
                    // A missing or non-numeric numberReturned or totalMatches makes parseInt throw
                    // NumberFormatException.
                    result.numberReturned = Integer.parseInt(numberReturned);
                    String totalMatches = this.getValue("totalMatches",
                            xmlContent.get(0));
                    result.totalMatches = Integer.parseInt(totalMatches);
                    // The list is cleared so the object groups from the next parse start at index
                    // 0.
                    xmlContent.clear();
                    xml = new ByteArrayInputStream(httpResp.body, 0,
                            httpResp.header.contentLength);
                    retVal = this.parseXml(xml, "object", xmlContent);

                    int object_num = xmlContent.size();
                    log("object_num : " + object_num, 3);
                    for (int i = 0; i < object_num; i++) {
                        ArrayList<NodeGroup> info = xmlContent.get(i);
                        log("FileContent.size : " + info.size(), 4);
                        Item tempItem = new Item();

                        for (int j = 0; j < info.size(); j++) {
                            log("file type[" + j + "] : " + info.get(j).name, 4);
                            log("file value[" + j + "] : " + info.get(j).value, 4);
                            if (info.get(j).name.equals("title")) {
                                tempItem.fileName = info.get(j).value;
                            } else if (info.get(j).name.equals("class")) {
                                // class maps image to 0, video to 1, and anything else, text
                                // included, to 99.
                                if (info.get(j).value.equals("object.item.image")) {
                                    tempItem.fileType = 0;
                                } else if (info.get(j).value.equals("object.item.video")) {
                                    tempItem.fileType = 1;
                                } else if (info.get(j).value.equals("object.item.text")) {
                                    tempItem.fileType = 99;
                                } else {
                                    tempItem.fileType = 99;
                                }
                            } else if (info.get(j).name.equals("date")) {
                                tempItem.dateTime = info.get(j).value;
                            } else if (info.get(j).name.equals("orientation")) {
                                // Orientation codes 1, 3, 6 and 8 map to 0, 180, 90 and 270
                                // degrees; any other code leaves the Item's value unchanged.
                                if (info.get(j).value.equals("1")) {
                                    tempItem.orientation = 0;
                                } else if (info.get(j).value.equals("3")) {
                                    tempItem.orientation = 180;
                                } else if (info.get(j).value.equals("6")) {
                                    tempItem.orientation = 90;
                                } else if (info.get(j).value.equals("8")) {
                                    tempItem.orientation = 270;
                                }
                            } else if (info.get(j).name.equals("res")) {
                                log("res value : " + info.get(j).value, 4);
                                log("res sub  type : " + info.get(j).attrs.get(0).name, 4);
                                log("res sub  value : " + info.get(j).attrs.get(0).value, 4);
                                // filtering what kind of resolution it is
                                if (info.get(j).attrs.get(0).value.equals("LRG")) {
                                    // Only the LRG, SM and TN markers set flags. Any other first
                                    // attribute value is taken as the file size, with the second
                                    // attribute as width x height.
                                    tempItem.hasLarge = true;
                                } else if (info.get(j).attrs.get(0).value.equals("SM")) {
                                    tempItem.hasSmall = true;
                                } else if (info.get(j).attrs.get(0).value.equals("TN")) {
                                    tempItem.hasThumbnail = true;
                                } else {
                                    // put sub tag info
                                    tempItem.fileSize = Long.parseLong(info.get(j).attrs
                                            .get(0).value);
                                    // Example: attributes 123456 and 640x480 on a res value of
                                    // \DCIM\100\IMG_1.JPG give fileSize 123456, width 640 and
                                    // height 480.
                                    String temp = info.get(j).attrs.get(1).value;
                                    // split for width and height
                                    int pos = temp.indexOf('x');
                                    // A leading x, as in x480, gives 0 by 0. The text must contain
                                    // an x, because indexOf -1 would make substring throw.
                                    if (pos == 0) {
                                        tempItem.width = 0;
                                        tempItem.height = 0;
                                    } else {
                                        tempItem.width = Integer.parseInt(temp
                                                .substring(0, pos));
                                        tempItem.height = Integer.parseInt(temp
                                                .substring(pos + 1, temp.length()));
                                    }
                                    tempItem.filePath = info.get(j).value;
                                    // Keeps the text up to and including the last backslash, so
                                    // \DCIM\100\IMG_1.JPG becomes \DCIM\100\. With no backslash,
                                    // the path becomes empty.
                                    tempItem.filePath = tempItem.filePath.substring(0,
                                            tempItem.filePath.lastIndexOf("\\") + 1);
                                }
                            } else if (info.get(j).name.equals("duration")) {
                                // duration is parsed as a long and must be numeric.
                                tempItem.videoDuration = Long.parseLong(info.get(j).value);
                                log(
                                        "VideoDuration: " + tempItem.videoDuration, 4);
                            }
                        }
                        log(
                                "file FileName: " + tempItem.fileName, 3);
                        log(
                                "file DateTime: " + tempItem.dateTime, 3);
                        log(
                                "file FilePath: " + tempItem.filePath, 3);
                        log(
                                "file bHaveTN: " + tempItem.hasThumbnail, 3);
                        result.items.add(tempItem);
                        info.clear();
                    }

                }
                pb.markFree();
                log(
                        "result numberReturned: " + result.numberReturned,
                3);
                log(
                        "result totalMatches: " + result.totalMatches,
                3);
            } else {
                pb.markFree();
                result = null;
            }
        }
        return result;
    }

    /**
     * Sent on the object socket with partialSize, offset 0 and total 0. The reply code comes from
     * a "result" child (not "rst") and is removed, while an empty 200 body counts as code 0. chunked
     * mirrors header.flag == 1.
     */
    private Session getFileInternal(String type, String fileFullPath, String fileSize,
                                    int partialSize) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, null, null, this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        bodyContent.add(new NodeGroup("fileFullPath",
                fileFullPath, null));
        bodyContent.add(new NodeGroup("fileSize", fileSize, null));
        bodyContent.add(new NodeGroup("partialSize", partialSize + "", null));
        bodyContent.add(new NodeGroup("offset", "0", null));
        bodyContent.add(new NodeGroup("total", "0", null));
        // For getObject the body is cgi_getObject wrapping o_media_file with the five fields,
        // sizes written as decimal text.
        String bodyStr = this.buildXmlBody(type, "o_media_file", bodyContent);
        if (bodyStr != null) {
            log("getobject" + bodyStr, 2);
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.objectSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.objectSocket, httpResp);
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength);
                    // Parsing under type means result must be a child of the outer element named
                    // by type.
                    retVal = this.parseXml(xml, type, session.content);
                    int return_index = this.indexOf("result",
                            session.content.get(0));
                    if (return_index != -1) {
                        session.returnCode = Integer.parseInt(session.content
                                .get(0).get(return_index).value);
                        session.content.get(0).remove(return_index);
                    }

                } else {
                    session.returnCode = 0;
                }
                if (httpResp.header.transferEncoding == 1) {
                    session.chunked = true;
                } else {
                    session.chunked = false;
                }
                pb.markFree();
                result = session;
            } else {
                pb.markFree();
            }
        }
        return result;
    }

    /**
     * Sends a single fileFullPath tag under type on the command client and reads the reply into
     * the caller's buffer without parsing it. Returns a Session with returnCode 0 on a 200 reply,
     * otherwise null.
     */
    private Session getFileStream(String type, String fileFullPath,
                                  byte[] outputBuffer, int outputSize) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, null, null, this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        bodyContent.add(new NodeGroup("fileFullPath",
                fileFullPath, null));
        String bodyStr = this.buildXmlBody(type, null, bodyContent);
        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.cmdSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            httpResp.body = outputBuffer;
            retVal = this.receiveResponse(this.cmdSocket, httpResp);
            log("HttpResponse.Header.ContentLength : "
                            + httpResp.header.contentLength,
                    3);
            if (retVal == 0 && httpResp.statusCode == 200) {
                session.returnCode = 0;
                result = session;
            }
        }
        return result;
    }

    /**
     * type sets only the URL. The body always names cgi_getObject and o_database and asks for
     * partialSize 1024 from offset 0. The status is read from rst inside o_database and removed,
     * and chunked follows transferEncoding 1.
     */
    private Session getDatabaseInternal(String type) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, null, null, this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        bodyContent.add(new NodeGroup("partialSize", 1024 + "", null));
        bodyContent.add(new NodeGroup("offset", "0", null));
        bodyContent.add(new NodeGroup("total", "0", null));
        String bodyStr = this.buildXmlBody("cgi_getObject",
                "o_database", bodyContent);
        log(
                "bodyStr:" + bodyStr, 2);
        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.objectSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.objectSocket, httpResp);
            log(
                    "HttpResponse.Header.ContentLength : "
                            + httpResp.header.contentLength,
                    3);
            log(
                    "body : " + httpResp.body, 4);
            log(
                    new String(httpResp.body, 0, httpResp.header.contentLength), 4);
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength);
                    retVal = this.parseXml(xml, "o_database", session.content);
                    int return_index = this.indexOf("rst",
                            session.content.get(0));
                    if (return_index != -1) {
                        session.returnCode = Integer.parseInt(session.content
                                .get(0).get(return_index).value);
                        session.content.get(0).remove(return_index);
                    }

                } else {
                    session.returnCode = 0;
                }
                if (httpResp.header.transferEncoding == 1) {
                    session.chunked = true;
                } else {
                    session.chunked = false;
                }
                pb.markFree();
                result = session;
            } else {
                pb.markFree();
            }
        }
        return result;
    }

    /**
     * Like getFileInternal, but the fields sit directly under cgi_getObject with no minor element
     * and no fileSize is sent; the status comes from result.
     */
    private Session getObjectChunkInternal(String type, String objectID,
                                           int partialSize) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, null, null, this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        bodyContent.add(new NodeGroup(
                "fileFullPath", objectID,
                null));
        bodyContent.add(new NodeGroup(
                "partialSize", partialSize
                + "", null));
        bodyContent.add(new NodeGroup(
                "offset", "0", null));
        bodyContent.add(new NodeGroup("total", "0",
                null));
        String bodyStr = this.buildXmlBody("cgi_getObject", null, bodyContent);

        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.objectSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.objectSocket, httpResp);
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength);
                    retVal = this.parseXml(xml, type, session.content);
                    int return_index = this.indexOf("result",
                            session.content.get(0));
                    if (return_index != -1) {
                        session.returnCode = Integer.parseInt(session.content
                                .get(0).get(return_index).value);
                        session.content.get(0).remove(return_index);
                    }

                } else {
                    session.returnCode = 0;
                }

                if (httpResp.header.transferEncoding == 1) {
                    session.chunked = true;
                } else {
                    session.chunked = false;
                }
                pb.markFree();
                result = session;
            } else {
                pb.markFree();
            }
        }
        return result;
    }

    /**
     * Asks for o_video_time_marker with partialSize 1024 and never parses the reply body. Any 200
     * reply gives returnCode 0, with chunked set from transferEncoding.
     */
    private Session getVideoTimeMarkerInternal(String type) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, null, null, this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        bodyContent.add(new NodeGroup("partialSize", 1024 + "", null));
        bodyContent.add(new NodeGroup("offset", "0", null));
        bodyContent.add(new NodeGroup("total", "0", null));
        String bodyStr = this.buildXmlBody("cgi_getObject",
                "o_video_time_marker", bodyContent);
        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.objectSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();

            retVal = this.receiveResponse(this.objectSocket, httpResp);
            log(
                    "HttpResponse.Header.ContentLength : "
                            + httpResp.header.contentLength,
                    3);
            log(
                    "body : "
                            + httpResp.body, 4);
            log(
                    new String(httpResp.body, 0, httpResp.header.contentLength), 4);
            if (retVal == 0 && httpResp.statusCode == 200) {
                session.returnCode = 0;
                if (httpResp.header.transferEncoding == 1) {
                    session.chunked = true;
                } else {
                    session.chunked = false;
                }
                pb.markFree();
                result = session;
            } else {
                pb.markFree();
            }
        }
        return result;
    }

    /**
     * Announces an upload under type, with objectCode as the minor element. s_geodata sends size,
     * name, index and total; s_fw sends only the size; s_description sends size and name; any
     * other code sends an empty minor element. The reply is parsed under objectCode, and its rst
     * becomes returnCode.
     */
    private Session startSendFile(String type, String objectCode, int fileSize,
                                  String fileName, int multipleIndex, int multipleTotal) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, objectCode, null,
                this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 1;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 1;
        ArrayList<NodeGroup> bodyContent = new ArrayList<NodeGroup>();
        if ("s_geodata".equals(objectCode)) {
            bodyContent.add(new NodeGroup("geo_file_size", fileSize + "", null));
            bodyContent.add(new NodeGroup("geo_file_name", fileName, null));
            bodyContent.add(new NodeGroup("geo_file_index", multipleIndex
                    + "", null));
            bodyContent.add(new NodeGroup("geo_total_file", multipleTotal
                    + "", null));
        } else if ("s_fw".equals(objectCode)) {
            bodyContent.add(new NodeGroup("fw_file_size", fileSize + "", null));
        } else if ("s_description".equals(objectCode)) {
            bodyContent.add(new NodeGroup("category_file_size", fileSize + "", null));
            bodyContent.add(new NodeGroup("category_file_name", fileName, null));
        }
        String bodyStr = this.buildRequestXml(type, objectCode,
                bodyContent);
        if (bodyStr != null) {
            httpReq.body = bodyStr.getBytes();
            httpReq.header.contentLength = httpReq.body.length;
        }
        int retVal = this.sendRequest(this.objectSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();
            HttpResponse httpResp = new HttpResponse();
            httpResp.clear();
            PooledBuffer pb = this.bufferPool.acquire();
            httpResp.body = pb.getData();
            retVal = this.receiveResponse(this.objectSocket, httpResp);
            if (retVal == 0 && httpResp.statusCode == 200) {
                if (httpResp.header.contentLength > 0) {
                    ByteArrayInputStream xml = new ByteArrayInputStream(
                            httpResp.body, 0, httpResp.header.contentLength);
                    // rst must be present and numeric, because a null from getValue makes parseInt
                    // throw NumberFormatException.
                    retVal = this.parseXml(xml, objectCode, session.content);
                    if (session.content.size() > 0) {
                        String return_state = this.getValue(
                                "rst", session.content
                                        .get(0));
                        session.returnCode = Integer.parseInt(return_state);
                    } else {
                        // A non-empty reply with no objectCode element returns null.
                        pb.markFree();
                        return result;
                    }
                }
                // A 200 reply with an empty body still returns the Session, with its returnCode
                // untouched.
                pb.markFree();
                result = session;
            } else {
                pb.markFree();
            }
        }
        return result;
    }

    /**
     * Sends only request headers, with transferEncoding 1 and no body, and reads no reply, so
     * success means only that the send went through. Value 1 is the one the download paths read as
     * chunked. sendChunk then writes on the same object client.
     */
    private Session sendDataCommand(String type) {
        Session result = null;
        Session session = new Session();
        String path = this.buildCgiUrl(type, null, null, this.sequenceNo);
        HttpRequest httpReq = new HttpRequest();
        httpReq.clear();
        httpReq.method = 3;
        httpReq.path = path;
        httpReq.header.connection = 1;
        httpReq.header.contentType = 4;
        httpReq.header.transferEncoding = 1;
        int retVal = this.sendRequest(this.objectSocket, httpReq);
        if (retVal == 0) {
            this.incrementSequence();

            session.returnCode = 0;
            result = session;
        }
        return result;
    }

    /**
     * Parses the stream into a DOM. Starting from an empty list, each element named minor anywhere
     * in the document becomes group i, with one NodeGroup per element child holding its name, its
     * first child's node value and its attributes. Example: <a><rst>0</rst><val>5</val></a> parsed
     * with minor a gives one group [rst=0, val=5]. Returns -1 on a parse error or an XML version
     * other than 1.0, else 0, even when nothing matched.
     */
    public int parseXml(InputStream inputStream, String minor,
                        ArrayList<ArrayList<NodeGroup>> xmlContent) {

        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            try {
                // Rejects documents carrying a DOCTYPE when the parser supports this feature; a
                // parser without it simply carries on.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inputStream);

            // DOM reports 1.0 when the document has no XML declaration, so only an explicit
            // different version is rejected.
            if (doc.getXmlVersion().equals("1.0") == false) {
                log(
                        "CGI_ScanXml xml version is not same:"
                                + doc.getXmlVersion(), 0);
                return -1;
            } else {
                NodeList nl = doc.getElementsByTagName(minor);

                log(
                        "nl length:" + nl.getLength(), 4);
                for (int i = 0; i < nl.getLength(); i++) {

                    xmlContent.add(new ArrayList<NodeGroup>());
                    log(
                            "nl child:" + i + " length"
                                    + nl.item(i).getChildNodes().getLength(), 4);
                    for (int j = 0; j < nl.item(i).getChildNodes().getLength(); j++) {

                        // Text, comment and other non-element children are skipped, so whitespace
                        // between tags never becomes an entry.
                        if (nl.item(i).getChildNodes().item(j).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                            NodeGroup tempNodeGroup = new NodeGroup();
                            tempNodeGroup.name = nl.item(i).getChildNodes().item(j)
                                    .getNodeName();
                            // value is the node value of the first child: the text for a plain
                            // element, unset for an empty element, and null when the first child
                            // is itself an element.
                            if (nl.item(i).getChildNodes().item(j).getFirstChild() != null) {
                                tempNodeGroup.value = nl.item(i).getChildNodes().item(j)
                                        .getFirstChild().getNodeValue();
                            }

                            log(i + "-" + j + " " + tempNodeGroup.name
                                    + " " + tempNodeGroup.value, 4);
                            // Attributes are stored in the order the NamedNodeMap returns them.
                            NamedNodeMap attrs = nl.item(i).getChildNodes().item(j)
                                    .getAttributes();
                            for (int k = 0; k < attrs.getLength(); k++) {
                                Node tempNode = new Node();
                                tempNode.name = attrs.item(k).getNodeName();
                                tempNode.value = attrs.item(k).getNodeValue();
                                tempNodeGroup.attrs.add(tempNode);
                                log("Attr:" + tempNode.name + " " + tempNode.value, 4);

                            }

                            xmlContent.get(i).add(tempNodeGroup);
                        }

                    }
                }

            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return -1;
        } catch (SAXException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Returns the fixed path cam.cgi whatever the arguments, so every request goes to one
     * endpoint.
     */
    private String buildCgiUrl(String major, String minor, String arg,
                               int sequenceNo) {
        return "cam.cgi";
    }

    /**
     * Returns -1 without sending when the client is null or not connected, and folds any nonzero
     * result from the client into -1.
     */
    private int sendRequest(HttpClient httpClient, HttpRequest httpReq) {
        int retVal;
        log("SendRequest S", 3);
        if (httpClient == null || !httpClient.isConnected()) {
            log(
                    "HTTP socket not alive!", 1);
            return -1;
        }
        retVal = httpClient.sendRequest(httpReq);
        if (retVal != 0) {
            log("SendRequest fail rval:" + retVal, 0);
            return -1;
        }

        log("SendRequest E", 3);
        return 0;
    }

    /**
     * Wraps at 0xffff (65535) back to defaultRetry, so the value after 65535 is 10, never 0.
     */
    private void incrementSequence() {
        if (this.sequenceNo == 0xffff) {
            this.sequenceNo = defaultRetry;
        } else {
            this.sequenceNo++;
        }
    }

    /**
     * Keeps -3 distinct so fetchDeviceInfo can recognise it. Every other failure, including a null
     * or disconnected client, becomes -1.
     */
    private int receiveResponse(HttpClient httpClient, HttpResponse httpRsp) {
        int retVal;
        log("ReceiveResponse S", 3);
        if (httpClient == null || !httpClient.isConnected()) {
            log(
                    "HTTP socket not alive!", 1);
            return -1;
        }
        retVal = httpClient.receiveResponse(httpRsp);
        if (retVal == -3) {
            log("ReceiveResponse fail rval:" + retVal, 1);
            return -3;
        } else if (retVal != 0) {
            log("ReceiveResponse fail rval:" + retVal, 0);
            return -1;
        }

        log("ReceiveResponse E", 3);
        return 0;
    }

    /**
     * Builds <major><minor>...</minor></major> from Node entries: an entry with children becomes
     * an element whose children each hold text, and an entry without children becomes a text
     * element. The transformer omits its own declaration and a fixed UTF-8 one is prepended.
     * Returns null when the builder or transformer fails. Example: Node mode with value 1 under
     * cgi_cfset and cf2_mode_switch gives
     * <cgi_cfset><cf2_mode_switch><mode>1</mode></cf2_mode_switch></cgi_cfset> after the
     * declaration.
     */
    public String buildXml(String major, String minor,
                           ArrayList<Node> xmlContent) {
        String result = null;// the return value

        DocumentBuilderFactory factory = null;
        try {
            factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myDocumentBuilder = factory.newDocumentBuilder();
            Document myDocument = myDocumentBuilder.newDocument();
            Element mainElement = myDocument.createElement(major);
            myDocument.appendChild(mainElement);

            Element mainElement2 = myDocument.createElement(minor);
            mainElement.appendChild(mainElement2);

            for (int i = 0; i < xmlContent.size(); i++) {
                if (xmlContent.get(i).children.size() != 0) {// has child elements
                    Element mainElement3 = myDocument.createElement(xmlContent
                            .get(i).name);
                    mainElement2.appendChild(mainElement3);
                    for (int j = 0; j < xmlContent.get(i).children.size(); j++) {
                        Element mainElement4 = myDocument
                                .createElement(xmlContent.get(i).children.get(j).name);
                        mainElement4.appendChild(myDocument
                                .createTextNode(xmlContent.get(i).children.get(j).value));
                        mainElement3.appendChild(mainElement4);
                    }
                } else {
                    Element mainElement3 = myDocument.createElement(xmlContent
                            .get(i).name);
                    mainElement3.appendChild(myDocument
                            .createTextNode(xmlContent.get(i).value));
                    mainElement2.appendChild(mainElement3);
                }
            }

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();
            transFormer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
            DOMSource domSource = new DOMSource(myDocument);
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            transFormer.transform(domSource, sr);
            StringBuffer sb = sw.getBuffer();
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + sb.toString();

        } catch (ParserConfigurationException e) {

            e.printStackTrace();
        } catch (TransformerException e) {

            e.printStackTrace();
        }

        return result;

    }

    /**
     * No minor and no content gives <major></major>, and a minor without content gives
     * <major><minor></minor></major>, both as fixed strings after a UTF-8 declaration. Anything
     * with content goes through Android's XmlSerializer, which escapes the text values. With
     * content but no minor, the child elements sit directly under major. Returns null if the
     * serializer throws IOException.
     */
    public String buildRequestXml(String major, String minor,
                                  ArrayList<NodeGroup> xmlContent) {
        String result = null;
        if ((minor == null) && (xmlContent == null)) {
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + major + "></" + major + ">";
        } else if ((minor != null) && (xmlContent == null)) {
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + major + "><" + minor
                    + "></" + minor + "></" + major + ">";
        } else {
            try {
                XmlSerializer xmlSerializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                xmlSerializer.setOutput(writer);

                xmlSerializer.startDocument("UTF-8", null);

                xmlSerializer.startTag(null, major);
                if (minor != null) {
                    xmlSerializer.startTag(null, minor);
                }
                if (xmlContent != null) {
                    for (int i = 0; i < xmlContent.size(); i++) {
                        xmlSerializer.startTag(null, xmlContent.get(i).name);
                        xmlSerializer.text(xmlContent.get(i).value);
                        xmlSerializer.endTag(null, xmlContent.get(i).name);
                    }
                }
                if (minor != null) {
                    xmlSerializer.endTag(null, minor);
                }
                xmlSerializer.endTag(null, major);

                xmlSerializer.endDocument();
                xmlSerializer.flush();
                result = writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * Same logic as buildRequestXml, so both produce the same text for the same arguments; the
     * information, browse and object requests use this one.
     */
    public String buildXmlBody(String major, String minor,
                               ArrayList<NodeGroup> xmlContent) {
        String result = null;
        if ((minor == null) && (xmlContent == null)) {
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + major + "></" + major + ">";
        } else if ((minor != null) && (xmlContent == null)) {
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + major + "><" + minor
                    + "></" + minor + "></" + major + ">";
        } else {
            try {
                XmlSerializer xmlSerializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                xmlSerializer.setOutput(writer);

                xmlSerializer.startDocument("UTF-8", null);

                xmlSerializer.startTag(null, major);
                if (minor != null) {
                    xmlSerializer.startTag(null, minor);
                }
                if (xmlContent != null) {
                    for (int i = 0; i < xmlContent.size(); i++) {
                        xmlSerializer.startTag(null, xmlContent.get(i).name);
                        xmlSerializer.text(xmlContent.get(i).value);
                        xmlSerializer.endTag(null, xmlContent.get(i).name);
                    }
                }
                if (minor != null) {
                    xmlSerializer.endTag(null, minor);
                }
                xmlSerializer.endTag(null, major);

                xmlSerializer.endDocument();
                xmlSerializer.flush();
                result = writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

    // get value from cgi
    private String getValue(String subType, ArrayList<NodeGroup> xmlContent) {
        int index = this.indexOf(subType, xmlContent);
        if (index == -1)
            return null;
        return xmlContent.get(index).value;
    }

    /**
     * Linear, case-sensitive search that returns the first matching index or -1, so callers must
     * check the result before calling get.
     */
    private int indexOf(String param, ArrayList<NodeGroup> xmlContent) {
        for (int i = 0; i < xmlContent.size(); i++) {
            if (xmlContent.get(i).name.equals(param))
                return i;
        }
        return -1;

    }

    /**
     * Receives the two numbers SocketServer reports, forwarded unchanged by sessionListener.
     */
    public interface ProgressListener {
        public void onUpdate(int currentValue, int totalValue);
    }

    /**
     * mode 1 needs only a command client; any other mode needs both the command and object
     * clients. A false result from checkSocket counts as a live socket, and a null client counts
     * as disconnected.
     */
    public boolean isConnected() {
        boolean state = false;
        if (this.mode == 1) {
            if (this.cmdSocket != null && !this.cmdSocket.checkSocket()) {
                state = true;
            } else {
                state = false;
            }

        } else {
            if (this.cmdSocket != null && this.objectSocket != null
                    && !this.cmdSocket.checkSocket()
                    && !this.objectSocket.checkSocket()) {
                state = true;
            } else {
                state = false;
            }
        }

        return state;
    }

    /**
     * 0 while the link is up, otherwise -1.
     */
    public int getConnectionStatus() {
        return isConnected() ? 0 : -1;
    }

    /**
     * Replaces the listener. sessionListener reads the field on each callback, so the change
     * applies from the next report on.
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards SocketServer progress to the listener field. It is built together with the
     * instance, so the constructor can register it.
     */
    private SocketServer.SocketListener sessionListener = new SocketServer.SocketListener() {

        @Override
        public void onEvent(int currentValue, int totalValue) {
            listener.onUpdate(currentValue, totalValue);
        }
    };

    /**
     * Set from the constructor's type argument; only the value 1 changes what isConnected checks.
     */
    private int mode;
    boolean started = false;
}
