package ui_Controller.state;

import GeneralFunction.SemaphoreLock;
import GeneralFunction.buffer.Marker;
import GeneralFunction.state.SelectionState;
import GeneralFunction.stream.LiveStreamer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Timer;

import app.ble.cgi.Frame;
import ui_Controller.paths.StoragePaths;

/**
 * Lists, locks and sub-states are created in the constructor, so they are non-null once it
 * returns.
 */
public class PreviewState {
	public Timer recordingTimer = null;
	public BitmapFactory.Options bitmapOptions;
	public Bitmap thumbnailBitmap = null;
	public ArrayList<Marker> frameBuffers;
	/**
	 * final fields: both locks are created once and can never be swapped.
	 */
	public final SemaphoreLock frameHeaderReader;
	public ArrayList<Integer> pendingFrames;
	public final SemaphoreLock frameReader;
	public SelectionState currentSelection = null;
	public ThumbnailState thumbnailState = null;
	public ListState listState = null;
	public boolean isStreaming = false;
	public ArrayList<Frame> videoQueue;
	public ArrayList<Frame> audioQueue;
	public int frameCount = 0;
	public long startTime = 0;
	public long lastFrameTime = 0;
	public long stallTime = 0;
	public long elapsedTime = 0;
	public long totalTime = 0;
	public int previewX = 0x0000;
	/**
	 * Default rectangle is x 0, y 256, width 288, height 288; resetPreview restores these same
	 * values.
	 */
	public int previewY = 0x0100;
	public int previewWidth = 0x0120;
	public int previewHeight = 0x0120;
	public int previewRotation = 0;
	public int previewScale = 0;
	public int previewFlip = 0;
	public int previewMode = 0;
	public int previewSource = 0;
	public String quickViewPath = StoragePaths.quickViewDir;
	public boolean isReady = false;
	public boolean isActive = false;
	public boolean isLocked = false;
	public boolean isFocused = false;
	public boolean isFlipped = false;
	public boolean isVisible = false;
	/**
	 * 0x000E gives fourteen bins.
	 */
	public int[] buttonModes = new int[0x000E];
	public int histogramIndex = 0x00;
	public boolean isCaptured = false;
	public int frameIndex = 0;
	public boolean isPending = false;
	public int captureMode = 0x03;
	// Live view: the screen state (288..306), 360 view and merge modes, the menu shown, where a pending switch goes.
	public int playState = 0;
	public int mode360 = 0;
	public int merge360Mode = 0;
	public int menuState = 0;
	public int pendingDestination = 0;
	// Free-space conditions of photos, video and the photo count: 0 enough, 1 low, 2 none.
	public int remainPhotoCondition = 0;
	public int remainVideoCondition = 0;
	public int remainNumberCondition = 0;
	public long recordingTime = 0;
	public boolean recording = false;
	public boolean recordingStartNotified = false;
	public boolean recordingTimerRunning = false;
	public boolean thumbnailExists = false;
	public boolean firstOpenLiveView = true;
	public boolean showDrivingRecorderDialog = false;
	public boolean hasFiles = false;
	public int batteryValue = 0;
	public int storageValue = 0;
	public ArrayList<Integer> calibrationList = new ArrayList<Integer>();
	// Live stream: bytes and frames received, and the last timestamps of each stream.
	public long receivedBytes = 0;
	public boolean firstIFrameSent = false;
	public long lastVideoTimestamp = 0;
	public long lastAudioTimestamp = 0;
	public int videoFrameCount = 0;
	public int audioFrameCount = 0;
	public StreamSession streamSession = new StreamSession();
	// Held while the calibration list is rebuilt.
	public final SemaphoreLock previewControl = new SemaphoreLock();
	// Set by the settings screen: live view opened from its EV row, and a firmware update finished.
	public boolean openMedia = false;
	public boolean updateFinished = false;
	
	public PreviewState() {
		this.bitmapOptions = new BitmapFactory.Options();
		
		this.frameBuffers = new ArrayList<Marker>();
		
		this.frameHeaderReader = new SemaphoreLock();
		
		this.pendingFrames = new ArrayList<Integer>();
		
		this.frameReader = new SemaphoreLock();
		
		this.thumbnailState = new ThumbnailState();
		
		this.listState = new ListState();
		
		this.videoQueue = new ArrayList<Frame>();
		
		this.audioQueue = new ArrayList<Frame>();
		
		this.frameIndex = 0;
		
		this.isPending = false;
		
		this.reset();
	}

	/**
	 * Zeroes the button modes in place and keeps the same array, so its length stays 14; the
	 * photo-in-video button (7) stays hidden until the recording time reaches 1 s. Also ends the
	 * recording flags and drops a pending screen change; conditions and thumbnail stay.
	 */
	public void reset() {
		for (int i = 0; i < buttonModes.length; ++i) {
			buttonModes[i] = 0;
		}
		buttonModes[7] = 1;
		recording = false;
		recordingStartNotified = false;
		pendingDestination = 0;
	}

	/** The broadcast's streamer while one runs. */
	public static class StreamSession {
		public LiveStreamer streamer = null;
	}
	
	/**
	 * Leaves the button modes untouched; call reset to zero them.
	 */
	public void resetPreview() {
		this.previewX = 0;
		this.previewY = 0x0100;
		this.previewWidth = 0x0120;
		this.previewHeight = 0x0120;
		this.previewRotation = 0;
		this.previewScale = 0;
		this.previewFlip = 0;
		this.histogramIndex = 0;
	}
}
