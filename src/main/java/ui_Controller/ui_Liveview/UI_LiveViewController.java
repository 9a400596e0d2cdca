/*
 * Runs the camera's landscape live-view screen. It shows the spherical preview, lays the capture,
 * recording, time-lapse, broadcast, EV, warning and login-failure panels over it, and turns
 * touches into numbered UI messages sent through the UI_ModeMain application object. onCreate
 * binds modeMain and AppState, and each lifecycle callback posts its own id; incoming messages go
 * to LiveViewHandler, which can call back into the protected update methods. Touch listeners gate
 * each button on a transition bit from modeMain and swap its pressed icon, and mainClickListener
 * then posts the command. The OSD refresh reads camera settings from DscMessageHandler, stores
 * button modes and remain conditions in the shared preview state, and setOsdLayoutMode hides every
 * overlay before showing the group for one layout number.
 */
package ui_Controller.ui_Liveview;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DisplayUtil;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.buffer.PooledBuffer;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.fileControl.FileControl;
import GeneralFunction.state.SelectionState;
import GeneralFunction.stream.LiveStreamer;

import app.ble.cgi.Frame;
import app.mode.UiMessage;

import com.abilitycorp.Pocket360.R;

import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.paths.StoragePaths;
import ui_Controller.state.AppState;
import ui_Controller.ui_Gallery.ui_CameraGallery.CameraGalleryData;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_LiveViewController extends BaseDialogActivity implements TextureView.SurfaceTextureListener {
	private static final String DefaultLogTag = "UI_LiveViewController";

	/**
	 * Every log line of this class goes through here under the one tag; the level numbers callers
	 * pass (0, 1, 3, 4) reach Logger unchanged.
	 */
	private void logMessage(String message, int level) {
		Logger.log(DefaultLogTag, message, level);
	}

	/**
	 * Callbacks that PauseToggle fires after flipping its state. The listener bound to pauseToggle
	 * below swaps the broadcast icons and posts the pause and resume commands.
	 */
	interface PlaybackListener {
		void onPause();
		void onResume();
		void onReset();
	}

	/**
	 * Two-state pause switch for a broadcast. The first toggle pauses and calls onPause (posts
	 * 10774); the next resumes through onResume (posts 10775). reset() forces the unpaused state
	 * and calls only onReset, which posts nothing. The broadcast timer reads paused directly to
	 * stop counting.
	 */
	public class PauseToggle {
		/**
		 * Set once in the constructor and called on every toggle() and reset().
		 */
		private PlaybackListener listener;
		/**
		 * Becomes true only through toggle(); reset() and every second toggle clear it. Being a
		 * plain field, it is also read from outside the class.
		 */
		private boolean paused;

		/**
		 * A new toggle starts unpaused, matching the live badge that setOsdLayoutMode(6) shows, so
		 * the first press pauses.
		 */
		PauseToggle(PlaybackListener listenerParam) {
			this.listener = listenerParam;
			this.paused = false;
		}

		/**
		 * The flag flips before the callback runs, so a listener reading paused already sees the
		 * new state.
		 */
		void toggle() {
			this.paused = !this.paused;
			if (this.paused) {
				this.listener.onPause();
			} else {
				this.listener.onResume();
			}
		}

		/**
		 * Unlike toggle(), this fires even when already unpaused, so the pause button gets its
		 * normal icon back on every broadcast exit.
		 */
		void reset() {
			this.paused = false;
			this.listener.onReset();
		}
	}

	/**
	 * Which service the broadcast chooser picked. This class only assigns it: the chooser sets
	 * Youtube or Facebook, and both broadcast exit paths set None.
	 */
	enum BroadcastType {
		Youtube, Facebook, None
	}

	private NavigationBarWidget navigationBar = null;
	/**
	 * Display size in pixels, read once in onCreate. OSD font sizes and EV button widths are
	 * integer fractions of these, so a rotation after onCreate is not picked up.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Stays -1 until onCreate sets 2; isRunning() is true only for 2, and that selects the smaller
	 * divisor and so the larger text in every font-size choice.
	 */
	private int layoutMode = -1;
	/**
	 * Receives each Message given to onMessage; created in onCreate with this activity.
	 */
	private LiveViewHandler messageHandler = null;
	protected UI_ModeMain modeMain = null;
	/**
	 * Application-wide state. previewState holds the play state, menu state, button modes, remain
	 * conditions, recording timer and thumbnail data that this class and the message handlers both
	 * read and write.
	 */
	protected AppState sharedState = null;
	/**
	 * Gallery configuration from cameraState; updateThumbnail reads width, height and path of the
	 * selected file from its databaseSource.
	 */
	protected CameraGalleryData galleryManager = null;
	protected PowerManager.WakeLock wakeLock = null;
	private LinearLayout normalLayoutLeft = null;
	private LinearLayout normalLayout = null;
	private ImageButton evButton = null;
	private ImageButton evDescriptionButton = null;
	private ImageView captureModeIcon = null;
	private ImageView photoResolutionIcon = null;
	private TextView photoLeftText = null;
	private TextView captureRemainText = null;
	private TextView photoRightText = null;
	private ImageView videoResolutionIcon = null;
	private TextView videoLeftText = null;
	private TextView videoRemainText = null;
	private TextView videoRightText = null;
	private ImageView captureDrivingCarIcon = null;
	private ImageView batteryIcon = null;

	private ImageButton videoButton = null;
	private ImageButton captureButton = null;
	private ImageButton thumbnailButton = null;
	private ImageView thumbnailQuickFrame = null;
	private ImageButton mode360Button = null;
	private ImageButton merge360Button = null;

	private TextView progressText = null;

	public SphericalVideoPlayer playerView = null;

	private FrameLayout videoRecordingLayout = null;
	private ImageView videoRecordingPoint = null;
	private TextView videoRecordingSec = null;
	private ImageView recordingDrivingCarIcon = null;
	private ImageButton pivButton = null;
	private ImageButton recordingStopButton = null;
	private ImageButton pivThumbnailButton = null;
	private ImageView pivQuickFrame = null;
	private LinearLayout timeLapseLayout = null;
	private ImageView timeLapseIcon = null;
	private ImageView timelapseDrivingCarIcon = null;
	private ImageButton timeLapseStopButton = null;

	private LinearLayout youtubeLayout = null;
	private ImageView broadcastLiveIcon = null;
	private ImageButton broadcastPauseButton = null;
	private ImageButton broadcastExitButton = null;

	private LinearLayout warningLayout = null;
	private TextView warningText = null;
	private LinearLayout navigationBarLayout = null;

	private LinearLayout evSetMenuLayout = null;
	private ImageView evTitleIcon = null;
	private HorizontalScrollView evScrollView = null;
	private Button evButtonM20 = null;
	private Button evButtonM17 = null;
	private Button evButtonM13 = null;
	private Button evButtonM10 = null;
	private Button evButtonM07 = null;
	private Button evButtonM03 = null;
	private Button evButton0 = null;
	private Button evButtonP03 = null;
	private Button evButtonP07 = null;
	private Button evButtonP10 = null;
	private Button evButtonP13 = null;
	private Button evButtonP17 = null;
	private Button evButtonP20 = null;

	private LinearLayout googleLoginFailLayout = null;
	private ImageView loginFailIcon = null;
	private TextView loginFailText = null;
	private Button loginFailOkButton = null;

	private LinearLayout settingLayout = null;
	private ImageView settingIcon = null;
	private Button settingButton = null;
	private ImageView settingSecondIcon = null;
	private Button settingSecondButton = null;
	private ImageView captureModeIconSecond = null;
	private Button captureModeButton = null;

	private LinearLayout singleModeLayout = null;
	private ImageView singleModeIcon = null;
	private TextView singleModeText = null;
	private LinearLayout timelapseModeLayout = null;
	private ImageView timelapseModeIcon = null;
	private TextView timelapseModeText = null;

	private LinearLayout chooseBroadcastLayout = null;
	private ImageButton broadcastReturnButton = null;
	private ImageButton broadcastGoogleButton = null;
	private ImageButton broadcastFacebookButton = null;
	private LinearLayout videoIconLayout = null;
	private LinearLayout liveviewTopLayout = null;
	private TextView broadcastTimeText = null;
	/**
	 * Seconds shown on the broadcast clock. Layout 6 zeroes it, and broadcastTimer adds one per
	 * second unless pauseToggle is paused.
	 */
	private int broadcastElapsedSeconds = 0;
	/**
	 * Non-null only while a broadcast clock exists. setOsdLayoutMode(6) creates it only when null,
	 * so entering layout 6 again restarts the count but keeps the same timer; stopBroadcastTimer
	 * cancels it and sets it back to null.
	 */
	private Timer broadcastTimer = null;

	private LinearLayout progressLayout = null;
	private ImageView progressIcon = null;

	private LinearLayout connectViewContent = null;
	private LinearLayout modeChangeViewContent = null;

	private ImageView videoRecordingIcon = null;
	private LinearLayout mainLayout = null;

	BroadcastType broadcastType = BroadcastType.None;
	/**
	 * Built during field initialisation, but its callbacks use broadcastLiveIcon and
	 * broadcastPauseButton, which stay null until initYoutubeViews binds them, so the toggle must
	 * not fire before initViews has run.
	 */
	private PauseToggle pauseToggle = new PauseToggle(new PlaybackListener() {
		// Pausing shows the pause badge and turns the pause button into a play button, so the same
		// button later resumes; then 10774 is posted.
		@Override
		public void onPause() {
			logMessage("pause", 0);
			broadcastLiveIcon.setImageResource(R.drawable.broadcast_pause);
			broadcastPauseButton.setImageResource(R.drawable.gallery_singleview_play_video);
			dispatchCommand(10774, 0);
		}

		// Resuming restores the live badge and the pause icon, then posts 10775.
		@Override
		public void onResume() {
			logMessage("continue", 0);
			broadcastLiveIcon.setImageResource(R.drawable.liveview_broadcast_live);
			broadcastPauseButton.setImageResource(R.drawable.liveview_button_pause_normal);
			dispatchCommand(10775, 0);
		}

		// Only the button icon is restored here; the live badge is set again when layout 6 is next
		// applied.
		@Override
		public void onReset() {
			broadcastPauseButton.setImageResource(R.drawable.liveview_button_pause_normal);
		}
	});

	LiveStreamer.Listener streamListener = new LiveStreamer.Listener() {

	};

	/**
	 * Acquire and release act on the shared previewControl; this class leaves the pairing of the
	 * two calls to its callers.
	 */
	protected void startPreviewControl() {
		sharedState.previewState.previewControl.acquire();
	}

	protected void stopPreviewControl() {
		sharedState.previewState.previewControl.release();
	}

	/**
	 * Every UI command leaves through the application object. Before onCreate binds modeMain the
	 * command is only logged and dropped, not kept for later. mwDelayTime goes on unchanged as the
	 * send delay.
	 */
	@Override
	public void dispatchCommand(int mxMsgID, long mwDelayTime) {
		if (modeMain != null) {
			modeMain.sendUiMessage(new UiMessage(mxMsgID), mwDelayTime);
		} else {
			logMessage("SendUiMsg error!! Msg=" + mxMsgID, 0);
		}
	}

	/**
	 * Same route as dispatchCommand, for a message that already carries extras such as "mode" or
	 * frame data. The failure log reads msgEx.getMessage().what, so msgEx must be non-null on that
	 * path too.
	 */
	@Override
	public void dispatchAction(UiMessage msgEx, long mwDelayTime) {
		if (modeMain != null)
			modeMain.sendUiMessage(msgEx, mwDelayTime);
		else
			logMessage("SendUiMsg error!! MsgEx="
					+ msgEx.getMessage().what, 0);
	}

	/**
	 * Sends a plain id on modeMain's aid channel (sendAidMessage) instead of the UI channel; no
	 * extras can be attached.
	 */
	@Override
	public void dispatchDelayedCommand(int mxMsgID, long mwDelayTime) {
		if (modeMain != null)
			modeMain.sendAidMessage(mxMsgID, mwDelayTime);
		else
			logMessage("UI_SendAidMsg error!!", 0);
	}

	/**
	 * True only once onCreate has set layoutMode to 2. Every font-size choice in the init and
	 * update methods branches on this.
	 */
	@Override
	public boolean isRunning() {
		if (layoutMode == 2)
		{
			return true;
		}

		return false;
	}

	/**
	 * Back is always consumed. When transition bit 1 is allowed it disables all transitions with
	 * 268435455 and posts 32768; when it is not, the press is swallowed with no action. Other keys
	 * go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mvIsConsume = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				logMessage("KEYCODE_BACK", 3);
				if (modeMain.isTransitionAllowed(1L)) {
					modeMain.disableTransitions(268435455L);
					dispatchCommand(32768, 0);
				}
				mvIsConsume = true;
			}
			break;

			default:
				mvIsConsume = super.onKeyDown(keyCode, event);
				break;
		}
		return mvIsConsume;
	}

	/**
	 * The switch has no cases, so every aid message is only logged, with its id in hex.
	 */
	@Override
	public void onDelayedMessage(Message msg) {
		logMessage("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);

		switch (msg.what) {
			default:
				break;
		}
	}

	/**
	 * Order matters here: the content view must be set before any findViewById, and modeMain must
	 * be bound before dispatchCommand, or the 12033 post would only be logged. No view fields are
	 * bound here; that is left to initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logMessage("onCreate", 3);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		layoutMode = 2;
		setContentView(R.layout.ui_liveview_land);
		messageHandler = new LiveViewHandler(this);

		// The Application object is cast to UI_ModeMain, so the app must run with that application
		// class or this throws ClassCastException.
		modeMain = (UI_ModeMain) getApplication();
		sharedState = modeMain.appState;
		galleryManager = sharedState.cameraState.galleryConfig;
		// Registers this activity with modeMain under id 272, before the first command is posted.
		modeMain.registerActivity(272, this);
		// The preferences come from this activity's private store; both they and a fresh editor
		// are stored on modeMain for other code to use.
		modeMain.preferences = getPreferences(MODE_PRIVATE);
		modeMain.preferencesEditor = modeMain.preferences.edit();

		// Posted with a 200 ms delay rather than at once; it is the first command this screen
		// sends.
		dispatchCommand(12033, 200);
	}

	/**
	 * Resume, pause, stop and destroy each post their own id (12034, 12035, 12036, 12037), each
	 * message carrying "mode" 0x100.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UiMessage msgEx = new UiMessage(12034);
		msgEx.put("mode", 0x00000100);
		dispatchAction(msgEx, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		UiMessage msgEx = new UiMessage(12035);
		msgEx.put("mode", 0x00000100);
		dispatchAction(msgEx, 0);
	}

	@Override
	public void onStop() {
		super.onStop();
		UiMessage msgEx = new UiMessage(12036);
		msgEx.put("mode", 0x00000100);
		dispatchAction(msgEx, 0);
	}

	/**
	 * The broadcast clock is cancelled before the destroy message is posted, so its task stops
	 * posting text updates; the null check is needed because stopBroadcastTimer calls cancel() on
	 * the field without checking it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (broadcastTimer != null) {
			stopBroadcastTimer();
		}
		UiMessage msgEx = new UiMessage(12037);
		msgEx.put("mode", 0x00000100);
		dispatchAction(msgEx, 0);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		logMessage("onSurfaceTextureAvailable:" + width + " " + height, 3);
	}

	/**
	 * The streamer is released as soon as the preview surface goes away. Returning false tells
	 * TextureView not to release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		logMessage("onSurfaceTextureDestroyed", 3);
		releaseStreamer();
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		logMessage("onSurfaceTextureSizeChanged:" + width + " " + height, 3);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

	/**
	 * Hands every message addressed to this screen to LiveViewHandler unchanged.
	 */
	@Override
	public void onMessage(Message msg) {
		messageHandler.dispatch(msg);
	}

	/**
	 * Needs playerView, which findPlayerView sets during initViews.
	 */
	protected void setFrameRate(int framerate) {
		playerView.setFrameRate(framerate);
	}

	/**
	 * Passes one frame's buffer with its width and height to the player's frame queue.
	 */
	protected void applyStreamConfig(Frame mf) {
		playerView.enqueueFrame(mf.buffer, mf.width, mf.height);
	}

	/**
	 * True only when a player exists and reports state 2; init360LiveView separately treats state
	 * 1 as standby.
	 */
	protected boolean isPlayerReady() {
		return (playerView != null && playerView.getState() == 2);
	}

	/**
	 * The shared reference is cleared before the streamer is torn down, so code reading
	 * streamSession.streamer afterwards sees null. The listener is removed before release() so the
	 * streamer holds no callback into this activity while it shuts down.
	 */
	protected void releaseStreamer() {
		LiveStreamer streamer = sharedState.previewState.streamSession.streamer;
		sharedState.previewState.streamSession.streamer = null;
		streamer.setListener(null);
		streamer.release();
	}

	/**
	 * The type doubles as the message id. 10759 and 10758 each add a stream name stamped with the
	 * current Date plus a 720p format, the 10759 name starting with "360 "; any other type is sent
	 * with no extras.
	 */
	protected void createYoutubeEvent(int type) {
		logMessage("CreateYoutubeType", 3);

		UiMessage msgEx = new UiMessage(type);

		if (type == 10759) {
			logMessage(
					"MSG_UI_LIVE_STREAMING_YOUTUBE_CREATE_360_EVENT",
					3);
			msgEx.put(
					"liveStreamName",
					"360 Live Stream - "
							+ new Date().toString());
			msgEx.put("streamFormat", "720p");
		} else if (type == 10758) {
			logMessage(
					"MSG_UI_LIVE_STREAMING_YOUTUBE_CREATE_EVENT",
					3);
			msgEx.put(
					"liveStreamName",
					"Live Stream - "
							+ new Date().toString());
			msgEx.put("streamFormat", "720p");
		}

		modeMain.sendUiMessage(msgEx, 0);
	}

	/**
	 * Wraps the pooled buffer in a FrameHolder and posts it as 10766 with its timestamp. The long
	 * pts is cast to int, so a value past Integer.MAX_VALUE wraps: 2147483648 is sent as
	 * -2147483648.
	 */
	protected void streamVideoFrame(PooledBuffer buffer, long pts) {
		UiMessage msgEx = new UiMessage(10766);
		msgEx.put("streamVideoData", new UiMessage.FrameHolder(buffer));
		msgEx.put("streamVideoPts", (int)pts);
		modeMain.sendUiMessage(msgEx);
	}

	/**
	 * Audio counterpart of streamVideoFrame: message 10767, with the same int cast of pts.
	 */
	protected void streamAudioFrame(PooledBuffer buffer, long pts) {
		UiMessage msgEx = new UiMessage(10767);
		msgEx.put("streamAudioData", new UiMessage.FrameHolder(buffer));
		msgEx.put("streamAudioPts", (int)pts);
		modeMain.sendUiMessage(msgEx);
	}

	/**
	 * Binds and sets up every view group; it must run before any update or layout method, since
	 * all view fields are null until then. The click and touch listeners are fields initialised
	 * with the object, so they already exist when these methods attach them. initProgressText must
	 * have run before showProgress(false), which writes progressText.
	 */
	protected void initViews() {
		initModeViews(modeMain);
		init360LiveView();
		initProgressViews();
		initProgressText();
		initOsdViews();
		initRecordingViews();
		initTimelapseViews();
		initYoutubeViews();
		initNavigationBar();
		initWarningViews();
		initBroadcastViews();
		initEvMenu();
		initLoginFailViews();
	}

	/**
	 * The view with this id must be a SphericalVideoPlayer, or the cast throws ClassCastException.
	 */
	protected void findPlayerView() {
		this.playerView = (SphericalVideoPlayer) findViewById(R.id.TV_ui_liveview_h264LiveView);
		this.playerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts rendering and sets 30 fps and a 2:1 frame of 1440 by 720 before checking state. Only
	 * a player in state 1 is switched to mode 2, view type 3 and started; a player in any other
	 * state keeps its current state. The status listener is attached only after these calls.
	 */
	protected void init360LiveView() {
		logMessage("init360LiveView", 4);

		findPlayerView();
		this.playerView.startRenderThread();
		this.playerView.setFrameRate(30);
		this.playerView.setVideoSize(1440, 720);
		if (this.playerView.getState() == 1) {
			logMessage("SphericalVideoPlayer.STAND_BY", 3);
			this.playerView.setPlayerMode(2);
			this.playerView.setViewType(3);
			this.playerView.play();
		}
		this.playerView.setPlayerStatusListener(playerStatusListener);
	}

	/**
	 * Forwards each player status as message 8718 under the key sphericalVideoPlayerStatus. Being
	 * a field, the same instance is attached on each init360LiveView call.
	 */
	private SphericalVideoPlayer.StatusListener playerStatusListener = new SphericalVideoPlayer.StatusListener() {
		@Override
		public void onStatusChanged(int newStatus) {
			logMessage("returnVideoStatus", 3);

			UiMessage msgEx = new UiMessage(8718);
			msgEx.put("sphericalVideoPlayerStatus", newStatus);

			dispatchAction(msgEx, 0);
		}
	};

	/**
	 * Capture controls are bound first, then the status texts and their shared font size.
	 */
	private void initOsdViews() {
		initCaptureViews();
		initOsdTexts();
	}

	private void initOsdTexts() {
		batteryIcon = (ImageView) findViewById(R.id.IV_ui_liveview_Battery);
		captureDrivingCarIcon = (ImageView) findViewById(R.id.IV_ui_liveview_Capture_DrivingCar);

		captureModeIcon = (ImageView) findViewById(R.id.IV_ui_liveview_imgCaptureModeInformation);
		photoResolutionIcon = (ImageView) findViewById(R.id.IV_ui_liveview_imgCapturePhotoResolution);
		photoLeftText = (TextView) findViewById(R.id.TV_ui_liveview_imgCapturePhotoLeft);
		captureRemainText = (TextView) findViewById(R.id.TV_ui_liveview_CaptureRemainNumber);
		photoRightText = (TextView) findViewById(R.id.TV_ui_liveview_imgCapturePhotoRight);

		videoResolutionIcon = (ImageView) findViewById(R.id.IV_ui_liveview_VideoStateResolution);
		videoLeftText = (TextView) findViewById(R.id.TV_ui_liveview_VideoStateLeft);
		videoRemainText = (TextView) findViewById(R.id.TV_ui_liveview_VideoStateRemainSec);
		videoRightText = (TextView) findViewById(R.id.TV_ui_liveview_VideoStateRight);

		int fontSize;
		if (isRunning()) {
			// Example: a screenHeight of 1080 gives 1080 / 27 = 40, against 1080 / 40 = 27, and
			// that value goes to DisplayUtil.pxToSp. Integer division drops any remainder.
			fontSize = DisplayUtil.pxToSp(this, screenHeight / 27);
		} else {
			fontSize = DisplayUtil.pxToSp(this, screenHeight / 40);
		}
		// All six bracket and remain texts share this size; updatePhotoResolutionUi and
		// updateVideoResolutionUi later replace it with the /32 or /42 size.
		photoLeftText.setTextSize(fontSize);
		captureRemainText.setTextSize(fontSize);
		photoRightText.setTextSize(fontSize);
		videoLeftText.setTextSize(fontSize);
		videoRemainText.setTextSize(fontSize);
		videoRightText.setTextSize(fontSize);
	}

	/**
	 * Binds the main capture controls and sets their resting icons. Each button gets
	 * mainClickListener for the action and a touch listener that swaps the pressed icon and, for
	 * most buttons, changes transition bits. In capture mode 0x02 the video icons, top bar and
	 * both EV buttons are hidden.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initCaptureViews() {
		normalLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_Normal_Layout);
		// Starts hidden; setOsdLayoutMode shows it for layouts 1, 2, 4 and 32 to 39.
		normalLayout.setVisibility(View.INVISIBLE);
		mainLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_MainLayout);
		merge360Button = (ImageButton) findViewById(R.id.IB_ui_liveview_Merge360_Mode);
		evButton = (ImageButton) findViewById(R.id.IB_ui_liveview_EV);
		evDescriptionButton = (ImageButton) findViewById(R.id.IB_ui_liveview_EV_Description);
		mode360Button = (ImageButton) findViewById(R.id.IB_ui_liveview_360_Mode);

		videoIconLayout = (LinearLayout) findViewById(R.id.LL_videoIconLayout);
		liveviewTopLayout = (LinearLayout) findViewById(R.id.LL_LiveviewTopLayout);
		videoButton = (ImageButton) findViewById(R.id.IB_ui_liveview_Video);
		captureButton = (ImageButton) findViewById(R.id.IB_ui_liveview_Capture);
		thumbnailButton = (ImageButton) findViewById(R.id.IB_ui_liveview_ThumbnailButton);
		thumbnailQuickFrame = (ImageView) findViewById(R.id.IV_ui_liveview_imgQuickFrame);

		if (DscMessageHandler.getDscCaptureMode() == 0x02) {
			videoIconLayout.setVisibility(View.INVISIBLE);
			liveviewTopLayout.setVisibility(View.INVISIBLE);
			evButton.setVisibility(View.INVISIBLE);
			evDescriptionButton.setVisibility(View.INVISIBLE);
		} else {
			videoIconLayout.setVisibility(View.VISIBLE);
			liveviewTopLayout.setVisibility(View.VISIBLE);
			evButton.setVisibility(View.VISIBLE);
			evDescriptionButton.setVisibility(View.VISIBLE);
		}

		evButton.setImageResource(R.drawable.liveview_button_ev_normal);
		videoButton.setImageResource(R.drawable.liveview_button_video_normal);
		// captureIconResource picks the broadcast or shutter icon from the current capture mode,
		// so the button matches mode 0x02 from the start.
		captureButton.setImageResource(captureIconResource());
		// Transparent until updateThumbnail loads a quick-view image.
		thumbnailButton.setImageResource(android.R.color.transparent);
		thumbnailQuickFrame.setImageResource(android.R.color.transparent);
		mode360Button.setImageResource(R.drawable.liveview_button_360_panoramic_normal);

		// Clicks all go to mainClickListener, which switches on the view id. The touch listeners
		// below return false for ordinary events, so the view's own handling still turns a tap
		// into that click.
		merge360Button.setOnClickListener(mainClickListener);
		evButton.setOnClickListener(mainClickListener);
		videoButton.setOnClickListener(mainClickListener);
		captureButton.setOnClickListener(mainClickListener);
		thumbnailButton.setOnClickListener(mainClickListener);
		mode360Button.setOnClickListener(mainClickListener);

		// When bit 4096 is not allowed, consumed stays true and every event is swallowed, so the
		// icon never changes and no click reaches mainClickListener.
		merge360Button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(4096L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// This mask differs from the full 268435455 only by the 4096 bit this
						// listener checks.
						modeMain.disableTransitions(268431359L);
						// The pressed icon follows merge360Mode: 1 shows mergeon, 0 shows
						// mergeoff, and any other value keeps the current icon.
						if (sharedState.previewState.merge360Mode == 1) {
							merge360Button.setImageResource(R.drawable.liveview_button_mergeon_press);
						} else if (sharedState.previewState.merge360Mode == 0) {
							merge360Button.setImageResource(R.drawable.liveview_button_mergeoff_press);
						}
					}

					// A drag that leaves the button bounds, or a cancelled touch, re-enables all
					// transitions, restores the icon and consumes that event. Any other event,
					// including ACTION_DOWN and ACTION_UP, returns false, so the view's own touch
					// handling still runs and can produce the click.
					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > merge360Button
							.getWidth() || event
							.getY() < 0 || event.getY() > merge360Button
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);
						// On leaving or cancelling, the icon shows the other state: mode 1 gets
						// mergeoff and mode 0 gets mergeon. The ACTION_UP branch below uses the
						// same pairing.
						if (sharedState.previewState.merge360Mode == 1) {
							merge360Button.setImageResource(R.drawable.liveview_button_mergeoff_normal);
						} else if (sharedState.previewState.merge360Mode == 0) {
							merge360Button.setImageResource(R.drawable.liveview_button_mergeon_normal);
						}

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (sharedState.previewState.merge360Mode == 1) {
								merge360Button.setImageResource(R.drawable.liveview_button_mergeoff_normal);
							} else if (sharedState.previewState.merge360Mode == 0) {
								merge360Button.setImageResource(R.drawable.liveview_button_mergeon_normal);
							}
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});

		// EV button gate is bit 67108864; the press mask 201326591 is 268435455 less that bit.
		// mainClickListener checks the same bit again before posting 8771.
		evButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(67108864L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(201326591L);
						evButton.setImageResource(R.drawable.liveview_button_ev_press);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > evButton
							.getWidth()
							|| event.getY() < 0 || event.getY() > evButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);
						evButton.setImageResource(R.drawable.liveview_button_ev_normal);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							evButton.setImageResource(R.drawable.liveview_button_ev_normal);
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});

		// Unlike the other buttons, this listener never calls disableTransitions or
		// enableTransitions; it only swaps icons behind the 16384 gate.
		mode360Button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(16384L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Press icons follow mode360 0, 1 and 2 as panoramic, motion and touch;
						// other values keep the current icon.
						if (sharedState.previewState.mode360 == 0) {
							mode360Button.setImageResource(R.drawable.liveview_button_360_panoramic_press);
						} else if (sharedState.previewState.mode360 == 1) {
							mode360Button.setImageResource(R.drawable.liveview_button_360_motion_press);
						} else if (sharedState.previewState.mode360 == 2) {
							mode360Button.setImageResource(R.drawable.liveview_button_360_touch_press);
						}
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > mode360Button
							.getWidth() || event
							.getY() < 0 || event.getY() > mode360Button
							.getHeight())) {
						v.setPressed(false);
						// Release and cancel show the icon one step on: 0 gets motion, 1 gets
						// touch, 2 gets panoramic.
						if (sharedState.previewState.mode360 == 0) {
							mode360Button.setImageResource(R.drawable.liveview_button_360_motion_normal);
						} else if (sharedState.previewState.mode360 == 1) {
							mode360Button.setImageResource(R.drawable.liveview_button_360_touch_normal);
						} else if (sharedState.previewState.mode360 == 2) {
							mode360Button.setImageResource(R.drawable.liveview_button_360_panoramic_normal);
						}

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (sharedState.previewState.mode360 == 0) {
								mode360Button.setImageResource(R.drawable.liveview_button_360_motion_normal);
							} else if (sharedState.previewState.mode360 == 1) {
								mode360Button.setImageResource(R.drawable.liveview_button_360_touch_normal);
							} else if (sharedState.previewState.mode360 == 2) {
								mode360Button.setImageResource(R.drawable.liveview_button_360_panoramic_normal);
							}
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});

		// Video gate is bit 8388608; the press mask 260046847 is 268435455 less that bit.
		// updateCaptureButtons removes the same bit when the video button is disabled.
		videoButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(8388608L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(260046847L);
						videoButton.setImageResource(R.drawable.liveview_button_video_press);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > videoButton
							.getWidth() || event
							.getY() < 0 || event.getY() > videoButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);
						videoButton.setImageResource(R.drawable.liveview_button_video_normal);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							videoButton.setImageResource(R.drawable.liveview_button_video_normal);
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});

		// Capture changes no transition bits on touch; only its icon changes, chosen through the
		// icon helpers so that mode 0x02 shows the broadcast button in every state.
		captureButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(4194304L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						captureButton.setImageResource(capturePressIconResource());
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > captureButton
							.getWidth() || event
							.getY() < 0 || event.getY() > captureButton
							.getHeight())) {
						v.setPressed(false);
						captureButton.setImageResource(captureIconResource());

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							captureButton.setImageResource(captureIconResource());
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});

		// No icon swap here, since the thumbnail image is a bitmap set by updateThumbnail. This
		// listener only handles bits: gate 2097152, press mask 266338303, which is 268435455 less
		// that bit.
		thumbnailButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(2097152L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(266338303L);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > thumbnailButton
							.getWidth() || event
							.getY() < 0 || event.getY() > thumbnailButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});
	}

	/**
	 * Capture mode 0x02 swaps the shutter for the broadcast button in the normal, pressed and
	 * disabled states; these three helpers must stay in step so that press and release show
	 * matching icons.
	 */
	private int captureIconResource() {
		return DscMessageHandler.getDscCaptureMode() == 0x02 ?
				R.drawable.liveview_button_youtubelive_normal : R.drawable.liveview_button_shutter_normal;
	}

	private int capturePressIconResource() {
		return DscMessageHandler.getDscCaptureMode() == 0x02 ?
				R.drawable.liveview_button_youtubelive_press : R.drawable.liveview_button_shutter_press;
	}

	private int captureDisableIconResource() {
		return DscMessageHandler.getDscCaptureMode() == 0x02 ?
				R.drawable.liveview_button_youtubelive_disable : R.drawable.liveview_button_shutter_disable;
	}


	/**
	 * The recording overlay and its PIV button start hidden; setOsdLayoutMode(5) shows the overlay
	 * and updateCaptureButtons shows PIV when buttonModes[7] is 0.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initRecordingViews() {
		videoRecordingIcon = (ImageView) findViewById(R.id.IV_ui_liveview_VideoRecording);

		videoRecordingLayout = (FrameLayout) findViewById(R.id.FL_ui_liveview_VideoRecordingLayout);
		videoRecordingPoint = (ImageView) findViewById(R.id.IV_ui_liveview_VideoRecordingPoint);
		videoRecordingSec = (TextView) findViewById(R.id.TV_ui_liveview_VideoRecordingSec);
		recordingDrivingCarIcon = (ImageView) findViewById(R.id.IV_ui_liveview_Recording_DrivingCar);
		pivButton = (ImageButton) findViewById(R.id.IB_ui_liveview_VideoRecordingPIV);
		recordingStopButton = (ImageButton) findViewById(R.id.IB_ui_liveview_VideoRecordingStop);
		pivThumbnailButton = (ImageButton) findViewById(R.id.IB_ui_liveview_PivThumbnailButton);
		pivQuickFrame = (ImageView) findViewById(R.id.IV_ui_liveview_PivimgQuickFrame);

		videoRecordingLayout.setVisibility(View.INVISIBLE);
		pivButton.setVisibility(View.INVISIBLE);

		videoRecordingPoint.setImageResource(R.drawable.liveview_icon_video_recording);
		recordingDrivingCarIcon.setImageResource(R.drawable.liveview_car);
		pivButton.setImageResource(R.drawable.liveview_button_piv_normal);
		recordingStopButton.setImageResource(R.drawable.liveview_button_stop_normal);
		pivThumbnailButton.setImageResource(android.R.color.transparent);
		pivQuickFrame.setImageResource(android.R.color.transparent);

		pivButton.setOnClickListener(mainClickListener);
		recordingStopButton.setOnClickListener(mainClickListener);

		// The recording time is smaller than the OSD texts: with screenHeight 1080 and isRunning
		// true, 1080 / 32 = 33 px (33.75 truncated) before pxToSp.
		int fontSize = isRunning() ?
				DisplayUtil.pxToSp(this, screenHeight / 32) :
				DisplayUtil.pxToSp(this, screenHeight / 42);

		videoRecordingSec.setTextSize(fontSize);

		// PIV gate is bit 1048576, the bit enableVideoCapture sets; the press mask 267386879 is
		// 268435455 less that bit.
		pivButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(1048576L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(267386879L);
						pivButton.setImageResource(R.drawable.liveview_button_piv_press);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > pivButton
							.getWidth() || event
							.getY() < 0 || event.getY() > pivButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);
						pivButton.setImageResource(R.drawable.liveview_button_piv_normal);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							pivButton.setImageResource(R.drawable.liveview_button_piv_normal);
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});

		// Stop-recording gate is bit 524288; the press mask 267911167 is 268435455 less that bit.
		recordingStopButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(524288L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(267911167L);
						recordingStopButton.setImageResource(R.drawable.liveview_button_stop_press);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > recordingStopButton
							.getWidth() || event
							.getY() < 0 || event.getY() > recordingStopButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);
						recordingStopButton.setImageResource(R.drawable.liveview_button_stop_normal);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							recordingStopButton.setImageResource(R.drawable.liveview_button_stop_normal);
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});
	}

	/**
	 * The time-lapse overlay starts hidden with its stop button; setOsdLayoutMode(3) shows it and
	 * updateIntervalIcon later replaces the icon with the interval picture.
	 */
	private void initTimelapseViews() {
		timeLapseLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_TimeLapseLayout);
		timeLapseIcon = (ImageView) findViewById(R.id.IV_ui_liveview_TimeLapseIcon);
		timelapseDrivingCarIcon = (ImageView) findViewById(R.id.IV_ui_liveview_Timelapse_DrivingCar);
		timeLapseStopButton = (ImageButton) findViewById(R.id.IB_ui_liveview_TimeLapseStop);

		timeLapseLayout.setVisibility(View.INVISIBLE);
		timeLapseIcon.setImageResource(R.drawable.liveview_menu_capturemode_timelapse_white);
		timelapseDrivingCarIcon.setImageResource(R.drawable.liveview_car);
		timeLapseStopButton.setImageResource(R.drawable.liveview_button_stop_normal);

		timeLapseStopButton.setOnClickListener(mainClickListener);
		// Time-lapse stop gate is bit 262144; the press mask 268173311 is 268435455 less that bit.
		timeLapseStopButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(262144L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(268173311L);
						timeLapseStopButton.setImageResource(R.drawable.liveview_button_stop_press);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > timeLapseStopButton
							.getWidth() || event
							.getY() < 0 || event.getY() > timeLapseStopButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);
						timeLapseStopButton.setImageResource(R.drawable.liveview_button_stop_normal);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							timeLapseStopButton.setImageResource(R.drawable.liveview_button_stop_normal);
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});
	}

	/**
	 * The pause button has a click listener but no touch listener, so pressing it changes no
	 * transition bits. The exit button is gated by 131072, the same bit the gallery navigation
	 * entry checks, with press mask 268304383.
	 */
	private void initYoutubeViews() {
		youtubeLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_YoutubeLayout);
		broadcastLiveIcon = (ImageView) findViewById(R.id.IV_ui_liveview_BroadcastLiveIcon);
		broadcastExitButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastExit);
		broadcastPauseButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastPause);

		youtubeLayout.setVisibility(View.INVISIBLE);
		// Bound here but written only by setOsdLayoutMode(6) and the broadcast timer task.
		broadcastTimeText = (TextView) findViewById(R.id.TV_BroadcastTime);
		broadcastLiveIcon.setImageResource(R.drawable.liveview_broadcast_live);

		broadcastPauseButton.setOnClickListener(mainClickListener);
		broadcastExitButton.setOnClickListener(mainClickListener);
		broadcastExitButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (modeMain.isTransitionAllowed(131072L)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						modeMain.disableTransitions(268304383L);
					}

					if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0
							|| event.getX() > broadcastExitButton
							.getWidth() || event
							.getY() < 0 || event.getY() > broadcastExitButton
							.getHeight())) {
						v.setPressed(false);
						modeMain.enableTransitions(268435455L);

					} else {
						if (event.getAction() == MotionEvent.ACTION_UP) {
						}
						consumed = false;
					}
				}
				return consumed;
			}
		});
	}

	/**
	 * The initial size uses /27 or /40, but updateWarningMessage resets it to /20 or /35 each time
	 * it shows a message.
	 */
	private void initWarningViews() {
		warningLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_WarningMSGLayout);
		warningText = (TextView) findViewById(R.id.TV_ui_liveview_WarningMSG);

		warningLayout.setVisibility(View.INVISIBLE);

		int fontSize = isRunning() ?
				DisplayUtil.pxToSp(this, screenHeight / 27) :
				DisplayUtil.pxToSp(this, screenHeight / 40);
		warningText.setTextSize(fontSize);
	}

	/**
	 * NavigationBarWidget is built on the same layout; its presses reach navigationButtonListener
	 * as button ids 1 to 3.
	 */
	private void initNavigationBar() {
		navigationBarLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_NavigationBar);
		navigationBarLayout.setVisibility(View.VISIBLE);
		navigationBar = new NavigationBarWidget(this,
				(ViewGroup) findViewById(R.id.LL_ui_liveview_NavigationBar), 2, false);
		navigationBar.setListener(navigationButtonListener);
	}

	/**
	 * The EV menu has thirteen buttons, each text set from a string resource, each click going to
	 * evClickListener. They live inside evScrollView and start hidden with the whole menu;
	 * setOsdLayoutMode(7) shows it.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initEvMenu() {
		evSetMenuLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_EVSetMenuLayout);
		evTitleIcon = (ImageView) findViewById(R.id.IV_ui_liveview_EV_title);

		evSetMenuLayout.setVisibility(View.INVISIBLE);
		evTitleIcon.setImageResource(R.drawable.liveview_string_ev);

		evScrollView = (HorizontalScrollView) findViewById(R.id.HSV_ui_liveview_EVSetMenu);
		evScrollView
				.setBackgroundResource(R.drawable.liveview_menu_ev);
		evButtonM20 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonm20);
		evButtonM17 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonm17);
		evButtonM13 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonm13);
		evButtonM10 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonm10);
		evButtonM07 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonm07);
		evButtonM03 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonm03);
		evButton0 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButton0ev);
		evButtonP03 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonp03);
		evButtonP07 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonp07);
		evButtonP10 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonp10);
		evButtonP13 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonp13);
		evButtonP17 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonp17);
		evButtonP20 = (Button) findViewById(R.id.B_ui_liveview_EV_ImageButtonp20);

		// Each button is an eighth of the screen wide, so the thirteen together are wider than the
		// screen and the row scrolls: 1920 px gives 240 px each, 3120 px in all.
		evButtonM20.setWidth(screenWidth / 8);
		evButtonM17.setWidth(screenWidth / 8);
		evButtonM13.setWidth(screenWidth / 8);
		evButtonM10.setWidth(screenWidth / 8);
		evButtonM07.setWidth(screenWidth / 8);
		evButtonM03.setWidth(screenWidth / 8);
		evButton0.setWidth(screenWidth / 8);
		evButtonP03.setWidth(screenWidth / 8);
		evButtonP07.setWidth(screenWidth / 8);
		evButtonP10.setWidth(screenWidth / 8);
		evButtonP13.setWidth(screenWidth / 8);
		evButtonP17.setWidth(screenWidth / 8);
		evButtonP20.setWidth(screenWidth / 8);

		// EV labels use the largest divisors of this class: with 1080 px, 1080 / 20 = 54 px when
		// running against 1080 / 50 = 21 px.
		int fontSize = isRunning() ?
				DisplayUtil.pxToSp(this, screenHeight / 20) :
				DisplayUtil.pxToSp(this, screenHeight / 50);

		evButtonM20.setTextSize(fontSize);
		evButtonM17.setTextSize(fontSize);
		evButtonM13.setTextSize(fontSize);
		evButtonM10.setTextSize(fontSize);
		evButtonM07.setTextSize(fontSize);
		evButtonM03.setTextSize(fontSize);
		evButton0.setTextSize(fontSize);
		evButtonP03.setTextSize(fontSize);
		evButtonP07.setTextSize(fontSize);
		evButtonP10.setTextSize(fontSize);
		evButtonP13.setTextSize(fontSize);
		evButtonP17.setTextSize(fontSize);
		evButtonP20.setTextSize(fontSize);

		evButtonM20.setText(getResources().getString(R.string.m_20));
		evButtonM17.setText(getResources().getString(R.string.m_17));
		evButtonM13.setText(getResources().getString(R.string.m_13));
		evButtonM10.setText(getResources().getString(R.string.m_10));
		evButtonM07.setText(getResources().getString(R.string.m_07));
		evButtonM03.setText(getResources().getString(R.string.m_03));
		evButton0.setText(getResources().getString(R.string.zero));
		evButtonP03.setText(getResources().getString(R.string.p_03));
		evButtonP07.setText(getResources().getString(R.string.p_07));
		evButtonP10.setText(getResources().getString(R.string.p_10));
		evButtonP13.setText(getResources().getString(R.string.p_13));
		evButtonP17.setText(getResources().getString(R.string.p_17));
		evButtonP20.setText(getResources().getString(R.string.p_20));

		evButtonM20.setOnClickListener(evClickListener);
		evButtonM17.setOnClickListener(evClickListener);
		evButtonM13.setOnClickListener(evClickListener);
		evButtonM10.setOnClickListener(evClickListener);
		evButtonM07.setOnClickListener(evClickListener);
		evButtonM03.setOnClickListener(evClickListener);
		evButton0.setOnClickListener(evClickListener);
		evButtonP03.setOnClickListener(evClickListener);
		evButtonP07.setOnClickListener(evClickListener);
		evButtonP10.setOnClickListener(evClickListener);
		evButtonP13.setOnClickListener(evClickListener);
		evButtonP17.setOnClickListener(evClickListener);
		evButtonP20.setOnClickListener(evClickListener);

		// Any tap on the menu outside a button ends on ACTION_UP by re-enabling all transitions
		// and posting 8830. Returning true for every event keeps those touches from reaching views
		// underneath.
		evSetMenuLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					modeMain.enableTransitions(268435455L);
					dispatchCommand(8830, 0);
				}
				return true;
			}
		});
	}

	/**
	 * The login-failure panel starts hidden; showLoginFail reveals it, its OK button goes through
	 * mainClickListener, and any setOsdLayoutMode call hides it again.
	 */
	private void initLoginFailViews() {
		googleLoginFailLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_Google_Login_Fail);
		loginFailIcon = (ImageView) findViewById(R.id.IV_ui_system_ep_white_icon);
		loginFailIcon.setImageResource(R.drawable.system_ep_white);
		loginFailText = (TextView) findViewById(R.id.TV_ui_google_login_fail_string);
		loginFailOkButton = (Button) findViewById(R.id.B_ui_google_login_fail_ok);

		googleLoginFailLayout.setVisibility(View.INVISIBLE);
		loginFailText.setText(getResources().getString(R.string.failed_to_sign_in));
		// Text height is a 25th of the screen height, for example 1080 / 25 = 43 px (43.2
		// truncated), before pxToSp.
		loginFailText.setTextSize(DisplayUtil.pxToSp(this, screenHeight / 25));

		loginFailOkButton.setOnClickListener(mainClickListener);
		loginFailOkButton.setBackgroundResource(R.drawable.setting_wifi_button);
		loginFailOkButton.setText(getResources().getString(R.string.ok));
	}

	/**
	 * Shows only the panel; the rest of the OSD is left as it is.
	 */
	void showLoginFail() {
		googleLoginFailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The camera's folder numbers are used up (DCF full): from the next OSD refresh on, photo and
	 * video stay disabled under the memory_dcf_full warning (condition 3).
	 */
	void onStorageFull() {
		// Only the two conditions change here; no command is posted and the buttons are not
		// redrawn until the next OSD refresh.
		sharedState.previewState.remainPhotoCondition = 3;
		sharedState.previewState.remainVideoCondition = 3;
	}

	/**
	 * A broadcast ends: the exit button's steps (timer, type, pause button), for every way out.
	 */
	void onLiveStopRequested() {
		// The clock may already be gone, for example after the exit button stopped it, and
		// stopBroadcastTimer would fail on null, so it is checked first.
		if (broadcastTimer != null) {
			stopBroadcastTimer();
		}
		broadcastType = BroadcastType.None;
		// reset() restores the pause button icon and clears paused, so the next broadcast clock
		// counts from the start.
		pauseToggle.reset();
	}

	/**
	 * Clears only the selected state of the thirteen EV buttons; label colour is handled by
	 * setEvTextColorsWhite and highlightSelectedEv.
	 */
	protected void clearEvSelection() {
		evButtonM20.setSelected(false);
		evButtonM17.setSelected(false);
		evButtonM13.setSelected(false);
		evButtonM10.setSelected(false);
		evButtonM07.setSelected(false);
		evButtonM03.setSelected(false);
		evButton0.setSelected(false);
		evButtonP03.setSelected(false);
		evButtonP07.setSelected(false);
		evButtonP10.setSelected(false);
		evButtonP13.setSelected(false);
		evButtonP17.setSelected(false);
		evButtonP20.setSelected(false);
	}

	/**
	 * Paints every label white so that highlightSelectedEv, which colours a single button, leaves
	 * at most one aqua label.
	 */
	protected void setEvTextColorsWhite() {
		evButtonM20.setTextColor(getResources().getColor(R.color.white));
		evButtonM17.setTextColor(getResources().getColor(R.color.white));
		evButtonM13.setTextColor(getResources().getColor(R.color.white));
		evButtonM10.setTextColor(getResources().getColor(R.color.white));
		evButtonM07.setTextColor(getResources().getColor(R.color.white));
		evButtonM03.setTextColor(getResources().getColor(R.color.white));
		evButton0.setTextColor(getResources().getColor(R.color.white));
		evButtonP03.setTextColor(getResources().getColor(R.color.white));
		evButtonP07.setTextColor(getResources().getColor(R.color.white));
		evButtonP10.setTextColor(getResources().getColor(R.color.white));
		evButtonP13.setTextColor(getResources().getColor(R.color.white));
		evButtonP17.setTextColor(getResources().getColor(R.color.white));
		evButtonP20.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * DSC EV bias values 0 to 12 map in order to evButtonM20 through evButtonP20, the same mapping as
	 * in evClickListener and updateEvIcon(). A value outside that range highlights nothing.
	 */
	protected void highlightSelectedEv() {
		// The bias is read again for each comparison; the log line prints it once first.
		logMessage("objModeMain.gsUI.sSetup.lEvbType "
				+ DscMessageHandler.getDscEvBias(), 3);

		if (DscMessageHandler.getDscEvBias() == 0) {
			evButtonM20.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 1) {
			evButtonM17.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 2) {
			evButtonM13.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 3) {
			evButtonM10.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 4) {
			evButtonM07.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 5) {
			evButtonM03.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 6) {
			evButton0.setTextColor(getResources().getColor(R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 7) {
			evButtonP03.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 8) {
			evButtonP07.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 9) {
			evButtonP10.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 10) {
			evButtonP13.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 11) {
			evButtonP17.setTextColor(getResources().getColor(
					R.color.aqua));

		} else if (DscMessageHandler.getDscEvBias() == 12) {
			evButtonP20.setTextColor(getResources().getColor(
					R.color.aqua));
		}
	}

	/**
	 * White first, then aqua: reversing the order would wipe out the highlight.
	 */
	protected void refreshEvMenu() {
		setEvTextColorsWhite();
		highlightSelectedEv();
	}

	protected void refreshCaptureModeIcons() {
		updateCaptureModeColors();
	}

	/**
	 * Capture mode 0x00 highlights the single-shot entry in blue; any other mode, 0x02 included,
	 * highlights time-lapse.
	 */
	protected void updateCaptureModeColors() {
		if (DscMessageHandler.getDscCaptureMode() == 0x00) {
			singleModeIcon.setImageResource(R.drawable.liveview_menu_capturemode_single_blue);
			timelapseModeIcon.setImageResource(R.drawable.liveview_menu_capturemode_timelapse_white);
			singleModeText.setTextColor(getResources().getColor(R.color.dodgerBlueForTitle));
			timelapseModeText.setTextColor(getResources().getColor(R.color.white));

		} else {
			singleModeIcon.setImageResource(R.drawable.liveview_menu_capturemode_single_white);
			timelapseModeIcon.setImageResource(R.drawable.liveview_menu_capturemode_timelapse_blue);
			singleModeText.setTextColor(getResources().getColor(R.color.white));
			timelapseModeText.setTextColor(getResources().getColor(R.color.dodgerBlueForTitle));
		}
	}

	/**
	 * Each choice disables all transitions and posts 8736. Single and Timelapse first store
	 * capture mode 0x00 or 0x01; Burst posts without changing the mode.
	 */
	private View.OnClickListener captureModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logMessage("CaptureModeOnClickListener", 4);

			switch (v.getId()) {
				case R.id.B_ui_liveview_SettingMenu_Single: {
					modeMain.disableTransitions(268435455L);
					DscMessageHandler.setDscCaptureMode(0x00);
					dispatchCommand(8736, 0);
				}
				break;

				case R.id.B_ui_liveview_SettingMenu_Timelapse: {
					modeMain.disableTransitions(268435455L);
					DscMessageHandler.setDscCaptureMode(0x01);
					dispatchCommand(8736, 0);
				}
				break;

				case R.id.B_ui_liveview_SettingMenu_Burst: {
					modeMain.disableTransitions(268435455L);
					dispatchCommand(8736, 0);
				}
				break;

				default:
					break;
			}
		}
	};

	private View.OnClickListener evClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logMessage("EVOptionOnClickListener", 4);

			// A button's position in the row becomes the DSC EV bias value, 0 for evButtonM20 through
			// 12 for evButtonP20. 8737 is posted even for an unknown id.
			switch (v.getId()) {
				case R.id.B_ui_liveview_EV_ImageButtonm20:
					DscMessageHandler.setDscEvBias(0x00);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonm17:
					DscMessageHandler.setDscEvBias(0x01);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonm13:
					DscMessageHandler.setDscEvBias(0x02);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonm10:
					DscMessageHandler.setDscEvBias(0x03);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonm07:
					DscMessageHandler.setDscEvBias(0x04);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonm03:
					DscMessageHandler.setDscEvBias(0x05);
					break;

				case R.id.B_ui_liveview_EV_ImageButton0ev:
					DscMessageHandler.setDscEvBias(0x06);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonp03:
					DscMessageHandler.setDscEvBias(0x07);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonp07:
					DscMessageHandler.setDscEvBias(0x08);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonp10:
					DscMessageHandler.setDscEvBias(0x09);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonp13:
					DscMessageHandler.setDscEvBias(0x0a);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonp17:
					DscMessageHandler.setDscEvBias(0x0b);
					break;

				case R.id.B_ui_liveview_EV_ImageButtonp20:
					DscMessageHandler.setDscEvBias(0x0c);
					break;

				default:
					break;
			}

			// Posted after the switch so the command runs with the bias just stored; an unknown id
			// posts it with the bias unchanged.
			dispatchCommand(8737, 0);
		}
	};

	/**
	 * One handler for every main button, switched on view id. Most cases check the same transition
	 * bit as the button's touch listener, disable all transitions and post a command; PIV and
	 * record stop also need play state 295, time-lapse stop 292 and broadcast exit 299, and
	 * otherwise only log.
	 */
	private View.OnClickListener mainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.IB_ui_liveview_Capture:
					logMessage("press capture, UI_SettingControl.GetCaptureType(): " + DscMessageHandler.getDscCaptureMode(), 4);
					// Capture branches on mode: 0x01 posts 8782, 0x02 opens the broadcast chooser
					// with no command, and any other mode posts 8775. This case checks no
					// transition bit, and the command is posted before transitions are disabled.
					if (DscMessageHandler.getDscCaptureMode() == 0x01) {
						dispatchCommand(8782, 0);
						modeMain.disableTransitions(268435455L);
					} else if (DscMessageHandler.getDscCaptureMode() == 0x02) {
						showBroadcastChooser();
					} else {
						dispatchCommand(8775, 0);
						modeMain.disableTransitions(268435455L);
					}

					break;

				case R.id.IB_ui_liveview_VideoRecordingPIV:
					logMessage("press PIV", 4);
					if (modeMain.isTransitionAllowed(1048576L)) {
						modeMain.disableTransitions(268435455L);
						if (sharedState.previewState.playState == 295) {
							dispatchCommand(8777, 0);
						} else {
							logMessage("error case of piv button", 4);
						}
					}
					break;

				case R.id.IB_ui_liveview_VideoRecordingStop:
					logMessage("press Stop Rec", 4);
					if (modeMain.isTransitionAllowed(524288L)) {
						modeMain.disableTransitions(268435455L);
						if (sharedState.previewState.playState == 295) {
							dispatchCommand(8778, 0);
						} else {
							logMessage("error case of btnStopRec ",
									4);
						}
					}
					break;

				case R.id.IB_ui_liveview_Video:
					logMessage("press video", 4);
					if (modeMain.isTransitionAllowed(8388608L)) {
						modeMain.disableTransitions(268435455L);
						dispatchCommand(8774, 0);
					}
					break;

				case R.id.IB_ui_liveview_ThumbnailButton:
					logMessage("press thumbnail", 4);
					if (modeMain.isTransitionAllowed(2097152L)) {
						modeMain.disableTransitions(268435455L);
						dispatchCommand(8776, 0);
					}
					break;

				case R.id.IB_ui_liveview_TimeLapseStop:
					logMessage("press Stop Timelapse", 4);
					if (modeMain.isTransitionAllowed(262144L)) {
						modeMain.disableTransitions(268435455L);
						if (sharedState.previewState.playState == 292) {
							dispatchCommand(8783, 0);
						} else {
							logMessage("error case of btnTimelapseStop ", 4);
						}
					}
					break;

				// Merge and 360 mode post at once with no check here; their gates exist only in
				// the touch listeners, which swallow the whole touch when the bit is off.
				case R.id.IB_ui_liveview_Merge360_Mode:
					logMessage("press merge 360 mode", 4);
					dispatchCommand(8789, 0);
					break;

				case R.id.IB_ui_liveview_BroadcastPause:
					logMessage("IB_ui_liveview_BroadcastPause", 0);
					// toggle() does the work through the PauseToggle listener, which swaps icons
					// and posts 10774 or 10775.
					pauseToggle.toggle();
					logMessage("error press", 4);
					break;

				case R.id.IB_ui_liveview_BroadcastExit:
					logMessage("press Stop Youtube:" + sharedState.previewState.playState, 3);
					// Needs broadcastTimer to be set, as setOsdLayoutMode(6) does, since
					// stopBroadcastTimer cancels it unchecked. After the same steps as
					// onLiveStopRequested it posts 8785 and hides the broadcast panel.
					if (sharedState.previewState.playState == 299) {
						stopBroadcastTimer();

						broadcastType = BroadcastType.None;
						pauseToggle.reset();
						dispatchCommand(8785, 0);
						youtubeLayout.setVisibility(View.INVISIBLE);

					} else {
						logMessage("error case of btnYoutubeStop ", 0);
					}
					break;

				case R.id.IB_ui_liveview_Youtube:
					logMessage("press Youtube", 4);
					if (modeMain.isTransitionAllowed(33554432L)) {
						modeMain.disableTransitions(268435455L);
						dispatchCommand(8784, 0);
					}
					break;

				case R.id.IB_ui_liveview_360_Mode:
					logMessage("press 360 mode", 4);
					dispatchCommand(8786, 0);
					break;

				case R.id.B_ui_google_login_fail_ok:
					logMessage("Login fail ok pressed", 0);
					dispatchCommand(8796);
					break;

				case R.id.IB_ui_liveview_EV:
					logMessage("press EV", 4);
					// menuState becomes 257 before the gate check, so it changes even when the
					// press is refused. On success this case calls enableTransitions(1), not
					// disableTransitions, and posts 8771.
					sharedState.previewState.menuState = 257;
					if (modeMain.isTransitionAllowed(67108864L)) {
						modeMain.enableTransitions(1L);
						dispatchCommand(8771, 0);
					}
					break;

				case R.id.IB_ui_liveview_Setting:
					logMessage("press Setting", 4);
					if (modeMain.isTransitionAllowed(16777216L)) {
						modeMain.disableTransitions(268435455L);
						dispatchCommand(8773, 0);
					}
					break;

				default:
					logMessage("error press", 4);
					break;
			}
		}
	};

	/**
	 * Hands the two container layouts, with this activity, to modeMain's attach methods for the
	 * connection and mode-change views.
	 */
	private void initModeViews(UI_ModeMain mainMode) {
		connectViewContent = (LinearLayout) findViewById(R.id.LL_ui_Connect_ViewContent);
		modeChangeViewContent = (LinearLayout) findViewById(R.id.LL_ui_ModeChange_ViewContent);
		mainMode.attachConnectView(this, connectViewContent);
		mainMode.attachModeChangeView(this, modeChangeViewContent);
	}

	/**
	 * Results go to modeMain's handler before the superclass sees them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logMessage("onActivityResult requestCode:" + requestCode, 3);
		this.modeMain.getActivityResultHandler().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private NavigationBarWidget.NavigationListener navigationButtonListener = new NavigationBarWidget.NavigationListener() {
		@Override
		public void onModeSelected(int buttonID) {
			logMessage("ButtonId:" + buttonID, 4);

			// Gallery (1) and setup (3) post 8779 and 8780 when bits 131072 and 32768 are allowed;
			// id 2 only logs.
			switch (buttonID) {
				case 1:
					if (modeMain.isTransitionAllowed(131072L)) {
						logMessage("press gallery", 4);
						dispatchCommand(8779, 0);
					}
					break;

				case 2:
					if (modeMain.isTransitionAllowed(65536L)) {
						logMessage("press live view", 4);
					}
					break;

				case 3:
					if (modeMain.isTransitionAllowed(32768L)) {
						logMessage("press setup", 4);
						dispatchCommand(8780, 0);
					}
					break;

				default:
					logMessage("error press", 4);
					break;
			}
		}
	};

	/**
	 * Swaps the main layout for the chooser; hideBroadcastChooser reverses both.
	 */
	private void showBroadcastChooser() {
		chooseBroadcastLayout.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.INVISIBLE);
	}

	private void initBroadcastViews() {
		chooseBroadcastLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_ChooseBroadcastLayout);
		broadcastReturnButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastReturn);
		broadcastReturnButton.setOnClickListener(broadcastClickListener);
		broadcastGoogleButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastGoogle);
		broadcastGoogleButton.setOnClickListener(broadcastClickListener);
		broadcastFacebookButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastFacebook);
		// The Facebook button is disabled and tinted grey (#696969) though it keeps a click
		// listener; a disabled view gets no clicks, so only Google and Return act.
		broadcastFacebookButton.setEnabled(false);
		broadcastFacebookButton.setColorFilter(Color.parseColor("#696969"));
		broadcastFacebookButton.setOnClickListener(broadcastClickListener);
	}

	private View.OnClickListener broadcastClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Picking a service stores the type, posts 8795 and hides the chooser but leaves
			// mainLayout hidden; the next setOsdLayoutMode call makes it visible again.
			switch (v.getId()) {
				case R.id.IB_ui_liveview_BroadcastGoogle:
					broadcastType = BroadcastType.Youtube;
					dispatchCommand(8795);
					chooseBroadcastLayout.setVisibility(View.INVISIBLE);
					break;

				case R.id.IB_ui_liveview_BroadcastFacebook:
					broadcastType = BroadcastType.Facebook;
					dispatchCommand(8795);
					chooseBroadcastLayout.setVisibility(View.INVISIBLE);
					break;

				case R.id.IB_ui_liveview_BroadcastReturn:
					hideBroadcastChooser();
					break;

				default:
					break;
			}
		}
	};

	private void hideBroadcastChooser() {
		mainLayout.setVisibility(View.VISIBLE);
		chooseBroadcastLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Combines the photo and video conditions with a fixed precedence: both 0 gives 0, both 1
	 * gives 1, otherwise the first of 2, 3, 6, 7, 5, 8 found on either side wins. Photo 1 with
	 * video 3 gives 3. Photo 0 with video 1, or any pair involving only 4, matches nothing: the
	 * old value stays and an error is logged.
	 */
	protected void updateRemainConditionFlag() {
		logMessage("lRemainPhotoCondition: "
				+ sharedState.previewState.remainPhotoCondition, 3);
		logMessage("lRemainVideoCondition: "
				+ sharedState.previewState.remainVideoCondition, 3);
		if (sharedState.previewState.remainPhotoCondition == 0
				&& sharedState.previewState.remainVideoCondition == 0) {
			sharedState.previewState.remainNumberCondition = 0;
		} else if (sharedState.previewState.remainPhotoCondition == 1
				&& sharedState.previewState.remainVideoCondition == 1) {
			sharedState.previewState.remainNumberCondition = 1;
		} else if (sharedState.previewState.remainPhotoCondition == 2
				|| sharedState.previewState.remainVideoCondition == 2) {
			sharedState.previewState.remainNumberCondition = 2;
		} else if (sharedState.previewState.remainPhotoCondition == 3
				|| sharedState.previewState.remainVideoCondition == 3) {
			sharedState.previewState.remainNumberCondition = 3;
		} else if (sharedState.previewState.remainPhotoCondition == 6
				|| sharedState.previewState.remainVideoCondition == 6) {
			sharedState.previewState.remainNumberCondition = 6;
		} else if (sharedState.previewState.remainPhotoCondition == 7
				|| sharedState.previewState.remainVideoCondition == 7) {
			sharedState.previewState.remainNumberCondition = 7;
		} else if (sharedState.previewState.remainPhotoCondition == 5
				|| sharedState.previewState.remainVideoCondition == 5) {
			sharedState.previewState.remainNumberCondition = 5;
		} else if (sharedState.previewState.remainPhotoCondition == 8
				|| sharedState.previewState.remainVideoCondition == 8) {
			sharedState.previewState.remainNumberCondition = 8;
		} else {
			logMessage("SetWarningMsgFlag error case", 3);
		}
	}

	/**
	 * Resets the preview state and re-enables every transition, then recomputes button modes: [5]
	 * from the photo remain count, [4] from the video remain time, [0] set to 2 in
	 * driving-recorder mode, and [6] set to 2 with the quick-view files deleted when no thumbnail
	 * exists. updateCaptureButtons later applies these modes.
	 */
	protected void updateOsdState() {
		sharedState.previewState.reset();

		modeMain.enableTransitions(268435455L);
		updatePhotoRemain(DscMessageHandler.getDscRemainNumber());
		updateVideoRemain(DscMessageHandler.getDscRemainTime());
		updateRemainConditionFlag();
		logMessage("SetButtonAndIconVisible UI_SettingControl.GetDrivingRecorderSwitch(): "
				+ DscMessageHandler.isDscDrivingRecorder()
				+ ", bIsThumbnailExist: "
				+ sharedState.previewState.thumbnailExists, 3);

		if (DscMessageHandler.isDscDrivingRecorder()) {
			sharedState.previewState.buttonModes[0] = 2;
		}

		if (!sharedState.previewState.thumbnailExists) {
			sharedState.previewState.buttonModes[6] = 2;
			deleteQuickViewFiles();
		}
	}

	/**
	 * In capture mode 0x02 the capture button is enabled whatever the condition. For conditions 0
	 * and 1 the value decides: 0 or less disables and sets condition 1, otherwise the count is
	 * capped at 9999 (12000 is stored as 9999) and the button enabled. Conditions 2, 3, 4, 5, 6
	 * and 8 disable it, 4 also zeroing the stored count; 7 and unknown values only log.
	 */
	protected void updatePhotoRemain(int lRemainValue) {
		logMessage("Photo_remainValue: " + lRemainValue, 3);
		if (DscMessageHandler.getDscCaptureMode() == 0x02) { // for YouTube
			sharedState.previewState.buttonModes[5] = 0; //BUTTON_MODE_ENABLE
		} else if (sharedState.previewState.remainPhotoCondition == 0
				|| sharedState.previewState.remainPhotoCondition == 1) {
			if (lRemainValue <= 0) {
				sharedState.previewState.buttonModes[5] = 1; //BUTTON_MODE_DISABLE
				sharedState.previewState.remainPhotoCondition = 1;
			} else {
				DscMessageHandler.setDscRemainNumber(lRemainValue > 9999 ?
						9999 : lRemainValue);
				sharedState.previewState.buttonModes[5] = 0;
				sharedState.previewState.remainPhotoCondition = 0;
			}
		} else if (sharedState.previewState.remainPhotoCondition == 2) {
			sharedState.previewState.buttonModes[5] = 1;
		} else if (sharedState.previewState.remainPhotoCondition == 3) {
			sharedState.previewState.buttonModes[5] = 1;
		} else if (sharedState.previewState.remainPhotoCondition == 5) {
			sharedState.previewState.buttonModes[5] = 1;
		} else if (sharedState.previewState.remainPhotoCondition == 4) {
			DscMessageHandler.setDscRemainNumber(0);
			sharedState.previewState.buttonModes[5] = 1;
		} else if (sharedState.previewState.remainPhotoCondition == 6) {
			sharedState.previewState.buttonModes[5] = 1;
		} else if (sharedState.previewState.remainPhotoCondition == 8) {
			sharedState.previewState.buttonModes[5] = 1;
		} else {
			logMessage(
					"gsUI.sView.lRemainPhotoCondition error case: "
							+ sharedState.previewState.remainPhotoCondition, 3);
		}
	}

	/**
	 * Same scheme for button 4, with a cap of 35999 seconds, which updateVideoResolutionUi shows
	 * as 9:59:59, so 40000 is stored as 35999. Here condition 7 also disables the button, and
	 * unknown values only log.
	 */
	protected void updateVideoRemain(int lRemainValue) {
		logMessage("Viseo_remainValue: " + lRemainValue, 3);
		if (sharedState.previewState.remainVideoCondition == 0
				|| sharedState.previewState.remainVideoCondition == 1) {
			if (lRemainValue <= 0) {
				sharedState.previewState.buttonModes[4] = 1;
				sharedState.previewState.remainVideoCondition = 1;
			} else {
				DscMessageHandler.setDscRemainTime(lRemainValue > 35999 ?
						35999 : lRemainValue);
				sharedState.previewState.buttonModes[4] = 0;
				sharedState.previewState.remainVideoCondition = 0;
			}
		} else if (sharedState.previewState.remainVideoCondition == 2) {
			sharedState.previewState.buttonModes[4] = 1;
		} else if (sharedState.previewState.remainVideoCondition == 3) {
			sharedState.previewState.buttonModes[4] = 1;
		} else if (sharedState.previewState.remainVideoCondition == 5) {
			sharedState.previewState.buttonModes[4] = 1;
		} else if (sharedState.previewState.remainVideoCondition == 4) {
			DscMessageHandler.setDscRemainTime(0);
			sharedState.previewState.buttonModes[4] = 1;
		} else if (sharedState.previewState.remainVideoCondition == 7) {
			sharedState.previewState.buttonModes[4] = 1;
		} else if (sharedState.previewState.remainVideoCondition == 6) {
			sharedState.previewState.buttonModes[4] = 1;
		} else if (sharedState.previewState.remainVideoCondition == 8) {
			sharedState.previewState.buttonModes[4] = 1;
		} else {
			logMessage("gsUI.sView.lRemainVideoCondition error case: "
					+ sharedState.previewState.remainVideoCondition, 3);
		}
	}

	/**
	 * Resting icon for merge360Mode 0 (mergeoff) or 1 (mergeon); other values keep the current
	 * icon.
	 */
	protected void updateMergeIcon() {
		if (sharedState.previewState.merge360Mode == 0) {
			merge360Button.setImageResource(R.drawable.liveview_button_mergeoff_normal);
		} else if (sharedState.previewState.merge360Mode == 1) {
			merge360Button.setImageResource(R.drawable.liveview_button_mergeon_normal);
		}
	}

	/**
	 * Uses the same 0 to 12 order as the EV buttons, drawn on the description button; an
	 * out-of-range bias keeps the previous image.
	 */
	protected void updateEvIcon() {
		if (DscMessageHandler.getDscEvBias() == 12) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_p20_normal);
		} else if (DscMessageHandler.getDscEvBias() == 11) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_p17_normal);
		} else if (DscMessageHandler.getDscEvBias() == 10) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_p13_normal);
		} else if (DscMessageHandler.getDscEvBias() == 9) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_p10_normal);
		} else if (DscMessageHandler.getDscEvBias() == 8) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_p07_normal);
		} else if (DscMessageHandler.getDscEvBias() == 7) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_p03_normal);
		} else if (DscMessageHandler.getDscEvBias() == 6) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_0_normal);
		} else if (DscMessageHandler.getDscEvBias() == 5) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_m03_normal);
		} else if (DscMessageHandler.getDscEvBias() == 4) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_m07_normal);
		} else if (DscMessageHandler.getDscEvBias() == 3) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_m10_normal);
		} else if (DscMessageHandler.getDscEvBias() == 2) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_m13_normal);
		} else if (DscMessageHandler.getDscEvBias() == 1) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_m17_normal);
		} else if (DscMessageHandler.getDscEvBias() == 0) {
			evDescriptionButton.setImageResource(R.drawable.liveview_button_ev_m20_normal);
		}
	}

	/**
	 * The interval matters only in capture mode 0x01. Intervals 0 to 3 set both the OSD icon and
	 * the time-lapse overlay icon, while -2 and -1 set only the OSD icon, so the overlay keeps its
	 * old image. In any other mode the OSD icon is cleared.
	 */
	protected void updateIntervalIcon() {
		logMessage("UI_SettingControl.GetCaptureType(): " + DscMessageHandler.getDscCaptureMode(), 3);
		logMessage("UI_SettingControl.GetBurstShotValue(): " + DscMessageHandler.getDscBurstShot(), 3);
		logMessage("UI_SettingControl.GetIntervalTimeValue(): " + DscMessageHandler.getDscIntervalTime(), 3);

		if (DscMessageHandler.getDscCaptureMode() == 0x01) {
			if (DscMessageHandler.getDscIntervalTime() == -2) {
				captureModeIcon.setImageResource(R.drawable.liveview_timelapse_1sec);
			} else if (DscMessageHandler.getDscIntervalTime() == -1) {
				captureModeIcon.setImageResource(R.drawable.liveview_timelapse_2sec);
			} else if (DscMessageHandler.getDscIntervalTime() == 0x00) {
				captureModeIcon.setImageResource(R.drawable.liveview_timelapse_5sec);
				timeLapseIcon.setImageResource(R.drawable.liveview_timelapse_5sec);
			} else if (DscMessageHandler.getDscIntervalTime() == 0x01) {
				captureModeIcon.setImageResource(R.drawable.liveview_timelapse_10sec);
				timeLapseIcon.setImageResource(R.drawable.liveview_timelapse_10sec);
			} else if (DscMessageHandler.getDscIntervalTime() == 0x02) {
				captureModeIcon.setImageResource(R.drawable.liveview_timelapse_30sec);
				timeLapseIcon.setImageResource(R.drawable.liveview_timelapse_30sec);
			} else if (DscMessageHandler.getDscIntervalTime() == 0x03) {
				captureModeIcon.setImageResource(R.drawable.liveview_timelapse_60sec);
				timeLapseIcon.setImageResource(R.drawable.liveview_timelapse_60sec);
			} else {
				logMessage("UI_SettingControl.GetIntervalTimeValue() error case!!", 3);
			}
		} else {
			captureModeIcon.setImageResource(android.R.color.transparent);
		}
	}

	/**
	 * Resolution values 0, 1 and 2 choose the icon; others keep it. The remain count is framed by
	 * the bracket texts with a space each side, so 120 reads "[ 120 ]" across three views.
	 */
	protected void updatePhotoResolutionUi() {
		logMessage("UI_SettingControl.GetPhotoResolutionValue(): " + DscMessageHandler.getDscPhotoResolution(), 3);
		if (DscMessageHandler.getDscPhotoResolution() == 0x01) {
			photoResolutionIcon.setImageResource(R.drawable.liveview_photosize_73m);
		} else if (DscMessageHandler.getDscPhotoResolution() == 0x02) {
			photoResolutionIcon.setImageResource(R.drawable.liveview_photosize_18m);
		} else if (DscMessageHandler.getDscPhotoResolution() == 0x00) {
			photoResolutionIcon.setImageResource(R.drawable.liveview_photosize_245m);
		}

		int texSize;
		if (isRunning()) {
			texSize = DisplayUtil.pxToSp(this, screenHeight / 32);
		} else {
			texSize = DisplayUtil.pxToSp(this, screenHeight / 42);
		}
		photoLeftText.setTextSize(texSize);
		photoRightText.setTextSize(texSize);
		captureRemainText.setTextSize(texSize);

		photoLeftText.setText("[");
		photoRightText.setText("]");
		captureRemainText.setText(" " + DscMessageHandler.getDscRemainNumber() + " ");
	}

	@SuppressLint("DefaultLocale")
	protected void updateVideoResolutionUi() {
		logMessage("UI_SettingControl.GetVideoResolutionValue(): " + DscMessageHandler.getDscVideoSetting(), 3);
		if (DscMessageHandler.getDscVideoSetting() == 0x00) {
			videoResolutionIcon.setImageResource(R.drawable.liveview_moviesize_1920p30);
		} else if (DscMessageHandler.getDscVideoSetting() == 0x01) {
			videoResolutionIcon.setImageResource(R.drawable.liveview_moviesize_960p30);
		}

		int texSize;
		if (isRunning()) {
			texSize = DisplayUtil.pxToSp(this, screenHeight / 32);
		} else {
			texSize = DisplayUtil.pxToSp(this, screenHeight / 42);
		}
		videoLeftText.setTextSize(texSize);
		videoRightText.setTextSize(texSize);
		videoRemainText.setTextSize(texSize);

		// Splits seconds into H:MM:SS: 3725 gives 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 %
		// 60 = 5, so "1:02:05".
		String lRemainHour = String.format("%01d:%02d:%02d",
				DscMessageHandler.getDscRemainTime() / 3600,
				DscMessageHandler.getDscRemainTime() / 60 % 60,
				DscMessageHandler.getDscRemainTime() % 60);
		videoLeftText.setText("[");
		videoRightText.setText("]");
		videoRemainText.setText(" " + lRemainHour + " ");
	}

	/**
	 * The car badge is shown or hidden on all three overlays together, so whichever one
	 * setOsdLayoutMode shows carries it.
	 */
	protected void updateDrivingCarIcon() {
		logMessage("UpdateDrivingCarIcon UI_SettingControl.GetDrivingRecorderSwitch() "
				+ DscMessageHandler.isDscDrivingRecorder(), 3);

		if (DscMessageHandler.isDscDrivingRecorder()) {
			captureDrivingCarIcon.setVisibility(View.VISIBLE);
			captureDrivingCarIcon.setImageResource(R.drawable.liveview_car);

			recordingDrivingCarIcon.setVisibility(View.VISIBLE);
			recordingDrivingCarIcon.setImageResource(R.drawable.liveview_car);

			timelapseDrivingCarIcon.setVisibility(View.VISIBLE);
			timelapseDrivingCarIcon.setImageResource(R.drawable.liveview_car);

		} else {
			captureDrivingCarIcon.setVisibility(View.INVISIBLE);
			captureDrivingCarIcon.setImageResource(android.R.color.transparent);

			recordingDrivingCarIcon.setVisibility(View.INVISIBLE);
			recordingDrivingCarIcon.setImageResource(android.R.color.transparent);

			timelapseDrivingCarIcon.setVisibility(View.INVISIBLE);
			timelapseDrivingCarIcon.setImageResource(android.R.color.transparent);
		}
	}

	/**
	 * The null check lets this run before initViews. The icon is hidden in play states 294 to 297.
	 * Levels 0 and 1 use animated drawables that must be started after setImageResource, and the
	 * cast needs those resources to be AnimationDrawable; level 5 shows the charging icon and
	 * other levels keep the last image.
	 */
	protected void updateBatteryIcon() {
		if (batteryIcon != null) {
			if (sharedState.previewState.playState == 294
					|| sharedState.previewState.playState == 295
					|| sharedState.previewState.playState == 296
					|| sharedState.previewState.playState == 297) {
				batteryIcon.setVisibility(View.INVISIBLE);

			} else {
				batteryIcon.setVisibility(View.VISIBLE);

				if (DscMessageHandler.getDscBatteryLevel() == 0) {
					batteryIcon.setImageResource(R.drawable.anim_liveview_battery_0);
					((AnimationDrawable) batteryIcon.getDrawable()).start();
				} else if (DscMessageHandler.getDscBatteryLevel() == 1) {
					batteryIcon.setImageResource(R.drawable.anim_liveview_battery_1);
					((AnimationDrawable) batteryIcon.getDrawable()).start();
				} else if (DscMessageHandler.getDscBatteryLevel() == 2) {
					batteryIcon.setImageResource(R.drawable.liveview_battery_2);
				} else if (DscMessageHandler.getDscBatteryLevel() == 3) {
					batteryIcon.setImageResource(R.drawable.liveview_battery_3);
				} else if (DscMessageHandler.getDscBatteryLevel() == 4) {
					batteryIcon.setImageResource(R.drawable.liveview_battery_4);
				} else if (DscMessageHandler.getDscBatteryLevel() == 5) {
					batteryIcon.setImageResource(R.drawable.liveview_battery_charge);
				}
			}
		}
	}

	/**
	 * Deletes the entries directly inside the quick-view directory; the results of delete() are
	 * ignored, and a non-empty subdirectory stays in place.
	 */
	protected void deleteQuickViewFiles() {
		File mapDir = new File(StoragePaths.quickViewDir);
		if (mapDir.isDirectory()) {
			String[] mapChildren = mapDir.list();
			for (int index = 0; index < mapChildren.length; index++) {
				new File(mapDir, mapChildren[index]).delete();
			}
		}
	}

	/**
	 * Returns whether the file exists and records the same answer in thumbnailExists, which
	 * updateOsdState reads to hide the thumbnail button.
	 */
	protected boolean checkQuickViewExists(String szFilePath, String szFileName) {
		File objFile = new File(szFilePath, szFileName);
		if (objFile.exists()) {
			logMessage("quick view flie exists", 4);
			sharedState.previewState.thumbnailExists = true;
		} else {
			logMessage("no quick view flie exists", 4);
			sharedState.previewState.thumbnailExists = false;
			return false;
		}
		return true;
	}

	/**
	 * The button is cleared first, so a null selection or a path with no thumbnail name leaves it
	 * blank. Only the first selected index of the selection is used.
	 */
	protected void updateThumbnail(SelectionState sViewFile) {
		thumbnailButton.setImageBitmap(null);
		thumbnailQuickFrame.setImageResource(android.R.color.transparent);

		int lGroupIndex;
		int lFileIndex;
		int lWidth;
		int lHeight;
		String szFullPath = null;
		String szQuickViewFileName;
		if (sViewFile != null) {
			lGroupIndex = sViewFile.secondIndex;
			lFileIndex = sViewFile.selectedIndices.get(0);
			lWidth = galleryManager.databaseSource.getWidth(lGroupIndex, lFileIndex);
			lHeight = galleryManager.databaseSource.getHeight(lGroupIndex, lFileIndex);
			szFullPath = galleryManager.databaseSource.getFullPath(lGroupIndex, lFileIndex);
			szQuickViewFileName = FileControl.getThumbnailName(szFullPath);
			if (null != szQuickViewFileName) {
				logMessage("UpdateThumbnail lGroupIndex:" + lGroupIndex
						+ " lFileIndex " + lFileIndex + " lWidth " + lWidth
						+ " lHeight " + lHeight + " szFullPath " + szFullPath
						+ " szQuickViewFileName " + szQuickViewFileName, 4);
				if (checkQuickViewExists(sharedState.previewState.quickViewPath, szQuickViewFileName)) {
					// The old bitmap is recycled before being replaced, so no view may still be
					// drawing it after this point.
					if (sharedState.previewState.thumbnailBitmap != null) {
						if (!sharedState.previewState.thumbnailBitmap.isRecycled()) {
							sharedState.previewState.thumbnailBitmap.recycle();
						}
						sharedState.previewState.thumbnailBitmap = null;
					}

					sharedState.previewState.bitmapOptions.inSampleSize = 1;
					sharedState.previewState.bitmapOptions.inPurgeable = true;
					sharedState.previewState.bitmapOptions.inInputShareable = true;
					// This full decode only tests that the file can be decoded; its result is
					// dropped, and FrameLoader loads the bitmap again with 1920 * 1080 and the
					// gallery width and height.
					if (null != BitmapFactory.decodeFile(sharedState.previewState.quickViewPath
							+ szQuickViewFileName, sharedState.previewState.bitmapOptions)) {
						int mwVideoMaxSize = 1920 * 1080;

						Bitmap objBitmap = FrameLoader.loadBitmap(sharedState.previewState.quickViewPath
								+ szQuickViewFileName, mwVideoMaxSize, lWidth,
								lHeight);

						int dstWidth = objBitmap.getWidth();
						int dstHeight = objBitmap.getHeight();

						// offset that centres the square crop
						int temp_x = Math.abs(dstWidth - dstHeight) / 2;
						logMessage("dstWidth " + dstWidth, 3);
						logMessage("dstHeight " + dstHeight, 3);
						logMessage("temp_x " + temp_x, 3);
						logMessage("objBitmap.getHeight() "
								+ objBitmap.getHeight(), 3);
						// Crops the centred square: a 1920 by 1080 bitmap gives temp_x = (1920 -
						// 1080) / 2 = 420 and a 1080 by 1080 crop from x 420; a portrait bitmap is
						// cropped along y instead.
						if (dstWidth >= dstHeight) {
							sharedState.previewState.thumbnailBitmap = Bitmap.createBitmap(
									objBitmap, temp_x, 0, dstHeight, dstHeight);
						} else if (dstWidth < dstHeight) {
							sharedState.previewState.thumbnailBitmap = Bitmap.createBitmap(
									objBitmap, 0, temp_x, dstWidth, dstWidth);
						} else {
							logMessage(
									"Thumbnail_Background size error", 4);
						}

					} else {
						logMessage(
								"Thumbnail_Background may be decode error!",
								4);

						// When the quick-view file cannot be decoded, the file_error drawable
						// becomes the thumbnail.
						sharedState.previewState.thumbnailBitmap = BitmapFactory
								.decodeResource(getResources(),
										R.drawable.file_error,
										sharedState.previewState.bitmapOptions);
					}

					thumbnailButton.setImageBitmap(sharedState.previewState.thumbnailBitmap);
					thumbnailQuickFrame.setImageResource(R.drawable.liveview_thumbnail);

				} else {
					thumbnailButton.setImageBitmap(null);
					thumbnailQuickFrame.setImageResource(android.R.color.transparent);
				}
			}
		}
	}

	/**
	 * Flags 1 to 8 each set their text and layout flag + 31 (1 gives 32, 8 gives 39); anything
	 * else clears the text and goes back to layout 1. The font is re-derived each call: 1080 / 20
	 * = 54 px when running.
	 */
	protected void updateWarningMessage(int warningMsgFlag) {
		int fontSize;
		if (isRunning()) {
			fontSize = DisplayUtil.pxToSp(this, screenHeight / 20);
		} else {
			fontSize = DisplayUtil.pxToSp(this, screenHeight / 35);
		}
		warningText.setTextSize(fontSize);

		if (warningMsgFlag == 1) {
			warningText.setText(getResources().getString(R.string.memory_full));
			setOsdLayoutMode(32);

		} else if (warningMsgFlag == 2) {
			warningText.setText(getResources().getString(R.string.folder_fail));
			setOsdLayoutMode(33);

		} else if (warningMsgFlag == 3) {
			warningText.setText(getResources().getString(R.string.memory_dcf_full));
			setOsdLayoutMode(34);

		} else if (warningMsgFlag == 4) {
			warningText.setText(getResources().getString(R.string.card_locked));
			setOsdLayoutMode(35);

		} else if (warningMsgFlag == 5) {
			warningText.setText(getResources().getString(R.string.card_error));
			setOsdLayoutMode(36);

		} else if (warningMsgFlag == 6) {
			warningText.setText(getResources().getString(R.string.no_memory_card));
			setOsdLayoutMode(37);

		} else if (warningMsgFlag == 7) {
			warningText.setText(getResources().getString(R.string.slow_card));
			setOsdLayoutMode(38);

		} else if (warningMsgFlag == 8) {
			warningText.setText(getResources().getString(R.string.incorrect_card_format));
			setOsdLayoutMode(39);

		} else {
			warningText.setText(null);
			setOsdLayoutMode(1);
		}
	}

	/**
	 * Buttons are redrawn first; play state 295 keeps the recording overlay (layout 5), any other
	 * state the normal one.
	 */
	protected void updateRecordingState() {
		updateCaptureButtons();
		if (sharedState.previewState.playState == 295) {
			setOsdLayoutMode(5);
		} else {
			setOsdLayoutMode(1);
		}
	}

	/**
	 * Refreshes icons and texts only; button visibility is left to updateCaptureButtons.
	 * updateThumbnail gets the shared current selection.
	 */
	protected void updateAllOsd() {
		updateBatteryIcon();
		updateEvIcon();
		updateDrivingCarIcon();
		updateIntervalIcon();
		updatePhotoResolutionUi();
		updateVideoResolutionUi();
		updateThumbnail(sharedState.previewState.currentSelection);
		updateMergeIcon(); // merge 360
	}

	/**
	 * Recomputes state and redraws icons, then acts on the combined condition: 1 posts 8839 and 2
	 * to 8 post 8846 to 8852, while only 0 goes on to redraw the buttons and choose the layout.
	 * Any other value is logged.
	 */
	protected void updateLiveViewOsd() {
		logMessage("updateLiveViewOSD", 3);
		updateOsdState();
		updateAllOsd();
		logMessage("lRemainNumberCondition: "
				+ sharedState.previewState.remainNumberCondition, 3);

		if (sharedState.previewState.remainNumberCondition == 1) {
			dispatchCommand(8839, 0);

		} else if (sharedState.previewState.remainNumberCondition == 2) {
			dispatchCommand(8846, 0);

		} else if (sharedState.previewState.remainNumberCondition == 3) {
			dispatchCommand(8847, 0);

		} else if (sharedState.previewState.remainNumberCondition == 2) {
			dispatchCommand(8846, 0);

		} else if (sharedState.previewState.remainNumberCondition == 4) {
			dispatchCommand(8848, 0);

		} else if (sharedState.previewState.remainNumberCondition == 5) {
			dispatchCommand(8849, 0);

		} else if (sharedState.previewState.remainNumberCondition == 6) {
			dispatchCommand(8850, 0);

		} else if (sharedState.previewState.remainNumberCondition == 7) {
			dispatchCommand(8851, 0);

		} else if (sharedState.previewState.remainNumberCondition == 8) {
			dispatchCommand(8852, 0);

		} else if (sharedState.previewState.remainNumberCondition == 0) {
			updateRecordingState();

		} else {
			logMessage("updateLiveViewOSD error case", 3);
		}
	}

	/**
	 * 48 enters recording and shows the stored time; 49 starts the per-second timer from zero; 52
	 * does both but keeps the stored time; 50 disables transitions and posts 8818; 53 shows the
	 * progress panel and stops the timer, zeroing the time. Other keys are ignored.
	 */
	protected void handleCaptureKey(int key) {
		switch (key) {
			case 48:
				modeMain.enableTransitions(268435455L);
				// Play state 295 must be set before updateCaptureButtons runs and before PIV or
				// stop is pressed, since their click handlers check for 295.
				sharedState.previewState.playState = 295;
				updateDrivingCarIcon();
				setOsdLayoutMode(5);
				updateCaptureButtons();
				updateRecordTime(true, sharedState.previewState.recordingTime); // start record
				break;

			case 49:
				logMessage("[" + "VSF011W-1736" + "]" + " RC_SetRecordingTimer(true, true)", 1);
				setRecordingTimer(true, true);
				break;

			case 50:
				modeMain.disableTransitions(268435455L);
				dispatchCommand(8818, 0);
				break;

			case 52:
				modeMain.enableTransitions(268435455L);
				sharedState.previewState.playState = 295;
				updateDrivingCarIcon();
				setOsdLayoutMode(5);
				updateCaptureButtons();
				updateRecordTime(true, sharedState.previewState.recordingTime);
				logMessage("[" + "VSF011W-1736" + "]" + " RC_SetRecordingTimer(true, false)", 1);
				setRecordingTimer(true, false);
				break;

			case 53:
				modeMain.disableTransitions(268435455L);
				sharedState.previewState.firstOpenLiveView = false;
				handleCaptureTypeChange(64);
				logMessage("[" + "VSF011W-1736" + "]" + " RC_SetRecordingTimer(false, true)", 1);
				setRecordingTimer(false, true);
				break;

			default:
				break;
		}
	}

	/**
	 * Same H:MM:SS format as formatElapsedTime, on a long: 59 gives "0:00:59" and 3600 gives
	 * "1:00:00". Passing false clears the text.
	 */
	@SuppressLint("DefaultLocale")
	protected void updateRecordTime(boolean enable, long recordTime) {
		logMessage("recordTime: " + recordTime, 3);
		if (enable) {
			String mstrRecordTimeHour;

			mstrRecordTimeHour = String.format("%01d:%02d:%02d",
					recordTime / 3600, recordTime / 60 % 60, recordTime % 60);
			videoRecordingSec.setText(mstrRecordTimeHour);

		} else {
			videoRecordingSec.setText(null);
		}
	}

	/**
	 * Shows the PIV button through buttonModes[7] and enables only bit 1048576, which both the PIV
	 * touch and click handlers check.
	 */
	protected void enableVideoCapture() {
		sharedState.previewState.buttonModes[7] = 0; //BUTTON_MODE_ENABLE
		modeMain.enableTransitions(1048576L);
		updateCaptureButtons();
	}

	/**
	 * Hides the PIV button but re-enables every transition bit.
	 */
	protected void disableVideoCapture() {
		sharedState.previewState.buttonModes[7] = 1; //BUTTON_MODE_DISABLE
		modeMain.enableTransitions(268435455L);
		updateCaptureButtons();
	}

	/**
	 * 64 sets menuState 262 and shows the progress panel; 65 sets 256 and hides it; other types do
	 * nothing.
	 */
	protected void handleCaptureTypeChange(int lType) {
		switch (lType) {
			case 64:
				sharedState.previewState.menuState = 262;
				showProgress(true);
				break;

			case 65:
				sharedState.previewState.menuState = 256;
				showProgress(false);
				break;

			default:
				break;
		}
	}

	private void initProgressViews() {
		progressLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_ProgressLayout);
		progressLayout.setVisibility(View.INVISIBLE);
		progressIcon = (ImageView) findViewById(R.id.IV_ui_liveview_ProgressIcon);
	}

	/**
	 * progressIcon's drawable must be an AnimationDrawable. Hiding also clears progressText, so
	 * showProgressText has to be called again after each new show.
	 */
	protected void showProgress(boolean enable) {
		if (enable) {
			progressLayout.setAlpha(0.7f);
			progressLayout.setBackgroundColor(getResources().getColor(R.color.black));
			progressLayout.setVisibility(View.VISIBLE);
			((AnimationDrawable) progressIcon.getDrawable()).start();
		} else {
			progressText.setText(null);
			progressLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			progressLayout.setVisibility(View.INVISIBLE);
			((AnimationDrawable) progressIcon.getDrawable()).stop();
		}
	}

	private void initProgressText() {
		progressText = (TextView) findViewById(R.id.TV_ui_liveview_progress_String);
	}

	/**
	 * Text height is a 30th of the progress panel's measured height: 600 px gives 20 px, while a
	 * panel not yet laid out measures 0 and gives size 0.
	 */
	protected void showProgressText(String text) {
		int height = ((LinearLayout) findViewById(R.id.LL_ui_liveview_ProgressLayout))
				.getHeight();
		progressText.setTextSize(DisplayUtil.pxToSp(this, height / 30));
		progressText.setText(text);
	}

	/**
	 * The parameter hides the field layoutMode, so this call never changes isRunning(). mainLayout
	 * is always made visible, which also undoes showBroadcastChooser hiding it.
	 */
	protected void setOsdLayoutMode(int layoutMode) {
		// hide every overlay, then show the ones belonging to the requested layout
		googleLoginFailLayout.setVisibility(View.INVISIBLE);
		normalLayout.setVisibility(View.INVISIBLE);
		videoRecordingLayout.setVisibility(View.INVISIBLE);
		timeLapseLayout.setVisibility(View.INVISIBLE);
		youtubeLayout.setVisibility(View.INVISIBLE);
		warningLayout.setVisibility(View.INVISIBLE);
		navigationBarLayout.setVisibility(View.INVISIBLE);
		evSetMenuLayout.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);

		// 1, 2 and 4 show the normal OSD, 3 time-lapse, 5 recording, 6 the broadcast panel without
		// navigation, 7 the EV menu, and 32 to 39 the normal OSD plus the warning. Any other value
		// leaves only mainLayout visible.
		switch (layoutMode) {
			case 1:
			case 2:
			case 4:
				normalLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 5:
				videoRecordingLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 3:
				timeLapseLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 6:
				// Every entry to layout 6 restarts the clock at 0:00:00 and shows the live badge.
				broadcastElapsedSeconds = 0;
				broadcastTimeText.setText(formatElapsedTime(broadcastElapsedSeconds));
				broadcastLiveIcon.setImageResource(R.drawable.liveview_broadcast_live);

				logMessage(
						"enableOsd == ui_ViewDef.OSD_YOUTUBE_LAYOUT",
						0);
				youtubeLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.INVISIBLE);

				if (broadcastTimer == null) {
					broadcastTimer = new Timer();
					// The task first runs after 1 s and then every 1 s on the Timer thread; the
					// count and text change inside runOnUiThread, so only the UI thread touches
					// them.
					broadcastTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// While paused the text is still rewritten each second, but
									// the count holds.
									if (!pauseToggle.paused) {
										broadcastElapsedSeconds++;
									}
									broadcastTimeText.setText(formatElapsedTime(broadcastElapsedSeconds));
								}
							});
						}
					}, 1000, 1000);
				}
				break;

			case 7:
				evSetMenuLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 33:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 32:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 34:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 35:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 36:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 37:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 38:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;

			case 39:
				normalLayout.setVisibility(View.VISIBLE);
				warningLayout.setVisibility(View.VISIBLE);
				navigationBarLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Cancels the clock and drops the reference so that layout 6 can create a new one; the field
	 * must be non-null when this is called.
	 */
	void stopBroadcastTimer() {
		this.broadcastTimer.cancel();
		this.broadcastTimer = null;
	}

	/**
	 * Hours are not wrapped: 3661 gives "1:01:01" and 90000 gives "25:00:00".
	 */
	String formatElapsedTime(int seconds) {
		return String.format("%01d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * buttonModes values: 0 shows and enables the button, 1 shows the disabled icon and removes
	 * the button's transition bit, and anything else hides it. Indices 6 to 10 only tell 0
	 * from non-zero. Index 0 only acts on 1, by removing the 33554432 bit that the Youtube press
	 * checks.
	 */
	protected void updateCaptureButtons() {
		if (sharedState.previewState.buttonModes[0] != 0) {
			if (sharedState.previewState.buttonModes[0] == 1) {
				modeMain.disableTransitions(33554432L);
			}
		}

		// For index 1, mode 0 only refreshes the EV description icon; other values leave it as it
		// is.
		if (sharedState.previewState.buttonModes[1] == 0) {
			updateEvIcon();
		}

		if (sharedState.previewState.buttonModes[4] == 0) {
			videoButton.setVisibility(View.VISIBLE);
			videoButton.setImageResource(R.drawable.liveview_button_video_normal);
			videoButton.setEnabled(true);
		} else if (sharedState.previewState.buttonModes[4] == 1) {
			videoButton.setVisibility(View.VISIBLE);
			videoButton.setImageResource(R.drawable.liveview_button_video_disable);
			modeMain.disableTransitions(8388608L);
			videoButton.setEnabled(false);
		} else {
			videoButton.setVisibility(View.INVISIBLE);
		}

		if (sharedState.previewState.buttonModes[5] == 0) {
			captureButton.setVisibility(View.VISIBLE);
			captureButton.setImageResource(captureIconResource());
			captureButton.setEnabled(true);
		} else if (sharedState.previewState.buttonModes[5] == 1) {
			captureButton.setVisibility(View.VISIBLE);
			captureButton.setImageResource(captureDisableIconResource());
			modeMain.disableTransitions(4194304L);
			captureButton.setEnabled(false);
		} else {
			captureButton.setVisibility(View.INVISIBLE);
		}

		if (sharedState.previewState.buttonModes[6] == 0) {
			thumbnailButton.setVisibility(View.VISIBLE);
			thumbnailQuickFrame.setVisibility(View.VISIBLE);
		} else {
			thumbnailButton.setVisibility(View.INVISIBLE);
			thumbnailQuickFrame.setVisibility(View.INVISIBLE);
		}

		if (sharedState.previewState.buttonModes[7] == 0) {
			pivButton.setVisibility(View.VISIBLE);
		} else {
			pivButton.setVisibility(View.INVISIBLE);
		}

		if (sharedState.previewState.buttonModes[8] == 0) {
			recordingStopButton.setVisibility(View.VISIBLE);
			recordingStopButton.setImageResource(R.drawable.liveview_button_stop_normal);
		} else {
			recordingStopButton.setVisibility(View.INVISIBLE);
		}

		if (sharedState.previewState.buttonModes[9] == 0) {
			timeLapseStopButton.setVisibility(View.VISIBLE);
			timeLapseStopButton.setImageResource(R.drawable.liveview_button_stop_normal);
		} else {
			timeLapseStopButton.setVisibility(View.INVISIBLE);
		}

		if (sharedState.previewState.buttonModes[10] == 0) {
			broadcastExitButton.setVisibility(View.VISIBLE);
		} else {
			broadcastExitButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Enabling starts a new Timer that, after 1 s and then every 1 s, adds one to recordingTime
	 * and posts 8825; it does not touch a timer already stored. Disabling zeroes recordingTime
	 * whenever a timer exists, whatever reset says, then cancels and clears it.
	 */
	protected void setRecordingTimer(boolean enable, boolean reset) {
		logMessage("[" + "VSF011W-1736" + "]" + " RC_SetRecordingTimer(): " + enable + " " + reset, 1);
		if (enable) {
			if (reset)
				sharedState.previewState.recordingTime = 0;
			sharedState.previewState.recordingTimer = new Timer();
			sharedState.previewState.recordingTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, so recordingTime is changed off the UI thread.
					sharedState.previewState.recordingTime++;
					dispatchCommand(8825);
					}
				}, 1000, 1000);
		} else {
			if (reset)
				sharedState.previewState.recordingTime = 0;
			if (sharedState.previewState.recordingTimer != null) {
				sharedState.previewState.recordingTime = 0;
				sharedState.previewState.recordingTimerRunning = false;
				sharedState.previewState.recordingTimer.cancel();
				sharedState.previewState.recordingTimer = null;
			}
		}
	}
}
