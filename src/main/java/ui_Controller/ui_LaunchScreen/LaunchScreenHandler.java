/*
 * Routes launch-screen messages. handleStateMessage passes a message to handleMessage only while
 * the controller's state reports mode 3088. handleMessage then acts on msg.what: it hides the
 * screen and schedules 10496 after 1000 ms, starts the next screen, switches to the phone gallery
 * in mode 1024, or ends the process.
 */
package ui_Controller.ui_LaunchScreen;

import android.content.Intent;
import android.os.Message;
import android.os.Process;

import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;

public class LaunchScreenHandler
{
	
/*******************************************************************************
 * Internal members
 ******************************************************************************/
// Internal variables
	private UI_LaunchScreenController controller = null;
	
	
/*******************************************************************************
 * constructor/deconstructor functions
 ******************************************************************************/
	public LaunchScreenHandler(UI_LaunchScreenController controller)
	{
		this.controller = controller;
	}
	
	
/*******************************************************************************
 * external utility functions
 ******************************************************************************/
	public void handleStateMessage(Message msg)
	{

		// Any other mode drops the message, so nothing here reacts unless the launch mode is the
		// current one.
		switch(controller.state.getMode())
		{
			case 3088:
				handleMessage(msg);
				break;
			
			default:
				break;
		}
	}
	
	
/*******************************************************************************
 * internal handler functions
 ******************************************************************************/
	public void handleMessage(Message msg)
	{
		
		switch(msg.what)
		{
			case 12033:
				// leave the launch screen, then continue after one second
				controller.hideLaunchScreen();
				controller.dispatchCommand(10496, 1000L);
				break;

			// Reached through the delayed dispatch from 12033, so the next screen starts about a
			// second after the launch screen is hidden.
			case 10496:
				controller.startNextScreen();
				break;
			
			case 8452:
				Intent toGallery = new Intent(controller, UI_PhoneGalleryController.class);
				controller.state.changeMode(1024, controller, toGallery);
				break;

			case 12032:
				Process.killProcess(Process.myPid());
				controller.finish();
				break;
			
			default:
				break;
		}
	}
	
	public void handleEmpty(Message msg)
	{
		// Do nothing
	}

}
