package ui_Controller.state;

import GeneralFunction.BaseDialogActivity;

import android.os.Environment;

public class AppState {
	public PreviewState previewState;
	public MediaItemInfo mediaInfo;
	public ControllerState controllerState;
	public DeviceSettings deviceSettings;
	public CameraState cameraState;
	public RecordSettings recordSettings;
	public long timeLimitMs;
	public int recordMode;
	public int recordState;
	public String runTimeDirPath;
	public String externalRootPath;
	public StatusInfo statusInfo;
	public BaseDialogActivity cameraLink;
	public WifiNetworkList wifiList;
	public DatabaseHelper dbHelper;
	// Camera link: 0 over Wi-Fi, 1 over Wi-Fi Direct.
	public int networkType = 0;
	public StatusInfo connectionUi = new StatusInfo();
	public boolean fileRefreshing = false;
	// The camera link dropped while a screen was open (live view, on its way to the phone gallery).
	public boolean disconnected = false;
	// The thumbnail screen's delete step: 2384 while its delete dialog is open, else 0.
	public StatusInfo systemState = new StatusInfo();
	
	public AppState() {
		this.runTimeDirPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/PICO-WL";
		this.externalRootPath = Environment.getExternalStorageDirectory().getPath();
		// Builds every sub-state. Calling resetState again drops all of them, cameraLink included,
		// and opens a new DatabaseHelper.
		this.resetState();
	}
	
	public void resetState()  {
		// 0x0FFFFFFF is 268435455, the largest int with the top four bits clear.
		this.timeLimitMs = 0x0FFFFFFF;
		this.recordMode = 0x00;
		this.recordState = 0x00;
		this.previewState = new PreviewState();
		this.mediaInfo = new MediaItemInfo();
		this.controllerState = new ControllerState();
		this.deviceSettings = new DeviceSettings();
		this.cameraState = new CameraState();
		this.recordSettings = new RecordSettings();
		this.statusInfo = new StatusInfo();
		this.cameraLink = null;
		this.wifiList = new WifiNetworkList();
		this.dbHelper = new DatabaseHelper();
	}
}
