package ui_Controller.state;

/**
 * Plain settings record. Fields with no initializer start at 0, false or null, so codecName is
 * null until set.
 */
public class RecordSettings {
	public int timeLimit = 0;

	public int audioGain = 0;

	public int videoSize = 1;

	public int brightness = 3;

	public int oledStandbyType = 6;

	public int contrast = 3;

	public int sharpness = 0;

	public int soundVolume = 1;

	public int gamma = 0;

	public int saturation = 2;

	public int ldc = 1;

	public int hue = 0;

	public int noise = 0;

	public int dateStamp = 0;

	public int eis = 2;

	public int meteringMode = 2;

	public int sceneMode = 1;

	public int effectMode = 0;

	public String deviceName = "";

	public boolean audioEnabled = true;

	public boolean stabilization = false;

	public boolean hdrEnabled = false;

	public String codecName;

	public int bitrate;

	public int frameRate;

	public int resolutionX;

	public int resolutionY;

	public int quality;

	public boolean isLooping;
	public int recordId = -1;
	public boolean isRecording = false;
	public boolean isPreviewing = false;
	public boolean isConnected = false;
	public String ssid = "";
	public String password = "";
	// The camera AP password being edited on a Wi-Fi password page, its validity, and whether it
	// is shown in clear.
	public String newPassword = "";
	public boolean passwordValid = true;
	public boolean showPassword = false;
	// Settings screen: its about page is open; a tap without a camera asked to leave for the phone
	// gallery.
	public boolean editMode = false;
	public boolean disconnectPending = false;
	public boolean manualDisconnect = false;
	public String ipAddress = "";
	public int dscFirmwareVersion = 0;
	public int upgradeFirmwareVersion = 0;
	/**
	 * fps starts at 1 while dscFirmwareVersion and upgradeFirmwareVersion start at 0.
	 */
	public int fps = 1;
	// The camera's settings and status as DscMessageHandler keeps them (each setter and getter pair shares one field).
	public int captureMode = 0;
	public int photoResolution = 0;
	public int burstShot = 0;
	public int evBias = 0;
	public int intervalTime = 0;
	public int videoSetting = 0;
	public int loopRecordingTime = 0;
	public int batteryLevel = 0;
	public int cyclic = 0;
	public int remainNumber = 0;
	public int triggerAutoMode = 0;
	public int remainTime = 0;
	public int wdr = 0;
	public int sdCardStatus = 0;
	public int autoPowerOff = 0;
	public int videoDateStamp = 0;
	public int zoom = 0;
	public String customName = "";
	public String dscName = "";
	public String dscGuid = "";
	public String dscVersion = "";
	public boolean drivingRecorder = false;
	public boolean autoBackup = false;
	public boolean ready = false;
	public boolean connectionSwitchOn = false;

}
