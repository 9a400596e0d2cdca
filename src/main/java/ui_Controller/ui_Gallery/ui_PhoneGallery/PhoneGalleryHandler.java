/*
 * Turns Android messages for the phone gallery screen into changes on a shared controller and its
 * galleryModel. dispatchMessage handles lifecycle and image-update messages itself and sends every
 * other message to one handler chosen by the app mode. As a result, one message number can mean
 * different things: 32768, for example, leaves a group, stops playback or cancels an upload. Most
 * handlers reply by posting further command numbers through the controller, and those come back
 * here later as new messages. For that reason a handler often changes the mode first, so the reply
 * reaches the right handler. The model's currentIndex, playerState, displayMode, inFileGroup and
 * groupIndex are read and written by all the handlers, and stitching progress is fed in through
 * encoderListener.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.ExifUtils;
import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.file.FileNameUtil;
import GeneralFunction.log.StitchVideoEditor;
import GeneralFunction.share.AccountSession;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.MediaGroupUtil;
import GeneralFunction.state.SelectionState;

import ThirdParty.FFMPEG.FfmpegStreamer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;

import app.mode.UiMessage;
import app.wifi.NetworkController;

import com.abilitycorp.Pocket360.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ui_Controller.state.ActionItem;
import ui_Controller.state.CodecConfig;
import ui_Controller.ui_Gallery.GalleryNavigator;

public class PhoneGalleryHandler {

    private enum StreamPlatform {
        FACEBOOK,
        YOUTUBE,
        NONE
    }

    /**
     * Every piece of state this handler touches belongs to this controller. It is set once in the
     * constructor and is dereferenced without a null check in every handler, so it must not be
     * null.
     */
    private UI_PhoneGalleryController controller = null;
    private StreamPlatform platform = StreamPlatform.NONE;

    /**
     * Turns the stitch editor's callbacks into messages posted through the controller with no
     * delay. Progress becomes 9109, with the percent stored under "progressPercent". State 2
     * becomes 9110, which adds the finished file, and state 3 becomes 9113, which closes the
     * dialog. Any other state is only logged. These messages reach handleProgressMessage only
     * while the mode is still 1061, the mode set when stitching starts.
     */
    private StitchVideoEditor.ProgressListener encoderListener = new StitchVideoEditor.ProgressListener() {
        @Override
        public void onProgress(int progress) {
            UiMessage m = new UiMessage(9109);
            m.put("progressPercent", progress);
            controller.dispatchAction(m, 0L);
        }

        @Override
        public void onState(int state) {
            log("statusChange:" + state, 3);
            switch (state) {
                case 2: {
                    UiMessage m = new UiMessage(9110);
                    controller.dispatchAction(m, 0L);
                    break;
                }
                case 3: {
                    UiMessage m = new UiMessage(9113);
                    controller.dispatchAction(m, 0L);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public PhoneGalleryHandler(UI_PhoneGalleryController controller) {
        this.controller = controller;
    }

    /**
     * Every entry from this class uses one fixed tag, and the second argument is passed through
     * unchanged as the log type. This class mostly uses 0 for network and streaming steps, 3 for
     * stitching and state changes, and 4 for gallery and player steps.
     */
    private void log(String message, int type) {
        Logger.log("UI_PhoneGallerySingleHandler", message, type);
    }

    /**
     * Messages 9106, 9107 and 12034 to 12038 are handled here whatever the mode is. Every other
     * number goes to the handler picked by modeApp.getMode(), and is silently dropped when the
     * mode matches none of the cases. Because the mode is read when the message is handled, a
     * handler that changes the mode before posting a follow-up command decides where that
     * follow-up lands.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 9106: {
                log("MSG_UI_GALLERY_SINGLE_UPDATE_CURRENT_IMAGE", 4);
                UiMessage m = new UiMessage(msg);
                int i = m.getInt("update index");
                Bitmap n = (Bitmap) m.getHolder("update bitmap").getValue();
                // A decoded image is cached only if its index is still the one on screen, so a
                // late decode for a file the user has already left is discarded. When playerState
                // is 3, the state 9105 sets when it had no usable bitmap, the newly cached image
                // is pushed again through 9105.
                if (i == controller.galleryModel.currentIndex) {
                    controller.galleryModel.photoCache.index = i;
                    controller.galleryModel.photoCache.bitmap = n;
                    if (controller.galleryModel.playerState == 3) {
                        controller.dispatchCommand(9105, 0L);
                    }
                }
                break;
            }
            case 9107: {
                // Switches the shown file to the given index and redraws the top bar. Here and in
                // every other call, the third argument passed to updateSingleTopLayout is whatever
                // getFileSize returns for the index.
                int updateIndex = new UiMessage(msg).getInt("update index");
                int mediaType = controller.galleryModel.fileBrowser.getFileType(updateIndex);
                long timestamp = controller.galleryModel.fileBrowser.getFileSize(updateIndex);
                controller.galleryModel.currentIndex = updateIndex;
                controller.updateSingleTopLayout(mediaType, canPlayCurrentFile(), timestamp);
                break;
            }
            case 12034: {
                log("ACTIVITY_RESUME", 4);
                // The screen-on flag is added on resume and cleared on pause, so it is held only
                // while the activity is in the foreground.
                controller.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            case 12035: {
                log("ACTIVITY_PAUSE", 4);
                controller.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            case 12036: {
                log("ACTIVITY_STOP", 4);
                // On stop, what happens depends on the display mode. In mode 0, playerState
                // becomes 6 and the information bar is shown with its second flag set. In any
                // other display mode, playerState drops to 1 and the stitch button is switched
                // off, unless playerState was already 0, in which case nothing changes.
                if (controller.galleryModel.displayMode == 0) {
                    int mediaType = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                    long timestamp = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                    controller.galleryModel.playerState = 6;
                    controller.updateSingleTopLayout(mediaType, canPlayCurrentFile(), timestamp);
                    controller.showInformation(true, true, false);
                } else {
                    if (controller.galleryModel.playerState != 0) {
                        int mediaType = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                        long timestamp = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                        controller.galleryModel.playerState = 1;
                        controller.updateSingleTopLayout(mediaType, false, timestamp);
                        controller.showInformation(true, false, false);
                    }
                }
                break;
            }
            case 12037: {
                log("ACTIVITY_DESTROY", 4);
                break;
            }
            case 12038: {
                log("ACTIVITY_CONFIGURATION_CHANGED", 4);
                break;
            }
            default: {
                // In AppMode
                switch (controller.modeApp.getMode()) {
                    // Modes 336 and 1062 both go to handleStreamMessage. Modes 1057 and 1060 both
                    // go to handleDeleteMessage; these are the modes set by the 9088 delete press
                    // in handleGalleryMessage and handleSingleViewMessage respectively.
                    case 336: {
                        handleStreamMessage(msg);
                        break;
                    }
                    case 432: {
                        handlePingMessage(msg);
                        break;
                    }
                    case 1056: {
                        handleGalleryMessage(msg);
                        break;
                    }
                    case 1057:
                    case 1060:
                        handleDeleteMessage(msg);
                        break;
                    case 1058:
                        handlePlayerMessage(msg);
                        break;
                    case 1059:
                        handleSingleViewMessage(msg);
                        break;
                    case 1061:
                        handleProgressMessage(msg);
                        break;
                    case 1062:
                        handleStreamMessage(msg);
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Only 9501 is acted on, and this method is reached only in mode 432, which
     * handleGalleryMessage registers after an 8794 arrives on network type 0.
     */
    private void handlePingMessage(Message msg) {
        log("msg:" + msg.what, 0);
        switch (msg.what) {
            case 9501: {
                // Each 9501 starts a new thread for the reachability check. The sign-in prompts
                // work with dialogs, so they are posted back with runOnUiThread, while 8793 and
                // 8794 are dispatched directly from the worker thread. On failure the mode is
                // reset to 1056 before 8794 is posted, so handleGalleryMessage receives it and
                // checks the network type again.
                Thread mWorkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkController.pingGoogleIp()) {
                            log("MSG_UI_VIEW_PING_GOOGLE_SUCCESS", 0);
                            // A YouTube target gets the Google account prompt and a Facebook
                            // target gets the Facebook one. Any other target gets no prompt, but
                            // 8793 is still posted. That 8793 is posted once the prompt has been
                            // queued, not after the prompt has run.
                            if (controller.broadcastTarget == UI_PhoneGalleryController.BroadcastTarget.Youtube) {
                                controller.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        promptLiveReconnect();
                                    }
                                });
                            } else if (controller.broadcastTarget == UI_PhoneGalleryController.BroadcastTarget.Facebook) {
                                controller.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        promptLiveSignIn();
                                    }
                                });
                            }
                            controller.dispatchCommand(8793);
                        } else {
                            controller.modeApp.setMode(1056);
                            log("MSG_UI_VIEW_PING_GOOGLE_FAIL", 0);
                            controller.dispatchCommand(8794);
                        }
                    }
                });
                mWorkThread.start();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles the single-file 360 view, active in mode 1059, and its player state machine. 9102
     * starts a video, 9104 reports the player's status, 9103 and 32768 stop or leave, and 9105
     * pushes the cached photo into the player. playerState records the current step, and the
     * status values 1, 2 and 3 arrive in the "360PlayerStatus" field of 9104.
     */
    public void handleSingleViewMessage(Message msg) {
        UiMessage m = new UiMessage(msg);
        switch (msg.what) {
            case 8962: {
                log("MSG_UI_GALLERY_VIEW_CLICK", 4);
                // A tap toggles the information bar, except when playerState is 4 or 5, the states
                // set by 9102 and by the player's status 2. In those states the controls stay
                // hidden.
                if (controller.galleryModel.playerState == 4 || controller.galleryModel.playerState == 5) {
                    log("Video playing: Can't display tool bar", 4);
                } else {
                    if (controller.galleryModel.isInformationVisible) {
                        controller.showInformation(false, false, true);
                    } else {
                        controller.showInformation(true, false, true);
                    }
                }
                break;
            }
            case 8963:
                // The action taken depends on the current file's type. Types 1 and 5 start
                // playback through 9102. Types 2 and 3 open the file's group, unless a group is
                // already open, and restart the player at state 1. Any other type only re-enables
                // transitions. Each branch returns, which leaves the method just as break would.
                switch (controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex)) {
                    case 1:
                    case 5:
                        controller.dispatchCommand(9102, 0L);
                        return;
                    case 2:
                    case 3:
                        if (!controller.galleryModel.inFileGroup) {
                            controller.releaseGalleryView();
                            // The order matters. The old gallery view is released before
                            // enterFileGroup swaps the browser's view and resets currentIndex to
                            // 0, and the new view is then built from that index.
                            enterFileGroup(controller.galleryModel.currentIndex);
                            controller.initGalleryView(controller.galleryModel.currentIndex);
                            controller.showInformation(false, true, false);
                            controller.destroyVideoPlayer();
                            controller.galleryModel.playerState = 1;
                            controller.enableVideoPlayer();
                        }
                        return;
                    default:
                        controller.modeApp.enableTransitions(268435455L);
                        return;
                }
            case 8968:
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 9088: {
                log("MSG_UI_GALLERY_SINGLE_DELETE_PRESS wFileCountInGroup" + controller.galleryModel.fileBrowser.getFileCount(controller.galleryModel.currentIndex), 4);
                // Transitions are disabled and the mode is set to 1060 before the dialog opens, so
                // the No (9096) or Yes (9095) answer goes to handleDeleteMessage, which uses mode
                // 1060 to know it must return to this view. The plural prompt appears only outside
                // a group when the entry holds more than one file. For example, getFileCount 3
                // shows the plural text, while a count of 1, or any press inside a group, shows
                // the single-file text.
                controller.modeApp.disableTransitions(268435455L);
                controller.modeApp.setMode(1060);
                if (controller.galleryModel.inFileGroup) {
                    DialogHelper.showAlertWithButtons(controller, true, false, null, controller.getResources().getString(R.string.delete_one_image_confirm),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{9096, 9095});
                } else {
                    if (controller.galleryModel.fileBrowser.getFileCount(controller.galleryModel.currentIndex) > 1) {
                        DialogHelper.showAlertWithButtons(controller, true, false, null, controller.getResources().getString(R.string.delete_more_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{9096, 9095});
                    } else {
                        DialogHelper.showAlertWithButtons(controller, true, false, null, controller.getResources().getString(R.string.delete_one_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{9096, 9095});
                    }
                }
                break;
            }
            case 9091: {
                // Each selected index of the current entry is resolved into a full path with
                // getFullPath, using secondIndex as its group.
                ArrayList<String> shareFilePaths = new ArrayList<String>();
                SelectionState selectedItems = controller.galleryModel.fileBrowser.getSelection(controller.galleryModel.currentIndex);
                int groupIndex = selectedItems.secondIndex;
                for (int i = 0; i < selectedItems.selectedIndices.size(); i++) {
                    String selectedFilePath = controller.galleryModel.fileBrowser.getFullPath(groupIndex, selectedItems.selectedIndices.get(i));
                    shareFilePaths.add(selectedFilePath);
                }

                // Notify file to system while current API is at least 24.
                if (Build.VERSION.SDK_INT >= 24) {
                    // On API 24 and above, each file is first announced to the system and then the
                    // calling thread sleeps for one second before the share chooser starts. Below
                    // API 24 both steps are skipped. The request code 1 is what the
                    // activity-result callback receives.
                    for (int i = 0; i < shareFilePaths.size(); i++) {
                        controller.notifyFileToSystem(shareFilePaths.get(i));
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Intent shareIntent = controller.createShareIntent(shareFilePaths);
                controller.startActivityForResult(shareIntent, 1);
                break;
            }
            case 9099: {
                log("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH S", 4);
                int newPlayerType;
                // Display modes cycle 0, 1, 2, 3 and back to 0, and any value outside 0 to 2 maps
                // to 0. For example, mode 2 becomes 3 and mode 3 becomes 0.
                switch (controller.galleryModel.displayMode) {
                    case 0: {
                        newPlayerType = 1;
                        break;
                    }
                    case 1: {
                        newPlayerType = 2;
                        break;
                    }
                    case 2: {
                        newPlayerType = 3;
                        break;
                    }
                    default: {
                        newPlayerType = 0;
                        break;
                    }
                }
                controller.setDisplayMode(newPlayerType);
                log("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH E", 4);
                break;
            }
            case 9100: {
                // Steps back to the nearest earlier 360 file. A result of -1 means there is none,
                // and playerState 3 means a photo is still awaited; in both cases transitions are
                // only re-enabled, so the keys work again. If the target is both stitched and
                // spherical, the player restarts at state 1. Any other target forces display mode
                // 0 before the view is refreshed.
                int lPrevious360FileIndex = GalleryNavigator.findPrevious360(controller.galleryModel.fileBrowser, controller.galleryModel.currentIndex);
                log("MSG_UI_GALLERY_SINGLE_360_PRESS_PREVIOUS lPrevious360FileIndex " + lPrevious360FileIndex, 4);
                if (lPrevious360FileIndex == -1) {
                    log("Can Not Press Previous Key", 4);
                    controller.modeApp.enableTransitions(268435455L);
                } else {
                    if (controller.galleryModel.playerState == 3) {
                        log("Can't Press Previous: Waitting For Image Load", 4);
                        controller.modeApp.enableTransitions(268435455L);
                    } else {
                        boolean has360supportTag = controller.galleryModel.fileBrowser.isStitched(lPrevious360FileIndex);
                        boolean is360Photo = controller.galleryModel.fileBrowser.isSphericalFile(lPrevious360FileIndex);
                        if (has360supportTag && is360Photo) {
                            controller.galleryModel.playerState = 1;
                            controller.destroyVideoPlayer();
                            controller.refreshGalleryView(lPrevious360FileIndex);
                        } else {
                            // Force 360 Player Swith to DEFUALT
                            controller.setDisplayMode(0);
                            controller.refreshGalleryView(lPrevious360FileIndex);
                        }
                    }
                }
                break;
            }
            case 9101: {
                // Works like 9100 but searches forward with findNext360, with the same -1 and
                // playerState 3 guards.
                int lNext360FileIndex = GalleryNavigator.findNext360(controller.galleryModel.fileBrowser, controller.galleryModel.currentIndex);
                log("MSG_UI_GALLERY_SINGLE_360_PRESS_NEXT lNext360FileIndex " + lNext360FileIndex, 4);
                if (lNext360FileIndex == -1) {
                    log("Can Not Press Previous Key", 4);
                    controller.modeApp.enableTransitions(268435455L);
                } else {
                    if (controller.galleryModel.playerState == 3) {
                        log("Can't Press Next: Waitting For Image Load", 4);
                        controller.modeApp.enableTransitions(268435455L);
                    } else {
                        boolean has360supportTag = controller.galleryModel.fileBrowser.isStitched(lNext360FileIndex);
                        boolean is360Photo = controller.galleryModel.fileBrowser.isSphericalFile(lNext360FileIndex);
                        if (has360supportTag && is360Photo) {
                            controller.galleryModel.playerState = 1;
                            controller.destroyVideoPlayer();
                            controller.refreshGalleryView(lNext360FileIndex);
                        } else {
                            // Force 360 Player Swith to DEFUALT
                            controller.setDisplayMode(0);
                            controller.refreshGalleryView(lNext360FileIndex);
                        }
                    }
                }
                break;
            }
            case 9102: {
                // Sets state 4 and destroys the player. From state 4, a later 9104 with status 1
                // opens the file with playVideoFile, and status 2 moves to state 5 and re-enables
                // transitions.
                int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                controller.galleryModel.playerState = 4;
                controller.destroyVideoPlayer();
                controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                controller.showInformation(false, false, false);
                controller.modeApp.enableTransitions(268435455L);
                break;
            }
            case 9103: {
                // Returns to state 1: the player is rebuilt, the bar is shown and the play button
                // is hidden.
                int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                controller.galleryModel.playerState = 1;
                controller.destroyVideoPlayer();
                controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                controller.showInformation(true, false, false);
                controller.setPlayVideoVisible(false, false);
                break;
            }
            case 9104: {
                // Status reports are interpreted according to playerState. In states 0 and 1,
                // status 1 starts the player and status 2 pushes the cached photo through 9105. In
                // state 4, status 1 opens the file and status 2 moves to 5. In state 5, status 3
                // returns to 1. In states 6 and 7, status 1 leaves for mode 1056; state 7 also
                // clears the photo cache and reposts 32768, so handleGalleryMessage completes the
                // back key. Any other status is ignored.
                int status = m.getInt("360PlayerStatus");
                int playerState = controller.galleryModel.playerState;
                int currentFileIndex = controller.galleryModel.currentIndex;
                log("MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE " + status + " " + playerState + " " + controller.galleryModel.playerSubState, 4);
                if (playerState != 0 && playerState != 1) {
                    if (playerState == 4) {
                        if (status == 1) {
                            String newPath = controller.galleryModel.fileBrowser.getFilePath(currentFileIndex);
                            controller.playVideoFile(newPath);
                        } else if (status == 2) {
                            controller.galleryModel.playerState = 5;
                            controller.modeApp.enableTransitions(268435455L);
                        }
                    } else if (playerState == 5) {
                        if (status == 3) {
                            int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                            long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                            controller.galleryModel.playerState = 1;
                            controller.destroyVideoPlayer();
                            controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                            controller.showInformation(true, false, false);
                        }
                    } else if (playerState == 6) {
                        if (status == 1) {
                            controller.disableVideoPlayer();
                            controller.modeApp.setMode(1056);
                            controller.modeApp.enableTransitions(268435455L);
                        }
                    } else if (playerState == 7 && status == 1) {
                        controller.galleryModel.photoCache.index = -1;
                        controller.galleryModel.photoCache.bitmap = null;
                        controller.disableVideoPlayer();
                        controller.modeApp.setMode(1056);
                        controller.dispatchCommand(32768, 0L);
                    }
                } else {
                    if (status == 1) {
                        controller.startVideoPlayback();
                    } else if (status == 2) {
                        log("MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE PLAYER_STATUS_PLAYING", 4);
                        controller.dispatchCommand(9105, 0L);
                    }
                }
                break;
            }
            case 9105: {
                log("MSG_UI_GALLERY_SINGLE_360_PLAYER_PHOTO_UPDATE", 4);
                // The cached photo is pushed only when the controller's player reports state 2,
                // the bitmap is present and not recycled, and the cache index still equals
                // currentIndex. A missing or stale bitmap sets playerState 3, so the next matching
                // 9106 tries again. If the player is in any other state, the problem is only
                // logged and playerState is left unchanged. Transitions are re-enabled on every
                // path.
                Bitmap bitmap = controller.galleryModel.photoCache.bitmap;
                int updatIndex = controller.galleryModel.photoCache.index;
                int playerState = controller.getVideoPlayerState();
                if (playerState != 2) {
                    log("Photo Update Player Status Error " + playerState, 4);
                } else if (bitmap == null || bitmap.isRecycled()) {
                    if (bitmap == null) {
                        log("Photo Update Bitmap Null", 4);
                    } else {
                        log("Photo Update Bitmap Is Recycled", 4);
                    }
                    controller.galleryModel.playerState = 3;
                } else if (updatIndex != controller.galleryModel.currentIndex) {
                    log("Photo Update Index Fault " + updatIndex + " " + controller.galleryModel.currentIndex, 4);
                    controller.galleryModel.playerState = 3;
                } else {
                    log("Photo Update " + updatIndex + " " + bitmap, 4);
                    int currentIndex = controller.galleryModel.currentIndex;
                    // The frame is drawn using the file's own width and height as reported by the
                    // browser.
                    int photoWidth = controller.galleryModel.fileBrowser.getWidth(currentIndex);
                    int photoHeight = controller.galleryModel.fileBrowser.getHeight(currentIndex);
                    controller.galleryModel.playerState = 2;
                    controller.updateVideoFrame(bitmap, photoWidth, photoHeight);
                }
                controller.modeApp.enableTransitions(268435455L);
                break;
            }
            case 9136: {
                if (controller.isVideoPlaying()) {
                    int lNext360FileIndex = GalleryNavigator.findNext360(controller.galleryModel.fileBrowser, controller.galleryModel.currentIndex);
                    controller.refreshGalleryView(lNext360FileIndex);
                    controller.modeApp.enableTransitions(268435455L);
                } else {
                    // Retry until the video player has been released
                    controller.dispatchCommand(9136, 0L);
                }
                break;
            }
            case 9137: {
                log("MSG_UI_GALLERY_SINGLE_TO_PREVIOUS_FILE", 3);
                // Like 9136 but moving to the previous 360 file. The message reposts itself with
                // no delay for as long as isVideoPlaying returns false, then refreshes to the
                // index from findPrevious360 and re-enables transitions.
                if (controller.isVideoPlaying()) {
                    log("GallerySingle_VideoPlayer_Release_Done", 3);
                    int lPrevious360FileIndex = GalleryNavigator.findPrevious360(controller.galleryModel.fileBrowser, controller.galleryModel.currentIndex);
                    controller.refreshGalleryView(lPrevious360FileIndex);
                    controller.modeApp.enableTransitions(268435455L);
                } else {
                    log("fail!!!!!!!", 3);
                    controller.dispatchCommand(9137, 0L);
                }
                break;
            }
            case 32768:
                log("MSG_KEY_BACK " + controller.galleryModel.inFileGroup, 4);
                // Back while a video plays (state 5) stops it through 9103 and stays in this view.
                // Inside a group, back leaves the group and restarts the player at state 1 on the
                // group's entry. Otherwise the display mode resets to 0 and playerState becomes 7,
                // and the player's status 1 in 9104 then completes the exit.
                if (controller.galleryModel.playerState == 5) {
                    controller.dispatchCommand(9103, 0L);
                } else {
                    if (controller.galleryModel.inFileGroup) {
                        controller.releaseGalleryView();
                        exitFileGroup();
                        controller.initGalleryView(controller.galleryModel.currentIndex);
                        controller.galleryModel.playerState = 1;
                        controller.destroyVideoPlayer();
                        controller.enableVideoPlayer();
                    } else {
                        controller.galleryModel.displayMode = 0;
                        controller.galleryModel.playerState = 7;
                        controller.galleryModel.playerSubState = 0;
                        controller.destroyVideoPlayer();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs in mode 1061 while a stitch is in progress. 9109 shows the percent, 9110 adds the
     * output file to the local media groups, 9111 commits and rebuilds the views so the new file
     * is shown, 9112 asks the editor to cancel, and 9113 closes the dialog.
     */
    public void handleProgressMessage(Message msg) {
        UiMessage m = new UiMessage(msg);
        switch (msg.what) {
            case 9109: {
                int ratio = m.getInt("progressPercent");
                controller.showStitchingProgress(ratio);
                break;
            }
            case 9110: {
                // The output path stored by 9108 is read and then cleared, so this case expects
                // one earlier 9108. A repeat, with the path already null, would fail at substring.
                String newPath = controller.galleryModel.stitchOutputPath;
                controller.galleryModel.stitchOutputPath = null;
                log("Add video:" + ExifUtils.getImageWidth(newPath) + "x" + ExifUtils.getImageLength(newPath), 3);
                // timeTaken is today's date at midnight in the formatter's default time zone,
                // because formatting the current time as yyyyMMdd and parsing it back drops the
                // hours. For example, a stitch finishing at 15:42 gives the millisecond value for
                // 00:00 of the same day. If parsing failed, timeTaken would stay 0.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String mDate = dateFormatter.format(new Date(System.currentTimeMillis()));
                long timeTaken = 0;
                try {
                    timeTaken = dateFormatter.parse(mDate).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                int groupID = controller.pageState.storeState.database.getLastGroupIndex();
                // The path is split at the last slash, which stays with the folder part. For
                // example, "/sdcard/DCIM/a_stitched.mp4" gives the folder "/sdcard/DCIM/" and the
                // name "a_stitched.mp4". A path with no slash gives an empty folder and uses the
                // whole string as the name.
                String path = newPath.substring(0, newPath.lastIndexOf("/") + 1);
                String name = newPath.substring(newPath.lastIndexOf("/") + 1, newPath.length());
                // The new file goes into a group numbered one past the database's last group
                // index; for example, a last group of 41 puts it in 42. The width and height are
                // read from the file's metadata a second time here, after the log line read them
                // once.
                controller.pageState.mediaGroups.insertLocalFile(name, path, -1L, 1, 1, ExifUtils.getImageWidth(newPath), ExifUtils.getImageLength(newPath), 0, timeTaken, timeTaken, groupID + 1, 0,
                        true, true, true, true, false, true, true);
                controller.showStitchingProgress(100);
                break;
            }
            case 9111: {
                String newPath = controller.galleryModel.stitchOutputPath;
                controller.pageState.mediaGroups.commitLocal();
                // The inserted file becomes visible only after commitLocal runs and a fresh view
                // is built and handed to the database. The last group, now the stitched file, is
                // then mapped to its index in the store view. The adapter is cleared before the
                // browser's view changes and refilled afterwards, and then the gallery view is
                // built at the new index.
                FileDatabaseView view = controller.pageState.mediaGroups.createView(1, controller.pageState.pageIndex, false);
                controller.pageState.storeState.database.setView(view);
                int groupId = controller.pageState.storeState.database.getLastGroupIndex();
                int newIndex = controller.pageState.storeState.database.getStoreGroupIndex(groupId);
                log("LeaveVideoMakingGroup " + groupId + " " + newIndex, 4);
                controller.galleryModel.currentIndex = newIndex;
                controller.releaseGalleryView();
                controller.galleryModel.gridAdapter.clearItems();
                controller.galleryModel.fileBrowser.setView(view);
                controller.galleryModel.gridAdapter.setItems(view.items);
                controller.galleryModel.gridAdapter.restoreItems();
                controller.initGalleryView(controller.galleryModel.currentIndex);
                int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                controller.modeApp.setMode(1056);
                break;
            }
            case 9112: {
                controller.galleryModel.stitchEditor.cancelEdit();
                break;
            }
            case 9113: {
                // Ended without output (cancelled or failed): the stitching dialog goes too.
                controller.showStitchingDialog(false);
                controller.modeApp.setMode(1056);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs in mode 1058 as a player-only version of the single-view state machine. Stopping leads
     * to playerState 6 instead of 1.
     */
    public void handlePlayerMessage(Message msg) {
        UiMessage m = new UiMessage(msg);
        switch (msg.what) {
            case 9102: {
                int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                // Starting playback resets the display mode, the sub-state and the retry count,
                // and hides the stitch button. If the controller's player already reports state 1,
                // the file is opened at once; otherwise the 9104 status 1 in state 4 opens it
                // later.
                controller.galleryModel.displayMode = 0;
                controller.galleryModel.playerState = 4;
                controller.galleryModel.playerSubState = 0;
                controller.galleryModel.playerRetry = 3;
                controller.updateSingleTopLayout(mediaTypeId, false, eventTime);
                controller.showInformation(false, false, false);
                if (controller.getVideoPlayerState() == 1) {
                    int currentIndex = controller.galleryModel.currentIndex;
                    String photoPath = controller.galleryModel.fileBrowser.getFilePath(currentIndex);
                    controller.playVideoFile(photoPath);
                }
                controller.enableVideoPlayer();
                break;
            }
            case 9103: {
                int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                // Stopping sets state 6 with the bar shown; a later 9104 with status 1 then
                // disables the player and returns to mode 1056.
                controller.galleryModel.playerState = 6;
                controller.destroyVideoPlayer();
                controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                controller.showInformation(true, true, false);
                controller.setPlayVideoVisible(false, false);
                break;
            }
            case 9104: {
                int status = m.getInt("360PlayerStatus");
                int playerState = controller.galleryModel.playerState;
                int currentFileIndex = controller.galleryModel.currentIndex;
                log("MSG_UI_GALLERY_SINGLE_360_PLAYER_STATUS_UPDATE " + status + " " + playerState + " " + controller.galleryModel.playerSubState, 4);
                // Statuses are matched as in handleSingleViewMessage's 9104, with two differences:
                // a status 3 in state 5 goes to state 6 rather than 1, and states 0 and 1 get no
                // handling.
                if (playerState == 4) {
                    if (status == 1) {
                        String newPath = controller.galleryModel.fileBrowser.getFilePath(currentFileIndex);
                        controller.playVideoFile(newPath);
                    } else if (status == 2) {
                        controller.galleryModel.playerState = 5;
                        controller.modeApp.enableTransitions(268435455L);
                    }
                } else if (playerState == 5) {
                    if (status == 3) {
                        int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                        long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                        controller.galleryModel.playerState = 6;
                        controller.destroyVideoPlayer();
                        controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                        controller.showInformation(true, true, false);
                    }
                } else if (playerState == 6 && status == 1) {
                    controller.disableVideoPlayer();
                    controller.modeApp.setMode(1056);
                    controller.modeApp.enableTransitions(268435455L);
                } else if (playerState == 7 && status == 1) {
                    controller.galleryModel.photoCache.index = -1;
                    controller.galleryModel.photoCache.bitmap = null;
                    controller.disableVideoPlayer();
                    controller.modeApp.setMode(1056);
                    controller.dispatchCommand(32768, 0L);
                }
                break;
            }
            case 32768: {
                log("MSG_KEY_BACK " + controller.galleryModel.inFileGroup, 4);
                // Back stops a playing video first through 9103. From any other state it sets 7
                // and destroys the player, and the 9104 status 1 in state 7 then reposts 32768
                // after switching to mode 1056.
                if (controller.galleryModel.playerState == 5) {
                    controller.dispatchCommand(9103, 0L);
                } else {
                    controller.galleryModel.playerState = 7;
                    controller.destroyVideoPlayer();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs in modes 336 and 1062 and drives a live broadcast of the current file: answers to the
     * sign-in prompts, stream creation, the start and progress of the upload, and the end of the
     * broadcast. Several of the cancel and failure numbers return the mode to 1056. streamStopped
     * marks a stop requested with 9118, so the final 10841 or 10844 report can tell that stop
     * apart.
     */
    public void handleStreamMessage(Message msg) {
        UiMessage m = new UiMessage(msg);
        switch (msg.what) {
            case 9118: {
                log("MSG_UI_GALLERY_SINGLE_STOP_YOUTUBE_STREAMING", 0);
                // The flag is set before the end command goes out, so the matching finish report
                // takes the reset branch of 10841/10844. A broadcastTarget that is neither service
                // sends no end command, but the flag is still set.
                controller.galleryModel.streamStopped = true;
                if (controller.broadcastTarget == UI_PhoneGalleryController.BroadcastTarget.Youtube) {
                    controller.dispatchCommand(10761);
                } else if (controller.broadcastTarget == UI_PhoneGalleryController.BroadcastTarget.Facebook) {
                    controller.dispatchCommand(10765);
                }
                break;
            }
            case 9120:
            case 9123: {
                controller.modeApp.setMode(1056);
                break;
            }
            case 9121: {
                // This is the Continue button of the Facebook prompt in promptLiveSignIn.
                controller.setSigningInBusy(true);
                controller.dispatchCommand(10754, 0L);
                break;
            }
            case 9122: {
                controller.dispatchCommand(10765);
                break;
            }
            case 9124: {
                // This is the Continue button of the Google prompt in promptLiveReconnect; 10835
                // also reposts it. The current item is disabled, 10763 is sent, and then a
                // create-stream request with id 10759 is queued.
                controller.setSigningInBusy(true);
                int currentIndex = controller.galleryModel.currentIndex;
                controller.setItemState(currentIndex, false);
                UiMessage message = new UiMessage(10763);
                controller.dispatchAction(message);
                sendCreateStreamRequest(10759);
                break;
            }
            case 10776: {
                controller.modeApp.setMode(1056);
                break;
            }
            case 10832: {
                controller.dispatchCommand(10754, 0L);
                break;
            }
            case 10833: {
                controller.modeApp.setMode(1056);
                break;
            }
            case 10834: {
                controller.setSigningInBusy(false);
                controller.setUploadState(true, false);
                controller.hideFileTypeButton();
                int currentIndex = controller.galleryModel.currentIndex;
                String filePath = controller.galleryModel.fileBrowser.getFilePath(currentIndex);
                String rtmpUrl = m.getString("rtmpURL");
                // The RTMP address comes from the message. The streamer is configured before 10764
                // is sent, because that message carries only the streaming type 2 and the file
                // path. The fixed argument 3 * 1024 * 1024 works out to 3145728.
                FfmpegStreamer.getInstance().configure(1440, 720, 48000, CodecConfig.spsPps, 27, 30, 3 * 1024 * 1024, 15, rtmpUrl);
                UiMessage message = new UiMessage(10764);
                message.put("StreamingType", 2);
                message.put("FilePath", filePath);
                controller.dispatchAction(message);
                break;
            }
            case 10835: {
                controller.setSigningInBusy(false);
                controller.dispatchCommand(9124, 0L);
                break;
            }
            case 10836: {
                controller.modeApp.setMode(1056);
                break;
            }
            case 10839: {
                controller.setSigningInBusy(false);
                controller.setUploadState(true, false);
                int currentIndex = controller.galleryModel.currentIndex;
                String filePath = controller.galleryModel.fileBrowser.getFilePath(currentIndex);
                UiMessage message = new UiMessage(10760);
                message.put("StreamingType", 2);
                message.put("FilePath", filePath);
                controller.dispatchAction(message);
                break;
            }
            case 10841:
            case 10844: {
                // A finish report that follows a 9118 clears the upload state and the flag,
                // returns to mode 1056 and re-enables the item. A finish report without a stop
                // request instead sets the upload state's second flag and marks streamPending.
                if (controller.galleryModel.streamStopped) {
                    controller.setUploadState(false, false);
                    controller.galleryModel.streamStopped = false;
                    controller.modeApp.setMode(1056);

                    int currentIndex2 = controller.galleryModel.currentIndex;
                    controller.setItemState(currentIndex2, true);
                } else {
                    controller.setUploadState(true, true);
                    controller.galleryModel.streamPending = true;
                }
                break;
            }
            case 10912: {
                controller.setSigningInBusy(false);
                // On a sign-in failure, the busy state ends, the failure is shown and 9120 is
                // posted. Because 9120 is handled in this same method, it returns the mode to 1056
                // if a stream mode is still active when it arrives.
                controller.setSignInFailed(true);
                controller.dispatchCommand(9120, 0L);
                break;
            }
            case 10913: {
                controller.dispatchCommand(9123, 0L);
                break;
            }
            case 10914:
            case 10917: {
                controller.setSigningInBusy(false);
                controller.setSignInFailed(true);
                break;
            }
            case 10919: {
                log("MSG_UI_LIVE_STREAMING_YOUTUBE_END_EVENT_FAIL", 0);
                break;
            }
            case 10921: {
                controller.setUploadState(false, false);
                controller.setSigningInBusy(false);
                // On a network failure, the upload and busy state are reset and an error dialog is
                // shown; its OK button posts 10776, which returns to mode 1056.
                DialogHelper.showAlertWithButton(controller, true, false, controller.getResources().getString(R.string.internet_error), controller.getResources().getString(R.string.internet_error_description),
                        controller.getResources().getString(R.string.ok), 10776);
                break;
            }
            case 10928: {
                int currentindex = controller.galleryModel.currentIndex;
                // Progress compares the "uploaded" string from the message with getFileSize for
                // the current file, and both values go unchanged to updateUploadProgress.
                long total = controller.galleryModel.fileBrowser.getFileSize(currentindex);
                String uploaded = m.getString("uploaded");
                log("Upload Percentage:" + uploaded + "/" + total, 3);
                controller.updateUploadProgress(uploaded, total);
                break;
            }
            case 32768: {
                controller.cancelUpload();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Runs in modes 1057 and 1060, the modes set by the grid and single-view delete presses. 9095
     * deletes, 9096 cancels, 12323 rebuilds the views and 12324 settles the shown index and the
     * mode.
     */
    public void handleDeleteMessage(Message msg) {
        UiMessage m = new UiMessage(msg);
        switch (msg.what) {
            case 9095: {
                // The cached photo is dropped before the delete runs, so 9105 finds a null bitmap
                // rather than an image of a removed file.
                controller.galleryModel.photoCache.bitmap = null;
                controller.galleryModel.photoCache.index = -1;
                deleteCurrentFiles();
                break;
            }
            case 9096: {
                // Cancel returns to the view the delete started from: mode 1060 came from the
                // single view and goes back to 1059, and any other mode goes back to 1056.
                if (controller.modeApp.getMode() == 1060) {
                    controller.modeApp.setMode(1059);
                } else {
                    controller.modeApp.setMode(1056);
                }
                controller.modeApp.enableTransitions(268435455L);
                break;
            }
            case 12323: {
                log("MSG_FILE_PHONE_DELETE_A_FILE_DONE", 4);
                // The database is refreshed and its view is handed to the adapter and the browser.
                // Inside a group, the browser gets a view of that group only, rebuilt from the new
                // items, or an empty view when the message's "delete group" flag reports that the
                // group is gone. The adapter is refreshed both before and after.
                controller.galleryModel.gridAdapter.refresh();
                controller.pageState.storeState.database.refresh();
                FileDatabaseView view = controller.pageState.storeState.database.getView();
                controller.galleryModel.gridAdapter.setItems(view.items);
                if (controller.galleryModel.inFileGroup) {
                    int groupIndex = controller.galleryModel.groupIndex;
                    boolean groupEmpty = m.getBoolean("delete group");
                    FileDatabaseView subview;
                    if (groupEmpty) {
                        subview = new FileDatabaseView();
                    } else {
                        subview = MediaGroupUtil.buildView(view.items, groupIndex);
                    }
                    controller.galleryModel.fileBrowser.setView(subview);
                } else {
                    controller.galleryModel.fileBrowser.setView(view);
                }
                log("New GridView List", 4);
                controller.galleryModel.gridAdapter.refresh();
                break;
            }
            case 12324: {
                // Back in the single view, the player restarts at state 1 if currentIndex is still
                // within the group count, and is parked at state 0 if it is not.
                if (controller.modeApp.getMode() == 1060) {
                    controller.modeApp.setMode(1059);
                    int currentIndex = controller.galleryModel.currentIndex;
                    if (currentIndex >= controller.galleryModel.fileBrowser.getGroupCount() || currentIndex < 0) {
                        log("360 Delete: No File To Update", 4);
                        controller.galleryModel.playerState = 0;
                        controller.destroyVideoPlayer();
                    } else {
                        controller.galleryModel.playerState = 1;
                        controller.destroyVideoPlayer();
                    }
                } else {
                    controller.modeApp.setMode(1056);
                }
                DialogHelper.dismissDialogs(controller);
                log("MSG_FILE_PHONE_DELETE_ALL_COMPLETE 0 ulBrowseIndex:" + controller.galleryModel.currentIndex + " LinkTable_GetSize " + controller.galleryModel.fileBrowser.getGroupCount(), 4);
                // The index moves back by one when it now falls past the end. For example, with
                // three entries left, currentIndex 3 becomes 2. With no entries left, 0 becomes
                // -1, which the next branch handles.
                if (controller.galleryModel.currentIndex >= controller.galleryModel.fileBrowser.getGroupCount()) {
                    controller.galleryModel.currentIndex--;
                }
                log("MSG_FILE_PHONE_DELETE_ALL_COMPLETE 1 ulBrowseIndex:" + controller.galleryModel.currentIndex + " objActivity.sLocalGallery.ulBrowseSingleIndex " + controller.galleryModel.groupIndex, 4);
                // Outside a group, a negative index resets to 0 and posts 8966, and the break
                // skips the top-bar update. Inside a group, the view returns to the full list and
                // exitFileGroup picks the group's entry or the one before it; a result of -1 is
                // then handled the same way as outside a group.
                if (controller.galleryModel.currentIndex < 0) {
                    if (!controller.galleryModel.inFileGroup) {
                        controller.galleryModel.currentIndex = 0;
                        controller.dispatchCommand(8966, 0L);
                        break;
                    }
                    controller.releaseGalleryView();
                    exitFileGroup();
                    if (controller.galleryModel.currentIndex == -1) {
                        controller.galleryModel.currentIndex = 0;
                        controller.dispatchCommand(8966, 0L);
                        break;
                    }
                    controller.initGalleryView(controller.galleryModel.currentIndex);
                    controller.modeApp.enableTransitions(268435455L);
                } else {
                    // When a file remains, a file that is not both stitched and spherical forces
                    // display mode 0.
                    boolean has360supportTag = controller.galleryModel.fileBrowser.isStitched(controller.galleryModel.currentIndex);
                    boolean is360Photo = controller.galleryModel.fileBrowser.isSphericalFile(controller.galleryModel.currentIndex);
                    if (!has360supportTag || !is360Photo) {
                        controller.setDisplayMode(0);
                    }
                    controller.modeApp.enableTransitions(268435455L);
                }
                log("MSG_FILE_PHONE_DELETE_ALL_COMPLETE 2 ulBrowseIndex:" + controller.galleryModel.currentIndex + " objActivity.sLocalGallery.ulBrowseSingleIndex " + controller.galleryModel.groupIndex, 4);
                int mediaTypeId = controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex);
                long eventTime = controller.galleryModel.fileBrowser.getFileSize(controller.galleryModel.currentIndex);
                controller.updateSingleTopLayout(mediaTypeId, canPlayCurrentFile(), eventTime);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on the UI thread after a successful reachability check for a Facebook target. Mode 1062
     * is set first, so the dialog's answers reach handleStreamMessage. When AccountSession reports
     * a login, the Facebook account name is shown with Sign out (10753) and Continue (9121).
     * Otherwise 10752 is posted, the busy state is shown and the current item is disabled.
     */
    private void promptLiveSignIn() {
        controller.setSigningInBusy(false);
        controller.modeApp.getAccounts();
        controller.modeApp.setMode(1062);
        if (AccountSession.isLoggedIn()) {
            DialogHelper.showAlertWithButtons(controller, true, false, controller.getResources().getString(R.string.live),
                    controller.modeApp.getAccounts().getFacebookAccountName(),
                    new String[]{controller.getResources().getString(R.string.sign_out), controller.getResources().getString(R.string.word_continue)},
                    new int[]{10753, 9121});
        } else {
            controller.setSigningInBusy(true);
            controller.dispatchCommand(10752, 0L);
            int currentIndex = controller.galleryModel.currentIndex;
            controller.setItemState(currentIndex, false);
        }
    }

    /**
     * Follows the same pattern for a Google account: Sign out posts 10756 and Continue posts 9124.
     * Without a Google sign-in, 10755 is posted instead.
     */
    private void promptLiveReconnect() {
        controller.setSigningInBusy(false);
        controller.modeApp.setMode(1062);
        if (controller.modeApp.getAccounts().isGoogleSignedIn()) {
            DialogHelper.showAlertWithButtons(controller, true, false, controller.getResources().getString(R.string.live),
                    controller.modeApp.getAccounts().getGoogleAccountName(),
                    new String[]{controller.getResources().getString(R.string.sign_out), controller.getResources().getString(R.string.word_continue)},
                    new int[]{10756, 9124});
        } else {
            controller.dispatchCommand(10755, 0L);
            controller.setSigningInBusy(true);
            int currentIndex = controller.galleryModel.currentIndex;
            controller.setItemState(currentIndex, false);
        }
    }

    /**
     * Shown when 8794 finds network type 1. The mode returns to 1056 and any open dialogs are
     * closed before the warning appears; its OK button posts 12039.
     */
    private void showYoutubeWarning() {
        controller.setSigningInBusy(false);
        controller.modeApp.setMode(1056);
        DialogHelper.dismissDialogs(controller);
        DialogHelper.showAlertWithButton(controller, true, false, controller.getResources().getString(R.string.live), controller.getResources().getString(R.string.youtubelive_warning_description),
                controller.getResources().getString(R.string.ok), 12039);
    }

    /**
     * Runs in mode 1056, the gallery mode that many other paths return to. It handles taps and
     * zoom on the viewer, entering and leaving groups, deleting and sharing, starting a stitch,
     * the live-broadcast checks and the back key.
     */
    public void handleGalleryMessage(Message msg) {
        switch (msg.what) {
            case 8794: {
                log("gsUI:" + controller.modeApp.appState.hashCode(), 0);
                // 8794 follows a failed reachability check. Network type 1 shows the warning. Type
                // 0 registers this controller for mode 432 and sends 16897, which routes later
                // messages to handlePingMessage. Any other type does nothing.
                if (controller.modeApp.appState.networkType == 1) {
                    log("No Internet", 0);
                    showYoutubeWarning();
                } else if (controller.modeApp.appState.networkType == 0) {
                    log("Switch to WiFi Direct", 0);
                    controller.modeApp.registerActivity(432, controller);
                    controller.modeApp.sendUiMessage(new UiMessage(16897));
                }
                break;
            }
            case 8795: {
                // Performs the same check as 9501 in handlePingMessage, but the busy state is
                // shown first and a failure leaves the mode unchanged.
                controller.setSigningInBusy(true);
                Thread mWorkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkController.pingGoogleIp()) {
                            log("MSG_UI_VIEW_PING_GOOGLE_SUCCESS", 0);
                            if (controller.broadcastTarget == UI_PhoneGalleryController.BroadcastTarget.Youtube) {
                                controller.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        promptLiveReconnect();
                                    }
                                });
                            } else if (controller.broadcastTarget == UI_PhoneGalleryController.BroadcastTarget.Facebook) {
                                controller.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        promptLiveSignIn();
                                    }
                                });
                            }
                            controller.dispatchCommand(8793);
                        } else {
                            log("MSG_UI_VIEW_PING_GOOGLE_FAIL", 0);
                            controller.dispatchCommand(8794);
                        }
                    }
                });
                mWorkThread.start();
                break;
            }
            case 8961:
                log("MSG_UI_GALLERY_VIEW_TOUCH_ZOOM", 4);
                // Zoom, double tap and 61444 all hide the bar with its second flag set.
                controller.showInformation(false, true, true);
                break;
            case 8964:
                log("MSG_UI_GALLERY_VIEW_DOUBLE_CLICK", 4);
                controller.showInformation(false, true, true);
                break;
            case 61444: {
                log("MSG_UI_GALLERY_SINGLE_HIDE_INFO", 4);
                controller.showInformation(false, true, true);
                break;
            }
            case 8962: {
                log("MSG_UI_GALLERY_VIEW_CLICK", 4);
                if (controller.galleryModel.isInformationVisible) {
                    controller.showInformation(false, true, true);
                } else {
                    controller.showInformation(true, true, true);
                }
                break;
            }
            case 8963:
                // Unlike the single view, types 1 and 5 stop the video through stopVideoAndNotify,
                // and opening a group does not restart the player.
                switch (controller.galleryModel.fileBrowser.getFileType(controller.galleryModel.currentIndex)) {
                    case 1:
                    case 5:
                        controller.stopVideoAndNotify();
                        return;
                    case 2:
                    case 3:
                        if (!controller.galleryModel.inFileGroup) {
                            controller.releaseGalleryView();
                            enterFileGroup(controller.galleryModel.currentIndex);
                            controller.initGalleryView(controller.galleryModel.currentIndex);
                            controller.showInformation(false, true, false);
                        }
                        return;
                    default:
                        return;
                }
            case 8968:
                controller.modeApp.enableTransitions(268435455L);
                break;
            case 9088: {
                log("MSG_UI_GALLERY_SINGLE_DELETE_PRESS wFileCountInGroup" + controller.galleryModel.fileBrowser.getFileCount(controller.galleryModel.currentIndex), 4);
                controller.modeApp.disableTransitions(268435455L);
                // Shows the same confirm dialog as the single view, but under mode 1057, so a
                // cancel returns to 1056 rather than 1059.
                controller.modeApp.setMode(1057);
                if (controller.galleryModel.inFileGroup) {
                    DialogHelper.showAlertWithButtons(controller, true, false, null, controller.getResources().getString(R.string.delete_one_image_confirm),
                            new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                            new int[]{9096, 9095});
                } else {
                    int currentIndex = controller.galleryModel.currentIndex;
                    if (controller.galleryModel.fileBrowser.getFileCount(currentIndex) > 1) {
                        DialogHelper.showAlertWithButtons(controller, true, false, null, controller.getResources().getString(R.string.delete_more_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{9096, 9095});
                    } else {
                        DialogHelper.showAlertWithButtons(controller, true, false, null, controller.getResources().getString(R.string.delete_one_image_confirm),
                                new String[]{controller.getResources().getString(R.string.no), controller.getResources().getString(R.string.yes)},
                                new int[]{9096, 9095});
                    }
                }
                break;
            }
            case 9091: {
                ArrayList<String> shareFilePaths = new ArrayList<String>();
                SelectionState selectedItems = controller.galleryModel.fileBrowser.getSelection(controller.galleryModel.currentIndex);
                int groupIndex = selectedItems.secondIndex;
                for (int i = 0; i < selectedItems.selectedIndices.size(); i++) {
                    String selectedFilePath = controller.galleryModel.fileBrowser.getFullPath(groupIndex, selectedItems.selectedIndices.get(i));
                    shareFilePaths.add(selectedFilePath);
                }

                // Notify file to system while current API is at least 24.
                if (Build.VERSION.SDK_INT >= 24) {
                    for (int i = 0; i < shareFilePaths.size(); i++) {
                        controller.notifyFileToSystem(shareFilePaths.get(i));
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Intent shareIntent = controller.createShareIntent(shareFilePaths);
                controller.startActivityForResult(shareIntent, 1);
                break;
            }
            case 9099: {
                log("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH S", 4);
                int newPlayerType;
                switch (controller.galleryModel.displayMode) {
                    case 0: {
                        newPlayerType = 1;
                        break;
                    }
                    case 1: {
                        newPlayerType = 2;
                        break;
                    }
                    case 2: {
                        newPlayerType = 3;
                        break;
                    }
                    default: {
                        newPlayerType = 0;
                        break;
                    }
                }
                controller.setDisplayMode(newPlayerType);
                log("MSG_UI_GALLERY_SINGLE_360_PRESS_PLAYER_SWITCH E", 4);
                break;
            }
            case 9108: {
                // Mode 1061 is set before the editor starts, so the messages from its callbacks
                // reach handleProgressMessage. The output name drops the last four characters of
                // the input path and adds "_stitched.mp4"; for example, "clip.mp4" gives
                // "clip_stitched.mp4", which is then passed to makeUniqueName. An input path
                // shorter than four characters would throw.
                controller.modeApp.setMode(1061);
                int previewIndex = controller.galleryModel.currentIndex;
                String inputPath = controller.galleryModel.fileBrowser.getFilePath(previewIndex);
                String outPath = FileNameUtil.makeUniqueName(inputPath.substring(0, inputPath.length() - 4) + "_stitched.mp4");
                controller.galleryModel.stitchOutputPath = outPath;
                log("Stitch video:" + outPath, 3);

                // A new editor replaces any previous one in the model, and 9112 cancels through
                // this reference. The config copies the file's width and height; 2560 * 1024 is
                // 2621440 and 128 * 1024 is 131072. applyPreset runs before startEdit, and the
                // progress dialog opens last.
                controller.galleryModel.stitchEditor = new StitchVideoEditor(controller, null, encoderListener);
                StitchVideoEditor.EditConfig config = new StitchVideoEditor.EditConfig();
                config.width = controller.galleryModel.fileBrowser.getWidth(previewIndex);
                config.height = controller.galleryModel.fileBrowser.getHeight(previewIndex);
                config.bitrate = 2560 * 1024;
                config.frameRate = 30;
                config.iFrameInterval = 15;
                config.audioChannels = 6;
                config.audioBitrate = 128 * 1024;
                config.sampleRate = 48000;
                config.thumbnailEnabled = true;

                controller.galleryModel.stitchEditor.applyPreset(0);
                controller.galleryModel.stitchEditor.startEdit(config, inputPath, outPath);
                controller.showStitchingDialog(true);
                break;
            }
            case 9114: {
                int currentIndex = controller.galleryModel.currentIndex;
                // A broadcast needs at least one full minute of video. For example, a 59-second
                // file gives min 0 and shows the too-short dialog, while a 75-second file gives
                // min 1 and opens the chooser.
                int totalTime = controller.galleryModel.fileBrowser.getDurationSeconds(currentIndex);
                int min = totalTime / 60;
                int sec = totalTime % 60;
                if (min < 1) {
                    DialogHelper.showAlertWithButton(controller, true, false, controller.getResources().getString(R.string.live), controller.getResources().getString(R.string.too_short),
                            controller.getResources().getString(R.string.ok), 12039);
                } else {
                    controller.showBroadcastChooser();
                }
                break;
            }
            case 12039: {
                // 12039 is the OK answer from the warning dialogs, and it resets the app's status
                // code to 0.
                controller.modeApp.appState.statusInfo.statusCode = 0;
                break;
            }
            case 32768: {
                log("MSG_KEY_BACK " + controller.galleryModel.inFileGroup, 4);
                // Back in the gallery drops the cached photo. Inside a group it returns to the
                // full list at the group's entry; otherwise it posts 8966.
                controller.galleryModel.photoCache.index = -1;
                controller.galleryModel.photoCache.bitmap = null;
                if (controller.galleryModel.inFileGroup) {
                    controller.releaseGalleryView();
                    exitFileGroup();
                    controller.initGalleryView(controller.galleryModel.currentIndex);
                } else {
                    controller.dispatchCommand(8966, 0L);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only ids 10759 and 10758 receive a stream name and format, and the name is a fixed prefix
     * followed by the current Date.toString(). Any other id is sent with no fields. The 3L
     * argument is passed where most other calls pass 0L.
     */
    private void sendCreateStreamRequest(int messageId) {
        UiMessage m = new UiMessage(messageId);
        if (messageId == 10759) {
            m.put("liveStreamName", "360 Live Stream - " + new Date().toString());
            m.put("streamFormat", "1080p");
        } else if (messageId == 10758) {
            m.put("liveStreamName", "Live Stream - " + new Date().toString());
            m.put("streamFormat", "1080p");
        }
        controller.dispatchAction(m, 3L);
    }

    private void enterFileGroup(int groupIndex) {
        // inFileGroup and groupIndex are set before anything else, because exitFileGroup and the
        // 12323 rebuild read groupIndex to find their way back. At the end, currentIndex is reset
        // to 0, the first file in the group.
        controller.galleryModel.inFileGroup = true;
        controller.galleryModel.groupIndex = groupIndex;

        log("EnterFileGroup before", 4);
        // The browser is refreshed before its root entries are read to build the group view.
        controller.galleryModel.fileBrowser.refresh();

        // The group's view is built from the refreshed browser's selections at groupIndex and then
        // replaces the browser's view.
        FileDatabaseView view = MediaGroupUtil.buildView(controller.galleryModel.fileBrowser.getSelections(), controller.galleryModel.groupIndex);
        controller.galleryModel.fileBrowser.setView(view);
        log("EnterFileGroup after", 4);
        controller.galleryModel.currentIndex = 0;
    }

    /**
     * Restores the database's full view and points currentIndex at the group's entry. If that
     * entry is now past the end, the index moves back one; for example, with four entries left
     * after group 4 was removed, it becomes 3. groupIndex is then reset to 0.
     */
    private void exitFileGroup() {
        controller.galleryModel.inFileGroup = false;
        FileDatabaseView view = controller.pageState.storeState.database.getView();
        controller.galleryModel.fileBrowser.setView(view);
        if (controller.galleryModel.groupIndex >= controller.galleryModel.fileBrowser.getGroupCount()) {
            controller.galleryModel.currentIndex = controller.galleryModel.groupIndex - 1;
        } else {
            controller.galleryModel.currentIndex = controller.galleryModel.groupIndex;
        }
        controller.galleryModel.groupIndex = 0;
    }

    /**
     * Builds one delete action. Inside a group, it uses the current file's group id and child
     * index; outside a group, it uses every selected index of the current entry under its
     * secondIndex. The action goes to submitActions and the deleting dialog is shown; the views
     * are rebuilt later in the 12323 and 12324 cases.
     */
    private void deleteCurrentFiles() {
        ArrayList<ActionItem> deleteList = new ArrayList<ActionItem>();
        if (controller.galleryModel.inFileGroup) {
            int groupID = controller.galleryModel.fileBrowser.getGroupIndex(controller.galleryModel.currentIndex);
            int linkIndex = controller.galleryModel.fileBrowser.getChildIndex(controller.galleryModel.currentIndex);
            ArrayList<Integer> selections = new ArrayList<Integer>();
            selections.add(linkIndex);
            ActionItem deleteItem = new ActionItem(groupID, selections, 5, 1);
            deleteList.add(deleteItem);
        } else {
            SelectionState selectedItems = controller.galleryModel.fileBrowser.getSelection(controller.galleryModel.currentIndex);
            ArrayList<Integer> selections = new ArrayList<Integer>();
            for (int i = 0; i < selectedItems.selectedIndices.size(); i++) {
                selections.add(selectedItems.selectedIndices.get(i));
            }
            ActionItem deleteItem = new ActionItem(selectedItems.secondIndex, selections, 5, 1);
            deleteList.add(deleteItem);
        }
        controller.modeApp.submitActions(deleteList);
        controller.showDeletingDialog(controller.galleryModel.currentIndex);
    }

    /**
     * The stitch button (the top layout's multiPhotos) is offered only in display mode 0, for 360
     * files not yet stitched, as the controller's own calls pass it.
     */
    private boolean canPlayCurrentFile() {
        // The index is read at call time, so after a caller changes currentIndex the result
        // reflects the newly shown file.
        return canPlayFile(controller.galleryModel.currentIndex);
    }

    /**
     * Returns true only when displayMode is 0 and the file is spherical but not stitched; in any
     * other display mode the result is false. For example, an unstitched spherical file in mode 0
     * gives true, while the same file after stitching gives false.
     */
    private boolean canPlayFile(int index) {
        boolean play = false;
        if (controller.galleryModel.displayMode == 0) {
            boolean has360supportTag = controller.galleryModel.fileBrowser.isStitched(index);
            boolean is360Photo = controller.galleryModel.fileBrowser.isSphericalFile(index);
            if (is360Photo) {
                if (!has360supportTag) {
                    play = true;
                }
            }
        }
        return play;
    }
}
