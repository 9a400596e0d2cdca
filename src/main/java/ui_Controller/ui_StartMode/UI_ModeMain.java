package ui_Controller.ui_StartMode;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;
import GeneralFunction.ThreadUtil;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.connection.WifiDirectConnectController;
import GeneralFunction.fileControl.FileControl;
import GeneralFunction.share.AccountSession;
import GeneralFunction.state.MediaGroupUtil;

import app.ble.cgi.ResultRecord;
import app.mode.RemoteServer;
import app.mode.UiMessage;

import ui_Controller.state.ActionItem;
import ui_Controller.state.AppState;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The Application: builds the parts that run the app and passes every message on one main-Looper
 * Handler to MainHandler, ModeController, WifiDirectConnectController, DscMessageHandler, FileControl
 * and then the registered screen.
 */
public class UI_ModeMain extends Application {

/*******************************************************************************
 * State reached by the screens
 ******************************************************************************/
	private static UI_ModeMain appContext = null;

	public AppState appState = null;
	public RemoteServer remoteServer = null;
	public ModeController modeController = null;
	public MainHandler mainHandler = null;
	public DscMessageHandler dscMessageHandler = null;
	public WifiDirectConnectController connectController = null;
	public FileControl fileControl = null;
	// Set by the screens from their own getPreferences().
	public SharedPreferences preferences = null;
	public SharedPreferences.Editor preferencesEditor = null;

	private Handler uiHandler = null;
	private Handler aidHandler = null;
	// Screen mode (group + 0x10, sub-modes above it) and the screen that gets onMessage.
	private int currentMode = 0;
	private BaseDialogActivity currentActivity = null;
	// Input-lock mask: a set bit lets that input through; 0x0FFFFFFF = all.
	private long enabledMask = 0x0FFFFFFFL;
	// Gallery the nav bar's gallery button returns to: 768 camera, 1024 phone.
	private int lastGalleryMode = 1024;
	private boolean autoReconnect = true;
	private boolean wifiOffRequested = false;
	private boolean eventTimeout = false;
	private AccountSession accounts = null;

	private void log(String msg, int level) {
		Logger.log("UI_ModeMain", msg, level);
	}

	public static Context getAppContext() {
		return appContext;
	}

/*******************************************************************************
 * start
 ******************************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();
		// DatabaseHelper, built by AppState, reads getAppContext().
		appContext = this;
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleUiMessage(msg);
			}
		};
		// The aid (background) jobs, such as making a video or unpacking firmware, run on their own
		// thread and post their results back as UI messages.
		HandlerThread aidThread = new HandlerThread("AidServer");
		aidThread.start();
		aidHandler = new Handler(aidThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (currentActivity != null) {
					currentActivity.onDelayedMessage(msg);
				}
			}
		};
		ThreadUtil.init(uiHandler);
		appState = new AppState();
		// The file table's reader: the live view and FileControl use it before any gallery opens.
		appState.cameraState.mediaGroups = new MediaGroupUtil(this);
		appState.cameraState.mediaGroups.open();
		// FileControl numbers a downloaded file's phone group after the last group this list holds.
		appState.cameraState.storeState.database.loadView(appState.cameraState.mediaGroups.createView(1, appState.cameraState.pageIndex, false), 1);
		accounts = new AccountSession(this);

		// Replies come on the library threads: they are re-posted to the main Handler.
		remoteServer = new RemoteServer(this, new RemoteServer.ReplyListener() {
			@Override
			public void onMessage(UiMessage reply) {
				uiHandler.sendMessage(Message.obtain(reply.getMessage()));
			}
		});
		remoteServer.start();
		mainHandler = new MainHandler(this);
		modeController = new ModeController(this);
		dscMessageHandler = new DscMessageHandler(this);
		connectController = new WifiDirectConnectController(this);
		fileControl = new FileControl(this);
		fileControl.init(appState.cameraState);
	}

	/**
	 * Offers the message to each part in turn; the registered screen gets it only if none consumed
	 * it. Lifecycle messages (12034-12037) of a screen already left are dropped by their "mode".
	 */
	private void handleUiMessage(Message msg) {
		if (msg.what >= 12034 && msg.what <= 12037 && msg.getData().containsKey("mode")
				&& msg.getData().getInt("mode") != (currentMode & 0xFF00)) {
			return;
		}
		// Sign-in requests (10755 Google, 10752 Facebook): the sign-in stand-in never signs in, so
		// each is answered with its failure (10914, 10912).
		if (msg.what == 10755 || msg.what == 10752) {
			uiHandler.sendEmptyMessage(msg.what == 10755 ? 10914 : 10912);
		}
		// Every part sees every message (WifiDirectConnectController needs 17249 and 17957, which
		// ModeController consumes); consuming only keeps it from the screen.
		boolean consumed = mainHandler.handleMessage(msg);
		consumed |= modeController.handleMessage(msg);
		consumed |= connectController.handleMessage(msg);
		dscMessageHandler.handleMessage(msg);
		fileControl.handleRemoteMessage(msg);
		if (!consumed && currentActivity != null) {
			currentActivity.onMessage(msg);
		}
	}

/*******************************************************************************
 * messages
 ******************************************************************************/
	public void sendUiMessage(UiMessage msg) {
		sendUiMessage(msg, 0);
	}

	/**
	 * Camera requests (0x4000-0x45FF) go to RemoteServer, file requests (12288-12293) to FileControl,
	 * everything else to the main Handler.
	 */
	public void sendUiMessage(UiMessage msg, long delay) {
		int what = msg.getWhat();
		if ((what & 0xFF00) >= 0x4000 && (what & 0xFF00) <= 0x4500) {
			sendRemoteMessageDelayed(msg, delay);
		} else if (what >= 12288 && what <= 12293) {
			sendToFileServer(msg, delay);
		} else {
			uiHandler.sendMessageDelayed(Message.obtain(msg.getMessage()), delay);
		}
	}

	public void sendUiMessageDelayed(int what, long delay) {
		sendUiMessage(new UiMessage(what), delay);
	}

	public void sendRemoteMessage(UiMessage msg) {
		sendRemoteMessageDelayed(msg, 0);
	}

	public void sendRemoteMessageDelayed(UiMessage msg, long delay) {
		remoteServer.sendDelayed(msg, delay);
	}

	public void sendAidMessage(int what, long delay) {
		aidHandler.sendEmptyMessageDelayed(what, delay);
	}

/*******************************************************************************
 * file server
 ******************************************************************************/
	public void sendToFileServer(UiMessage msg) {
		sendToFileServer(msg, 0);
	}

	private void sendToFileServer(UiMessage msg, long delay) {
		fileControl.sendDelayed(msg, delay);
	}

	public void executeActions(ArrayList<ActionItem> actions) {
		fileControl.executeActions(actions);
	}

	// Deletes phone files (12290).
	public void submitActions(ArrayList<ActionItem> actions) {
		fileControl.deleteRemoteActions(actions);
	}

	public void onDatabaseReady(ResultRecord record) {
		fileControl.createRemoteDatabase(record);
	}

	public void abortPending() {
		fileControl.cancel();
	}

	public void requestThumbnail() {
		fileControl.requestQuickView();
	}

/*******************************************************************************
 * screens
 ******************************************************************************/
	/**
	 * Registers the screen that receives onMessage under its mode; (0, null) clears it.
	 */
	public void registerActivity(int mode, BaseDialogActivity activity) {
		log("registerActivity:" + mode, 3);
		// A new screen starts with all input enabled; a lock belongs to the screen that set it.
		if (activity != null && activity != currentActivity) {
			enabledMask = 0x0FFFFFFFL;
		}
		currentMode = mode;
		currentActivity = activity;
	}

	// Screen mode, set without changing the screen.
	public void setMode(int mode) {
		currentMode = mode;
	}

	public int getMode() {
		return currentMode;
	}

	public void changeMode(int group, BaseDialogActivity activity, Intent intent) {
		if (group == 768 || group == 1024) {
			lastGalleryMode = group;
		}
		modeController.changeMode(group, activity, intent);
	}

	/**
	 * The nav bar's gallery button (8449): back to the gallery last opened, the phone gallery at
	 * first.
	 */
	public void returnToPreviousMode(BaseDialogActivity activity) {
		Class<?> target = lastGalleryMode == 768 ? UI_CameraGalleryController.class : UI_PhoneGalleryController.class;
		changeMode(lastGalleryMode, activity, new Intent(activity, target));
	}

	public void attachConnectView(BaseDialogActivity activity, LinearLayout layout) {
		connectController.attachView(activity, layout);
	}

	public void attachModeChangeView(BaseDialogActivity activity, LinearLayout layout) {
		modeController.registerView(activity, layout);
	}

	// Detaches the connection view before a screen switch.
	public void finishSwitch() {
		connectController.clearConnection();
	}

/*******************************************************************************
 * input lock
 ******************************************************************************/
	public void enableTransitions(long mask) {
		enabledMask |= mask;
	}

	public void disableTransitions(long mask) {
		enabledMask &= ~mask;
	}

	public boolean isTransitionAllowed(long mask) {
		return (enabledMask & mask) != 0;
	}

/*******************************************************************************
 * connection
 ******************************************************************************/
	// Connection mode: 0 none, 14 BLE, 33 Wi-Fi.
	public int getCurrentMode() {
		return connectController.getConnectionModeStatus();
	}

	// Connects the camera as far as the app mode (group code) needs.
	public void startConnecting(int appMode) {
		connectController.connectDsc(appMode);
	}

	// Connects for appMode up to the given connection mode.
	public void enterMode(int appMode, int connectMode) {
		connectController.connectDscViaNearby(appMode, connectMode);
	}

	// Drops Wi-Fi and BLE.
	public void disconnect() {
		connectController.resetConnection(false);
	}

	// Stops the link (connecting false) but keeps the picked camera, so startConnecting links it again.
	public void setConnecting(boolean connecting) {
		if (!connecting) {
			connectController.stopConnection();
		}
	}

	public void setAutoReconnect(boolean enabled) {
		autoReconnect = enabled;
	}

	public void setWifiOffRequested(boolean requested) {
		wifiOffRequested = requested;
	}

	// The camera stopped answering (timer 2): the link is dropped.
	public void setEventTimeout(boolean timedOut) {
		eventTimeout = timedOut;
		if (timedOut) {
			disconnect();
		}
	}

/*******************************************************************************
 * accounts
 ******************************************************************************/
	public AccountSession getAccounts() {
		return accounts;
	}

	public AccountSession getActivityResultHandler() {
		return accounts;
	}
}
