/*
 * Describes one session as SocketServer returns it to callers: its id, connection type, address,
 * handshake state and a result code. The constructor starts each field at -1, null or false, so
 * result stays -1 unless an open step sets it to 0.
 */
package app.socket;

public class SessionInfo {
    public int sessionId;
    public int connectType;
    public String ip;
    public int port;
    public String mac;
    public boolean abilityConnect;
    public int result;

    public SessionInfo() {
        sessionId = -1;
        connectType = -1;
        ip = null;
        port = -1;
        mac = null;
        abilityConnect = false;
        result = -1;
    }

    public String toString() {
        String sTmp = "";
        sTmp += ("sessionID:" + sessionId + "\r\n");
        sTmp += ("connectType:" + connectType + "\r\n");
        sTmp += ("IP:" + ip + "\r\n");
        sTmp += ("port:" + port + "\r\n");
        sTmp += ("MAC:" + mac + "\r\n");
        sTmp += ("bIsAbilityConnect:" + abilityConnect + "\r\n");
        sTmp += ("result:" + result + "\r\n");
        return sTmp;
    }
}
