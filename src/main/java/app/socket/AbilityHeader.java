/*
 * Holds the fields of the 24-byte header that SocketServer encodes before each type 3 write and
 * decodes from each incoming packet. reset sets every field to null or zero; allocate gives fresh
 * startWord and reserved arrays for decoding but leaves ctrlByte as it was.
 */
package app.socket;

public class AbilityHeader {
    public static final byte[] START_WORD = new byte[] { (byte) 0xFD, (byte) 0x80, 0x73, 0x4F };
    public static final byte[] RESERVED_TEMPLATE = new byte[11];
    public byte[] startWord;
    public int packetLength;
    public int majorVersion;
    public int minorVersion;
    public int sessionId;
    public int ctrlByte;
    public byte[] reserved;

    public AbilityHeader() {
        reset();
    }

    public void reset() {
        startWord = null;
        packetLength = 0;
        majorVersion = 0;
        minorVersion = 0;
        sessionId = 0;
        ctrlByte = 0;
        reserved = null;
    }

    public void allocate() {
        startWord = new byte[4];
        packetLength = 0;
        majorVersion = 0;
        minorVersion = 0;
        sessionId = 0;
        reserved = new byte[11];
    }
}
