package ui_Controller.state;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.log.StitchVideoEditor;

import android.graphics.Bitmap;

import java.util.ArrayList;

import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeader;

/**
 * Constructor values run after the field initializers and replace them, so these defaults are not
 * final.
 */
public class GalleryState {
	/**
	 * A null bitmap with index -1 means the holder is empty.
	 */
	public static class BitmapHolder {
		public Bitmap bitmap = null;
		public int bitmapIndex = -1;
		
		public BitmapHolder() {
			this.bitmap = null;
			this.bitmapIndex = -1;
		}
	}
	
	public boolean initialized = true;
	public boolean showHeader = false;
	public boolean showFooter = false;
	public int columnCount = 0;
	public int rowCount = 0;
	public int currentType = 0;
	public int firstIndex = 0;
	public int secondIndex = 0;
	public int scrollOffset = 0;
	public long lastUpdateTime = 0;
	public long lastLoadTime = 0;
	public boolean hasSelection = false;
	public int selectionCount = 0;
	public boolean inSelectMode = false;
	public int pendingCount = 0;
	public int doneCount = 0;

	/**
	 * Replaced by 0 in the constructor; gridSpan stays 3 either way.
	 */
	public int viewMode = 2;
	public int gridSpan = 3;
	public BitmapHolder holder = null;
	public StitchVideoEditor sortInfo = null;
	public String currentPath = null;
	public FileDatabase thumbnailCache = new FileDatabase();
	public FileDatabase largeCache = new FileDatabase();
	public boolean isDirty = false;
	public int loadedCount = 0;
	public int totalCount = 0;
	public ArrayList<Integer> selectedItems = new ArrayList<Integer>();
	public ArrayList<Integer> deletedItems = new ArrayList<Integer>();
	public GalleryHeader headerView = null;
	public GalleryAdapter footerView = null;
	public GalleryAdapter emptyView = null;
	public GalleryAdapter loadingView = null;
	public boolean isPaused = false;
	public int pendingLoads = 0;
 	public int failedLoads = 0;
 	
	public GalleryState() {
		// After construction columnCount is 1 and viewMode 0, despite the initializers above.
		this.columnCount = 1;
		this.rowCount = 0;
		this.currentType = 0;
		this.firstIndex = 0;
		this.secondIndex = 0;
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
		// The holder is non-null once construction ends, but it holds no bitmap yet.
		this.holder = new BitmapHolder();
		this.initialized = true;
		this.showHeader = false;
	}
	
	/**
	 * currentType 1 gives firstIndex and 2 gives secondIndex; any other type gives -1.
	 */
	public int getCurrentIndex() {
		int index = -1;

		switch (this.currentType) {
			case 1:
				index = this.firstIndex;
				break;
			case 2:
				index = this.secondIndex;
				break;
		}

		return index;
	}
}
