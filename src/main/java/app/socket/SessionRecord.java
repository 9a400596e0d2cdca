/*
 * Pairs a SessionInfo with its SocketController and, for type 3 sessions, the receive buffer with
 * its fill length, read offset and timeout.
 */
package app.socket;

public class SessionRecord {
    public SessionInfo info;
    public SocketController connection;
    public byte[] buffer;
    public int bufferedLength;
    public int readOffset;
    public int timeout;
    public SessionRecord() { clear(); }

    public void clear() {
        info = null;
        connection = null;
        buffer = null;
        readOffset = 0;
        bufferedLength = 0;
        timeout = 0;
    }
}
