/*
 * Routes UI messages for the single-photo screen. handleMessage first takes codes that apply in
 * any sub-mode: switches to live view, camera gallery, phone gallery or settings, timer control,
 * live-view frame release and timeouts. Every other code goes to handleViewMessage or
 * handleDeleteMessage, depending on whether modeMain reports mode 1808 or 1824. A delete spans
 * several messages: 9985 in view mode registers 1824 and re-sends 9985, which opens a confirm
 * dialog; its yes button sends 9987 to queue the delete, and 12325 reloads the list and returns to
 * 1808. All state is read and written through the controller's appData, mediaData and galleryData
 * fields.
 */
package ui_Controller.ui_Thumbnail;

import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;
import GeneralFunction.ThreadUtil;
import GeneralFunction.fileControl.FileControl;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.SelectionState;

import app.ble.cgi.Frame;
import app.mode.UiMessage;

import android.content.Intent;
import android.os.Message;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import ui_Controller.state.ActionItem;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Gallery.ui_PhoneGallery.UI_PhoneGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

/**
 * Keeps no state beyond the controller it was built with; each case acts directly on that
 * controller and its modeMain.
 */
public class ThumbnailHandler {

    private UI_ThumbnailController controller = null;

    public ThumbnailHandler(UI_ThumbnailController controller) {
        this.controller = controller;
    }

    /**
     * Tags every line with the fixed tag UI_ThumbnailHandler and passes the level to Logger.log
     * unchanged.
     */
    private void log(String sLog, int ulLevel) {
        Logger.log(
                "UI_ThumbnailHandler",
                sLog,
                ulLevel
        );
    }

    /**
     * A message whose "result" entry is -1 is logged at level 0 and dropped before any case runs,
     * so no navigation or delete step reacts to it.
     */
    public void handleMessage(Message msg) {
        // Code 18176 carries a live-view frame and is left out of this log line.
        if (msg.what != 18176) {
            log("handleMessage: 0x" + Integer.toHexString(msg.what), 3);
        }
        UiMessage msgEx = new UiMessage(msg);
        if (msgEx.getInt("result") == -1) {
            log("Message Result is -1", 0);
        } else {
            switch (msg.what) {
                // The four navigation cases share one shape: cancel timer 4, then change mode
                // through modeMain (8449 returns to the previous mode instead), then call
                // registerActivity(0, null).
                case 8449:
                    ThreadUtil.cancelTimer(4);
                    controller.modeMain.returnToPreviousMode(controller);
                    controller.modeMain.registerActivity(0, null);
                    break;
                case 8450:
                    ThreadUtil.cancelTimer(4);
                    Intent cameraGalleryIntent = new Intent(
                            controller,
                            UI_CameraGalleryController.class
                    );
                    controller.modeMain.changeMode(768, controller, cameraGalleryIntent);
                    controller.modeMain.registerActivity(0, null);
                    break;
                case 8452:
                    ThreadUtil.cancelTimer(4);
                    Intent phoneGalleryIntent = new Intent(
                            controller,
                            UI_PhoneGalleryController.class
                    );
                    controller.modeMain.changeMode(1024, controller, phoneGalleryIntent);
                    controller.modeMain.registerActivity(0, null);
                    break;
                case 8460:
                    ThreadUtil.cancelTimer(4);
                    Intent settingIntent = new Intent(
                            controller,
                            UI_SettingMenuController.class
                    );
                    controller.modeMain.changeMode(512, controller, settingIntent);
                    controller.modeMain.registerActivity(0, null);
                    break;
                // 8715 is sent at the end of init (12033) and starts timer 2 for 20000 ms; 8716,
                // sent from 8480, cancels it, as does the timeout case 61442.
                case 8715:
                    ThreadUtil.scheduleTimer(2, 20000);
                    break;
                case 8716:
                    ThreadUtil.cancelTimer(2);
                    break;
                // Sets viewState.fakeBack and then dispatches 8452, which is handled above as the
                // switch to the phone gallery in mode 1024.
                case 9993:
                    controller.modeMain.appState.cameraState.viewState.fakeBack = true;
                    controller.dispatchCommand(8452);
                    break;
                case 12032:
                    android.os.Process.killProcess(android.os.Process.myPid());
                    controller.finish();
                    break;
                // Sent by the "no" button of the delete dialog. It clears the statusCode 2384 set
                // when the dialog opened and registers mode 1808 again, so later codes reach
                // handleViewMessage. It also re-enables transitions and closes dialogs.
                case 12039:
                    controller.modeMain.appState.systemState.statusCode = 0;
                    controller.modeMain.registerActivity(1808, controller);
                    controller.modeMain.enableTransitions(268435455L);
                    DialogHelper.dismissDialogs(controller);
                    break;
                case 17920:
                case 17921:
                    break;
                // Marks the carried frame's buffer free. The holder value is cast to Frame without
                // a type check.
                case 18176:
                    ((Frame) msgEx.getHolder("LiveViewFrame").getValue()).buffer.markFree();
                    break;
                case 18179:
                    controller.dispatchCommand(9993, 0);
                    break;
                // Cancels timer 2, dispatches 9993 (fakeBack, then the phone-gallery switch) and
                // records the timeout on modeMain.
                case 61442:
                    log("event time out!!", 4);
                    ThreadUtil.cancelTimer(2);
                    controller.dispatchCommand(
                            9993,
                            0
                    );
                    controller.modeMain.setEventTimeout(true);
                    break;
                case 32768:
                    log("MSG_KEY_BACK", 4);
                    // falls through to return to the live view
                case 8448:
                    ThreadUtil.cancelTimer(4);
                    Intent liveViewIntent = new Intent(
                            controller,
                            UI_LiveViewController.class
                    );
                    controller.modeMain.changeMode(256, controller, liveViewIntent);
                    controller.modeMain.registerActivity(0, null);
                    break;
                default:
                    // Codes not matched above go to a sub-mode handler only in mode 1808 or 1824;
                    // in any other mode they are dropped.
                    switch (controller.modeMain.getMode()) {
                        case 1808:
                            handleViewMessage(msg);
                            break;
                        case 1824:
                            handleDeleteMessage(msg);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Runs while mode 1808 is registered, which onCreate does before sending 12033.
     */
    public void handleViewMessage(Message msg) {

        switch (msg.what) {
            // Resets thumbnailState, scrolls back to the stored index and sends 8716, which
            // cancels the timer that 8715 started during init.
            case 8480:
                controller.appData.controllerState.thumbnailState = 0;
                controller.scrollToItem(controller.appData.controllerState.currentIndex);
                controller.dispatchCommand(8716, 0);
                break;
            // 8961 comes from a second finger going down on the scroll view and 8964 from scroll
            // action 2; both only hide the bars. 8962, from scroll action 1 or a release on the
            // empty layout, toggles them.
            case 8961:
            case 8964:
                updateNavigationVisible(false, true);
                break;
            case 8962:
                if (controller.appData.controllerState.isNavigationVisible) {
                    updateNavigationVisible(false, true);
                } else {
                    updateNavigationVisible(true, true);
                }
                break;
            // Switches to mode 1824 first and then re-sends 9985. The same code is therefore
            // handled a second time, by handleDeleteMessage, which opens the confirm dialog.
            case 9985:
                controller.modeMain.registerActivity(1824, controller);
                controller.dispatchCommand(9985, 0);
                break;
            // Sent once from onCreate. The display list and currentIndex must be set before
            // initViews, because initSingleView hands both to the PreviewAdapter and the scroll
            // view. Index 0 is looked up at once, before any check that the view holds files.
            case 12033:
                controller.appData.controllerState.isNavigationVisible = false;
                // reset() runs before the fields below are assigned, so the values set here are
                // the ones that survive it.
                controller.appData.controllerState.reset();
                // createView(2, 1, true) is also used by 12325 to rebuild the list after a delete,
                // so both paths build the view with the same arguments.
                FileDatabaseView galleryData = controller.mediaData.mediaGroups.createView(
                        2,
                        1,
                        true
                );
                controller.appData.controllerState.displayList = new FileDatabase();
                controller.appData.controllerState.displayList.loadView(galleryData, 2);
                controller.appData.controllerState.pageIndex = controller.mediaData.pageIndex;
                controller.appData.controllerState.currentIndex = 0;
                String szFilePath = controller.appData.controllerState.displayList.getFilePath(
                        controller.appData.controllerState.currentIndex
                );
                controller.appData.controllerState.currentFileName = FileControl.getThumbnailName(
                        szFilePath
                );

                controller.initViews();
                log("MSG_UI_SYSTEM_ACTIVITY_INIT szFilePath " + szFilePath, 4);
                // Transitions are enabled only after the views exist; then 8715 starts timer 2.
                controller.modeMain.enableTransitions(268435455L);
                controller.dispatchCommand(8715, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Runs while mode 1824 is registered and covers the confirm dialog, the delete request,
     * completion and failure.
     */
    public void handleDeleteMessage(Message msg) {
        UiMessage msgEx = new UiMessage(msg);
        switch (msg.what) {
            // Button codes pair with the labels by position: "no" sends 12039, handled in
            // handleMessage, and "yes" sends 9987. statusCode stays 2384 until 12039, 12328 or
            // 12325 clears it.
            case 9985:
                DialogHelper.dismissDialogs(controller);
                DialogHelper.showAlertWithButtons(
                        controller,
                        true,
                        true,
                        controller.getResources().getString(R.string.delete),
                        controller.getResources().getString(R.string.thumbnail_delete_confirm),
                        new String[]{
                                controller.getResources().getString(R.string.no),
                                controller.getResources().getString(R.string.yes),
                        },
                        new int[]{12039, 9987}
                );
                controller.modeMain.appState.systemState.statusCode = 2384;
                break;
            // The delete action is queued for the current index before the dialog closes. The busy
            // overlay, which consumes every touch, then appears until 9989, 12328 or 12325 hides
            // it.
            case 9987:
                controller.appData.controllerState.thumbnailState = 2;
                log("MSG_UI_THUMBNAIL_DELETE_FILE", 3);
                log("objActivity.gsUI.sThumbnail.GetDumpDebugInformation: " + controller.appData.controllerState.getDumpDebugInformation(), 3);
                updateItemList(controller.appData.controllerState.currentIndex);
                DialogHelper.dismissDialogs(controller);
                controller.setBusy(true);
                break;
            case 12328:
                // The delete failed on the camera: back to view mode, then as 9989.
                controller.modeMain.appState.systemState.statusCode = 0;
                controller.modeMain.registerActivity(1808, controller);
            case 9989:
                // Sets thumbnailState to 3 and hides the overlay. Reached directly, it leaves mode
                // 1824 registered; only the 12328 path above returns to 1808 first.
                controller.appData.controllerState.thumbnailState = 3;
                controller.setBusy(false);
                controller.modeMain.enableTransitions(268435455L);
                break;
            // Refreshes the camera-gallery grid, not the thumbnail list. A fresh view from
            // databaseSource supplies the adapter items and reloads galleryData.database, and the
            // selection is cleared. The group index, file index and delete-group flag are only
            // logged. Each adapter call is guarded because gridAdapter can be null.
            case 12322:
                log("MSG_FILE_REMOTE_DELETE_A_FILE_DONE", 4);
                int lGroupIndex = msgEx.getInt("parent index");
                int lFileIndex = msgEx.getInt("child index");
                boolean bIsDeleteGroup = msgEx.getBoolean(
                        "delete group"
                );
                if (controller.galleryData.gridAdapter != null) {
                    controller.galleryData.gridAdapter.refresh();
                }
                log("MSG_FILE_DSC_DELETE_A_FILE_DONE lGroupIndex " + lGroupIndex + " lFileIndex " + lFileIndex + " bIsDeleteGroup " + bIsDeleteGroup, 4);
                FileDatabaseView dbView = controller.galleryData.databaseSource.getView();
                if (controller.galleryData.gridAdapter != null) {
                    controller.galleryData.gridAdapter.setItems(dbView.items);
                }
                controller.galleryData.database.loadView(dbView, 2);
                if (controller.galleryData.gridAdapter != null) {
                    controller.galleryData.gridAdapter.clearSelection();
                    controller.galleryData.gridAdapter.refresh();
                }
                break;
            case 12325:
                log("MSG_FILE_EXCUTE_ACTION_DONE", 3);
                log("objActivity.gsUI.sThumbnail.GetDumpDebugInformation: " + controller.appData.controllerState.getDumpDebugInformation(), 3);
                // currentFileName still names the deleted photo at this point. The list is reloaded
                // before the scroll view entry is removed, so the page it then reports as current
                // names a photo that is still there.
                controller.deleteQuickViewFile(controller.appData.controllerState.currentFileName);
                // setView swaps the new data into the same FileDatabase object that initSingleView
                // gave to the PreviewAdapter, so the adapter sees the shorter list.
                FileDatabaseView photoPageViewData = controller.mediaData.mediaGroups.createView(2, 1, true);
                controller.appData.controllerState.displayList.setView(photoPageViewData);
                // selectItem removes the scroll-view entry and the frame-loader entry at the
                // deleted index; the stored currentIndex is not changed by this call.
                controller.selectItem(controller.appData.controllerState.currentIndex);
                int lDataListSize = controller.appData.controllerState.getDataListSize();
                log("lDataListSize: " + lDataListSize, 3);
                log("objActivity.gsUI.sThumbnail.pThumbnailData: " + controller.appData.controllerState.getDumpDebugInformation(), 3);
                // Clamps after deleting the last photo: with 5 photos and index 4 deleted, size
                // becomes 4 and the index moves to 3. Only this path refreshes currentFileName
                // here. It looks the path up in galleryData.databaseSource with the display list's group
                // and child indices, so both must share indexing.
                if (controller.appData.controllerState.currentIndex >= lDataListSize) {
                    controller.appData.controllerState.currentIndex = lDataListSize - 1;

                    if (lDataListSize - 1 > -1) {
                        int lLastGroupId = controller.appData.controllerState.displayList.getGroupIndex(lDataListSize - 1);
                        int lLastChildIndex = controller.appData.controllerState.displayList.getChildIndex(lDataListSize - 1);

                        String szFilePath = controller.galleryData.databaseSource.getFullPath(lLastGroupId, lLastChildIndex);
                        controller.appData.controllerState.currentFileName = FileControl.getThumbnailName(szFilePath);
                    }
                }
                // With one photo deleted, size becomes 0: the clamp above sets the index to -1 and
                // skips the path lookup. Here the index returns to 0 and 8448 is sent to leave for
                // live view.
                if (controller.appData.controllerState.currentIndex < 0) {
                    controller.appData.controllerState.currentIndex = 0;
                    controller.dispatchCommand(8448);
                }

                // Returns to mode 1808, so later codes again go to handleViewMessage.
                controller.modeMain.appState.systemState.statusCode = 0;
                controller.setBusy(false);
                controller.modeMain.registerActivity(1808, controller);
                controller.modeMain.enableTransitions(268435455L);
                break;
            case 32768:
                log("MSG_KEY_BACK in deleting, cancel delete now", 4);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one ActionItem for the entry at ulIndex and passes it to modeMain.executeActions. The
     * selection's secondIndex becomes the group index, and its selectedIndices are copied into a
     * fresh list. The arguments 4 and 1 are passed unchanged.
     */
    private void updateItemList(int ulIndex) {
        ArrayList<ActionItem> pItemList = new ArrayList<>();

        // Whether the entry holds more than one file is only logged; it does not change the action
        // built below.
        log("objActivity.gsUI.sThumbnail.psDisplayList.get(ulIndex).isMultiPhoto(): " + (controller.appData.controllerState.displayList.getFileCount(ulIndex) > 1), 3);
        SelectionState sSelectedData = controller.appData.controllerState.displayList.getSelection(ulIndex);

        int iGroupIndex = sSelectedData.secondIndex;

        ArrayList<Integer> iIndexList = new ArrayList<>();
        for (int i = 0; i < sSelectedData.selectedIndices.size(); i++) {
            iIndexList.add(sSelectedData.selectedIndices.get(i));
        }
        pItemList.add(new ActionItem(iGroupIndex, iIndexList, 4, 1));
        controller.modeMain.executeActions(pItemList);
    }

    /**
     * Calls into the controller only when the requested state differs from isNavigationVisible.
     * Repeated hide requests such as 8961 or 8964 therefore do not replay the hide animation.
     */
    protected void updateNavigationVisible(boolean isVisible, boolean animation) {
        if (isVisible) {
            if (!controller.appData.controllerState.isNavigationVisible) {
                controller.appData.controllerState.isNavigationVisible = true;
                controller.setNavigationVisible(true, animation);
            }
        } else if (controller.appData.controllerState.isNavigationVisible) {
            controller.appData.controllerState.isNavigationVisible = false;
            controller.setNavigationVisible(false, animation);
        }
    }
}
