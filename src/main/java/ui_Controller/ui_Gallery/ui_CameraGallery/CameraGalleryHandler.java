/*
 * Routes UI messages for the camera gallery screen and drives its repeating work pass.
 * handleMessage handles the moves to live view, phone gallery or settings and the gallery-open
 * message in any mode. It sends each other message, by the current mode, either to
 * handleActionMessage (mode 784) or to CameraGallerySingleHandler (modes 800 to 805). In
 * handleActionMessage, taps and dialog answers mostly just fill shared state in
 * controller.galleryData, such as goToMode, sortAction and the preview, full-image and delete
 * lists. The 8992 pass then acts on that state in a fixed priority order and starts file actions
 * through modeMain. Completion and failure messages clear that state and, in most cases, post 8992
 * again, so the pass keeps repeating while the screen is idle.
 */
package ui_Controller.ui_Gallery.ui_CameraGallery;

import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;

import app.ble.cgi.ResultRecord;

import app.mode.UiMessage;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import ui_Controller.paths.StoragePaths;
import ui_Controller.state.ActionItem;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

/**
 * Message handler for the camera gallery screen. Navigation and opening are handled in
 * handleMessage; the rest go by current mode to handleActionMessage or CameraGallerySingleHandler.
 * State lives in controller.galleryData.
 */
public class CameraGalleryHandler {
    /**
     * The owning screen; all shared state (galleryData, cameraState) and the mode manager modeMain
     * are reached through it, so both handlers work on the same data.
     */
    private UI_CameraGalleryController controller = null;
    /**
     * Receives each message not caught by handleMessage's own cases while the current mode is 800
     * to 805; it is built once in the constructor with the same controller.
     */
    private CameraGallerySingleHandler modeHandler = null;

    public CameraGalleryHandler(UI_CameraGalleryController controller) {
        this.controller = controller;

        modeHandler = new CameraGallerySingleHandler(controller);
    }

    /**
     * Tags every entry with the handler's name; nLog is handed to Logger unchanged.
     */
    private void log(String message, int nLog) {
        Logger.log("UI_CameraGalleryHandler", message, nLog);
    }

    /**
     * Returns galleryData to a freshly opened state: no edit mode, no pending screen change or
     * action, no database loaded and all three selection lists empty. sortAction, selectedIndex
     * and cameraState are left as they are.
     */
    private void resetState() {
        controller.galleryData.editMode = 0;
        controller.galleryData.refreshPending = false;
        controller.galleryData.galleryOpened = false;
        controller.galleryData.databaseLoaded = false;

        controller.galleryData.actionType = 0;
        controller.galleryData.goToMode = 0;

        controller.galleryData.previewList.clear();
        controller.galleryData.fullImageList.clear();
        controller.galleryData.deleteList.clear();
    }

    /**
     * Called only from the 8992 pass when goToMode is 1; it opens the single-item view at
     * galleryData.selectedIndex, the index that 8967 stored, after zeroing the single-view range
     * and selection count.
     */
    private void startSelectMode() {
        controller.galleryData.singleStartIndex = 0;
        controller.galleryData.singleEndIndex = 0;
        controller.galleryData.singleSelectedCount = 0;
        controller.galleryData.singleDisplayType = 3;

        // From here on handleMessage routes non-navigation messages to CameraGallerySingleHandler,
        // since 800 lies in its 800 to 805 range.
        controller.modeMain.setMode(800);
        controller.initListViews(controller.galleryData.selectedIndex);
        controller.setSingleLayoutVisible(true);
        controller.showInformation(false, true, false);
        controller.dispatchCommand(9093);

        controller.modeMain.enableTransitions(268435455L);
    }

    /**
     * Each navigation case calls this before building the Intent for the next screen.
     */
    private void clearViews() {
        controller.releaseImageViewer();
        controller.releaseHeaderGrid();
    }

    /**
     * Navigation and opening are handled in any mode; everything else is routed by
     * modeMain.getMode(), and a message arriving in a mode other than 784 or 800 to 805 is
     * dropped.
     */
    public void handleMessage(Message msg) {
        UiMessage msgData = new UiMessage(msg);
        switch (msg.what) {
            // Moves to live view: pending work in modeMain is aborted first, then the views are
            // released and modeMain switches to mode 256 with an Intent for UI_LiveViewController.
            case 8448:
                controller.modeMain.abortPending();
                clearViews();
                controller.releaseImageViewer();

                Intent liveviewIntent = new Intent(controller, UI_LiveViewController.class);
                controller.modeMain.changeMode(256, controller, liveviewIntent);
                controller.modeMain.registerActivity(0, null);
                break;
            // Moves to the phone gallery in mode 1024; unlike the live view case, pending work is
            // not aborted first. Sent by the 8992 pass and 8967 for goToMode 3, and by 18179.
            case 8452:
                clearViews();

                Intent phoneIntent = new Intent(controller, UI_PhoneGalleryController.class);
                controller.modeMain.changeMode(1024, controller, phoneIntent);
                controller.modeMain.registerActivity(0, null);
                break;
            // Moves to the settings menu in mode 512; sent by the 8992 pass or 8967 when goToMode
            // is 5.
            case 8460:
                clearViews();
                controller.releaseImageViewer();

                Intent settingIntent = new Intent(controller, UI_SettingMenuController.class);
                controller.modeMain.changeMode(512, controller, settingIntent);
                controller.modeMain.registerActivity(0, null);

                break;
            // Gallery opening: widgets are built first, then resetState runs, and only afterwards
            // is galleryOpened set to true, because resetState clears it. Both 8480 and 8992 check
            // that flag before loading the database or doing work.
            case 12033:
                controller.initConnectViews(controller.modeMain);
                controller.initAllWidgets();
                controller.updateTopAndBottomLayout(false);
                resetState();
                controller.galleryData.galleryOpened = true;
                controller.modeMain.enableTransitions(268435455L);
                break;
            // Example: 8992 in mode 784 goes to handleActionMessage; the same message in mode 802
            // goes to the single handler; in any other mode it is ignored.
            default:
                switch (controller.modeMain.getMode()) {
                    case 784:
                        handleActionMessage(msg);
                        break;
                    case 800:
                    case 801:
                    case 802:
                    case 803:
                    case 804:
                    case 805:
                        modeHandler.dispatchMessage(msg);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Handles list-view messages. A user action either changes galleryData and re-enables
     * transitions at once, or queues state for the 8992 pass, which does the work; file results
     * from the remote side then update progress and end the batch.
     */
    public void handleActionMessage(Message msg) {
        UiMessage msgData = new UiMessage(msg);
        switch (msg.what) {
            // Mode change finished. Once the gallery is open and no database is loaded, it either
            // asks the remote side for the camera database (while cameraState.isReady is false) or
            // loads the current source view into galleryData.database and starts the first 8992
            // pass. Before 12033 has set galleryOpened it re-posts 8480, so this check runs again.
            case 8480:
                log("MSG_UI_MODE_CHANGE_MODE_DONE", 3);
                if (controller.galleryData.galleryOpened) {
                    if (!controller.galleryData.databaseLoaded) {
                        if (!controller.cameraState.isReady) {
                            // Database request; the reply arrives as 16900 with a result code and
                            // a ResultRecord. 17153 sends the same request while the camera is not
                            // ready.
                            UiMessage message = new UiMessage(16899);

                            message.put("DatabasePath", StoragePaths.appDataDir);
                            message.put("DatabaseName", "CameraDatabase.bin");
                            controller.modeMain.sendRemoteMessage(message);
                        } else {
                            // Same load sequence as 12329: the view goes into the database,
                            // databaseLoaded is set, the header grid is built and the pass is
                            // started.
                            FileDatabaseView view = controller.galleryData.databaseSource.getView();

                            controller.galleryData.database.loadView(view, 2);

                            controller.galleryData.databaseLoaded = true;
                            controller.initHeaderGrid();
                            controller.updateTopAndBottomLayout(true);
                            controller.dispatchAction(new UiMessage(8992));
                        }
                    }
                } else {
                    controller.dispatchAction(new UiMessage(8480));
                }
                break;
            // Screen-change request. With a database loaded it only records goToMode (plus the
            // index for mode 1) and the next 8992 pass acts on it; without one, modes 3, 4 and 5
            // navigate at once and mode 1 is only recorded.
            case 8967:
                if (controller.galleryData.databaseLoaded) {
                    controller.galleryData.goToMode = msgData.getInt("mode");

                    // SelectIndex is read only for mode 1, the single-item view that
                    // startSelectMode later opens from selectedIndex.
                    if (controller.galleryData.goToMode == 1) {
                        controller.galleryData.selectedIndex = msgData.getInt("SelectIndex");
                    }
                } else {
                    controller.galleryData.goToMode = msgData.getInt("mode");

                    if (controller.galleryData.goToMode == 3) {
                        controller.dispatchCommand(8452, 0L);
                    } else if (controller.galleryData.goToMode == 4) {
                        controller.dispatchCommand(8448, 0L);
                    } else if (controller.galleryData.goToMode == 5) {
                        controller.dispatchCommand(8460, 0L);
                    }
                }
                break;
            // Both show the progress indicator and abort pending work in modeMain; 8970 also hides
            // the busy overlay that the delete branch shows.
            case 8969:
                controller.showProgress(true);
                controller.modeMain.abortPending();
                break;
            case 8970:
                controller.setBusyVisible(false);
                controller.showProgress(true);
                controller.modeMain.abortPending();
                break;
            // Main work pass. Branches are tried in order: pending screen change, pending sort,
            // preview or full-image download, delete, then a thumbnail fetch. Only the first one
            // that applies runs, so goToMode outranks sortAction, which outranks the download
            // lists, which outrank the delete list.
            case 8992:
                // Before 12033 has set galleryOpened, another 8992 is queued with 50L; the rest of
                // this pass still runs.
                if (!controller.galleryData.galleryOpened) {
                    controller.dispatchCommand(8992, 50L);
                }

                // Saved at the start of the pass; the last branch fetches thumbnails only when
                // this is 0, so no fetch starts while a download, delete or earlier fetch
                // (actionType 1, 4, 5 or 2) is still marked as running.
                int lActionType = controller.galleryData.actionType;

                log("MULTI_CHECK_ACTION:"
                                + controller.galleryData.goToMode
                                + " [1]"
                                + controller.galleryData.sortAction
                                + " [2]"
                                + controller.galleryData.previewList.size()
                                + " [3]"
                                + controller.galleryData.fullImageList.size()
                                + " [4]"
                                + controller.galleryData.deleteList.size()
                                + " [5]"
                                + controller.findNextUnviewed(controller.headerGridView.getFirstVisiblePosition())
                        , 6);
                // Example: goToMode 4 sends 8448 and live view opens; goToMode 1 opens the single
                // view. goToMode is zeroed afterwards so the request runs once; any value other
                // than 1, 3, 4 or 5 is simply cleared.
                if (controller.galleryData.goToMode != 0) { // pending screen change
                    switch (controller.galleryData.goToMode){
                        case 4:
                            controller.dispatchCommand(8448, 0L);
                            break;
                        case 5:
                            controller.dispatchCommand(8460, 0L);
                            break;
                        case 3:
                            controller.dispatchCommand(8452, 0L);
                            break;
                        case 1:
                            startSelectMode();
                            break;
                    }

                    controller.galleryData.goToMode = 0;
                } else if (controller.galleryData.sortAction != 0) {
                    // Sort Mode : GridView or ListView
                    int lPressSort = 0;

                    // sortAction 1 or 2 becomes the same lPressSort value, which is stored as
                    // cameraState.pageIndex and passed to createView, while setSortMode gets that
                    // value minus one. Any other value is logged and discarded, and the pass ends
                    // after re-posting 8992 and re-enabling transitions.
                    if (controller.galleryData.sortAction == 1) {
                        lPressSort = 1;
                    } else if (controller.galleryData.sortAction == 2) {
                        lPressSort = 2;
                    } else {
                        log("lSortAction Error " + controller.galleryData.sortAction, 4);
                        controller.galleryData.sortAction = 0;
                        controller.dispatchCommand(8992);
                        controller.modeMain.enableTransitions(268435455L);
                        break;
                    }

                    // With refreshPending the view is rebuilt even when the order is unchanged,
                    // and the flag is then cleared; otherwise the rebuild is skipped when
                    // pageIndex already equals the requested order. Example: pageIndex 1 and
                    // sortAction 2 rebuilds with pageIndex 2; pageIndex 2 and sortAction 2 only
                    // logs.
                    if (controller.galleryData.refreshPending) {
                        if (lPressSort == 1)
                            controller.setSortMode(0);
                        else
                            controller.setSortMode(1);

                        controller.cameraState.pageIndex = lPressSort;
                        // The new view is set on both databaseSource and database so both hold the
                        // same ordering; the adapter's views are reset before the header grid is
                        // rebuilt and the adapter refreshed.
                        FileDatabaseView view = controller.cameraState.mediaGroups.createView(
                                2,
                                controller.cameraState.pageIndex,
                                false);

                        controller.galleryData.databaseSource.setView(view);
                        controller.galleryData.database.setView(view);

                        controller.galleryData.gridAdapter.resetViews();
                        controller.initHeaderGrid();
                        controller.galleryData.gridAdapter.refresh();
                        controller.galleryData.refreshPending = false;
                    } else {
                        if (controller.cameraState.pageIndex == lPressSort) {
                            log("Do not need sort", 4);
                        } else {
                            if (lPressSort == 1)
                                controller.setSortMode(0);
                            else
                                controller.setSortMode(1);

                            controller.cameraState.pageIndex = lPressSort;

                            FileDatabaseView view = controller.cameraState.mediaGroups.createView(
                                    2,
                                    controller.cameraState.pageIndex,
                                    false);
                            controller.galleryData.databaseSource.setView(view);
                            controller.galleryData.database.setView(view);

                            controller.galleryData.gridAdapter.resetViews();
                            controller.initHeaderGrid();
                            controller.galleryData.gridAdapter.refresh();
                        }
                    }

                    // Clearing sortAction before re-posting 8992 keeps the next pass from sorting
                    // again, so it falls through to the lower branches.
                    controller.galleryData.sortAction = 0;
                    controller.dispatchCommand(8992);
                    controller.modeMain.enableTransitions(268435455L);
                } else if ((controller.galleryData.previewList.size() != 0) || (controller.galleryData.fullImageList.size() != 0)) {
                    /**
                     Download Mode
                     */
                    ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
                    int lTotalSelectedCount = 0;
                    long lTotalSize = 0;
                    int lPreviewIndex = 0;
                    int lFullImageIndex = 0;

                    ArrayList<Integer> selectionList;

                    // When both lists are filled the preview list is taken and the full-image list
                    // stays as it is. actionType 1 or 4 tells the file-done, delete-done and
                    // completion handlers which list this batch came from.
                    if (controller.galleryData.previewList.size() != 0) {
                        controller.galleryData.actionType = 1;

                        lPreviewIndex = 1;
                        selectionList = controller.galleryData.previewList;
                    } else {
                        controller.galleryData.actionType = 4;

                        lFullImageIndex = 3;
                        selectionList = controller.galleryData.fullImageList;
                    }

                    // Each entry is a mapping group (an adapter position); its files are resolved
                    // through their group and child indices to read sizes. Example: two groups of 3
                    // and 2 files give totalCount 5 and totalSize the sum of those five sizes.
                    for (int i = 0; i < selectionList.size(); i++) {
                        int lMappingGroup = selectionList.get(i);

                        // lPreviewIndex + lFullImageIndex is 1 for a preview batch and 3 for a
                        // full-image batch; that sum is the action code given to
                        // addGroupActionItem, while actionType keeps its own numbering (1 or 4).
                        controller.addGroupActionItem(lMappingGroup, true, lPreviewIndex + lFullImageIndex, 1, actionItems);
                        for (int j = 0; j < controller.galleryData.database.getFileCount(lMappingGroup); j++) {
                            int lRealGroup = controller.galleryData.database.getGroupIndex(lMappingGroup);
                            int lRealItem = controller.galleryData.database.getSelection(lMappingGroup).selectedIndices.get(j);
                            lTotalSize += controller.galleryData.database.getFileSize(lRealGroup, lRealItem);
                            lTotalSelectedCount++;
                        }
                    }

                    // Progress restarts at zero; 18177 adds chunk bytes to progressBytes and each
                    // finished file raises progressCount, both shown against the totals set here.
                    controller.galleryData.progressBytes = 0;

                    controller.galleryData.downloadTotalSize = lTotalSize;
                    controller.galleryData.progressCount = 0;
                    controller.galleryData.downloadTotalCount = lTotalSelectedCount;

                    // Opens the download dialog, then hands all groups' action items to modeMain
                    // in a single call.
                    controller.showDownloadDialog();
                    controller.modeMain.executeActions(actionItems);
                } else if (controller.galleryData.deleteList.size() != 0) {
                    // Delete shows the busy overlay instead of a progress dialog; 12325 with
                    // actionType 5, 8970 and 12328 hide it again.
                    controller.setBusyVisible(true);

                    ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
                    int lDeleteAction = 4;

                    controller.galleryData.actionType = 5;

                    // Each entry is an adapter position collected at 9003; every group gets one
                    // item with action code 4, and no size or count totals are kept for delete.
                    for (int i = 0; i < controller.galleryData.deleteList.size(); i++) {
                        int lHeaderGroup = controller.galleryData.deleteList.get(i);
                        controller.addGroupActionItem(lHeaderGroup, true, lDeleteAction, 1, actionItems);
                    }

                    controller.modeMain.executeActions(actionItems);
                } else if (lActionType == 0) {
                    // Idle: fetch thumbnails starting from the first visible header
                    int lFirstVidiblePosition = controller.headerGridView.getFirstVisiblePosition();

                    int lItemId = (int) controller.headerGridView.getItemIdAtPosition(lFirstVidiblePosition);

                    if (lItemId == -1)
                        lItemId = (int) controller.headerGridView.getItemIdAtPosition(5 + lFirstVidiblePosition);

                    int lDownloadIndex = 0;

                    if (lItemId == -1) {
                        log("Get Item Id Error", 4);
                        lDownloadIndex = -1;
                    } else {
                        lDownloadIndex = controller.findNextUnviewed(lItemId);
                    }

                    log("lFirstVidiblePosition " + lFirstVidiblePosition + "lDownloadIndex " + lDownloadIndex + "lItemId " + lItemId, 4);

                    // When either the item id or findNextUnviewed gives -1, 8992 is re-posted with
                    // 50L and the idle pass tries again on its next run.
                    if (lDownloadIndex == -1) {
                        controller.dispatchCommand(8992, 50L);
                    } else {
                        // actionType 2 blocks further fetches until 12325 or 12327 sets it back to
                        // 0 and posts the next pass; one group item is queued with the arguments
                        // false, 1 and 4, unlike the download and delete items.
                        controller.galleryData.actionType = 2;

                        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
                        int lNumFID = lDownloadIndex;
                        controller.addGroupActionItem(lNumFID, false, 1, 4, items);
                        controller.modeMain.executeActions(items);
                    }
                }
                break;
            // Enters download selection; editMode 3 is the value that 9017 and 9020 test before
            // applying the selection size argument.
            case 8994:
                log("Press Download Tab", 4);
                controller.galleryData.editMode = 3;
                controller.galleryData.gridAdapter.setEditMode(3);
                controller.galleryData.gridAdapter.refresh();
                controller.updateTopAndBottomLayout(true);
                controller.modeMain.enableTransitions(268435455L);

                break;
            // A dialog appears only when something is selected, with wording for one item or
            // several. Its buttons are labelled no and yes and post 8998 and 8997 in that order;
            // 8998 fills fullImageList and 8997 fills previewList for the next 8992 pass. With
            // nothing selected, transitions are re-enabled at once.
            case 8995:
                log("Press Download Confirm", 4);

                if (controller.galleryData.gridAdapter.hasSelection()) {
                    if (controller.galleryData.gridAdapter.hasMultipleSelection()) {
                        DialogHelper.showAlertWithButtons(controller,
                                true,
                                false,
                                controller.getResources().getString(R.string.download),
                                controller.getResources().getString(R.string.download_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{8998, 8997});
                    } else {
                        DialogHelper.showAlertWithButtons(controller,
                                true,
                                false,
                                controller.getResources().getString(R.string.download),
                                controller.getResources().getString(R.string.download_image_confirm_single),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{8998, 8997});
                    }
                } else {
                    controller.modeMain.enableTransitions(268435455L);
                }
                break;
            // Leaves download selection; the header grid is released and rebuilt before the
            // selection is cleared.
            case 8996:
                controller.galleryData.editMode = 0;
                controller.galleryData.gridAdapter.setEditMode(0);
                controller.updateTopAndBottomLayout(true);
                controller.releaseHeaderGrid();
                controller.initHeaderGrid();

                controller.galleryData.gridAdapter.clearSelection();

                controller.modeMain.enableTransitions(268435455L);
                break;
            // Collects every selected adapter position into previewList for the next 8992 pass.
            // Example: positions 0 and 2 selected out of four give [0, 2].
            case 8997:
                Log.d("[File Transfer]", "Download File Onclick");

                controller.galleryData.previewList.clear();
                for (int i = 0; i < controller.galleryData.gridAdapter.getCount(); i++) {
                    if (controller.galleryData.gridAdapter.isSelected(i)) {
                        controller.galleryData.previewList.add(i);
                    }
                }
                break;
            // Same collection into fullImageList; the pass later runs these positions with action
            // code 3.
            case 8998:
                controller.galleryData.fullImageList.clear();
                for (int i = 0; i < controller.galleryData.gridAdapter.getCount(); i++) {
                    if (controller.galleryData.gridAdapter.isSelected(i)) {
                        controller.galleryData.fullImageList.add(i);
                    }
                }
                break;
            // Enters delete selection with editMode 1, so 9017 and 9020 use the -1L argument
            // instead of the download size argument.
            case 9000:
                log("Press Delete Tab", 4);
                controller.galleryData.editMode = 1;
                controller.galleryData.gridAdapter.setEditMode(1);
                controller.updateTopAndBottomLayout(true);
                controller.modeMain.enableTransitions(268435455L);

                break;
            // Asks to confirm a delete, with wording for one item or several; the buttons post
            // 9004, which only logs and re-enables transitions, and 9003, which collects the
            // selection. With nothing selected no dialog appears.
            case 9001:
                if (controller.galleryData.gridAdapter.getSelectedCount() > 1) {
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.delete),
                            controller.getResources().getString(R.string.delete_more_image_confirm),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{9004, 9003});
                } else if (controller.galleryData.gridAdapter.getSelectedCount() == 1) {
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.delete),
                            controller.getResources().getString(R.string.delete_one_image_confirm),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{9004, 9003});
                } else {
                    controller.modeMain.enableTransitions(268435455L);
                    log("No Select", 4);
                }
                break;
            // Leaves delete selection, without the header grid rebuild that 8996 does.
            case 9002:
                controller.galleryData.editMode = 0;
                controller.galleryData.gridAdapter.setEditMode(0);
                controller.updateTopAndBottomLayout(true);
                controller.galleryData.gridAdapter.clearSelection();
                controller.modeMain.enableTransitions(268435455L);
                break;
            // Collects selected adapter positions into deleteList for the next 8992 pass, which
            // sends one delete item per position. Transitions are re-enabled here with 512L rather
            // than the value the other cases use.
            case 9003:
                controller.galleryData.deleteList.clear();
                for (int i = 0; i < controller.galleryData.gridAdapter.getCount(); i++) {
                    if (controller.galleryData.gridAdapter.isSelected(i)) {
                        controller.galleryData.deleteList.add(i);
                    }
                }
                controller.modeMain.enableTransitions(512L);
                break;
            case 9004:
                log("Delete Cancel", 4);
                controller.modeMain.enableTransitions(268435455L);
                break;
            // 9010, 9013 and 9014 only change the menu state; 9011 and 9019 close the menu and
            // re-enable transitions.
            case 9010:
                controller.setMenuState(1);
                break;
            case 9011:
                controller.setMenuState(0);
                controller.modeMain.enableTransitions(268435455L);
                break;
            // The phone-gallery choice goes through 8967 with mode 3, so it waits for the next
            // pass once the database is loaded and runs at once before that.
            case 9012:
                controller.setMenuState(0);

                UiMessage message = new UiMessage(8967);
                message.put("mode", 3);
                controller.dispatchAction(message, 0L);
                break;
            case 9013:
                controller.setMenuState(2);
                break;
            case 9014:
                controller.setMenuState(3);
                break;
            // 9015 and 9016 close the menu and store sort order 1 or 2; transitions are re-enabled
            // by the sort branch of 8992, not here.
            case 9015:
                controller.setMenuState(0);
                controller.galleryData.sortAction = 1;
                // The sort runs on the next 8992 pass.
                break;
            case 9016:
                controller.setMenuState(0);
                controller.galleryData.sortAction = 2;
                break;
            // A select-all state of 2 rejects the request, just as 9018 rejects a state of 0. In
            // download mode selectAll gets 1073741824L, false and false, and a false result shows
            // the over-size alert, whose button posts 12039; other modes pass -1L, true and true
            // and ignore the result.
            case 9017:
                if (controller.galleryData.gridAdapter.getSelectAllState() == 2) {
                    log("Can't Press Select All", 4);
                    controller.modeMain.enableTransitions(268435455L);
                    break;
                }

                if (controller.galleryData.editMode == 3) {

                    if (controller.galleryData.gridAdapter.selectAll(true, 1073741824L, false, false)) {
                        controller.setMenuState(0);
                        controller.updateDownloadDeleteText();
                        controller.modeMain.enableTransitions(268435455L);
                    } else {
                        controller.setMenuState(0);
                        controller.updateDownloadDeleteText();
                        DialogHelper.showAlertWithButton(
                                controller, true, false,
                                controller.getResources().getString(R.string.download),
                                controller.getResources().getString(R.string.over_selected_size),
                                controller.getResources().getString(R.string.ok),
                                12039);
                        controller.modeMain.enableTransitions(268435455L);
                    }
                } else {
                    controller.galleryData.gridAdapter.selectAll(true, -1L, true, true);
                    controller.setMenuState(0);
                    controller.updateDownloadDeleteText();
                    controller.modeMain.enableTransitions(268435455L);
                }
                break;
            case 9018:
                if (controller.galleryData.gridAdapter.getSelectAllState() == 0) {
                    log("Cant Press Unselect All", 4);
                    controller.modeMain.enableTransitions(268435455L);
                    break;
                }
                // Clears all selections through selectAll(false, ...) with the same -1L argument
                // used outside download mode.
                controller.galleryData.gridAdapter.selectAll(false, -1L, true, true);
                controller.setMenuState(0);
                controller.updateDownloadDeleteText();
                controller.modeMain.enableTransitions(268435455L);
                break;
            case 9019:
                controller.setMenuState(0);
                controller.modeMain.enableTransitions(268435455L);
                break;
            // Toggles one header group; download mode passes the same 1073741824L argument as
            // select all and shows the same over-size alert when toggleHeader returns false.
            case 9020:
                int headerId = msgData.getInt("header id");

                if (controller.galleryData.editMode == 3) {
                    if (controller.galleryData.gridAdapter.toggleHeader(headerId, 1073741824L, false, true)) {
                        controller.updateDownloadDeleteText();
                        controller.modeMain.enableTransitions(268435455L);
                    } else {
                        controller.updateDownloadDeleteText();
                        DialogHelper.showAlertWithButton(
                                controller, true, false,
                                controller.getResources().getString(R.string.download),
                                controller.getResources().getString(R.string.over_selected_size),
                                controller.getResources().getString(R.string.ok),
                                12039);

                        controller.modeMain.enableTransitions(268435455L);
                    }
                } else {
                    controller.galleryData.gridAdapter.toggleHeader(headerId, -1L, true, true);
                    controller.updateDownloadDeleteText();
                    controller.modeMain.enableTransitions(268435455L);
                }

                break;
            // Cancels edit mode and clears the selection, then sets actionType to 0 and posts 8992
            // so the idle thumbnail fetch resumes.
            case 9021:
                controller.galleryData.editMode = 0;
                controller.galleryData.gridAdapter.setEditMode(0);
                controller.galleryData.gridAdapter.clearSelection();

                controller.updateTopAndBottomLayout(true);
                controller.modeMain.enableTransitions(268435455L);

                controller.galleryData.actionType = 0;
                controller.dispatchCommand(8992);
                break;
            // Adds each reported chunk to progressBytes without changing the file count. Example:
            // chunks of 4096 and 2048 move progressBytes from 0 to 6144.
            case 18177:
                log("MSG_REMOTE_UPDATE_DOWNLOAD_FILE_PROGRESS", 4);

                int lDownloadSize = msgData.getInt("ChunkSize");

                controller.galleryData.progressBytes += lDownloadSize;
                controller.showDownloadProgress(controller.galleryData.progressCount, controller.galleryData.downloadTotalCount, controller.galleryData.progressBytes, controller.galleryData.downloadTotalSize);

                break;
            // One file finished. Type 1 counts towards a preview batch and updates the dialog only
            // while the count is below the total, so the last file's display comes from 12325;
            // with 5 files the fifth raises progressCount to 5 and skips the update. Type 4
            // reloads the database and refreshes the grid, the test lines only logging; other
            // types only reload the database.
            case 12321:
                int lGroupIndex = msgData.getInt("parent index");
                int lFileIndex = msgData.getInt("child index");
                int lImageType = msgData.getInt("image type");

                log("MSG_FILE_DOWNLOAD_A_FILE_DONE lGroupIndex " + lGroupIndex + " lFileIndex " + lFileIndex + " lImageType " + lImageType, 4);

                if (lImageType == 1) {
                    if (controller.galleryData.actionType == 1) {
                        controller.galleryData.progressCount = controller.galleryData.progressCount + 1;

                        if (controller.galleryData.progressCount < controller.galleryData.downloadTotalCount)
                            controller.showDownloadProgress(controller.galleryData.progressCount, controller.galleryData.downloadTotalCount, controller.galleryData.progressBytes, controller.galleryData.downloadTotalSize);
                    }

                } else if (lImageType == 4) {
                    controller.galleryData.database.refresh();
                    log("test haveTN " + controller.galleryData.database.hasThumbnail(lGroupIndex, lFileIndex), 4);
                    int lPosition = controller.galleryData.database.getStoreGroupIndex(lGroupIndex);

                    log("test position " + lPosition, 4);
                    log("test 2 haveTN " + controller.galleryData.database.hasThumbnail(lPosition), 4);

                    controller.galleryData.gridAdapter.refresh();
                } else {
                    controller.galleryData.database.refresh();
                }

                break;
            // Rebuilds the adapter from a refreshed databaseSource: items are cleared, the new
            // view's items are set and loaded into galleryData.database, then restoreItems runs.
            // In a full-image batch (actionType 4) this also advances progressCount with the same
            // below-total rule as 12321.
            case 12322:
                log("MSG_FILE_DSC_DELETE_A_FILE_DONE", 4);

                lActionType = controller.galleryData.actionType;

                controller.galleryData.gridAdapter.clearItems();
                controller.galleryData.databaseSource.refresh();
                FileDatabaseView view = controller.galleryData.databaseSource.getView();
                controller.galleryData.gridAdapter.setItems(view.items);
                controller.galleryData.database.loadView(view, 2);
                log("New GridView List", 4);

                controller.galleryData.gridAdapter.restoreItems();

                if (lActionType == 4) {
                    controller.galleryData.progressCount = controller.galleryData.progressCount + 1;

                    if (controller.galleryData.progressCount < controller.galleryData.downloadTotalCount)
                        controller.showDownloadProgress(controller.galleryData.progressCount, controller.galleryData.downloadTotalCount, controller.galleryData.progressBytes, controller.galleryData.downloadTotalSize);
                }
                break;
            // Batch finished. Downloads clear their list and show the final totals; delete (5)
            // also hides the busy overlay, leaves edit mode, re-enables transitions and restarts
            // the pass; a thumbnail fetch (2) returns to idle and restarts the pass.
            case 12325:
                lActionType = controller.galleryData.actionType;

                log("MSG_FILE_EXCUTE_ACTION_DONE lActionType " + lActionType, 4);

                controller.showProgress(false);
                if (lActionType == 1) {
                    controller.galleryData.previewList.clear();
                    controller.showDownloadProgress(controller.galleryData.progressCount, controller.galleryData.downloadTotalCount, controller.galleryData.progressBytes, controller.galleryData.downloadTotalSize);
                } else if (lActionType == 4) {
                    controller.galleryData.fullImageList.clear();
                    controller.showDownloadProgress(controller.galleryData.progressCount, controller.galleryData.downloadTotalCount, controller.galleryData.progressBytes, controller.galleryData.downloadTotalSize);
                } else if (lActionType == 5) {
                    controller.galleryData.deleteList.clear();

                    controller.setBusyVisible(false);

                    controller.galleryData.editMode = 0;
                    controller.galleryData.gridAdapter.setEditMode(0);
                    controller.galleryData.gridAdapter.clearSelection();

                    controller.updateTopAndBottomLayout(true);
                    controller.modeMain.enableTransitions(268435455L);

                    controller.galleryData.actionType = 0;
                    controller.dispatchCommand(8992);
                } else if (lActionType == 2) {
                    controller.galleryData.actionType = 0;
                    controller.dispatchCommand(8992);
                }
                break;
            // Reply to the 16899 request. Only result 0 marks the camera ready and hands the
            // ResultRecord to modeMain; any other result leaves isReady false, so a later 8480 or
            // 17153 sends the request again.
            case 16900:
                int result = msgData.getInt("result");

                if (result == 0) {
                    controller.cameraState.isReady = true;
                    ResultRecord record = (ResultRecord) msgData.getHolder("ReplyDatabase").getValue();
                    controller.modeMain.onDatabaseReady(record);
                }
                break;
            // Ends the app process; posted by the second button of the exit dialog from 32768.
            case 12032:
                android.os.Process.killProcess(android.os.Process.myPid());
                controller.finish();
                break;
            // Reloads databaseSource from its own view and refreshes it, then loads the refreshed
            // view into galleryData.database and starts the first pass, like the ready branch of
            // 8480.
            case 12329:
                FileDatabaseView lViewContent = controller.galleryData.databaseSource.getView();
                controller.galleryData.databaseSource.loadView(lViewContent, 2);
                controller.galleryData.databaseSource.refresh();

                lViewContent = controller.galleryData.databaseSource.getView();
                controller.galleryData.database.loadView(lViewContent, 2);

                controller.galleryData.databaseLoaded = true;
                controller.initHeaderGrid();
                controller.updateTopAndBottomLayout(true);
                controller.dispatchAction(new UiMessage(8992));
                break;
            case 12328:
                // A failed download or delete leaves its progress dialog or busy overlay up; the batch
                // then ends as a cancelled one does.
                DialogHelper.dismissDialogs(controller);
                controller.setBusyVisible(false);
            // End of a batch without success: clears the list for the current actionType (delete
            // also leaves edit mode), resets actionType to 0, updates the layout and restarts the
            // 8992 pass. Unlike 12325, every action type ends back in the idle pass here.
            case 12327:

                lActionType = controller.galleryData.actionType;

                controller.showProgress(false);

                if (lActionType == 1)
                    controller.galleryData.previewList.clear();
                else if (lActionType == 4)
                    controller.galleryData.fullImageList.clear();
                else if (lActionType == 5) {
                    controller.galleryData.deleteList.clear();

                    controller.galleryData.editMode = 0;
                    controller.galleryData.gridAdapter.setEditMode(0);
                    controller.galleryData.gridAdapter.clearSelection();
                }

                controller.galleryData.actionType = 0;
                controller.updateDownloadDeleteText();
                controller.updateTopAndBottomLayout(true);
                controller.modeMain.enableTransitions(268435455L);

                controller.galleryData.actionType = 0;
                controller.showProgress(false);
                controller.dispatchCommand(8992);
                break;
            // Sets viewState.fakeBack, then leaves for the phone gallery through 8452.
            case 18179:
                controller.cameraState.viewState.fakeBack = true;
                controller.dispatchCommand(8452);
                break;
            // Card status arrives in value2 and is kept in galleryData.cardStatus; any positive
            // value shows a warning. While the camera is not ready this also sends the database
            // request.
            case 17153:
                int value = msgData.getInt("value2");
                controller.galleryData.cardStatus = value;

                log("CardStatus:" + value, 2);
                if (value > 0) {
                    controller.showWarningMessage(controller.galleryData.cardStatus);
                }

                if (!controller.cameraState.isReady) {
                    UiMessage request = new UiMessage(16899);

                    request.put("DatabasePath", StoragePaths.appDataDir);
                    request.put("DatabaseName", "CameraDatabase.bin");
                    controller.modeMain.sendRemoteMessage(request);
                }
                break;
            // 12034 adds FLAG_KEEP_SCREEN_ON to the window and 12035 clears it; 12036 to 12038
            // only log.
            case 12034:
                log("ACTIVITY_RESUME", 4);
                controller.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 12035:
                log("ACTIVITY_PAUSE", 4);
                controller.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 12036:
                log("ACTIVITY_STOP", 4);
                break;
            case 12037:
                log("ACTIVITY_DESTROY", 4);
                break;
            case 12038:
                log("ACTIVITY_CONFIGURATION_CHANGED", 4);
                break;
            // Dismisses open dialogs; posted by the OK button of the over-size alert from 9017 and
            // 9020.
            case 12039:
                DialogHelper.dismissDialogs(controller);
                break;
            // In download or delete selection this leaves edit mode and clears the selection;
            // otherwise it shows the exit dialog, whose first button posts 0 and second posts
            // 12032. Transitions are re-enabled either way.
            case 32768:
                if(controller.galleryData.editMode != 0){
                    controller.galleryData.editMode = 0;
                    controller.galleryData.gridAdapter.setEditMode(0);
                    controller.updateTopAndBottomLayout(true);
                    controller.galleryData.gridAdapter.clearSelection();
                }else{
                    DialogHelper.showAlertWithButtons(controller,
                            true,
                            false,
                            controller.getResources().getString(R.string.exit),
                            controller.getResources().getString(R.string.leave_app_check),
                            new String[]{controller.getResources().getString(R.string.no),controller.getResources().getString(R.string.yes)},
                            new int[]{0, 12032});
                }
                controller.modeMain.enableTransitions(268435455L);
                break;
            default:
                break;
        }
    }
}
