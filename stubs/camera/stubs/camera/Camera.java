package stubs.camera;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the 360° camera, a device that is not here: its settings, its media folder, its
 * events, and its answers to the CGI requests (XML over HTTP/1.1) that the app sends. Its Wi-Fi side
 * is CameraServer, its Bluetooth LE side CameraGatt; both serve this one state.
 */
public class Camera {

    /** The camera's own path of a file in its folder, as it names files to the app. */
    public static final String DIR = "A:\\DCIM\\100MEDIA\\";
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Each setting with the values it takes, its default first: the codes that the app's ParamCodec
     * reads it with and its settings list shows. A setting with one value takes any text.
     */
    static final String DEFAULTS = "cf_sound=2|1|3|4;cf_evb=7|1|2|3|4|5|6|8|9|10|11|12|13;cf_wdr=off|on;"
            + "cf2_photo_resolution=31|29|28;cf_video_setting=UHD|FHD;cf_interval_rec_interval_time=5|10|30|60;"
            + "cf_dsc_customize_name=CAMERA;cf_apmode_ssid=CAMERA_4F2A;cf_apmode_encrypt_key=12345678;"
            + "cf_auto_power_off=1|2|3|4;cf_burst_shot=1|2|3|4|5|6|7|8;cf_cyclic=1|2;cf_date_stamp=2|1|3;"
            + "cf_vdo_date_stamp=2|1;cf_eis=1|2;cf_ldc=on|off;cf_loop_recording_time=1|2;cf_oled_standby_type=1|2|3;"
            + "cf_trigger_auto_mode=1|2|3;cf_vdo_stitch=on|off;cf_zoom=1|2|4|8;cf_auto_backup=OFF|ON;"
            + "cf_camera_profile=action_cam|car_recording;cf_app_confirm=0;cf_selftimer=0";
    /** Storage size and the size of one photo and one second of video, for the remaining counts. */
    static final long CAPACITY = 64L << 20, SHOT = 1L << 20, SECOND = 256L << 10;

    public final File folder;
    /** H.264 Annex-B stream that the lens "sees": live view frames and recorded videos. */
    public final byte[] lens;
    /** The JPEG it writes for each photo it takes. */
    public final byte[] still;
    public final String version = "1.1c00", guid = "0123456789AB", p2pMac = "02:11:22:33:44:55";
    public final Map<String, String> settings = new LinkedHashMap<>();
    final Map<String, List<String>> choices = new LinkedHashMap<>();
    public volatile String mode = "camera";
    public String status = "idle", photoType = "photo_single", videoType = "video_normal", liveview = "on";
    public int battery = 4;
    public boolean wifiOn = false, station = false;
    /** Networks in its reach, each {ssid, encryption, signal, mac}, and those it backs up to, each {ssid, password, encryption, mac}. */
    public final List<String[]> nearby = new ArrayList<>(), favorites = new ArrayList<>();
    /** Bytes per second of its link to the app; 0 sends each file in chunks of the size asked for. */
    public volatile int linkRate = 0;
    final LinkedBlockingDeque<String> events = new LinkedBlockingDeque<>();
    volatile boolean cancel = false;
    String datetime = null;
    long recordStart = 0;
    ByteArrayOutputStream upload = null;
    int uploadSize = 0;
    boolean uploadDone = false;
    /** Counts its takes (photos, recording starts and stops, time-lapse stops): each ends the live view stream that runs. */
    volatile int takes = 0;
    volatile boolean streaming = false;
    /** The picocam value it expects in i_exchange (set by its BLE side), or null to expect none. */
    String picocam = null;
    /** Each side's way to drop its links (added by CameraServer and CameraGatt as they start). */
    final List<Runnable> linkDrops = new CopyOnWriteArrayList<>();

    public Camera(File folder, byte[] lens, byte[] still) {
        this.folder = folder;
        this.lens = lens;
        this.still = still;
        reset();
    }

    void reset() {
        for (String pair : DEFAULTS.split(";")) {
            String[] values = pair.substring(pair.indexOf('=') + 1).split("\\|");
            settings.put(pair.substring(0, pair.indexOf('=')), values[0]);
            if (values.length > 1) choices.put(pair.substring(0, pair.indexOf('=')), Arrays.asList(values));
        }
    }

    public String ssid() {
        return settings.get("cf_apmode_ssid");
    }

    public String key() {
        return settings.get("cf_apmode_encrypt_key");
    }

    // ------------------------------------------------------------------ files

    /** Its files in database order, oldest name first. */
    public synchronized List<File> files() {
        File[] list = folder.listFiles();
        if (list == null) return new ArrayList<>();
        Arrays.sort(list);
        return new ArrayList<>(Arrays.asList(list));
    }

    public File file(String path) {
        if (path == null || !path.startsWith(DIR)) return null;
        File f = new File(folder, path.substring(DIR.length()));
        return f.isFile() ? f : null;
    }

    static boolean isPhoto(File f) {
        return f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG");
    }

    /** Width and height of a JPEG from its SOF marker, or of a video from its lens stream. */
    int[] size(File f) throws IOException {
        if (isPhoto(f)) {
            byte[] b = Files.readAllBytes(f.toPath());
            for (int i = 2; i + 8 < b.length; ) {
                int marker = b[i + 1] & 0xFF, len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
                if (marker >= 0xC0 && marker <= 0xC3) {
                    return new int[]{((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF), ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF)};
                }
                i += 2 + len;
            }
            return new int[]{0, 0};
        }
        return lensSize();
    }

    /** Picture size from the sequence parameter set of its lens stream (baseline and main profiles). */
    int[] lensSize() {
        int sps = 0;
        while (sps + 4 < lens.length && (lens[sps] != 0 || lens[sps + 1] != 0 || lens[sps + 2] != 1 || (lens[sps + 3] & 0x1F) != 7)) sps++;
        int[] bit = {(sps + 7) * 8};
        ue(bit);
        ue(bit);
        int pocType = ue(bit);
        if (pocType == 0) ue(bit);
        ue(bit);
        bit[0]++;
        int w = (ue(bit) + 1) * 16, h = (ue(bit) + 1) * 16;
        return new int[]{w, ((lens[bit[0] / 8] >> (7 - bit[0] % 8)) & 1) == 1 ? h : h * 2};
    }

    /** One unsigned Exp-Golomb value of the lens stream at bit[0], which it moves on. */
    int ue(int[] bit) {
        int zeros = 0;
        while (((lens[bit[0] / 8] >> (7 - bit[0] % 8)) & 1) == 0) {
            zeros++;
            bit[0]++;
        }
        bit[0]++;
        int v = 0;
        for (int i = 0; i < zeros; i++, bit[0]++) v = (v << 1) | ((lens[bit[0] / 8] >> (7 - bit[0] % 8)) & 1);
        return (1 << zeros) - 1 + v;
    }

    /** Seconds of video in an H.264 file, at 30 pictures a second. */
    static int duration(byte[] h264) {
        return frames(h264).size() / 30;
    }

    /** Splits an Annex-B stream into pictures; parameter sets go with the picture that follows. */
    static List<byte[]> frames(byte[] h264) {
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        for (int i = 4; i + 4 <= h264.length; i++) {
            boolean next = h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 0 && h264[i + 3] == 1;
            if (i + 4 == h264.length || next) {
                int end = next ? i : h264.length;
                int type = findType(h264, start, end);
                if (type == 1 || type == 5) {
                    frames.add(Arrays.copyOfRange(h264, start, end));
                    start = end;
                }
            }
        }
        return frames;
    }

    /** Type of the last NAL unit between start and end. */
    static int findType(byte[] b, int start, int end) {
        int type = -1;
        for (int i = start; i + 4 < end; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) type = b[i + 4] & 0x1F;
        }
        return type;
    }

    /** Its file database in the 2048 layout, or null when it has no files. */
    public synchronized byte[] database() throws IOException {
        List<File> files = files();
        if (files.isEmpty()) return null;
        ByteBuffer b = ByteBuffer.allocate(48 + 72 * files.size() + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 2048).put(Arrays.copyOf(settings.get("cf_dsc_customize_name").getBytes(), 16)).putShort((short) 0);
        b.putInt(files.size()).putInt(files.size()).putShort((short) 72).put(Arrays.copyOf(version.getBytes(), 18));
        long newest = 0;
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            Date d = new Date(f.lastModified());
            newest = Math.max(newest, f.lastModified());
            int[] wh = size(f);
            String[] ymd = new SimpleDateFormat("yyyy M d H m s S", Locale.ROOT).format(d).split(" ");
            int ms = ((Integer.parseInt(ymd[3]) * 60 + Integer.parseInt(ymd[4])) * 60 + Integer.parseInt(ymd[5])) * 1000 + Integer.parseInt(ymd[6]);
            b.putInt(i + 1).putShort((short) 1).putShort((short) 1).put(Arrays.copyOf((DIR + f.getName()).getBytes(), 32));
            b.putShort(Short.parseShort(ymd[0])).put(Byte.parseByte(ymd[1])).put(Byte.parseByte(ymd[2])).putInt(ms).putInt(0);
            b.putShort((short) wh[0]).putShort((short) wh[1]).putLong(f.length());
            b.putShort((short) (isPhoto(f) ? 0 : duration(Files.readAllBytes(f.toPath()))));
            b.put((byte) (isPhoto(f) ? 0 : 1)).put((byte) 0).put((byte) 2).put(new byte[3]);
        }
        b.putLong(newest);
        return b.array();
    }

    long used() {
        long used = 0;
        for (File f : files()) used += f.length();
        return used;
    }

    public int remainShots() {
        return (int) ((CAPACITY - used()) / SHOT);
    }

    public int remainSeconds() {
        return (int) ((CAPACITY - used()) / SECOND);
    }

    // ------------------------------------------------------------------ events

    /** Queues an event for whichever link carries its event stream. */
    public void event(String code, String message) {
        events.add(XML + "<cgi_event><event_index>" + code + "</event_index><event_message>" + message
                + "</event_message></cgi_event>");
    }

    String takeEvent(long ms) throws InterruptedException {
        return events.poll(ms, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ uploads

    synchronized void startUpload(int size) {
        upload = new ByteArrayOutputStream();
        uploadSize = size;
        uploadDone = false;
    }

    synchronized void uploaded(byte[] data, int off, int len) {
        if (upload != null) upload.write(data, off, len);
    }

    /** The upload's last chunk came: a file that arrived whole is reported received (event 4D). */
    synchronized void uploadEnd() {
        uploadDone = true;
        if (upload != null && upload.size() == uploadSize) event("4D", "");
        notifyAll();
    }

    /** Waits up to 5 s for the upload to end; 0 when it arrived whole with this byte sum. */
    synchronized int checkUpload(String chksum) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (upload != null && !uploadDone && System.currentTimeMillis() < until) wait(100);
        if (upload == null || !uploadDone || upload.size() != uploadSize) return 1;
        int sum = 0;
        for (byte x : upload.toByteArray()) sum = (sum + (x & 0xFF)) % 256;
        return String.valueOf(sum).equals(chksum) ? 0 : 2;
    }

    /** It restarts to apply new firmware: once its answer is out, its BLE link and Wi-Fi sockets drop; it keeps advertising. */
    void restart() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            for (Runnable drop : linkDrops) drop.run();
        }, "camera-restart");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ commands

    /** Answers one request body, as the whole HTTP response. */
    public byte[] answer(String body) {
        try {
            Element root = parse(body);
            Element minor = first(root);
            String name = minor == null ? null : minor.getTagName();
            switch (root.getTagName()) {
                case "cgi_information":
                    return information(minor);
                case "cgi_cfget":
                    return response(200, reply("cgi_cfget", name, get(name)));
                case "cgi_cfset":
                    return set(name, minor);
                case "cgi_state":
                    return response(200, reply("cgi_state", name, state(name, minor)));
                case "cgi_exec":
                    return response(200, reply("cgi_exec", name, "<rst>" + execute(name, minor) + "</rst>"));
                case "cgi_all_settings":
                    return response(200, allSettings());
                case "cgi_wifi_info":
                    return response(200, XML + "<cgi_wifi_info><w_ssid>" + ssid() + "</w_ssid><w_ip_address>"
                            + CameraServer.host + "</w_ip_address></cgi_wifi_info>");
                case "cgi_pingpong":
                    return response(200, null);
                case "cgi_destroyObject": {
                    File f = file(text(root, "fileFullPath"));
                    boolean gone = f != null && f.delete();
                    return response(200, XML + "<cgi_destroyObject><rst>" + (gone ? 0 : 1) + "</rst></cgi_destroyObject>");
                }
                case "cgi_cancelSendingObject":
                    cancel = true;
                    return response(200, XML + "<cgi_cancelSendingObject><rst>0</rst></cgi_cancelSendingObject>");
                case "cgi_startsenddata":
                    if (!"s_fw".equals(name)) return response(200, reply(root.getTagName(), name, "<rst>1</rst>"));
                    startUpload(Integer.parseInt(text(minor, "fw_file_size")));
                    return response(200, reply(root.getTagName(), name, "<rst>0</rst>"));
                default:
                    return response(400, null);
            }
        } catch (Exception e) {
            return response(500, null);
        }
    }

    byte[] information(Element exchange) {
        if (text(exchange, "mac_address") != null) {
            return response(200, XML + "<cgi_information><i_wifi_direct><mac_address>" + p2pMac
                    + "</mac_address></i_wifi_direct></cgi_information>");
        }
        if (picocam != null && !picocam.equalsIgnoreCase(text(exchange, "picocam"))) return response(403, null);
        return response(200, XML + "<cgi_information><dscname>" + esc(settings.get("cf_dsc_customize_name"))
                + "</dscname><dscversion>" + version + "</dscversion><dscguid>" + guid + "</dscguid></cgi_information>");
    }

    synchronized String get(String name) {
        if ("cf2_mode_switch".equals(name)) return "<rst>0</rst>" + modeNodes();
        if ("cf_remain_number".equals(name) || "cf_remain_time".equals(name)) {
            return "<rst>0</rst><val>" + (name.endsWith("number") ? remainShots() : remainSeconds()) + "</val><cf_status_type>0</cf_status_type>";
        }
        if ("cf_favorite_ap_list".equals(name)) {
            StringBuilder list = new StringBuilder("<rst>0</rst>");
            for (String[] ap : favorites) {
                list.append("<favorite_ap><SSID>").append(esc(ap[0])).append("</SSID><password>").append(esc(ap[1]))
                        .append("</password><encryption_type>").append(ap[2]).append("</encryption_type><mac_address>")
                        .append(ap[3]).append("</mac_address></favorite_ap>");
            }
            return list.toString();
        }
        if ("cf_bd_address".equals(name)) return "<rst>0</rst><val>" + CameraGatt.ADDRESS + "</val>";
        // The app reads the two resolutions under these names and sets them under the names it keeps.
        if ("cf_photo_resolution".equals(name)) name = "cf2_photo_resolution";
        if ("cf_video_resolution".equals(name)) name = "cf_video_setting";
        String value = settings.get(name);
        return value == null ? "<rst>1</rst>" : "<rst>0</rst><val>" + esc(value) + "</val>";
    }

    String modeNodes() {
        return "<mode>" + mode + "</mode><type><photo_type>" + photoType + "</photo_type><video_type>" + videoType
                + "</video_type></type><liveview_enable>" + liveview + "</liveview_enable>";
    }

    synchronized byte[] set(String name, Element minor) {
        if ("cf2_mode_switch".equals(name)) {
            mode = text(minor, "mode");
            photoType = text(minor, "photo_type");
            videoType = text(minor, "video_type");
            liveview = text(minor, "liveview_enable");
            event("20", "<target_mode>" + mode + "</target_mode><liveview_enable>" + liveview + "</liveview_enable><target_type><photo_type>"
                    + photoType + "</photo_type><video_type>" + videoType + "</video_type></target_type>");
            return response(200, XML + "<cgi_cfset><result>0</result></cgi_cfset>");
        }
        if ("cf_regist_favorite_wifi_ap".equals(name) || "cf_remove_favorite_wifi_ap".equals(name)) {
            String[] ap = {text(minor, "SSID"), text(minor, "password"), text(minor, "encryption_type"), text(minor, "mac_address")};
            boolean had = favorites.removeIf(f -> f[0].equals(ap[0]));
            boolean regist = name.startsWith("cf_regist");
            if (regist) {
                favorites.add(0, ap);
                event("2E", "");
            }
            return response(200, reply("cgi_cfset", name, "<rst>" + (regist || had ? 0 : 1) + "</rst>"));
        }
        String value = text(minor, "val");
        if (value == null) value = text(minor, "switch");
        if (value == null) value = text(minor, "resolution");
        boolean known = settings.containsKey(name) && value != null && (!choices.containsKey(name) || choices.get(name).contains(value));
        if (known) settings.put(name, value);
        return response(200, reply("cgi_cfset", name, "<rst>" + (known ? 0 : 1) + "</rst>"));
    }

    synchronized String state(String name, Element minor) {
        switch (name) {
            case "s_camera_status":
                return "<rst>0</rst><val>" + status + "</val>";
            case "s_battery":
                return "<rst>0</rst><val>" + battery + "</val>";
            case "s_version":
                return "<rst>0</rst><val>" + version + "</val>";
            case "s_total_number":
                return "<rst>0</rst><val>" + files().size() + "</val>";
            case "s_current_recording_time":
                long s = recordStart == 0 ? 0 : (System.currentTimeMillis() - recordStart) / 1000;
                return "<rst>0</rst><val>" + s + "</val>";
            case "s_remain_number":
                return "<val>" + remainShots() + "</val><cf_status_type>0</cf_status_type>";
            case "s_remain_time":
                return "<val>" + remainSeconds() + "</val><cf_status_type>0</cf_status_type>";
            case "s_media_info":
                return mediaInfo(Integer.parseInt(text(minor, "req_index")));
            default:
                return "<rst>1</rst>";
        }
    }

    String mediaInfo(int index) {
        List<File> files = files();
        if (index < 1 || index > files.size()) return "<rst>1</rst>";
        File f = files.get(index - 1);
        try {
            int[] wh = size(f);
            Date d = new Date(f.lastModified());
            return "<rst>0</rst><file_full_path>" + DIR + f.getName() + "</file_full_path><file_size>" + f.length()
                    + "</file_size><file_type>" + (isPhoto(f) ? 0 : 1) + "</file_type><file_index>" + index
                    + "</file_index><group_total_file>1</group_total_file><group_index>" + index
                    + "</group_index><file_create_time>" + new SimpleDateFormat("HHmmssSSS", Locale.ROOT).format(d)
                    + "</file_create_time><file_create_date>" + new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(d)
                    + "</file_create_date><file_orientation>0</file_orientation><file_attribute>2</file_attribute><video_duration>"
                    + (isPhoto(f) ? 0 : duration(Files.readAllBytes(f.toPath()))) + "</video_duration><res_width>" + wh[0]
                    + "</res_width><res_height>" + wh[1] + "</res_height><pre_rec_time>0</pre_rec_time>";
        } catch (IOException e) {
            return "<rst>1</rst>";
        }
    }

    /** Runs one e_ command; its result code. */
    synchronized int execute(String name, Element minor) throws Exception {
        String value = text(minor, "val");
        if (name.equals("e_rec") || name.endsWith("capture") || name.equals("e_time_lapse") && "2".equals(value)) {
            // The sensor leaves the preview for a take or a time-lapse's end: the stream ends (the app downloads only then)
            // before the events.
            takes++;
            for (int i = 0; streaming && i < 500; i++) Thread.sleep(10);
        }
        switch (name) {
            case "e_rec":
                if ("1".equals(value) && status.equals("idle")) {
                    status = "video_recording";
                    recordStart = System.currentTimeMillis();
                    event("D", "");
                    return 0;
                }
                if ("2".equals(value) && status.equals("video_recording")) {
                    status = "idle";
                    recordStart = 0;
                    event("10", "<stop_reason>0</stop_reason>");
                    String recorded = String.format(Locale.ROOT, "VID_%04d.MP4", files().size() + 1);
                    Files.write(new File(folder, recorded).toPath(), lens);
                    event("46", "<total_number>" + files().size() + "</total_number><file_index>"
                            + (files().indexOf(new File(folder, recorded)) + 1) + "</file_index>");
                    return 0;
                }
                return 1;
            case "e_capture":
            case "e_rec_capture": {
                // A photo alone while idle, or a photo while recording; each names the new file.
                if (name.equals("e_rec_capture") != status.equals("video_recording")) return 1;
                File shot = new File(folder, String.format(Locale.ROOT, "IMG_%04d.JPG", files().size() + 1));
                Files.write(shot.toPath(), still);
                String where = "<total_number>" + files().size() + "</total_number><file_index>" + (files().indexOf(shot) + 1) + "</file_index>";
                if (name.equals("e_capture")) event("44", where);
                else event("45", "<remain_number>" + remainShots() + "</remain_number>" + where);
                return 0;
            }
            case "e_fw_update": {
                int result = battery < 2 ? -5 : checkUpload(text(minor, "chksum"));
                if (result == 0) restart();
                return result;
            }
            case "e_wifi_enable": {
                // Its access point (2A when up, 2C when off), and its station that joins the networks it backs up to (2B/2D).
                String wifiMode = text(minor, "wifi_mode");
                if ("wifi_on".equals(wifiMode) || "wifi_off".equals(wifiMode)) wifiOn = wifiMode.equals("wifi_on");
                else if ("wifi_station_on".equals(wifiMode) || "wifi_station_off".equals(wifiMode)) station = wifiMode.equals("wifi_station_on");
                else return 1;
                event(wifiMode.equals("wifi_on") ? "2A" : wifiMode.equals("wifi_off") ? "2C" : station ? "2B" : "2D", "");
                return 0;
            }
            case "e_wifi_direct":
                event("35", "<execute>" + text(minor, "execute") + "</execute>");
                return 0;
            case "e_scan_wifi_ap": {
                if (!station) return 1;
                StringBuilder aps = new StringBuilder("<total_ap_number>" + nearby.size() + "</total_ap_number>");
                for (String[] ap : nearby) {
                    aps.append("<ap_information><ssid>").append(esc(ap[0])).append("</ssid><encryption_type>").append(ap[1])
                            .append("</encryption_type><signal_strength>").append(ap[2]).append("</signal_strength><mac_address>")
                            .append(ap[3]).append("</mac_address></ap_information>");
                }
                event("25", aps.toString());
                return 0;
            }
            case "e_datetime":
                datetime = value;
                return 0;
            case "e_time_lapse":
                if ("1".equals(value) && status.equals("idle")) {
                    status = "timelapse_capturing";
                    event("2F", "");
                    return 0;
                }
                if ("2".equals(value) && status.equals("timelapse_capturing")) {
                    status = "idle";
                    event("31", "");
                    return 0;
                }
                return 1;
            case "e_format_sd":
                for (File f : files()) f.delete();
                if (!files().isEmpty()) return 1;
                event("C", "");
                return 0;
            case "e_initialize":
                reset();
                event("B", "");
                return 0;
            default:
                return 1;
        }
    }

    /** Every setting, in the form the app reads: one element each, named as the setting. */
    synchronized String allSettings() {
        StringBuilder sb = new StringBuilder(XML + "<cgi_all_settings><cs_settings>");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = esc(e.getValue());
            if (e.getKey().equals("cf_video_setting")) {
                v = "<format>mp4</format><ratio>2:1</ratio><resolution>" + v + "</resolution><fps>30</fps>";
            } else {
                v = "<val>" + v + "</val>";
            }
            sb.append('<').append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append('>');
        }
        sb.append("<cf2_mode_switch>").append(modeNodes()).append("</cf2_mode_switch>");
        sb.append("<s_remain_number><val>").append(remainShots()).append("</val></s_remain_number>");
        sb.append("<s_remain_time><val>").append(remainSeconds()).append("</val></s_remain_time>");
        return sb.append("</cs_settings></cgi_all_settings>").toString();
    }

    // ------------------------------------------------------------------ XML and HTTP

    static String reply(String major, String minor, String inner) {
        return XML + "<" + major + "><" + minor + ">" + inner + "</" + minor + "></" + major + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A response with a Content-Length body (none when xml is null); reasons are one word. */
    static byte[] response(int code, String xml) {
        byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 400 ? "BadRequest" : code == 403 ? "Forbidden" : "Error";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nConnection: keep-alive\r\n"
                + (body.length > 0 ? "Content-Type: text/xml\r\n" : "") + "Content-Length: " + body.length + "\r\n\r\n";
        byte[] out = Arrays.copyOf(head.getBytes(StandardCharsets.US_ASCII), head.length() + body.length);
        System.arraycopy(body, 0, out, head.length(), body.length);
        return out;
    }

    static final byte[] CHUNKED = ("HTTP/1.1 200 OK\r\nConnection: keep-alive\r\nTransfer-Encoding: chunked\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII);

    static byte[] chunk(byte[] data, int off, int len) {
        byte[] size = (Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(size, size.length + len + 2);
        System.arraycopy(data, off, out, size.length, len);
        out[out.length - 2] = '\r';
        out[out.length - 1] = '\n';
        return out;
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static Element first(Element e) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    /** Text of the first element of that name under e, at any depth. */
    static String text(Element e, String name) {
        if (e == null) return null;
        Node n = e.getElementsByTagName(name).item(0);
        return n == null ? null : n.getTextContent();
    }
}
