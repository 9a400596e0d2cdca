/*
 * Keeps a list of sessions, each a SessionRecord, over several connection kinds chosen by
 * connectType, and routes open, close, timeout, read and write calls to each session's
 * SocketController. Types 0, 1 and 2 pass reads and writes straight to their connection. Type 3
 * sessions on one mac share a socket: each write is prefixed with a 24-byte header carrying the
 * session id, and a single receive thread reads headers, updates connect state on control bytes
 * and appends payloads to the matching session's buffer, which readData later drains. The three
 * SemaphoreLocks guard writes, the session list and the session buffers, and the receive thread
 * takes them in the order write, session, read.
 */
package app.socket;

import GeneralFunction.SemaphoreLock;

import android.content.Context;

import app.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class SocketServer {

    static void log(String message, int priority) {
        Logger.log("Ability_SocketServer", message, priority);
    }

    /**
     * Static, so the context passed to the most recent constructor is the one every instance uses
     * to init its connections.
     */
    private static Context appContext;
    /**
     * Receives the socket events that socketCallback forwards.
     */
    static public interface SocketListener {
        public void onEvent(int what, int arg1);
    }
    private SocketListener listener;
    /**
     * Replaces any earlier listener; it has to be set before a connection that registered
     * socketCallback reports an event, because the callback calls it without a null check.
     */
    public void Observe(SocketListener listener) {
        this.listener = listener;
    }

    /**
     * Size of the encoded AbilityHeader: 4 start word + 4 length + 1 + 1 version + 2 session id +
     * 1 control byte + 11 reserved = 24.
     */
    private final int headerLength = 24;
    /**
     * Capacity of each type 3 session's receive buffer; a body that would not fit after the bytes
     * already buffered stops the receive thread.
     */
    private final int bufferSize = 65536;
    /**
     * Held around each header-plus-payload write so two writers or a handshake never interleave on
     * the shared socket; the receive thread also takes it, before sessionLock.
     */
    final SemaphoreLock writeLock = new SemaphoreLock();
    /**
     * Guards a type 3 session's buffer, bufferedLength and readOffset between the receive thread
     * and readData.
     */
    final SemaphoreLock readLock = new SemaphoreLock();
    /**
     * Guards the sessions list; when both are taken it is acquired inside writeLock.
     */
    final SemaphoreLock sessionLock = new SemaphoreLock();
    /**
     * Reused by the receive thread for each 24-byte header; replaced whenever openAbility opens a
     * new socket.
     */
    private byte[] headerBuffer = null;
    private byte[] writeHeaderBuffer = null;
    /**
     * The socket that type 3 sessions write through and the receive thread reads from, set by
     * openAbility.
     */
    private SocketController socket = null;
    /**
     * Set by the receive thread after a failed or out-of-range read. Until openAbility opens a
     * new socket, every connectType 3 read in readData returns -1.
     */
    private boolean stopped = false;
    private int pendingIndex = -1;
    /**
     * Every open session of every type in opening order; openSession refuses a session id already
     * present here.
     */
    private ArrayList<SessionRecord> sessions = new ArrayList<SessionRecord>();

    private Runnable receiveTask = new Runnable() {
        @Override public void run() {
            // The socket and header buffer are copied into locals once, so a later openAbility
            // replacing the fields does not redirect this running thread.
            final SocketController socket = SocketServer.this.socket;
            final byte[] headerBuffer = SocketServer.this.headerBuffer;
            while(!stopped) {
                AbilityHeader header = new AbilityHeader();
                log("KeepReceive_S", 3);
                // Blocks until a full header arrives; a -1 result ends the thread.
                int result = socket.read(headerBuffer, 0, headerLength);
                log("KeepReceive_E result: " + result, 3);
                log("RecevDataBuffer content: " + toHex(headerBuffer), 4);
                if (result == -1) {
                    log("KeepReceive header read FAIL", 1);
                    stopped = true;
                    break;
                }

                decodeHeader(headerBuffer, header);
                // A wrong start word is only logged; the packet is still handled by its control
                // byte.
                String sTmp = toHex(AbilityHeader.START_WORD);
                if (!toHex(header.startWord).equals(sTmp)) {
                    log("StartWord is not correct format", 0);
                }

                // An ACK marks the session with the header's id as connected; handshake polls that
                // flag to learn its connect request was answered.
                if (header.ctrlByte == 64) {// ACK
                    log("CtrlByte is HEADER_CTRL_BYTE_ACK", 4);
                    writeLock.acquire();
                    sessionLock.acquire();
                    for (int i = 0; i < sessions.size(); i++) {
                        if (header.sessionId == sessions.get(i).info.sessionId)
                            sessions.get(i).info.abilityConnect = true;
                    }
                    sessionLock.release();
                    writeLock.release();
                }
                else if (header.ctrlByte == 32) {// RST
                    // RST clears the flag, which the handshake in closeSession waits for.
                    log("CtrlByte is HEADER_CTRL_BYTE_RST", 4);
                    writeLock.acquire();
                    sessionLock.acquire();
                    for (int i = 0; i < sessions.size(); i++) {
                        if (header.sessionId == sessions.get(i).info.sessionId)
                            sessions.get(i).info.abilityConnect = false;
                    }
                    sessionLock.release();
                    writeLock.release();
                } else {
                    // Any other control byte is a data packet whose body follows the header.
                    writeLock.acquire();
                    sessionLock.acquire();
                    boolean matched = false;
                    for (int i = 0; i < sessions.size(); i++) {
                        if (header.sessionId == sessions.get(i).info.sessionId) {
                            matched = true;
                            readLock.acquire();
                            log("GetPacketLength_S", 3);
                            // The body is appended after whatever readData has not consumed yet.
                            int writePos = sessions.get(i).readOffset + sessions.get(i).bufferedLength;
                            // Refuses a negative length, a session without a buffer, or a body
                            // that would run past the buffer end; e.g. with 65500 bytes buffered a
                            // 100-byte body is refused, the thread stops and the body stays
                            // unread.
                            if (header.packetLength < 0 || sessions.get(i).buffer == null
                                    || writePos < 0 || header.packetLength > sessions.get(i).buffer.length - writePos) {
                                log("KeepReceive packet length out of range: " + header.packetLength, 1);
                                stopped = true;
                                readLock.release();
                                continue;
                            }
                            // Reads exactly the body length into the buffer; bufferedLength then
                            // grows by that length so readData can see it.
                            int nRetLength = socket.read(
                                    sessions.get(i).buffer, sessions.get(i).readOffset + sessions.get(i).bufferedLength, header.packetLength
                            );
                            if (nRetLength == -1) {
                                log("KeepReceive body read FAIL", 4);
                                stopped = true;
                            }
                            sessions.get(i).bufferedLength += header.packetLength;
                            log("GetPacketLength_E", 3);
                            readLock.release();
                        }
                    }
                    // A body for an unknown session id is read into a throwaway array so the next
                    // header read starts at a header boundary.
                    if (!matched && header.packetLength > 0
                            && socket.read(new byte[header.packetLength], 0, header.packetLength) == -1) {
                        stopped = true;
                    }
                    sessionLock.release();
                    writeLock.release();
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    log("getPackageInfo KeepReceive InterruptedException", 0);
                }
            }
        }
    };
    /**
     * Forwards events from connections that registered it, which openBluetooth does, to the
     * listener set by Observe.
     */
    private SocketController.OnSocketEventListener socketCallback = new SocketController.OnSocketEventListener() {
        @Override
        public void onEvent(int what, int arg1) {
            listener.onEvent(what, arg1);
        }
    };

    public SocketServer(Context context) {
        appContext = context;
    }

    /**
     * Returns a SessionInfo whose result is 0 on success and -1 otherwise. An id already used by
     * any session of any type is refused before anything is opened; connectType 0 opens by ip and
     * port, 1 and 3 by mac, 2 attaches to an existing type 1 connection, and any other value
     * fails.
     */
    public SessionInfo openSession(String ip, int port, String mac, int sessionID, int timeout, int connectType) {
        SessionInfo    sessionInfo = new SessionInfo();
        for (int i = 0; i < sessions.size(); i++)
            if (sessionID == sessions.get(i).info.sessionId) {
                log("duplicate session id", 1);
                sessionInfo.result = -1;
                return sessionInfo;
            }
        if (connectType == 1)
            sessionInfo = openBluetooth(mac, sessionID, timeout);
        else if (connectType == 2)
            sessionInfo = openBluetoothServer(mac, sessionID, timeout);
        else if (connectType == 0)
            sessionInfo = openTcp(ip, port, sessionID, timeout);
        else if (connectType == 3)
            sessionInfo = openAbility(mac, sessionID, timeout);
        else
            sessionInfo.result = -1;
        return sessionInfo;

    }

    Thread receiveThread = null;

    /**
     * Calls cancelBleConnect on every session's connection and returns the index of the last one
     * that returned 0, or -1 when none did or the list is empty.
     */
    public int findConnectedIndex() {

        int nWorstIndex = -1;
        for (int i = 0; i < sessions.size(); i++) {
            int nRssi = sessions.get(i).connection.cancelBleConnect();

            if (nRssi == 0) {
                nWorstIndex = i;
            }
        }

        return nWorstIndex;
    }

    /**
     * Returns the connection of the last type 1 session with this mac, or null when there is none.
     */
    private SocketController findBluetoothConnection(String mac) {
        SocketController connection = null;
        for (int i = 0; i < sessions.size(); i++)
            if (sessions.get(i).info.mac.equals(mac) && sessions.get(i).info.connectType == 1)
                connection = sessions.get(i).connection;

        return connection;
    }


    /**
     * The record is added before opening and removed again if open returns -1, so a failed open
     * leaves no record and result stays -1; a null mac returns at once without adding.
     */
    private SessionInfo openBluetooth(String mac, int sessionID, int timeout) {
        SessionRecord record = new SessionRecord();
        record.info = new SessionInfo();

        record.connection = new SocketController(1);
        record.connection.init(appContext);
        record.connection.setEventListener(socketCallback);
        record.info.sessionId = sessionID;
        record.info.connectType = 1;
        record.info.mac = mac;
        record.timeout = timeout;
        if (mac == null) {
            return record.info;
        } else {
            addSession(record);
            if (record.connection.open(mac, sessionID, timeout) == -1) {
                removeSession(record.info);
                return record.info;
            }
        }

        record.info.result = 0;
        return record.info;
    }

    /**
     * Needs an existing type 1 session on the same mac, whose connection is shared through
     * shareBle; nothing new is opened. A null mac or no such session returns result -1 with
     * nothing added.
     */
    private SessionInfo openBluetoothServer(String mac, int sessionID, int timeout) {
        SessionRecord record = new SessionRecord();
        record.info = new SessionInfo();
        record.connection = new SocketController(2);
        if (mac == null)
            return record.info;

        SocketController socket = findBluetoothConnection(mac);
        if (socket == null)
            return record.info;

        record.connection.shareBle(appContext, socket);

        record.info.sessionId = sessionID;
        record.info.connectType = 2;
        record.info.mac = mac;
        record.info.result = 0;
        record.timeout = timeout;
        addSession(record);

        return record.info;
    }

    /**
     * Works like openBluetooth but opens by ip and port and registers no event listener; a null ip
     * returns result -1 without adding a record.
     */
    private SessionInfo openTcp(String ip, int port, int sessionID, int timeout) {
        SessionRecord record = new SessionRecord();
        SessionInfo   info = new SessionInfo();
        record.info = info;
        record.connection = new SocketController(0);
        record.connection.init(appContext);
        record.info.sessionId = sessionID;
        record.info.connectType = 0;
        record.info.ip = ip;
        record.info.port = port;
        record.timeout = timeout;
        if (ip == null)
            return record.info;
        else {
            addSession(record);
            if (record.connection.open(ip, port, timeout) == -1) {
                removeSession(record.info);
                return record.info;
            }
        }

        record.info.result = 0;
        return record.info;
    }

    /**
     * Scans the type 3 sessions for this mac. With none, it opens a new shared socket and receive
     * thread; with one under another id, it reuses that connection; with one under the same id, it
     * adds nothing. A new record gets a buffer, is listed, and sends a connect request whose
     * handshake sets result to 0 on ACK or -1 after about 5 seconds.
     */
    private SessionInfo openAbility(String mac, int sessionID, int timeout) {
        boolean bIsNeedOpenSocket = true;
        boolean bIsNeedAddDataBase = true;
        ArrayList<SessionInfo> tempSessions = new ArrayList<SessionInfo>();
        SessionRecord record = new SessionRecord();
        record.info = new SessionInfo();

        if (mac == null) {
            return record.info;
        } else {
            for(int i = 0; i < sessions.size(); i++) {
                if (sessions.get(i).info.connectType == 3) {
                    tempSessions.add(sessions.get(i).info);
                }
            }

            // Any session on this mac stops a new socket; one with the same id also stops a new
            // record.
            for (int i = 0; i < tempSessions.size(); i++) {
                if (mac.equals(tempSessions.get(i).mac)) {
                    if (sessionID != tempSessions.get(i).sessionId) {
                        bIsNeedOpenSocket = false;
                    } else {
                        bIsNeedOpenSocket = false;
                        bIsNeedAddDataBase = false;
                    }
                }
            }

            log("bIsNeedOpenSocket: " + bIsNeedOpenSocket + ", bIsNeedAddDataBase: " + bIsNeedAddDataBase, 4);
            int result = 0;
            if (bIsNeedOpenSocket) {
                record.connection = new SocketController(3);
                record.connection.init(appContext);
                result = record.connection.open(mac, sessionID, timeout);
                // From here on writes and the receive thread use this connection's socket.
                socket = record.connection;
                headerBuffer = new byte[headerLength];
                // Clears a stop left by an earlier receive thread so readData on the new socket
                // can work.
                stopped = false;
                // The thread starts before the open result is checked; a failed open then returns
                // result -1 with no record added.
                startReceiving();
                if (result == -1)
                    return record.info;
            }

            if (bIsNeedAddDataBase) {
                record.info.sessionId = sessionID;
                record.info.connectType = 3;
                record.info.mac = mac;
                record.info.result = 0;
                // Only type 3 records get a buffer, and the receive thread accepts a body only for
                // a record that has one.
                record.buffer = new byte[bufferSize];
                // When sharing, the record takes the connection of the last listed session on the
                // same mac.
                if (!bIsNeedOpenSocket)
                    record.connection = findMatchingConnection(record.info);
                // The record is listed before the handshake because the receive thread only sets
                // abilityConnect on listed sessions, and record.info is the very object it updates
                // and handshake polls.
                addSession(record);
                // connect request, waits for the ACK
                handshake(record.info, record.connection, 128);
            }
        }

        return record.info;
    }

    /**
     * Returns -1 when no session matches the info's id and type. Types 0 and 1 remove the record
     * and return the connection's getState; type 2 returns 0. For type 3 it counts the type 3
     * sessions on the same mac, this one included, sends RST and waits for the flag to clear,
     * removes the record, and returns getState only when it was the last on that mac, else 0. Pass
     * the SessionInfo that openSession returned, since the receive thread updates that object.
     */
    public int closeSession(SessionInfo info) {
        int count = 0, nResult = 0;
        ArrayList<SessionInfo> tempSessions = new ArrayList<SessionInfo>();
        SocketController connection = findConnection(info);
        if (connection == null)
            return -1;

        int connectType = info.connectType;
        if (connectType == 1) {
            removeSession(info);
            nResult = connection.getState();
        } else if (connectType == 2) {
            removeSession(info);
        }
        else if (connectType == 0) {
            removeSession(info);
            nResult = connection.getState();
        }else if (connectType == 3) {
            for(int i = 0; i < sessions.size(); i++) {
                if (3 == sessions.get(i).info.connectType) {
                    tempSessions.add(sessions.get(i).info);
                }
            }

            for (int i = 0; i < tempSessions.size(); i++) {
                if (info.mac.equals(tempSessions.get(i).mac)) {
                    count++;
                }
            }

            // RST, waits for the disconnect
            handshake(info, connection, 32);
            removeSession(info);
            if (count == 1) {
                nResult = connection.getState();
                if (nResult == -1)
                    log("RevokeConnection socket close FAIL", 1);
            }

        } else
            nResult = -1;

        return nResult;
    }

    /**
     * False when no session matches; otherwise the connection's own answer.
     */
    public boolean isConnected(SessionInfo session)
    {
        boolean result = false;
        SocketController connection = findConnection(session);
        if (connection == null)
            return result;
        result = connection.isConnected();
        return result;
    }

    /**
     * Types 0 and 1 hand the timeout to the connection and return its result. Types 2 and 3 keep
     * it in the record, where readData reads it back for type 3 polling, set the connection's own
     * timeout to 0 and return 0; other types return -1.
     */
    public int setTimeout(SessionInfo info, int timeout) {
        int result = -1;
        SocketController connection = findConnection(info);
        if (connection == null)
            return result;

        int connectType = info.connectType;
        if (connectType == 1)
            result = connection.setTimeout(timeout);
        else if (connectType == 2) {
            // timeout control is implemented in server
            storeTimeout(info, timeout);
            connection.setTimeout(0);
            result = 0;
        }
        else if (connectType == 0)
            result = connection.setTimeout(timeout);
        else if (connectType == 3) {
            // timeout control is implemented in server
            storeTimeout(info, timeout);
            connection.setTimeout(0);
            result = 0;
        }

        return result;
    }

    /**
     * Returns -1 when no session matches, otherwise the result of the last write made.
     */
    public int writeData(SessionInfo info, byte[] buffer, int start, int length) {
        int nResult = -1;
        SocketController connection = findConnection(info);
        if (connection == null) {
            log("iWriteSocket null:", 2);
        }
        else {
            int connectType = info.connectType;
            if (connectType == 1)
                nResult = connection.write(buffer, start, length);
            else if (connectType == 2)
                nResult = connection.write(buffer, start, length);
            else if (connectType == 0)
                nResult = connection.write(buffer, start, length);
            else if (connectType == 3) {
                // Header and payload go out under one hold of writeLock, so packets from other
                // sessions or a handshake cannot land between them.
                writeLock.acquire();
                writeHeaderBuffer = new byte[headerLength];
                final AbilityHeader header = new AbilityHeader();
                // Control byte 0 marks data; packetLength is length + 24, so 100 payload bytes are
                // announced as 124.
                fillHeader(header, info, length, 0);
                encodeHeader(writeHeaderBuffer, header);

                nResult = connection.write(writeHeaderBuffer, 0, headerLength);
                // If the header write fails the payload is not sent and -1 is returned.
                if (nResult == -1) {
                    log("Send AbilityHeader result: " + nResult, 1);
                    writeLock.release();
                } else  {
                    nResult = connection.write(buffer, start, length);
                    log("iWriteSocket.SendData result: " + nResult, 4);
                    writeLock.release();
                }
            }
        }

        return nResult;
    }

    /**
     * Returns 0 or the connection's result; for type 3, 0 means exactly length bytes were copied,
     * and -1 means no session, a stopped receive thread, or not enough data in time.
     */
    public int readData(SessionInfo info, byte[] buffer, int start, int length) {
        int nResult = -1;

        SocketController connection = findConnection(info);
        if (connection == null)
            return nResult;

        int connectType = info.connectType;
        if (connectType == 1)
            nResult = connection.read(buffer, start, length);
        else if (connectType == 2)
            nResult = connection.read(buffer, start, length);
        else if (connectType == 0)
            nResult = connection.read(buffer, start, length);
        else if (connectType == 3) {
            int nTimeout = getTimeout(info);
            // Polls every 20 ms, so the wait is about the stored timeout in ms: 1000 gives 50
            // tries. A stored 0 means 125 tries, about 2.5 s; a timeout from 1 to 19 gives 0 tries
            // and returns -1 at once.
            int retryCount = nTimeout / 20;
            if (nTimeout == 0) retryCount = 125;
            int lIndex = indexOf(info);
            if (lIndex == -1)
                return nResult;
            // poll the buffer filled by the receive thread
            while(retryCount > 0) {
                boolean hasData = false;
                readLock.acquire();
                // Once the receive thread has stopped no more data can arrive, so the read fails
                // even when the buffer still holds bytes.
                if (stopped) {
                    log("ReceiveFail !!", 1);
                    readLock.release();
                    return nResult;
                }

                // Waits until at least length bytes are buffered; a partial amount is never
                // returned.
                if (!(sessions.get(lIndex).bufferedLength < length)) {
                    hasData = true;
                }
                else {
                    retryCount--;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    readLock.release();
                    continue;
                }

                if (hasData) {
                    log("RecevData_S", 3);
                    // Copies the oldest length bytes, then moves the rest to the front and resets
                    // readOffset to 0, so the receive thread keeps appending at bufferedLength.
                    // E.g. 150 buffered, length 100: bytes 100..149 move to 0..49 and
                    // bufferedLength becomes 50.
                    System.arraycopy(sessions.get(lIndex).buffer, sessions.get(lIndex).readOffset, buffer, start, length);

                    sessions.get(lIndex).bufferedLength -= length;
                    sessions.get(lIndex).readOffset += length;
                    System.arraycopy(sessions.get(lIndex).buffer, sessions.get(lIndex).readOffset, sessions.get(lIndex).buffer, 0, sessions.get(lIndex).bufferedLength);
                    sessions.get(lIndex).readOffset = 0;
                    log("RecevData_E", 3);
                    readLock.release();
                    nResult = 0;
                    break;
                }
            }
        }

        return nResult;
    }

    /**
     * Looks the record up by session id and connectType under sessionLock; null when absent.
     */
    private SocketController findConnection(SessionInfo info) {
        SocketController connection = null;
        sessionLock.acquire();
        int lIndex = indexOf(info);
        if (lIndex == -1) {
            log("lIndex -1", 1);
        } else {
            connection = sessions.get(lIndex).connection;
        }
        sessionLock.release();

        return connection;
    }

    /**
     * Returns the record's stored timeout, or -1 when there is no such record.
     */
    private int getTimeout(SessionInfo info) {
        int timeout = -1;
        sessionLock.acquire();
        int lIndex = indexOf(info);
        if (lIndex == -1) {
            log("lIndex -1", 1);
        } else {
            timeout = sessions.get(lIndex).timeout;
        }
        sessionLock.release();

        return timeout;
    }

    /**
     * Returns the first index whose record has both the same session id and the same connectType,
     * or -1.
     */
    private int indexOf(SessionInfo info) {
        int sessionID = info.sessionId;
        int connectType = info.connectType;
        for (int i = 0; i < sessions.size(); i++)
            if (sessionID == sessions.get(i).info.sessionId && connectType == sessions.get(i).info.connectType)
                return i;

        return -1;
    }

    /**
     * Picks the key by type, mac for 1 and 3 and ip for 0, and returns the connection of the last
     * record whose mac or ip equals it, whatever that record's own connectType.
     */
    private SocketController findMatchingConnection(SessionInfo info) {
        SocketController connection = null;
        String str = "";
        int connType = info.connectType;
        if (connType == 1)
            str = info.mac;
        else if (connType == 0)
            str = info.ip;
        else if (connType == 3)
            str = info.mac;

        for (int i = 0; i < sessions.size(); i++) {
            if (connType == 1) {
                if (str.equals(sessions.get(i).info.mac)) {
                    connection = sessions.get(i).connection;
                }
            }
            else if (connType == 2) {
                if (str.equals(sessions.get(i).info.mac)) {
                    connection = sessions.get(i).connection;
                }
            }
            else if (connType == 0) {
                if (str.equals(sessions.get(i).info.ip)) {
                    connection = sessions.get(i).connection;
                }
            }
            else if (connType == 3) {
                if (str.equals(sessions.get(i).info.mac)) {
                    connection = sessions.get(i).connection;
                }
            }
        }

        return connection;
    }

    /**
     * Stores the timeout that readData later reads back through getTimeout.
     */
    private void storeTimeout(SessionInfo info, int timeout) {
        sessionLock.acquire();
        int lIndex = indexOf(info);
        if ( lIndex == -1) log("lIndex -1", 1);
        sessions.get(lIndex).timeout = timeout;
        sessionLock.release();
    }

    /**
     * Builds a header for this session with versions 0, the shared reserved template, and a
     * packetLength counting the 24 header bytes plus the payload length.
     */
    private void fillHeader(AbilityHeader header, SessionInfo info, int length, int ctrlByte) {
        header.startWord = AbilityHeader.START_WORD;
        header.packetLength = length + headerLength;
        header.majorVersion = 0;
        header.minorVersion = 0;
        header.sessionId = info.sessionId;
        header.ctrlByte = ctrlByte;
        header.reserved = AbilityHeader.RESERVED_TEMPLATE;
    }

    /**
     * Removes the record matching the info's id and type under sessionLock.
     */
    private void removeSession(SessionInfo info) {
        sessionLock.acquire();
        int lIndex = indexOf(info);
        sessions.remove(lIndex);
        sessionLock.release();
    }

    private void addSession(SessionRecord record) {
        sessionLock.acquire();
        sessions.add(record);
        sessionLock.release();
    }

    /**
     * Copies length bytes from source at offset reference into the start of destination and
     * returns the next source offset, letting decodeHeader walk the buffer field by field.
     */
    private int copyFrom(byte[] source, byte[] destination, int reference, int length) {
        System.arraycopy(source, reference, destination, 0, length);
        return reference + length;
    }

    /**
     * Reads the fields in wire order: start word 4, packetLength 4 little-endian, major 1, minor
     * 1, session id 2, control byte 1, reserved 11. The stored packetLength has the 24 header
     * bytes removed, so it is the body length still to read; e.g. bytes 7C 00 00 00 give 124 - 24
     * = 100.
     */
    private void decodeHeader(byte[] buffer, AbilityHeader header) {
        // reset then allocate gives the header fresh startWord and reserved arrays to copy into.
        header.reset();
        header.allocate();
        byte [] temp = new byte[4];
        int ptr = 0;
        log("DecodeAbilityHeader_S", 3);
        log("DecodeAbilityHeader_ReceiveData: " + toHex(buffer), 4);
        ptr = copyFrom(buffer, header.startWord, ptr, 4);
        log("DecodeAbilityHeader_StartWord: " + toHex(header.startWord), 4);
        ptr = copyFrom(buffer, temp, ptr, 4);
        header.packetLength = toInt(temp) - headerLength;
        log("DecodeAbilityHeader_PacketLength: " + header.packetLength, 4);
        // temp is zeroed before each shorter field so bytes left from the previous field add no
        // high-order bits to the value.
        Arrays.fill(temp, (byte) 0);
        ptr = copyFrom(buffer, temp, ptr, 1);
        header.majorVersion = toInt(temp);
        log("DecodeAbilityHeader_MajorVersion: " + header.majorVersion, 4);
        Arrays.fill(temp, (byte) 0);
        ptr = copyFrom(buffer, temp, ptr, 1);
        header.minorVersion = toInt(temp);
        log("DecodeAbilityHeader_MinorVersion: " + header.minorVersion, 4);
        Arrays.fill(temp, (byte) 0);
        ptr = copyFrom(buffer, temp, ptr, 2);
        header.sessionId = toInt(temp);
        log("DecodeAbilityHeader_DataSessionID: " + header.sessionId, 4);
        Arrays.fill(temp, (byte) 0);
        ptr = copyFrom(buffer, temp, ptr, 1);
        header.ctrlByte = toInt(temp);
        log("DecodeAbilityHeader_CtrlByte: " + header.ctrlByte, 4);
        copyFrom(buffer, header.reserved, ptr, 11);
        log("DecodeAbilityHeader_Reserved: " + toHex(header.reserved), 4);
        log("DecodeAbilityHeader_E", 3);
    }

    /**
     * Mirror of copyFrom: copies the first length bytes of source into destination at reference
     * and returns the next destination offset.
     */
    private int copyTo(byte[] source, byte[] destination, int reference, int length) {
        System.arraycopy(source, 0, destination, reference, length);
        return reference + length;
    }

    /**
     * Writes the fields in the order decodeHeader reads them. Each int goes through toBytes and
     * only its low 1 or 2 bytes are copied, so a session id of 70000 (0x11170) goes out as 0x1170,
     * which reads back as 4464.
     */
    private void encodeHeader(byte[] buffer, AbilityHeader header) {
        int ptr = 0;
        log("EncodeAbilityHeader_S", 3);
        ptr = copyTo(header.startWord, buffer, ptr, 4);
        log("EncodeAbilityHeader_StartWord: " + toHex(header.startWord), 4);
        ptr = copyTo(toBytes(header.packetLength), buffer, ptr, 4);
        log("EncodeAbilityHeader_PacketLength: " + header.packetLength, 4);
        ptr = copyTo(toBytes(header.majorVersion), buffer, ptr, 1);
        log("EncodeAbilityHeader_MajorVersion: " + header.majorVersion, 4);
        ptr = copyTo(toBytes(header.minorVersion), buffer, ptr, 1);
        log("EncodeAbilityHeader_MinorVersion: " + header.minorVersion, 4);
        ptr = copyTo(toBytes(header.sessionId), buffer, ptr, 2);
        log("EncodeAbilityHeader_DataSessionID: " + header.sessionId, 4);
        ptr = copyTo(toBytes(header.ctrlByte), buffer, ptr, 1);
        log("EncodeAbilityHeader_CtrlByte: " + header.ctrlByte, 4);
        copyTo(header.reserved, buffer, ptr, 11);
        log("EncodeAbilityHeader_Reserved: " + toHex(header.reserved), 4);
        log("EncodeAbilityHeader_SendData: " + toHex(buffer), 4);
        log("EncodeAbilityHeader_E", 3);
    }

    /**
     * Sends a header-only packet (packetLength 24) with the given control byte, then polls
     * info.abilityConnect every 50 ms up to 100 times, about 5 s: for 128 it waits for an ACK to
     * set the flag, for any other byte for it to be cleared. Sets info.result to 0 on success or
     * -1 on write failure or timeout and returns the same value; an interrupt returns -1 without
     * touching result.
     */
    private int handshake(SessionInfo info, SocketController socket, int ctrlByte) {
        int nResult = -1;
        writeLock.acquire();
        writeHeaderBuffer = new byte[headerLength];
        AbilityHeader header = new AbilityHeader();
        fillHeader(header, info, 0, ctrlByte);
        encodeHeader(writeHeaderBuffer, header);

        int writeResult = socket.write(writeHeaderBuffer, 0, headerLength);
        // writeLock is released before polling because the receive thread takes writeLock to
        // record the ACK or RST; holding it here would keep the flag from changing until the wait
        // ran out.
        writeLock.release();
        if (writeResult == -1) {
            log("HandshakingWrite FAIL", 1);
            info.result = -1;
            return nResult;
        }
        else {
            // wait until the receive thread has updated the connect state
            for (int i = 0; i < 100; i++) {
                try {
                    Thread.sleep(50);
                    if (ctrlByte == 128) {
                        if (info.abilityConnect) {
                            nResult = 0;
                            info.result = 0;
                            break;
                        }
                    } else {
                        if (!info.abilityConnect) {
                            nResult = 0;
                            info.result = 0;
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    log("HandshakingWrite InterruptedException", 0);
                    return nResult;
                }
            }

            if (nResult == -1) {
                nResult = -1;
                info.result = -1;
                return nResult;
            }
        }

        return nResult;
    }

    /**
     * Starts a new receive thread on each call; a thread started earlier keeps running on the
     * socket it captured until it stops.
     */
    private void startReceiving() {
        log("StartRrceive", 3);
        receiveThread = new Thread(receiveTask);
        receiveThread.start();
    }

    /**
     * Little-endian: byte i holds bits 8i to 8i+7, so 124 becomes 7C 00 00 00.
     */
    private byte[] toBytes(int value) {
        byte[] mytemp = new byte[4];
        for (int i = 0; i < mytemp.length; ++i) {
            mytemp[i] = (byte)(value >> (i * 8) & 0xFF);
        }
        return mytemp;
    }

    /**
     * Unsigned little-endian value of up to 4 bytes; null or more than 4 bytes throws, and four
     * bytes with the top bit set give a negative int.
     */
    private int toInt(byte[] buffer) {
        if (buffer == null || buffer.length > 4)
            throw new RuntimeException("invalid arg");

        int value = 0;
        for (int i = 0; i < buffer.length; ++i) {
            value += ((int)buffer[i] & 0xFF) << (i * 8);
        }

        return value;
    }

    /**
     * Formats each byte as 0x plus two lowercase hex digits and a space; adding 0x100 before
     * dropping the first digit keeps a leading zero, so 0x0A becomes 10a, then 0a.
     */
    private String toHex(byte[] buffer) {
        String Tmp = "";
        for (int i = 0; i < buffer.length; i++)
            Tmp += "0x" + Integer.toString((buffer[i] & 0xFF) + 0x100, 16).substring(1) + " ";

        return Tmp;
    }
}
