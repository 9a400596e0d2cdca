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
import ui_Controller.ui_Gallery.ui_CameraGallery.CameraGalleryHandler;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;

/**
 * Handles setting-menu messages. The pending flag marks a firmware update, from 9236 until 9484.
 */
public class SettingMenuHandler
{

/*******************************************************************************
 * Internal members
 ******************************************************************************/
// Internal variables
	private UI_SettingMenuController menuController = null;
	// set while a firmware update is running
	private boolean pending = false;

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

		// Messages reach handleMessage only while the state reports mode 2064; in any other mode
		// they are dropped.
		switch(menuController.state.getCurrentMode())
		{
			case 2064:
				handleMessage(msg);
				break;

			default:
				break;
		}
	}

	/**
	 * Runs 20481, which case 9222 sends as a background message.
	 */
	public void handleFirmwareMessage(Message msg)
	{
		switch(msg.what)
		{
			case 20481:
				InputStream inputStream;
				try
				{
					inputStream = menuController.getResources().openRawResource(R.raw.fw11c00);
					menuController.unzip(inputStream, StoragePaths.fwDataDir);
				} catch(IOException e)
				{
					e.printStackTrace();
					log("IOException : " + e, 3);
				}
				// 17032 is sent whether or not unpacking threw, so its handler runs in both cases.
				UiMessage copySuccess = new UiMessage(17032);
				copySuccess.putString("filePath", StoragePaths.fwDataDir);
				copySuccess.putString("fileName", "FPUPDATE.DAT");
				menuController.state.sendMessage(copySuccess);
				break;
		}
	}

	public void handleMessage(Message msg)
	{
		// Wraps msg so the cases below can read named values such as "result" and "fileSize".
		UiMessage uiMsg = new UiMessage(msg);

		switch(msg.what)
		{
			case 8448:
				Intent toLiveview = new Intent(menuController, UI_LiveViewController.class);
				menuController.state.changeMode(256, menuController, toLiveview);
				break;

			case 8449:
				menuController.state.finishMode(menuController);
				break;

			case 8460:
				Intent toSwitch = new Intent(menuController, UI_SettingMenuController.class);
				menuController.state.changeMode(512, menuController, toSwitch);
				break;
			case 8450:
				Intent toDevice = new Intent(menuController, UI_CameraGalleryController.class);
				menuController.state.changeMode(768, menuController, toDevice);
				break;
			case 9281:
				menuController.refreshSettings();
				break;
			case 8452:
				Intent intent = new Intent(menuController, UI_PhoneGalleryController.class);
				menuController.state.changeMode(1024, menuController, intent);
				break;
			case 8480:
				log("MSG_UI_MODE_CHANGE_MODE_DONE", 4);
				// 268435455 is 2^28 - 1, so the mask has the low 28 bits set. The same mask is
				// used in 12033.
				menuController.state.clearPendingMessages(268435455L);
				menuController.sendDelayedMessage(8716, 0L);
				break;
			case 8736:
				menuController.state.data.liveView.captureMode = 301;
				log("UI_SettingControl.GetCaptureType(): " + DscMessageHandler.getCaptureType(), 3);
				menuController.state.changeMode(256, menuController, null);
				menuController.sendDelayedMessage(8715, 0L);
				break;
			case 9216:
				menuController.updateStatusView();
				break;
			case 9219:
				DscMessageHandler.requestSettings();
				menuController.showProgress(true);
				menuController.setBusyState(1);
				break;
			case 9220:
				DscMessageHandler.requestStatus();
				menuController.showProgress(true);
				menuController.setBusyState(2);
				DscMessageHandler.setDscPhotoType(0);
				break;
			case 9221:
				menuController.state.data.setting.editMode = true;
				menuController.setEditMode(true);
				break;
			case 9378:
				menuController.state.data.setting.editMode = false;
				menuController.setEditMode(false);
				break;

			case 9360:
				// 9361 sets passwordConfirmed. Until then, the password is not sent and error 1092
				// is shown.
				if(!menuController.state.data.wifi.passwordConfirmed)
				{
					menuController.state.data.error.code = 1092;
					menuController.showErrorDialog();
				} else
				{
					menuController.dispatchCommand(9280);
				}
				break;

			case 9361:
				menuController.state.data.wifi.passwordConfirmed = true;
				menuController.setPasswordPageVisible(false);
				break;

			case 9280:
				DscMessageHandler.setWifiPassword(menuController.state.data.wifi.password);
				DscMessageHandler.saveWifiPassword(menuController.state.data.wifi.password);
				menuController.setPasswordPageVisible(false);
				break;

			case 9362:
				menuController.resetPasswordInput();
				break;

			case 9376:
				// camera name may have at most 20 characters
				if(!menuController.isValidName(menuController.state.data.setting.cameraName, 20))
				{
					menuController.state.data.error.code = 1030;
					menuController.showErrorDialog();
				} else
				{
					DscMessageHandler.setDscCustomName(menuController.state.data.setting.cameraName);
					menuController.updateCameraName();
					DscMessageHandler.sendSound(menuController.state.data.setting.cameraName);
					DscMessageHandler.requestRecordStart();
					menuController.setCameraNamePageVisible(false);
				}
				break;
			case 9377:
				menuController.setCameraNamePageVisible(false);
				break;
			case 9381:
				menuController.showInfo();
				break;

			case 9379:
				// With connection status 0, no confirm dialog opens and 9382 is dispatched
				// instead. Case 9380 does the same.
				if(menuController.state.getConnectionStatus() == 0)
				{
					menuController.dispatchCommand(9382);
				} else
				{
					menuController.confirmReset();
				}
				break;
			case 9380:
				if(menuController.state.getConnectionStatus() == 0)
				{
					menuController.dispatchCommand(9382);
				} else
				{
					menuController.confirmFormat();
				}
				break;

			case 9222:
				// Unpacking runs through the background message 20481, handled in
				// handleFirmwareMessage, not in this handler.
				menuController.sendBackgroundMessage(20481);
				break;

			case 9227:
				menuController.getSettingAdapter().refresh();
				break;

			case 9231:
				menuController.setCameraNamePageVisible(true);
				break;

			case 9232:
				DscMessageHandler.requestDeviceInfo();
				break;

			case 9234:
				// Manual disconnect is flagged before disconnecting and auto-reconnect is turned
				// off. Queued 8452 then switches to the phone gallery.
				DscMessageHandler.setManualDisconnect(true);
				menuController.state.disconnect();
				menuController.state.setAutoReconnect(false);
				menuController.sendDelayedMessage(8452, 0L);
				break;

			case 9235:
				Intent to = new Intent(menuController, UI_LiveViewController.class);
				menuController.state.changeMode(256, menuController, to);
				menuController.state.data.liveView.openMedia = true;
				break;

			case 9236:
				// Only 9484 clears pending. While it is set, 17193/17671 skip the password page
				// and 17229/17673 keep the progress shown.
				pending = true;
				menuController.showProgress(true);
				menuController.setBusyState(4);
				menuController.state.enterMode(2048, 0x21);
				break;

			case 18183:
				menuController.showUpdateProgress(false, 0);
				menuController.state.data.error.code = 1031;
				menuController.showErrorDialog();
				break;

			case 18180:
				// On success, 8452 leads to the phone gallery. On failure, error 1033 is used for
				// old firmware and 3 otherwise.
				if(menuController.cameraStatus.updateSucceeded)
				{
					menuController.dispatchCommand(8452);
					menuController.state.data.liveView.updateFinished = true;
				} else
				{
					if(menuController.isOldFirmware())
					{
						menuController.state.data.error.code = 1033;
					} else
					{
						menuController.state.data.error.code = 3;
					}
					menuController.showErrorDialog();
				}
				break;

			case 18179:
				if(menuController.isOldFirmware())
				{
					menuController.state.data.error.code = 1033;
					menuController.showErrorDialog();
				}
				break;

			case 18182:
				log("CurrentFilePartialOffset:" + uiMsg.getNumber("CurrentFilePartialOffset") +
						", fileSize:" + uiMsg.getNumber("fileSize"), 4);
				// A fileSize of 0 would divide by zero, so no progress is shown then. For example,
				// offset 512000 and size 2048000 give 512000*100/2048000 = 25 percent.
				if(uiMsg.getNumber("fileSize") > 0)
				{
					menuController.showUpdateProgress(true, (int) ((uiMsg.getNumber("CurrentFilePartialOffset") * 100L) /
							uiMsg.getNumber("fileSize")));
				}
				break;

			case 9233:
				menuController.state.sendMessage(new UiMessage(16954));
				break;

			case 17193:
			case 17671:
				if(!pending)
				{
					menuController.refreshSettings();
					menuController.setPasswordPageVisible(true);
				}
				break;

			case 17932:
				log("CGI_NOTIFY_EVENT_RESET_DONE", 4);
				DscMessageHandler.requestAllSettings();
				break;

			case 17933:
				log("CGI_NOTIFY_EVENT_FORMAT_DONE", 4);

				// After a format, the gallery database is re-read and the grid gets the new list
				// before progress is cleared.
				CameraGalleryHandler gallHandler = menuController.state.data.gallery.handler;
				gallHandler.database.refresh();
				FileDatabaseView newView = gallHandler.database.getFileList();
				gallHandler.gridAdapter.setFileList(newView);
				log("New GridView List", 4);
				menuController.showProgress(false);
				menuController.setBusyState(0);
				break;

			case 12039:
				menuController.state.data.error.code = 0;
				break;

			case 9484:
				if(pending)
				{
					pending = false;
					menuController.showProgress(false);
					menuController.restoreButtons();
					// Queues 9222 only when an update was pending, which starts firmware
					// unpacking.
					menuController.sendDelayedMessage(9222, 0L);
				}
				break;

			case 17032:
				// Result -5 hides both progress views and shows error 1036. Any other result swaps
				// the spinner for update progress at 0.
				if(uiMsg.getNumber("result") == -5)
				{
					menuController.showProgress(false);
					menuController.showUpdateProgress(false, 0);
					menuController.state.data.error.code = 1036;
					menuController.showErrorDialog();
				} else
				{
					menuController.showProgress(false);
					menuController.showUpdateProgress(true, 0);

				}
				break;
			case 16954:
				if(uiMsg.getNumber("result") == -5)
				{
					menuController.showProgress(false);
					menuController.showUpdateProgress(false, 0);
					menuController.state.data.error.code = 1036;
					menuController.showErrorDialog();
				} else
				{
					// Any result other than -5 moves on by sending 16897.
					menuController.state.sendMessage(new UiMessage(16897));
				}

				break;

			case 17229:
			case 17673:
				log("Get All Setting Done", 4);
				menuController.applySettings();
				menuController.dispatchCommand(9227);
				if(!pending)
				{
					menuController.showProgress(false);
					menuController.setBusyState(0);
				}
				break;

			case 18176:
				((Frame) uiMsg.getObject("LiveViewFrame").getValue()).buffer.release();
				break;

			case 32768:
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
				// Releases resources, then drops queued messages using the same 28-bit mask as
				// 8480.
				menuController.releaseResources();
				menuController.state.clearPendingMessages(268435455L);
				break;
		}
	}

	private void log(String message, int level)
	{
		Logger.log("UI_" + "SettingMenuHandler", message, level);
	}
}
