package ui_Controller.state;

public class DeviceSettings {
	public int batteryLevel = 0;
	public int signalLevel = -1;
	public boolean isCharging = false;
	public String deviceLabel = "Wearable Cam";
	public String devicePin = "12345678";
	public boolean autoStart = true;
	public boolean autoSave = true;
	/**
	 * No default, so this stays null until assigned.
	 */
	public String deviceId;
	public boolean debugEnabled = false;
	public int sessionId = 0;
	/**
	 * The BLE list title's dot count, 0 to 3, stepped by its timer.
	 */
	public int controllerState = 0;
}
