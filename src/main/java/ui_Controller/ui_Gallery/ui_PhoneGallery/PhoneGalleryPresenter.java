/*
 * Routes the phone gallery's UI messages. handleMessage itself handles screen changes, opening and
 * loading the gallery, and the return from the single view in any mode; every other message goes
 * to the grid logic while the app mode is 1040, and otherwise to PhoneGalleryHandler. Loading is
 * polled: startLoading clears isLoaded, starts the load thread and posts 8992, which reposts
 * itself until the list is ready and then builds the grid. openMode carries the opening "mode"
 * extra from 12033 through to that point. Branches that start an asynchronous step (loading,
 * deleting, sharing) leave enableTransitions to the message that ends the step.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.MediaGroupUtil;

import android.content.Intent;
import android.os.Build;
import android.os.Message;

import app.mode.UiMessage;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import ui_Controller.state.ActionItem;
import ui_Controller.state.GalleryState;
import ui_Controller.ui_Gallery.ui_CameraGallery.UI_CameraGalleryController;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

/**
 * Message handler of the phone gallery: screen changes and the grid (mode 1040) here, the single view's modes
 * (1056 and up) in PhoneGalleryHandler, as the camera gallery's handler hands them to its single handler.
 */
public class PhoneGalleryPresenter {
    private UI_PhoneGalleryController controller = null;
    /**
     * Created once and given the same controller, so the grid and the single view read and write
     * one shared galleryModel.
     */
    private PhoneGalleryHandler singleHandler = null;
    // The "mode" extra the screen was opened with; 1056 (back from video making) opens the single view once loaded.
    private int openMode = -1;

    public PhoneGalleryPresenter(UI_PhoneGalleryController controller) {
        this.controller = controller;
        singleHandler = new PhoneGalleryHandler(controller);
    }

    private void log(String message, int level) {
        Logger.log("UI_PhoneGalleryPresenter", message, level);
    }

    public void handleMessage(Message msg) {
        UiMessage m = new UiMessage(msg);
        GalleryState g = controller.galleryModel;
        // The phone's whole file list; g.fileBrowser, g.displayList and the grid adapter are given
        // views or selections built from it.
        FileDatabase phoneFiles = controller.pageState.storeState.database;
        switch (msg.what) {
            case 8448:
                changeScreen(256, new Intent(controller, UI_LiveViewController.class));
                break;
            case 8460:
                changeScreen(512, new Intent(controller, UI_SettingMenuController.class));
                break;
            case 8456: {
                // Create movie: the frames are the files of the entry shown (the open group's entry inside a group).
                if (g.inFileGroup) {
                    // Inside a group, currentIndex counts within the group, so the group's own
                    // index takes its place before the group is left.
                    g.currentIndex = g.groupIndex;
                    g.inFileGroup = false;
                }
                g.displayList.setView(phoneFiles.getView());
                // The display list is first set to the whole phone view, then replaced by the view
                // buildView makes for the entry at currentIndex.
                g.displayList.setView(MediaGroupUtil.buildView(phoneFiles.getSelections(), g.currentIndex));
                g.browseIndexSaved = false;
                changeScreen(1280, new Intent(controller, UI_VideoMakingController.class));
                break;
            }
            case 12033:
                openMode = m.getInt("mode");
                // Only 1056 keeps inFileGroup and currentIndex, so the single view can reopen on
                // the same entry; any other mode starts at the top of the full list.
                if (openMode != 1056) {
                    g.inFileGroup = false;
                    g.currentIndex = 0;
                }
                g.selectMode = 0;
                g.displayMode = 0;
                controller.initAllUiWidgets();
                startLoading();
                break;
            case 8992:
                // Polls the load thread; once loaded the grid is built (and the single view opened if asked).
                if (!g.isLoaded) {
                    // Reposts itself every 50 ms; a load taking 200 ms means about four polls
                    // before the grid is built.
                    controller.dispatchCommand(8992, 50L);
                    break;
                }
                controller.initHeaderGridView();
                controller.updateTopAndBottomLayout();
                if (openMode == 1056) {
                    // Cleared so a later load, such as a re-sort, doesn't reopen the single view.
                    openMode = -1;
                    // Back from video making: a new video is shown in the list, else the group the frames came from.
                    if (!g.videoCreated) {
                        g.inFileGroup = true;
                        // The view is rebuilt for g.groupIndex, so currentIndex below indexes the
                        // files within that group.
                        g.fileBrowser.setView(MediaGroupUtil.buildView(g.fileBrowser.getSelections(), g.groupIndex));
                    }
                    openSingleView(g.currentIndex);
                }
                controller.setBlackScreenVisible(false);
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 8966:
                // Back from the single view to the grid.
                controller.releaseGalleryView();
                controller.disableVideoPlayer();
                controller.setSingleLayoutVisible(false);
                g.inFileGroup = false;
                g.fileBrowser.setView(phoneFiles.getView());
                g.gridAdapter.setItems(phoneFiles.getSelections());
                controller.modeApp.setMode(1040);
                controller.updateTopAndBottomLayout();
                controller.modeApp.enableTransitions(268435455L);
                break;
            default:
                // The mode is read per message: 1040 means the grid, any other mode means the
                // single view's handler.
                if (controller.modeApp.getMode() == 1040) {
                    handleGridMessage(msg, m, g);
                } else {
                    singleHandler.dispatchMessage(msg);
                }
                break;
        }
    }

    private void handleGridMessage(Message msg, UiMessage m, GalleryState g) {
        // The grid shows the phone's list, which FileControl keeps up to date on deletes.
        FileDatabase phoneFiles = controller.pageState.storeState.database;
        switch (msg.what) {
            case 12034:
            // These go to the single view's handler even while the grid is shown.
            case 12035:
                singleHandler.dispatchMessage(msg);
                break;
            case 8965:
                openSingleView(m.getInt("SelectIndex"));
                break;
            case 9000:
                setSelectMode(1);
                break;
            case 9006:
                setSelectMode(2);
                break;
            case 9002:
            case 9009:
            case 8968:
                setSelectMode(0);
                break;
            case 9001:
                // Nothing is selected, so no dialog is shown and transitions are re-enabled at
                // once.
                if (g.gridAdapter.getSelectedCount() == 0) {
                    controller.modeApp.enableTransitions(268435455L);
                    break;
                }
                // No posts 9004 and Yes posts 9003; the plural wording is used when more than one
                // item is selected.
                DialogHelper.showAlertWithButtons(controller, true, false, null,
                        controller.getResources().getString(g.gridAdapter.hasMultipleSelection() ? R.string.delete_more_image_confirm : R.string.delete_one_image_confirm),
                        new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                        new int[]{9004, 9003});
                break;
            case 9003: {
                ArrayList<ActionItem> deleteList = new ArrayList<ActionItem>();
                for (int i = 0; i < g.gridAdapter.getCount(); i++) {
                    if (g.gridAdapter.isSelected(i)) {
                        // Each selected grid position adds its items to deleteList with actionType
                        // 5 (delete on the phone) and imageType 1.
                        controller.addGalleryItems(i, true, 5, 1, deleteList);
                    }
                }
                // The busy overlay stays until 12324 reports the delete done.
                controller.setBusyVisible(true);
                controller.modeApp.submitActions(deleteList);
                break;
            }
            case 9004:
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 12324:
                // Phone delete done (FileControl has the new list): the grid shows it.
                g.fileBrowser.setView(phoneFiles.getView());
                g.gridAdapter.setItems(phoneFiles.getSelections());
                controller.setBusyVisible(false);
                setSelectMode(0);
                break;
            case 9008: {
                ArrayList<String> paths = new ArrayList<String>();
                for (int i = 0; i < g.gridAdapter.getCount(); i++) {
                    if (g.gridAdapter.isSelected(i)) {
                        for (Integer child : phoneFiles.getSelection(i).selectedIndices) {
                            // Grid position i is mapped to its group with getGroupIndex, and each
                            // selected child in it adds one full path.
                            paths.add(phoneFiles.getFullPath(phoneFiles.getGroupIndex(i), child));
                        }
                    }
                }
                // No files selected, so there is nothing to share.
                if (paths.size() == 0) {
                    controller.modeApp.enableTransitions(268435455L);
                    break;
                }
                // As the single view's share: the media scanner is given a second to index the files.
                if (Build.VERSION.SDK_INT >= 24) {
                    for (int i = 0; i < paths.size(); i++) {
                        // Each path is announced to the system before the share intent starts.
                        controller.notifyFileToSystem(paths.get(i));
                    }
                    try {
                        // Blocks the thread running handleMessage for 1000 ms.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The result (request 1) comes back as 8968.
                controller.startActivityForResult(controller.createShareIntent(paths), 1);
                break;
            }
            case 9010:
                controller.setMenuVisibility(1);
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 9011:
                changeScreen(768, new Intent(controller, UI_CameraGalleryController.class));
                break;
            case 9014:
                controller.setMenuVisibility(3);
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 9015:
            case 9016:
                // Sort: page index 1 is new to old, 2 old to new; the list is queried again.
                controller.pageState.pageIndex = msg.what == 9015 ? 1 : 2;
                controller.setSortMode(msg.what == 9015 ? 0 : 1);
                controller.setMenuVisibility(0);
                controller.releaseHeaderGridView();
                startLoading();
                break;
            case 9017:
            case 9018:
                // 9017 selects all and 9018 clears all; the third argument is true unless in share
                // mode (2).
                g.gridAdapter.selectAll(msg.what == 9017, -1L, g.selectMode != 2, true);
                controller.updateShareDeleteCount();
                controller.setMenuVisibility(0);
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 9012:
            case 9019:
                controller.setMenuVisibility(0);
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 9020:
                // Applies the toggle to the items under the given header, then updates the share
                // and delete counts.
                g.gridAdapter.toggleHeader(m.getInt("header id"), -1L, g.selectMode != 2, true);
                controller.updateShareDeleteCount();
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 12032:
                // Ends the app process; this message comes from the exit dialog's Yes.
                android.os.Process.killProcess(android.os.Process.myPid());
                controller.finish();
                break;
            case 32768:
                // In a select mode Back leaves it; otherwise an exit dialog whose Yes posts 12032.
                if (g.selectMode != 0) {
                    setSelectMode(0);
                    break;
                }
                DialogHelper.showAlertWithButtons(controller, true, false, controller.getResources().getString(R.string.exit),
                        controller.getResources().getString(R.string.leave_app_check),
                        new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                        new int[]{0, 12032});
                controller.modeApp.enableTransitions(268435455L);
                break;
            default:
                break;
        }
    }

    private void startLoading() {
        // Cleared before the thread starts, so the first 8992 poll cannot see a true left by an
        // earlier load.
        controller.galleryModel.isLoaded = false;
        controller.startLoadMediaThread();
        controller.dispatchCommand(8992, 50L);
    }

    /**
     * selectMode 0 normal, 1 delete, 2 share; leaving a select mode drops the selection.
     */
    private void setSelectMode(int mode) {
        GalleryState g = controller.galleryModel;
        g.selectMode = mode;
        // Only mode 0 drops the selection; switching between delete (1) and share (2) keeps it.
        if (mode == 0) {
            g.gridAdapter.clearSelection();
        }
        // The adapter takes the new mode and is refreshed so the grid redraws its selection marks.
        g.gridAdapter.setEditMode(mode);
        g.gridAdapter.refresh();
        controller.setMenuVisibility(0);
        controller.updateTopAndBottomLayout();
        controller.modeApp.enableTransitions(268435455L);
    }

    /**
     * Opens the single view on the given index with display and player states reset.
     */
    private void openSingleView(int index) {
        log("openSingleView " + index, 3);
        GalleryState g = controller.galleryModel;
        g.currentIndex = index;
        g.displayMode = 0;
        g.playerState = 0;
        // The mode becomes 1056 before the views are built, so any message from here on is routed
        // to the single view's handler.
        controller.modeApp.setMode(1056);
        controller.setSingleLayoutVisible(true);
        controller.initGalleryView(index);
        // The player is disabled after the gallery view is built, so the first page starts with no
        // video running.
        controller.disableVideoPlayer();
        controller.showInformation(true, true, false);
        controller.modeApp.enableTransitions(268435455L);
    }

    private void changeScreen(int group, Intent intent) {
        // Both the single view and the grid are released before changeMode switches to the target
        // screen; the activity registration is then reset with 0 and null.
        controller.releaseGalleryView();
        controller.releaseHeaderGridView();
        controller.modeApp.changeMode(group, controller, intent);
        controller.modeApp.registerActivity(0, null);
    }
}
