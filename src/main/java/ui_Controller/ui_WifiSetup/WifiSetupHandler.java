/*
 * Turns the numeric messages of the Wi-Fi setup screen into actions on its controller and on the
 * shared appState. handleUiMessage acts only while the application reports mode 2576, the id the
 * controller registered under. Navigation codes build an Intent and call changeMode with a target
 * mode number. Done checks the password flag set by the controller's text watcher, and either
 * flags format error 1092 or queues 9280 (store and send the new password) followed by 8460 (open
 * the setup screen). Cancel and Back mark the password valid and open the setup screen.
 */
package ui_Controller.ui_WifiSetup;

import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;
import GeneralFunction.camera.DscMessageHandler;

import android.content.Intent;
import android.os.Message;

import com.abilitycorp.Pocket360.R;

import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setup.UI_SetupController;

public class WifiSetupHandler {

    private UI_WifiSetupController controller = null;

    public WifiSetupHandler(UI_WifiSetupController controller) {
        this.controller = controller;
    }

    private void log(String event, int level) {
        Logger.log("UI_WifiSettingHandler", event, level);
    }

    /**
     * Main message handler for WiFi setup page.
     * @param msg The received UI message.
     */
    public void handleUiMessage(Message msg) {
        int what = msg.what;
        // Messages that arrive while the current mode is not 2576 are dropped.
        switch(controller.modeMain.getMode()) {
            case 2576:
                handleMessage(msg);
                break;
            default :
                break;
        }
    }

    /**
     * Basic message handler for WiFi setup page.
     *
     * @param msg The received UI message.
     */
    public void handleMessage(Message msg) {
        Intent intent = null;
        log("handleMessage: 0x"+Integer.toHexString(msg.what), 3);
        switch(msg.what) {
            case 8448:
                intent = new Intent(controller, UI_LiveViewController.class);
                controller.modeMain.changeMode(256, controller, intent);
                break;
            case 8449:
                controller.modeMain.returnToPreviousMode(controller);
                break;
            case 8450:
                intent = new Intent(controller, UI_CameraGalleryController.class);
                controller.modeMain.changeMode(768, controller, intent);
                break;
            case 8452:
                intent = new Intent(controller, UI_PhoneGalleryController.class);
                controller.modeMain.changeMode(1024, controller, intent);
                break;
            case 8460:
                intent = new Intent(controller, UI_SetupController.class);
                controller.modeMain.changeMode(512, controller, intent);
                break;
            case 9280:
                // The same newPassword is stored locally and then sent to the camera.
                DscMessageHandler.setApModePassword(controller.modeMain.appState.recordSettings.newPassword);
                DscMessageHandler.sendApModePassword(controller.modeMain.appState.recordSettings.newPassword);
                break;
            case 9360:
                // passwordValid comes from validatePassword in the controller's text watcher.
                if (controller.modeMain.appState.recordSettings.passwordValid == false) {
                    // The status code is set before showFormatError, which shows its dialog only
                    // for 1092.
                    controller.modeMain.appState.statusInfo.statusCode = 1092;
                    controller.showFormatError();
                } else {
                    // Queued in this order, so the password command goes out before the move to
                    // the setup screen.
                    controller.dispatchCommand(9280);
                    controller.dispatchCommand(8460);
                }
                break;
            case 9361:
                // Leaving without saving clears any invalid flag left by edits, so the shared
                // state reads valid afterwards.
                controller.modeMain.appState.recordSettings.passwordValid = true;
                controller.dispatchCommand(8460);
                break;
            case 9362:
                controller.updatePasswordVisibility();
                break;
            case 12032:
                // Ends the app's whole process.
                android.os.Process.killProcess(android.os.Process.myPid());
                controller.finish();
                break;
            case 12033:
                controller.initViews();
                break;
            case 12039:
                // Once cleared, showFormatError shows nothing until a code is set again.
                controller.modeMain.appState.statusInfo.statusCode = 0;
                break;
            case 18179:
                // Open dialogs are dismissed first so the disconnect alert is the only one on
                // screen; its button id is 8460, the same code that opens the setup screen.
                DialogHelper.dismissDialogs(controller);
                DialogHelper.showAlertWithButton(
                        controller,
                        true,
                        false,
                        controller.getResources().getString(R.string.error),
                        controller.getResources().getString(R.string.disconnect_msg),
                        controller.getResources().getString(R.string.ok),
                        8460);
                break;
            case 32768:
                // Sent by Back, and handled the same way as Cancel.
                controller.modeMain.appState.recordSettings.passwordValid = true;
                controller.dispatchCommand(8460);
                break;
            default:
                break;
        }
    }
}
