/*
 * Runs a landscape camera gallery screen with two parts in one layout: a five-column grid of the
 * camera's files, and a single-file viewer with a spherical video player. Taps are mostly turned
 * into numbered UiMessage objects and sent through the application object, UI_ModeMain. Incoming
 * Message objects are handed to a CameraGalleryHandler built around this activity, and the
 * protected show, set, init and update methods change the screen when called. Each button is
 * guarded by a bit in a 28-bit transition mask on the application; a touch-down locks every other
 * bit and a lift unlocks them all. Grid, menu and viewer state live in a CameraGalleryData object
 * taken from the application state.
 */
package ui_Controller.ui_Gallery.ui_CameraGallery;

import GeneralFunction.AnimationUtil;
import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DialogHelper;
import GeneralFunction.DisplayUtil;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.camera.DscMessageHandler;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.SelectionState;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.mode.UiMessage;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeaderAdapter;
import ui_Controller.CustomWidget.ListHorizontalScrollView.ListHorizontalScrollView;
import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.paths.RunTimePath;
import ui_Controller.state.ActionItem;
import ui_Controller.state.CameraState;
import ui_Controller.ui_Gallery.GalleryNavigator;
import ui_Controller.ui_Gallery.SingleViewController;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Activity for the camera gallery. Its widget fields stay null until initAllWidgets runs, the grid
 * adapter until initHeaderGrid, and the viewer controller until initListViews. onCreate builds
 * none of them, so any method that touches a widget needs the matching init call to have run
 * first.
 */
public class UI_CameraGalleryController extends BaseDialogActivity {

    /**
     * Public int left at 0; nothing in this class reads or writes it after it is set here.
     */
    public int status = 0;

    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Starts at -1 and is set to 2 in onCreate. isRunning compares it with 2, so it returns false
     * before onCreate and true after it; text sizes picked through isRunning depend on this.
     */
    private int screenMode = -1;

    /**
     * Built in onCreate with this activity; onMessage hands every incoming Message to it.
     */
    protected CameraGalleryHandler handler = null;
    protected UI_ModeMain modeMain = null;

    protected CameraState cameraState = null;
    /**
     * Points at the galleryConfig object held by the application state, not at a copy. Edit mode,
     * the selection, display mode and video state therefore live beyond this activity, and they
     * are also what the handler and the listeners read.
     */
    protected CameraGalleryData galleryData = null;

    private LinearLayout progressLayout = null;
    private ImageView progressIcon = null;
    protected ImageButton deleteTabButton = null;
    protected ImageButton downloadTabButton = null;
    protected ImageButton selectMoreTabButton = null;
    protected ImageButton switchGalleryArrowButton = null;
    protected TextView selectModeTitle = null;
    protected Button switchGalleryButton = null;
    protected Button downloadButton = null;
    protected Button downloadCancelButton = null;
    protected Button deleteButton = null;
    protected Button deleteCancelButton = null;
    protected LinearLayout selectModeTopLayout = null;
    protected LinearLayout normalTopLayout = null;
    protected LinearLayout downloadCancelLayout = null;
    protected LinearLayout deleteCancelLayout = null;
    protected LinearLayout menuLayout = null;
    protected LinearLayout menuBackgroundLayout = null;
    protected LinearLayout switchMenuBackground = null;
    protected LinearLayout sortMenuBackground = null;
    protected LinearLayout selectAllMenuBackground = null;
    protected ListView switchMenuList = null;
    protected ListView sortMenuList = null;
    protected ListView selectAllMenuList = null;
    private LinearLayout warningLayout = null;
    private TextView warningText = null;
    protected LinearLayout noFileLayout = null;
    private TextView noFileText = null;
    private LinearLayout navigationBarLayout = null;
    protected StickyGridHeadersGridView headerGridView = null;
    private LinearLayout busyLayout = null;
    private ImageView busyIcon = null;
    private TextView deletingText = null;
    private Button busyCancelButton = null;
    private LinearLayout blackScreenLayout = null;
    /**
     * Navigation bar callback for the grid view. Mode 2 sends message 8967 with "mode" 4 and mode
     * 3 sends 8967 with "mode" 5, each with no delay; every other mode is ignored.
     */
    private NavigationBarWidget.NavigationListener navigationListener = new NavigationBarWidget.NavigationListener() {
        @Override
        public void onModeSelected(int mode) {
            switch (mode) {
                case 2:
                    {
                        UiMessage message = new UiMessage(8967);
                        message.put("mode", 4);
                        UI_CameraGalleryController.this.dispatchAction(message, 0L);
                        break;
                    }
                case 3:
                    {
                        UiMessage message = new UiMessage(8967);
                        message.put("mode", 5);
                        UI_CameraGalleryController.this.dispatchAction(message, 0L);
                        break;
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Header taps only do something when transition bit 1024 is allowed and the grid is in a
     * selection mode (editMode not 0). They then send 9020 with the header id cast to int; in
     * normal browsing a header tap only logs.
     */
    private StickyGridHeadersGridView.OnHeaderClickListener headerClickListener = new StickyGridHeadersGridView.OnHeaderClickListener() {
        @Override
        public void onHeaderClick(AdapterView<?> parent, View view, long id) {
            UI_CameraGalleryController.this.logMessage("click header " + id, 4);
            if (UI_CameraGalleryController.this.modeMain.isTransitionAllowed(1024L)
                    && UI_CameraGalleryController.this.galleryData.editMode != 0) {
                UiMessage message = new UiMessage(9020);
                message.put("header id", (int) id);
                UI_CameraGalleryController.this.dispatchAction(message, 0L);
            }
        }
    };
    /**
     * Grid item taps, gated by transition bit 1024. In editMode 0 the tap opens the file: it sends
     * 8967 with "mode" 1 and the tapped position as "SelectIndex". In any positive editMode the
     * tap toggles that item's selection instead, with extra checks in mode 3.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UI_CameraGalleryController.this.logMessage("click item " + position + " "
                    + UI_CameraGalleryController.this.galleryData.editMode, 4);
            if (UI_CameraGalleryController.this.modeMain.isTransitionAllowed(1024L)) {
                CameraGalleryData data = UI_CameraGalleryController.this.galleryData;
                if (data.editMode > 0) {
                    // Mode 3 refuses items the adapter marks as file errors and items without a
                    // thumbnail in the database, so only files that loaded can be added to the
                    // download selection.
                    if (data.editMode == 3) {
                        if (data.gridAdapter.isFileError(position)) {
                            UI_CameraGalleryController.this.logMessage("onItemClick file error " + position, 4);
                            return;
                        }
                        if (!data.database.hasThumbnail(position)) {
                            UI_CameraGalleryController.this.logMessage("onItemClick HaveThumbnial " + position, 4);
                            return;
                        }
                        // The item is toggled first, and then the new total is checked. This means
                        // deselecting is never blocked; only a toggle that turns the item on can
                        // be undone by the size check below.
                        data.gridAdapter.setSelected(position, !data.gridAdapter.isSelected(position));
                        // Selection is limited to 1024 MB in total
                        if (data.gridAdapter.isSelected(position)
                                && data.gridAdapter.getSelectedSize() > 1073741824L) {
                            // Rolls back the selection that crossed the limit. For example, 900 MB
                            // already selected (943,718,400 bytes) plus a 200 MB file
                            // (209,715,200) gives 1,153,433,600, which is above 1,073,741,824, so
                            // the new item is deselected and an alert with button id 12039 is
                            // shown.
                            data.gridAdapter.setSelected(position, false);
                            DialogHelper.showAlertWithButton(UI_CameraGalleryController.this, true, false,
                                    UI_CameraGalleryController.this.getResources()
                                            .getString(com.abilitycorp.Pocket360.R.string.download),
                                    UI_CameraGalleryController.this.getResources()
                                            .getString(com.abilitycorp.Pocket360.R.string.over_selected_size),
                                    UI_CameraGalleryController.this.getResources()
                                            .getString(com.abilitycorp.Pocket360.R.string.ok), 12039);
                            // 268435455 is 0xFFFFFFF, all 28 mask bits, so every button is
                            // unlocked while the alert is up. The early return skips the refresh
                            // and count update, which is fine because the selection is back to its
                            // previous state.
                            UI_CameraGalleryController.this.modeMain.enableTransitions(268435455L);
                            UI_CameraGalleryController.this.logMessage("select file index " + position + "over 1024MB", 4);
                            return;
                        }
                    } else {
                        data.gridAdapter.setSelected(position, !data.gridAdapter.isSelected(position));
                    }
                    // After any accepted toggle the grid is redrawn and the "(n)" count on the
                    // download or delete button is rewritten from the adapter's selected count.
                    data.gridAdapter.refresh();
                    UI_CameraGalleryController.this.updateDownloadDeleteText();
                } else {
                    UiMessage message = new UiMessage(8967);
                    message.put("mode", 1);
                    message.put("SelectIndex", position);
                    UI_CameraGalleryController.this.dispatchAction(message, 0L);
                }
            }
        }
    };
    /**
     * Press feedback for the grid-view buttons. When the button's mask bit is not allowed, it
     * returns true, which consumes the touch so the click listener never fires. When it is
     * allowed, it swaps the button between its pressed and normal images and returns false, so the
     * normal click still follows.
     */
    private View.OnTouchListener multiTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int normalResource = -1;
            long mask = UI_CameraGalleryController.this.getMultiViewButtonMask(view);
            boolean consumed;
            if (!UI_CameraGalleryController.this.modeMain.isTransitionAllowed(mask)) {
                consumed = true;
            } else {
                int pressedResource;
                switch (view.getId()) {
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_SwitchGallery:
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_SwitchGalleryArrow:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_arrowdown_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_arrowdown_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDeleteTab:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_delete_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_delete_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDownloadTab:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_download_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_download_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnSelectMoreTab:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_more_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_more_normal;
                        break;
                    default:
                        pressedResource = -1;
                        break;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // XOR with 0xFFFFFFF clears this button's own bit from the all-bits value, so
                    // every other button is locked while this one is held. For example, the delete
                    // tab (mask 32768) leaves only bit 15 out of the disable set.
                    UI_CameraGalleryController.this.modeMain.disableTransitions(0xfffffffL ^ mask);
                    // The text button and the arrow next to it share mask 134217728, so both are
                    // redrawn together: the arrow image changes and the text turns dark yellow,
                    // whichever of the two was touched.
                    if (mask == 134217728L) {
                        UI_CameraGalleryController.this.switchGalleryArrowButton.setImageResource(pressedResource);
                        UI_CameraGalleryController.this.switchGalleryButton.setTextColor(UI_CameraGalleryController.this
                                .getResources().getColor(com.abilitycorp.Pocket360.R.color.darkyellow));
                    } else {
                        ((ImageButton) view).setImageResource(pressedResource);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // A drag that leaves the view's bounds counts as letting go. All bits are
                    // unlocked and the normal image comes back, although the touch stream
                    // continues.
                    if (event.getX() < 0.0F || event.getX() > view.getWidth() || event.getY() < 0.0F
                            || event.getY() > view.getHeight()) {
                        UI_CameraGalleryController.this.modeMain.enableTransitions(268435455L);
                        if (mask == 134217728L) {
                            UI_CameraGalleryController.this.switchGalleryArrowButton.setImageResource(normalResource);
                            UI_CameraGalleryController.this.switchGalleryButton.setTextColor(UI_CameraGalleryController.this
                                    .getResources().getColor(com.abilitycorp.Pocket360.R.color.white));
                        } else {
                            ((ImageButton) view).setImageResource(normalResource);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    UI_CameraGalleryController.this.modeMain.enableTransitions(268435455L);
                    if (mask == 134217728L) {
                        UI_CameraGalleryController.this.switchGalleryArrowButton.setImageResource(normalResource);
                        UI_CameraGalleryController.this.switchGalleryButton.setTextColor(UI_CameraGalleryController.this
                                .getResources().getColor(com.abilitycorp.Pocket360.R.color.white));
                    } else {
                        ((ImageButton) view).setImageResource(normalResource);
                    }
                }
                // Returning false here lets the view go on to its own click handling.
                consumed = false;
            }
            return consumed;
        }
    };
    /**
     * Click actions for the grid-view buttons. If the button's bit is allowed, all 28 bits are
     * locked before the message is sent, so no second button can act until something re-enables
     * transitions. Each button maps to one message id; an unknown view only logs.
     */
    private View.OnClickListener multiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long mask = UI_CameraGalleryController.this.getMultiViewButtonMask(view);
            if (UI_CameraGalleryController.this.modeMain.isTransitionAllowed(mask)) {
                // The lock is taken before the switch, so the default "Error Button" case also
                // leaves every bit disabled.
                UI_CameraGalleryController.this.modeMain.disableTransitions(268435455L);
                switch (view.getId()) {
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Cancel1:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(8996));
                        break;
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Cancel2:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9002));
                        break;
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Delete:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9001));
                        break;
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Delete_Cancel:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(8970));
                        break;
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Download:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(8995));
                        break;
                    case com.abilitycorp.Pocket360.R.id.B_ui_multiview_SwitchGallery:
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_SwitchGalleryArrow:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9010));
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDeleteTab:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9000));
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDownloadTab:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(8994));
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnSelectMoreTab:
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9014));
                        break;
                    default:
                        UI_CameraGalleryController.this.logMessage("Error Button", 3);
                        break;
                }
            }
        }
    };
    private FrameLayout singleLayout = null;
    private LinearLayout singleTopLayout = null;
    private ImageButton returnButton = null;
    private ImageButton singleDownloadButton = null;
    private ImageButton singleDeleteButton = null;
    private ImageButton displayModeButton = null;
    private TextView singleTitle = null;
    private LinearLayout singleNavigationBarLayout = null;
    private NavigationBarWidget navigationBar = null;
    private SingleViewController singleViewController = null;
    private LinearLayout listViewLayout = null;
    private ListHorizontalScrollView listScrollView = null;
    private SingleHorizontalScrollView imageScrollView = null;
    private LinearLayout videoPlayerLayout = null;
    private SphericalVideoPlayer videoPlayer = null;
    private ImageButton previousButton = null;
    private ImageButton nextButton = null;
    private ImageButton fileTypeButton = null;
    private ImageButton stopPlayVideoButton = null;
    private ImageView videoIcon = null;
    /**
     * Called by the viewer when the shown file changes. selectedIndex must be stored before
     * updateTopLayoutButtons runs, because that method reads selectedIndex for the previous and
     * next checks, the loading state and the download and display-mode buttons.
     */
    private SingleViewController.OnCurrentImageChangedListener currentImageChangedListener = new SingleViewController.OnCurrentImageChangedListener() {
        @Override
        public void onCurrentImageChanged(int index, Bitmap bitmap) {
            UI_CameraGalleryController.this.logMessage("onCurrentImgChanged " + index + " " + bitmap, 4);
            UI_CameraGalleryController.this.galleryData.selectedIndex = index;
            UI_CameraGalleryController.this.updateTopLayoutButtons(UI_CameraGalleryController.this.galleryData.database
                    .getFileType(UI_CameraGalleryController.this.galleryData.selectedIndex));
        }
    };
    /**
     * Wraps the loaded bitmap in a UiMessage.FrameHolder and sends 9106 with the index it belongs
     * to, which may differ from the selectedIndex logged alongside it.
     */
    private SingleViewController.OnMainImageLoadDoneListener mainImageLoadDoneListener = new SingleViewController.OnMainImageLoadDoneListener() {
        @Override
        public void onMainImageLoadDone(int index, Bitmap bitmap) {
            UI_CameraGalleryController.this.logMessage("onMainImageLoadDone " + index + " "
                    + UI_CameraGalleryController.this.galleryData.selectedIndex, 4);
            UiMessage message = new UiMessage(9106);
            message.put("update index", index);
            message.put("update bitmap", new UiMessage.FrameHolder(bitmap));
            UI_CameraGalleryController.this.dispatchAction(message, 0L);
        }
    };
    /**
     * Same mode mapping as the grid's navigationListener: mode 2 sends 8967 with "mode" 4, mode 3
     * sends it with "mode" 5, and other modes do nothing. It is attached to the single-view
     * navigation bar.
     */
    private NavigationBarWidget.NavigationListener singleNavigationListener = new NavigationBarWidget.NavigationListener() {
        @Override
        public void onModeSelected(int mode) {
            switch (mode) {
                case 2:
                    {
                        UiMessage message = new UiMessage(8967);
                        message.put("mode", 4);
                        UI_CameraGalleryController.this.dispatchAction(message, 0L);
                        break;
                    }
                case 3:
                    {
                        UiMessage message = new UiMessage(8967);
                        message.put("mode", 5);
                        UI_CameraGalleryController.this.dispatchAction(message, 0L);
                        break;
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Forwards each player status change as message 9104, with the status stored under
     * "360PlayerStatus".
     */
    private SphericalVideoPlayer.StatusListener playerStatusListener = new SphericalVideoPlayer.StatusListener() {
        @Override
        public void onStatusChanged(int playerStatus) {
            UI_CameraGalleryController.this.logMessage("ReturnVideoStatus " + playerStatus, 4);
            UiMessage message = new UiMessage(9104);
            message.put("360PlayerStatus", playerStatus);
            UI_CameraGalleryController.this.dispatchAction(message, 0L);
        }
    };
    /**
     * Press feedback for the single-view buttons, with the same consume-when-locked, lock-on-down
     * and unlock-on-up rules as multiTouchListener. Here every button only swaps its own image,
     * with no paired view.
     */
    private View.OnTouchListener singleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int normalResource = -1;
            long mask = UI_CameraGalleryController.this.getSingleViewButtonMask(view);
            boolean consumed;
            if (!UI_CameraGalleryController.this.modeMain.isTransitionAllowed(mask)) {
                consumed = true;
            } else {
                int pressedResource;
                switch (view.getId()) {
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Next:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_singleview_arrow_right_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_singleview_arrow_right_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Previous:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_singleview_arrow_left_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_singleview_arrow_left_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDeleteTab:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_delete_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_delete_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDisplayModeTab:
                        // The display-mode button's image pair follows galleryData.displayMode: 0
                        // is panoramic, 2 is touch, 1 is motion, and any other value is VR. This
                        // matches the choices in initSingleTopLayout and updateTopLayoutButtons.
                        if (UI_CameraGalleryController.this.galleryData.displayMode == 0) {
                            pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_panoramic_press;
                            normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_panoramic_normal;
                        } else if (UI_CameraGalleryController.this.galleryData.displayMode == 2) {
                            pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_touch_press;
                            normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_touch_normal;
                        } else if (UI_CameraGalleryController.this.galleryData.displayMode == 1) {
                            pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_motion_press;
                            normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_motion_normal;
                        } else {
                            pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_vr_press;
                            normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_360_vr_normal;
                        }
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDownloadTab:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_download_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_download_normal;
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnReturn:
                        pressedResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_arrowback_press;
                        normalResource = com.abilitycorp.Pocket360.R.drawable.gallery_button_arrowback_normal;
                        break;
                    default:
                        pressedResource = -1;
                        break;
                }
                // Action 0 is ACTION_DOWN, 2 is ACTION_MOVE, 1 is ACTION_UP and 3 is ACTION_CANCEL,
                // which unlocks like a lift. Other actions leave the lock and the image unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UI_CameraGalleryController.this.modeMain.disableTransitions(0xfffffffL ^ mask);
                    ((ImageButton) view).setImageResource(pressedResource);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (event.getX() < 0.0F || event.getX() > view.getWidth() || event.getY() < 0.0F
                            || event.getY() > view.getHeight()) {
                        UI_CameraGalleryController.this.modeMain.enableTransitions(268435455L);
                        ((ImageButton) view).setImageResource(normalResource);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    UI_CameraGalleryController.this.modeMain.enableTransitions(268435455L);
                    ((ImageButton) view).setImageResource(normalResource);
                }
                consumed = false;
            }
            return consumed;
        }
    };
    /**
     * Single-view button actions, gated by each button's own mask bit. File type, next, previous,
     * stop and display mode lock all 28 bits before sending their command. Delete (9088), download
     * (9092) and return (32768) send theirs without taking the lock.
     */
    private View.OnClickListener singleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long mask = UI_CameraGalleryController.this.getSingleViewButtonMask(view);
            if (UI_CameraGalleryController.this.modeMain.isTransitionAllowed(mask)) {
                switch (view.getId()) {
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_FileType:
                        UI_CameraGalleryController.this.modeMain.disableTransitions(268435455L);
                        UI_CameraGalleryController.this.dispatchCommand(8963, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Next:
                        UI_CameraGalleryController.this.modeMain.disableTransitions(268435455L);
                        UI_CameraGalleryController.this.dispatchCommand(9101, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Previous:
                        UI_CameraGalleryController.this.modeMain.disableTransitions(268435455L);
                        UI_CameraGalleryController.this.dispatchCommand(9100, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_StopPlayVideo:
                        UI_CameraGalleryController.this.modeMain.disableTransitions(268435455L);
                        UI_CameraGalleryController.this.dispatchCommand(9103, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDeleteTab:
                        UI_CameraGalleryController.this.dispatchCommand(9088, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDisplayModeTab:
                        UI_CameraGalleryController.this.logMessage("IB_ui_singleview_btnDisplayModeTab", 4);
                        UI_CameraGalleryController.this.modeMain.disableTransitions(268435455L);
                        UI_CameraGalleryController.this.dispatchCommand(9099, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDownloadTab:
                        UI_CameraGalleryController.this.dispatchCommand(9092, 0L);
                        break;
                    case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnReturn:
                        UI_CameraGalleryController.this.dispatchCommand(32768, 0L);
                        break;
                    default:
                        UI_CameraGalleryController.this.logMessage("error press", 3);
                        break;
                }
            }
        }
    };

    /**
     * All log lines go out under the tag "UI_CameraGalleryController", at the level given by the
     * caller.
     */
    private void logMessage(String message, int level) {
        Logger.log("UI_CameraGalleryController", message, level);
    }

    /**
     * Sends a bare message id through the application after the given delay. If modeMain is still
     * null (before onCreate) the command is only logged at level 0 and dropped.
     */
    @Override
    public void dispatchCommand(int command, long delay) {
        if (modeMain != null) {
            modeMain.sendUiMessage(new UiMessage(command), delay);
        } else {
            logMessage("SendUiMsg error!! Msg=" + command, 0);
        }
    }

    /**
     * Like dispatchCommand, but sends a message that already carries extras. When modeMain is
     * null, only the message's "what" id is logged.
     */
    @Override
    public void dispatchAction(UiMessage message, long delay) {
        if (modeMain != null) {
            modeMain.sendUiMessage(message, delay);
        } else {
            logMessage("SendUiMsg error!! MsgEx=" + message.getMessage().what, 0);
        }
    }

    /**
     * Sends the id through the application's sendAidMessage instead of sendUiMessage, with the
     * same null guard as the other dispatch methods.
     */
    @Override
    public void dispatchDelayedCommand(int command, long delay) {
        if (modeMain != null) {
            modeMain.sendAidMessage(command, delay);
        } else {
            logMessage("UI_SendAidMsg error!!", 0);
        }
    }

    /**
     * True once onCreate has set screenMode to 2. The init methods use it to choose the smaller of
     * two text-size divisors.
     */
    @Override
    public boolean isRunning() {
        return screenMode == 2;
    }

    /**
     * The back key is always reported as handled, so the default back handling never runs. It
     * sends 32768, the same command as the single-view return button, only when transition bit 1
     * is allowed. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (modeMain.isTransitionAllowed(1L)) {
                dispatchCommand(32768, 0L);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Logs the id in hex; the switch has no cases, so no delayed message causes any action.
     */
    @Override
    public void onDelayedMessage(Message message) {
        logMessage("AidServer_Handler:0x" + Integer.toHexString(message.what), 3);
        switch (message.what) {
            default:
                break;
        }
    }

    /**
     * Reads screen size and registers with the application, but builds no widgets.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        logMessage("onCreate", 3);
        // Width and height are taken before any init method runs, because grid cell sizes, button
        // sizes and text sizes are all divided from them.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenMode = 2;
        setContentView(com.abilitycorp.Pocket360.R.layout.ui_cameragallery_land);
        handler = new CameraGalleryHandler(this);
        // The Application object is cast to UI_ModeMain, so the app must run under that
        // Application class. cameraState.mode is set to 1 and galleryData is bound to that state's
        // galleryConfig.
        modeMain = (UI_ModeMain) getApplication();
        cameraState = modeMain.appState.cameraState;
        cameraState.mode = 1;
        galleryData = modeMain.appState.cameraState.galleryConfig;
        // This full-screen layer returns true from every touch. While setSingleBlackScreen makes
        // it visible, it swallows all input to the views below it.
        blackScreenLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_single_BlackScrennLayout);
        blackScreenLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        // Registers this activity with the application under id 784. Then 12033 is sent with a 200
        // ms delay, after registration, so the application already knows the activity when that
        // message arrives.
        modeMain.registerActivity(784, this);
        dispatchCommand(12033, 200L);
    }

    /**
     * onResume, onPause, onStop and onDestroy each report their stage to the application as 12034
     * to 12037, each with "mode" 768. Each is sent after the superclass call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UiMessage message = new UiMessage(12034);
        message.put("mode", 768);
        dispatchAction(message, 0L);
    }

    @Override
    public void onPause() {
        super.onPause();
        UiMessage message = new UiMessage(12035);
        message.put("mode", 768);
        dispatchAction(message, 0L);
    }

    @Override
    public void onStop() {
        super.onStop();
        UiMessage message = new UiMessage(12036);
        message.put("mode", 768);
        dispatchAction(message, 0L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiMessage message = new UiMessage(12037);
        message.put("mode", 768);
        dispatchAction(message, 0L);
    }

    /**
     * Every Message from the application is handed to the CameraGalleryHandler created in
     * onCreate; calling this before onCreate would hit a null handler.
     */
    @Override
    public void onMessage(Message message) {
        handler.handleMessage(message);
    }

    /**
     * Builds the progress overlay first, then the grid-view widgets, then the single-view widgets.
     * The single-view set comes last, so its navigation bar is the one left in the shared
     * navigationBar field.
     */
    protected void initAllWidgets() {
        logMessage("InitAllUiWidget", 4);
        initProgressWidgets();
        initWidgets();
        initSingleWidgets();
    }

    private void initProgressWidgets() {
        progressLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_gallery_ProgressLayout);
        progressLayout.setVisibility(View.INVISIBLE);
        progressIcon = (ImageView) findViewById(com.abilitycorp.Pocket360.R.id.IV_ui_gallery_ProgressIcon);
    }

    /**
     * Shows a black overlay at 0.7 alpha and starts the progress icon's frame animation, or makes
     * it transparent, hides it and stops the animation. The icon's drawable must be an
     * AnimationDrawable for the cast to succeed.
     */
    protected void showProgress(boolean show) {
        if (show) {
            progressLayout.setAlpha(0.7F);
            progressLayout.setBackgroundColor(getResources().getColor(com.abilitycorp.Pocket360.R.color.black));
            progressLayout.setVisibility(View.VISIBLE);
            ((AnimationDrawable) progressIcon.getDrawable()).start();
        } else {
            progressLayout.setBackgroundColor(getResources().getColor(com.abilitycorp.Pocket360.R.color.transparent));
            progressLayout.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) progressIcon.getDrawable()).stop();
        }
    }

    protected void initWidgets() {
        logMessage("InitialAllUiWidget()", 4);
        initNavigationBar(1);
        initNormalTopLayout();
        initSelectModeLayout();
        initMenuLayout();
        initSwitchMenu();
        initSortMenu();
        initSelectAllMenu();
        initDownloadCancelButtons();
        initBusyLayout();
        initNoFileLayout();
        initWarningLayout();
    }

    protected void initConnectViews(UI_ModeMain main) {
        LinearLayout connectLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_Connect_ViewContent);
        LinearLayout modeChangeLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_ModeChange_ViewContent);
        main.attachConnectView(this, connectLayout);
        main.attachModeChangeView(this, modeChangeLayout);
    }

    /**
     * Creates the grid-view navigation bar in its container and attaches navigationListener. The
     * widget is stored in navigationBar, the same field initSingleNavigation later overwrites.
     */
    protected void initNavigationBar(int mode) {
        navigationBarLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_NavigationBar);
        navigationBar = new NavigationBarWidget(this, navigationBarLayout, mode, false);
        navigationBar.setListener(navigationListener);
    }

    /**
     * Creates the grid's adapter and thumbnail loader and wires the grid's click listeners. The
     * new adapter is stored in galleryData, where setMenuState, updateDownloadDeleteText and the
     * item listener read it.
     */
    protected void initHeaderGrid() {
        // Integer spacing worked from the width. For 1920 pixels, spacing is 1920/75 = 25, and
        // each cell is 1920/5 - 50 = 334. Five cells plus four gaps take 1670 + 100 = 1770 pixels,
        // which fits the width.
        int spacing = screenWidth / 75;
        headerGridView = (StickyGridHeadersGridView) findViewById(com.abilitycorp.Pocket360.R.id.GV_ui_multiview_HeaderGridView);
        // Thumbnails are cached on disk under RunTimePath.runTimePath and not in memory, and are
        // loaded with three threads at quality 100.
        FrameLoader.LoadOptions options = new FrameLoader.LoadOptions();
        options.cachePath = RunTimePath.runTimePath;
        options.maxImagePixels = 8294400;
        options.thumbnailPixels = 76800;
        options.threadCount = 3;
        options.quality = 100;
        options.useMemoryCache = false;
        options.useDiskCache = true;
        FrameLoader frameLoader = new FrameLoader(options);
        galleryData.gridAdapter = new GalleryHeaderAdapter<>(this, galleryData.database, screenWidth / 5 - spacing * 2,
                galleryData.editMode, false, frameLoader);
        // The null check drops thumbnail callbacks that arrive after releaseHeaderGrid has cleared
        // the adapter. Otherwise, every finished batch re-runs updateTopAndBottomLayout(true), so
        // the tab buttons and the no-file panel follow the loaded data.
        galleryData.gridAdapter.setOnThumbnailLoadListener(new GalleryHeaderAdapter.OnThumbnailLoadListener() {
            @Override
            public void onLoadThumbnailDone() {
                UI_CameraGalleryController.this.logMessage("Callback LoadThumbnailDone()", 4);
                if (UI_CameraGalleryController.this.galleryData.gridAdapter != null) {
                    UI_CameraGalleryController.this.updateTopAndBottomLayout(true);
                }
            }
        });
        headerGridView.setAdapter(galleryData.gridAdapter);
        headerGridView.setNumColumns(5);
        // The bottom padding is one cell high. With clipToPadding off, the grid still draws inside
        // that padding, so the last row can be scrolled up into the space it leaves.
        headerGridView.setPadding(0, 0, 0, screenWidth / 5 - spacing * 2);
        headerGridView.setClipToPadding(false);
        headerGridView.setHorizontalSpacing(spacing);
        headerGridView.setVerticalSpacing(spacing);
        headerGridView.setOnHeaderClickListener(headerClickListener);
        headerGridView.setOnItemClickListener(itemClickListener);
        headerGridView.setAreHeadersSticky(false);
    }

    /**
     * Releases the adapter and clears both the adapter and the grid view reference. Calling it
     * again does nothing, because the null check fails.
     */
    protected void releaseHeaderGrid() {
        if (galleryData.gridAdapter != null) {
            galleryData.gridAdapter.release();
            galleryData.gridAdapter = null;
            headerGridView = null;
        }
    }

    private void initNormalTopLayout() {
        normalTopLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_NormalTopLayout);
        normalTopLayout.setVisibility(View.VISIBLE);
        deleteTabButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDeleteTab);
        downloadTabButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDownloadTab);
        switchGalleryArrowButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_multiview_SwitchGalleryArrow);
        switchGalleryButton = (Button) findViewById(com.abilitycorp.Pocket360.R.id.B_ui_multiview_SwitchGallery);
        // After onCreate isRunning is true, so the text is width/40 in pixels, converted to sp.
        // For 1920 that is 48 pixels.
        int textSize = isRunning() ? DisplayUtil.pxToSp(this, screenWidth / 40) : DisplayUtil.pxToSp(this, screenWidth / 25);
        switchGalleryButton.setTextSize(textSize);
        switchGalleryButton.setText(com.abilitycorp.Pocket360.R.string.camera_gallery);
        deleteTabButton.setOnClickListener(multiClickListener);
        downloadTabButton.setOnClickListener(multiClickListener);
        switchGalleryButton.setOnClickListener(multiClickListener);
        switchGalleryArrowButton.setOnClickListener(multiClickListener);
        deleteTabButton.setOnTouchListener(multiTouchListener);
        downloadTabButton.setOnTouchListener(multiTouchListener);
        switchGalleryButton.setOnTouchListener(multiTouchListener);
        switchGalleryArrowButton.setOnTouchListener(multiTouchListener);
        // The delete and download tabs start hidden; updateTopAndBottomLayout shows them once
        // files are known.
        deleteTabButton.setVisibility(View.INVISIBLE);
        downloadTabButton.setVisibility(View.INVISIBLE);
    }

    private void initSelectModeLayout() {
        selectModeTopLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_SelectModeTopLayout);
        selectModeTopLayout.setVisibility(View.INVISIBLE);
        selectModeTitle = (TextView) findViewById(com.abilitycorp.Pocket360.R.id.TV_ui_multiview_SelectModeTitle);
        selectMoreTabButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnSelectMoreTab);
        int textSize = isRunning() ? DisplayUtil.pxToSp(this, screenWidth / 40) : DisplayUtil.pxToSp(this, screenWidth / 25);
        selectModeTitle.setTextSize(textSize);
        selectModeTitle.setText(com.abilitycorp.Pocket360.R.string.select_images);
        selectMoreTabButton.setOnClickListener(multiClickListener);
        selectMoreTabButton.setOnTouchListener(multiTouchListener);
    }

    /**
     * Finds the download and delete bars and their cancel buttons, all handled by
     * multiClickListener. The labels start at "(0)" until updateDownloadDeleteText rewrites them.
     */
    private void initDownloadCancelButtons() {
        downloadCancelLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_DownloadCancelLayout);
        deleteCancelLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_DeleteCancelLayout);
        downloadButton = (Button) findViewById(com.abilitycorp.Pocket360.R.id.B_ui_multiview_Download);
        downloadCancelButton = (Button) findViewById(com.abilitycorp.Pocket360.R.id.B_ui_multiview_Cancel1);
        deleteButton = (Button) findViewById(com.abilitycorp.Pocket360.R.id.B_ui_multiview_Delete);
        deleteCancelButton = (Button) findViewById(com.abilitycorp.Pocket360.R.id.B_ui_multiview_Cancel2);
        downloadButton.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.download) + " (0)");
        downloadCancelButton.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.cancel));
        deleteButton.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.delete) + " (0)");
        deleteCancelButton.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.cancel));
        downloadButton.setOnClickListener(multiClickListener);
        downloadCancelButton.setOnClickListener(multiClickListener);
        deleteButton.setOnClickListener(multiClickListener);
        deleteCancelButton.setOnClickListener(multiClickListener);
        // Button text is width/30 pixels when running, for example 64 for a 1920-pixel width, and
        // width/20 before onCreate.
        int textSize;
        if (isRunning()) {
            textSize = DisplayUtil.pxToSp(this, screenWidth / 30);
        } else {
            textSize = DisplayUtil.pxToSp(this, screenWidth / 20);
        }
        downloadButton.setTextSize(textSize);
        downloadCancelButton.setTextSize(textSize);
        deleteButton.setTextSize(textSize);
        deleteCancelButton.setTextSize(textSize);
    }

    private void initBusyLayout() {
        busyLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_BusyLayout);
        busyIcon = (ImageView) findViewById(com.abilitycorp.Pocket360.R.id.IV_ui_multiview_BusyIcon);
        deletingText = (TextView) findViewById(com.abilitycorp.Pocket360.R.id.TV_ui_multiview_Deleting);
        busyCancelButton = (Button) findViewById(com.abilitycorp.Pocket360.R.id.B_ui_multiview_Delete_Cancel);
        busyCancelButton.setText(com.abilitycorp.Pocket360.R.string.cancel);
        busyLayout.setVisibility(View.INVISIBLE);
        // Like the black screen, the busy overlay swallows every touch. While it shows, only its
        // own cancel button gets input; that button sends 8970 under mask bit 512.
        busyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        // Sets a still frame at first. setBusyVisible swaps in the animated drawable before
        // starting it.
        busyIcon.setImageDrawable(getResources().getDrawable(com.abilitycorp.Pocket360.R.drawable.system_busywhite_01));
        deletingText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.deleting));
        deletingText.setTextSize(DisplayUtil.pxToSp(this, screenHeight / 30));
        deletingText.setTextColor(getResources().getColor(com.abilitycorp.Pocket360.R.color.white));
        busyCancelButton.setVisibility(View.VISIBLE);
        busyCancelButton.setOnClickListener(multiClickListener);
    }

    private void initNoFileLayout() {
        noFileLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_NoFileLayout);
        noFileText = (TextView) findViewById(com.abilitycorp.Pocket360.R.id.TV_ui_multiview_NoFileText);
        noFileLayout.setVisibility(View.INVISIBLE);
        int textSize = isRunning() ? DisplayUtil.pxToSp(this, screenHeight / 27) : DisplayUtil.pxToSp(this, screenHeight / 40);
        noFileText.setTextSize(textSize);
    }

    private void initWarningLayout() {
        warningLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_WarningMSGLayout);
        warningText = (TextView) findViewById(com.abilitycorp.Pocket360.R.id.TV_ui_multiview_WarningMSG);
        warningLayout.setVisibility(View.INVISIBLE);
        int textSize = isRunning() ? DisplayUtil.pxToSp(this, screenHeight / 27) : DisplayUtil.pxToSp(this, screenHeight / 40);
        warningText.setTextSize(textSize);
    }

    private void initMenuLayout() {
        menuLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_MenuLayout);
        menuBackgroundLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_MenuBackgroundLayout);
        // A touch-down anywhere on the menu layer sends 9019 and consumes the event. Other actions
        // are passed on, so list rows inside the menu still get their clicks.
        menuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9019));
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
    }

    private void initSwitchMenu() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(com.abilitycorp.Pocket360.R.string.phone_gallery));
        list.add(getResources().getString(com.abilitycorp.Pocket360.R.string.camera_gallery));
        switchMenuBackground = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_SwitchMenuBackground);
        switchMenuList = (ListView) findViewById(com.abilitycorp.Pocket360.R.id.LV_ui_multiview_switchmenu_listOption);
        galleryData.switchMenuAdapter = new GalleryAdapter(this, list, switchMenuList.getHeight() / 2, 0);
        // Index 1 is the camera gallery entry in the two-item list built above, so that entry is
        // marked as the current one. Row 0 sends 9012 and row 1 sends 9011.
        galleryData.switchMenuAdapter.setSelectedIndex(1);
        switchMenuList.setBackgroundColor(0);
        switchMenuList.setAdapter(galleryData.switchMenuAdapter);
        galleryData.switchMenuAdapter.refresh();
        switchMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        UI_CameraGalleryController.this.logMessage("Press Switch To PhoneGallery", 3);
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9012));
                        break;
                    case 1:
                        UI_CameraGalleryController.this.logMessage("Press Switch To CameraGallery", 3);
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9011));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initSortMenu() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(com.abilitycorp.Pocket360.R.string.sort_type_1));
        list.add(getResources().getString(com.abilitycorp.Pocket360.R.string.sort_type_2));
        sortMenuBackground = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_SortMenuBackground);
        sortMenuList = (ListView) findViewById(com.abilitycorp.Pocket360.R.id.LV_ui_multiview_sortmenu_listOption);
        galleryData.sortMenuAdapter = new GalleryAdapter(this, list, sortMenuList.getHeight() / 2, 1);
        // The sort adapter must exist before setSortMode is called, because setSortMode writes to
        // it. A pageIndex of 1 marks the first sort row; any other value marks the second. Row 0
        // sends 9015 and row 1 sends 9016.
        if (cameraState.pageIndex == 1) {
            setSortMode(0);
        } else {
            setSortMode(1);
        }
        sortMenuList.setBackgroundColor(0);
        sortMenuList.setAdapter(galleryData.sortMenuAdapter);
        galleryData.sortMenuAdapter.refresh();
        sortMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        UI_CameraGalleryController.this.logMessage("Press Sort New To Old", 3);
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9015));
                        break;
                    case 1:
                        UI_CameraGalleryController.this.logMessage("Press Sort Old To New", 3);
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9016));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Marks one sort row, 0 or 1, as chosen in the shared sort menu adapter and redraws it; it
     * needs initSortMenu to have run.
     */
    protected void setSortMode(int sortMode) {
        galleryData.sortMenuAdapter.setSelectedIndex(sortMode);
        galleryData.sortMenuAdapter.refresh();
    }

    /**
     * Builds the two-row select menu. Row 0 sends 9017 and row 1 sends 9018; which row is checked
     * is set later by setMenuState(3).
     */
    private void initSelectAllMenu() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getResources().getString(com.abilitycorp.Pocket360.R.string.select_type_1));
        list.add(getResources().getString(com.abilitycorp.Pocket360.R.string.select_type_2));
        selectAllMenuBackground = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_multiview_SelectAllMenuBackground);
        selectAllMenuList = (ListView) findViewById(com.abilitycorp.Pocket360.R.id.LV_ui_multiview_selectallmenu_listOption);
        galleryData.selectAllMenuAdapter = new GalleryAdapter(this, list, selectAllMenuList.getHeight() / 2, 2);
        selectAllMenuList.setBackgroundColor(0);
        selectAllMenuList.setAdapter(galleryData.selectAllMenuAdapter);
        galleryData.selectAllMenuAdapter.refresh();
        selectAllMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        UI_CameraGalleryController.this.logMessage("Press Select All", 3);
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9017));
                        break;
                    case 1:
                        UI_CameraGalleryController.this.logMessage("Press Unselect All", 3);
                        UI_CameraGalleryController.this.modeMain.sendUiMessage(new UiMessage(9018));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 0 hides the menu layer and all three lists. 1, 2 and 3 show the layer with only the switch,
     * sort or select list visible. Any other value changes nothing.
     */
    protected void setMenuState(int menuState) {
        switch (menuState) {
            case 0:
                menuLayout.setVisibility(View.INVISIBLE);
                switchMenuBackground.setVisibility(View.INVISIBLE);
                sortMenuBackground.setVisibility(View.INVISIBLE);
                selectAllMenuBackground.setVisibility(View.INVISIBLE);
                break;
            case 1:
                menuLayout.setVisibility(View.VISIBLE);
                switchMenuBackground.setVisibility(View.VISIBLE);
                sortMenuBackground.setVisibility(View.INVISIBLE);
                selectAllMenuBackground.setVisibility(View.INVISIBLE);
                break;
            case 2:
                menuLayout.setVisibility(View.VISIBLE);
                switchMenuBackground.setVisibility(View.INVISIBLE);
                sortMenuBackground.setVisibility(View.VISIBLE);
                selectAllMenuBackground.setVisibility(View.INVISIBLE);
                break;
            case 3:
                // The check marks are synced from the grid before showing: select-all state 2
                // checks row 0, state 0 checks row 1, and any other state checks neither. This
                // needs the grid adapter, so initHeaderGrid must already have run.
                if (galleryData.gridAdapter.getSelectAllState() == 2) {
                    galleryData.selectAllMenuAdapter.setItemChecked(0, true);
                    galleryData.selectAllMenuAdapter.setItemChecked(1, false);
                } else if (galleryData.gridAdapter.getSelectAllState() == 0) {
                    galleryData.selectAllMenuAdapter.setItemChecked(0, false);
                    galleryData.selectAllMenuAdapter.setItemChecked(1, true);
                } else {
                    galleryData.selectAllMenuAdapter.setItemChecked(0, false);
                    galleryData.selectAllMenuAdapter.setItemChecked(1, false);
                }
                galleryData.selectAllMenuAdapter.refresh();
                menuLayout.setVisibility(View.VISIBLE);
                switchMenuBackground.setVisibility(View.INVISIBLE);
                sortMenuBackground.setVisibility(View.INVISIBLE);
                selectAllMenuBackground.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * In editMode 3 the download button gets the count; in every other mode the delete button
     * does. For example, 3 selected items give the download text followed by " (3)" in white. A
     * count of 0 turns the text dim gray, but the button stays clickable.
     */
    protected void updateDownloadDeleteText() {
        if (galleryData.editMode == 3) {
            int selectedCount = galleryData.gridAdapter.getSelectedCount();
            downloadButton.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.download) + " (" + selectedCount + ")");
            if (selectedCount == 0) {
                downloadButton.setTextColor(getApplication().getResources().getColor(com.abilitycorp.Pocket360.R.color.dimgray));
            } else {
                downloadButton.setTextColor(getApplication().getResources().getColor(com.abilitycorp.Pocket360.R.color.white));
            }
        } else {
            int selectedCount = galleryData.gridAdapter.getSelectedCount();
            deleteButton.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.delete) + " (" + selectedCount + ")");
            if (selectedCount == 0) {
                deleteButton.setTextColor(getApplication().getResources().getColor(com.abilitycorp.Pocket360.R.color.dimgray));
            } else {
                deleteButton.setTextColor(getApplication().getResources().getColor(com.abilitycorp.Pocket360.R.color.white));
            }
        }
    }

    /**
     * Wraps one index in a one-element list, so single files and groups reach ActionItem in the
     * same shape.
     */
    protected void addActionItem(int id, int index, int action, int param, ArrayList<ActionItem> list) {
        ArrayList<Integer> indices = new ArrayList<>();
        indices.add(Integer.valueOf(index));
        list.add(new ActionItem(id, indices, action, param));
    }

    /**
     * Builds an ActionItem for the group at index. The item's id is the selection's secondIndex,
     * and its index list is either all of the group's selected indices in order or only the first
     * one.
     */
    protected void addGroupActionItem(int index, boolean allFiles, int action, int param, ArrayList<ActionItem> list) {
        int position = 0;
        ArrayList indices = new ArrayList<>();
        SelectionState selection = galleryData.database.getSelection(index);
        int secondIndex = selection.secondIndex;
        if (allFiles) {
            for (; position < selection.selectedIndices.size(); position++) {
                indices.add(selection.selectedIndices.get(position));
            }
        } else {
            indices.add(selection.selectedIndices.get(0));
        }
        list.add(new ActionItem(secondIndex, indices, action, param));
    }

    /**
     * Chooses the next thumbnail to fetch. First it checks the small thumbnail (type 4) at index,
     * then the large one (type 2) at index. After that it searches outward for the nearest missing
     * type 4, then for the nearest missing type 2. A target left at -1 in every field means
     * nothing is needed.
     */
    protected CameraThumbnailTarget findThumbnailToDownload(int index) {
        int fileCount = galleryData.database.getGroupCount();
        CameraThumbnailTarget target = new CameraThumbnailTarget();
        if (isThumbnailNeeded(index, 4)) {
            target = createThumbnailTarget(index, 4);
        } else {
            if (!isThumbnailNeeded(index, 2)) {
                // Search outward from the index, first for missing type 4 files, then for missing type 2 files
                int offset = 1;
                boolean lowerDone = false;
                boolean upperDone = false;
                while (!upperDone || !lowerDone) {
                    // At each distance the higher index is checked before the lower one. With 5
                    // files and index 2, the order is 3, 1, 4, 0. At offset 3 both sides are out
                    // of range, so both flags are set and the loop ends.
                    if (index + offset >= fileCount) {
                        upperDone = true;
                    } else if (isThumbnailNeeded(index + offset, 4)) {
                        return createThumbnailTarget(index + offset, 4);
                    }
                    if (index - offset < 0) {
                        lowerDone = true;
                    } else if (isThumbnailNeeded(index - offset, 4)) {
                        return createThumbnailTarget(index - offset, 4);
                    }
                    offset++;
                }
                // The second pass only runs when no file in range lacks a small thumbnail, so
                // every small thumbnail comes before any large one beyond index.
                offset = 1;
                upperDone = false;
                lowerDone = false;
                while (!upperDone || !lowerDone) {
                    if (index + offset >= fileCount) {
                        upperDone = true;
                    } else if (isThumbnailNeeded(index + offset, 2)) {
                        return createThumbnailTarget(index + offset, 2);
                    }
                    if (index - offset < 0) {
                        lowerDone = true;
                    } else if (isThumbnailNeeded(index - offset, 2)) {
                        return createThumbnailTarget(index - offset, 2);
                    }
                    offset++;
                }
                logMessage("Do Not Need Download Thumbnail", 4);
                return target;
            }
            // Reached when index has its small thumbnail but lacks the large one.
            target = createThumbnailTarget(index, 2);
        }
        return target;
    }

    /**
     * Fills a target from the database's group and child indices for index, as the field javadoc
     * below describes; nothing else is looked up.
     */
    protected CameraThumbnailTarget createThumbnailTarget(int index, int targetType) {
        CameraThumbnailTarget target = new CameraThumbnailTarget();
        target.filePath = galleryData.database.getGroupIndex(index);
        target.fileSize = galleryData.database.getChildIndex(index);
        target.targetType = targetType;
        return target;
    }

    /**
     * A type of 4 asks hasThumbnail; any other type asks isLargeThumbnailLoaded. An index outside
     * 0 to count-1 always reports false. That false is what stops each side of the outward search
     * in findThumbnailToDownload.
     */
    private boolean isThumbnailNeeded(int index, int targetType) {
        boolean needed = true;
        int fileCount = galleryData.database.getGroupCount();
        if (index >= 0 && index < fileCount) {
            if (targetType == 4) {
                if (galleryData.database.hasThumbnail(index)) {
                    needed = false;
                }
            } else if (galleryData.database.isLargeThumbnailLoaded(index)) {
                needed = false;
            }
        } else {
            needed = false;
        }
        return needed;
    }

    /**
     * Returns the first index, scanning forward and wrapping past the end, that has no thumbnail,
     * or -1 if every file has one. With 5 files and index 3, the checks run 3, 4, 0, 1, 2. With 0
     * files the loop never runs, so the result is -1.
     */
    protected int findNextUnviewed(int index) {
        int wrappedIndex = 0;
        for (int offset = 0; offset < galleryData.database.getGroupCount(); offset++) {
            if (index + offset < galleryData.database.getGroupCount()) {
                if (!galleryData.database.hasThumbnail(index + offset)) {
                    return index + offset;
                }
            } else {
                // Once index + offset passes the end, wrappedIndex counts up from 0 instead, so no
                // file is checked twice within getGroupCount steps.
                if (!galleryData.database.hasThumbnail(wrappedIndex)) {
                    return wrappedIndex;
                }
                wrappedIndex++;
            }
        }
        return -1;
    }

    /**
     * Opens the progress dialog with its maximum in kilobytes, taken as downloadTotalSize/1024
     * cast to int. The cancel button sends 8969, and the counter starts at "[0/total]".
     */
    protected void showDownloadDialog() {
        String title = getResources().getString(com.abilitycorp.Pocket360.R.string.download) + "\r\n\r\n";
        DialogHelper.showProgressDialog(this, true, false, (int) (galleryData.downloadTotalSize / 1024L), title,
                getResources().getString(com.abilitycorp.Pocket360.R.string.cancel), 8969,
                getResources().getString(com.abilitycorp.Pocket360.R.string.total) + "[0/" + galleryData.downloadTotalCount + "]");
    }

    /**
     * Byte values are shown in kilobytes by integer division; for example, 5,242,880 bytes shows
     * as 5120. Once done reaches total, the title adds the completion text and the button becomes
     * OK with 9021. Before that it stays Cancel with 8969.
     */
    protected void showDownloadProgress(int done, int total, long current, long max) {
        String title = getResources().getString(com.abilitycorp.Pocket360.R.string.download) + "\r\n";
        String totalText = getResources().getString(com.abilitycorp.Pocket360.R.string.total) + "[" + done + "/" + total + "]";
        if (done >= total) {
            Log.d("[File Transfer]", "Download Complete");
            DialogHelper.updateProgressWithButton(this, title + getResources().getString(com.abilitycorp.Pocket360.R.string.download_complete) + "\r\n",
                    (int) (current / 1024L), (int) (max / 1024L), totalText,
                    getResources().getString(com.abilitycorp.Pocket360.R.string.ok), 9021);
        } else {
            DialogHelper.updateProgressWithButton(this, title + "\r\n", (int) (current / 1024L), (int) (max / 1024L), totalText,
                    getResources().getString(com.abilitycorp.Pocket360.R.string.cancel), 8969);
        }
    }

    protected void showWarningMessage(int warningType) {
        logMessage("DrawWarningMessage", 2);
        // Uses a larger text than initWarningLayout set: height/20 instead of height/27 when
        // running. For 1080 pixels that is 54 instead of 40.
        int textSize = isRunning() ? DisplayUtil.pxToSp(this, screenHeight / 20) : DisplayUtil.pxToSp(this, screenHeight / 35);
        warningText.setTextSize(textSize);
        if (warningType == 1) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.memory_full));
        } else if (warningType == 2) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.folder_fail));
        } else if (warningType == 3) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.memory_dcf_full));
        } else if (warningType == 4) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.card_locked));
        } else if (warningType == 5) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.card_error));
        } else if (warningType == 6) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.no_memory_card));
            // Warning 6 also sets the memory card status to 0. An unknown type keeps the old text but
            // still shows the layout.
            DscMessageHandler.setDscSdCardStatus(0);
        } else if (warningType == 7) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.slow_card));
        } else if (warningType == 8) {
            warningText.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.incorrect_card_format));
        }
        // The panel is shown for any type, and the delete and download tabs are hidden so no
        // action can start while the warning is up.
        warningLayout.setVisibility(View.VISIBLE);
        deleteTabButton.setVisibility(View.INVISIBLE);
        downloadTabButton.setVisibility(View.INVISIBLE);
    }

    /**
     * With loaded false, it resets to the normal top bar, hides both bottom bars and the warning,
     * and hides the delete and download tabs. With loaded true, it lays out the screen for
     * galleryData.editMode.
     */
    protected void updateTopAndBottomLayout(boolean loaded) {
        if (!loaded) {
            normalTopLayout.setVisibility(View.VISIBLE);
            selectModeTopLayout.setVisibility(View.INVISIBLE);
            deleteCancelLayout.setVisibility(View.INVISIBLE);
            downloadCancelLayout.setVisibility(View.INVISIBLE);
            warningLayout.setVisibility(View.INVISIBLE);
            deleteTabButton.setVisibility(View.INVISIBLE);
            downloadTabButton.setVisibility(View.INVISIBLE);
        } else {
            switch (galleryData.editMode) {
                case 0:
                    normalTopLayout.setVisibility(View.VISIBLE);
                    selectModeTopLayout.setVisibility(View.INVISIBLE);
                    deleteCancelLayout.setVisibility(View.INVISIBLE);
                    downloadCancelLayout.setVisibility(View.INVISIBLE);
                    // In normal mode with files, the delete tab always shows. The download tab
                    // shows only when the adapter reports shareable files; each branch breaks out
                    // of the switch right after.
                    if (galleryData.database.getFileCount() > 0) {
                        noFileLayout.setVisibility(View.INVISIBLE);
                        deleteTabButton.setVisibility(View.VISIBLE);
                        if (galleryData.gridAdapter.hasShareableFiles()) {
                            downloadTabButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        downloadTabButton.setVisibility(View.INVISIBLE);
                        break;
                    }
                    noFileLayout.setVisibility(View.VISIBLE);
                    deleteTabButton.setVisibility(View.INVISIBLE);
                    downloadTabButton.setVisibility(View.INVISIBLE);
                    // With no files, a positive cardStatus is passed to showWarningMessage as the
                    // warning type, so the empty panel and the card warning show together.
                    if (galleryData.cardStatus > 0) {
                        showWarningMessage(galleryData.cardStatus);
                        warningLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                // Mode 1 shows the select-mode top bar with the delete bar, and mode 3 shows it
                // with the download bar. Both first refresh the button count.
                case 1:
                    updateDownloadDeleteText();
                    normalTopLayout.setVisibility(View.INVISIBLE);
                    selectModeTopLayout.setVisibility(View.VISIBLE);
                    deleteCancelLayout.setVisibility(View.VISIBLE);
                    downloadCancelLayout.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    updateDownloadDeleteText();
                    normalTopLayout.setVisibility(View.INVISIBLE);
                    selectModeTopLayout.setVisibility(View.VISIBLE);
                    deleteCancelLayout.setVisibility(View.INVISIBLE);
                    downloadCancelLayout.setVisibility(View.VISIBLE);
                    break;
                // editMode 2 and any other value leave every layout as it was and only log.
                default:
                    logMessage("UpdateTopAndBottomLayout fail", 3);
                    break;
            }
        }
    }

    /**
     * The animated drawable is set again on every call, so start and stop always act on an
     * AnimationDrawable, even after initBusyLayout set a still image.
     */
    protected void setBusyVisible(boolean visible) {
        busyIcon.setImageResource(com.abilitycorp.Pocket360.R.drawable.anim_busy_white_background);
        if (visible) {
            busyLayout.setVisibility(View.VISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).start();
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).stop();
        }
    }

    // Maps a multi-view button to the action bit that guards it.
    private long getMultiViewButtonMask(View view) {
        // Several of these bits are also used by single-view buttons: download here and next there
        // share 2097152, cancel2 and single delete share 67108864, and switch gallery and return
        // share 134217728. Locking one of them therefore also locks its twin.
        long mask = 0L;
        switch (view.getId()) {
            case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Cancel1:
                mask = 4194304L;
                break;
            case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Cancel2:
                mask = 67108864L;
                break;
            case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Delete:
                mask = 33554432L;
                break;
            case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Delete_Cancel:
                mask = 512L;
                break;
            case com.abilitycorp.Pocket360.R.id.B_ui_multiview_Download:
                mask = 2097152L;
                break;
            case com.abilitycorp.Pocket360.R.id.B_ui_multiview_SwitchGallery:
            case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_SwitchGalleryArrow:
                mask = 134217728L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDeleteTab:
                mask = 32768L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnDownloadTab:
                mask = 8192L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_multiview_btnSelectMoreTab:
                mask = 65536L;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Shows or hides the whole single-file viewer layer above the grid.
     */
    protected void setSingleLayoutVisible(boolean visible) {
        if (visible) {
            singleLayout.setVisibility(View.VISIBLE);
        } else {
            singleLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters here. The top layout is set up last because its updateTopLayoutButtons(0) call
     * uses the arrow, file-type, stop and video icon views and the player created by the steps
     * before it.
     */
    protected void initSingleWidgets() {
        singleLayout = (FrameLayout) findViewById(com.abilitycorp.Pocket360.R.id.FL_ui_cameragallery_SingleLayout);
        singleLayout.setVisibility(View.INVISIBLE);
        initSingleNavigation(1);
        initSingleButtons();
        initVideoPlayer();
        initSingleTopLayout();
    }

    /**
     * Stores the new visibility flag and passes the same arguments on to updateInformationLayout.
     */
    protected void showInformation(boolean show, boolean showList, boolean animate) {
        logMessage("UI_ShowInformation " + show + " " + animate + " " + galleryData.informationShown, 4);
        if (show) {
            galleryData.informationShown = true;
        } else {
            galleryData.informationShown = false;
        }
        updateInformationLayout(show, showList, animate);
    }

    /**
     * Each bar changes only when its visibility actually differs, so an animation plays only on a
     * real change and repeated calls do not restart it. All animations last 250 ms.
     */
    protected void updateInformationLayout(boolean show, boolean showList, boolean animate) {
        galleryData.informationShown = show;
        if (show) {
            if (singleNavigationBarLayout.getVisibility() == View.INVISIBLE) {
                singleNavigationBarLayout.setVisibility(View.VISIBLE);
                if (animate) {
                    singleNavigationBarLayout.startAnimation(AnimationUtil.navigationBarAnimation(true, 250));
                }
            }
            if (singleTopLayout.getVisibility() == View.INVISIBLE) {
                singleTopLayout.setVisibility(View.VISIBLE);
                if (animate) {
                    singleTopLayout.startAnimation(AnimationUtil.topBarAnimation(true, 250));
                }
            }
        } else {
            if (singleNavigationBarLayout.getVisibility() == View.VISIBLE) {
                singleNavigationBarLayout.setVisibility(View.INVISIBLE);
                if (animate) {
                    singleNavigationBarLayout.startAnimation(AnimationUtil.navigationBarAnimation(false, 250));
                }
            }
            if (singleTopLayout.getVisibility() == View.VISIBLE) {
                singleTopLayout.setVisibility(View.INVISIBLE);
                if (animate) {
                    singleTopLayout.startAnimation(AnimationUtil.topBarAnimation(false, 250));
                }
            }
        }
        // The thumbnail strip shows only when more than one group exists. Passing showList false
        // hides it at once, with no animation, whatever show is.
        if (showList) {
            if (show) {
                if (listViewLayout.getVisibility() == View.INVISIBLE && galleryData.database.getGroupCount() > 1) {
                    listViewLayout.setVisibility(View.VISIBLE);
                    if (animate) {
                        listViewLayout.startAnimation(AnimationUtil.listBarAnimation(true, 250));
                    }
                }
            } else if (listViewLayout.getVisibility() == View.VISIBLE) {
                listViewLayout.setVisibility(View.INVISIBLE);
                if (animate) {
                    listViewLayout.startAnimation(AnimationUtil.listBarAnimation(false, 250));
                }
            }
        } else {
            listViewLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the single-file viewer around index. This must run before scrollToImage,
     * refreshImage, removeFileItem or setCurrentImage, which all use singleViewController without
     * a null check.
     */
    protected void initListViews(int index) {
        listViewLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_singleview_ListViewLayout);
        // A strip with one group or fewer is hidden here. With more groups its visibility is left
        // as it was, for updateInformationLayout to decide.
        if (galleryData.database.getGroupCount() <= 1) {
            listViewLayout.setVisibility(View.INVISIBLE);
        }
        listScrollView = (ListHorizontalScrollView) findViewById(com.abilitycorp.Pocket360.R.id.LHSV_ui_singleview_ListView);
        imageScrollView = (SingleHorizontalScrollView) findViewById(com.abilitycorp.Pocket360.R.id.LHSV_ui_singleview_ImageView);
        // The viewer gets the full screen size, both scroll views and the shared file database,
        // with fromCamera set. The two listener fields are passed so it can report image changes
        // and finished loads back to this class.
        SingleViewController.Config config = new SingleViewController.Config();
        config.width = screenWidth;
        config.height = screenHeight;
        config.listScrollView = listScrollView;
        config.imageScrollView = imageScrollView;
        config.fileDatabase = galleryData.database;
        config.currentImageChangedListener = currentImageChangedListener;
        config.mainImageLoadDoneListener = mainImageLoadDoneListener;
        config.fromCamera = true;
        singleViewController = new SingleViewController(this);
        singleViewController.init(config, index);
        // The viewer's touches reach the single-view handler: a tap toggles the bars (8962), a drag
        // (8964) or a second finger (8961) hides them.
        imageScrollView.setScrollActionListener(new SingleHorizontalScrollView.ScrollActionListener() {
            @Override
            public void onScrollAction(int directionFlag, PointF point) {
                // Only flags 1 and 2 send a command; any other flag is ignored.
                if (directionFlag == 1) {
                    UI_CameraGalleryController.this.dispatchCommand(8962, 0L);
                } else if (directionFlag == 2) {
                    UI_CameraGalleryController.this.dispatchCommand(8964, 0L);
                }
            }
        });
        imageScrollView.setTouchListener(new SingleHorizontalScrollView.TouchListener() {
            @Override
            public void onItemTouch(int index, MotionEvent event) {
                // The pointer index bits are masked off, so a second finger going down counts no
                // matter which finger it is.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    UI_CameraGalleryController.this.dispatchCommand(8961, 0L);
                }
            }
        });
        // Matches the top buttons to the file opened at index before any change event arrives.
        updateTopLayoutButtons(galleryData.database.getFileType(index));
    }

    /**
     * Releases the viewer when one exists, but keeps the reference, so the scroll and refresh
     * methods would still reach the released controller.
     */
    protected void releaseImageViewer() {
        if (singleViewController != null) {
            singleViewController.release();
        }
    }

    /**
     * Same call as setCurrentImage; both move the viewer to index.
     */
    protected void scrollToImage(int index) {
        singleViewController.scrollTo(index);
    }

    protected void refreshImage(int index) {
        singleViewController.refreshItem(index);
    }

    /**
     * Rebuilds the single view from the file list after a file left it, showing index.
     */
    protected void removeFileItem(int index) {
        // Passes index straight to the viewer's refresh.
        singleViewController.refresh(index);
    }

    private void initSingleNavigation(int mode) {
        singleNavigationBarLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_singleview_NavigationBar);
        // Overwrites the navigationBar field set by initNavigationBar. After initAllWidgets the
        // field refers to this single-view bar.
        navigationBar = new NavigationBarWidget(this, singleNavigationBarLayout, mode, false);
        navigationBar.setListener(singleNavigationListener);
    }

    /**
     * Only previous and next get singleTouchListener. File type and stop get just the click
     * listener, so they show no pressed image but are still gated by their mask bits.
     */
    private void initSingleButtons() {
        previousButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Previous);
        nextButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Next);
        fileTypeButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_FileType);
        stopPlayVideoButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_StopPlayVideo);
        videoIcon = (ImageView) findViewById(com.abilitycorp.Pocket360.R.id.IV_ui_SingleView_VideoIcon);
        previousButton.setOnClickListener(singleClickListener);
        nextButton.setOnClickListener(singleClickListener);
        fileTypeButton.setOnClickListener(singleClickListener);
        stopPlayVideoButton.setOnClickListener(singleClickListener);
        previousButton.setOnTouchListener(singleTouchListener);
        nextButton.setOnTouchListener(singleTouchListener);
        // Arrow size is worked from the height. For 1080 pixels each arrow is 108 pixels square,
        // with a 54-pixel margin on its outer side. The file-type button is width/9 square, for
        // example 213 for 1920.
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(screenHeight / 10, screenHeight / 10);
        nextParams.setMargins(0, 0, screenHeight / 20, 0);
        nextButton.setLayoutParams(nextParams);
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(screenHeight / 10, screenHeight / 10);
        previousParams.setMargins(screenHeight / 20, 0, 0, 0);
        previousButton.setLayoutParams(previousParams);
        LinearLayout.LayoutParams fileTypeParams = new LinearLayout.LayoutParams(screenWidth / 9, screenWidth / 9);
        fileTypeButton.setLayoutParams(fileTypeParams);
        previousButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_singleview_arrow_left_normal);
        nextButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_singleview_arrow_right_normal);
        stopPlayVideoButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_arrowback_normal);
        videoIcon.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_singleview_filetype_video);
        videoIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the single-view top bar. Return, download and delete get both listeners; the
     * display-mode button gets only the click listener, and its image is chosen here from
     * displayMode.
     */
    private void initSingleTopLayout() {
        singleTopLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_singleview_NormalTopLayout);
        singleTopLayout.setVisibility(View.VISIBLE);
        singleTopLayout.setBackgroundResource(com.abilitycorp.Pocket360.R.drawable.gallery_toolbar);
        singleTitle = (TextView) findViewById(com.abilitycorp.Pocket360.R.id.TV_ui_singleview_title);
        int textSize = DisplayUtil.pxToSp(this, screenHeight / 23);
        singleTitle.setTextSize(textSize);
        // 16 is Gravity.CENTER_VERTICAL and -1 is opaque white in ARGB.
        singleTitle.setGravity(16);
        singleTitle.setTextColor(-1);
        singleTitle.setVisibility(View.VISIBLE);
        returnButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnReturn);
        singleDownloadButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDownloadTab);
        singleDeleteButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDeleteTab);
        displayModeButton = (ImageButton) findViewById(com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDisplayModeTab);
        returnButton.setOnClickListener(singleClickListener);
        singleDownloadButton.setOnClickListener(singleClickListener);
        singleDeleteButton.setOnClickListener(singleClickListener);
        displayModeButton.setOnClickListener(singleClickListener);
        returnButton.setOnTouchListener(singleTouchListener);
        singleDownloadButton.setOnTouchListener(singleTouchListener);
        singleDeleteButton.setOnTouchListener(singleTouchListener);
        returnButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_arrowback_normal);
        singleDownloadButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_download_normal);
        singleDeleteButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_delete_normal);
        if (galleryData.displayMode == 0) {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_panoramic_normal);
        } else if (galleryData.displayMode == 2) {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_touch_normal);
        } else if (galleryData.displayMode == 1) {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_motion_normal);
        } else {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_vr_normal);
        }
        // File type 0 is passed, since no file is shown yet.
        updateTopLayoutButtons(0);
    }

    /**
     * Sets every single-view control from displayMode, videoState, inGroup and the given file
     * type. Panoramic mode (0) hides the arrows, file-type button, stop button and video icon. The
     * other modes set the display-mode icon and then lay out either playback or browsing controls.
     */
    public void updateTopLayoutButtons(int fileType) {
        logMessage("GallerySingle_UpdateTopLayoutButtons " + fileType, 4);
        if (galleryData.displayMode == 0) {
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            fileTypeButton.setVisibility(View.INVISIBLE);
            stopPlayVideoButton.setVisibility(View.INVISIBLE);
            videoIcon.setVisibility(View.INVISIBLE);
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_panoramic_normal);
        } else {
            if (galleryData.displayMode == 1) {
                displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_motion_normal);
            } else if (galleryData.displayMode == 2) {
                displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_touch_normal);
            } else {
                displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_vr_normal);
            }
            // Video states 4 and 5 show the playback layout: no arrows or file-type button, with
            // the video icon and the stop button visible. Every other state shows the browsing
            // layout below.
            int playState = galleryData.videoState;
            if (playState != 4 && playState != 5) {
                // Each arrow shows only if GalleryNavigator finds another spherical file in that
                // direction from selectedIndex. A result of -1 hides it.
                if (GalleryNavigator.findPrevious360(galleryData.database, galleryData.selectedIndex) == -1) {
                    previousButton.setVisibility(View.INVISIBLE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
                if (GalleryNavigator.findNext360(galleryData.database, galleryData.selectedIndex) == -1) {
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
                // Inside a group the file-type button is never shown, whatever the type, and the
                // player stays enabled.
                if (galleryData.inGroup) {
                    fileTypeButton.setVisibility(View.INVISIBLE);
                    videoIcon.setVisibility(View.INVISIBLE);
                    videoPlayer.setEnable(true);
                } else if (fileType != 1 && fileType != 5) {
                    if (fileType == 2) {
                        fileTypeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_singleview_play_timelapse);
                        fileTypeButton.setVisibility(View.VISIBLE);
                        videoIcon.setVisibility(View.INVISIBLE);
                        videoPlayer.setEnable(false);
                    } else if (fileType == 3) {
                        fileTypeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_singleview_play_burst);
                        fileTypeButton.setVisibility(View.VISIBLE);
                        videoIcon.setVisibility(View.INVISIBLE);
                        videoPlayer.setEnable(false);
                    } else {
                        fileTypeButton.setVisibility(View.INVISIBLE);
                        videoIcon.setVisibility(View.INVISIBLE);
                        videoPlayer.setEnable(true);
                    }
                } else {
                    fileTypeButton.setVisibility(View.INVISIBLE);
                    videoIcon.setVisibility(View.VISIBLE);
                    videoPlayer.setEnable(true);
                    videoPlayer.setZoomInEnable(false);
                }
                stopPlayVideoButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                fileTypeButton.setVisibility(View.INVISIBLE);
                videoIcon.setVisibility(View.VISIBLE);
                stopPlayVideoButton.setVisibility(View.VISIBLE);
                videoPlayer.setEnable(true);
            }
        }
        // This part runs in every display mode. Return and delete are always shown. Download and
        // display mode are hidden while no viewer exists, the file is invalid or the file is still
        // loading. Display mode also needs a spherical file whose large thumbnail has loaded.
        if (galleryData.inGroup) {
            int currentIndex = galleryData.selectedIndex;
            FileDatabase fileDatabase = galleryData.database;
            returnButton.setVisibility(View.VISIBLE);
            singleDeleteButton.setVisibility(View.VISIBLE);
            if (singleViewController != null && fileDatabase.isFileValid(currentIndex)) {
                if (singleViewController.isLoading(currentIndex)) {
                    singleDownloadButton.setVisibility(View.INVISIBLE);
                    displayModeButton.setVisibility(View.INVISIBLE);
                } else {
                    if (fileDatabase.isSphericalFile(currentIndex) && fileDatabase.isLargeThumbnailLoaded(currentIndex)) {
                        displayModeButton.setVisibility(View.VISIBLE);
                    } else {
                        displayModeButton.setVisibility(View.INVISIBLE);
                    }
                    singleDownloadButton.setVisibility(View.VISIBLE);
                }
            } else {
                singleDownloadButton.setVisibility(View.INVISIBLE);
                displayModeButton.setVisibility(View.INVISIBLE);
            }
            // In a group the title comes from the file type: 2 gets the time-lapse text, and every
            // other type gets the continuous-shooting text. Outside a group the title is cleared.
            if (fileType == 2) {
                singleTitle.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.timalapse_shooting));
            } else {
                singleTitle.setText(getResources().getString(com.abilitycorp.Pocket360.R.string.continuous_shooting));
            }
        } else {
            int currentIndex = galleryData.selectedIndex;
            FileDatabase fileDatabase = galleryData.database;
            singleTitle.setText("");
            returnButton.setVisibility(View.VISIBLE);
            if (singleViewController != null && fileDatabase.isFileValid(currentIndex)) {
                if (singleViewController.isLoading(currentIndex)) {
                    singleDownloadButton.setVisibility(View.INVISIBLE);
                    displayModeButton.setVisibility(View.INVISIBLE);
                } else {
                    if (fileDatabase.isSphericalFile(currentIndex) && fileDatabase.isLargeThumbnailLoaded(currentIndex)) {
                        displayModeButton.setVisibility(View.VISIBLE);
                    } else {
                        displayModeButton.setVisibility(View.INVISIBLE);
                    }
                    singleDownloadButton.setVisibility(View.VISIBLE);
                }
            } else {
                singleDownloadButton.setVisibility(View.INVISIBLE);
                displayModeButton.setVisibility(View.INVISIBLE);
            }
            singleDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the player view and its status listener. A single tap flips the top and navigation
     * bars with animation and never touches the thumbnail strip; a double tap only logs.
     */
    protected void initVideoPlayer() {
        logMessage("GallerySingle_VideoPlayer_Init", 4);
        videoPlayerLayout = (LinearLayout) findViewById(com.abilitycorp.Pocket360.R.id.LL_ui_singleview_VideoPlayer);
        videoPlayer = (SphericalVideoPlayer) findViewById(com.abilitycorp.Pocket360.R.id.TV_ui_singleview_VideoPlayer);
        videoPlayer.setPlayerStatusListener(playerStatusListener);
        videoPlayer.setOnClickListener(new SphericalVideoPlayer.TapListener() {
            @Override
            public void onSingleTap(MotionEvent event) {
                UI_CameraGalleryController.this.logMessage("TV_ui_singleview_VideoPlayer onClick", 4);
                if (UI_CameraGalleryController.this.galleryData.informationShown) {
                    UI_CameraGalleryController.this.showInformation(false, false, true);
                } else {
                    UI_CameraGalleryController.this.showInformation(true, false, true);
                }
            }

            @Override
            public void onDoubleTap(MotionEvent event) {
                UI_CameraGalleryController.this.logMessage("TV_ui_singleview_VideoPlayer onDoubleClick", 4);
            }
        });
    }

    protected void setSingleBlackScreen(boolean visible) {
        if (visible) {
            blackScreenLayout.setVisibility(View.VISIBLE);
        } else {
            blackScreenLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the player in mode 3 on the current photo with the stored interactive mode and view
     * type.
     */
    protected void playPhotoVideo() {
        logMessage("GallerySingle_VideoPlayer_PlayPhoto", 4);
        // A new render thread is started before the mode and settings are applied, so nothing from the
        // previous file carries over. VR display mode (3) also needs view mode 1 before start.
        videoPlayer.startRenderThread();
        videoPlayer.setPlayerMode(3);
        videoPlayer.setInteractiveMode(galleryData.interactiveMode);
        videoPlayer.setViewType(galleryData.viewType);
        if (galleryData.displayMode == 3) {
            setViewMode(1);
        }
        videoPlayer.play();
    }

    /**
     * A frame is queued only in player state 2. In any other state it returns false and leaves the
     * bitmap with the caller.
     */
    protected boolean updateVideoFrame(Bitmap bitmap, int width, int height) {
        logMessage("GallerySingle_VideoPlayer_UpdateFrame " + bitmap, 4);
        int playerStatus = videoPlayer.getState();
        boolean updated;
        if (playerStatus == 2) {
            videoPlayer.enqueueBitmap(bitmap, width, height);
            updated = true;
        } else {
            logMessage("360 Player Can't Update Frame " + playerStatus, 4);
            updated = false;
        }
        return updated;
    }

    /**
     * Plays the video at path in player mode 1 with the stored view type and interactive mode. The
     * render thread is started before any setting, and play is called last. Unlike playPhotoVideo,
     * it never sets a view mode.
     */
    protected void playVideoFile(String path) {
        videoPlayer.startRenderThread();
        videoPlayer.setPlayerMode(1);
        videoPlayer.setViewType(galleryData.viewType);
        videoPlayer.setVideoFilePath(path);
        videoPlayer.setInteractiveMode(galleryData.interactiveMode);
        videoPlayer.play();
    }

    protected void setInteractiveMode(int interactiveMode) {
        videoPlayer.setInteractiveMode(interactiveMode);
    }

    protected void setViewMode(int viewMode) {
        videoPlayer.setViewMode(viewMode);
    }

    /**
     * Stops the player only when it is active; otherwise it just logs.
     */
    protected void destroyVideoPlayer() {
        // stop is called only in statuses 2 to 5, the range isVideoPlayerActive accepts.
        if (isVideoPlayerActive()) {
            videoPlayer.stop();
        } else {
            logMessage("Can Not Destroy", 4);
        }
    }

    protected void showVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Enable " + getVideoPlayerStatus(), 4);
        videoPlayerLayout.setVisibility(View.VISIBLE);
        videoPlayer.setVisibility(View.VISIBLE);
    }

    protected void hideVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Disable", 4);
        videoPlayerLayout.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches the viewer's display mode and stores it in galleryData. Every branch ends by
     * refreshing the top buttons for the selected file.
     */
    protected void setDisplayMode(int displayMode) {
        logMessage("GallerySingle_SetDisplayMode " + displayMode + " " + getVideoPlayerStatus(), 4);
        // Panoramic resets videoState to 6, interactive mode to 0 and view mode to 0, stops an
        // active player, and shows the bars and the strip at once. It leaves the application mode
        // unchanged.
        if (displayMode == 0) {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_panoramic_normal);
            galleryData.displayMode = 0;
            galleryData.videoState = 6;
            galleryData.interactiveMode = 0;
            setViewMode(0);
            destroyVideoPlayer();
            showInformation(true, true, false);
        } else if (displayMode == 1) {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_motion_normal);
            modeMain.setMode(803);
            galleryData.displayMode = 1;
            galleryData.interactiveMode = 2;
            galleryData.viewType = 0;
            // Only motion mode sends 9105 from a running player; touch and VR modes unlock all
            // transitions at this step instead. Motion mode also shows the bars without the strip.
            if (getVideoPlayerStatus() == 2) {
                setInteractiveMode(galleryData.interactiveMode);
                dispatchCommand(9105, 0L);
            } else if (getVideoPlayerStatus() == 1) {
                galleryData.videoState = 1;
                showVideoPlayer();
                playPhotoVideo();
            } else {
                galleryData.videoState = 1;
                showVideoPlayer();
            }
            showInformation(true, false, false);
        } else if (displayMode == 2) {
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_touch_normal);
            modeMain.setMode(803);
            galleryData.displayMode = 2;
            galleryData.interactiveMode = 1;
            galleryData.viewType = 0;
            if (getVideoPlayerStatus() == 2) {
                setInteractiveMode(galleryData.interactiveMode);
                modeMain.enableTransitions(268435455L);
            } else if (getVideoPlayerStatus() == 1) {
                galleryData.videoState = 1;
                showVideoPlayer();
                playPhotoVideo();
            } else {
                galleryData.videoState = 1;
                showVideoPlayer();
            }
        } else {
            // Any value other than 0, 1 or 2 becomes VR mode 3 with interactive mode 2. A running
            // player also gets view mode 1, the same value playPhotoVideo applies when starting in
            // VR.
            displayModeButton.setImageResource(com.abilitycorp.Pocket360.R.drawable.gallery_button_360_vr_normal);
            modeMain.setMode(803);
            galleryData.displayMode = 3;
            galleryData.interactiveMode = 2;
            galleryData.viewType = 0;
            if (getVideoPlayerStatus() == 2) {
                setInteractiveMode(galleryData.interactiveMode);
                setViewMode(1);
                modeMain.enableTransitions(268435455L);
            } else if (getVideoPlayerStatus() == 1) {
                galleryData.videoState = 1;
                showVideoPlayer();
                playPhotoVideo();
            } else {
                galleryData.videoState = 1;
                showVideoPlayer();
            }
        }
        updateTopLayoutButtons(galleryData.database.getFileType(galleryData.selectedIndex));
    }

    /**
     * Reads the player's state each time it is called; nothing is cached.
     */
    protected int getVideoPlayerStatus() {
        return videoPlayer.getState();
    }

    protected void setCurrentImage(int index) {
        singleViewController.scrollTo(index);
    }

    /**
     * True for player states 2 through 5. destroyVideoPlayer uses it to decide whether to stop the
     * player.
     */
    protected boolean isVideoPlayerActive() {
        return videoPlayer.getState() == 2 || videoPlayer.getState() == 3 || videoPlayer.getState() == 4
                || videoPlayer.getState() == 5;
    }

    // Maps a single-view button to the action bit that guards it.
    private long getSingleViewButtonMask(View view) {
        // Grid buttons use some of the same bits, as noted at getMultiViewButtonMask. A view not
        // listed here gets 0.
        long mask = 0L;
        switch (view.getId()) {
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_FileType:
                mask = 262144L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Next:
                mask = 2097152L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_Previous:
                mask = 1048576L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_StopPlayVideo:
                mask = 524288L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDeleteTab:
                mask = 67108864L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDisplayModeTab:
                mask = 131072L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnDownloadTab:
                mask = 8388608L;
                break;
            case com.abilitycorp.Pocket360.R.id.IB_ui_singleview_btnReturn:
                mask = 134217728L;
                break;
            default:
                break;
        }
        return mask;
    }

    /**
     * Result of the thumbnail search. -1 in every field means no thumbnail is needed. Otherwise
     * targetType is 4 for a small thumbnail or 2 for a large one.
     */
    public static class CameraThumbnailTarget {
        /**
         * The group index of the file, not a path string; fileSize holds its child index.
         */
        public int filePath = -1;
        /**
         * Holds the database's child index for the file, not a size in bytes.
         */
        public int fileSize = -1;
        public int targetType = -1;

        /**
         * Sets the same -1 values as the field initializers, so a new object is always the
         * "nothing needed" result.
         */
        public CameraThumbnailTarget() {
            filePath = -1;
            fileSize = -1;
            targetType = -1;
        }
    }
}
