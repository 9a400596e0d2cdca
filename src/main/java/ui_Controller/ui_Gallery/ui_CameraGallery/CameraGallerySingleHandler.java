/*
 * Routes Android messages for the camera gallery's single-item screen to the owning controller.
 * Everything it reads or changes lives in controller.galleryData and controller.modeMain.
 * dispatchMessage handles messages that behave the same in every mode: view reset, pending-work
 * ticks, the current-image update, lifecycle, action completion and connection loss. It passes the
 * rest to the view, delete, file or 360-player handler chosen by modeMain.getMode(). Confirm
 * buttons only queue indices in downloadList, downloadDeleteList or deleteList. runPendingAction,
 * run on each MSG_INTERNAL_RUN_PENDING, turns those queues into action items, and when nothing is
 * queued it requests one thumbnail or re-posts itself. Entering and leaving a group swaps the
 * database view between a per-group view and the full databaseSource view.
 */
package ui_Controller.ui_Gallery.ui_CameraGallery;

import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.MediaGroupUtil;
import GeneralFunction.state.SelectionState;
import app.mode.UiMessage;
import ui_Controller.state.ActionItem;
import ui_Controller.ui_Gallery.GalleryNavigator;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.WindowManager;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

/**
 * Holds no state of its own beyond the controller reference. Each handler is stateless between
 * calls and acts only through the shared galleryData fields, so the order in which messages arrive
 * decides the outcome.
 */
public class CameraGallerySingleHandler
{
    /**
     * Both levels go only to Logger.log through logEvent: LOG_LEVEL_NORMAL for the file-type click
     * traces and LOG_LEVEL_INFO for every other entry.
     */
    private static final int LOG_LEVEL_NORMAL = 2;
    private static final int LOG_LEVEL_INFO = 4;

    /**
     * The one argument given to every disableTransitions and enableTransitions call in this class,
     * so both sides of a block always use the same value.
     */
    private static final long WAIT_DEFAULT = 268435455L;

    /**
     * Codes compared against msg.what. They must equal the codes used by the controller, the
     * dialog buttons and the file service that send them, or the message falls through the
     * switches and is silently ignored.
     */
    private static final int MSG_BUTTON_WARNING_OK = 8452;
    private static final int MSG_UI_GALLERY_VIEW_CLICK_CENTER_AREA = 8963;
    private static final int MSG_UI_GALLERY_SINGLE_VIEW_RESET = 8967;
    private static final int MSG_BUTTON_DELETE = 9088;
    private static final int MSG_BUTTON_GALLERY_SINGLE_FILE_DOWNLOAD = 9092;
    private static final int MSG_INTERNAL_RUN_PENDING = 9093;
    private static final int MSG_UI_GALLERY_SINGLE_DELETE_UPDATE = 9094;
    private static final int MSG_BUTTON_GALLERY_SINGLE_DELETE_OK = 9095;
    private static final int MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL = 9096;
    private static final int MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_YES = 9097;
    private static final int MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_NO = 9098;
    private static final int MSG_BUTTON_UI_GALLERY_SINGLE_VIEW_360_PLAYER_SWITCH = 9099;
    private static final int MSG_BUTTON_GALLERY_SINGLE_360_PREVIOUS = 9100;
    private static final int MSG_BUTTON_GALLERY_SINGLE_360_NEXT = 9101;
    private static final int MSG_BUTTON_GALLERY_SINGLE_360_BACK_TO_HIGER_LEVEL = 9103;
    private static final int MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE = 9104;
    private static final int MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE = 9105;
    private static final int MSG_UI_GALLERY_SINGLE_UPDATE_CURRENT_IMAGE = 9106;
    private static final int MSG_ACTIVITY_RESUME = 12034;
    private static final int MSG_ACTIVITY_PAUSE = 12035;
    private static final int MSG_ACTIVITY_STOP = 12036;
    private static final int MSG_ACTIVITY_DESTROY = 12037;
    private static final int MSG_ACTIVITY_CONFIGURATION_CHANGED = 12038;
    private static final int MSG_BUTTON_DOWNLOAD_OK = 12039;
    private static final int MSG_FILE_DOWNLOAD_A_FILE_DONE = 12321;
    private static final int MSG_FILE_DSC_DELETE_A_FILE_DONE = 12322;
    private static final int MSG_FILE_EXCUTE_ACTION_DONE = 12325;
    private static final int MSG_FILE_ACTION_EXCEPTION = 12327;
    private static final int MSG_FILE_ACTION_FAIL = 12328;
    private static final int MSG_FILE_DOWNLOAD_PROGRESS = 18177;
    private static final int MSG_FILE_DSC_CONNECTION_LOST = 18179;
    private static final int MSG_KEY_BACK = 32768;

    /**
     * Values returned by modeMain.getMode(). The _DELETE_PLAYER and _FILE_PLAYER variants record
     * that a dialog was opened from the 360 player, so cancel, completion and failure return to
     * MODE_STATE_GALLERY_SINGLE_PLAYER instead of MODE_STATE_GALLERY_SINGLE_VIEW.
     */
    private static final int MODE_STATE_GALLERY_FOLDER = 784;
    private static final int MODE_STATE_GALLERY_SINGLE_VIEW = 800;
    private static final int MODE_STATE_GALLERY_SINGLE_DELETE = 801;
    private static final int MODE_STATE_GALLERY_SINGLE_FILE = 802;
    private static final int MODE_STATE_GALLERY_SINGLE_PLAYER = 803;
    private static final int MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER = 804;
    private static final int MODE_STATE_GALLERY_SINGLE_FILE_PLAYER = 805;

    /**
     * Values of galleryData.mode, a one-shot request: MSG_UI_GALLERY_SINGLE_VIEW_RESET and the
     * delete paths set it, and runPendingAction acts on it and puts it back to GALLERY_MODE_NONE.
     */
    private static final int GALLERY_MODE_NONE = 0;
    private static final int GALLERY_MODE_SINGLE = 1;
    private static final int GALLERY_MODE_FOLDER = 2;

    /**
     * Values of galleryData.videoState. The player status handler branches on this stored value,
     * not on the incoming player status, to decide what a status change means.
     */
    private static final int VIDEO_STATE_IDLE = 0;
    private static final int VIDEO_STATE_STOP_BY_IMAGE_FRAME = 1;
    private static final int VIDEO_STATE_PLAY_PHOTO = 2;
    private static final int VIDEO_STATE_WAITTING_FOR_PLAYER = 3;
    private static final int VIDEO_STATE_OPEN_FILE = 4;
    private static final int VIDEO_STATE_PLAY = 5;
    private static final int VIDEO_STATE_STOP_BY_ACTIVITY = 6;
    private static final int VIDEO_STATE_CLOSE_BY_BACK = 7;

    /**
     * Player statuses carried by MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE and returned by
     * controller.getVideoPlayerStatus().
     */
    private static final int PLAYER_STATUS_STAND_BY = 1;
    private static final int PLAYER_STATUS_INITED = 2;
    private static final int PLAYER_STATUS_CLOSE = 3;

    /**
     * Values of galleryData.actionType, which records the action now running so the completion and
     * progress messages know which queue to clear and whether to count progress; ACTION_TYPE_NONE
     * means nothing is running.
     */
    private static final int ACTION_TYPE_NONE = 0;
    private static final int ACTION_TYPE_DOWNLOAD = 1;
    private static final int ACTION_TYPE_UPDATE_THUMBNAIL = 2;
    private static final int ACTION_TYPE_UPDATE_LRG_THUMBNAIL = 3;
    private static final int ACTION_TYPE_DOWNLOAD_DELETE = 4;
    private static final int ACTION_TYPE_DELETE = 5;

    /**
     * Queue codes handed to addActionItem and addGroupActionItem. User-requested queues go in with
     * ACTION_PRIORITY_HIGH, while the thumbnail path passes target.targetType in that same
     * argument position.
     */
    private static final int ACTION_EXECUTE_DOWNLOAD_FILE_QUEUE = 1;
    private static final int ACTION_EXECUTE_DOWNLOAD_DELETE_FILE_QUEUE = 3;
    private static final int ACTION_EXECUTE_DELETE_FILE_QUEUE = 4;
    private static final int ACTION_PRIORITY_HIGH = 1;

    /**
     * Keys read from the UiMessage payloads; each must match the key the sender used, otherwise
     * the getter returns whatever UiMessage gives for an absent key.
     */
    private static final String UI_GALLERY_MODE = "mode";
    private static final String UI_GALLERY_INDEX = "SelectIndex";
    private static final String UI_MSG_UPDATE_INDEX = "update index";
    private static final String UI_MSG_UPDATE_BITMAP = "update bitmap";
    private static final String UI_MSG_PARENT_INDEX = "parent index";
    private static final String UI_MSG_CHILD_INDEX = "child index";
    private static final String UI_MSG_IMAGE_TYPE = "image type";
    private static final String UI_MSG_DELETE_GROUP = "delete group";
    private static final String UI_MSG_CHUNK_SIZE = "ChunkSize";
    private static final String UI_MSG_360_PLAYER_STATUS = "360PlayerStatus";

    /**
     * Set once by the constructor and dereferenced by every method without a null check, so a null
     * controller makes the first dispatched message throw NullPointerException.
     */
    private UI_CameraGalleryController controller = null;

    public CameraGallerySingleHandler(UI_CameraGalleryController theController)
    {
        controller = theController;
    }

    /**
     * Tags every entry with the same fixed tag, so this class's log lines can be filtered
     * together.
     */
    private void logEvent(String message, int level)
    {
        Logger.log("UI_CameraGallerySingleHandler", message, level);
    }

    /**
     * The outer switch covers messages handled alike in all modes; anything else is routed by
     * modeMain.getMode(), and modes with no case here, such as MODE_STATE_GALLERY_FOLDER, drop the
     * message without effect.
     */
    public void dispatchMessage(Message msg)
    {
        // Wraps msg so its keyed payload can be read with getInt, getBoolean and getHolder.
        UiMessage uiMsg = new UiMessage(msg);
        switch (msg.what) {

            // Only records the request; the switch to folder or single display happens later in
            // runPendingAction. selectedIndex is taken from the message only for
            // GALLERY_MODE_SINGLE, so a folder request leaves it unchanged.
            case MSG_UI_GALLERY_SINGLE_VIEW_RESET:
                controller.galleryData.mode = uiMsg.getInt(UI_GALLERY_MODE);
                if (controller.galleryData.mode == GALLERY_MODE_SINGLE) {
                    controller.galleryData.selectedIndex = uiMsg.getInt(UI_GALLERY_INDEX);
                }
                break;

            case MSG_INTERNAL_RUN_PENDING:
                runPendingAction();
                break;

            // A decoded frame arrives for some index; frames for an index other than selectedIndex
            // are dropped, so a late frame from an item the user already moved away from cannot
            // replace the shown one.
            case MSG_UI_GALLERY_SINGLE_UPDATE_CURRENT_IMAGE:
                logEvent("MSG_UI_GALLERY_SINGLE_UPDATE_CURRENT_IMAGE", LOG_LEVEL_INFO);
                int current = controller.galleryData.selectedIndex;
                int updateIndex = uiMsg.getInt(UI_MSG_UPDATE_INDEX);
                Bitmap frame = (Bitmap) uiMsg.getHolder(UI_MSG_UPDATE_BITMAP).getValue();

                if (updateIndex == current)
                {
                    int type = controller.galleryData.database.getFileType(current);
                    controller.updateTopLayoutButtons(type);
                    // pendingFrame is the hand-off slot read by
                    // MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE; index and bitmap are stored
                    // together so that handler can check they match the selection.
                    controller.galleryData.pendingFrame.index = updateIndex;
                    controller.galleryData.pendingFrame.bitmap = frame;
                    // VIDEO_STATE_WAITTING_FOR_PLAYER is what the photo-update handler leaves when
                    // its frame was missing, recycled or for another index, so only then is the
                    // update triggered again here with the fresh frame.
                    if (controller.galleryData.videoState == VIDEO_STATE_WAITTING_FOR_PLAYER) {
                        controller.dispatchCommand(MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE, 0);
                    }
                }
                break;

            //--------------------------------------------------
            // Camera Activity Status Update
            //--------------------------------------------------
            case MSG_ACTIVITY_RESUME:
                logEvent("ACTIVITY_RESUME", LOG_LEVEL_INFO);
                // The screen is kept on only while the activity is resumed; MSG_ACTIVITY_PAUSE
                // clears the same flag.
                controller.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case MSG_ACTIVITY_PAUSE:
                logEvent("ACTIVITY_PAUSE", LOG_LEVEL_INFO);
                controller.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case MSG_ACTIVITY_STOP:
                logEvent("ACTIVITY_STOP", LOG_LEVEL_INFO);

                // With displayMode 0 the state becomes VIDEO_STATE_STOP_BY_ACTIVITY, so a later
                // PLAYER_STATUS_STAND_BY hides the player and returns to the single view. With
                // another displayMode, only an active video state falls back to the image frame,
                // and VIDEO_STATE_IDLE is left untouched.
                if(controller.galleryData.displayMode == 0) {
                    int type = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);

                    controller.galleryData.videoState = VIDEO_STATE_STOP_BY_ACTIVITY;

                    controller.updateTopLayoutButtons(type);
                    controller.updateInformationLayout(true, true, false);
                }
                else if (controller.galleryData.videoState != VIDEO_STATE_IDLE)
                {

                    int type = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);

                    controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;

                    controller.updateTopLayoutButtons(type);
                    controller.updateInformationLayout(true, false, false);
                }

                break;

            case MSG_ACTIVITY_DESTROY:
                logEvent("ACTIVITY_DESTROY", LOG_LEVEL_INFO);
                break;

            case MSG_ACTIVITY_CONFIGURATION_CHANGED:
                logEvent("ACTIVITY_CONFIGURATION_CHANGED", LOG_LEVEL_INFO);
                break;

            //--------------------------------------------------
            // File Service
            //--------------------------------------------------
            case MSG_FILE_EXCUTE_ACTION_DONE:
                // The finished action's queue is cleared here so the next runPendingAction does
                // not start it again. For download, download-delete and delete, actionType stays
                // set; the handlers that close those flows (message 9021 and
                // MSG_UI_GALLERY_SINGLE_DELETE_UPDATE) reset it to ACTION_TYPE_NONE.
                logEvent("MSG_FILE_EXCUTE_ACTION_DONE lActionType " + controller.galleryData.actionType, LOG_LEVEL_INFO);
                if (controller.galleryData.actionType == ACTION_TYPE_DOWNLOAD)
                {
                    controller.galleryData.downloadList.clear();
                    // Draws the final counts, which the per-file handlers skip because they draw
                    // only while progressCount is below downloadTotalCount.
                    controller.showDownloadProgress(controller.galleryData.progressCount,
                            controller.galleryData.downloadTotalCount,
                            controller.galleryData.progressBytes,
                            controller.galleryData.downloadTotalSize);
                }
                else if (controller.galleryData.actionType == ACTION_TYPE_DOWNLOAD_DELETE)
                {
                    controller.galleryData.downloadDeleteList.clear();
                    controller.showDownloadProgress(controller.galleryData.progressCount,
                            controller.galleryData.downloadTotalCount,
                            controller.galleryData.progressBytes,
                            controller.galleryData.downloadTotalSize);
                }
                else if (controller.galleryData.actionType == ACTION_TYPE_DELETE)
                {
                    controller.galleryData.deleteList.clear();
                    // The list refresh and index clamp happen in handleDeleteMessage when this
                    // update message comes back through the mode switch.
                    controller.dispatchCommand(MSG_UI_GALLERY_SINGLE_DELETE_UPDATE, 0L);
                }
                else if (controller.galleryData.actionType == ACTION_TYPE_UPDATE_THUMBNAIL ||
                        controller.galleryData.actionType == ACTION_TYPE_UPDATE_LRG_THUMBNAIL)
                {
                    // Thumbnail fetches have nothing to tidy, so the action slot is freed and the
                    // pending loop runs again at once with a 0 argument.
                    controller.galleryData.actionType = ACTION_TYPE_NONE;
                    controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 0);
                }
                break;

            case MSG_FILE_DSC_CONNECTION_LOST:
                // Any open dialog is closed first so the disconnect warning is the only one left;
                // its OK button sends MSG_BUTTON_WARNING_OK, the same code runPendingAction sends
                // for a single-mode request.
                DialogHelper.dismissDialogs(controller);
                DialogHelper.showAlertWithButton(controller,
                                true,
                                false,
                                controller.getResources().getString(R.string.warning),
                                controller.getResources().getString(R.string.disconnect_msg),
                                controller.getResources().getString(R.string.ok),
                                MSG_BUTTON_WARNING_OK);
                break;

            default:
                // Messages not handled above are routed by the current mode; the delete and file
                // handlers each serve both their view and player variants.
                switch (controller.modeMain.getMode())
                {
                    case MODE_STATE_GALLERY_SINGLE_VIEW:
                        handleViewMessage(msg);
                        break;

                    case MODE_STATE_GALLERY_SINGLE_DELETE:
                    case MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER:
                        handleDeleteMessage(msg);
                        break;

                    case MODE_STATE_GALLERY_SINGLE_FILE:
                    case MODE_STATE_GALLERY_SINGLE_FILE_PLAYER:
                        handleFileMessage(msg);
                        break;

                    case MODE_STATE_GALLERY_SINGLE_PLAYER:
                        handlePlayerMessage(msg);
                        break;
                }
        }
    }


    //==================================================
    // State Hanlder
    //==================================================
    public void handleViewMessage(Message msg)
    {
        // Handles the plain single view (MODE_STATE_GALLERY_SINGLE_VIEW). Buttons here change the
        // mode before showing a dialog so the dialog's answer is routed to the delete or file
        // handler.
        UiMessage uiMsg = new UiMessage(msg);
        switch (msg.what)
        {
            // These three codes always call updateInformationLayout with a false first argument,
            // the same call 8962 makes when informationShown is true.
            case 8961:
            case 8964:
            case 61444:
                controller.updateInformationLayout(false, true, true);
                break;

            // Toggles by informationShown: when it is true the call passes false as the first
            // argument, otherwise true, and the other two arguments stay true.
            case 8962:
                if (controller.galleryData.informationShown)
                {
                    controller.updateInformationLayout(false, true, true);
                }
                else
                {
                    controller.updateInformationLayout(true, true, true);
                }
                break;

            // Only file types 2 and 3 open as a group, and only from the top level. The viewer is
            // released before enterGroup swaps the database view, and initListViews then uses the
            // index 0 that enterGroup set.
            case MSG_UI_GALLERY_VIEW_CLICK_CENTER_AREA:
                int filetype = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);
                switch (filetype) {
                    case 2:
                    case 3:
                        logEvent("MSG_UI_GALLERY_VIEW_CLICK_CENTER_AREA FILE_TYPE_TIMELAPSE", LOG_LEVEL_NORMAL);
                        if (!controller.galleryData.inGroup) {
                            controller.releaseImageViewer();
                            enterGroup(controller.galleryData.selectedIndex);
                            controller.initListViews(controller.galleryData.selectedIndex);
                            controller.updateInformationLayout(false, true, false);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Transitions are blocked and the mode is switched to MODE_STATE_GALLERY_SINGLE_DELETE
            // before the dialog shows, so both answers reach handleDeleteMessage. The log text has
            // no space before the count.
            case MSG_BUTTON_DELETE:
                logEvent("MSG_UI_GALLERY_SINGLE_DELETE_PRESS wFileCountInGroup" + controller.galleryData.database.getFileCount(controller.galleryData.selectedIndex), LOG_LEVEL_INFO);
                controller.modeMain.disableTransitions(WAIT_DEFAULT);
                controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_DELETE);
                // Inside a group one file is deleted, so the one-image text is used; at the top
                // level a group with more than one file uses the plural text, for example 3 files
                // gives delete_more_image_confirm and 1 gives delete_one_image_confirm.
                if (controller.galleryData.inGroup)
                {
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            null,
                            controller.getResources().getString(R.string.delete_one_image_confirm),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL, MSG_BUTTON_GALLERY_SINGLE_DELETE_OK});
                }
                else
                {
                    if (controller.galleryData.database.getFileCount(controller.galleryData.selectedIndex) > 1) {
                        DialogHelper.showAlertWithButtons(controller,
                                true,
                                false,
                                null,
                                controller.getResources().getString(R.string.delete_more_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL, MSG_BUTTON_GALLERY_SINGLE_DELETE_OK});
                    } else {
                        DialogHelper.showAlertWithButtons(controller,
                                true,
                                false,
                                null,
                                controller.getResources().getString(R.string.delete_one_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL, MSG_BUTTON_GALLERY_SINGLE_DELETE_OK});
                    }
                }
                break;

            case MSG_BUTTON_GALLERY_SINGLE_FILE_DOWNLOAD:
                int current = controller.galleryData.selectedIndex;
                // Groups larger than 1024 * 1024 * 1024 (1,073,741,824) only get an information
                // dialog whose OK just dismisses it; the mode stays MODE_STATE_GALLERY_SINGLE_VIEW
                // and transitions are not blocked on that path.
                if (controller.galleryData.database.getGroupSize(current) > (1024 * 1024 * 1024)) {
                    DialogHelper.showAlertWithButton(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.download),
                            controller.getResources().getString(R.string.over_selected_size),
                            controller.getResources().getString(R.string.ok),
                            MSG_BUTTON_DOWNLOAD_OK);
                } else {
                    controller.modeMain.disableTransitions(WAIT_DEFAULT);
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.download),
                            controller.getResources().getString(R.string.download_image_confirm_single),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_NO, MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_YES});
                    // Set after the dialog is shown but before any answer can arrive, so Yes and
                    // No are handled by handleFileMessage.
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_FILE);
                }
                break;

            // Display modes cycle 0 to 1 to 2 to 3, and any other value, 3 included, maps to 0;
            // for example displayMode 2 becomes 3, and 3 becomes 0.
            case MSG_BUTTON_UI_GALLERY_SINGLE_VIEW_360_PLAYER_SWITCH:
                logEvent("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH S", LOG_LEVEL_INFO);
                int curPlayerMode = controller.galleryData.displayMode;
                int newPlayerMode = 0;
                switch (curPlayerMode) {
                    case 0:
                        newPlayerMode = 1;
                        break;
                    case 1:
                        newPlayerMode = 2;
                        break;
                    case 2:
                        newPlayerMode = 3;
                        break;
                    default:
                        break;
                }
                controller.setDisplayMode(newPlayerMode);
                logEvent("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH E", LOG_LEVEL_INFO);
                break;

            case MSG_BUTTON_DOWNLOAD_OK:
                DialogHelper.dismissDialogs(controller);
                break;

            //--------------------------------------------------
            // File Service
            //--------------------------------------------------
            case MSG_FILE_DOWNLOAD_A_FILE_DONE:
                // Parent and child indices name the downloaded file in the source records, and
                // positionOf maps them to a position in the current view.
                int lGroupIndex = uiMsg.getInt(UI_MSG_PARENT_INDEX);
                int lFileIndex = uiMsg.getInt(UI_MSG_CHILD_INDEX);
                int lImageType = uiMsg.getInt(UI_MSG_IMAGE_TYPE);
                logEvent("MSG_FILE_DOWNLOAD_A_FILE_DONE lGroupIndex " + lGroupIndex + " lFileIndex " + lFileIndex + " lImageType " + lImageType, LOG_LEVEL_INFO);
                // Only image types 4 and 2 refresh the view. refresh comes first so positionOf
                // searches the current data, and -1 means the file is not in the current view.
                if (lImageType == 4 || lImageType == 2)
                {
                    controller.galleryData.database.refresh();
                    int position = controller.galleryData.database.positionOf(lGroupIndex, lFileIndex);
                    if (position == -1)
                    {
                        logEvent("Single View Update Error ", LOG_LEVEL_INFO);
                    }
                    else
                    {
                        controller.refreshImage(position);
                    }
                }
                break;

            case MSG_FILE_ACTION_FAIL:
                // A thumbnail that failed to download: the pending loop goes on.
                controller.galleryData.actionType = ACTION_TYPE_NONE;
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 100);
                break;

            case MSG_KEY_BACK:
                // pendingFrame is cleared so a frame stored for the old selection cannot be pushed
                // to the player after the view changes.
                controller.galleryData.pendingFrame.index = -1;
                controller.galleryData.pendingFrame.bitmap = null;
                // Inside a group, back leaves the group and rebuilds the list at the group's
                // position. At the top level it sends a folder request, which runPendingAction
                // later carries out through resetDisplay; a folder request does not read
                // UI_GALLERY_INDEX, so none is put.
                if (controller.galleryData.inGroup) {
                    controller.releaseImageViewer();
                    exitGroup();
                    controller.initListViews(controller.galleryData.selectedIndex);
                } else {
                    UiMessage newMsg = new UiMessage(MSG_UI_GALLERY_SINGLE_VIEW_RESET);
                    newMsg.put(UI_GALLERY_MODE, GALLERY_MODE_FOLDER);
                    controller.dispatchAction(newMsg, 0);
                }
                break;

            default:
                break;
        }
    }

    public void handleDeleteMessage(Message msg)
    {
        // Handles MODE_STATE_GALLERY_SINGLE_DELETE and MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER,
        // from the confirmation answer through the file service's reports to the final list
        // update.
        UiMessage uiMsg = new UiMessage(msg);
        switch (msg.what)
        {
            case MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL:
                // Releases the block set when the dialog opened and returns to whichever mode
                // opened it, judged by the current delete mode.
                controller.modeMain.enableTransitions(WAIT_DEFAULT);
                if (controller.modeMain.getMode()==MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER)
                {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_PLAYER);
                }
                else
                {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                }
                break;

            case MSG_BUTTON_GALLERY_SINGLE_DELETE_OK:
                // pendingFrame may hold the frame of the file being deleted, so it is dropped.
                controller.galleryData.pendingFrame.bitmap = null;
                controller.galleryData.pendingFrame.index = -1;
                // The list is cleared first so exactly the current index is queued. The delete
                // itself starts on the next runPendingAction, and transitions stay blocked until
                // the flow ends.
                controller.galleryData.deleteList.clear();
                controller.galleryData.deleteList.add(controller.galleryData.selectedIndex);
                break;

            //--------------------------------------------------
            // File Service
            //--------------------------------------------------
            case 8970:
                // On message 8970 the progress indicator is hidden, the busy indicator shown,
                // pending mode work aborted and transitions blocked again.
                controller.showProgress(false);
                controller.setBusyVisible(true);
                controller.modeMain.abortPending();
                controller.modeMain.disableTransitions(WAIT_DEFAULT);
                break;

            case MSG_FILE_DSC_DELETE_A_FILE_DONE:
                logEvent("MSG_FILE_DSC_DELETE_A_FILE_DONE", LOG_LEVEL_INFO);

                // Read before the refreshes so the progress step below uses the action type that
                // was running when this file finished.
                int actionType = controller.galleryData.actionType;

                // Both sources are refreshed before getView, so view.items already lacks the
                // deleted file.
                controller.galleryData.gridAdapter.refresh();
                controller.galleryData.databaseSource.refresh();

                FileDatabaseView view = controller.galleryData.databaseSource.getView();
                controller.galleryData.gridAdapter.setItems(view.items);

                // Inside a group the per-group view is rebuilt from the refreshed items for
                // groupIndex, or emptied when the message says the whole group went. An empty view
                // makes getGroupCount return 0 and leads the update step into its leave-group
                // path.
                if (controller.galleryData.inGroup) {
                    int groupIdx = controller.galleryData.groupIndex;
                    boolean deleteGroup = uiMsg.getBoolean(UI_MSG_DELETE_GROUP);

                    // 重新建立此群組的目前檔案列表
                    FileDatabaseView inGroupView;
                    if (deleteGroup) {
                        inGroupView = new FileDatabaseView(); // empty
                    } else {
                        inGroupView = MediaGroupUtil.buildView(view.items, groupIdx);
                    }
                    controller.galleryData.database.setView(inGroupView);
                }
                else
                {
                    // Update controller thumbnail view
                    controller.galleryData.database.setView(view);
                }

                // 進度條更新
                if (actionType == ACTION_TYPE_DOWNLOAD_DELETE) {
                    // Only download-delete flows count files here; the last file is not drawn
                    // because progressCount then equals downloadTotalCount, and
                    // MSG_FILE_EXCUTE_ACTION_DONE draws the final state.
                    controller.galleryData.progressCount++;
                    if (controller.galleryData.progressCount < controller.galleryData.downloadTotalCount) {
                        controller.showDownloadProgress(controller.galleryData.progressCount,
                                controller.galleryData.downloadTotalCount,
                                controller.galleryData.progressBytes,
                                controller.galleryData.downloadTotalSize);
                    }
                }

                break;

            case MSG_UI_GALLERY_SINGLE_DELETE_UPDATE:
                // After removal the selection is clamped. With 3 items and selectedIndex 2, the
                // count becomes 2, so the index steps back to 1. With 1 item and index 0, it
                // becomes -1, which the next branch handles.
                controller.removeFileItem(controller.galleryData.selectedIndex);
                if (controller.galleryData.selectedIndex >= controller.galleryData.database.getGroupCount()) {
                    controller.galleryData.selectedIndex--;
                }
                // A negative index means the current view is now empty. Inside a group, exitGroup
                // picks groupIndex or groupIndex - 1 from the full view, and only if that is still
                // negative is the whole list gone.
                if (controller.galleryData.selectedIndex < 0) {
                    if (controller.galleryData.inGroup) {
                        controller.releaseImageViewer();
                        exitGroup();

                        if (controller.galleryData.selectedIndex < 0) {
                            // A folder request is stored instead of rebuilding the view;
                            // transitions stay blocked until runPendingAction runs resetDisplay,
                            // which enables them.
                            controller.galleryData.selectedIndex = 0;
                            controller.galleryData.mode = GALLERY_MODE_FOLDER;
                        } else {
                            controller.initListViews(controller.galleryData.selectedIndex);
                            controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        }
                    } else {
                        controller.galleryData.selectedIndex = 0;
                        controller.galleryData.mode = GALLERY_MODE_FOLDER;
                    }
                }
                else {
                    // If the newly selected item lacks either its thumbnail or its large
                    // thumbnail, the display falls back to mode 0.
                    boolean IsFileDataLoaded = controller.galleryData.database.hasThumbnail(controller.galleryData.selectedIndex);
                    boolean IsThumbnailLoaded = controller.galleryData.database.isLargeThumbnailLoaded(controller.galleryData.selectedIndex);
                    if (!IsFileDataLoaded || !IsThumbnailLoaded) {
                        controller.setDisplayMode(0);
                    }
                    controller.modeMain.enableTransitions(WAIT_DEFAULT);
                }
                // Top buttons are refreshed only when staying in single view, since a folder
                // request means the index may not name a valid item.
                if (controller.galleryData.mode != GALLERY_MODE_FOLDER) {
                    int index = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);
                    controller.updateTopLayoutButtons(index);
                }
                controller.galleryData.actionType = ACTION_TYPE_NONE;
                controller.showProgress(false);
                // From the player the mode goes back to MODE_STATE_GALLERY_SINGLE_PLAYER and the
                // player is destroyed either way. videoState records whether an item is left at
                // selectedIndex: VIDEO_STATE_STOP_BY_IMAGE_FRAME if so, VIDEO_STATE_IDLE if not.
                if (controller.modeMain.getMode() == MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER) {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_PLAYER);

                    int count = controller.galleryData.selectedIndex;
                    if ((count >= controller.galleryData.database.getGroupCount()) || (count < 0)) {
                        logEvent("360 Delete: No File To Update", LOG_LEVEL_INFO);
                        controller.galleryData.videoState = VIDEO_STATE_IDLE;
                        controller.destroyVideoPlayer();
                    } else {
                        controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;
                        controller.destroyVideoPlayer();
                    }
                } else {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                }
                // Restarts the pending loop, which either carries out the folder request set above
                // or goes back to fetching thumbnails.
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 0);
                break;

            case MSG_FILE_ACTION_FAIL:
                // A failed delete: its progress is taken down, then it ends as a cancelled one does.
                controller.showProgress(false);
            case MSG_FILE_ACTION_EXCEPTION:
                // A failed or aborted delete discards the queued index so it is not retried, frees
                // the action slot, releases the block, returns to the opening mode and restarts
                // the pending loop.
                controller.setBusyVisible(false);
                controller.galleryData.deleteList.clear();
                controller.galleryData.actionType = ACTION_TYPE_NONE;
                controller.modeMain.enableTransitions(WAIT_DEFAULT);
                if (controller.modeMain.getMode() == MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER) {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_PLAYER);
                } else {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                }
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 0);
                break;
        }
    }

    public void handleFileMessage(Message msg)
    {
        // Handles MODE_STATE_GALLERY_SINGLE_FILE and MODE_STATE_GALLERY_SINGLE_FILE_PLAYER, from
        // the download confirmation through per-file progress to the end of the download.
        UiMessage uiMsg = new UiMessage(msg);
        switch (msg.what)
        {
            // Ends the download action and returns to the previous state
            case 9021:
                // A download-delete removes the current item the same way
                // MSG_UI_GALLERY_SINGLE_DELETE_UPDATE does, with the same index clamp and folder
                // fallback; a plain download only releases the transition block.
                if (controller.galleryData.actionType == ACTION_TYPE_DOWNLOAD_DELETE) {
                    controller.removeFileItem(controller.galleryData.selectedIndex);
                    if (controller.galleryData.selectedIndex >= controller.galleryData.database.getGroupCount()) {
                        controller.galleryData.selectedIndex--;
                    }
                    if (controller.galleryData.selectedIndex < 0) {
                        if (controller.galleryData.inGroup) {
                            controller.releaseImageViewer();
                            exitGroup();

                            if (controller.galleryData.selectedIndex < 0) {
                                controller.galleryData.selectedIndex = 0;
                                controller.galleryData.mode = GALLERY_MODE_FOLDER;
                            } else {
                                controller.initListViews(controller.galleryData.selectedIndex);
                                controller.modeMain.enableTransitions(WAIT_DEFAULT);
                            }
                        } else {
                            controller.galleryData.selectedIndex = 0;
                            controller.galleryData.mode = GALLERY_MODE_FOLDER;
                        }
                    } else {
                        controller.modeMain.enableTransitions(WAIT_DEFAULT);
                    }
                    if (controller.galleryData.mode != GALLERY_MODE_FOLDER) {
                        int type = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);
                        controller.updateTopLayoutButtons(type);
                    }
                } else {
                    controller.modeMain.enableTransitions(WAIT_DEFAULT);
                }
                // Returning to the player after a download-delete destroys the player and sets
                // videoState by whether an item remains at selectedIndex, as in the delete flow.
                if (controller.modeMain.getMode() == MODE_STATE_GALLERY_SINGLE_FILE_PLAYER) {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_PLAYER);
                    if (controller.galleryData.actionType == ACTION_TYPE_DOWNLOAD_DELETE) {
                        int index = controller.galleryData.selectedIndex;
                        if (index < controller.galleryData.database.getGroupCount() && index >= 0) {
                            controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;
                            controller.destroyVideoPlayer();
                        } else {
                            logEvent("360 Delete: No File To Update", LOG_LEVEL_INFO);
                            controller.galleryData.videoState = VIDEO_STATE_IDLE;
                            controller.destroyVideoPlayer();
                        }
                    }
                } else {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                }
                // Reset only after the checks above have read it, since both branches test for
                // ACTION_TYPE_DOWNLOAD_DELETE.
                controller.galleryData.actionType = ACTION_TYPE_NONE;
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 0);
                break;

            case MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_YES:
                // Yes only queues the index; the download starts on the next runPendingAction,
                // which sets ACTION_TYPE_DOWNLOAD.
                controller.galleryData.downloadList.add(controller.galleryData.selectedIndex);
                break;

            case MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_NO:
                // No queues the index on downloadDeleteList, which runPendingAction runs with
                // ACTION_EXECUTE_DOWNLOAD_DELETE_FILE_QUEUE. That happens only when downloadList
                // is empty, because downloadList is checked first.
                controller.galleryData.downloadDeleteList.add(controller.galleryData.selectedIndex);
                break;

            //--------------------------------------------------
            // File Service
            //--------------------------------------------------
            case 8969:
                // On message 8969 the busy indicator is shown, pending mode work aborted and
                // transitions blocked; unlike 8970 the progress indicator is left as it is.
                controller.setBusyVisible(true);
                controller.modeMain.abortPending();
                controller.modeMain.disableTransitions(WAIT_DEFAULT);
                break;

            case MSG_FILE_DOWNLOAD_A_FILE_DONE:
                int lParentIndex = uiMsg.getInt(UI_MSG_PARENT_INDEX);
                int lChildIndex = uiMsg.getInt(UI_MSG_CHILD_INDEX);
                int lImageType = uiMsg.getInt(UI_MSG_IMAGE_TYPE);
                logEvent("MSG_FILE_DOWNLOAD_A_FILE_DONE lParentIndex " + lParentIndex + " lChildIndex " + lChildIndex + " lImageType " + lImageType, LOG_LEVEL_INFO);
                // Only image type 1 during a plain download counts as a finished file, so
                // thumbnail types downloaded alongside do not move the progress.
                if (lImageType == 1 && controller.galleryData.actionType == ACTION_TYPE_DOWNLOAD)
                {
                    controller.galleryData.progressCount++;
                    if (controller.galleryData.progressCount < controller.galleryData.downloadTotalCount)
                    {
                        controller.showDownloadProgress(controller.galleryData.progressCount,
                                controller.galleryData.downloadTotalCount,
                                controller.galleryData.progressBytes,
                                controller.galleryData.downloadTotalSize);
                    }
                }
                break;

            case MSG_FILE_DSC_DELETE_A_FILE_DONE:
                // Read before the view changes below, so the progress step uses the running action
                // type.
                int actionType = controller.galleryData.actionType;
                int lGroupIndex = uiMsg.getInt(UI_MSG_PARENT_INDEX);
                int lFileIndex = uiMsg.getInt(UI_MSG_CHILD_INDEX);
                boolean bIsDeleteGroup = uiMsg.getBoolean(UI_MSG_DELETE_GROUP);
                logEvent("MSG_FILE_DSC_DELETE_A_FILE_DONE lGroupIndex " + lGroupIndex + " lFileIndex " + lFileIndex + " bIsDeleteGroup " + bIsDeleteGroup, LOG_LEVEL_INFO);

                if(controller.galleryData.inGroup)
                {
                    // The grid position is looked up before any view change, while the grid still
                    // holds the old entry.
                    int lPosition = controller.galleryData.gridAdapter.findPosition(lGroupIndex, lFileIndex);

                    // A count of 1 or less in the current group view means the deleted file was
                    // the group's last, so its grid cell is removed instead of updated.
                    if(controller.galleryData.database.getGroupCount() <= 1)
                    {
                        // Only one item in this folder, delete this folder
                        controller.galleryData.gridAdapter.removeItem(lPosition);
                    }
                    else
                    {
                        // Update grid view
                        if(lPosition != -1)
                        {
                            // The grid cell is pointed at the file the source now reports as the
                            // group's child after the deletion.
                            int lNewFileIndex = controller.galleryData.databaseSource.getChildIndex(controller.galleryData.databaseSource.getStoreGroupIndex(lGroupIndex));
                            logEvent("Update gridview lPosition "+lPosition+" lGroupIndex "+lGroupIndex+" lNewFileIndex "+lNewFileIndex, LOG_LEVEL_INFO);
                            controller.galleryData.gridAdapter.updateItem(lPosition, lGroupIndex, lNewFileIndex);
                        }
                    }

                    int groupIdx = controller.galleryData.groupIndex;
                    // 刪除整個群組
                    FileDatabaseView inGroupView;
                    if (bIsDeleteGroup) {
                        inGroupView = new FileDatabaseView(); // empty
                    } else {
                        // 重新建立此群組的目前檔案列表
                        inGroupView = MediaGroupUtil.buildView(controller.galleryData.databaseSource.getSelections(), groupIdx);
                    }
                    controller.galleryData.database.setView(inGroupView);
                }
                else {

                    // At the top level a deleted group loses its cell; a single deleted file only
                    // changes which child the cell shows.
                    int lPosition = controller.galleryData.gridAdapter.findPosition(lGroupIndex, lFileIndex);
                    if (bIsDeleteGroup)
                    {
                        controller.galleryData.gridAdapter.removeItem(lPosition);
                    }
                    else
                    {
                        // 會進到這裡 表示刪除的是單張照片, 不是群組
                        // Update grid view
                        if (lPosition != -1)
                        {
                            int lNewFileIndex = controller.galleryData.databaseSource.getChildIndex(controller.galleryData.databaseSource.getStoreGroupIndex(lGroupIndex));
                            logEvent("Update gridview lPosition " + lPosition + " lGroupIndex " + lGroupIndex + " lNewFileIndex " + lNewFileIndex, LOG_LEVEL_INFO);
                            controller.galleryData.gridAdapter.updateItem(lPosition, lGroupIndex, lNewFileIndex);
                        }
                    }

                    // The top-level database mirrors the full source view again after the
                    // deletion.
                    FileDatabaseView view = controller.galleryData.databaseSource.getView();
                    controller.galleryData.database.setView(view);
                }

                controller.galleryData.gridAdapter.refresh();
                // The records are re-read only after the new view has been applied.
                controller.galleryData.database.refresh();

                if (actionType == ACTION_TYPE_DOWNLOAD_DELETE)
                {
                    // Same rule as the delete handler: the count rises for every deleted file, and
                    // the last one is left for MSG_FILE_EXCUTE_ACTION_DONE to draw.
                    controller.galleryData.progressCount++;
                    if (controller.galleryData.progressCount < controller.galleryData.downloadTotalCount)
                    {
                        controller.showDownloadProgress(controller.galleryData.progressCount,
                                controller.galleryData.downloadTotalCount,
                                controller.galleryData.progressBytes,
                                controller.galleryData.downloadTotalSize);
                    }
                }
                break;

            case MSG_FILE_DOWNLOAD_PROGRESS:
                int chunkSize = uiMsg.getInt(UI_MSG_CHUNK_SIZE);
                // progressBytes accumulates chunk sizes across all files of the queue;
                // runPendingAction sets it to 0 before each queue starts, so the bar runs from 0
                // toward downloadTotalSize.
                controller.galleryData.progressBytes = controller.galleryData.progressBytes + chunkSize;
                controller.showDownloadProgress(controller.galleryData.progressCount,
                        controller.galleryData.downloadTotalCount,
                        controller.galleryData.progressBytes,
                        controller.galleryData.downloadTotalSize);
                break;

            case MSG_FILE_ACTION_FAIL:
                // A failed download leaves its progress dialog open; it then ends as a cancelled one does.
                DialogHelper.dismissDialogs(controller);
            case MSG_FILE_ACTION_EXCEPTION:
                // Both queues are cleared so neither a plain download nor a download-delete is
                // retried; the slot is freed and the mode returns to view or player.
                controller.setBusyVisible(false);
                controller.galleryData.downloadList.clear();
                controller.galleryData.downloadDeleteList.clear();
                controller.galleryData.actionType = ACTION_TYPE_NONE;
                controller.modeMain.enableTransitions(WAIT_DEFAULT);
                if (controller.modeMain.getMode() == MODE_STATE_GALLERY_SINGLE_FILE_PLAYER) {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_PLAYER);
                } else {
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                }
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 0);
                break;
        }
    }

    public void handlePlayerMessage(Message msg)
    {
        // Handles MODE_STATE_GALLERY_SINGLE_PLAYER. It follows the view handler but also drives
        // the 360 player through videoState, and several early exits call enableTransitions before
        // leaving.
        UiMessage uiMsg = new UiMessage(msg);
        switch (msg.what)
        {
            case MSG_UI_GALLERY_VIEW_CLICK_CENTER_AREA:
                // Types 2 and 3 enter the group as in the view handler, then the player is
                // recreated with VIDEO_STATE_STOP_BY_IMAGE_FRAME so its next standby status plays
                // the group's first photo. Other types only release the transition block.
                int filetype = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);
                switch (filetype) {
                    case 2:
                    case 3:
                        logEvent("MSG_UI_GALLERY_VIEW_CLICK_CENTER_AREA FILE_TYPE_TIMELAPSE 2", LOG_LEVEL_NORMAL);
                        if (controller.galleryData.database.getFileType(controller.galleryData.selectedIndex) != 1) {
                            if (!controller.galleryData.inGroup) {

                                controller.releaseImageViewer();

                                enterGroup(controller.galleryData.selectedIndex);
                                controller.initListViews(controller.galleryData.selectedIndex);
                                controller.updateInformationLayout(false, true, false);

                                controller.destroyVideoPlayer();
                                controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;
                                controller.showVideoPlayer();
                            }
                        }
                        break;
                    default:
                        controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        break;
                }
                break;

            case MSG_BUTTON_DELETE:
                logEvent("MSG_UI_GALLERY_SINGLE_DELETE_PRESS wFileCountInGroup" + controller.galleryData.database.getFileCount(controller.galleryData.selectedIndex), LOG_LEVEL_INFO);
                controller.modeMain.disableTransitions(WAIT_DEFAULT);
                // The player variant of the delete mode makes cancel, completion and failure come
                // back to the player.
                controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_DELETE_PLAYER);
                if (controller.galleryData.inGroup)
                {
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            null,
                            controller.getResources().getString(R.string.delete_one_image_confirm),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL, MSG_BUTTON_GALLERY_SINGLE_DELETE_OK});
                }
                else
                {
                    if (controller.galleryData.database.getFileCount(controller.galleryData.selectedIndex) > 1) {
                        DialogHelper.showAlertWithButtons(controller,
                                true,
                                false,
                                null,
                                controller.getResources().getString(R.string.delete_more_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL, MSG_BUTTON_GALLERY_SINGLE_DELETE_OK});
                    } else {
                        DialogHelper.showAlertWithButtons(controller,
                                true,
                                false,
                                null,
                                controller.getResources().getString(R.string.delete_one_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{MSG_BUTTON_GALLERY_SINGLE_DELETE_CANCEL, MSG_BUTTON_GALLERY_SINGLE_DELETE_OK});
                    }
                }
                break;

            case MSG_BUTTON_GALLERY_SINGLE_FILE_DOWNLOAD:
            {
                int current = controller.galleryData.selectedIndex;
                if (controller.galleryData.database.getGroupSize(current) > (1024 * 1024 * 1024)) {
                    DialogHelper.showAlertWithButton(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.download),
                            controller.getResources().getString(R.string.over_selected_size),
                            controller.getResources().getString(R.string.ok),
                            MSG_BUTTON_DOWNLOAD_OK);
                } else {
                    controller.modeMain.disableTransitions(WAIT_DEFAULT);
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.download),
                            controller.getResources().getString(R.string.download_image_confirm_single),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_NO, MSG_BUTTON_GALLERY_SINGLE_DOWNLOAD_YES});
                    // The player variant of the file mode makes the download flow return to the
                    // player when it ends.
                    controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_FILE_PLAYER);
                }
            }
                break;

            case MSG_BUTTON_UI_GALLERY_SINGLE_VIEW_360_PLAYER_SWITCH:
                logEvent("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH S", LOG_LEVEL_INFO);
                int curPlayerMode = controller.galleryData.displayMode;
                int selected = controller.galleryData.selectedIndex;
                // Switching needs the large thumbnail of the current item; without it the press is
                // refused and only the transition block is released.
                if (!controller.galleryData.database.isLargeThumbnailLoaded(selected)) {
                    logEvent("Can't Switch, LRG Thumbnail Have Not Download: " + selected, LOG_LEVEL_INFO);
                    controller.modeMain.enableTransitions(WAIT_DEFAULT);
                    break;
                }
                int newPlayerMode = 0;
                switch (curPlayerMode) {
                    case 0:
                        newPlayerMode = 1;
                        break;
                    case 1:
                        newPlayerMode = 2;
                        break;
                    case 2:
                        newPlayerMode = 3;
                        break;
                    default:
                        break;
                }
                controller.setDisplayMode(newPlayerMode);
                logEvent("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH E", LOG_LEVEL_INFO);
                break;

            case MSG_FILE_DOWNLOAD_A_FILE_DONE:
                int lGroupIndex = uiMsg.getInt(UI_MSG_PARENT_INDEX);
                int lFileIndex = uiMsg.getInt(UI_MSG_CHILD_INDEX);
                int lImageType = uiMsg.getInt(UI_MSG_IMAGE_TYPE);
                logEvent("MSG_FILE_DOWNLOAD_A_FILE_DONE lGroupIndex " + lGroupIndex + " lFileIndex " + lFileIndex + " lImageType " + lImageType, LOG_LEVEL_INFO);
                if (lImageType == 4 || lImageType == 2)
                {
                    controller.galleryData.database.refresh();
                    int position = controller.galleryData.database.positionOf(lGroupIndex, lFileIndex);
                    if (position == -1)
                    {
                        logEvent("Single View Update Error ", LOG_LEVEL_INFO);
                    }
                    else
                    {
                        controller.refreshImage(position);
                    }
                }
                break;

            case MSG_BUTTON_GALLERY_SINGLE_360_BACK_TO_HIGER_LEVEL:
                {
                    // The file type is read before the player is destroyed so the top buttons can
                    // be refreshed for the current item.
                    int type = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);

                    controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;

                    controller.destroyVideoPlayer();
                    controller.updateTopLayoutButtons(type);
                    controller.updateInformationLayout(true, false, false);
                }
                break;

            case MSG_BUTTON_GALLERY_SINGLE_360_PREVIOUS:
                {
                    // findPrevious360 returns -1 when no earlier item qualifies, and the press is
                    // then refused.
                    int prevIndex = GalleryNavigator.findPrevious360(controller.galleryData.database
                            , controller.galleryData.selectedIndex);
                    if (prevIndex == -1) {
                        logEvent("Can Not Press Previous Key", LOG_LEVEL_INFO);
                        controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        break;
                    }

                    // A press while a frame is still awaited is refused, so pendingFrame cannot be
                    // matched against a selection that changed under it.
                    if(controller.galleryData.videoState == VIDEO_STATE_WAITTING_FOR_PLAYER) {
                        logEvent("Can't Press Previous: Waitting For Image Load", LOG_LEVEL_INFO);
                        controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        break;
                    }

                    boolean isImageLoaded = controller.galleryData.database.hasThumbnail(prevIndex);
                    boolean isPreviewLoaded = controller.galleryData.database.isLargeThumbnailLoaded(prevIndex);

                    // With both thumbnails ready the player is restarted on an image frame;
                    // otherwise the display falls back to mode 0 before the selection moves.
                    if (isImageLoaded && isPreviewLoaded) {

                        controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;

                        controller.destroyVideoPlayer();
                        controller.setCurrentImage(prevIndex);
                    } else {

                        controller.setDisplayMode(0);
                        controller.setCurrentImage(prevIndex);
                    }
                }
                break;

            case MSG_BUTTON_GALLERY_SINGLE_360_NEXT:
                {
                    FileDatabase db = controller.galleryData.database;
                    int current = controller.galleryData.selectedIndex;
                    int count = db.getGroupCount();
                    // Mirrors the previous-key path, using findNext360, which also returns -1 when
                    // nothing qualifies.
                    int nextIndex = GalleryNavigator.findNext360(db, current);
                    if (nextIndex == -1) {
                        logEvent("Can Not Press Next Key", LOG_LEVEL_INFO);
                        controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        break;
                    }

                    if (controller.galleryData.videoState == VIDEO_STATE_WAITTING_FOR_PLAYER) {
                        logEvent("Can't Press Next: Waitting For Image Load", LOG_LEVEL_INFO);
                        controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        break;
                    }

                    boolean isImageLoaded = controller.galleryData.database.hasThumbnail(nextIndex);
                    boolean isPreviewLoaded = controller.galleryData.database.isLargeThumbnailLoaded(nextIndex);

                    if (isImageLoaded && isPreviewLoaded) {
                        controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;

                        controller.destroyVideoPlayer();
                        controller.setCurrentImage(nextIndex);
                    } else {

                        controller.setDisplayMode(0);
                        controller.setCurrentImage(nextIndex);
                    }
                }
                break;

            case MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE:
                // The stored videoState, named oldStatus here, chooses the reaction, and the
                // player's status decides whether it fires; combinations not listed below are
                // ignored, including every status while VIDEO_STATE_PLAY_PHOTO or
                // VIDEO_STATE_WAITTING_FOR_PLAYER.
                int newStatus = uiMsg.getInt(UI_MSG_360_PLAYER_STATUS);
                int oldStatus = controller.galleryData.videoState;
                int index = controller.galleryData.selectedIndex;

                logEvent("MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE " + newStatus + " " + oldStatus + " " + controller.galleryData.playerStatus,
                        LOG_LEVEL_INFO);

                switch (oldStatus) {
                    case VIDEO_STATE_IDLE:
                    case VIDEO_STATE_STOP_BY_IMAGE_FRAME:
                        // From idle or an image frame, standby starts photo playback and an
                        // initialised player asks for the pending frame.
                        if (newStatus == PLAYER_STATUS_STAND_BY) {
                            logEvent("GALLERY_360_STATUS_PLAY_PHOTO_INIT PLAYER_STATUS_STAND_BY", LOG_LEVEL_NORMAL);
                            controller.playPhotoVideo();
                        } else if (newStatus == PLAYER_STATUS_INITED) {
                            controller.dispatchCommand(MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE, 0);
                        }
                        break;

                    case VIDEO_STATE_OPEN_FILE:
                        // While opening a video file, standby loads the file path of the selected
                        // item and initialised marks playback and releases the transition block.
                        if (newStatus == PLAYER_STATUS_STAND_BY) {
                            String path = controller.galleryData.database.getFilePath(index);
                            controller.playVideoFile(path);
                        } else if (newStatus == PLAYER_STATUS_INITED) {
                            controller.galleryData.videoState = VIDEO_STATE_PLAY;
                            controller.modeMain.enableTransitions(WAIT_DEFAULT);
                        }
                        break;

                    case VIDEO_STATE_PLAY:
                        // Closing during video playback returns to the image frame of the same
                        // item.
                        if(newStatus == PLAYER_STATUS_CLOSE) {
                            int type = controller.galleryData.database.getFileType(controller.galleryData.selectedIndex);

                            controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;

                            controller.destroyVideoPlayer();
                            controller.updateTopLayoutButtons(type);
                            controller.updateInformationLayout(true, false, false);
                        }
                        break;

                    case VIDEO_STATE_STOP_BY_ACTIVITY:
                        // After an activity stop, standby hides the player and goes back to the
                        // single view.
                        if(newStatus == PLAYER_STATUS_STAND_BY) {
                            controller.hideVideoPlayer();
                            controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                            controller.modeMain.enableTransitions(WAIT_DEFAULT);

                        }
                        break;

                    case VIDEO_STATE_CLOSE_BY_BACK:
                        // After back, standby hides the player, switches to
                        // MODE_STATE_GALLERY_SINGLE_VIEW, and then sends MSG_KEY_BACK again.
                        // Because the mode has changed, that back is handled by handleViewMessage
                        // and continues toward the folder view.
                        if(newStatus == PLAYER_STATUS_STAND_BY) {
                            controller.galleryData.pendingFrame.index = -1;
                            controller.galleryData.pendingFrame.bitmap = null;
                            controller.hideVideoPlayer();
                            controller.modeMain.setMode(MODE_STATE_GALLERY_SINGLE_VIEW);
                            controller.dispatchCommand(MSG_KEY_BACK, 0);
                        }
                        break;
                }
                break;

            case MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE:
                logEvent("MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE", LOG_LEVEL_INFO);

                // Uses the frame stored by MSG_UI_GALLERY_SINGLE_UPDATE_CURRENT_IMAGE. If the
                // player is not initialised nothing changes except the final enableTransitions
                // call.
                Bitmap bitmap = controller.galleryData.pendingFrame.bitmap;
                int frameIndex = controller.galleryData.pendingFrame.index;

                int playerSt = controller.getVideoPlayerStatus();
                if (playerSt != PLAYER_STATUS_INITED) {
                    logEvent("Photo Update Player Status Error " + playerSt, LOG_LEVEL_INFO);
                } else {
                    // A missing or recycled bitmap, or one stored for another index, leaves the
                    // state VIDEO_STATE_WAITTING_FOR_PLAYER, so the next matching current-image
                    // update triggers this handler again.
                    if (bitmap == null || bitmap.isRecycled()) {
                        if(bitmap == null)
                        {
                            logEvent("Photo Update Bitmap Null", LOG_LEVEL_INFO);
                        }
                        else
                        {
                            logEvent("Photo Update Bitmap Is Recycled", LOG_LEVEL_INFO);
                        }
                        controller.galleryData.videoState = VIDEO_STATE_WAITTING_FOR_PLAYER;
                    } else {
                        if (frameIndex != controller.galleryData.selectedIndex)
                        {
                            logEvent("Photo Update Index Fault " + frameIndex + " " + controller.galleryData.selectedIndex, LOG_LEVEL_INFO);
                            controller.galleryData.videoState = VIDEO_STATE_WAITTING_FOR_PLAYER;
                        }
                        else {
                            logEvent("Photo Update " + frameIndex + " " + bitmap, LOG_LEVEL_INFO);

                            int tbIndex = controller.galleryData.selectedIndex;
                            // The player is given the item's recorded width and height along with
                            // the bitmap, and videoState becomes VIDEO_STATE_PLAY_PHOTO.
                            int width = controller.galleryData.database.getWidth(tbIndex);
                            int height = controller.galleryData.database.getHeight(tbIndex);

                            controller.galleryData.videoState = VIDEO_STATE_PLAY_PHOTO;
                            controller.updateVideoFrame(bitmap, width, height);
                        }
                    }
                }

                // Runs on every path through this case, including the error paths.
                controller.modeMain.enableTransitions(WAIT_DEFAULT);

                break;

            case MSG_FILE_ACTION_FAIL:
                // A thumbnail that failed to download: the pending loop goes on.
                controller.galleryData.actionType = ACTION_TYPE_NONE;
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 100);
                break;

            case MSG_KEY_BACK:
                logEvent("MSG_KEY_BACK " + controller.galleryData.inGroup, LOG_LEVEL_INFO);
                // Inside a group, back leaves the group and restarts the player on the group's own
                // item with an image frame.
                if (controller.galleryData.inGroup) {
                    controller.releaseImageViewer();
                    exitGroup();
                    controller.initListViews(controller.galleryData.selectedIndex);
                    controller.galleryData.videoState = VIDEO_STATE_STOP_BY_IMAGE_FRAME;
                    controller.destroyVideoPlayer();
                    controller.showVideoPlayer();
                    break;
                }
                // At the top level the screen is blanked, the display mode and playerStatus reset,
                // and VIDEO_STATE_CLOSE_BY_BACK set before the player is destroyed; the player's
                // standby status then finishes the back through the view handler.
                controller.setSingleBlackScreen(true);
                controller.galleryData.displayMode = 0;
                controller.galleryData.videoState = VIDEO_STATE_CLOSE_BY_BACK;
                controller.galleryData.playerStatus = 0;
                controller.destroyVideoPlayer();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the per-group view from the database's current selections, so it must run while the
     * database still shows the full view; both callers check inGroup first. groupIndex is stored
     * before buildView reads it, and the selection moves to the group's first file.
     */
    private void enterGroup(int groupIndex) {
        controller.galleryData.inGroup = true;
        controller.galleryData.groupIndex = groupIndex;
        ArrayList<SelectionState> list = controller.galleryData.database.getSelections();
        FileDatabaseView inGroupView = MediaGroupUtil.buildView(list, controller.galleryData.groupIndex);
        controller.galleryData.database.setView(inGroupView);
        controller.galleryData.selectedIndex = 0;
    }

    /**
     * Restores the full source view. The selection returns to the group's position, or one less if
     * that position no longer exists; for example with groupIndex 4 and a count now of 4 it
     * becomes 3, and with groupIndex 0 and an empty view it becomes -1, which callers check.
     * groupIndex is then reset to 0.
     */
    private void exitGroup() {
        controller.galleryData.inGroup = false;
        FileDatabaseView view = controller.galleryData.databaseSource.getView();
        controller.galleryData.database.setView(view);
        if (controller.galleryData.groupIndex >= controller.galleryData.database.getGroupCount()) {
            controller.galleryData.selectedIndex = controller.galleryData.groupIndex - 1;
        } else {
            controller.galleryData.selectedIndex = controller.galleryData.groupIndex;
        }
        controller.galleryData.groupIndex = 0;
    }

    /**
     * Does one job per call, checked in priority order: a mode request, then the download queues,
     * then the delete queue, and otherwise a thumbnail fetch. Only the thumbnail-free path
     * re-posts itself; the others wait for the completion or failure messages to post
     * MSG_INTERNAL_RUN_PENDING again.
     */
    private void runPendingAction()
    {
        FileDatabase db = controller.galleryData.database;

        if (controller.galleryData.mode != GALLERY_MODE_NONE)
        {
            // Values 3, 4 and 5 have no named constant here: 3 acts like GALLERY_MODE_SINGLE, and
            // 4 and 5 send 8448 and 8460. The request is cleared after any value, even one with no
            // case.
            switch (controller.galleryData.mode)
            {
                case GALLERY_MODE_SINGLE:
                    controller.dispatchCommand(MSG_BUTTON_WARNING_OK, 0);
                    break;
                case GALLERY_MODE_FOLDER:
                    resetDisplay();
                    break;
                case 3:
                    controller.dispatchCommand(MSG_BUTTON_WARNING_OK, 0);
                    break;
                case 4:
                    controller.dispatchCommand(8448, 0);
                    break;
                case 5:
                    controller.dispatchCommand(8460, 0);
                    break;
            }
            controller.galleryData.mode = GALLERY_MODE_NONE;
        }
        else if (controller.galleryData.downloadList.size() != 0 || controller.galleryData.downloadDeleteList.size() != 0)
        {
            logEvent("Download size " + controller.galleryData.downloadList.size(), LOG_LEVEL_INFO);
            logEvent("DownloadWithDelete size " + controller.galleryData.downloadDeleteList.size(), LOG_LEVEL_INFO);
            long lTotalSize = 0;
            int lFileCount = 0;
            ArrayList<ActionItem> actions = new ArrayList<ActionItem>();

            int actionType;
            ArrayList<Integer> list;
            // downloadList takes precedence; downloadDeleteList is served only on a later call
            // once downloadList has been cleared by MSG_FILE_EXCUTE_ACTION_DONE.
            if (controller.galleryData.downloadList.size() != 0)
            {
                controller.galleryData.actionType = ACTION_TYPE_DOWNLOAD;
                actionType = ACTION_EXECUTE_DOWNLOAD_FILE_QUEUE;
                list = controller.galleryData.downloadList;
            }
            else
            {
                controller.galleryData.actionType = ACTION_TYPE_DOWNLOAD_DELETE;
                actionType = ACTION_EXECUTE_DOWNLOAD_DELETE_FILE_QUEUE;
                list = controller.galleryData.downloadDeleteList;
            }

            for (int i = 0; i < list.size(); i++)
            {
                // Inside a group each queued index is one file, counted with getFileSize and one
                // per item; at the top level it is a whole group. For example two queued groups of
                // 3 files each give lFileCount 6, and lTotalSize is the sum of both getGroupSize
                // values.
                if (controller.galleryData.inGroup)
                {
                    int item = list.get(i);
                    int groupIndex = controller.galleryData.database.getGroupIndex(item);
                    int fileIndex = controller.galleryData.database.getChildIndex(item);
                    controller.addActionItem(groupIndex, fileIndex, actionType, ACTION_PRIORITY_HIGH, actions);
                    lTotalSize = lTotalSize + db.getFileSize(groupIndex, fileIndex);
                    lFileCount++;
                }
                else
                {
                    int item = list.get(i);
                    controller.addGroupActionItem(item, true, actionType, ACTION_PRIORITY_HIGH, actions);
                    lTotalSize = lTotalSize + db.getGroupSize(item);
                    lFileCount = lFileCount + db.getFileCount(item);
                }
            }

            // Counters are reset before the dialog opens, so progress starts at 0 of
            // downloadTotalCount and 0 of downloadTotalSize.
            controller.galleryData.progressBytes = 0;
            controller.galleryData.downloadTotalSize = lTotalSize;
            controller.galleryData.progressCount = 0;
            controller.galleryData.downloadTotalCount = lFileCount;
            controller.showDownloadDialog();
            controller.modeMain.executeActions(actions);
        }
        else if (controller.galleryData.deleteList.size() != 0)
        {
            logEvent("ActionDelete!!", LOG_LEVEL_INFO);
            // Deletes use the same split between a single file inside a group and a whole group at
            // the top level, under ACTION_EXECUTE_DELETE_FILE_QUEUE; the counters are not reset
            // here.
            controller.showProgress(true);
            ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
            controller.galleryData.actionType = ACTION_TYPE_DELETE;
            for (int i = 0; i < controller.galleryData.deleteList.size(); i++)
            {
                int item = controller.galleryData.deleteList.get(i);
                if (controller.galleryData.inGroup) {
                    int groupIndex = controller.galleryData.database.getGroupIndex(item);
                    int fileIndex = controller.galleryData.database.getChildIndex(item);
                    controller.addActionItem(groupIndex, fileIndex, ACTION_EXECUTE_DELETE_FILE_QUEUE, ACTION_PRIORITY_HIGH, actions);
                }
                else {
                    controller.addGroupActionItem(item, true, ACTION_EXECUTE_DELETE_FILE_QUEUE, ACTION_PRIORITY_HIGH, actions);
                }
            }
            controller.modeMain.executeActions(actions);
        }
        else {
            int current = controller.galleryData.selectedIndex;
            // A filePath of -1 means no thumbnail needs fetching near the selection, and the loop
            // is posted again with an argument of 100.
            UI_CameraGalleryController.CameraThumbnailTarget target = controller.findThumbnailToDownload(current);
            if (target.filePath == -1)
            {
                controller.dispatchCommand(MSG_INTERNAL_RUN_PENDING, 100);
            }
            else
            {
                // ACTION_TYPE_UPDATE_THUMBNAIL makes MSG_FILE_EXCUTE_ACTION_DONE free the slot and
                // run this method again, so thumbnails are fetched one at a time.
                controller.galleryData.actionType = ACTION_TYPE_UPDATE_THUMBNAIL;
                logEvent("Thumbnail Download Index: " + target.filePath + " " + target.fileSize + " " + target.targetType, LOG_LEVEL_INFO);
                ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
                controller.addActionItem(target.filePath, target.fileSize, ACTION_EXECUTE_DOWNLOAD_FILE_QUEUE, target.targetType, actions);
                controller.modeMain.executeActions(actions);
            }
        }
    }

    /**
     * Carries out a folder request: it sets the folder mode, hides and releases the single-view
     * parts, sends 8992 and rebuilds the header grid. It enables transitions last, which releases
     * the block left by the delete and back paths that end in a folder request.
     */
    private void resetDisplay()
    {
        controller.modeMain.setMode(MODE_STATE_GALLERY_FOLDER);
        controller.setSingleLayoutVisible(false);
        controller.releaseImageViewer();
        controller.dispatchCommand(8992);
        controller.updateTopAndBottomLayout(true);
        controller.releaseHeaderGrid();
        controller.initHeaderGrid();
        controller.setSingleBlackScreen(false);
        controller.modeMain.enableTransitions(WAIT_DEFAULT);
    }
}
