/*
 * Drives the device-scan screen from UI messages: each message code sent through the controller is
 * turned into view updates, device-list rebuilds or a switch to another screen. handleMessage
 * deals with codes that apply whatever the current mode is. Any other code goes to
 * handleModeMessage, but only while modeMain reports mode 2832, the value the controller registers
 * in onCreate. Both methods read and change the controller's shared state: deviceItems,
 * modeFrame.deviceSettings.controllerState and the transition flags held by modeMain.
 */
package ui_Controller.ui_BleList;

import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;
import GeneralFunction.connection.WifiDirectConnectController;

import app.ble.BLEDevice;
import app.ble.DeviceInfoList;
import app.mode.UiMessage;

import android.content.Intent;
import android.os.Message;

import java.util.ArrayList;

import com.abilitycorp.Pocket360.R;

import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

public class BLEDeviceScanHandler 
{
	/**
	 * Static, so every handler built afterwards replaces the controller that all instances use.
	 */
	private static UI_BLEDeviceScanController controller = null;
	private static boolean isBusy = false;

	/*-------------------------------------------------------------------------
	 *로그기록
	 */
	private void logMessage(String str, int loglevel)
	{
		Logger.log("UI_BLEDeviceScanHandler",str,loglevel);
	}

	/*-------------------------------------------------------------------------
	 *화면 인스턴스 획득
	 */
	public BLEDeviceScanHandler(UI_BLEDeviceScanController context)
	{
		controller = context;
	}


	public void handleMessage(Message message)
	{
		switch(message.what)
		{
			// Sent from the controller's onCreate. The views and the list adapter must exist
			// before the list is seeded with its two header rows, "paired" and "available", and
			// the adapter is told to redraw.
			case 12033:
			{
				controller.initAllViews();

				controller.modeMain.enableTransitions(268435455L);

				controller.deviceItems.clear();
				controller.deviceItems.add(controller.createPairedItem());
				controller.deviceItems.add(controller.createAvailableItem());

				controller.notifyDeviceListChanged();
			}
			break;
			// 12034 to 12037 are the codes the controller sends from onResume, onPause, onStop and
			// onDestroy. Nothing is done with them here.
			case 12034:
				break;
			case 12035:
				break;
			case 12036:
				break;
			case 12037:
				break;
			case 12038:
				break;
			case 9010:
	            logMessage("MSG_UI_GALLERY_MULTI_PRESS_SWITCH_MENU_TAB", 0);    
				controller.showMenu();
				break;
			case 9019:
	    	    controller.hideMenu();				
				break;
			// Same steps as 8452. The launch Intent's "mode" extra is passed on to the phone
			// gallery, or -1 if it is absent. registerActivity(0, null) then clears this screen's
			// registration.
			case 9555:
			{
				Intent it = new Intent(controller, UI_PhoneGalleryController.class);
				int launch_by_mode_value = controller.getIntent().getIntExtra("mode", -1);
				it.putExtra("mode", launch_by_mode_value);
				controller.modeMain.changeMode(1024, controller, it);
				controller.modeMain.registerActivity(0, null);
			}
				break;
			case 8452:
			{
				Intent it = new Intent(controller, UI_PhoneGalleryController.class);
				int launch_by_mode_value = controller.getIntent().getIntExtra("mode", -1);
				it.putExtra("mode", launch_by_mode_value);
				controller.modeMain.changeMode(1024, controller, it);
				controller.modeMain.registerActivity(0, null);
			}
				break;
			case 8450:
			{
				Intent it = new Intent(controller, UI_CameraGalleryController.class);
				controller.modeMain.changeMode(768, controller, it);
				controller.modeMain.registerActivity(0, null);
			}
				break;
			case 8448:
				Intent it = new Intent(controller, UI_LiveViewController.class);
				controller.modeMain.changeMode(256, controller, it);
				controller.modeMain.registerActivity(0, null);
				break;
			case 8449:
				controller.modeMain.returnToPreviousMode(controller);
				controller.modeMain.registerActivity(0, null);
				break;
			case 8460:
				Intent setting = new Intent(controller, UI_SettingMenuController.class);
				controller.modeMain.changeMode(512, controller, setting);
				controller.modeMain.registerActivity(0, null);
				break;
			default:
			{
				// Codes without a case above are acted on only while this screen's mode 2832 is
				// current. In any other mode they are dropped.
				switch(controller.modeMain.getMode())
				{
					case 2832:
					{
						handleModeMessage(message);
					}
						break;
					default:
						break;
				}
			}
				break;
		}
	}
	
	
	// true when the device matches one of the connected addresses
	private boolean isPairedDevice(BLEDevice device)
	{
		boolean isRegisterd = false; 

		ArrayList<String> connected_addresses = WifiDirectConnectController.loadStaticBleAddresses();
		
		String mac_for_compare; 

		for(String connected_address : connected_addresses)
		{
			mac_for_compare = connected_address;   
			if(WifiDirectConnectController.matchesStaticAddress(device, mac_for_compare) == true)
			{
				isRegisterd = true;
				break;
			}
		}
		
		return isRegisterd;
	}
	
	public void handleModeMessage(Message message)
	{
		UiMessage msg = new UiMessage(message);
		
		switch(message.what)
		{
			// Steps the title dots through 0 to 3. If the state is 3, it shows "..." and becomes
			// 4. The next tick resets it to 0, shows the plain title and leaves it at 1.
			case 61443:
			{
				if(controller.modeFrame.deviceSettings.controllerState > 3)
				{
					controller.modeFrame.deviceSettings.controllerState =0;
				}
				controller.setTitleDots(controller.modeFrame.deviceSettings.controllerState);
				controller.modeFrame.deviceSettings.controllerState++;
			}
				break;
			case 9481:
			{
				DialogHelper.dismissDialogs(controller);
				
				int targetAppMode = controller.getIntent().getIntExtra("TargetAppMode", -1);
				logMessage("UI_BLEDeviceScanHandler go target mode:" + targetAppMode, 3);
				
				// Only the high byte of the target mode picks the screen. For example, 0x0301 &
				// 0xff00 = 768 dispatches 8450, the camera gallery. A missing extra (-1) gives
				// 0xff00 and is only logged.
				switch(targetAppMode & 0xff00)
				{
					case 256:
						controller.dispatchCommand(8448);
						break;
					case 512:
					case 2048:
						controller.dispatchCommand(8460);
						break;
					case 768:
						controller.dispatchCommand(8450);
						break;
					default:
						logMessage("Unknow mode:" + targetAppMode, 0);
						break;
				}
			}
				break;
			case 9497:
				DialogHelper.dismissDialogs(controller);
				int connectAppMode = controller.getIntent().getIntExtra("TargetAppMode", -1);
				// The fail panel gets its highlighted colours only when the target is mode 768.
				// Any other target gets the dark style.
				int targetMode = connectAppMode & 0xff00;
				if(targetMode == 768){
					controller.setConnectFailState(true);
				} else {
					controller.setConnectFailState(false);
				}
				break;
			case 9553:
				// The last argument is 8452, a code that handleMessage turns into a switch to the
				// phone gallery.
				DialogHelper.showAlertWithButton(
						controller, true, false, 
						controller.getResources().getString(R.string.warning), 
						controller.getResources().getString(R.string.connection_error_content), 
						controller.getResources().getString(R.string.ok), 
						8452);
				break;
			case 9552:
			{
				if(controller.getDeviceListAdapter() != null)
				{
					// Rebuilds the list as: paired header, the paired devices, available header,
					// then every scanned device. A paired device is therefore listed twice. With 3
					// scanned and 1 paired, the list holds 6 rows.
					DeviceInfoList sTempList = (DeviceInfoList) msg.getHolder("BleDeviceInfoList").getValue();
					
					logMessage("sTempList size:" + sTempList.size(), 4);
					controller.deviceItems.clear();
					controller.deviceItems.add(controller.createPairedItem());
					
					// paired devices first
					for(int i=0;i<sTempList.size();i++)
					{
						if(isPairedDevice(sTempList.devices.get(i)))
							controller.deviceItems.add(sTempList.devices.get(i));	
					}
					controller.deviceItems.add(controller.createAvailableItem());
		            
		            // then every scanned device
		            for(int i=0;i<sTempList.size();i++)
		            {
		            	controller.deviceItems.add(sTempList.devices.get(i));	
		            }
		            
		            controller.notifyDeviceListChanged();
				}
				else 
				{
					logMessage("objLeDeviceListAdapter not init", 4);
				}
			}
				break;
			case 10241:
			{
				// Starts a scan by sending 9556. Transitions were all disabled when the scan
				// button was clicked, so they are turned back on here.
				controller.dispatchAction(new UiMessage(9556));
				controller.modeMain.enableTransitions(268435455L);
			}
				break;
			case 12039:
			{
				controller.modeMain.enableTransitions(268435455L);
			}
			break;
			case 10240:
			{
				DialogHelper.showAlert(controller, true, false, null, controller.getResources().getString(R.string.connecting));
				
				UiMessage uiMessage = null;
				int selectIndex = 0;
				
				// SelectIndex is a row position in deviceItems, where header rows are counted too.
				// It is read after the "connecting" alert is shown, and the device found at that
				// position is sent with 9554.
				selectIndex = msg.getInt("SelectIndex");                
				uiMessage = new UiMessage(9554);
				            logMessage("MSG_UI_BLE_SCAN_SELECT_DEVICE:" + controller.deviceItems.get(selectIndex), 3);
				            uiMessage.setObject(controller.deviceItems.get(selectIndex));
				controller.dispatchAction(uiMessage);
			}
			break;

			default:
				break;
		}
	}

}
