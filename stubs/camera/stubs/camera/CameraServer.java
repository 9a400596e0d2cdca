package stubs.camera;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in camera's Wi-Fi side: HTTP/1.1 servers on its command (52299), object (63420) and
 * event (59898) ports, framed exactly as the app's http.HttpClient reads them. Start it with
 * {@code CameraServer.start(camera)}, or from the command line (see main).
 */
public class CameraServer {

    /** The address it listens on: loopback, as every run and test points the app there. */
    public static String host = "127.0.0.1";
    static final int COMMAND = 52299, OBJECT = 63420, EVENT = 59898;

    final Camera camera;
    final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    final List<Socket> links = new CopyOnWriteArrayList<>();
    volatile Socket eventLink = null;

    CameraServer(Camera camera) {
        this.camera = camera;
    }

    /** Listens on its three ports, waiting up to 20 s for another run on this machine to free them. */
    public static CameraServer start(Camera camera) throws IOException, InterruptedException {
        CameraServer server = new CameraServer(camera);
        camera.linkDrops.add(server::dropLinks);
        for (int port : new int[]{COMMAND, OBJECT, EVENT}) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            for (long until = System.currentTimeMillis() + 20000; !ss.isBound(); ) {
                try {
                    ss.bind(new InetSocketAddress(host, port));
                } catch (IOException busy) {
                    if (System.currentTimeMillis() > until) throw busy;
                    Thread.sleep(100);
                }
            }
            server.servers.add(ss);
            server.thread("camera-accept-" + port, () -> server.accept(ss, port));
        }
        return server;
    }

    public void stop() {
        for (ServerSocket ss : servers) close(ss);
        for (Socket s : links) close(s);
    }

    /** Closes every open link, as when the camera drops off the network. */
    public void dropLinks() {
        for (Socket s : links) close(s);
    }

    void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    void accept(ServerSocket ss, int port) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                links.add(s);
                thread("camera-link-" + port, () -> serve(s, port));
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s, int port) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) break;
                if (head.startsWith("POST")) {
                    receiveUpload(in);
                    continue;
                }
                int length = 0;
                for (String line : head.split("\r\n")) {
                    if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                byte[] body = new byte[length];
                for (int n = 0; n < length; ) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) return;
                    n += r;
                }
                String xml = new String(body, StandardCharsets.UTF_8);
                Element root = length == 0 ? null : Camera.parse(xml);
                String major = root == null ? "" : root.getTagName();
                if (port == EVENT && major.equals("cgi_event")) {
                    events(s, out);
                    return;
                } else if (port == OBJECT && major.equals("cgi_getObject")) {
                    object(out, root);
                } else if (port == OBJECT && major.equals("cgi_spush")) {
                    liveView(out);
                } else {
                    out.write(camera.answer(xml));
                }
                out.flush();
            }
        } catch (Exception e) {
            // the link is gone
        } finally {
            close(s);
            links.remove(s);
        }
    }

    /** The request line and headers, without the blank line; null at the end of the stream. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            if (c != '\n') {
                if (c != '\r') line.write(c);
                continue;
            }
            if (line.size() == 0) {
                if (head.length() > 0) return head.toString();
                continue;
            }
            head.append(line.toString("US-ASCII")).append("\r\n");
            line.reset();
        }
        return null;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') line.write(c);
        }
        return line.toString("US-ASCII");
    }

    /** The chunked POST body of an upload: its XML header chunk, then the file, then "0". */
    void receiveUpload(InputStream in) throws IOException {
        boolean header = true;
        while (true) {
            int size = Integer.parseInt(readLine(in).trim(), 16);
            if (size == 0) break;
            byte[] data = new byte[size + 2];
            for (int n = 0; n < data.length; ) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) throw new IOException("upload cut");
                n += r;
            }
            if (header && new String(data, 0, size, StandardCharsets.UTF_8).contains("<cgi_senddata>")) {
                header = false;
                continue;
            }
            camera.uploaded(data, 0, size);
        }
        camera.uploadEnd();
    }

    /** cgi_event: the chunked answer stays open and carries each event as one chunk. */
    void events(Socket s, OutputStream out) throws IOException, InterruptedException {
        Socket previous = eventLink;
        eventLink = s;
        close(previous);
        // The app sends nothing more on this link: its end, when the app drops Wi-Fi, closes the stream here.
        InputStream in = s.getInputStream();
        thread("camera-event-end", () -> {
            try {
                while (in.read() >= 0) ;
            } catch (IOException ignored) {
            }
            close(s);
        });
        out.write(Camera.CHUNKED);
        out.flush();
        while (!s.isClosed()) {
            String event = camera.takeEvent(100);
            if (event == null) continue;
            if (s.isClosed()) {
                camera.events.addFirst(event);
                break;
            }
            byte[] data = event.getBytes(StandardCharsets.UTF_8);
            out.write(Camera.chunk(data, 0, data.length));
            out.flush();
        }
    }

    /**
     * cgi_getObject: a media file or the database, chunked, or a non-zero result when absent. A
     * file's fields come under o_media_file, or straight under the request (a description).
     */
    void object(OutputStream out, Element request) throws IOException, InterruptedException {
        Element what = Camera.first(request);
        boolean database = what != null && what.getTagName().equals("o_database");
        byte[] data = null;
        if (database) {
            data = camera.database();
        } else {
            File f = camera.file(Camera.text(request, "fileFullPath"));
            // A video's smaller sizes (LRG, SM, TN) are its preview picture, a JPEG from its lens.
            if (f != null) data = Camera.isPhoto(f) || "ORG".equals(Camera.text(request, "fileSize")) ? Files.readAllBytes(f.toPath()) : camera.still;
        }
        if (data == null) {
            out.write(Camera.response(200, Camera.XML + (database ? "<cgi_getObject><o_database><rst>1</rst></o_database></cgi_getObject>"
                    : "<cgi_getObject><result>1</result></cgi_getObject>")));
            return;
        }
        camera.cancel = false;
        out.write(Camera.CHUNKED);
        int part = Integer.parseInt(Camera.text(request, "partialSize"));
        int rate = camera.linkRate;
        if (rate > 0) part = Math.min(part, Math.max(1, rate / 10));
        for (int off = 0; off < data.length && !camera.cancel; off += part) {
            out.write(Camera.chunk(data, off, Math.min(part, data.length - off)));
            out.flush();
            if (rate > 0) Thread.sleep(100);
        }
        out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** cgi_spush: live view pictures from its lens, one chunk each, while it stays in remote mode. */
    void liveView(OutputStream out) throws IOException, InterruptedException {
        List<byte[]> frames = Camera.frames(camera.lens);
        int[] wh = camera.lensSize();
        out.write(Camera.CHUNKED);
        camera.event("11", "");
        camera.streaming = true;
        long start = System.currentTimeMillis();
        for (int seq = 0, takes = camera.takes; camera.mode.equals("remote") && camera.takes == takes && !frames.isEmpty(); seq++) {
            byte[] frame = frames.get(seq % frames.size());
            int key = Camera.findType(frame, 0, frame.length) == 5 ? 1 : 0;
            byte[] head = String.format(Locale.ROOT, "V %d %d %dx%d 80 %x %x\r\n", seq, frame.length, wh[0], wh[1], key,
                    System.currentTimeMillis() - start).getBytes(StandardCharsets.US_ASCII);
            byte[] data = new byte[head.length + frame.length];
            System.arraycopy(head, 0, data, 0, head.length);
            System.arraycopy(frame, 0, data, head.length, frame.length);
            out.write(Camera.chunk(data, 0, data.length));
            out.flush();
            Thread.sleep(33);
        }
        out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        camera.event("12", "");
        camera.streaming = false;
    }

    /** Runs the camera on its own: a folder of media files, an H.264 file for its lens, a JPEG for its photos. */
    public static void main(String[] args) throws Exception {
        start(new Camera(new File(args[0]), Files.readAllBytes(new File(args[1]).toPath()), Files.readAllBytes(new File(args[2]).toPath())));
        Thread.currentThread().join();
    }
}
