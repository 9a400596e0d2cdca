/*
 * Routes UI messages for the setup screen to the matching action on its controller: redrawing
 * views, toggling camera flags, changing mode, showing dialogs or ending the app.
 * UI_SetupController creates one instance and passes every message from onMessage into
 * handleMessage. handleMessage acts only when the controller's modeMain reports mode 528, the
 * value the controller registers under in onCreate. Several cases forward a new command code
 * through dispatchCommand, and this same switch handles that code later. The camera flags live in
 * static DscMessageHandler state, which updateConnectionButton reads back.
 */
package ui_Controller.ui_Setup;

import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.camera.DscMessageHandler;

import app.mode.ParamCodec;

import android.content.Intent;
import android.os.Message;

import com.abilitycorp.Pocket360.R;

import ui_Controller.ui_AutoBackup.UI_AutoBackupController;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;
import ui_Controller.ui_WifiSetup.UI_WifiSetupController;

/**
 * Holds no state of its own besides the controller; every view and mode call goes through that
 * reference.
 */
public class SetupMessageHandler {
	// ------------------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------------------

	// constructor
	public SetupMessageHandler(UI_SetupController controller) {
		// Kept for the handler's lifetime; each case dereferences it without a null check, so the
		// constructor needs a non-null controller.
		this.setupController = controller;
	}

	// ------------------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------------------
	// controller object
	private UI_SetupController setupController = null;

	// ------------------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------------------

	private void logMessage(String message, int level) {
		Logger.log("UI_WLANViewController", message, level);
	}

	// handle
	public void handleMessage(Message msg) {

		int msgCode = msg.what;

		// Messages that arrive while getMode returns any value other than 528 are dropped without
		// logging.
		switch (setupController.modeMain.getMode()) {
		case 528:
			handleSetupMessage(msg);
			break;

		default:
			break;
		}
	}

	// setup mode messages
	public void handleSetupMessage(Message msg) {
		int msgCode = msg.what;
		switch (msgCode) {
		case 12033:
			setupController.setupView();
			break;
		case 12039:
			// 12039 only resets the shared dialog code to 0. Nothing on screen is
			// redrawn here.
			setupController.modeMain.appState.statusInfo.statusCode = 0;
			break;
		// Clicking the Wi-Fi button sends 9363, which becomes 8464 here, and the 8464 case below
		// opens the Wi-Fi setup screen with changeMode(2560, ...).
		case 9363:
			setupController.dispatchCommand(8464, 0);
			break;
		// Sent by the auto backup button; forwards to 8463, which changes mode to 2304.
		case 9364:
			setupController.dispatchCommand(8463, 0);
			break;
		// Sent by the camera setup button; forwards to 8454, which opens the setting menu with
		// mode 2048.
		case 9365:
			setupController.dispatchCommand(8454, 0);
			break;
		case 9366:
			// toggle connection switch and refresh the buttons
			DscMessageHandler.setConnectionSwitch(!DscMessageHandler.isConnectionSwitchOn());
			setupController.updateConnectionButton();

			// The flag is read again after the toggle, so a switch that was on is now off:
			// connecting is cleared and the Wi-Fi button is re-evaluated; otherwise connecting
			// starts with 512.
			if (!DscMessageHandler.isConnectionSwitchOn()) {
				setupController.modeMain.setConnecting(false);
				setupController.updateWifiButtonState();
			} else {
				setupController.modeMain.startConnecting(512);
			}

			break;
		case 9367:
			// send auto backup
			DscMessageHandler.setDscAutoBackup(!DscMessageHandler.isDscAutoBackup());
			DscMessageHandler.sendAutoBackup(ParamCodec.formatOnOffLabel(DscMessageHandler.isDscAutoBackup()));
			setupController.updateConnectionButton();
			break;
		case 9368:
			// send camera profile
			DscMessageHandler.setDscDrivingRecorder(!DscMessageHandler.isDscDrivingRecorder());
			DscMessageHandler.sendCameraProfile(ParamCodec.formatRecordingType(DscMessageHandler.isDscDrivingRecorder()));
			setupController.updateConnectionButton();
			break;
		case 16897:
		case 17409:
			// The disconnect is answered: the Wi-Fi button follows the link now down.
			setupController.updateWifiButtonState();
			break;
		case 8480:
			// After a mode change finishes, both the connection and Wi-Fi buttons are refreshed
			// from the current state.
			logMessage("MSG_UI_MODE_CHANGE_MODE_DONE", 4);
			setupController.updateConnectionButton();
			setupController.updateWifiButtonState();
			break;
		case 18180:
			// error display
			DialogHelper.dismissDialogs(setupController);
			String errorTitle = setupController.getResources().getString(R.string.error);
			String errorMessage = setupController.getResources().getString(R.string.disconnect_msg);
			String buttonLabel = setupController.getResources().getString(R.string.ok);
			DialogHelper.showAlertWithButton(setupController, true, false, errorTitle, errorMessage, buttonLabel, 0);
			setupController.updateWifiButtonState();
			break;
		case 8449:
			setupController.modeMain.returnToPreviousMode(setupController);
			break;
		case 8448:
			Intent liveView = new Intent(setupController, UI_LiveViewController.class);
			setupController.modeMain.changeMode(256, setupController, liveView);
			break;
		case 8450:
			Intent intent = new Intent(setupController, UI_CameraGalleryController.class);
			setupController.modeMain.changeMode(768, setupController, intent);
			break;
		case 8452:
			Intent phoneGallery = new Intent(setupController, UI_PhoneGalleryController.class);
			setupController.modeMain.changeMode(1024, setupController, phoneGallery);
			break;
		case 8454:
			Intent i = new Intent(setupController, UI_SettingMenuController.class);
			setupController.modeMain.changeMode(2048, setupController, i);
			break;
		case 8463:
			Intent autoBackup = new Intent(setupController, UI_AutoBackupController.class);
			setupController.modeMain.changeMode(2304, setupController, autoBackup);
			break;
		case 8464:
			Intent wifiSetup = new Intent(setupController, UI_WifiSetupController.class);
			setupController.modeMain.changeMode(2560, setupController, wifiSetup);
			break;
		case 32768:
			// ask before leaving the app
			DialogHelper.showAlertWithButtons(setupController, true, false, setupController.getResources().getString(R.string.exit), setupController.getResources().getString(R.string.leave_app_check), new String[] { setupController.getResources().getString(R.string.no),
					setupController.getResources().getString(R.string.yes) }, new int[] { 0, 12032 });
			break;
		case 12032:
			// exit application
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			setupController.finish();
			break;
		default:
			break;
		}
	}

}
