/*
 * Wraps one blocking java.net.Socket: open connects with a timeout and keeps its streams, write
 * sends and flushes, read waits for an exact byte count, and getState closes the socket.
 * Exceptions are logged and turned into -1.
 */
package app.wifi;

import android.content.Context;

import app.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Blocking TCP link to the camera, one per CGI port (command, object, event). Methods return 0 on
 * success and -1 on failure.
 */
public class HttpSocket {
    private final Context context;
    private Socket socket = null;
    private DataInputStream inputStream = null;
    private OutputStream outputStream = null;

    static void log(String debugString, int level) {
        Logger.log("HttpSocket", debugString, level);
    }

    public HttpSocket(Context context) {
        this.context = context;
    }

    public int open(String ip, int port, int timeoutMs) {
        try {
            socket = new Socket();
            // The socket is stored before connecting, so after a failed connect getState can still
            // close it.
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            inputStream = new DataInputStream(socket.getInputStream());
            outputStream = socket.getOutputStream();
            return 0;
        } catch (IOException e) {
            log("open " + ip + ":" + port + " failed: " + e, 0);
            getState();
            return -1;
        }
    }

    /**
     * Sets the read timeout in ms; 0 waits without limit.
     */
    public int setTimeout(int timeoutMs) {
        try {
            if (socket == null) return -1;
            // Applies to later reads: one that waits longer throws SocketTimeoutException, which
            // read returns as -1.
            socket.setSoTimeout(timeoutMs);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int write(byte[] data, int offset, int len) {
        try {
            outputStream.write(data, offset, len);
            outputStream.flush();
            return 0;
        } catch (IOException | NullPointerException e) {
            log("write failed: " + e, 0);
            return -1;
        }
    }

    /**
     * Returns 0 only once exactly len bytes have arrived.
     */
    public int read(byte[] data, int offset, int len) {
        try {
            // Blocks for len bytes; end of stream or a timeout gives -1, and bytes that arrived
            // before it are already consumed.
            inputStream.readFully(data, offset, len);
            return 0;
        } catch (IOException | NullPointerException e) {
            log("read failed: " + e, 1);
            return -1;
        }
    }

    public boolean isConnected() {
        // isConnected stays true after close, so isClosed decides whether the link is still
        // usable.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Closes the link (SocketServer.closeSession calls it through SocketController.getState).
     */
    public int getState() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            log("close failed: " + e, 1);
        }
        return 0;
    }
}
