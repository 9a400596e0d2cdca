package GeneralFunction.connection;

/**
 * The phone's OS and app versions sent to the camera, and the app GUID that carries the OS version.
 */
public class SelectionFlags {
    public String osRelease = null;
    public String sdkVersion = null;
    public String versionName = null;
    public int versionCode = 0;
    public String guid = "AB2015203002";
}
