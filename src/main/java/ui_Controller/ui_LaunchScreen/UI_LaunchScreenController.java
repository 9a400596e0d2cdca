package ui_Controller.ui_LaunchScreen;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import app.mode.UiMessage;

import com.abilitycorp.Pocket360.R;

import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Launch screen activity, registered under mode 3088. LaunchScreenHandler hides the launch view once
 * the app is up (12033) and opens the next screen a second later.
 */
public class UI_LaunchScreenController extends BaseDialogActivity {
	// ------------------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------------------
	protected UI_ModeMain state = null;

	private LaunchScreenHandler messageHandler = null;

	private View launchView = null;

	private void logMessage(String message, int level) {
		Logger.log("UI_LaunchScreenController", message, level);
	}

	// command dispatch
	@Override
	public void dispatchCommand(int msg, long delay) {
		state.sendUiMessage(new UiMessage(msg), delay);
	}

	// action dispatch
	@Override
	public void dispatchAction(UiMessage msgEx, long delay) {
		state.sendUiMessage(msgEx, delay);
	}

	// delayed dispatch
	@Override
	public void dispatchDelayedCommand(int msg, long delay) {
		state.sendAidMessage(msg, delay);
	}

	// key handling: Back leaves the app (12032)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dispatchCommand(12032, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// on create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logMessage("onCreate", 3);

		setContentView(R.layout.ui_launchscreen_land);
		launchView = findViewById(R.id.LL_launch_screen);
		// the phone gallery needs no camera (8452)
		findViewById(R.id.TV_launch_phone_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchCommand(8452, 0);
			}
		});

		messageHandler = new LaunchScreenHandler(this);
		state = (UI_ModeMain) getApplication();
		state.registerActivity(3088, this);

		dispatchCommand(12033, 100);
	}

	// message from ui controller
	@Override
	public void onMessage(Message msg) {
		messageHandler.handleStateMessage(msg);
	}

	public void hideLaunchScreen() {
		launchView.setVisibility(View.GONE);
	}

	/**
	 * Opens live view (256); while no camera is linked ModeController sends it through the BLE device
	 * list first.
	 */
	public void startNextScreen() {
		Intent liveView = new Intent(this, UI_LiveViewController.class);
		state.changeMode(256, this, liveView);
	}
}
