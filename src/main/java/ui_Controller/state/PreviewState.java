package ui_Controller.state;

import GeneralFunction.SemaphoreLock;
import GeneralFunction.buffer.Marker;
import GeneralFunction.state.SelectionState;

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
	public Timer refreshTimer = null;
	public BitmapFactory.Options bitmapOptions;
	public Bitmap previewBitmap = null;
	public ArrayList<Marker> frameBuffers;
	/**
	 * final fields: both locks are created once and can never be swapped.
	 */
	public final SemaphoreLock frameHeaderReader;
	public ArrayList<Integer> pendingFrames;
	public final SemaphoreLock frameReader;
	public SelectionState decoderState = null;
	public ThumbnailState thumbnailState = null;
	public ListState listState = null;
	public boolean isStreaming = false;
	public ArrayList<Frame> mediaRecords;
	public ArrayList<Frame> mediaRecordsCopy;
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
	public String defaultPath = StoragePaths.quickViewDir;
	public boolean isReady = false;
	public boolean isActive = false;
	public boolean isLocked = false;
	public boolean isFocused = false;
	public boolean isFlipped = false;
	public boolean isVisible = false;
	/**
	 * 0x000E gives fourteen bins.
	 */
	public int[] histogram = new int[0x000E];
	public int histogramIndex = 0x00;
	public boolean isCaptured = false;
	public int frameIndex = 0;
	public boolean isPending = false;
	public int captureMode = 0x03;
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
		
		this.mediaRecords = new ArrayList<Frame>();
		
		this.mediaRecordsCopy = new ArrayList<Frame>();
		
		this.frameIndex = 0;
		
		this.isPending = false;
		
		this.clearHistogram();
	}

	/**
	 * Zeroes the bins in place and keeps the same array, so its length stays 14.
	 */
	public void clearHistogram() {
		for (int i = 0; i < histogram.length; ++i) {
			histogram[i] = 0;
		}
	}
	
	/**
	 * Leaves the histogram bins untouched; call clearHistogram to zero them.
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
