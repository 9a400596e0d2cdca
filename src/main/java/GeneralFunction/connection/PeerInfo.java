package GeneralFunction.connection;

/**
 * Strings start null and port and connection number start at zero until set.
 */
public class PeerInfo {
    public String deviceName = null;
    public String connectionToken = null;
    public String ipAddress = null;
    public int port = 0;
    public int connectionNumber = 0;
}
