/*
 * Handles setting-menu messages for the settings controller, mapping each msg.what to a mode
 * change, a camera request through DscMessageHandler, a page toggle or a status dialog.
 * handleStateMessage forwards to handleMessage only in main mode 2064. A firmware update runs as a
 * chain: 9236 sets pending and enters mode 2048, then 9484 clears it and dispatches 9222. 9222
 * resets updateSucceeded and queues 20481, the one code handleFirmwareMessage acts on; it unpacks
 * the bundled firmware and sends 17032. The replies 17032 and 16954 then drive the upgrade page,
 * and 18179 or 18180 end it. pending and updateSucceeded are the only fields that carry state from
 * one message to the next.
 */
package ui_Controller.ui_Setting;

import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.state.FileDatabaseView;

import app.ble.cgi.Frame;
import app.mode.UiMessage;

import android.content.Intent;
import android.os.Message;
import android.os.Process;

import com.abilitycorp.Pocket360.R;

import java.io.IOException;
import java.io.InputStream;

import ui_Controller.paths.StoragePaths;
import ui_Controller.ui_Gallery.ui_CameraGallery.CameraGalleryData;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;

public class SettingMenuHandler
{

/*******************************************************************************
 * Internal members
 ******************************************************************************/
// Internal variables
	private UI_SettingMenuController menuController = null;
	// set while a firmware update is running
	private boolean pending = false;
	// set once the camera accepted the update (16954), so the link loss that follows is expected
	private boolean updateSucceeded = false;

/*******************************************************************************
 * constructor/deconstructor functions
 ******************************************************************************/
	public SettingMenuHandler(UI_SettingMenuController controller)
	{
		menuController = controller;
	}


/*******************************************************************************
 * external utility functions
 ******************************************************************************/
	public void handleStateMessage(Message msg)
	{

		// Messages are dropped unless the main mode is 2064, so replies that arrive outside the
		// settings mode do nothing here.
		switch(menuController.modeMain.getMode())
		{
			case 2064:
				handleMessage(msg);
				break;

			default:
				break;
		}
	}

	/**
	 * Acts only on 20481; any other code leaves the switch without effect.
	 */
	public void handleFirmwareMessage(Message msg)
	{
		switch(msg.what)
		{
			case 20481:
				InputStream inputStream;
				// Stays false if opening the resource or unzipping throws, so both failure kinds
				// take the error branch below.
				boolean unpacked = false;
				try
				{
					inputStream = menuController.getResources().openRawResource(R.raw.fw11c00);
					unpacked = menuController.unzip(inputStream, StoragePaths.fwDataDir);
				} catch(Exception e)
				{
					e.printStackTrace();
					log("IOException : " + e, 3);
				}
				// 17032 is sent only when unpacking completed. Otherwise the send fails at once
				// with error 1033, which also hides the upgrade overlay.
				if(!unpacked)
				{
					// The status code is set inside the posted Runnable just before
					// showConfirmDialog, so the dialog runs with 1033 already in place.
					menuController.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							menuController.modeMain.appState.statusInfo.statusCode = 1033;
							menuController.showConfirmDialog();
						}
					});
					break;
				}
				UiMessage copySuccess = new UiMessage(17032);
				// Tells the receiver where the unpacked FPUPDATE.DAT lies; the 17032 branch of
				// handleMessage checks the result, and -5 there shows error 1036.
				copySuccess.put("filePath", StoragePaths.fwDataDir);
				copySuccess.put("fileName", "FPUPDATE.DAT");
				menuController.modeMain.sendUiMessage(copySuccess);
				break;
		}
	}

	public void handleMessage(Message msg)
	{
		// Wraps msg so branches can read named values such as result, fileSize and LiveViewFrame.
		UiMessage uiMsg = new UiMessage(msg);

		switch(msg.what)
		{
			// These branches switch mode through changeMode, pairing each target activity with its
			// mode code: live view 256, settings 512, camera gallery 768 and phone gallery 1024.
			case 8448:
				Intent toLiveview = new Intent(menuController, UI_LiveViewController.class);
				menuController.modeMain.changeMode(256, menuController, toLiveview);
				break;

			case 8449:
				menuController.modeMain.returnToPreviousMode(menuController);
				break;

			case 8460:
				Intent toSwitch = new Intent(menuController, UI_SettingMenuController.class);
				menuController.modeMain.changeMode(512, menuController, toSwitch);
				break;
			case 8450:
				Intent toDevice = new Intent(menuController, UI_CameraGalleryController.class);
				menuController.modeMain.changeMode(768, menuController, toDevice);
				break;
			case 9281:
				menuController.refreshOptionValues();
				break;
			case 8452:
				Intent intent = new Intent(menuController, UI_PhoneGalleryController.class);
				menuController.modeMain.changeMode(1024, menuController, intent);
				break;
			case 8480:
				log("MSG_UI_MODE_CHANGE_MODE_DONE", 4);
				// 268435455 equals 0x0FFFFFFF, with all of the low 28 bits set; 8716 is then
				// dispatched with no delay.
				menuController.modeMain.enableTransitions(268435455L);
				menuController.dispatchCommand(8716, 0L);
				break;
			case 8736:
				menuController.modeMain.appState.previewState.playState = 301;
				log("UI_SettingControl.GetCaptureType(): " + DscMessageHandler.getDscCaptureMode(), 3);
				// playState is set first, and the change to mode 256 passes a null intent before
				// 8715 is dispatched.
				menuController.modeMain.changeMode(256, menuController, null);
				menuController.dispatchCommand(8715, 0L);
				break;
			case 9216:
				menuController.applySelectedOption();
				break;
			case 9219:
				// Format: 16929/17442 run e_format_sd on the camera.
				DscMessageHandler.requestFormatSd();
				menuController.showProgress(true);
				menuController.setProgressText(1);
				break;
			case 9220:
				// Reset: 16944/17443 run e_initialize on the camera.
				DscMessageHandler.requestInitialize();
				menuController.showProgress(true);
				menuController.setProgressText(2);
				// Capture mode is set locally to 0 right after the reset request, without waiting
				// for the camera's reply.
				DscMessageHandler.setDscCaptureMode(0);
				break;
			case 9221:
				menuController.settingState.editMode = true;
				menuController.setAboutPageVisible(true);
				break;
			// Undoes 9221: editMode and the about page are switched back together.
			case 9378:
				menuController.settingState.editMode = false;
				menuController.setAboutPageVisible(false);
				break;

			case 9360:
				// The page's watcher keeps passwordValid. While it is false, the password is not
				// sent and error 1092 is shown.
				if(!menuController.settingState.passwordValid)
				{
					menuController.modeMain.appState.statusInfo.statusCode = 1092;
					menuController.showConfirmDialog();
				} else
				{
					menuController.dispatchCommand(9280);
				}
				break;

			case 9361:
				// Sets passwordValid back to true while hiding the page.
				menuController.settingState.passwordValid = true;
				menuController.setWifiPasswordPageVisible(false);
				break;

			// Reached from 9360 once passwordValid holds. The password is stored locally before it
			// is sent, and then the page closes.
			case 9280:
				DscMessageHandler.setApModePassword(menuController.settingState.newPassword);
				DscMessageHandler.sendApModePassword(menuController.settingState.newPassword);
				menuController.setWifiPasswordPageVisible(false);
				break;

			case 9362:
				menuController.updatePasswordInputType();
				break;

			case 9376:
				// camera name may have at most 20 characters
				if(!menuController.isValidCameraName(menuController.settingState.codecName, 20))
				{
					menuController.modeMain.appState.statusInfo.statusCode = 1030;
					menuController.showConfirmDialog();
				} else
				{
					// On success the name is stored locally, the shown name is refreshed, the name
					// is sent to the camera and the AP SSID is requested again, in that order,
					// before the page closes.
					DscMessageHandler.setDscCustomName(menuController.settingState.codecName);
					menuController.refreshCameraName();
					DscMessageHandler.sendCustomName(menuController.settingState.codecName);
					DscMessageHandler.requestApModeSsid();
					menuController.setCameraNamePageVisible(false);
				}
				break;
			case 9377:
				menuController.setCameraNamePageVisible(false);
				break;
			case 9381:
				menuController.selectGeneralTab();
				break;

			// In current mode 0, both 9379 and 9380 dispatch 9382 instead of switching tab.
			case 9379:
				if(menuController.modeMain.getCurrentMode() == 0)
				{
					menuController.dispatchCommand(9382);
				} else
				{
					menuController.selectCameraTab();
				}
				break;
			case 9380:
				if(menuController.modeMain.getCurrentMode() == 0)
				{
					menuController.dispatchCommand(9382);
				} else
				{
					menuController.selectConnectionTab();
				}
				break;

			case 9222:
				// Clearing the flag means a success left over from an earlier update cannot make
				// 18179 or 18180 take the finished path.
				updateSucceeded = false;
				menuController.dispatchDelayedCommand(20481);
				break;

			case 9227:
				menuController.getOptionAdapter().refresh();
				break;

			case 9231:
				menuController.setCameraNamePageVisible(true);
				break;

			case 9232:
				DscMessageHandler.requestApModePassword();
				break;

			case 9234:
				// The manual-disconnect flag is set before disconnecting and auto-reconnect is
				// turned off; 8452 then leaves for the phone gallery.
				DscMessageHandler.setManualDisconnect(true);
				menuController.modeMain.disconnect();
				menuController.modeMain.setAutoReconnect(false);
				menuController.dispatchCommand(8452, 0L);
				break;

			case 9235:
				Intent to = new Intent(menuController, UI_LiveViewController.class);
				menuController.modeMain.changeMode(256, menuController, to);
				menuController.modeMain.appState.previewState.openMedia = true;
				break;

			case 9236:
				// While set, pending keeps 17193/17671 from opening the password page and keeps
				// 17229/17673 from hiding the progress overlay, until 9484 clears it.
				pending = true;
				menuController.showProgress(true);
				menuController.setProgressText(4);
				menuController.modeMain.enterMode(2048, 0x21);
				break;

			case 18183:
				// Closes the upgrade page and shows status 1031.
				menuController.setCameraUpgradePageState(false, 0);
				menuController.modeMain.appState.statusInfo.statusCode = 1031;
				menuController.showConfirmDialog();
				break;

			case 18180:
				// After an accepted update this moves to the phone gallery and marks
				// updateFinished. Otherwise status is 1033 for old firmware and 3 for any other,
				// and a dialog is shown.
				if(updateSucceeded)
				{
					menuController.dispatchCommand(8452);
					menuController.modeMain.appState.previewState.updateFinished = true;
				} else
				{
					if(menuController.isOldFirmware())
					{
						menuController.modeMain.appState.statusInfo.statusCode = 1033;
					} else
					{
						menuController.modeMain.appState.statusInfo.statusCode = 3;
					}
					menuController.showConfirmDialog();
				}
				break;

			case 18179:
				// After an accepted update the app drops Wi-Fi itself (16954 sends 16897), and with
				// BLE already off since the Wi-Fi link came up, this is the link loss that ends it.
				if(updateSucceeded)
				{
					menuController.dispatchCommand(8452);
					menuController.modeMain.appState.previewState.updateFinished = true;
				} else if(menuController.isOldFirmware())
				{
					menuController.modeMain.appState.statusInfo.statusCode = 1033;
					menuController.showConfirmDialog();
				}
				break;

			case 18182:
				log("CurrentFilePartialOffset:" + uiMsg.getInt("CurrentFilePartialOffset") +
						", fileSize:" + uiMsg.getInt("fileSize"), 4);
				// The fileSize check keeps the division from dividing by zero. Progress is
				// offset*100/fileSize computed in long, so a large offset cannot overflow int; for
				// example, offset 512000 of fileSize 2048000 gives 25.
				if(uiMsg.getInt("fileSize") > 0)
				{
					menuController.setCameraUpgradePageState(true, (int) ((uiMsg.getInt("CurrentFilePartialOffset") * 100L) /
							uiMsg.getInt("fileSize")));
				}
				break;

			case 9233:
				// 16954 is also the code whose result the branch below checks.
				menuController.modeMain.sendUiMessage(new UiMessage(16954));
				break;

			case 17193:
			case 17671:
				// While pending, these replies neither refresh the options nor open the password
				// page.
				if(!pending)
				{
					menuController.refreshOptionValues();
					menuController.setWifiPasswordPageVisible(true);
				}
				break;

			case 17932:
				log("CGI_NOTIFY_EVENT_RESET_DONE", 4);
				// Re-reads all settings from the camera once it reports the reset as done.
				DscMessageHandler.requestAllSettings();
				break;

			case 17933:
				log("CGI_NOTIFY_EVENT_FORMAT_DONE", 4);

				CameraGalleryData galleryData = menuController.modeMain.appState.cameraState.galleryConfig;
				// Refreshes the camera gallery database and hands the new view's items to the grid
				// adapter if one exists. Then it drops the progress overlay that 9219 started.
				galleryData.database.refresh();
				FileDatabaseView newView = galleryData.database.getView();
				if(galleryData.gridAdapter != null)
				{
					galleryData.gridAdapter.setItems(newView.items);
				}
				log("New GridView List", 4);
				menuController.showProgress(false);
				menuController.setProgressText(0);
				break;

			case 12039:
				menuController.modeMain.appState.statusInfo.statusCode = 0;
				break;

			case 9484:
				// Acts only after 9236 has set pending, so the upgrade check starts once per
				// request. Clearing pending first restores the normal handling of 17193/17671 and
				// 17229/17673.
				if(pending)
				{
					pending = false;
					menuController.showProgress(false);
					menuController.showCameraUpgradeChecking();
					menuController.dispatchCommand(9222, 0L);
				}
				break;

			case 17032:
				// A result of -5 ends the upgrade with status 1036; any other result shows the
				// upgrade page at 0%.
				if(uiMsg.getInt("result") == -5)
				{
					menuController.showProgress(false);
					menuController.setCameraUpgradePageState(false, 0);
					menuController.modeMain.appState.statusInfo.statusCode = 1036;
					menuController.showConfirmDialog();
				} else
				{
					menuController.showProgress(false);
					menuController.setCameraUpgradePageState(true, 0);

				}
				break;
			case 16954:
				if(uiMsg.getInt("result") == -5)
				{
					menuController.showProgress(false);
					menuController.setCameraUpgradePageState(false, 0);
					menuController.modeMain.appState.statusInfo.statusCode = 1036;
					menuController.showConfirmDialog();
				} else
				{
					// The flag is set before 16897 goes out, so the link loss that follows takes
					// the success path in 18179.
					updateSucceeded = true;
					menuController.modeMain.sendUiMessage(new UiMessage(16897));
				}

				break;

			case 17229:
			case 17673:
				log("Get All Setting Done", 4);
				menuController.refreshOptionValues();
				menuController.dispatchCommand(9227);
				// While pending, the overlay stays up, so the progress shown by 9236 is not hidden
				// by a settings refresh.
				if(!pending)
				{
					menuController.showProgress(false);
					menuController.setProgressText(0);
				}
				break;

			case 18176:
				((Frame) uiMsg.getHolder("LiveViewFrame").getValue()).buffer.markFree();
				break;

			case 32768:
				// The int array pairs with the button labels, 0 for No and 12032 for Yes; 12032 is
				// also the code the branch below answers by killing the process.
				DialogHelper.showAlertWithButtons(
						menuController, true, false,
						menuController.getResources().getString(R.string.exit),
						menuController.getResources().getString(R.string.leave_app_check),
						new String[]{
								menuController.getResources().getString(R.string.no),
								menuController.getResources().getString(R.string.yes)
						},
						new int[]{0, 12032});
				break;

			case 12032:
				Process.killProcess(Process.myPid());
				break;

			case 12033:
				// Builds the views, then enables all input using the same 28-bit mask as
				// 8480.
				menuController.initViews();
				menuController.modeMain.enableTransitions(268435455L);
				break;
		}
	}

	private void log(String message, int level)
	{
		// Every line is tagged UI_SettingMenuHandler, and the level is passed through unchanged.
		Logger.log("UI_" + "SettingMenuHandler", message, level);
	}
}
