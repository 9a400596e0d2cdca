/*
 * Routes Android messages for the auto-backup screen to its controller and runs a Wi-Fi setup
 * chain through the shared controller.appMode.appState.wifiList and statusInfo. Navigation codes
 * switch screens with appMode.changeMode, and UI codes toggle dialogs and input views. Request
 * codes set wifiList.operationState and send a UiMessage through appMode. Event codes in the 17xxx
 * range read the reply payload and call controller.dispatchCommand for the next step.
 * wifiList.modeSelection decides whether each completion event continues the list-loading path (0)
 * or diverts toward turning the station off and leaving the screen (nonzero).
 */
package ui_Controller.ui_AutoBackup;

import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;

import app.ble.cgi.Attribute;

import android.content.Intent;
import android.os.Message;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import app.mode.UiMessage;
import ui_Controller.state.WifiNetworkList;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setup.UI_SetupController;

/**
 * Handles UI messages for the auto-backup screen. It drives the Wi-Fi setup chain through
 * appState.wifiList.operationState, where 0 means idle and other values mean a request is still
 * waiting for its event.
 */
public class AutoBackupMessageHandler {
    /**
     * The screen this handler acts on; it is set once in the constructor, and every case reads or
     * changes state through it.
     */
    private UI_AutoBackupController controller = null;
    
    public AutoBackupMessageHandler(UI_AutoBackupController controller) {
        this.controller = controller;
    }
    
    /**
     * Tags every entry with the controller's name; all calls here pass level 4.
     */
    private void log(String paramString, int level) {
        Logger.log("UI_AutoBackupController", paramString, level);
    }
    
    /**
     * Messages are handled only while the app mode is 2320, so anything that arrives after a mode
     * change is dropped silently.
     */
    public void dispatchMessage(Message message) {
        switch (controller.appMode.getMode())
        {
        case 2320:
            handleMessage(message);
            break;
        }
    }

    public void handleMessage(Message message) {
        // Wraps the raw Message so reply events can read their payload by key (getHolder, getInt,
        // getString).
        UiMessage msg = new UiMessage(message);
        Intent localIntent;
        switch (message.what) {
        case 9433:
            // Sets the status code before calling showStateDialog; every dialog-showing case here
            // keeps that order.
            controller.appMode.appState.statusInfo.statusCode = 1122;
            controller.showStateDialog();
            return;
        case 9435: 
            DialogHelper.dismissDialogs(controller);
            // Button code 0 is passed, unlike the disconnect alert further down, which passes
            // 8452.
            DialogHelper.showAlertWithButton(controller, true, false, 
                    controller.getResources().getString(R.string.autobackup), 
                    controller.getResources().getString(R.string.autobackup_network_exist), 
                    controller.getResources().getString(R.string.ok), 0);
            break;
        case 12039:
        	controller.appMode.appState.statusInfo.statusCode = 0;
        	break;
            
        case 8448:
            localIntent = new Intent(this.controller,UI_LiveViewController.class);
            controller.appMode.changeMode(256, this.controller, localIntent);
            break;
        case 8450:
            localIntent = new Intent(this.controller,UI_CameraGalleryController.class);
            controller.appMode.changeMode(768,this.controller,localIntent);
            break;
        case 8452:
            localIntent = new Intent(this.controller,UI_PhoneGalleryController.class);
            controller.appMode.changeMode(1024,this.controller,localIntent);
            break;
        case 8460:
        	localIntent = new Intent(this.controller, UI_SetupController.class);
            controller.appMode.changeMode(512, controller, localIntent);
            break;
        case 8449:
       	  controller.appMode.returnToPreviousMode(controller);
        	break;
            
        case 9411:
            controller.setMoreOptionVisible(true);
            break;
            
        case 9412:
        	  controller.showSsidInput();
            break;
        case 9413:
            // A rescan starts only when no request is pending, so repeated taps do not stack up
            // scan requests.
            if (controller.appMode.appState.wifiList.operationState == 0){
            	controller.appMode.appState.statusInfo.statusCode = 1121;
            	controller.showStateDialog();

            	controller.dispatchCommand(9425, 0);
            } // if
            break;
        case 9414:
            // modeSelection is set even when a request is in flight, so the next completion event
            // (17952, 17959, 17960 or 17970) sees the nonzero value and diverts to 9431 or 9430
            // instead of continuing the list-loading path.
            controller.appMode.appState.wifiList.modeSelection = 1;
            
            if (controller.appMode.appState.wifiList.operationState == 0){
                controller.dispatchCommand(9431, 0);
            } // if

            break;
            
        case 9416:
        	// With the manual SSID layout, dispatch happens only if buildNetworkInfo returns true.
        	// Otherwise the typed password is stored on the selected list entry, and that entry
        	// becomes selectedNetwork, which 9426 sends.
        	if (controller.isSsidLayoutVisible()){
        		if (controller.buildNetworkInfo()){
                	controller.dispatchCommand(9426, 0);
            	} // if
        	}else{
	            controller.appMode.appState.wifiList.displayNetworks.get(controller.appMode.appState.wifiList.selectedIndex).password = controller.appMode.appState.wifiList.password;
	            controller.appMode.appState.wifiList.selectedNetwork = controller.appMode.appState.wifiList.displayNetworks.get(controller.appMode.appState.wifiList.selectedIndex);
	            
	        	controller.dispatchCommand(9426, 0);
        	} // if
            
            break;
        case 9417:
            controller.updatePasswordInputType();
            break;
        case 9418:
            int li = controller.appMode.appState.wifiList.selectedIndex;
            int lFavoriteApTotalNum = controller.appMode.appState.wifiList.savedCount;
            
            log("Option: " + li + "lFavoriteApTotalNum: " + lFavoriteApTotalNum + "lScanApTotalNum: " + controller.appMode.appState.wifiList.networkCount, 4);
            // Indexes up to savedCount are treated as saved entries; 9427 removes savedNetworks at
            // selectedIndex - 1. For example, with savedCount 3, index 4 is a scanned network and
            // goes through the checks below, while index 2 is a saved one and goes to 9433.
            if (li > controller.appMode.appState.wifiList.savedCount){
                // A new network is refused once 8 or more are saved, whatever its encryption.
                if (lFavoriteApTotalNum >= 8){
                	controller.appMode.appState.statusInfo.statusCode = 1123;
                    controller.showStateDialog();
                }else if (WifiNetworkList.isSecured(controller.appMode.appState.wifiList.displayNetworks.get(li).encryptionType)){
                    controller.setEnterPasswordVisible(true);
                } else{
                    controller.appMode.appState.wifiList.selectedNetwork = controller.appMode.appState.wifiList.displayNetworks.get(controller.appMode.appState.wifiList.selectedIndex);
                    controller.dispatchCommand(9426, 0);
                } // if
            }else{
            	controller.dispatchCommand(9433, 0);
            } // if
            break;
        case 9415:
            controller.setEnterPasswordVisible(false);
            break;
        case 9424:
            controller.appMode.sendUiMessage(new UiMessage(17666));
            break;
        case 9425: // Req
        	controller.appMode.appState.wifiList.operationState = 4;
            controller.appMode.sendUiMessage(new UiMessage(17441));
            break;
        case 9426: // Req
            // Does nothing unless idle. Otherwise it sets operationState 5 and sends the SSID,
            // password, encryption type and MAC address of selectedNetwork. The reply 17962 resets
            // the state to 0.
            if (controller.appMode.appState.wifiList.operationState == 0){
            	controller.appMode.appState.statusInfo.statusCode = 1120;
            	controller.showStateDialog();
                controller.appMode.appState.wifiList.operationState = 5;
                Attribute network = controller.appMode.appState.wifiList.selectedNetwork;
                UiMessage msg1 = new UiMessage(17667);
                msg1.put("SSID", network.ssid);
                msg1.put("Password", network.password);
                msg1.put("encryption_type", network.encryptionType);
                msg1.put("mac_address", network.macAddress);
                controller.appMode.sendUiMessage(msg1);
            }
            break;
        case 9427: // Req
            // Sends the details of the selected entry, then removes the matching saved network
            // locally at selectedIndex - 1 and redraws the list without waiting for a reply.
            if (controller.appMode.appState.wifiList.operationState == 0){
                Attribute network = controller.appMode.appState.wifiList.displayNetworks.get(controller.appMode.appState.wifiList.selectedIndex);
                UiMessage msg1 = new UiMessage(17668);
                msg1.put("SSID", network.ssid);
                msg1.put("Password", network.password);
                msg1.put("encryption_type", network.encryptionType);
                msg1.put("mac_address", network.macAddress);
                controller.appMode.sendUiMessage(msg1);
            	controller.appMode.appState.wifiList.savedNetworks.remove(controller.appMode.appState.wifiList.selectedIndex - 1);
            	controller.refreshWifiList();
            }
            break;
        case 12032:
        	android.os.Process.killProcess(android.os.Process.myPid());
        	break;

        case 12033:
            // Entry point of the chain. It resets modeSelection to 0, marks the saved list as not
            // loaded and shows status 1121. Then it turns Wi-Fi off first when getCurrentMode() is
            // 33, or turns station mode on directly.
            controller.appMode.appState.wifiList.modeSelection = 0;
            controller.appMode.appState.wifiList.operationState = 1;
            controller.appMode.appState.wifiList.listLoaded = false;
            controller.initViews();
            controller.appMode.enableTransitions(268435455L);
            controller.appMode.appState.statusInfo.statusCode = 1121;
            controller.showStateDialog();
            if (controller.appMode.getCurrentMode() == 33){
                log("wifi connection exist, start close wifi ap mode", 4);
                controller.dispatchCommand(9432, 0);
            }else{
                controller.dispatchCommand(9429, 0);
            } // if
            break;
            
        case 9431: // Req
            // Unlike the other requests, this one does not check for idle; it overwrites any
            // pending state with 6 and shows progress. Its completion, 17961, always leads to
            // 9430.
            controller.appMode.appState.wifiList.operationState = 6;
            controller.setProgressVisible(true);
            UiMessage msg1 = new UiMessage(17444);
            msg1.put("value", "wifi_station_off");
            controller.appMode.sendUiMessage(msg1);
            break;
            
        case 9430:
            // Continue with the screen that was requested before the mode switch
            switch (controller.appMode.appState.wifiList.modeSelection){
            case 2:
                controller.dispatchCommand(8448, 0);
                break;
            case 3:
                controller.dispatchCommand(8450, 0);
                break;
            case 1:
                controller.dispatchCommand(8460, 0);
                break;
            } // switch
            break;
            
        case 9429: // Req
            // Completion arrives as 17960, which either diverts to 9431 or asks for the saved list
            // through 9424.
            controller.appMode.appState.wifiList.operationState = 3;
            UiMessage turnOnWifi = new UiMessage(17444);
            turnOnWifi.put("value", "wifi_station_on");
            controller.appMode.sendUiMessage(turnOnWifi);
            break;
            
        case 9432: // Req
            // Both Wi-Fi-off requests share state 2. They are told apart only by which completion
            // event arrives (17959 or 17970 with "off"), and both events branch the same way.
            controller.appMode.appState.wifiList.operationState = 2;
            UiMessage wifiOff = new UiMessage(17444);
            wifiOff.put("value", "wifi_off");
            controller.appMode.sendUiMessage(wifiOff);
            controller.appMode.setWifiOffRequested(true);
            break;

        case 9434: // Req
            controller.appMode.appState.wifiList.operationState = 2;
            UiMessage directOff = new UiMessage(17448);
            directOff.put("value", "off");
            controller.appMode.sendUiMessage(directOff);
            controller.appMode.setWifiOffRequested(true);
            break;
        case 17666:
            // The saved list arrives as this reply. It is copied into a new list, and savedCount
            // is derived from it.
            controller.appMode.appState.wifiList.savedNetworks = new ArrayList<Attribute>((ArrayList<Attribute>)msg.getHolder("WifiApList").getValue());
            controller.appMode.appState.wifiList.savedCount = controller.appMode.appState.wifiList.savedNetworks.size();
            
            // listLoaded is set before the scan is requested, so the scan result in 17952 will
            // refresh the list view.
            controller.appMode.appState.wifiList.listLoaded = true;

            controller.dispatchCommand(9425, 0);
            break;
        case 17952:
            log("MSG_REMOTE_EVENT_SCAN_WIFI_AP_DONE", 4);
            // When an exit was requested, the scan result is ignored and the station is turned
            // off. Either way, the status code is then cleared to 0 and the dialog is updated.
            if (controller.appMode.appState.wifiList.modeSelection != 0){
            	controller.dispatchCommand(9431, 0);
            }else{
                controller.appMode.appState.wifiList.operationState = 0;
                // Returning operationState to 0 here is what lets later requests such as 9413,
                // 9426 and 9427 run again.
                controller.appMode.appState.wifiList.networkCount = msg.getInt("TotalApNumber");
                controller.appMode.appState.wifiList.availableNetworks = new ArrayList<Attribute>((ArrayList<Attribute>)msg.getHolder("WifiApList").getValue());

                // The view is refreshed only when the saved list has already arrived, since the
                // display list combines both.
                if (controller.appMode.appState.wifiList.listLoaded){
                	controller.refreshWifiList();
                } // if
            }

        	controller.appMode.appState.statusInfo.statusCode = 0;
        	controller.showStateDialog();
            break;
        case 17959:
            log("MSG_REMOTE_EVENT_WIFI_AP_MODE_DISABLE_DONE", 4);
            if (controller.appMode.appState.wifiList.modeSelection != 0){
                controller.dispatchCommand(9430, 0);
            }else{
                controller.dispatchCommand(9429, 0);
            }
            break;
        case 17960:
            log("MSG_REMOTE_EVENT_WIFI_STATION_MODE_ENABLE_DONE", 4);
            if (controller.appMode.appState.wifiList.modeSelection != 0){
            	controller.dispatchCommand(9431, 0);
            }else{
            	controller.dispatchCommand(9424, 0);
            }
            
            break;
        case 17961:
            log("MSG_REMOTE_EVENT_WIFI_STATION_MODE_DISABLE_DONE", 4);
            controller.dispatchCommand(9430, 0);
            break;
        case 17962:
            log("MSG_REMOTE_EVENT_REGISTER_FAVORITE_AP_DONE", 4);
            // The pending state is cleared before the result is checked, so a failed save still
            // leaves the handler idle. Result -12 maps to status 1125, any other nonzero result to
            // 1124, and 0 to success.
            controller.appMode.appState.wifiList.operationState = 0;

            if (msg.getInt("result") == -12){
            	controller.appMode.appState.statusInfo.statusCode = 1125;
                controller.showStateDialog();
            }else if (msg.getInt("result") != 0){
                controller.appMode.appState.statusInfo.statusCode = 1124;
                controller.showStateDialog();
                controller.setEnterPasswordVisible(false);
            }else{
                // On success, the network moves from the available list to the front of the saved
                // list, and the view is redrawn.
                controller.appMode.appState.wifiList.savedNetworks.add(0, controller.appMode.appState.wifiList.selectedNetwork);

                controller.appMode.appState.wifiList.availableNetworks.remove(controller.appMode.appState.wifiList.selectedNetwork);
                controller.refreshWifiList();
                
            	controller.appMode.appState.statusInfo.statusCode = 0;
            	controller.showStateDialog();
                controller.setEnterPasswordVisible(false);
            } // if
            
            break;
        case 17970:
            String state = msg.getString("State");
            
            // Only the "off" state continues the chain; other states are ignored.
            if (state.equals("off")){
                log("MSG_REMOTE_EVENT_ENABLE_WIFI_DIRECT_DONE (off)", 4);
                if (controller.appMode.appState.wifiList.modeSelection != 0){
                	controller.dispatchCommand(9430, 0);
                }else{
                	controller.dispatchCommand(9429, 0);
                }
            }// if
            
            break;
        case 18180:
            DialogHelper.dismissDialogs(controller);
            // The button code passed is 8452, the same code this handler uses to open the phone
            // gallery.
            DialogHelper.showAlertWithButton(controller, true, false,
                    controller.getResources().getString(R.string.warning),
                    controller.getResources().getString(R.string.disconnect_msg),
                    controller.getResources().getString(R.string.ok), 8452);
            break;
        case 32768:
            // Posts 8460, the code this handler uses to open the setup screen, with no delay.
            controller.appMode.sendUiMessageDelayed(8460, 0L);
            break;
        } // switch
    } // handleMessage
} // class AutoBackupMessageHandler
