/*
 * Holds mutable gallery screen state: grid layout and range selection, load counters, selection
 * and delete lists, menu adapters, phone-gallery viewing fields and video-making progress. The
 * constructor overrides some field initializers: columnCount becomes 1, viewMode becomes 0, and
 * photoCache gets an empty BitmapHolder instead of null. getSelectedIndex uses selectPointer to
 * choose between startIndex and endIndex, so those three fields are read together.
 */
package ui_Controller.state;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;
import GeneralFunction.log.StitchVideoEditor;

import android.graphics.Bitmap;

import java.util.ArrayList;

import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeader;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeaderAdapter;

public class GalleryState {
	/**
	 * Pairs a bitmap with an index; a new holder starts with a null bitmap and index -1.
	 */
	public static class BitmapHolder {
		public Bitmap bitmap = null;
		public int index = -1;
		
		public BitmapHolder() {
			this.bitmap = null;
			this.index = -1;
		}
	}
	
	public boolean initialized = true;
	public boolean showHeader = false;
	public boolean showFooter = false;
	public int columnCount = 0;
	public int rowCount = 0;
	public int selectPointer = 0;
	public int startIndex = 0;
	public int endIndex = 0;
	public int scrollOffset = 0;
	public long lastUpdateTime = 0;
	public long lastLoadTime = 0;
	public boolean hasSelection = false;
	public int selectionCount = 0;
	public boolean inSelectMode = false;
	public int pendingCount = 0;
	public int doneCount = 0;

	/**
	 * The constructor replaces this initializer's 2 with 0, just as it replaces columnCount's 0
	 * with 1.
	 */
	public int viewMode = 2;
	public int gridSpan = 3;
	public BitmapHolder photoCache = null;
	public StitchVideoEditor stitchEditor = null;
	public String stitchOutputPath = null;
	public FileDatabase fileBrowser = new FileDatabase();
	public FileDatabase displayList = new FileDatabase();
	public boolean isDirty = false;
	public int loadedCount = 0;
	public int totalCount = 0;
	/**
	 * These are Integer lists, so remove(int) removes by position, not by value; to remove a
	 * stored index x, call remove(Integer.valueOf(x)).
	 */
	public ArrayList<Integer> selectedItems = new ArrayList<Integer>();
	public ArrayList<Integer> deletedItems = new ArrayList<Integer>();
	public GalleryHeader headerView = null;
	public GalleryAdapter switchMenuAdapter = null;
	public GalleryAdapter sortMenuAdapter = null;
	public GalleryAdapter selectAllMenuAdapter = null;
	public boolean isPaused = false;
	public int pendingLoads = 0;
 	public int failedLoads = 0;

	// Phone gallery: the item shown, how it is shown (display mode, player state, 360 view), the open group.
	public int currentIndex = 0;
	public int groupIndex = 0;
	public boolean inFileGroup = false;
	public int displayMode = 0;
	public int playerState = 0;
	public int playerSubState = 0;
	public int playerRetry = 0;
	public int interactiveMode = 0;
	public int viewType = 0;
	public int selectMode = 0;
	public boolean isInformationVisible = false;
	public boolean isLoaded = false;
	public boolean isUploadDone = false;
	public boolean streamPending = false;
	public boolean streamStopped = false;
	// Set when a camera screen falls back to the phone gallery because the camera link failed.
	public boolean fakeBack = false;
	public FileDatabase headerList = new FileDatabase();
	public GalleryHeaderAdapter<SelectionState> gridAdapter = null;

	// Video making: the frames state, speed, preview and encoding progress, and the result.
	public int imageState = 0;
	public int frameRate = 0;
	public int frameInterval = 0;
	public int previewOffset = 0;
	public long lastFrameTime = 0;
	public int processedCount = 0;
	public boolean cancelRequested = false;
	public boolean videoCreated = false;
	public boolean browseIndexSaved = false;
 	
	public GalleryState() {
		this.columnCount = 1;
		this.rowCount = 0;
		this.selectPointer = 0;
		this.startIndex = 0;
		this.endIndex = 0;
		this.scrollOffset = 0;
		this.lastUpdateTime = 0;
		this.lastLoadTime = 0;
		this.hasSelection = false;
		this.selectionCount = 0;
		this.inSelectMode = false;
		this.pendingCount = 0;
		this.doneCount = 0;
		this.viewMode = 0;
		this.gridSpan = 3;
		// After construction photoCache holds an empty holder rather than the null its initializer
		// gives.
		this.photoCache = new BitmapHolder();
		this.initialized = true;
		this.showHeader = false;
	}
	
	/**
	 * selectPointer 1 gives startIndex and 2 gives endIndex; any other type gives -1.
	 */
	public int getSelectedIndex() {
		int index = -1;

		// Example: selectPointer 1, startIndex 4 and endIndex 9 returns 4, and selectPointer 2
		// returns 9; a new instance has selectPointer 0, so it returns -1.
		switch (this.selectPointer) {
			case 1:
				index = this.startIndex;
				break;
			case 2:
				index = this.endIndex;
				break;
		}

		return index;
	}
}
