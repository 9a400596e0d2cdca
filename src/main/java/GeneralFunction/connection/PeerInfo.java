package GeneralFunction.connection;

/**
 * Strings start null and BLE status and camera type start at zero until set.
 */
public class PeerInfo {
    public String dscName = null;
    public String dscVersion = null;
    public String dscGuid = null;
    public int bleStatus = 0;
    public int cameraType = 0;
}
