/*
 * Displays spherical video in a TextureView by drawing a decoded video or image texture on a
 * dedicated GL thread, with the camera steered by drags, pinches, double taps and rotation
 * sensors. The caller picks a source with setPlayerMode, calls startRenderThread, and calls play
 * once onSurfaceTextureAvailable has set ST_SURFACE_CREATE. play posts the view's SurfaceTexture
 * to the render thread, which sets up EGL and the scene and then starts one source: IjkMediaPlayer
 * on a file path, a MediaCodec H.264 decoder, or a bitmap-forwarding thread. The last two consume
 * messages that enqueueFrame and enqueueBitmap place in the shared 90-slot frameQueue. Gesture,
 * sensor and new-frame events become Messages to the render thread, which updates camera state and
 * redraws on Choreographer ticks. stop or surface destruction posts a teardown that releases the
 * resources, resets playerMode and quits the render thread, so the next play needs setPlayerMode
 * and startRenderThread again.
 */
package GeneralFunction.Player.player;

import GeneralFunction.MatrixUtils;
import GeneralFunction.NalUnitParser;
import GeneralFunction.Player.gl.EglHelper;
import GeneralFunction.Player.gl.GlUtils;
import GeneralFunction.Player.gl.SceneRenderer;
import GeneralFunction.buffer.FrameInfo;
import GeneralFunction.buffer.PooledBuffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class SphericalVideoPlayer
		extends TextureView
		implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl
{

	private static final String logTag = SphericalVideoPlayer.class.getSimpleName();

	/**
	 * Time of the latest enqueueFrame or enqueueBitmap call, updated even when the frame is
	 * rejected because playback is not running.
	 */
	private long lastFrameTimeMs;
	private long frameStartMs = 0;
	private long frameEndMs = 0;
	private long lastStatsMs = 0;
	private long lastUpdateMs = 0;

	/**
	 * Created by startRenderThread; owns the GL context and must exist before play, because every
	 * request to it goes through sendToRender.
	 */
	private RenderThread renderThread;
	/**
	 * Only set in buffer mode by startDecodePlayback; joined and cleared during teardown on the
	 * render thread.
	 */
	private DecodeThread decodeThread;
	/**
	 * Only set in JPG mode by startMjpgPlayback; paused, interrupted and cleared during teardown.
	 */
	private MjpgThread mjpgThread;
	/**
	 * Handed to IjkMediaPlayer when the render thread prepares the surface in media mode; it is
	 * read at that moment, so it must be set before play.
	 */
	private String videoFilePath;

	/**
	 * Created in startPlayback on the render thread and stopped, released and nulled in
	 * destroySurface; the MediaPlayerControl methods check it for null.
	 */
	protected IjkMediaPlayer mediaPlayer;

	/**
	 * The view's own SurfaceTexture, posted to the render thread by play as the EGL window; its
	 * size also feeds the aspect ratios in drawFrame and updateViewMatrix.
	 */
	private SurfaceTexture surfaceTexture;
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Lifecycle values, also passed to StatusListener: IDLE until the view's surface exists,
	 * SURFACE_CREATE until playback starts, PLAYING, STOPPED after media completion, and DESTROY
	 * reported just before IDLE when stop() tears down.
	 */
	private static final int ST_IDLE = 0;
	private static final int ST_SURFACE_CREATE = 1;
	private static final int ST_PLAYING = 2;
	private static final int ST_STOPPED = 3;
	private static final int ST_DESTROY = 5;

	/**
	 * Levels passed through to PlayerHelper.logMessage.
	 */
	private static final int LOG_E = 0;
	private static final int LOG_W = 1;
	private static final int LOG_D = 2;
	private static final int LOG_I = 3;
	private static final int LOG_V = 4;

	/**
	 * Written from the UI thread (surface callbacks), the render thread (playback start and
	 * teardown) and the media player's prepared and completion callbacks; enqueueFrame and
	 * enqueueBitmap drop input unless it is ST_PLAYING.
	 */
	private int state = ST_IDLE;
	/**
	 * Scroll mode lets drags rotate the view and shifts the azimuth by 90 degrees; motion mode
	 * lets sensor events drive sensorHeadTransform. Teardown resets it to disabled.
	 */
	private int interactiveMode = 0;
	/**
	 * Chooses the source in prepareSurface, the texture type and whether drawFrame latches a
	 * SurfaceTexture. Teardown sets it back to ENABLE_NO_MODE, after which play returns -1 until
	 * it is set again.
	 */
	private int playerMode = 0;
	/**
	 * Read directly by drawFrame on every draw; applyViewPreset only sees it through
	 * MSG_SET_VIEW_TYPE.
	 */
	private int viewType = 0;
	private int viewMode = 0;
	/**
	 * Copied into the decode or JPG thread when it starts; setFrameRate also updates a running
	 * thread.
	 */
	private int frameRate = 30;
	/**
	 * Decoder configuration size, read only when startDecodePlayback creates the DecodeThread.
	 */
	private int videoWidth = 640;
	private int videoHeight = 480;
	/**
	 * Gates drag rotation and both sensor listeners; setEnable also copies it into zoomInEnabled.
	 */
	private boolean enabled = true;
	private boolean zoomInEnabled = true;
	private boolean showThumbnail = false;

	/**
	 * Set once the render thread has initialised EGL so that repeated MSG_WINDOW_CREATE messages
	 * are ignored; cleared in destroySurface.
	 */
	private boolean surfaceReady = false;

	private final String defaultPath = null;
	/**
	 * 1 means a rotation-vector sensor drives RotationVectorListener, 2 means magnetometer plus
	 * accelerometer drive AccelMagListener; the constructor always picks one of the two.
	 */
	private int sensorMode = 0;
	private AccelMagListener orientationListener;
	private RotationVectorListener rotationListener;
	private SensorManager sensorManager;
	/**
	 * Rotation-vector sensor in mode 1, magnetometer in mode 2; secondarySensor is the
	 * accelerometer and is only used in mode 2.
	 */
	private Sensor primarySensor;
	private Sensor secondarySensor;

	/**
	 * Transport controls bound to this view through MediaPlayerControl; a confirmed single tap
	 * toggles them in media mode.
	 */
	private PlayerController mediaController;
	private WindowManager windowManager;
	/**
	 * Surface rotation used to remap sensor matrices; refreshed on every sensor event so turning
	 * the device is followed.
	 */
	private int displayRotation;

	/**
	 * Hand-off between the producers (enqueueFrame, enqueueBitmap) and the consumer thread of the
	 * current mode; put blocks the producer once 90 messages are waiting. Teardown empties it.
	 */
	private BlockingQueue<Message> frameQueue = new ArrayBlockingQueue<Message>(90);
	private StatusListener statusListener = null;
	private TapListener tapListener = null;

	/**
	 * Receives onAdditionalButtonClick events for button 0 only.
	 */
	private ButtonCallback additionalButtonCallback = null;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Handles single-pointer input routed from the touch listener installed in the constructor.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true claims the gesture; GestureDetector needs this to go on to report
			// scrolls and taps.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Drag distances are forwarded in raw pixels, only when enabled and in scroll mode;
			// applyScroll turns them into angles.
			if (isEnabled() && renderThread != null)
			{
				if (interactiveMode == ENABLE_SCROLL_MODE)
				{
					Message msg = Message.obtain();
					msg.what = MSG_SCROLL_VIEW;
					msg.obj = new ScrollDelta(distanceX, distanceY);
					sendToRender(msg);
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (tapListener != null)
			{
				// Taps are ignored unless playback is running, and the listener is called before
				// the controller toggle.
				if (getState() == ST_PLAYING)
				{
					tapListener.onSingleTap(e);

					// Only media mode has a transport controller to toggle; other modes stop after
					// notifying the listener.
					if (playerMode != ENABLE_MEDIA_PLAY)
					{
						return true;
					}
					// GestureDetector passes the down event of the tap here, so the ACTION_DOWN
					// branch is the one that toggles.
					switch (e.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						// Visibility is tracked in the controller's own flag rather than queried,
						// so show/hide and the flag must change together.
						if (!mediaController.getMediaControllerShowingStatus())
						{
							mediaController.show();
							mediaController.setMediaControllerShowingStatus(true);
						} else
						{
							mediaController.hide();
							mediaController.setMediaControllerShowingStatus(false);
						}
						break;
					default:
						break;
					}
				}

			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// Returns true without zooming when zoom is disabled, false after posting the zoom
			// toggle.
			boolean isScale = true;
			Message msg = Message.obtain();
			if (!isZoomInEnabled())
			{
				return isScale;
			}
			// The render thread toggles the camera distance between maxScaleZ and minScaleZ.
			msg.what = MSG_SET_ZOOM_IN;
			sendToRender(msg);
			isScale = false;
			if (tapListener != null)
			{
				tapListener.onDoubleTap(e);
			}
			return isScale;
		}
	};
	/**
	 * Carrier for one onScroll distance pair sent to the render thread.
	 */
	private class ScrollDelta
	{

		float deltaX;
		float deltaY;

		ScrollDelta(float x, float y)
		{
			deltaX = x;
			deltaY = y;
		}
	}

	/**
	 * Handler codes for the render thread. MSG_ON_FRAME_AVAILABLE is the Choreographer tick that
	 * draws; MSG_ON_AVAILABLE only marks that the decoder surface has a new frame.
	 */
	private static final int MSG_WINDOW_CREATE = 1;
	private static final int MSG_ON_FRAME_AVAILABLE = 2;
	private static final int MSG_ON_AVAILABLE = 3;
	private static final int MSG_WINDOW_DESTROY = 4;
	private static final int MSG_SCROLL_VIEW = 5;
	private static final int MSG_SCALE = 6;
	private static final int MSG_UPDATE_ROTATION = 7;
	private static final int MSG_UPDATE_BITMAP = 8;
	private static final int MSG_SET_INTERACTIVE_MODE = 9;
	private static final int MSG_SET_VIEW_TYPE = 10;
	private static final int MSG_SET_VIDEO_SIZE = 11;
	private static final int MSG_SET_ZOOM_IN = 12;
	private static final int MSG_SET_VIEW_MODE = 13;
	private static final int MSG_SET_IS_THUMBNAIL = 14;

	private static final int				DISABLE_INTERACTIVE_MODE	= 0;
	private static final int				ENABLE_SCROLL_MODE			= 1;
	private static final int				ENABLE_MOTION_MODE			= 2;

	/**
	 * Values for playerMode; setPlayerMode accepts anything below 4.
	 */
	private static final int				ENABLE_NO_MODE				= 0;
	private static final int				ENABLE_MEDIA_PLAY			= 1;
	private static final int				ENABLE_BUFFER_PLAY			= 2;
	private static final int				ENABLE_JPG_PLAY				= 3;

	private static void log(String msg, int level)
	{

		PlayerHelper.logMessage(logTag, msg, level);
	}

	/**
	 * Chains to the three-argument constructor, which does all the setup.
	 */
	public SphericalVideoPlayer(Context context)
	{
		this(context, null);
		setSurfaceTextureListener(this);
	}

	public SphericalVideoPlayer(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		setSurfaceTextureListener(this);
	}

	public SphericalVideoPlayer(Context context, AttributeSet attrs, int defStyle)
	{
		// The listener and gesture detectors are set up here so they exist before any touch or
		// surface callback arrives.
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
		setState(ST_IDLE);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		// Sensor choice falls back in three steps: game rotation vector, then plain rotation
		// vector, then magnetometer with accelerometer, which switches sensorMode to 2.
		sensorMode = 1;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

		log("use height sensor", LOG_D);

		if (primarySensor == null)
		{
			primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			log("use general sensor", LOG_D);
			
			if (primarySensor == null)
			{
				log("use low sensor", LOG_D);
				sensorMode = 2;
				primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
		}

		// The controller drives playback back through this view's MediaPlayerControl methods.
		mediaController = new PlayerController(context, this);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(this);
		mediaController.setEnabled(true);

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		displayRotation = windowManager.getDefaultDisplay().getRotation();

		// One pointer goes to the tap/scroll detector, two to the pinch detector; three or more
		// pointers are consumed without action.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean isDelt = true;
				int pointerCount = event.getPointerCount();
				if(pointerCount == 1){
					isDelt = gestureDetector.onTouchEvent(event);
				}else if(pointerCount ==2){
					isDelt = scaleDetector.onTouchEvent(event);
				}
				return isDelt;
			}
		});
	}

	/**
	 * Stores the type for drawFrame and asks the render thread to reset the camera and load the
	 * matching preset; if the render thread does not exist yet, only the stored value takes
	 * effect.
	 */
	public void setViewType(int viewType) {

		this.viewType = viewType;
		log("setViewType:" + viewType, LOG_I);
		Message msg = Message.obtain();
		msg.what = MSG_SET_VIEW_TYPE;
		msg.obj = viewType;
		sendToRender(msg);

	}

	/**
	 * The render thread keeps its own copy for drawing and for preset 0. It only resets the view
	 * here, so maxScaleZ for preset 0 follows the mode that was set before the last setViewType
	 * call.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		log("viewMode:" + viewMode, LOG_I);
		Message msg = Message.obtain();
		msg.what = MSG_SET_VIEW_MODE;
		msg.obj = viewMode;
		sendToRender(msg);
	}

	/**
	 * The flag reaches drawing through the render thread's copy, which this message updates while
	 * also resetting the camera.
	 */
	public void setIsShowThumbNail(boolean isShow){
		this.showThumbnail = isShow;
		log("isShow:" + isShow, LOG_I);
		Message msg = Message.obtain();
		msg.what = MSG_SET_IS_THUMBNAIL;
		msg.obj = isShow;
		sendToRender(msg);
	}

	public void setPlayerStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}
	/**
	 * Overload of View.setOnClickListener by parameter type; a TapListener receives confirmed
	 * single taps and double taps.
	 */
	public void setOnClickListener(TapListener listener)
	{
		tapListener = listener;
	}
	/**
	 * Receives the ST_* values on whichever thread changed the state.
	 */
	public interface StatusListener
	{
		public void onStatusChanged(int status);
	}

	public interface TapListener {

		public void onSingleTap(MotionEvent e);
		public void onDoubleTap(MotionEvent e);
	}

	public interface ButtonCallback {

		public void onAdditionalButton(int buttonId);
	}

	/**
	 * Disabling also turns off zoom; re-enabling turns zoom back on.
	 */
	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
		this.zoomInEnabled = enabled;
	}

	/**
	 * Overrides View.isEnabled with this player's own flag, independent of setEnabled.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setZoomInEnable(boolean enabled)
	{
		this.zoomInEnabled = enabled;
	}

	public boolean isZoomInEnabled()
	{
		return zoomInEnabled;
	}

	/**
	 * Logs and reports only when a listener is set; the state itself is changed separately through
	 * setState.
	 */
	private void notifyStatus( int status)
	{
		if (statusListener != null)
		{
			log("StutasChange:" + status, LOG_I);
			statusListener.onStatusChanged(status);
		}
	}

	public int getState()
	{
		return state;
	}

	private void setState(int status)
	{
		state = status;
	}

	/**
	 * The MediaPlayerControl methods only act in media mode with a live player; elsewhere they do
	 * nothing or return 0 or false.
	 */
	public void start() {
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){
            mediaPlayer.start();
            mediaController.setMediaControllerShowingStatus(false);
		}
	}

	public void pause() {
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
			}
		}
	}

	public int getDuration() {
		int camtDuration = 0;
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){
			camtDuration = (int)mediaPlayer.getDuration();
		}
		return camtDuration;
	}

	/**
	 * Truncates to whole seconds, e.g. 12345 ms is reported as 12000, except when the position
	 * equals the duration, which is returned exactly so the controller reaches the end.
	 */
	public int getCurrentPosition() {
		int mPosition = 0;
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){

			if(mediaPlayer.getDuration() != mediaPlayer.getCurrentPosition()){
				mPosition = (int)mediaPlayer.getCurrentPosition() / 1000;
				mPosition *= 1000;
			}else{
				mPosition = (int)mediaPlayer.getCurrentPosition();
			}
		}
		return mPosition;
	}

	public void seekTo(int i) {
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){
			mediaPlayer.seekTo(i);
		}
	}

	public boolean isPlaying() {
		boolean isPlay = false;
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){
			isPlay = mediaPlayer.isPlaying();
		}
		return isPlay;
	}

	/**
	 * Computed from the playback position rather than buffering and rounded down to an even
	 * percentage: 33 s of 100 s gives 33, reported as 32. A zero duration gives 0.
	 */
	public int getBufferPercentage() {
		int bufferPercentage = 0;
		if(playerMode == ENABLE_MEDIA_PLAY && mediaPlayer != null){
			int duration = (int)mediaPlayer.getDuration();
			if (duration > 0) {
				bufferPercentage = (int)mediaPlayer.getCurrentPosition()*100/duration;
			}
			bufferPercentage = bufferPercentage/2 * 2;
		}
		return bufferPercentage;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * Turns a rotation-vector reading into a 4x4 matrix in the display's orientation, remapping
	 * axes for 0, 90 and 270 degrees and using the raw matrix for 180, then rotates 270 degrees
	 * about X into view space.
	 */
	private float[] buildRotationMatrix(float[] input, int rotation)
	{
		float[] result;
		float[] remapped;

		result = new float[16];
		remapped = new float[16];

		switch (rotation)
		{
		case Surface.ROTATION_0:
			SensorManager.getRotationMatrixFromVector(remapped, input);
			SensorManager.remapCoordinateSystem(remapped, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, result);
			break;

		case Surface.ROTATION_90:
			SensorManager.getRotationMatrixFromVector(remapped, input);
			SensorManager.remapCoordinateSystem(remapped, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_Z, result);
			break;

		case Surface.ROTATION_180:
			SensorManager.getRotationMatrixFromVector(result, input);
			break;
		case Surface.ROTATION_270:
			SensorManager.getRotationMatrixFromVector(remapped, input);
			SensorManager.remapCoordinateSystem(remapped, SensorManager.AXIS_Y, SensorManager.AXIS_Z, result);
			break;
		}

		// Transform the rotation matrix into view space.
		Matrix.rotateM(result, 0, 270, 1, 0, 0);
		return result;
	}

	/**
	 * Same as buildRotationMatrix but from separate gravity and geomagnetic readings; 0 and 180
	 * degrees share the unremapped matrix.
	 */
	private float[] buildOrientationMatrix(float[] geom, float[] grav, int rotation)
	{
		float[] result = new float[16];
		float[] remapped = new float[16];

		switch (rotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			SensorManager.getRotationMatrix(result, null, grav, geom);
			break;
		case Surface.ROTATION_90:
			SensorManager.getRotationMatrix(remapped, null, grav, geom);
			SensorManager.remapCoordinateSystem(remapped, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_Z, result);
			break;
		case Surface.ROTATION_270:
			SensorManager.getRotationMatrix(remapped, null, grav, geom);
			SensorManager.remapCoordinateSystem(remapped, SensorManager.AXIS_Y, SensorManager.AXIS_Z, result);
			break;
		}

		// Transform the rotation matrix into view space.
		Matrix.rotateM(result, 0, 270, 1, 0, 0);
		return result;
	}

	/**
	 * Each call creates a new thread; after teardown the previous one has quit, so this is needed
	 * before every play cycle.
	 */
	public void startRenderThread()
	{
		renderThread = new RenderThread("360RenderThread");
		renderThread.start();
	}

	/**
	 * Returns -1 unless the surface exists and a player mode is set. Otherwise the view's surface
	 * is posted and playback starts later on the render thread, so 0 does not mean the post
	 * reached a running thread.
	 */
	public int play()
	{

		int iResult = 0;
		do
		{
			// Controller flags are reset even when the call then fails.
			mediaController.setMediaControllerShowingStatus(false);
			mediaController.setMediaControllerPlayButtonStatus(true);
			log("Play:" + getState(), LOG_I);

			if (getState() != ST_SURFACE_CREATE)
			{
				log("Invalid operation in status:" + getState(), LOG_E);
				iResult = -1;
				break;
			}

			if (playerMode == ENABLE_NO_MODE)
			{
				log("Invalid operation in mode:" + playerMode, LOG_E);
				iResult = -1;
				break;
			}

			log("[Video Player]Play", LOG_D);
			postSurface(surfaceTexture, surfaceWidth, surfaceHeight);
		} while (false);
		return iResult;

	}
	/**
	 * Runs on the render thread from prepareSurface after the texture is created; the state
	 * switches to playing at once since no decoder needs preparing.
	 */
	private void startMjpgPlayback()
	{
		mjpgThread = new MjpgThread();
		mjpgThread.setFrameRate(frameRate);
		mjpgThread.start();

		log("MJPGThread is start", LOG_I);

		registerSensors();

		setState(ST_PLAYING);
		notifyStatus(ST_PLAYING);
	}

	/**
	 * createVideoSurface needs the EGL context, so this only works from prepareSurface after
	 * eglHelper.init; the decoder renders into that surface.
	 */
	private void startDecodePlayback()
	{
		decodeThread = new DecodeThread(renderThread.createVideoSurface());
		decodeThread.setSize(videoWidth, videoHeight);
		decodeThread.setFrameRate(frameRate);
		decodeThread.start();

		registerSensors();

		setState(ST_PLAYING);
		notifyStatus(ST_PLAYING);
	}

	/**
	 * Runs on the render thread. Throws if the render thread or path is missing; playback itself
	 * starts later in onPrepared, which is when the state becomes ST_PLAYING.
	 */
	private void startPlayback(String videoPath)
	{
		if (renderThread == null)
		{
			throw new java.lang.IllegalStateException("RenderThread has not been initialized");
		}

		if (TextUtils.isEmpty(videoPath))
		{
			throw new java.lang.RuntimeException("Cannot begin playback: video path is empty");
		}

		try {
            mediaPlayer = new IjkMediaPlayer();
            // Options ask IjkMediaPlayer for hardware decoding that tolerates resolution changes.
            mediaPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
            mediaPlayer.setOption(tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
            // In JPG mode no decode surface is attached, since frames arrive as bitmaps.
            if (playerMode != ENABLE_JPG_PLAY) {
                mediaPlayer.setSurface(renderThread.createVideoSurface());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDataSource(getContext(), Uri.parse(videoPath), null);
            // The controller receives a flag for whether the path contains the letter T anywhere.
            if (videoPath.indexOf('T') >= 0) {
                mediaController.pathHasT = true;
            } else {
                mediaController.pathHasT = false;
            }

            mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    // The video size goes to the render thread for the aspect ratio before
                    // playback starts.
                    Message msg = Message.obtain();
                    msg.what = MSG_SET_VIDEO_SIZE;
                    msg.arg1 = mediaPlayer.getVideoWidth();
                    msg.arg2 = mediaPlayer.getVideoHeight();
                    mediaController.position = 0;
                    sendToRender(msg);
                    startPlayer();
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {

                }
            });

            // Preparation is asynchronous; the completion listener below is attached after this
            // call.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    try {
                        // Waits 80 ms, then stops the player and reports ST_STOPPED; the player is
                        // only released in teardown.
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.stop();
                    log("Video play complete", LOG_I);
                    setState(ST_STOPPED);
                    notifyStatus(ST_STOPPED);
                }
            });
        } catch (IOException e) {
            // A failed setDataSource is only printed; sensors are still registered and the state
            // stays ST_SURFACE_CREATE.
            e.printStackTrace();
        }

		registerSensors();
	}

	/**
	 * Creates a new listener object on each call; mode 1 samples as fast as possible, mode 2
	 * registers one listener for both sensors at normal rate. releaseResources unregisters
	 * whichever listener the mode uses.
	 */
	private void registerSensors()
	{
		log("startGsensor:" + sensorMode, LOG_D);
		switch (sensorMode)
		{
		case 1:
				rotationListener = new RotationVectorListener();
				sensorManager.registerListener(rotationListener, primarySensor, SensorManager.SENSOR_DELAY_FASTEST);
			break;
		case 2:
			orientationListener = new AccelMagListener();
			sensorManager.registerListener(orientationListener, primarySensor, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(orientationListener, secondarySensor, SensorManager.SENSOR_DELAY_NORMAL);
			break;
		default:
			break;
		}
	}

	/**
	 * Called from onPrepared; start is skipped if the player already plays.
	 */
	private void startPlayer()
	{
		if(!mediaPlayer.isPlaying()){
			mediaPlayer.start();
		}
		setState(ST_PLAYING);
		notifyStatus( ST_PLAYING);
	}

	/**
	 * Handled only once per render thread lifetime because prepareSurface checks surfaceReady.
	 */
	public void postSurface(SurfaceTexture surfaceTexture, int width, int height)
	{
		Message msg = Message.obtain();
		msg.what = MSG_WINDOW_CREATE;
		msg.obj = surfaceTexture;
		msg.arg1 = width;
		msg.arg2 = height;
		sendToRender(msg);
	}

	/**
	 * Runs on the producer's thread, which blocks when 90 messages are waiting. The message has
	 * what 0 and the frame size in arg1/arg2; the decode thread marks the buffer free after
	 * copying it. A rejected buffer is not marked free here.
	 */
	public void enqueueFrame(PooledBuffer this_buffer, int width, int height)
	{
		lastFrameTimeMs = System.currentTimeMillis();
		if (getState() == ST_PLAYING)
		{
			Message msg = new Message();
			msg.obj = this_buffer;
			msg.arg1 = width;
			msg.arg2 = height;

			try {
				frameQueue.put(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			log("360 Player can't receive Buffer ", LOG_E);
		}
	}

	public void enqueueBitmap(Bitmap bmept, int width, int height)
	{
		// In JPG mode MjpgThread forwards this very message to the render handler, which is why it
		// carries MSG_UPDATE_BITMAP.
		lastFrameTimeMs = System.currentTimeMillis();
		if (getState() == ST_PLAYING)
		{
			Message msg = new Message();
			msg.what = MSG_UPDATE_BITMAP;
			msg.obj = bmept;
			msg.arg1 = width;
			msg.arg2 = height;

			try {
				frameQueue.put(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else
		{
			log("360 Player can't receive Bitmap ", LOG_E);
		}
	}

	public void stop()
	{
		// Tears down with a final clear of the surface, then reports DESTROY and IDLE from the
		// render thread.
		releaseResources(false);
	}

	/**
	 * Sensor listeners are removed here on the calling thread; GL, player and decoder resources
	 * are released on the render thread when it handles MSG_WINDOW_DESTROY.
	 */
	private void releaseResources(boolean surfaceDestroyed)
	{
		log("releaseResources "+surfaceDestroyed, LOG_I);

		mediaController.setMediaControllerShowingStatus(false);
		mediaController.hide();

		if (sensorMode != 0)
		{
			switch (sensorMode)
			{
			case 1:
				// unregisterListener with only the listener removes it from every sensor, which
				// covers both sensors in mode 2.
				sensorManager.unregisterListener(rotationListener);
				break;
			case 2:
				sensorManager.unregisterListener(orientationListener);
				break;
			}
		}

		Message msg = new Message();
		msg.what = MSG_WINDOW_DESTROY;
		msg.obj = surfaceDestroyed;
		sendToRender(msg);
	}

	public void setVideoFilePath(String videoPath)
	{
		this.videoFilePath = videoPath;
	}

	/**
	 * Also updates a running decode or JPG thread; media mode ignores it.
	 */
	public void setFrameRate(int frameRate)
	{
		this.frameRate = frameRate;
		switch (playerMode)
		{
		case ENABLE_NO_MODE:
			break;
		case ENABLE_MEDIA_PLAY:
			break;
		case ENABLE_BUFFER_PLAY:
			if (decodeThread != null)
				decodeThread.setFrameRate(frameRate);
			break;
		case ENABLE_JPG_PLAY:
			if (mjpgThread != null)
				mjpgThread.setFrameRate(frameRate);
			break;
		}
	}

	public void setVideoSize(int width, int height)
	{
		this.videoWidth = width;
		this.videoHeight = height;
	}

	/**
	 * Values 0 to 3 map to the ENABLE_*_PLAY modes; larger values are logged and ignored.
	 */
	public void setPlayerMode(int mode)
	{
		if (mode < 4)
		{
			this.playerMode = mode;
		}
		else
		{
			log("Not support player mode:" + mode, LOG_E);
		}
	}
	public int getPlayerMode()
	{
		return playerMode;
	}
	/**
	 * The render thread resets the sensor rotation to identity and the touch angles, so switching
	 * modes starts from a neutral view.
	 */
	public void setInteractiveMode(int iMode)
	{
		log("setInteractiveMode:" + iMode, LOG_I);
		this.interactiveMode = iMode;
		Message msg = Message.obtain();
		msg.what = MSG_SET_INTERACTIVE_MODE;
		msg.arg1 = iMode;
		sendToRender(msg);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		log("onSurfaceTextureAvailable:" + width + "x" + height, LOG_I);
		// Only records the surface and reports ST_SURFACE_CREATE; rendering starts when play is
		// called.
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		this.surfaceTexture = surfaceTexture;
		setState(ST_SURFACE_CREATE);
		notifyStatus(ST_SURFACE_CREATE);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		// Intentional
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{

		log("onSurfaceTextureDestroyed", LOG_I);
		// Teardown is posted with surfaceDestroyed true so the render thread neither clears the
		// gone surface nor reports states; IDLE is reported here instead.
		releaseResources(true);
		setState(ST_IDLE);
		notifyStatus(ST_IDLE);

		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{

		// Intentional
	}

	/**
	 * Sends a message to the GL renderer thread.
	 */
	private int sendToRender(Message msg)
	{
		// Returns 0 whenever the render thread object exists, even if its handler is gone and
		// postMessage drops the message.
		if (renderThread != null)
		{
			renderThread.postMessage(msg);
		}
		else
		{
			log("objRenderThread is null!", LOG_E);
			return -1;
		}
		return 0;
	}

	protected void onAdditionalButtonClick(int buttonId)
	{
		// Only button id 0 is passed on to the callback.
		switch (buttonId)
		{
		case 0:
			notifyAdditionalButton(0);
			break;
		default:
			break;
		}
	}

	public void setAdditionalButtonCallback(ButtonCallback callback)
	{
		additionalButtonCallback = callback;
	}

	private void notifyAdditionalButton(int buttonId)
	{
		if (additionalButtonCallback != null)
		{
			log("AdditionalButtonClick:" + buttonId, LOG_I);
			additionalButtonCallback.onAdditionalButton(buttonId);
		}
	}

	/**
	 * Render thread: owns the GL context and handles the messages posted by the player.
	 *
	 * <p>The GL surface is created when a valid SurfaceTexture is posted for rendering into.
	 */
	private class RenderThread extends HandlerThread
	{
		/**
		 * Null until start() and again after destroySurface; postMessage drops messages while it
		 * is null.
		 */
		private Handler handler;
		/**
		 * Decoder-side texture created by createVideoSurface, not the view's SurfaceTexture used
		 * as the EGL window.
		 */
		private SurfaceTexture surfaceTexture;
		private SceneRenderer sceneRenderer;

		/**
		 * newFrameAvailable is set by decoder frame callbacks and needsRedraw by camera changes;
		 * drawFrame renders only when one is set and clears both.
		 */
		private boolean newFrameAvailable;
		private boolean needsRedraw;

		// View parameters.
		private float verticalFieldOfView = 70.0f; // the field of view is 70 degrees
		/**
		 * Clip distances and camera distance limits; applyViewPreset replaces them, and applyZoom
		 * clamps cameraZPosition to [minScaleZ, maxScaleZ].
		 */
		private float nearClippingPlane = 100.0f;
		private float farClippingPlane = 1500.0f;
		private float defaultCameraZ = 150.0f;
		private float maxScaleZ = 715.f;
		private float minScaleZ = -188.f;

		/**
		 * Re-posted on every draw tick, so it forms a vsync-paced loop while the EGL context
		 * exists.
		 */
		private Choreographer.FrameCallback frameCallback = new FrameTickCallback();
		/**
		 * -1 means no texture; destroySurface deletes it only when set.
		 */
		private int videoTextureID = -1;
		/**
		 * Starts at 1x1 so the aspect ratio stays finite before the first size arrives.
		 */
		private int textureWidth = 1;
		private int textureHeight = 1;
		private float[] surfaceTransform = new float[16];
		/**
		 * headTransform is set once to a 90 degree X rotation in prepareSurface;
		 * sensorHeadTransform holds the latest device rotation and is identity outside motion
		 * mode.
		 */
		private float[] headTransform = new float[16];
		private float[] modelView = new float[16];
		private float[] modelViewProjection = new float[16];
		private float[] sensorHeadTransform = new float[16];
		private float eyePos[] = new float[3];
		/**
		 * Touch angles in degrees; the vertical one is clamped to ±85 in updateViewMatrix.
		 */
		private float horizontalTouchAngle = 0.0f;
		private float verticalTouchAngle = 0.0f;
		private float cameraZPosition = defaultCameraZ;
		/**
		 * Render-thread copies of the outer fields, updated only by their messages.
		 */
		private boolean showThumbnail = false;
		private int viewMode = 0;
		/**
		 * Nulled in destroySurface, so this thread cannot render again after teardown.
		 */
		private EglHelper eglHelper = new EglHelper();

		public RenderThread(String name)
		{
			super(name);
		}

		/**
		 * Adds a new message to the queue to be processed on the render thread.
		 */
		public int postMessage(Message msg)
		{
			// Drops the message and returns -1 before start has created the handler or after
			// teardown.
			if (handler == null)
			{
				return -1;
			}

			handler.sendMessage(msg);
			return 0;
		}

		/**
		 * Starts the thread and creates the handler that dispatches the render messages.
		 */
		@Override
		public synchronized void start()
		{
			// getLooper blocks until the new thread's looper exists, so the handler is ready when
			// start returns; messages posted earlier are dropped by postMessage.
			super.start();
			handler = new Handler(getLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
					case MSG_WINDOW_CREATE:
						prepareSurface((SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
						break;
					case MSG_WINDOW_DESTROY:
						destroySurface((boolean) msg.obj);
						break;
					case MSG_ON_FRAME_AVAILABLE:
						drawFrame();
						break;
					case MSG_ON_AVAILABLE:
						markFrameAvailable();
						break;
					case MSG_SCALE:
						applyZoom((float) msg.obj, false);
						break;
					case MSG_SCROLL_VIEW:
						applyScroll((ScrollDelta) msg.obj);
						break;
					case MSG_UPDATE_ROTATION:
						// The handler keeps its own copy of the rotation matrix sent from the
						// sensor thread.
						sensorHeadTransform = ((float[]) msg.obj).clone();
						needsRedraw = true;
						break;
					case MSG_SET_INTERACTIVE_MODE:
						// Mode changes also reset the sensor rotation to identity.
						Matrix.setIdentityM(sensorHeadTransform, 0);
						resetView();
						needsRedraw = true;
						break;
					case MSG_UPDATE_BITMAP:
						uploadBitmap((Bitmap) msg.obj);
						break;
					case MSG_SET_VIDEO_SIZE:
						// Used only as the texture aspect ratio in drawFrame.
						textureWidth = msg.arg1;
						textureHeight = msg.arg2;
						break;
					case MSG_SET_ZOOM_IN:
						applyZoom(0, true);
						break;
					case MSG_SET_VIEW_TYPE:
						// The camera is reset before the preset loads, so cameraZPosition takes
						// the previous preset's defaultCameraZ.
						resetView();
						applyViewPreset((int) msg.obj);
						needsRedraw = true;
						break;
					case MSG_SET_VIEW_MODE:
						viewMode = (int) msg.obj;
						resetView();
						needsRedraw = true;
						break;
					case MSG_SET_IS_THUMBNAIL:
						showThumbnail = (boolean) msg.obj;
						resetView();
						needsRedraw = true;
						break;
					}
				}
			};
		}
		/**
		 * Uploads the bitmap into videoTextureID on this thread's EGL context and requests a
		 * redraw; the size is taken even from a recycled bitmap, whose pixels are skipped.
		 */
		private void uploadBitmap(Bitmap bmt)
		{
			textureWidth = bmt.getWidth();
			textureHeight = bmt.getHeight();
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, videoTextureID);

			if (!bmt.isRecycled())
			{
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmt, 0);
			}
			else
			{
				log("updateBitmap with recycle bitmap!", LOG_W);
			}

			needsRedraw = true;
		}

		/**
		 * Creates the surface object that will be passed to the media player or the decoder.
		 */
		private Surface createVideoSurface()
		{
			// Each call creates a fresh texture and SurfaceTexture and overwrites the previous
			// ones. Frames rendered into the returned Surface only set newFrameAvailable; the next
			// Choreographer tick latches and draws them.
			if (!eglHelper.hasContext())
			{
				throw new java.lang.IllegalStateException("Cannot get video decode surface without GL context");
			}

			videoTextureID = GlUtils.createTexture(playerMode);
			surfaceTexture = new SurfaceTexture(videoTextureID);
			surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
			{
				@Override
				public void onFrameAvailable(SurfaceTexture surface)
				{
					Message msg = Message.obtain();
					msg.what = MSG_ON_AVAILABLE;
					postMessage(msg);
				}
			});

			return new Surface(surfaceTexture);
		}

		/**
		 * Prepares the surface.
		 */
		private void prepareSurface(SurfaceTexture this_surface, int w, int h)
		{
			log("surfacePrepare w: " + w + " h: " + h, LOG_I);
			// Runs once per thread lifetime: EGL must be initialised before any GL call, the frame
			// loop and projection come next, and only then is the source started, since the decode
			// surface needs the context. The aspect is w/h, e.g. 1920x1080 gives 1.78.
			if (!surfaceReady)
			{
				log("Create Surface lPlayerMode:" + playerMode, LOG_D);
				surfaceReady = true;
				eglHelper.init(this_surface);
				Choreographer.getInstance().postFrameCallback(frameCallback);
				GLES20.glViewport(0, 0, w, h);
				GlUtils.checkGlError("glViewport");
				Matrix.perspectiveM(modelViewProjection, 0, verticalFieldOfView, (float) w / h, nearClippingPlane, farClippingPlane);
				Matrix.setIdentityM(modelView, 0);
				Matrix.setRotateM(headTransform, 0, 90, 1, 0, 0);
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				sceneRenderer = new SceneRenderer(getContext(), playerMode);
				switch (playerMode)
				{
				case ENABLE_MEDIA_PLAY:
					startPlayback(videoFilePath);
					break;
				case ENABLE_BUFFER_PLAY:
					startDecodePlayback();
					break;
				case ENABLE_JPG_PLAY:
					log("Create Surface MODE_JPEG", LOG_D);
					// JPG mode needs no SurfaceTexture, only a plain texture for uploadBitmap.
					videoTextureID = GlUtils.createTexture(playerMode);
					startMjpgPlayback();
					if (defaultPath != null)
					{
						startPlayback(defaultPath);
					}
					break;
				default:
					break;
				}
				// Sensor rotation starts at identity until the first sensor message.
				Matrix.setIdentityM(sensorHeadTransform, 0);
			}
		}

		/**
		 * Draws a frame when new content is available or a redraw was requested.
		 */
		private void drawFrame()
		{
			if (eglHelper.hasContext())
			{
				// The callback is re-posted before drawing, so ticks keep coming even when nothing
				// has changed.
				Choreographer.getInstance().postFrameCallback(frameCallback);

				if (newFrameAvailable || needsRedraw)
				{
					eglHelper.makeCurrent();

					if(playerMode != ENABLE_JPG_PLAY){
						// Latches the newest decoder frame into the texture and reads its
						// transform; JPG mode has no SurfaceTexture to latch.
						surfaceTexture.updateTexImage();
						surfaceTexture.getTransformMatrix(surfaceTransform);
					}

					if(playerMode == ENABLE_JPG_PLAY){
						// Fixed texture transform for bitmaps that maps t to 1 - t, flipping the
						// image vertically and leaving s unchanged.
						surfaceTransform = new float[] { 1f,  0f,  0f,  0f,
														0f, -1f,  0f,  0f,
														0f,  0f,  1f,  0f,
														0f,  1f,  0f,  1f };
					}

                    updateViewMatrix();
                    
                    // ration compares texture and screen aspect, e.g. a 1920x960 video on a
                    // 1080x1920 surface gives 2.0 / 0.5625 = 3.56.
                    float ratio = (float)textureWidth/(float)textureHeight;
                    float screen_ratio = (float)surfaceWidth/(float)surfaceHeight;
                    float ration = ratio/screen_ratio;

					sceneRenderer.draw(videoTextureID, surfaceTransform, headTransform, modelView, modelViewProjection, sensorHeadTransform,
							viewType, playerMode, ration, viewMode, surfaceHeight, surfaceWidth, showThumbnail);
					eglHelper.swapBuffers();

					if (newFrameAvailable)
					{
						newFrameAvailable = false;

					}
					if (needsRedraw)
					{
						needsRedraw = false;
					}
				}
			}
		}

		/**
		 * Resets the touch angles and the camera distance.
		 */
		private void resetView()
		{
			// Returns the camera to the current defaultCameraZ and centres the angles; matrices
			// are rebuilt on the next draw.
			verticalTouchAngle = 0.0f;
			horizontalTouchAngle = 0.0f;
			cameraZPosition = defaultCameraZ;
		}

		/**
		 * Called before each frame to update the modelView matrix based on the current touch angles.
		 */
		private void updateViewMatrix()
		{
			// The near plane follows the camera distance, e.g. 150 at the default; a negative
			// distance uses 0.
			float w = surfaceWidth;
			float h = surfaceHeight;
			float aspect = w / h;
			
			if (cameraZPosition < 0){
				Matrix.perspectiveM(modelViewProjection, 0, verticalFieldOfView, aspect, 0, farClippingPlane);	
			}else{
				Matrix.perspectiveM(modelViewProjection, 0, verticalFieldOfView, aspect, cameraZPosition, farClippingPlane);
			}
		
			//adjust the vertical touch angle to not let the user look too far down/up
			verticalTouchAngle = Math.max(-85.0f, Math.min(85.0f, verticalTouchAngle));

			// The eye sits on a sphere of radius cameraZPosition. With both angles 0 in scroll
			// mode, polar and azimuth are 90 degrees, so the eye is at (0, 0, 150); other modes
			// start at (150, 0, 0). The ±85 clamp above keeps the view direction from becoming
			// parallel to the (0, 1, 0) up vector, where setLookAtM has no defined orientation.
			float polar = (float) Math.toRadians(90.0f - verticalTouchAngle);
			float azimuth;
			if(interactiveMode == ENABLE_SCROLL_MODE){
				azimuth = (float) Math.toRadians(horizontalTouchAngle + 90.0f);
			}
			else
			{
				azimuth = (float) Math.toRadians(horizontalTouchAngle);
			}

			eyePos[0] = (float) (cameraZPosition * Math.sin(polar) * Math.cos(azimuth));
			eyePos[1] = (float) (cameraZPosition * Math.cos(polar));
			eyePos[2] = (float) (cameraZPosition * Math.sin(polar) * Math.sin(azimuth));

			// The target lies on the same ray at radius minScaleZ - 100; for preset 0 that is
			// -288, on the far side of the origin, so the camera looks back through the centre.
			float[] centerPos = new float[3];
			centerPos[0] = (float) ((minScaleZ - 100) * Math.sin(polar) * Math.cos(azimuth));
			centerPos[1] = (float) ((minScaleZ - 100) * Math.cos(polar));
			centerPos[2] = (float) ((minScaleZ - 100) * Math.sin(polar) * Math.sin(azimuth));

			Matrix.setLookAtM(modelView, 0, eyePos[0], eyePos[1], eyePos[2], centerPos[0], centerPos[1], centerPos[2], 0.0f, 1.0f, 0.0f);
		}

		/**
		 * Called on the render thread when there is a new frame available.
		 */
		private void markFrameAvailable()
		{
			newFrameAvailable = true;
		}

		/**
		 * Shuts down the GL context.
		 *
		 * @param surfaceDestroyed true if the surface has already been destroyed, so it is not cleared.
		 */
		private void destroySurface(boolean surfaceDestroyed)
		{
			// Order matters: the frame callback and handler go first so no further draws run, the
			// player and decoder stop before the textures they render into are deleted, and quit()
			// at the end discards any messages still queued.
			log("surfaceDestroy", LOG_D);
			playerMode = ENABLE_NO_MODE;
			surfaceReady = false;
			Choreographer.getInstance().removeFrameCallback(frameCallback);

			handler = null;

			// No need to clear the surface if it has already been destroyed.
			if (!surfaceDestroyed)
			{
				// Clears the view to black once so the last frame does not remain visible.
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GlUtils.checkGlError("glClear");
				eglHelper.swapBuffers();
			}

			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				log("ijkPlayer release S", LOG_D);
				mediaPlayer.release();
				log("ijkPlayer release E", LOG_D);
				mediaPlayer = null;
			}

			if (decodeThread != null)
			{
				// requestStop ends input feeding. The interrupt ends the loop, after which the
				// thread returns queued buffers and releases the codec; it is waited for, so that
				// happens before the queue is cleared below.
				decodeThread.requestStop();
				decodeThread.interrupt();
				try {
					decodeThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				decodeThread = null;
			}
			if (mjpgThread != null)
			{
				mjpgThread.pauseDispatch();
				// The JPG thread is interrupted but not joined; pauseDispatch first stops it from
				// forwarding more bitmaps.
				mjpgThread.interrupt();
				mjpgThread = null;
			}

			if (videoTextureID != -1)
			{
				int[] textures = new int[1];
				textures[0] = videoTextureID;
				GLES20.glDeleteTextures(1, textures, 0);
				videoTextureID = -1;
			}

			if (surfaceTexture != null)
			{
				surfaceTexture.release();
				surfaceTexture = null;
				newFrameAvailable = false;
			}

			Matrix.setIdentityM(sensorHeadTransform, 0);
			// Interactive mode and player mode both return to off, so callers must set them again
			// for the next session.
			interactiveMode = DISABLE_INTERACTIVE_MODE;
			needsRedraw = false;
			eglHelper.release();
			eglHelper = null;
			if (sceneRenderer != null)
				sceneRenderer.release();
			sceneRenderer = null;
			// Drops anything still queued, e.g. bitmaps the JPG thread had not forwarded; the
			// decode thread has already freed its buffers.
			frameQueue.clear();
			// States are reported only for stop(); onSurfaceTextureDestroyed reports IDLE itself.
			if (surfaceDestroyed == false)
			{
				setState(ST_DESTROY);
				notifyStatus(ST_DESTROY);
				setState(ST_IDLE);
				notifyStatus(ST_IDLE);
			}
			quit();
		}

		/**
		 * Handles panning gestures.
		 */
		private void applyScroll(ScrollDelta delta)
		{
			// 0.1 degree per pixel with the sign flipped, e.g. a distanceX of 50 turns
			// horizontalTouchAngle by -5 degrees.
			horizontalTouchAngle += -delta.deltaX * 0.1f;
			verticalTouchAngle += -delta.deltaY * 0.1f;
			needsRedraw = true;
		}

		/**
		 * Handles zoom gestures.
		 */
		private void applyZoom(float scale, boolean btn)
		{
			// A double tap (btn) jumps to maxScaleZ, or to minScaleZ if already there. A pinch
			// factor is truncated to int: 1.03 gives 1 and lowers cameraZPosition by 20, 0.97
			// gives 0 and raises it by 20, as does any factor of 2 or more. The result is clamped,
			// e.g. to [-188, 715] for preset 0.
			float step = 20.0f;
			if (btn)
			{
				if (cameraZPosition != maxScaleZ)
				{
					cameraZPosition = maxScaleZ;
				}
				else
				{
					cameraZPosition = minScaleZ;
				}
			}
			else
			{
				step = ((int) scale == 1) ? -20.0f : 20.0f;
				cameraZPosition += step;
			}

			if (cameraZPosition < minScaleZ)
			{
				cameraZPosition = minScaleZ;
			}
			else if (cameraZPosition > maxScaleZ)
			{
				cameraZPosition = maxScaleZ;
			}

			needsRedraw = true;
		}

		private class FrameTickCallback implements Choreographer.FrameCallback
		{
			@Override
			public void doFrame(long frameTimeNanos)
			{
				// Choreographer.getInstance belongs to the calling looper, so this runs on the
				// render thread and posts the draw to itself.
				Message msg = Message.obtain();
				msg.what = MSG_ON_FRAME_AVAILABLE;
				postMessage(msg);
			}
		}

		private void applyViewPreset(int this_type)
		{
			// Three presets; any other type keeps the current values. Preset 0 caps zoom at 200
			// when viewMode is 1, else 715; preset 2 sets both the minimum and default distance to
			// 500.
			switch (this_type)
			{
			case 0:
				verticalFieldOfView = 70.0f;
				nearClippingPlane = 100.0f;
				farClippingPlane = 1500.0f;
				defaultCameraZ = 150.0f;
				if (viewMode == 1){
					maxScaleZ = 200.f;
				}else{
					maxScaleZ = 715.f;
				}
				minScaleZ = -188.f;
				break;
			case 1:
				verticalFieldOfView = 90.0f;
				nearClippingPlane = 100.0f;
				farClippingPlane = 2000.0f;
				defaultCameraZ = 150.0f;
				maxScaleZ = 160.f;
				minScaleZ = -188.f;
				break;
			case 2:
				verticalFieldOfView = 40.0f;
				nearClippingPlane = 100.0f;
				farClippingPlane = 2000.0f;
				defaultCameraZ = 500.0f;
				minScaleZ = 500.0f;
				maxScaleZ = 1500.0f;
				break;
			}
		}
	}

	/**
	 * Sends a display-remapped rotation matrix to the render thread for each reliable
	 * rotation-vector event while enabled and in motion mode.
	 */
	public class RotationVectorListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// Do nothing.
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Accuracy 0 is SENSOR_STATUS_UNRELIABLE; such readings are dropped.
			if (event.accuracy == 0)
			{
				return;
			}
			if (isEnabled() && (interactiveMode == ENABLE_MOTION_MODE))
			{
				displayRotation = windowManager.getDefaultDisplay().getRotation();
				Message msg = Message.obtain();
				msg.what = MSG_UPDATE_ROTATION;
				msg.obj = buildRotationMatrix(event.values, displayRotation);
				sendToRender(msg);
			}
		}
	}

	/**
	 * Combines the latest magnetometer and accelerometer readings into an orientation matrix; the
	 * first complete pair is sent as is, later ones only after a change of more than 2 degrees,
	 * smoothed 20% toward the new angles.
	 */
	public class AccelMagListener implements SensorEventListener
	{
		/**
		 * Latest reading per sensor; both must have arrived before anything is sent.
		 * currentOrientation is the last matrix sent.
		 */
		private float[] geomagneticMatrix = null;
		private float[] gravityMatrix = null;
		private float[] currentOrientation = null;
		private int counter = 0;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// Do nothing.
		}

		/**
		 * Moves the current angle a fifth of the way towards the desired one, taking the wrap at ±π into account.
		 */
		private float smoothAngle(float desiredAngle, float currentAngle)
		{
			// Example across the wrap: desired 3.0 and current -3.0 differ by 6.0 > π; current is
			// not positive, so the result is -3.0 - 0.2 × 0.283 = -3.057, a step toward -π rather
			// than through zero. Results are not rewrapped into [-π, π].
			if (Math.abs((desiredAngle - currentAngle)) > Math.PI)
			{
				if (currentAngle > 0)
				{
					return (float) (0.2f * (Math.PI * 2 - currentAngle + desiredAngle) + currentAngle);
				}
				else
				{
					return (float) (currentAngle - 0.2f * (currentAngle + (Math.PI * 2) - desiredAngle));
				}
			}
			else
			{
				return (desiredAngle - currentAngle) * 0.2f + currentAngle;
			}
		}

		private float magnitude(float i1, float i2, float i3)
		{
			// Euclidean length of three Euler angles, used as a single measure of orientation.
			return (float) Math.sqrt(i1 * i1 + i2 * i2 + i3 * i3);
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (isEnabled())
			{
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				{
					geomagneticMatrix = event.values;
				}
				else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{
					gravityMatrix = event.values;
				}

				// Get rotation matrix given the gravity and geomagnetic matrices.
				if (interactiveMode == ENABLE_MOTION_MODE && geomagneticMatrix != null && gravityMatrix != null)
				{
					// Rotation is re-read each event so the remap follows the current display
					// orientation.
					displayRotation = windowManager.getDefaultDisplay().getRotation();
					float[] fResult = buildOrientationMatrix(geomagneticMatrix, gravityMatrix, displayRotation);
					if (currentOrientation != null)
					{
						counter++;
						float[] vNow = MatrixUtils.getEulerAngles(fResult);

						float[] vTmp = MatrixUtils.getEulerAngles(currentOrientation);

						if (counter > 0)
						{
							counter = 0;
							float nowVal = magnitude(vNow[0], vNow[1], vNow[2]);
							float oldVal = magnitude(vTmp[0], vTmp[1], vTmp[2]);

							// Only the difference in lengths is tested against 2 degrees (about
							// 0.0349 rad), so a change that keeps the length the same is not sent.
							float diff = Math.abs(nowVal - oldVal);
							double threshold = Math.toRadians(2);

							if (diff > threshold)
							{
								float[] now = new float[3];
								now[0] = smoothAngle(vNow[0], vTmp[0]);
								now[1] = smoothAngle(vNow[1], vTmp[1]);
								now[2] = smoothAngle(vNow[2], vTmp[2]);

								// The smoothed matrix, not the raw reading, becomes the reference,
								// so repeated readings converge 20% per event until within the
								// threshold.
								currentOrientation = MatrixUtils.rotationMatrix(now[0], now[1], now[2]);
								Message msg = Message.obtain();
								msg.what = MSG_UPDATE_ROTATION;
								msg.obj = currentOrientation.clone();
								sendToRender(msg);
							}
						}
					}
					else
					{
						// First complete reading: stored and sent unsmoothed.
						currentOrientation = fResult.clone();
						Message msg = Message.obtain();
						msg.what = MSG_UPDATE_ROTATION;
						msg.obj = fResult.clone();
						sendToRender(msg);
					}

				}
			}
		}
	}

	/**
	 * Forwards each pinch step's scale factor to the render thread while zoom is enabled;
	 * applyZoom only looks at its integer part.
	 */
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (isZoomInEnabled())
			{
				if (renderThread != null)
				{
					float scaleFactor = detector.getScaleFactor();
					Message msg = Message.obtain();
					msg.what = MSG_SCALE;
					msg.obj = scaleFactor;
					sendToRender(msg);
				}
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// Returning true is needed for the detector to deliver onScale for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			// Do nothing.
		}
	}

	/**
	 * Feeds H.264 buffers from frameQueue into a MediaCodec that renders to the render thread's
	 * video surface, pacing output by queue depth. Feeding begins only at a buffer
	 * NalUnitParser.isValidNal accepts and returns to that wait when more than 30 messages are
	 * queued. When interrupted it frees queued buffers and releases the codec.
	 */
	private class DecodeThread extends Thread
	{
		private MediaCodec codec;
		private int frame_rate = 30;
		private int width = 640;
		private int height = 480;
		/**
		 * Initial delay computeDelay(30, 0) = 1000 / 31 = 32 ms.
		 */
		private int frameSendDelay = computeDelay(frame_rate, 0);
		/**
		 * Starts at 0 so the first output check runs at once.
		 */
		private long lastDummyframeTimeMs = 0;
		private int frameCount = 0;
		/**
		 * Set by teardown and by end of stream; it stops feeding but not output, which continues
		 * until interrupt.
		 */
		private boolean requestStop = false;
		/**
		 * Metadata for each buffer queued to the codec, keyed by the pts from getKey and removed
		 * when the matching output appears.
		 */
		private ArrayList<FrameInfo> mFrameInfoLIst = new ArrayList<FrameInfo>();
		private Surface mySurface;

		public DecodeThread(Surface surface)
		{
			mySurface = surface;
		}

		public void setFrameRate(int frameRate)
		{
			frame_rate = frameRate;
			frameSendDelay = computeDelay(frame_rate, 0);
		}

		public void setSize(int videoWidth, int videoHeight)
		{
			this.width = videoWidth;
			this.height = videoHeight;
		}

		private int computeDelay(int frameRate, int queueSize)
		{
			// The queue term simplifies to 0.4 × queueSize, so the delay is 1000 / (frameRate +
			// 0.4 × queueSize + 1) ms: 30 fps with an empty queue gives 32 ms, with 20 queued 1000
			// / 39 = 25 ms, so output speeds up as a backlog grows. A frame rate of 0 makes the
			// float expression NaN, which casts to 0.
			return (int) ((1000.0f) / (frameRate + queueSize / (frameRate / 6.0f) * (frameRate / 15.0f) + 1));
		}

		private FrameInfo takePendingFrame(long presentationTimeUs)
		{

			FrameInfo res = null;
			// Walks backwards so removals don't shift unvisited indices. Older entries are dropped
			// as frames the decoder did not output, newer ones stay; e.g. pending pts 5, 6, 7 and
			// output 6 removes 5 with a log, returns 6 and keeps 7.
			for (int i = mFrameInfoLIst.size() - 1; i >= 0; i--)
			{
				long pts = mFrameInfoLIst.get(i).getPts();
				if (pts < presentationTimeUs)
				{
					mFrameInfoLIst.remove(i);
					log("Frame decode fail:" + pts + "<" + presentationTimeUs, LOG_E);
				}
				else if (pts == presentationTimeUs)
				{
					res = mFrameInfoLIst.get(i);
					mFrameInfoLIst.remove(i);
				}
			}

			return res;
		}

		private long getKey()
		{
			// A counter starting at 1 is used as the presentation time, giving each queued buffer
			// a unique increasing pts that takePendingFrame can match exactly.
			frameCount++;
			return frameCount;
		}

		@Override
		public void run()
		{
			Message msg = null;
			PooledBuffer oldbuf = null;
			PooledBuffer oldbuf2 = null;
			boolean sync_frame = false;

			String mime = "video/avc";
			MediaFormat mMediaFormat = MediaFormat.createVideoFormat(mime, width, height);
			// The format's frame rate is fixed at 60 regardless of frame_rate, which only paces
			// output.
			mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60);

			try
			{
				// A decoder is created, released after 300 ms, then created again before
				// configuration.
				codec = MediaCodec.createDecoderByType(mime);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				// A stop during the wait still ends the loop below.
				Thread.currentThread().interrupt();
			}

			if (codec != null)
			{
				codec.release();
			}
			try
			{
				codec = MediaCodec.createDecoderByType(mime);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Decoded frames go straight to mySurface; its SurfaceTexture then flags the render
			// thread through onFrameAvailable.
			codec.configure(mMediaFormat, mySurface, null, 0);
			codec.start();
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			boolean isOutput = false;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// Each pass first tries to feed one buffer into the codec, then, once frameSendDelay
			// has passed since the last output, tries to render one output frame.
			while (!Thread.interrupted())
			{

				if (!requestStop)
				{
					// oldbuf2 holds a buffer that found no free codec input slot on the previous
					// pass; it keeps the feed step running even when the queue is empty so that
					// buffer is retried.
					if (!frameQueue.isEmpty() || oldbuf2 != null)
					{

						PooledBuffer next;

						int inIndex = -1;

						// Wait for the first I frame.
						if (!sync_frame)
						{ 
							try
							{
								// The timeout unit is microseconds, so this waits 50 µs at most;
								// the queue was just seen non-empty and this thread is its only
								// consumer in this mode.
								msg = frameQueue.poll(50, TimeUnit.MICROSECONDS);
								next = (PooledBuffer) msg.obj;
								boolean isValid = NalUnitParser.isValidNal(next.getData());

								// Buffers before the first valid one are marked free and skipped,
								// together with the output step.
								if (!isValid)
								{
									log("Wait first I frame...", LOG_V);
									next.markFree();
									oldbuf = next;
									continue;
								}
								sync_frame = true;
								oldbuf = next;
							}
							catch (InterruptedException e)
							{
								next = oldbuf;
								e.printStackTrace();
								oldbuf = oldbuf2;
								// A stop during the poll ends the loop.
								break;
							}

						}
						else
						{
							// When synced, oldbuf becomes the held buffer from oldbuf2 or null,
							// which decides below whether a new one is polled.
							next = oldbuf;
							oldbuf = oldbuf2;
						}

						try
						{
							inIndex = codec.dequeueInputBuffer(50);
						}
						catch (IllegalStateException e1)
						{
							e1.printStackTrace();
							break;
						}

						if (inIndex >= 0)
						{
							ByteBuffer buffer = inputBuffers[inIndex];
							// A held buffer is fed first; otherwise a new message is taken from
							// the queue.
							if (oldbuf != null)
							{
								oldbuf2 = null;
							}
							else
							{
								try
								{
									msg = frameQueue.poll(50, TimeUnit.MICROSECONDS);
									next = (PooledBuffer) msg.obj;
									oldbuf2 = oldbuf;
									oldbuf = next;
								}
								catch (InterruptedException e2)
								{
									e2.printStackTrace();
									oldbuf2 = oldbuf;
									oldbuf = next;
									break;
								}
							}

							// With more than 30 queued, the next pass waits for a valid NAL again,
							// dropping buffers until one arrives.
							if (frameQueue.size() > 30)
							{
								log("Frame Queue Size:" + frameQueue.size(), LOG_V);
								sync_frame = false;
							}

							// Recomputed from the backlog for each fed buffer, e.g. 30 fps with 30
							// queued gives 1000 / 43 = 23 ms.
							frameSendDelay = computeDelay(frame_rate, frameQueue.size());

							int size = oldbuf.size;

							buffer.clear();
							buffer.put(oldbuf.getData(), 0, size);
							// The second clear only rewinds the position; queueInputBuffer gets
							// offset 0 and size explicitly, so the copied bytes are used as
							// written.
							buffer.clear();

							FrameInfo mNalUnitInfo = new FrameInfo();
							mNalUnitInfo.setWidth(msg.arg1);
							mNalUnitInfo.setHeight(msg.arg2);
							mNalUnitInfo.setPts(getKey());
							mNalUnitInfo.timeRs = oldbuf.startTime;
							mNalUnitInfo.timeRe = oldbuf.endTime;
							mNalUnitInfo.timeDs = System.currentTimeMillis();

							mFrameInfoLIst.add(mNalUnitInfo);
							// The pooled buffer is freed right after its bytes are copied, so the
							// producer can reuse it while the codec decodes.
							oldbuf.markFree();

							// An empty buffer marks end of stream: the codec gets the EOS flag and
							// feeding stops, while output keeps being drained until interrupted.
							if (size <= 0)
							{
								log("InputBuffer BUFFER_FLAG_END_OF_STREAM", LOG_E);
								codec.queueInputBuffer(inIndex, 0, 0, mNalUnitInfo.getPts(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								requestStop = true;
							}
							else
							{
								log("Set lPresentationTimeUs:" + mNalUnitInfo.getPts(), LOG_V);
								codec.queueInputBuffer(inIndex, 0, size, mNalUnitInfo.getPts(), 0);
							}
						}
						else
						{
							// No input slot: the buffer to feed is parked in oldbuf2 for the next
							// pass.
							oldbuf2 = oldbuf;
							oldbuf = next;
						}
					}
				}

				// lastDummyframeTimeMs only advances when a frame is rendered, so while nothing is
				// ready the output step is retried every pass.
				long dummyDeltaMs = System.currentTimeMillis() - lastDummyframeTimeMs;

				// Interruption from teardown ends the loop here as well as at the loop head.
				if (Thread.interrupted())
				{
					break;
				}

				if (dummyDeltaMs >= frameSendDelay)
				{
					int status = -1;

					try
					{
						status = codec.dequeueOutputBuffer(info, 50);
					}
					catch (IllegalStateException e)
					{
						e.printStackTrace();
						break;
					}

					// Only a real buffer index renders; format changes, buffer changes and
					// try-again codes are logged or ignored.
					switch (status)
					{
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						log("INFO_OUTPUT_BUFFERS_CHANGED", LOG_V);
						isOutput = false;
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						MediaFormat format = codec.getOutputFormat();
						log("New format " + format, LOG_V);
						isOutput = false;
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						isOutput = false;
						break;
					default:
						isOutput = true;
						break;

					}

					if (isOutput)
					{
						lastDummyframeTimeMs = System.currentTimeMillis();

						log("Get lPresentationTimeUs:" + info.presentationTimeUs, LOG_V);
						FrameInfo mFrameInfo = takePendingFrame(info.presentationTimeUs);

						// The size of each matched output frame goes to the render thread for the
						// aspect ratio.
						if (mFrameInfo != null)
						{
							Message msg1 = Message.obtain();
							msg1.what = MSG_SET_VIDEO_SIZE;
							msg1.arg1 = mFrameInfo.getWidth();
							msg1.arg2 = mFrameInfo.getHeight();
							sendToRender(msg1);
						}

						// true renders the buffer to the surface.
						codec.releaseOutputBuffer(status, true);
						if (mFrameInfo != null)
						{
							mFrameInfo.timeDe = System.currentTimeMillis();
						}
					}
				}
			}

			// Every buffer still queued is marked free before the queue is cleared, so the pool
			// gets them back; destroySurface waits for this before clearing the queue again.
			Iterator<Message> it = frameQueue.iterator();
			while (it.hasNext())
			{
				PooledBuffer temp = (PooledBuffer) it.next().obj;
				temp.markFree();
			}
			frameQueue.clear();
			log("objBufferQueue Size:" + frameQueue.size(), LOG_D);

			try
			{
				// stop can throw if the codec is in a bad state; release still runs.
				codec.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			codec.release();
		}

		public void requestStop()
		{
			requestStop = true;
		}
	}

	/**
	 * Forwards queued messages, bitmaps from enqueueBitmap, to the render thread, spacing them at
	 * least frameSendDelay apart. After pauseDispatch the loop only checks for interruption until
	 * destroySurface interrupts it.
	 */
	public class MjpgThread extends Thread
	{
		private int frameRate = 30;
		private int frameSendDelay = computeDelay(frameRate, 0);
		private long lastDummyframeTimeMs = 0;
		private boolean requestPause = false;

		public void setFrameRate(int frameRate)
		{

			this.frameRate = frameRate;
			frameSendDelay = computeDelay(this.frameRate, 0);

		}

		private int computeDelay(int frameRate, int queueSize)
		{

			// Same pacing formula as the decode thread: 1000 / (frameRate + 0.4 × queueSize + 1),
			// e.g. 30 fps with 10 queued gives 28 ms.
			return (int) ((1000.0f) / (frameRate + queueSize / (frameRate / 6.0f) * (frameRate / 15.0f) + 1));
		}

		@Override
		public void run()
		{
			Message msg = null;

			while (!Thread.interrupted())
			{
				if (requestPause)
				{
					continue;
				}
				if (!frameQueue.isEmpty())
				{
					
					try {
						// Polled with a 50 µs limit; the emptiness check above means a message is
						// normally present.
						msg= frameQueue.poll(50, TimeUnit.MICROSECONDS);
						frameSendDelay = computeDelay(frameRate, frameQueue.size());

						long dummyDeltaMs = System.currentTimeMillis() - lastDummyframeTimeMs;
						if (dummyDeltaMs < frameSendDelay)
						{
							// Sleeps the rest of the interval, e.g. a 28 ms delay 10 ms after the
							// previous send sleeps 18 ms.
							Thread.sleep(frameSendDelay - dummyDeltaMs);
						}
						lastDummyframeTimeMs = System.currentTimeMillis();
						// The queued Message itself is posted to the render handler, which
						// dispatches it by its what code.
						sendToRender(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// A stop during the wait still ends the loop.
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		public void pauseDispatch()
		{
			requestPause = true;
		}
	}

}
