/*
 * Android activity for the setup screen: it lays out the Wi-Fi, camera, connection and auto backup
 * buttons plus a navigation bar, and turns taps, the back key and lifecycle events into numeric UI
 * commands. Every command goes to the application object cast to UI_ModeMain, whose messages come
 * back through onMessage to a SetupMessageHandler that decides what each code does. onCreate
 * inflates the layout, registers with modeMain and schedules 12033, which makes the handler call
 * setupView to bind and refresh the views. The connection button's look follows static
 * DscMessageHandler state, and the Wi-Fi button's enabled state follows modeMain's current mode.
 */
package ui_Controller.ui_Setup;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;
import GeneralFunction.camera.DscMessageHandler;

import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mode.UiMessage;

import com.abilitycorp.Pocket360.R;

import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_SetupController extends BaseDialogActivity {
	// ------------------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------------------
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Starts at -1; onCreate sets it to 2, the only value for which isRunning returns true.
	 */
	private int uiState = -1;

	private SetupMessageHandler messageHandler = null;

	/**
	 * Left protected so SetupMessageHandler in the same package can read it directly for mode
	 * changes and connection state.
	 */
	protected UI_ModeMain modeMain = null;

	private LinearLayout navigationBarLayout;
	private NavigationBarWidget navigationBar;

	private ImageButton wifiButton = null;
	private ImageButton cameraButton = null;
	private ImageButton connectionButton = null;
	private ImageButton autoBackupButton = null;
	private TextView wifiLabel = null;
	private TextView cameraLabel = null;
	private TextView connectionLabel = null;
	private TextView autoBackupLabel = null;

	// widget listener
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		// onClick button
		@Override
		public void onClick(View v) {
			logMessage("button press: " + v.getId(), 4);
			// Each button sends a 93xx code without delay; SetupMessageHandler either acts on it
			// or maps it to an 84xx code that changes mode.
			switch (v.getId()) {
			case R.id.IB_ui_setup_WifiSetup:
				// switch to wifi setup
				dispatchCommand(9363, 0);
				break;
			case R.id.IB_ui_setup_CameraSetup:
				// switch to camera setup
				dispatchCommand(9365, 0);
				break;
			case R.id.IB_ui_setup_ConnectionSwitch:
				// send connection command
				dispatchCommand(9366, 0);
				break;
			case R.id.IB_ui_setup_AutoBackup:
				// switch to auto backup
				dispatchCommand(9364, 0);
				break;
			default:
				break;
			}
		}
	};

	// navigation listener
	private NavigationBarWidget.NavigationListener navigationListener = new NavigationBarWidget.NavigationListener() {
		@Override
		public void onModeSelected(int modeId) {
			logMessage("ButtonId:" + modeId, 4);
			// Navigation entries map to 8449 (return to previous mode), 8448 (live view) and 8460;
			// other ids are ignored.
			switch (modeId) {
			case 1:
				dispatchCommand(8449, 0);
				break;
			case 2:
				dispatchCommand(8448, 0);
				break;
			case 3:
				dispatchCommand(8460, 0);
				break;
			default:
				break;
			}
		}
	};

	private void logMessage(String message, int level) {
		Logger.log("UI_SetupController", message, level);
	}

	// command dispatch
	@Override
	public void dispatchCommand(int msg, long delay) {
		// With no modeMain the command is logged at level 0 and discarded, not queued.
		if (modeMain != null) {
			modeMain.sendUiMessage(new UiMessage(msg), delay);
		} else {
			logMessage("SendUiMsg error!! Msg=" + msg, 0);
		}
	}

	// action dispatch
	@Override
	public void dispatchAction(UiMessage msgEx, long delay) {
		// Same null guard as dispatchCommand, for messages that carry extra values such as the
		// lifecycle "mode" entry.
		if (modeMain != null) {
			modeMain.sendUiMessage(msgEx, delay);
		} else {
			logMessage("SendUiMsg error!! MsgEx=" + msgEx.getMessage().what, 0);
		}
	}

	// delayed dispatch
	@Override
	public void dispatchDelayedCommand(int msg, long delay) {
		if (modeMain != null) {
			// Uses modeMain's aid channel rather than the UI message channel that the other
			// dispatch methods use.
			modeMain.sendAidMessage(msg, delay);
		} else {
			logMessage("UI_SendAidMsg error!!", 0);
		}
	}

	// check running
	@Override
	public boolean isRunning() {
		return uiState == 2;
	}

	// key handling: exit
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// intercept with click protection
			boolean protectedClick = modeMain.isTransitionAllowed(1L);
			if (protectedClick) {
				dispatchCommand(32768, 0);
			}
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	// communication callback
	@Override
	public void onDelayedMessage(Message msg) {
		// Only logs the code in hex; for example 12033 is logged as "AidServer_Handler:0x2f01".
		logMessage("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);
		int messageCode = msg.what;
	}

	// on create
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logMessage("onCreate", 3);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Set before any dispatch so isRunning already reports true when queued messages arrive.
		uiState = 2;

		// load layout
		setContentView(R.layout.ui_setup_land);
		// load controller
		messageHandler = new SetupMessageHandler(this);
		// The application object must be a UI_ModeMain, or this cast throws ClassCastException.
		modeMain = (UI_ModeMain) getApplication();
		// This must come before the dispatchCommand below. While modeMain is null, every
		// dispatch is only logged and then dropped.
		modeMain.registerActivity(528, this);

		// The 100 ms delay queues the view setup as message 12033 after onCreate returns;
		// bindViews relies on setContentView having run first.
		dispatchCommand(12033, 100);
	}

	// on resume
	@Override
	protected void onResume() {
		super.onResume();

		// dispatch activity event
		UiMessage msgEx = new UiMessage(12034);
		// Each lifecycle step posts its own code (12034 to 12037) with "mode" set to 512 and no
		// delay.
		msgEx.put("mode", 512);
		dispatchAction(msgEx, 0);
	}

	// on pause
	@Override
	public void onPause() {
		super.onPause();

		// dispatch activity event
		UiMessage msgEx = new UiMessage(12035);
		msgEx.put("mode", 512);
		dispatchAction(msgEx, 0);
	}

	// on stop
	@Override
	public void onStop() {
		super.onStop();

		// dispatch activity event
		UiMessage msgEx = new UiMessage(12036);
		msgEx.put("mode", 512);
		dispatchAction(msgEx, 0);
	}

	// on destroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dispatch activity event
		UiMessage msgEx = new UiMessage(12037);
		msgEx.put("mode", 512);
		dispatchAction(msgEx, 0);
	}

	// message from ui controller
	@Override
	public void onMessage(Message msg) {
		// Messages are not filtered here; the handler checks the current mode itself.
		messageHandler.handleMessage(msg);
	}

	// init widgets and layouts
	private void bindViews() {
		// These lookups need the ui_setup_land layout set by setContentView, or findViewById
		// returns null and the listener calls throw.
		wifiButton = (ImageButton) findViewById(R.id.IB_ui_setup_WifiSetup);
		cameraButton = (ImageButton) findViewById(R.id.IB_ui_setup_CameraSetup);
		connectionButton = (ImageButton) findViewById(R.id.IB_ui_setup_ConnectionSwitch);
		wifiButton.setOnClickListener(buttonClickListener);
		cameraButton.setOnClickListener(buttonClickListener);
		connectionButton.setOnClickListener(buttonClickListener);
		setButtonImages(wifiButton, R.drawable.setup_wifi_normal, R.drawable.setup_wifi_press);
		setButtonImages(cameraButton, R.drawable.setup_camerasetup_normal, R.drawable.setup_camerasetup_press);
		// The connection button always starts with the "on" images; updateConnectionButton then
		// replaces them with the images for the current switch state.
		setButtonImages(connectionButton, R.drawable.setup_connectionon_normal, R.drawable.setup_connectionon_press);
		autoBackupButton = (ImageButton) findViewById(R.id.IB_ui_setup_AutoBackup);
		autoBackupButton.setOnClickListener(buttonClickListener);
		setButtonImages(autoBackupButton, R.drawable.setup_autobackup_normal, R.drawable.setup_autobackup_press);

		wifiLabel = (TextView) findViewById(R.id.TV_ui_setup_WifiSetup);
		cameraLabel = (TextView) findViewById(R.id.TV_ui_setup_CameraSetup);
		connectionLabel = (TextView) findViewById(R.id.TV_ui_setup_ConnectionSwitch);
		wifiLabel.setText(R.string.wifi_setup);
		cameraLabel.setText(R.string.camera_setup);
		connectionLabel.setText(R.string.connection_on);
		autoBackupLabel = (TextView) findViewById(R.id.TV_ui_setup_AutoBackup);
		autoBackupLabel.setText(R.string.autobackup);
	}
	
	/**
	 * The touch listener only swaps images and returns false, so the event still reaches the click
	 * listener and onClick fires on release. Calling this again on the same button replaces its
	 * earlier touch listener, which is how updateConnectionButton switches between on and off
	 * images.
	 */
	private void setButtonImages(final ImageButton button, final int normalImageId, final int pressedImageId) {
		//set initial button image to unpressed
		button.setImageResource(normalImageId);
		//init touch listener
		button.setOnTouchListener(new View.OnTouchListener() {               
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//on initial press
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//set pressed image state
					button.setImageResource(pressedImageId);
				}
				//on move outside button
				if(event.getAction() == MotionEvent.ACTION_MOVE && (event.getX()<0 || event.getX()>button.getWidth() || event.getY()<0 || event.getY()>button.getHeight())) {
					//set unpressed image state
					button.setImageResource(normalImageId);
				}
				//on full release
				if (event.getAction() == MotionEvent.ACTION_UP) {
					//set unpressed image state
					button.setImageResource(normalImageId);
				}
				//return value from method
				return false;
			}
		});
	}

	void createNavigationBar(int defaultModeId) {
		// init widget
		navigationBarLayout = (LinearLayout) findViewById(R.id.LL_ui_setup_NavigationBar);
		// defaultModeId selects the navigation entry highlighted at start; setupView passes 3.
		navigationBar = new NavigationBarWidget(this, navigationBarLayout, defaultModeId, false);
		navigationBar.setListener(navigationListener);
	}

	// update wifi button
	protected void updateWifiButtonState() {
		// Current mode 0 disables the Wi-Fi button and dims it and its label to 20% opacity; any
		// other mode restores full opacity and enables it.
		if (modeMain.getCurrentMode() == 0) {
			wifiButton.setEnabled(false);
			wifiButton.setAlpha(0.2f);
			wifiLabel.setAlpha(0.2f);
		} else {
			wifiButton.setEnabled(true);
			wifiButton.setAlpha(1f);
			wifiLabel.setAlpha(1f);
		}
	}

	// setup ui view
	protected void setupView() {
		// bindViews must come first because every later call uses the button and label fields it
		// fills.
		bindViews();
		updateConnectionButton();
		updateWifiButtonState();
		createNavigationBar(3);
		initModeLayouts(modeMain);
	}

	// update connect button
	protected void updateConnectionButton() {
		// The image and label follow isConnectionSwitchOn, which message 9366 toggles through
		// setConnectionSwitch.
		if (DscMessageHandler.isConnectionSwitchOn()) {
			//update image
			setButtonImages(connectionButton, R.drawable.setup_connectionon_normal, R.drawable.setup_connectionon_press);
			//update label
			connectionLabel.setText(R.string.connection_on);
			// getColor(int) on Resources is deprecated from API 23 but still returns the resource
			// color.
			connectionLabel.setTextColor(this.getResources().getColor(R.color.dodgerBlueForTitle));
		} else {
			//update image
			setButtonImages(connectionButton, R.drawable.setup_connectionoff_normal, R.drawable.setup_connectionoff_press);
			//update label
			connectionLabel.setText(R.string.connection_off);
			connectionLabel.setTextColor(this.getResources().getColor(R.color.white));
		}
	}

	private void initModeLayouts(final UI_ModeMain modeController) {
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.LL_ui_Connect_ViewContent);
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.LL_ui_ModeChange_ViewContent);
		// Hands the two content layouts to modeMain, which fills them with its connect and
		// mode-change views.
		modeController.attachConnectView(this, titleLayout);
		modeController.attachModeChangeView(this, infoLayout);
	}
}
