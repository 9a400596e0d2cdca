package ui_Controller.ui_Gallery.ui_CameraGallery;

import android.graphics.Bitmap;

import java.util.ArrayList;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeaderAdapter;

/**
 * State of the camera gallery screens (grid, single view, thumbnail screen): the camera's file lists, the grid
 * and menu adapters, the edit mode and the progress of downloads and deletes.
 */
public class CameraGalleryData {
    /**
     * A frame that arrived for the single view, kept until it is drawn; index -1 when empty.
     */
    public static class PendingFrame {
        public int index = -1;
        public Bitmap bitmap = null;
    }

    // File lists: the whole camera list, and the list the grid and single view show (a group's files in a group).
    public FileDatabase databaseSource = new FileDatabase();
    public FileDatabase database = new FileDatabase();
    public boolean databaseLoaded = false;
    public boolean galleryOpened = false;
    public boolean refreshPending = false;

    // Views
    public GalleryHeaderAdapter<SelectionState> gridAdapter = null;
    public GalleryAdapter switchMenuAdapter = null;
    public GalleryAdapter sortMenuAdapter = null;
    public GalleryAdapter selectAllMenuAdapter = null;
    public int viewType = 0;
    public int mode = 0;
    public int editMode = 0;          // 0 browse, 1 delete, 3 download
    public int interactiveMode = 0;
    public int sortAction = 0;
    public int goToMode = 0;
    public boolean inGroup = false;
    public int groupIndex = -1;
    public boolean informationShown = true;
    public int cardStatus = 0;

    // Single view
    public int selectedIndex = 0;
    public int displayMode = 0;
    public int videoState = 0;
    public int playerStatus = 0;
    public int singleDisplayType = 0;
    public int singleStartIndex = 0;
    public int singleEndIndex = 0;
    public int singleSelectedCount = 0;
    public PendingFrame pendingFrame = new PendingFrame();

    // Downloads and deletes: the positions picked, and the progress of the batch.
    public int actionType = 0;
    public ArrayList<Integer> previewList = new ArrayList<>();
    public ArrayList<Integer> fullImageList = new ArrayList<>();
    public ArrayList<Integer> deleteList = new ArrayList<>();
    public ArrayList<Integer> downloadList = new ArrayList<>();
    public ArrayList<Integer> downloadDeleteList = new ArrayList<>();
    public int downloadTotalCount = 0;
    public long downloadTotalSize = 0;
    public int progressCount = 0;
    public long progressBytes = 0;
}
