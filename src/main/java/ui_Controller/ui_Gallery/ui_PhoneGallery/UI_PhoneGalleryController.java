/*
 * Drives the phone-gallery screen: a five-column grid of media with normal, delete-select and
 * share-select modes, plus a single-item viewer with a spherical video player, upload and sign-in
 * panels. Taps, touches and player events become numeric UiMessage commands sent to the
 * UI_ModeMain application. Messages coming back arrive in onMessage and are passed whole to
 * PhoneGalleryPresenter, which was built with this activity. Adapters, modes, indices and player
 * state live in the GalleryState and CameraState objects taken from the application, not in this
 * activity. A 28-bit transition mask in the application decides which button may react, and the
 * touch and click listeners clear and restore it.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.AnimationUtil;
import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DialogHelper;
import GeneralFunction.DisplayUtil;
import GeneralFunction.Logger;
import GeneralFunction.Player.player.SphericalVideoPlayer;
import GeneralFunction.file.FileNameUtil;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;
import GeneralFunction.state.MediaGroupUtil;
import GeneralFunction.state.SelectionState;
import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryHeaderAdapter;
import ui_Controller.state.CameraState;
import ui_Controller.state.GalleryState;
import ui_Controller.state.ActionItem;
import ui_Controller.paths.RunTimePath;
import ui_Controller.ui_Gallery.GalleryNavigator;
import ui_Controller.ui_Gallery.SingleViewController;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.mode.UiMessage;
import ui_Controller.CustomWidget.ListHorizontalScrollView.ListHorizontalScrollView;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Activity for the phone gallery. Each widget field stays null until its init method runs. The
 * widgets are bound by initAllUiWidgets and initHeaderGridView, not by onCreate, so no method that
 * touches a widget may run before them.
 */
public class UI_PhoneGalleryController extends BaseDialogActivity {
    /**
     * Kept so loadMediaRunnable, which runs on a plain thread, can hand this activity to
     * MediaGroupUtil as its Context.
     */
    private Context context = this;
    /**
     * Read once in onCreate from the display metrics. Every size in this class, including grid
     * cells, text sizes and button squares, is a fraction of these two values.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * -1 until onCreate sets it to 2. isRunning reports exactly that value. The init methods use
     * it to choose the smaller screenWidth/40 text size over screenWidth/25.
     */
    private int uiState=-1;

    /**
     * Receives every message that reaches onMessage. It is given this activity at construction.
     */
    protected PhoneGalleryPresenter presenter=null;

    /**
     * The Application object cast to UI_ModeMain in onCreate. The three dispatch methods check it
     * for null, but the listeners, onKeyDown and the click handlers call it directly, so none of
     * them may fire before onCreate.
     */
    protected UI_ModeMain modeApp=null;
    protected CameraState pageState = null;
    /**
     * Shared view state taken from appState.cameraState.viewState. Grid and menu adapters,
     * selectMode, displayMode, playerState, currentIndex and the file database are read and
     * written through it rather than through fields of this class.
     */
    protected GalleryState galleryModel=null;

    protected ImageButton deleteTabButton=null;
    protected ImageButton shareTabButton=null;
    protected ImageButton selectMoreButton=null;
    protected ImageButton switchGalleryArrow=null;

    protected TextView selectModeTitle=null;

    protected Button switchGalleryButton=null;
    protected Button shareButton = null;
    protected Button cancelButton1 = null;
    protected Button deleteButton=null;
    protected Button cancelButton2 = null;

    protected LinearLayout selectModeTopLayout=null;
    protected LinearLayout normalTopLayout=null;
    protected LinearLayout shareCancelLayout=null;
    protected LinearLayout deleteCancelLayout=null;

    protected LinearLayout menuLayout=null;
    protected LinearLayout menuBackgroundLayout=null;
    protected LinearLayout switchMenuBackground=null;
    protected LinearLayout sortMenuBackground=null;
    protected LinearLayout selectAllMenuBackground=null;
    private LinearLayout chooseBroadcastLayout = null;
    private ImageButton broadcastReturnButton = null;
    private TextView broadcastTitleText = null;
    private ImageButton broadcastFacebookButton = null;
    private ImageButton broadcastGoogleButton = null;
    protected ListView switchMenuList=null;
    protected ListView sortMenuList=null;
    protected ListView selectAllMenuList=null;

    protected LinearLayout noFileLayout=null;

    private LinearLayout navigationBar=null;
    private StickyGridHeadersGridView headerGridView=null;
    private LinearLayout busyLayout=null;
    private ImageView busyIcon=null;
    private TextView deletingText=null;
    private Button deleteCancelButton=null;

    /**
     * Set by the broadcast chooser just before it dispatches 8795, so whatever handles that
     * command can read the chosen service. It stays None until a choice is made.
     */
    BroadcastTarget broadcastTarget = BroadcastTarget.None;

    private LinearLayout blackScreenLayout=null;


    private FrameLayout singleLayout=null;
    private LinearLayout singleNormalTopLayout=null;
    private ImageButton returnButton=null;
    private ImageButton singleShareButton=null;
    private ImageButton singleDeleteButton=null;
    private ImageButton createMovieButton=null;
    private ImageButton createStitchButton=null;
    private ImageButton displayModeButton=null;
    private ImageButton streamingButton=null;
    private TextView titleText=null;
    private LinearLayout singleNavigationBar=null;
    /**
     * Written by both initNavigationBar and initSingleNavigationBar. initAllUiWidgets calls the
     * multiview init first, so after it finishes this field holds the single-view bar's widget.
     * The grid bar keeps working only through its own listener.
     */
    private NavigationBarWidget navigationBarController=null;

    /**
     * Built in initGalleryView. Until then setItemState, refreshGalleryView and
     * refreshGalleryViewItem have nothing to delegate to, and updateSingleTopLayout treats the
     * null as "file not shareable".
     */
    private SingleViewController galleryView= null;
    private LinearLayout listViewLayout=null;
    private ListHorizontalScrollView thumbnailList=null;
    private SingleHorizontalScrollView imageScroller=null;

    private LinearLayout videoPlayerLayout=null;
    private SphericalVideoPlayer videoPlayer=null;

    private ImageButton previousButton=null;
    private ImageButton nextButton=null;
    private ImageButton fileTypeButton=null;

    private LinearLayout singleBusyLayout=null;
    private ImageView singleBusyIcon=null;
    private TextView singleBusyText=null;
    private Button loginFailButton=null;

    private LinearLayout progressBusyLayout=null;
    private ImageView progressBusyIcon=null;
    private TextView uploadingText=null;
    private Button uploadCancelButton=null;
    private TextView uploadProgressText = null;

    private LinearLayout playVideoTopLayout = null;
    private ImageButton stopPlayVideoButton = null;
    private TextView playVideoTitle = null;

    private boolean isPending = false;

    /**
     * Tags every line with this class's name. The int is the level handed to Logger.log; this
     * class uses 0, 2, 3 and 4.
     */
    private void logMessage(String msg,int log) {
        Logger.log("UI_PhoneGalleryController",msg,log);
    }


    /**
     * Posts a bare command code to the application after delayTimeMs. If onCreate has not yet set
     * modeApp, the command is only logged and is lost.
     */
    @Override
    public void dispatchCommand(int command,long delayTimeMs) {
        if(modeApp!=null)
            modeApp.sendUiMessage(new UiMessage(command), delayTimeMs);
        else
            logMessage("SendUiMsg error!! Msg="+command,0);

    }
    /**
     * Same as dispatchCommand, but for a message that carries extra keyed values, such as
     * "SelectIndex" or "update index". On a null modeApp the code is read from
     * uiMsg.getMessage().what just for the log line.
     */
    @Override
    public void dispatchAction(UiMessage uiMsg,long delayTimeMs){
        if(modeApp!=null)
            modeApp.sendUiMessage(uiMsg,delayTimeMs);
        else
            logMessage("SendUiMsg error!! MsgEx="+uiMsg.getMessage().what,0);
    }
    /**
     * Sends through the application's separate aid channel (sendAidMessage) instead of the UI
     * channel. On a null modeApp only a log line is written.
     */
    @Override
    public void dispatchDelayedCommand(int command,long delayTimeMS){
        if(modeApp!=null)
            modeApp.sendAidMessage(command, delayTimeMS);
        else
            logMessage("UI_SendAidMsg error!!",0);
    }

    /**
     * True once onCreate has set uiState to 2. Nothing in this class moves it back.
     */
    @Override
    public boolean isRunning() {
        return (uiState==2);
    }
    /**
     * BACK is always consumed, even when the transition mask forbids it. This way the platform
     * never finishes the activity on its own, and leaving goes through command 32768. Other keys
     * go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (modeApp.isTransitionAllowed(1L)) {
                dispatchCommand(32768, 0);
            }
        } else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * Only logs the code in hex; for example, 9102 prints as 0x238e.
     */
    @Override
    public void onDelayedMessage(Message message) {
        logMessage("AidServer_Handler:0x" + Integer.toHexString(message.what), 3);
        int what = message.what;
    }


    /**
     * Bottom bar of the grid view. Mode 2 sends 8448 and mode 3 sends 8460; any other mode,
     * including the current one, is ignored.
     */
    private NavigationBarWidget.NavigationListener navigationListener = new NavigationBarWidget.NavigationListener() {
        @Override
        public void onModeSelected(int mode) {
            switch (mode) {
                case 2:
                    dispatchCommand(8448, 0);
                    break;


                case 3:
                    dispatchCommand(8460, 0);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Section headers only react in a select mode (selectMode 1 or 2) and while transition bit
     * 1024 is allowed. The header id is narrowed from long to int for command 9020.
     */
    private StickyGridHeadersGridView.OnHeaderClickListener headerClickListener = new StickyGridHeadersGridView.OnHeaderClickListener() {
        @Override
        public void onHeaderClick(AdapterView<?> parent, View view, long header) {
            logMessage("click header " + header,4);
            if (modeApp.isTransitionAllowed(1024L) && galleryModel.selectMode != 0) {
                UiMessage uiMsg = new UiMessage(9020);
                uiMsg.put("header id", (int) header);
                dispatchAction(uiMsg, 0);
            }
        }
    };

    /**
     * A grid tap either toggles selection or opens the item, depending on selectMode.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, final long id) {
            logMessage("click item " + position, 4);
            // Bit 1024 gates both grid taps and header taps, so clearing it blocks the whole grid
            // at once.
            if (modeApp.isTransitionAllowed(1024L)) {
                // selectMode 0 is normal browsing, 1 is delete selection and 2 is share selection.
                if (galleryModel.selectMode > 0) {
                    // in share mode, items that cannot be shared stay unselected
                    if (!(galleryModel.selectMode == 2)
                            || !(galleryModel.gridAdapter.isFileError(position))) {
                        // Flips the item, redraws the grid, then rewrites the count on the Share
                        // or Delete button. Example: three selected items plus one more tap shows
                        // "Delete (4)".
                        galleryModel.gridAdapter.setSelected(position, !(galleryModel.gridAdapter.isSelected(position)));
                        galleryModel.gridAdapter.refresh();
                        updateShareDeleteCount();
                    }
                } else {
                    // In normal mode the tapped position is sent as "SelectIndex" with 8965, and
                    // the presenter side opens it.
                    UiMessage uiMsg = new UiMessage(8965);
                    uiMsg.put("SelectIndex", position);
                    dispatchAction(uiMsg, 0);
                }
            }
        }
    };

    /**
     * Gives press feedback for the grid's top buttons and locks out all others while one is held.
     * It returns true only when the button's bit is blocked, which consumes the touch so no click
     * follows. Otherwise it returns false, so the click listener still runs.
     */
    private OnTouchListener multiviewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            boolean processed = false;

            int imageId = -1;
            int imageId2 = -1;
            // Maps the view to one bit of the 28-bit mask; see getTopButtonFlag.
            long buttonFlag = getTopButtonFlag(v);

            if (!modeApp.isTransitionAllowed(buttonFlag)) {
                processed = true;
            } else {

                // Chooses the pressed and normal images. The text buttons (Share, Delete, Cancel)
                // keep -1, but only the image buttons and the switch-gallery pair are given this
                // listener in the init methods.
                switch (v.getId()) {
                    case R.id.B_ui_multiview_Cancel1:
                    case R.id.B_ui_multiview_Delete:
                    default:
                        imageId = -1;
                        imageId2 = -1;
                        break;

                    case R.id.B_ui_multiview_Cancel2:
                    case R.id.B_ui_multiview_Share:
                        imageId = -1;
                        imageId2 = -1;
                        break;

                    case R.id.IB_ui_multiview_btnSelectMoreTab:
                        imageId = R.drawable.gallery_button_more_press;
                        imageId2 = R.drawable.gallery_button_more_normal;
                        break;

                    case R.id.IB_ui_multiview_btnDeleteTab:
                        imageId = R.drawable.gallery_button_delete_press;
                        imageId2 = R.drawable.gallery_button_delete_normal;
                        break;

                    case R.id.IB_ui_multiview_btnShareTab:
                        imageId = R.drawable.gallery_button_share_press;
                        imageId2 = R.drawable.gallery_button_share_normal;
                        break;

                    case R.id.IB_ui_multiview_SwitchGalleryArrow:
                    case R.id.B_ui_multiview_SwitchGallery:
                        imageId = R.drawable.gallery_button_arrowdown_press;
                        imageId2 = R.drawable.gallery_button_arrowdown_normal;
                        break;
                }

                // On press, XOR with 0xfffffff (268435455, all 28 bits) leaves only this button's
                // bit set. Example: the delete tab (32768) disables every bit except bit 15.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // block every other button while this one is pressed
                    modeApp.disableTransitions(0xfffffffL ^ buttonFlag);
                    // The switch-gallery text and its arrow share bit 134217728, so a press on
                    // either highlights both: the arrow image and the dark-yellow text.
                    if (buttonFlag == 134217728L) {
                        switchGalleryArrow.setImageResource(imageId);
                        switchGalleryButton.setTextColor(getResources().getColor(R.color.darkyellow));
                    } else ((ImageButton)v).setImageResource(imageId);
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // A finger sliding off the view cancels the press. All 28 bits are re-enabled
                    // and the normal image is restored, so the lock does not stick when the user
                    // drags away.
                    if (e.getX() < 0 || e.getX() > v.getWidth()
                            || e.getY() < 0 || e.getY() > v.getHeight()) {
                        modeApp.enableTransitions(268435455L);
                        if (buttonFlag == 134217728L) {
                            switchGalleryArrow.setImageResource(imageId2);
                            switchGalleryButton.setTextColor(getResources().getColor(R.color.white));
                        } else ((ImageButton)v).setImageResource(imageId2);
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A release or cancel also restores all bits. The click that follows a release
                    // is then free to lock the page again itself.
                    modeApp.enableTransitions(268435455L);
                    if (buttonFlag == 134217728L) {
                        switchGalleryArrow.setImageResource(imageId2);
                        switchGalleryButton.setTextColor(getResources().getColor(R.color.white));
                    } else ((ImageButton)v).setImageResource(imageId2);
                }
            }
            // false lets the view go on to deliver its click; true (blocked) swallows the gesture.
            return processed;
        }
    };

    /**
     * Turns grid-page button clicks into commands: 9014 select-more, 9000 delete tab, 9006 share
     * tab, 9008 share, 9001 delete, 9009 and 9002 the two cancels, 9010 the gallery switch.
     */
    private OnClickListener multiviewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (modeApp.isTransitionAllowed(getTopButtonFlag(v))) {
                // Runs after the touch listener's release has re-enabled every bit, so this
                // disable is what keeps every button dead while the command is handled. The mask
                // stays cleared until something calls enableTransitions again.
                modeApp.disableTransitions(268435455L);

                switch (v.getId()) {
                    default:
                        logMessage("Error Button", 3);
                        break;
                    case R.id.IB_ui_multiview_btnSelectMoreTab:
                        modeApp.sendUiMessage(new UiMessage(9014));
                        break;
                    case R.id.IB_ui_multiview_btnDeleteTab:
                        modeApp.sendUiMessage(new UiMessage(9000));
                        break;
                    case R.id.IB_ui_multiview_btnShareTab:
                        modeApp.sendUiMessage(new UiMessage(9006));
                        break;

                    case R.id.B_ui_multiview_Share:
                        modeApp.sendUiMessage(new UiMessage(9008));
                        break;

                    case R.id.B_ui_multiview_Delete:
                        modeApp.sendUiMessage(new UiMessage(9001));
                        break;

                    case R.id.B_ui_multiview_Cancel1:
                        modeApp.sendUiMessage(new UiMessage(9009));
                        break;

                    case R.id.B_ui_multiview_Cancel2:
                        modeApp.sendUiMessage(new UiMessage(9002));
                        break;

                    case R.id.B_ui_multiview_SwitchGallery:
                    case R.id.IB_ui_multiview_SwitchGalleryArrow:
                        modeApp.sendUiMessage(new UiMessage(9010));
                        break;

                }
            }
        }
    };

    /**
     * The player's extra button 0 sends 32768, the same command as BACK; other ids do nothing.
     */
    private SphericalVideoPlayer.ButtonCallback additionalButtonListener = new SphericalVideoPlayer.ButtonCallback() {
        @Override
        public void onAdditionalButton(int buttonId) {
            switch (buttonId) {
                case 0:
                    dispatchCommand(32768);
                    break;
                default:
            }
        }
    };
    /**
     * Forwards every player status change as 9104 with the status under "360PlayerStatus". No
     * state is changed here.
     */
    private SphericalVideoPlayer.StatusListener playerStatusListener = new SphericalVideoPlayer.StatusListener() {
        @Override
        public void onStatusChanged(final int e) {
            logMessage("ReturnVideoStatus "+e,4);
            UiMessage uiMsg=new UiMessage(9104);
            uiMsg.put("360PlayerStatus",e);
            dispatchAction(uiMsg,0);

        }
    };

    /**
     * Press feedback for the single-view buttons. It follows the same lock-and-restore pattern as
     * multiviewTouchListener, but uses getSingleButtonFlag's bit table.
     */
    private OnTouchListener singleTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            boolean processed = false;
            int imageId = -1;
            int imageId2 = -1;
            long buttonFlag = 0;
            // Streaming and display-mode buttons map to 131072, and views not in that table map to
            // 0.
            buttonFlag = getSingleButtonFlag(v);

            if (!modeApp.isTransitionAllowed(buttonFlag)) {
                processed = true;
            } else {

                switch (v.getId()) {
                    default:
                        break;
                    case R.id.IB_ui_singleview_btnReturn:
                        imageId = R.drawable.gallery_button_arrowback_press;
                        imageId2 = R.drawable.gallery_button_arrowback_normal;
                        break;

                    case R.id.IB_ui_singleview_btnCreateMovieTab:
                        imageId = R.drawable.gallery_button_createvideo_press;
                        imageId2 = R.drawable.gallery_button_createvideo_normal;
                        break;

                    case R.id.IB_ui_singleview_btnCreate360StitchMovieTab:
                        imageId = R.drawable.gallery_button_360_stitch_press;
                        imageId2 = R.drawable.gallery_button_360_stitch_normal;
                        break;

                    // The display-mode icon depends on the current mode: 0 panoramic, 2 touch, and
                    // any other value motion. This differs from initNormalTopButtons, which gives
                    // values other than 0, 1 and 2 the VR icon.
                    case R.id.IB_ui_singleview_btnDisplayModeTab:
                        if (galleryModel.displayMode == 0) {
                            imageId = R.drawable.gallery_button_360_panoramic_press;
                            imageId2 = R.drawable.gallery_button_360_panoramic_normal;
                        } else {
                            if (galleryModel.displayMode == 2) {
                                imageId = R.drawable.gallery_button_360_touch_press;
                                imageId2 = R.drawable.gallery_button_360_touch_normal;
                            } else {
                                imageId = R.drawable.gallery_button_360_motion_press;
                                imageId2 = R.drawable.gallery_button_360_motion_normal;
                            }
                        }

                        break;

                    case R.id.IB_ui_singleview_btnStreamingVideoTab:
                        imageId = R.drawable.gallery_button_streaming_press;
                        imageId2 = R.drawable.gallery_button_streaming_normal;
                        break;

                    case R.id.IB_ui_singleview_btnDeleteTab:
                        imageId = R.drawable.gallery_button_delete_press;
                        imageId2 = R.drawable.gallery_button_delete_normal;
                        break;

                    case R.id.IB_ui_singleview_btnShareTab:
                        imageId = R.drawable.gallery_button_share_press;
                        imageId2 = R.drawable.gallery_button_share_normal;
                        break;

                    case R.id.IB_ui_singleview_Next:
                        imageId = R.drawable.gallery_singleview_arrow_right_press;
                        imageId2 = R.drawable.gallery_singleview_arrow_right_normal;
                        break;

                    case R.id.IB_ui_singleview_Previous:
                        imageId = R.drawable.gallery_singleview_arrow_left_press;
                        imageId2 = R.drawable.gallery_singleview_arrow_left_normal;
                        break;
                }
                // Same XOR lock as the grid page. Example: Next (2097152) leaves only bit 21
                // enabled while held.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    modeApp.disableTransitions(0xfffffffL ^ buttonFlag);

                    ((ImageButton)v).setImageResource(imageId);
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (e.getX() < 0 || e.getX() > v.getWidth()
                            || e.getY() < 0 || e.getY() > v.getHeight()) {
                        modeApp.enableTransitions(268435455L);


                        ((ImageButton)v).setImageResource(imageId2);
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    modeApp.enableTransitions(268435455L);


                    ((ImageButton)v).setImageResource(imageId2);

                }
            }
            return processed;
        }
    };
    /**
     * Maps single-view buttons to commands: 32768 return, 8456 create movie, 9108 stitch, 9088
     * delete, 9114 streaming, 9099 display mode, 9101 next, 9100 previous, 8963 file type, 9103
     * stop video, 9091 share.
     */
    private OnClickListener singleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only display mode, next, previous, file type, stop and share clear the whole mask
            // before dispatching. Return, create movie, stitch, delete and streaming leave it as
            // the touch listener restored it.
            if (modeApp.isTransitionAllowed(getSingleButtonFlag(v))) {
                switch (v.getId()) {
                    default:
                        logMessage("error press", 3);
                        break;
                    case R.id.IB_ui_singleview_btnReturn:
                        dispatchCommand(32768, 0);
                        break;

                    case R.id.IB_ui_singleview_btnCreateMovieTab:
                        dispatchCommand(8456, 0);
                        break;

                    case R.id.IB_ui_singleview_btnCreate360StitchMovieTab:
                        dispatchCommand(9108, 0);
                        break;

                    case R.id.IB_ui_singleview_btnDeleteTab:
                        dispatchCommand(9088, 0);
                        break;

                    case R.id.IB_ui_singleview_btnStreamingVideoTab:
                        dispatchCommand(9114, 0);
                        break;

                    // Clearing the mask before 9099 matters because setDisplayMode, in touch mode
                    // with the player in state 2, calls enableTransitions directly to give the
                    // buttons back.
                    case R.id.IB_ui_singleview_btnDisplayModeTab:
                        logMessage("IB_ui_singleview_btnDisplayModeTab", 4);
                        modeApp.disableTransitions(268435455L);
                        dispatchCommand(9099, 0);
                        break;
                    case R.id.IB_ui_singleview_Next:
                        modeApp.disableTransitions(268435455L);
                        dispatchCommand(9101, 0);
                        break;
                    case R.id.IB_ui_singleview_Previous:
                        modeApp.disableTransitions(268435455L);
                        dispatchCommand(9100, 0);
                        break;
                    case R.id.IB_ui_singleview_FileType:
                        modeApp.disableTransitions(268435455L);
                        dispatchCommand(8963, 0);
                        break;
                    case R.id.IB_ui_singleview_StopPlayVideo:
                        modeApp.disableTransitions(268435455L);
                        dispatchCommand(9103, 0);
                        break;
                    case R.id.IB_ui_singleview_btnShareTab:
                        modeApp.disableTransitions(268435455L);
                        dispatchCommand(9091, 0);
                        break;
                }
            }
        }
    };
    /**
     * Handles the two buttons on the single view's busy panels. Neither listener checks the
     * transition mask.
     */
    private OnClickListener busyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    break;
                // The OK button shown by setSignInFailed hides the failure panel and puts the
                // application back in mode 1056.
                case R.id.B_ui_singleview_LoginFailBusyButton:
                    setSignInFailed(false);
                    modeApp.setMode(1056);
                    break;
                // The same button serves as Cancel while uploading and as OK once
                // setUploadState(true, true) has relabelled it. isUploadDone, which this class
                // only clears, tells the two roles apart.
                case R.id.B_ui_singleview_Upload_Cancel:
                    if (!galleryModel.isUploadDone) {
                        logMessage("onClick cancel 1", 0);
                        cancelUpload();
                    } else {
                        logMessage("onClick cancel 2", 0);
                        // After a finished upload the flag is reset, the panel hidden, mode 1056
                        // restored, and the current item re-enabled in the viewer with
                        // setItemState(..., true).
                        galleryModel.isUploadDone = false;
                        setUploadState(false, false);
                        modeApp.setMode(1056);
                        int m = galleryModel.currentIndex;
                        setItemState(m, true);
                    }
                    break;
            }
        }
    };

    /**
     * Forwards the viewer's new current index as 9107 with "update index". The thumbnail bitmap is
     * only logged.
     */
    private SingleViewController.OnCurrentImageChangedListener currentImageListener = new SingleViewController.OnCurrentImageChangedListener() {

        @Override
        public void onCurrentImageChanged(int index, Bitmap icon) {
            logMessage("onCurrentImgChanged " + index + " " + icon, 4);
            UiMessage uiMsg = new UiMessage(9107);
            uiMsg.put("update index", index);
            dispatchAction(uiMsg, 0);

        }

    };

    /**
     * Forwards a loaded full image as 9106. The index and bitmap travel together, so the receiver
     * can tell whether the image still belongs to currentIndex.
     */
    private SingleViewController.OnMainImageLoadDoneListener mainImageLoadListener = new SingleViewController.OnMainImageLoadDoneListener() {

        @Override
        public void onMainImageLoadDone(int index, Bitmap main) {
            logMessage("onMainImageLoadDone " + index + " " + galleryModel.currentIndex, 4);
            UiMessage uiMsg = new UiMessage(9106);
            uiMsg.put("update index", index);
            // Wrapped in UiMessage.FrameHolder so the bitmap can ride in the message's keyed
            // values.
            uiMsg.put("update bitmap", new UiMessage.FrameHolder(main));
            dispatchAction(uiMsg, 0);
        }

    };
    /**
     * Single-view bottom bar. It uses the same codes as the grid bar: mode 2 sends 8448, mode 3
     * sends 8460, and others are ignored.
     */
    private NavigationBarWidget.NavigationListener singleNavigationListener = new NavigationBarWidget.NavigationListener() {

        @Override
        public void onModeSelected(int mode) {
            switch (mode)
            {
                case 2:
                    dispatchCommand(8448, 0);
                    break;


                case 3:
                    dispatchCommand(8460, 0);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Reads the screen size, sets the layout and wires the shared state, then registers with the
     * application under 1056 or 1040. Finally it asks for 12033 after 200 ms, carrying the launch
     * mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMessage("ACTIVITY_CREATE", 3);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Set before any init method runs, so isRunning is already true when they choose text
        // sizes.
        uiState = 2;

        setContentView(R.layout.ui_phonegallery_land);

        presenter = new PhoneGalleryPresenter(this);
        // Must be assigned before anything below dispatches. dispatchAction at the end of onCreate
        // depends on it.
        modeApp = (UI_ModeMain) this.getApplication();
        pageState = modeApp.appState.cameraState;
        // Resets pageState.mode to 0 each time the activity is created.
        pageState.mode = 0;
        galleryModel=modeApp.appState.cameraState.viewState;

        Intent intent = getIntent();
        // -1 when the launching intent carries no "mode" extra. Any value other than 1056,
        // including -1, takes the grid path.
        int mode = intent.getIntExtra("mode", -1);
        logMessage("mode 111 "+mode,2);

        blackScreenLayout = (LinearLayout) findViewById(R.id.LL_ui_multiview_BlackScrennLayout);
        // The black screen swallows every touch while it is shown, so nothing underneath reacts
        // during the opening of the single view.
        blackScreenLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });

        // Launched straight into the single viewer: the black cover is shown and the single layout
        // made visible at once. initSingleView, when it later runs, sets that layout back to
        // invisible.
        if (mode == 1056)
        {
            setBlackScreenVisible(true);
            modeApp.registerActivity(1056, this);
            singleLayout=(FrameLayout) findViewById(R.id.FL_ui_phonegallery_SingleLayout);
            singleLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // Launched as the grid: no cover, and the activity registers under 1040.
            setBlackScreenVisible(false);
            modeApp.registerActivity(1040, this);
        }

        // The 200 ms delay posts 12033 after onCreate returns. The receiver gets the same mode
        // value this method branched on.
        UiMessage uiMsg=new UiMessage(12033);
        uiMsg.put("mode",mode);
        dispatchAction(uiMsg,200);
    }

    /**
     * onResume, onPause, onStop and onDestroy each forward their stage as 12034, 12035, 12036 and
     * 12037, all with mode 1024, and do nothing else.
     */
    @Override
    protected void onResume() {
        super.onResume();

        UiMessage uiMsg=new UiMessage(12034);
        uiMsg.put("mode",1024);
        dispatchAction(uiMsg,0);

    }

    @Override
    public void onPause() {
        super.onPause();

        UiMessage uiMsg=new UiMessage(12035);
        uiMsg.put("mode",1024);
        dispatchAction(uiMsg,0);
    }

    @Override
    public void onStop() {
        super.onStop();

        UiMessage uiMsg=new UiMessage(12036);
        uiMsg.put("mode",1024);
        dispatchAction(uiMsg,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UiMessage uiMsg=new UiMessage(12037);
        uiMsg.put("mode",1024);
        dispatchAction(uiMsg,0);

    }

    /**
     * Request 1 becomes command 8968 and request 2 is dropped. Every other code goes to the
     * application's shared result handler. The superclass is called last in all cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logMessage("onActivityResult requestCode:" + requestCode, 3);
        switch (requestCode) {
            case 1:
                dispatchCommand(8968, 0);
                break;
            case 2: {
                break;
            }
            default:
                modeApp.getActivityResultHandler().onActivityResult(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Every incoming message goes to the presenter unchanged; this class does no dispatch of its
     * own.
     */
    @Override
    public void onMessage(Message message){
        presenter.handleMessage(message);
    }


    /*******************************Multiview******************************/

    protected void initAllUiWidgets(){
        // Binds the grid widgets first and the single-view widgets second, so
        // navigationBarController ends up holding the single-view bar. The header grid is not
        // built here; it comes from initHeaderGridView.
        logMessage("InitAllUiWidget",4);
        initMultiviewWidgets();
        initSingleView();
        initChooseBroadcastLayout();
    }

    /**
     * Wires the live-broadcast chooser. Return only hides it. The service buttons store the
     * target, send 8795 and hide it.
     */
    private void initChooseBroadcastLayout() {
        View.OnClickListener broadcastClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.IB_ui_liveview_BroadcastReturn:
                        chooseBroadcastLayout.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.IB_ui_liveview_BroadcastGoogle:
                        broadcastTarget = BroadcastTarget.Youtube;
                        dispatchCommand(8795);
                        chooseBroadcastLayout.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.IB_ui_liveview_BroadcastFacebook:
                        broadcastTarget = BroadcastTarget.Facebook;
                        dispatchCommand(8795);
                        chooseBroadcastLayout.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        };
        // The three buttons share one listener, which branches on the view id.
        chooseBroadcastLayout = (LinearLayout) findViewById(R.id.LL_ui_liveview_ChooseBroadcastLayout);
        broadcastReturnButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastReturn);
        broadcastReturnButton.setOnClickListener(broadcastClick);
        broadcastGoogleButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastGoogle);
        broadcastGoogleButton.setOnClickListener(broadcastClick);
        broadcastFacebookButton = (ImageButton) findViewById(R.id.IB_ui_liveview_BroadcastFacebook);
        // The Facebook button keeps its listener but is disabled and tinted grey, so only the
        // YouTube path can be picked.
        broadcastFacebookButton.setEnabled(false);
        broadcastFacebookButton.setColorFilter(Color.parseColor("#696969"));
        broadcastFacebookButton.setOnClickListener(broadcastClick);
    }

    /**
     * Only shows the panel; the choice is made in the listener above.
     */
    void showBroadcastChooser() {
        chooseBroadcastLayout.setVisibility(View.VISIBLE);
    }

    private void initMultiviewWidgets(){
        logMessage("InitAllUiWidget",4);
        // Passes 1 as the bar's current mode, the same value initSingleView passes for its bar.
        initNavigationBar(1);

        // initSortMenu calls setSortMode, which needs galleryModel.sortMenuAdapter, so the sort
        // menu must be built before anyone sets a sort mode.
        initNormalTopLayout();
        initSelectModeTopLayout();
        initMenuLayout();
        initSwitchMenu();
        initSortMenu();
        initSelectAllMenu();
        initShareDeleteCancelLayout();
        initBusyLayout();
        initNoFileLayout();

    }

    /**
     * Builds a NavigationBarWidget over the grid's bar layout and routes its choices to
     * navigationListener.
     */
    protected void initNavigationBar(int mode){
        navigationBar=(LinearLayout) findViewById(R.id.LL_ui_multiview_NavigationBar);
        navigationBarController=new NavigationBarWidget(this,navigationBar,mode,false);
        navigationBarController.setListener(navigationListener);
    }


    /**
     * Builds the grid adapter over the store database with an in-memory frame loader, and lays out
     * five columns.
     */
    protected void initHeaderGridView() {
        // Example for a 1920-pixel width: spacing 1920/75 = 25, and each cell is 1920/5 - 2*25 =
        // 334 pixels wide.
        int horizontalSpace=screenWidth/75;
        headerGridView=(StickyGridHeadersGridView) findViewById(R.id.GV_ui_multiview_HeaderGridView);

        // Thumbnails are decoded by three threads and kept in memory only; nothing is written to
        // the cache path on disk.
        FrameLoader.LoadOptions loadOptions = new FrameLoader.LoadOptions();
        loadOptions.cachePath = RunTimePath.runTimePath;
        // 3840*2160 = 8294400 pixels is the largest frame handled, and 320*240 = 76800 pixels the
        // thumbnail size.
        loadOptions.maxImagePixels = 3840 * 2160;
        loadOptions.thumbnailPixels = 320 * 240;
        loadOptions.threadCount = 3;
        loadOptions.quality = 100;
        loadOptions.useDiskCache = false;
        loadOptions.useMemoryCache = true;
        FrameLoader loader = new FrameLoader(loadOptions);

        // The adapter lives in galleryModel, and the grid's current selectMode is given to it at
        // construction.
        galleryModel.gridAdapter=new GalleryHeaderAdapter<>(this, pageState.storeState.database,((screenWidth/5-horizontalSpace*2)), galleryModel.selectMode, true, loader);

        // Each time thumbnails finish loading, the top bar is re-evaluated. This is what reveals
        // the delete and share tabs once files exist.
        galleryModel.gridAdapter.setOnThumbnailLoadListener(new GalleryHeaderAdapter.OnThumbnailLoadListener(){
            @Override
            public void onLoadThumbnailDone() {
                logMessage("Callback LoadThumbnailDone()",4);
                // The null check covers a load that finishes after releaseHeaderGridView has
                // cleared the adapter.
                if(galleryModel.gridAdapter!=null)
                    updateTopAndBottomLayout();
            }
        });
        headerGridView.setAdapter(galleryModel.gridAdapter);
        // Must stay 5 to match the screenWidth/5 used for the cell size.
        headerGridView.setNumColumns(5);
        // Bottom padding of one cell width with clipToPadding off leaves a cell-sized empty band
        // after the last row. Content may still scroll through that band.
        headerGridView.setPadding(0,0,0,((screenWidth/5-horizontalSpace*2)));
        headerGridView.setClipToPadding(false);
        headerGridView.setHorizontalSpacing(horizontalSpace);
        headerGridView.setVerticalSpacing(horizontalSpace);
        headerGridView.setOnHeaderClickListener(headerClickListener);
        headerGridView.setOnItemClickListener(itemClickListener);
        // Headers scroll away with their rows instead of pinning to the top.
        headerGridView.setAreHeadersSticky(false);
    }

    /**
     * Frees the adapter's resources and drops both references. It does nothing if the adapter was
     * never built or has already been released.
     */
    protected void releaseHeaderGridView(){
        if(galleryModel.gridAdapter!=null){
            galleryModel.gridAdapter.release();
            galleryModel.gridAdapter=null;
            headerGridView=null;
        }
    }
    /**
     * Top bar for normal browsing. Delete and share tabs start hidden; updateTopAndBottomLayout
     * shows them once there are files.
     */
    private void initNormalTopLayout(){
        normalTopLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_NormalTopLayout);
        normalTopLayout.setVisibility(View.VISIBLE);
        deleteTabButton=(ImageButton) findViewById(R.id.IB_ui_multiview_btnDeleteTab);
        shareTabButton=(ImageButton) findViewById(R.id.IB_ui_multiview_btnShareTab);
        switchGalleryArrow=(ImageButton) findViewById(R.id.IB_ui_multiview_SwitchGalleryArrow);
        switchGalleryButton=(Button) findViewById(R.id.B_ui_multiview_SwitchGallery);
        // For a 1920-pixel width, 48 pixels (1920/40) are converted to sp once onCreate has run.
        int textSize = (isRunning()) ? DisplayUtil.pxToSp(this, screenWidth / 40) : DisplayUtil.pxToSp(this, screenWidth / 25);
        switchGalleryButton.setTextSize(textSize);
        switchGalleryButton.setText(R.string.phone_gallery);
        deleteTabButton.setOnClickListener(multiviewClickListener);
        shareTabButton.setOnClickListener(multiviewClickListener);
        switchGalleryButton.setOnClickListener(multiviewClickListener);
        switchGalleryArrow.setOnClickListener(multiviewClickListener);
        deleteTabButton.setOnTouchListener(multiviewTouchListener);
        shareTabButton.setOnTouchListener(multiviewTouchListener);
        switchGalleryButton.setOnTouchListener(multiviewTouchListener);
        switchGalleryArrow.setOnTouchListener(multiviewTouchListener);
        // The tabs stay hidden until updateTopAndBottomLayout runs with selectMode 0 and at least
        // one file.
        deleteTabButton.setVisibility(ImageButton.INVISIBLE);
        shareTabButton.setVisibility(ImageButton.INVISIBLE);
    }
    /**
     * Top bar for the select modes. It starts hidden, and only the select-more button is wired.
     */
    private void initSelectModeTopLayout(){
        selectModeTopLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_SelectModeTopLayout);
        selectModeTopLayout.setVisibility(LinearLayout.INVISIBLE);
        selectModeTitle=(TextView) findViewById(R.id.TV_ui_multiview_SelectModeTitle);
        selectMoreButton=(ImageButton) findViewById(R.id.IB_ui_multiview_btnSelectMoreTab);
        int textSize = (isRunning()) ? DisplayUtil.pxToSp(this, screenWidth / 40) : DisplayUtil.pxToSp(this, screenWidth / 25);
        selectModeTitle.setTextSize(textSize);
        selectModeTitle.setText(R.string.select_images);
        selectMoreButton.setOnClickListener(multiviewClickListener);
        selectMoreButton.setOnTouchListener(multiviewTouchListener);
    }
    /**
     * Bottom button pairs for share and delete selection. The labels start at "(0)", and
     * updateShareDeleteCount keeps them current.
     */
    private void initShareDeleteCancelLayout(){
        shareCancelLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_ShareCancelLayout);
        deleteCancelLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_DeleteCancelLayout);
        shareButton=(Button) findViewById(R.id.B_ui_multiview_Share);
        cancelButton1=(Button) findViewById(R.id.B_ui_multiview_Cancel1);
        deleteButton=(Button) findViewById(R.id.B_ui_multiview_Delete);
        cancelButton2=(Button) findViewById(R.id.B_ui_multiview_Cancel2);
        shareButton.setText(getResources().getString(R.string.share) + " (0)");
        cancelButton1.setText(getResources().getString(R.string.cancel));
        deleteButton.setText(getResources().getString(R.string.delete)+ " (0)");
        cancelButton2.setText(getResources().getString(R.string.cancel));
        shareButton.setOnClickListener(multiviewClickListener);
        cancelButton1.setOnClickListener(multiviewClickListener);
        deleteButton.setOnClickListener(multiviewClickListener);
        cancelButton2.setOnClickListener(multiviewClickListener);
        // Larger than the top-bar text: screenWidth/30, e.g. 64 pixels on a 1920-pixel screen.
        int textSize = (isRunning()) ? DisplayUtil.pxToSp(this, screenWidth / 30) : DisplayUtil.pxToSp(this, screenWidth / 20);
        shareButton.setTextSize(textSize);
        cancelButton1.setTextSize(textSize);
        deleteButton.setTextSize(textSize);
        cancelButton2.setTextSize(textSize);
    }
    /**
     * Grid-page "deleting" overlay. It starts hidden, and its cancel button is never shown by this
     * class.
     */
    private void initBusyLayout(){
        busyLayout = (LinearLayout) findViewById(R.id.LL_ui_multiview_BusyLayout);
        busyIcon = (ImageView) findViewById(R.id.IV_ui_multiview_BusyIcon);
        deletingText = (TextView) findViewById(R.id.TV_ui_multiview_Deleting);
        deleteCancelButton = (Button) findViewById(R.id.B_ui_multiview_Delete_Cancel);
        busyLayout.setVisibility(LinearLayout.INVISIBLE);
        // Consumes every touch so the grid under the overlay cannot be used while it is up.
        busyLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }

        });
        deletingText.setText(this.getResources().getString(R.string.deleting));
        deletingText.setTextSize(DisplayUtil.pxToSp(this, (screenHeight / 30)));
        deletingText.setTextColor(this.getResources().getColor(R.color.white));
        deleteCancelButton.setVisibility(ImageButton.INVISIBLE);
    }
    private void initNoFileLayout(){
        noFileLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_NoFileLayout);
        noFileLayout.setVisibility(LinearLayout.INVISIBLE);
    }

    /**
     * The dimmed area behind the drop-down menus.
     */
    private void initMenuLayout(){
        menuLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_MenuLayout);
        menuBackgroundLayout=(LinearLayout) findViewById(R.id.LL_ui_multiview_MenuBackgroundLayout);

        // Sends 9019 on the down event of a touch on the menu backdrop. Returning true there keeps
        // the rest of the gesture, and later events are reported as unhandled.
        menuLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean processed = true;

                if(e.getAction() == MotionEvent.ACTION_DOWN) {
                    modeApp.sendUiMessage(new UiMessage(9019));
                }
                else
                    processed=false;

                return processed;
            }
        });
    }
    /**
     * Two-entry menu: entry 0 stays on the phone gallery with 9012, and entry 1 switches to the
     * camera gallery with 9011.
     */
    private void initSwitchMenu(){
        ArrayList<String> items=new ArrayList<String>();
        items.add(getResources().getString(R.string.phone_gallery));
        items.add(getResources().getString(R.string.camera_gallery));
        switchMenuBackground=(LinearLayout) findViewById(R.id.LL_ui_multiview_SwitchMenuBackground);
        switchMenuList=(ListView) findViewById(R.id.LV_ui_multiview_switchmenu_listOption);
        // Row height is passed as half the list's height at the moment of the call. The last
        // argument (0 here, 1 and 2 for the other menus) tells the three adapters apart.
        galleryModel.switchMenuAdapter=new GalleryAdapter(this,items, switchMenuList.getHeight() / 2,0);
        // The phone gallery entry is shown as the current one.
        galleryModel.switchMenuAdapter.setSelectedIndex(0);
        switchMenuList.setBackgroundColor(Color.TRANSPARENT);
        switchMenuList.setAdapter(galleryModel.switchMenuAdapter);
        galleryModel.switchMenuAdapter.refresh();
        switchMenuList.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        logMessage("Press Switch To PhoneGallery", 3);
                        modeApp.sendUiMessage(new UiMessage(9012));
                        break;
                    case 1:
                        logMessage("Press Switch To CameraGallery", 3);
                        modeApp.sendUiMessage(new UiMessage(9011));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Two sort orders: entry 0 sends 9015 (new to old) and entry 1 sends 9016 (old to new).
     */
    private void initSortMenu(){
        ArrayList<String> items=new ArrayList<String>();
        items.add(getResources().getString(R.string.sort_type_1));
        items.add(getResources().getString(R.string.sort_type_2));
        sortMenuBackground=(LinearLayout) findViewById(R.id.LL_ui_multiview_SortMenuBackground);
        sortMenuList=(ListView) findViewById(R.id.LV_ui_multiview_sortmenu_listOption);
        galleryModel.sortMenuAdapter=new GalleryAdapter(this,items, sortMenuList.getHeight() / 2,1);
        // The initial mark comes from pageState.pageIndex: page 1 marks entry 0, and any other
        // page marks entry 1.
        if(pageState.pageIndex == 1){
            setSortMode(0);
        } else {
            setSortMode(1);
        }
        sortMenuList.setBackgroundColor(Color.TRANSPARENT);
        sortMenuList.setAdapter(galleryModel.sortMenuAdapter);
        galleryModel.sortMenuAdapter.refresh();
        sortMenuList.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        logMessage("Press Sort New To Old", 3);
                        modeApp.sendUiMessage(new UiMessage(9015));
                        break;
                    case 1:
                        logMessage("Press Sort Old To New", 3);
                        modeApp.sendUiMessage(new UiMessage(9016));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only moves the mark in the sort menu and redraws it; the grid's order is not touched here.
     */
    protected void setSortMode(int mode){
        galleryModel.sortMenuAdapter.setSelectedIndex(mode);
        galleryModel.sortMenuAdapter.refresh();
    }

    /**
     * Entry 0 sends 9017 (select all) and entry 1 sends 9018 (unselect all).
     */
    private void initSelectAllMenu(){
        ArrayList<String> items=new ArrayList<String>();
        items.add(getResources().getString(R.string.select_type_1));
        items.add(getResources().getString(R.string.select_type_2));
        selectAllMenuBackground=(LinearLayout) findViewById(R.id.LL_ui_multiview_SelectAllMenuBackground);
        selectAllMenuList=(ListView) findViewById(R.id.LV_ui_multiview_selectallmenu_listOption);
        galleryModel.selectAllMenuAdapter=new GalleryAdapter(this,items, selectAllMenuList.getHeight() / 2,2);
        selectAllMenuList.setBackgroundColor(Color.TRANSPARENT);
        selectAllMenuList.setAdapter(galleryModel.selectAllMenuAdapter);
        galleryModel.selectAllMenuAdapter.refresh();
        selectAllMenuList.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        logMessage("Press Select All", 3);
                        modeApp.sendUiMessage(new UiMessage(9017));
                        break;
                    case 1:
                        logMessage("Press Unselect All", 3);
                        modeApp.sendUiMessage(new UiMessage(9018));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Index 0 hides the backdrop and all menus, 1 shows the switch menu, 2 the sort menu and 3 the
     * select-all menu. Any other index leaves everything as it is.
     */
    protected void setMenuVisibility(int index){
        switch(index){
            case 0:
                menuLayout.setVisibility(LinearLayout.INVISIBLE);
                switchMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                sortMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                selectAllMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                break;
            case 1:
                menuLayout.setVisibility(LinearLayout.VISIBLE);
                switchMenuBackground.setVisibility(LinearLayout.VISIBLE);
                sortMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                selectAllMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                break;
            case 2:
                menuLayout.setVisibility(LinearLayout.VISIBLE);
                switchMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                sortMenuBackground.setVisibility(LinearLayout.VISIBLE);
                selectAllMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                break;
            case 3:
                // check the menu entry that matches the current selection state
                if(galleryModel.gridAdapter.getSelectAllState()==2)
                {
                    // getSelectAllState 2 checks "select all" only, 0 checks "unselect all" only,
                    // and any other value (a partial selection) checks neither.
                    galleryModel.selectAllMenuAdapter.setItemChecked(0, true);
                    galleryModel.selectAllMenuAdapter.setItemChecked(1, false);
                }
                else if(galleryModel.gridAdapter.getSelectAllState()==0)
                {
                    galleryModel.selectAllMenuAdapter.setItemChecked(0, false);
                    galleryModel.selectAllMenuAdapter.setItemChecked(1, true);
                }
                else
                {
                    galleryModel.selectAllMenuAdapter.setItemChecked(0, false);
                    galleryModel.selectAllMenuAdapter.setItemChecked(1, false);
                }
                // The adapter is redrawn before the menu becomes visible, so it appears with the
                // right marks.
                galleryModel.selectAllMenuAdapter.refresh();
                menuLayout.setVisibility(LinearLayout.VISIBLE);
                switchMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                sortMenuBackground.setVisibility(LinearLayout.INVISIBLE);
                selectAllMenuBackground.setVisibility(LinearLayout.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Share selection (mode 2) updates only the Share label; every other mode updates only the
     * Delete label. A count of 0 turns the label dim gray, anything else white. Example: two
     * selected in mode 1 shows "Delete (2)" in white.
     */
    protected void updateShareDeleteCount(){
        if (galleryModel.selectMode == 2) {
            int selectNum = galleryModel.gridAdapter.getSelectedCount();
            shareButton.setText(getResources().getString(R.string.share) + " (" + selectNum + ")");
            if(selectNum==0)
                shareButton.setTextColor(getApplication().getResources().getColor(R.color.dimgray));
            else
                shareButton.setTextColor(getApplication().getResources().getColor(R.color.white));
        } else {
            int selectNum = galleryModel.gridAdapter.getSelectedCount();
            deleteButton.setText(getResources().getString(R.string.delete) + " (" + selectNum + ")");
            if(selectNum==0)
                deleteButton.setTextColor(getApplication().getResources().getColor(R.color.dimgray));
            else
                deleteButton.setTextColor(getApplication().getResources().getColor(R.color.white));
        }

    }

    /**
     * Turns the selection at firstIndex into one ActionItem appended to items. Its id is the
     * selection's secondIndex, and w and h pass through unchanged.
     */
    protected void addGalleryItems(int firstIndex, boolean sameId, int w, int h, ArrayList<ActionItem> items) {
        ArrayList ids = new ArrayList<>();
        SelectionState s = galleryModel.fileBrowser.getSelection(firstIndex);
        int id = s.secondIndex;
        // With sameId, every selected index is carried; otherwise only the first. Example:
        // selected [4, 7, 9] gives [4, 7, 9] or just [4].
        if (sameId) {
            for (int i = 0; i < s.selectedIndices.size(); i++) {
                ids.add(s.selectedIndices.get(i));
            }
        } else {
            // Requires at least one selected index; get(0) throws on an empty list.
            ids.add(s.selectedIndices.get(0));
        }
        ActionItem actionItem = new ActionItem(id, ids, w, h);
        items.add(actionItem);
    }

    /**
     * Sets which top and bottom bars show for the current selectMode. Mode 0 also decides between
     * the empty-gallery notice and the delete and share tabs.
     */
    protected void updateTopAndBottomLayout() {
        switch (galleryModel.selectMode) {
            case 0:
                normalTopLayout.setVisibility(LinearLayout.VISIBLE);
                selectModeTopLayout.setVisibility(LinearLayout.INVISIBLE);
                deleteCancelLayout.setVisibility(LinearLayout.INVISIBLE);
                shareCancelLayout.setVisibility(LinearLayout.INVISIBLE);
                // An empty gallery shows the no-file layout and hides both tabs. A non-empty one
                // shows delete, and shows share only when the adapter reports a shareable file.
                if(galleryModel.fileBrowser.getFileCount()>0)
                {
                    noFileLayout.setVisibility(LinearLayout.INVISIBLE);
                    deleteTabButton.setVisibility(ImageButton.VISIBLE);
                    if(galleryModel.gridAdapter.hasShareableFiles()){
                        shareTabButton.setVisibility(ImageButton.VISIBLE);
                    }
                    else
                        shareTabButton.setVisibility(ImageButton.INVISIBLE);
                }
                else
                {
                    noFileLayout.setVisibility(LinearLayout.VISIBLE);
                    deleteTabButton.setVisibility(ImageButton.INVISIBLE);
                    shareTabButton.setVisibility(ImageButton.INVISIBLE);
                }
                break;
            // Delete selection: select top bar plus the Delete/Cancel pair, with the count
            // refreshed first.
            case 1:
                updateShareDeleteCount();
                normalTopLayout.setVisibility(LinearLayout.INVISIBLE);
                selectModeTopLayout.setVisibility(LinearLayout.VISIBLE);
                deleteCancelLayout.setVisibility(LinearLayout.VISIBLE);
                shareCancelLayout.setVisibility(LinearLayout.INVISIBLE);
                break;
            // Share selection: select top bar plus the Share/Cancel pair.
            case 2:
                updateShareDeleteCount();
                normalTopLayout.setVisibility(LinearLayout.INVISIBLE);
                selectModeTopLayout.setVisibility(LinearLayout.VISIBLE);
                deleteCancelLayout.setVisibility(LinearLayout.INVISIBLE);
                shareCancelLayout.setVisibility(LinearLayout.VISIBLE);
                break;
            // Any selectMode outside 0 to 2 leaves every bar as it was and only logs.
            default:
                logMessage("UpdateTopAndBottomLayout fail", 3);
                break;
        }

    }

    /**
     * Shows or hides the grid's busy overlay and starts or stops its spinner.
     */
    protected void setBusyVisible(boolean enabled) {
        // The animation resource is set again on every call, so the cast below finds an
        // AnimationDrawable both when starting and when stopping.
        busyIcon.setImageResource(R.drawable.anim_busy_white_background);
        if (enabled) {
            busyLayout.setVisibility(LinearLayout.VISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).start();
        } else {
            busyLayout.setVisibility(LinearLayout.INVISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).stop();
        }
    }

    /**
     * Looks up the MediaStore row id of a path in the general files table of external storage.
     * Only the _id column is returned.
     */
    private Cursor queryFileCursor(String path) {
        String[] projection = {"_id"};
        Uri baseUri = MediaStore.Files.getContentUri("external");
        logMessage("CURSOR TEST " + "changeCursor: " + baseUri.toString(), 3);
        return getContentResolver().query(baseUri, projection,
                "_data LIKE ?", new String[]{path}, null);
    }

    /**
     * Turns a file path into a content Uri. jpg and gif are looked up in the images table and
     * everything else in the video table, falling back to the files table. The extension test is
     * case-sensitive, so "JPG" goes to the video table first.
     */
    private Uri getUriFromPath(String filePath) {
        String[] projection = {"_id"};
        Uri baseUri = null;
        Cursor cursor = null;
        if (FileNameUtil.getExtension(filePath).equals("jpg")
                || FileNameUtil.getExtension(filePath).equals("gif")) {
            baseUri = MediaStore.Images.Media.getContentUri("external");
            cursor = getContentResolver().query(baseUri, projection,
                    "_data LIKE ?", new String[]{filePath}, null);
        } else {
            baseUri = MediaStore.Video.Media.getContentUri("external");
            cursor = getContentResolver().query(baseUri, projection,
                    "_data LIKE ?", new String[]{filePath}, null);
        }
        // A path not found in its media table is looked up in the general files table instead, and
        // the base Uri switches with it so the id and base always match.
        if (cursor.getCount() == 0) {
            cursor.close();
            baseUri = MediaStore.Files.getContentUri("external");
            cursor = queryFileCursor(filePath);
        }
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long fileId = cursor.getLong(columnIndex);
        cursor.close();
        logMessage("CURSOR TEST " + "getUriFromPath: " + baseUri.toString() + "/"
                + fileId, 3);
        return Uri.parse(baseUri.toString() + "/" + fileId);
    }

    /**
     * Asks the media scanner, through a broadcast from the application, to index the file. A null
     * path does nothing.
     */
    public void notifyFileToSystem(String filePath) {
        if (filePath != null) {
            logMessage("notifyFileToSystem", 3);
            File file = new File(filePath);
            modeApp.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        }
    }

    /**
     * Builds an unsent share Intent for one or more paths; the list must not be empty. More than
     * one path uses ACTION_SEND_MULTIPLE with a list of streams, and one path uses ACTION_SEND
     * with a single stream.
     */
    public Intent createShareIntent(ArrayList<String> filePath){
        Intent shareIntent=null;
        int sdkint = Build.VERSION.SDK_INT;
        if (filePath.size() > 1) {
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            shareIntent = new Intent(Intent.ACTION_SEND);
        }
        if (filePath.size() > 1) {
            if (filePath.get(0).toLowerCase().contains("mp4")) {
                shareIntent.setType("video/*");
            } else {
                shareIntent.setType("image/*");
            }
            ArrayList<Uri> share = new ArrayList<Uri>();
            share.clear();
            for (int i = 0; i < filePath.size(); i++) {
                File tmp = new File(filePath.get(i));
                // from API 24 on, file:// uris may not be shared; use content uris
                if (sdkint >= 24) {
                    share.add(getUriFromPath(filePath.get(i)));
                } else {
                    share.add(Uri.fromFile(tmp));
                }
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, share);
        } else {
            if (filePath.get(0).toLowerCase().contains("jpg")
                    || filePath.get(0).toLowerCase().contains("gif")) {
                shareIntent.setType("image/*");
            } else
                shareIntent.setType("video/*");
            File tmp = new File(filePath.get(0));

            if (sdkint >= 24) {
                Uri uri = getUriFromPath(filePath.get(0));
                logMessage("FileProvider:" + uri, 2);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmp));
            }
        }
        return shareIntent;
    }

    /**
     * Deletes the whole tree at filePath. A path that does not exist is ignored.
     */
    protected void deleteDirectory(String filePath) {
        File directory = new File(filePath);
        if (directory.exists()) {
            deleteRecursively(directory);
        }
    }

    /**
     * Empties each subdirectory before deleting it, and deletes the directory itself last, because
     * File.delete refuses a directory that still has entries.
     */
    protected void deleteRecursively(File directory) {
        String[] fileList = directory.list();
        for (int i = 0; i < fileList.length; i++) {
            File entry = new File(directory, fileList[i]);
            // Recursion goes depth-first, so each entry is removed only after everything below it.
            if (entry.isDirectory()) {
                deleteRecursively(entry);
            }
            System.out.println("File : " + entry.getName() + " delete...");
            entry.delete();
        }
        System.out.println("Directory : " + directory.getName() + " delete...");
        // The return values of delete are not checked, so a file that cannot be removed only shows
        // up in the printed trail.
        directory.delete();
    }


    /**
     * One bit per grid-page button: select-more 2^16, delete tab 2^15, share tab 2^14, the
     * switch-gallery pair 2^27, Share 2^23, Cancel1 2^24, Delete 2^25, Cancel2 2^26. Unknown views
     * get 0. getSingleButtonFlag reuses some of the same bits for other buttons.
     */
    private long getTopButtonFlag(View v) {
        long buttonFlag = 0;
        switch (v.getId()) {
            default:
                break;
            case R.id.IB_ui_multiview_btnSelectMoreTab:
                buttonFlag = 65536L;
                break;

            case R.id.IB_ui_multiview_btnDeleteTab:
                buttonFlag = 32768L;
                break;
            case R.id.IB_ui_multiview_btnShareTab:
                buttonFlag = 16384L;
                break;
            case R.id.IB_ui_multiview_SwitchGalleryArrow:
            case R.id.B_ui_multiview_SwitchGallery:
                buttonFlag = 134217728L;
                break;

            case R.id.B_ui_multiview_Share:
                buttonFlag = 8388608L;
                break;
            case R.id.B_ui_multiview_Cancel1:
                buttonFlag = 16777216L;
                break;
            case R.id.B_ui_multiview_Delete:
                buttonFlag = 33554432L;
                break;
            case R.id.B_ui_multiview_Cancel2:
                buttonFlag = 67108864L;
                break;
        }
        return buttonFlag;
    }






    /*******************************Single*********************************/
    protected void setBlackScreenVisible(boolean enabled)
    {
        // The cover layout consumes touches (see onCreate), so showing it also blocks input.
        if(enabled)
        {
            blackScreenLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            blackScreenLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds the single viewer's widgets. Nav buttons and the player come before the top buttons,
     * because initNormalTopButtons ends with updateSingleTopLayout, which reads the arrows, the
     * file-type button and the player.
     */
    protected void initSingleView(){

        singleLayout=(FrameLayout) findViewById(R.id.FL_ui_phonegallery_SingleLayout);
        // Hides the single layout even when onCreate made it visible; setSingleLayoutVisible
        // brings it back.
        singleLayout.setVisibility(View.INVISIBLE);
        initSingleNavigationBar(1);
        initNavButtons();
        initVideoPlayer();
        initNormalTopButtons();
        initLoginBusyLayout();
        initProgressBusyLayout();
        initPlayVideoTopLayout();
    }
    /**
     * Upload panel with spinner, "Uploading" text, percentage and a Cancel button routed to
     * busyClickListener. It starts hidden at "(0%)".
     */
    private void initProgressBusyLayout() {
        progressBusyLayout = (LinearLayout) findViewById(R.id.LL_ui_singleview_ProgressBusyLayout);
        progressBusyIcon = (ImageView) findViewById(R.id.IV_ui_singleview_ProgressBusyIcon);
        uploadingText = (TextView) findViewById(R.id.TV_ui_singleview_UploadingText);
        uploadCancelButton = (Button) findViewById(R.id.B_ui_singleview_Upload_Cancel);
        uploadProgressText = (TextView) findViewById(R.id.TV_ui_singleview_UploadProgressText);
        uploadingText.setText(this.getResources().getString(R.string.uploading));
        // For a 1080-pixel height this is 1080/23 = 46 pixels, converted to sp.
        int textSize = DisplayUtil.pxToSp(this, (screenHeight / 23));
        uploadingText.setTextSize(textSize);
        uploadProgressText.setText("(0%)");
        uploadProgressText.setTextSize(textSize);
        uploadCancelButton.setBackgroundResource(R.drawable.setting_wifi_button);
        uploadCancelButton.setText(this.getResources().getString(R.string.cancel));
        uploadCancelButton.setVisibility(ImageButton.VISIBLE);
        uploadCancelButton.setOnClickListener(busyClickListener);
        progressBusyLayout.setVisibility(LinearLayout.INVISIBLE);
    }

    /**
     * Shows upload progress as a whole percentage. The text before "kB" must be a plain integer,
     * or Long.valueOf throws NumberFormatException.
     */
    protected void updateUploadProgress(String uploadedSize, long fileSize) {
        // uploadedSize is given in kB, fileSize in bytes
        long uploadSize = Long.valueOf((uploadedSize.split("kB")[0]));
        // kB are turned into bytes before dividing. Example: "512kB" of 1048576 bytes gives
        // 512*1024/1048576*100 = 50, shown as "(50%)".
        int percent = (int) Math.round(uploadSize * 1024.0 / fileSize * 100.0);
        uploadProgressText.setText("(" + percent + "%)");
    }

    /**
     * Only toggles the single viewer's root layout between visible and invisible.
     */
    protected void setSingleLayoutVisible(boolean enabled)
    {
        if(enabled)
        {
            singleLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            singleLayout.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * (true, false) starts the upload panel: spinner running, Cancel enabled, "(0%)". (true, true)
     * turns it into a finished state with a done icon, "complete" text and an OK label. (false,
     * any) just hides it.
     */
    protected void setUploadState(boolean enabled, boolean done) {
        if (enabled == true) {
            // Call (true, false) before (true, true). The done branch stops the drawable it finds,
            // which is an AnimationDrawable only after the start branch has set it.
            if (done == false) {
                progressBusyIcon.setImageResource(R.drawable.anim_busy_white_background);
                progressBusyLayout.setVisibility(LinearLayout.VISIBLE);
                uploadCancelButton.setVisibility(ImageButton.VISIBLE);
                ((AnimationDrawable) progressBusyIcon.getDrawable()).start();
                uploadingText.setText(R.string.uploading);
                uploadCancelButton.setText(R.string.cancel);
                uploadCancelButton.setEnabled(true);
                uploadProgressText.setText("(0%)");
            } else {
                ((AnimationDrawable) progressBusyIcon.getDrawable()).stop();
                progressBusyIcon.setImageResource(R.drawable.system_done);
                uploadingText.setText(R.string.upload_complete);
                uploadCancelButton.setText(R.string.ok);
            }
        } else
            progressBusyLayout.setVisibility(LinearLayout.INVISIBLE);
    }
    /**
     * Sign-in panel. It starts hidden with its OK button hidden too, and is shown by
     * setSigningInBusy or setSignInFailed.
     */
    private void initLoginBusyLayout(){
        singleBusyLayout = (LinearLayout) findViewById(R.id.LL_ui_singleview_BusyLayout);
        singleBusyIcon = (ImageView) findViewById(R.id.IV_ui_singleview_BusyIcon);
        singleBusyText = (TextView) findViewById(R.id.TV_ui_singleview_BusyText);
        loginFailButton = (Button) findViewById(R.id.B_ui_singleview_LoginFailBusyButton);
        singleBusyText.setText(this.getResources().getString(R.string.signing_in));
        int textSize = DisplayUtil.pxToSp(this, (screenHeight / 23));
        singleBusyText.setTextSize(textSize);
        loginFailButton.setBackgroundResource(R.drawable.setting_wifi_button);
        loginFailButton.setText(this.getResources().getString(R.string.ok));
        loginFailButton.setVisibility(ImageButton.INVISIBLE);
        loginFailButton.setOnClickListener(busyClickListener);
        singleBusyLayout.setVisibility(LinearLayout.INVISIBLE);
        // Consumes all touches so the viewer under the panel stays inert while it shows.
        singleBusyLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }

        });
    }

    /**
     * true shows a running spinner with the signing-in text; false hides the panel and stops the
     * spinner.
     */
    protected void setSigningInBusy(boolean b) {
        // After setSignInFailed the icon is a plain image, so stopping it throws
        // ClassCastException. The catch turns that into a printed trace and leaves the panel
        // hidden.
        try {
            if (b) {
                singleBusyIcon.setImageResource(R.drawable.anim_busy_white_background);
                singleBusyLayout.setVisibility(LinearLayout.VISIBLE);
                singleBusyText.setText(this.getResources().getString(R.string.signing_in));
                loginFailButton.setVisibility(ImageButton.INVISIBLE);
                ((AnimationDrawable) singleBusyIcon.getDrawable()).start();
            } else {
                singleBusyLayout.setVisibility(LinearLayout.INVISIBLE);
                ((AnimationDrawable) singleBusyIcon.getDrawable()).stop();
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * true shows the error icon, the failed text and the OK button that leads back through
     * busyClickListener; false only hides the panel.
     */
    protected void setSignInFailed(boolean b) {

        if (b) {
            singleBusyIcon.setImageResource(R.drawable.system_ep_white);
            singleBusyLayout.setVisibility(LinearLayout.VISIBLE);
            loginFailButton.setVisibility(ImageButton.VISIBLE);
            singleBusyText.setText(this
                    .getResources()
                    .getString(R.string.failed_to_sign_in));
        } else
            singleBusyLayout.setVisibility(LinearLayout.INVISIBLE);
    }

    /**
     * Records in galleryModel.isInformationVisible whether the bars are wanted, then applies it.
     * The argument named autoHide is passed on as the animation switch.
     */
    protected void showInformation(boolean enableGallery,boolean sharePanel,boolean autoHide)
    {
        logMessage("UI_ShowInformation "+enableGallery+" "+autoHide+" "+ galleryModel.isInformationVisible,4);
        // isInformationVisible is set to exactly the value of enableGallery.
        if(enableGallery==true)
        {
            galleryModel.isInformationVisible=true;
        }
        else
        {
            galleryModel.isInformationVisible=false;
        }
        updateInformationLayouts(enableGallery, sharePanel, autoHide);
    }


    /**
     * Shows or hides the single view's bottom bar, top bar and thumbnail strip, with 250 ms slide
     * animations when animation is true.
     */
    protected void updateInformationLayouts(boolean enableGallery,boolean sharePanel,boolean animation)
    {
        if(enableGallery==true)
        {


            // Each bar changes only when its visibility actually differs, so repeated calls do not
            // replay the animation.
            if(singleNavigationBar.getVisibility()==View.INVISIBLE)
            {
                singleNavigationBar.setVisibility(View.VISIBLE);
                if(animation)
                    singleNavigationBar.startAnimation(AnimationUtil.navigationBarAnimation(true, 250));
            }

            if(singleNormalTopLayout.getVisibility()==View.INVISIBLE)
            {
                singleNormalTopLayout.setVisibility(View.VISIBLE);
                // Bringing back the normal top bar also removes the video-playing top bar, so the
                // two never show at once.
                setPlayVideoVisible(false, false);
                if(animation)
                    singleNormalTopLayout.startAnimation(AnimationUtil.topBarAnimation(true, 250));
            }


        }
        else
        {
            if(singleNavigationBar.getVisibility()==View.VISIBLE)
            {
                singleNavigationBar.setVisibility(View.INVISIBLE);
                if(animation)
                    singleNavigationBar.startAnimation(AnimationUtil.navigationBarAnimation(false, 250));
            }
            if(singleNormalTopLayout.getVisibility()==View.VISIBLE)
            {
                singleNormalTopLayout.setVisibility(View.INVISIBLE);
                if(animation)
                    singleNormalTopLayout.startAnimation(AnimationUtil.topBarAnimation(false, 250));
            }
        }

        if(sharePanel==true)
        {
            if(enableGallery==true)
            {
                // The thumbnail strip is only shown when there are at least two files to scroll
                // between.
                if(listViewLayout.getVisibility()==View.INVISIBLE&&galleryModel.fileBrowser.getFileCount()>1)
                {
                    listViewLayout.setVisibility(View.VISIBLE);
                    if(animation)
                        listViewLayout.startAnimation(AnimationUtil.listBarAnimation(true, 250));
                }
            }
            else
            {
                if(listViewLayout.getVisibility()==View.VISIBLE)
                {
                    listViewLayout.setVisibility(View.INVISIBLE);
                    if(animation)
                        listViewLayout.startAnimation(AnimationUtil.listBarAnimation(false, 250));
                }
            }

        }
        else
        {
            // sharePanel false hides the strip at once, with no animation, whatever enableGallery
            // says.
            listViewLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delegates to the viewer; galleryView must already exist.
     */
    protected void setItemState(int index, boolean enabled)
    {
        galleryView.setItemState(index, enabled);
    }

    /**
     * Builds the single viewer on the two scroll views and the player, at full screen size and
     * starting at index, then wires its gestures and sets the top buttons for
     * galleryModel.currentIndex.
     */
    protected void initGalleryView(int index) {

        listViewLayout = (LinearLayout) findViewById(R.id.LL_ui_singleview_ListViewLayout);
        // With one file or none, the strip is hidden from the start.
        if (galleryModel.fileBrowser.getFileCount() <= 1)
            listViewLayout.setVisibility(View.INVISIBLE);
        thumbnailList = (ListHorizontalScrollView) findViewById(R.id.LHSV_ui_singleview_ListView);
        imageScroller = (SingleHorizontalScrollView) findViewById(R.id.LHSV_ui_singleview_ImageView);

        // The viewer reads files from the same galleryModel.fileBrowser that updateSingleTopLayout
        // and setDisplayMode query.
        SingleViewController.Config options = new SingleViewController.Config();
        options.width = screenWidth;
        options.height = screenHeight;
        options.listScrollView = thumbnailList;
        options.imageScrollView = imageScroller;
        options.videoPlayer = videoPlayer;
        options.fileDatabase = galleryModel.fileBrowser;
        options.currentImageChangedListener = currentImageListener;
        options.mainImageLoadDoneListener = mainImageLoadListener;


        galleryView = new SingleViewController(this);
        // init must come after all Config fields are set; the listeners below are attached to the
        // scroll view directly.
        galleryView.init(options, index);
        // The viewer's touches reach the single-view handler, as in the camera gallery: a tap
        // toggles the bars (8962), a drag (8964) or a second finger (8961) hides them.
        imageScroller.setScrollActionListener(new SingleHorizontalScrollView.ScrollActionListener() {
            @Override
            public void onScrollAction(int directionFlag, PointF point) {
                if (directionFlag == 1) {
                    dispatchCommand(8962, 0);
                } else if (directionFlag == 2) {
                    dispatchCommand(8964, 0);
                }
            }
        });
        imageScroller.setTouchListener(new SingleHorizontalScrollView.TouchListener() {
            @Override
            public void onItemTouch(int index, MotionEvent event) {
                // The action is masked because a second finger's down event carries the pointer
                // index in its upper bits; comparing the raw action would miss it.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    dispatchCommand(8961, 0);
                }
            }
        });

        // The top buttons are set from galleryModel.currentIndex, not from the index argument, so
        // the two should agree when this runs. The second argument is true for a 360 file that is
        // not yet stitched.
        int photoType = galleryModel.fileBrowser.getFileType(galleryModel.currentIndex);
        boolean is360 = galleryModel.fileBrowser.isSphericalFile(galleryModel.currentIndex);
        boolean isStitch = galleryModel.fileBrowser.isStitched(galleryModel.currentIndex);
        updateSingleTopLayout(photoType, is360 && !isStitch, galleryModel.fileBrowser.getFileSize(galleryModel.currentIndex));

    }

    /**
     * Releases the viewer if one was built; the field keeps its reference afterwards.
     */
    protected void releaseGalleryView() {
        if (galleryView != null) {
            galleryView.release();
        }

    }

    /**
     * Delegates to galleryView.refresh; the viewer must exist.
     */
    protected void refreshGalleryView(int originIndex) {
        galleryView.refresh(originIndex);
    }

    /**
     * Replaces navigationBarController with a widget over the single view's bar.
     */
    private void initSingleNavigationBar(int mode){

        singleNavigationBar=(LinearLayout) findViewById(R.id.LL_ui_singleview_NavigationBar);
        navigationBarController=new NavigationBarWidget(this,singleNavigationBar,mode,false);
        navigationBarController.setListener(singleNavigationListener);


    }
    /**
     * Top bar shown during video playback. It starts hidden and only its title text is sized here.
     */
    private void initPlayVideoTopLayout() {
        playVideoTopLayout = (LinearLayout) findViewById(R.id.LL_ui_singleview_PlayVideoTopLayout);

        playVideoTitle = (TextView) findViewById(R.id.TV_ui_singleview_PlayVideoTitle);

        int textSize = DisplayUtil.pxToSp(this, (screenHeight / 23));

        playVideoTitle.setTextSize(textSize);

        playVideoTopLayout.setVisibility(LinearLayout.INVISIBLE);

    }

    /**
     * Bars are only shown or hidden as a pair while galleryModel.playerState is 5. In any other
     * state only the hide request has an effect, and it hides just the playback top bar.
     */
    public void setPlayVideoVisible(boolean enabled, boolean animation) {
        if (galleryModel.playerState == 5) {
            if (enabled) {
                singleNavigationBar.setVisibility(View.VISIBLE);
                playVideoTopLayout.setVisibility(LinearLayout.VISIBLE);
                // The title is the name of galleryModel.photoCache.index, which may differ from
                // currentIndex.
                int index = galleryModel.photoCache.index;

                String previewName = galleryModel.fileBrowser.getFileName(index);
                playVideoTitle.setText(previewName);
                if (animation) {
                    playVideoTopLayout.startAnimation(AnimationUtil.topBarAnimation(true, 250));
                    singleNavigationBar.startAnimation(AnimationUtil.navigationBarAnimation(true, 250));
                }
            } else {
                if (animation) {
                    singleNavigationBar.startAnimation(AnimationUtil.navigationBarAnimation(false, 250));
                    playVideoTopLayout.startAnimation(AnimationUtil.topBarAnimation(false, 250));
                }
                singleNavigationBar.setVisibility(View.INVISIBLE);
                playVideoTopLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        }
        // Makes sure a hide request always takes down the playback top bar, even when playerState
        // is not 5.
        if (!enabled)
            playVideoTopLayout.setVisibility(LinearLayout.INVISIBLE);
    }

    /**
     * Previous, next, file-type and stop-video buttons. All four get the click listener, but only
     * previous and next get press feedback.
     */
    private void initNavButtons()
    {
        previousButton=(ImageButton) findViewById(R.id.IB_ui_singleview_Previous);
        nextButton=(ImageButton) findViewById(R.id.IB_ui_singleview_Next);
        fileTypeButton = (ImageButton) findViewById(R.id.IB_ui_singleview_FileType);
        stopPlayVideoButton = (ImageButton) findViewById(R.id.IB_ui_singleview_StopPlayVideo);
        previousButton.setOnClickListener(singleClickListener);
        nextButton.setOnClickListener(singleClickListener);
        fileTypeButton.setOnClickListener(singleClickListener);
        stopPlayVideoButton.setOnClickListener(singleClickListener);
        previousButton.setOnTouchListener(singleTouchListener);
        nextButton.setOnTouchListener(singleTouchListener);
        // For a 1080-pixel height, each arrow is a 108-pixel square kept 54 pixels from its screen
        // edge.
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(screenHeight/10, screenHeight/10);
        nextParams.setMargins(0, 0, screenHeight/20, 0);
        nextButton.setLayoutParams(nextParams);
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(screenHeight/10, screenHeight/10);
        previousParams.setMargins(screenHeight/20, 0, 0, 0);
        previousButton.setLayoutParams(previousParams);
        // The file-type button is a square one ninth of the screen width, e.g. 213 pixels on a
        // 1920-pixel screen.
        LinearLayout.LayoutParams fileTypeParams = new LinearLayout.LayoutParams(screenWidth/9, screenWidth/9);
        fileTypeButton.setLayoutParams(fileTypeParams);
        previousButton.setImageResource(R.drawable.gallery_singleview_arrow_left_normal);
        nextButton.setImageResource(R.drawable.gallery_singleview_arrow_right_normal);
        stopPlayVideoButton.setImageResource(R.drawable.gallery_button_arrowback_normal);
    }

    /**
     * Top toolbar of the single view: binds the title and the seven action buttons, sets their
     * normal images, then applies the default layout for photo type 0.
     */
    private void initNormalTopButtons()
    {
        singleNormalTopLayout=(LinearLayout) findViewById(R.id.LL_ui_singleview_NormalTopLayout);
        singleNormalTopLayout.setVisibility(View.VISIBLE);
        singleNormalTopLayout.setBackgroundResource(R.drawable.gallery_toolbar);
        titleText=(TextView) findViewById(R.id.TV_ui_singleview_title);
        int textSize = DisplayUtil.pxToSp(this, (screenHeight / 23));
        titleText.setTextSize(textSize);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setTextColor(Color.WHITE);
        titleText.setVisibility(View.VISIBLE);
        returnButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnReturn);
        singleShareButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnShareTab);
        singleDeleteButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnDeleteTab);
        createMovieButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnCreateMovieTab);
        createStitchButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnCreate360StitchMovieTab);
        streamingButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnStreamingVideoTab);
        displayModeButton=(ImageButton) findViewById(R.id.IB_ui_singleview_btnDisplayModeTab);
        returnButton.setOnClickListener(singleClickListener);
        singleShareButton.setOnClickListener(singleClickListener);
        singleDeleteButton.setOnClickListener(singleClickListener);
        createMovieButton.setOnClickListener(singleClickListener);
        createStitchButton.setOnClickListener(singleClickListener);
        streamingButton.setOnClickListener(singleClickListener);
        displayModeButton.setOnClickListener(singleClickListener);
        returnButton.setOnTouchListener(singleTouchListener);
        singleShareButton.setOnTouchListener(singleTouchListener);
        singleDeleteButton.setOnTouchListener(singleTouchListener);
        createMovieButton.setOnTouchListener(singleTouchListener);
        createStitchButton.setOnTouchListener(singleTouchListener);
        streamingButton.setOnTouchListener(singleTouchListener);
        streamingButton.setVisibility(View.VISIBLE);
        returnButton.setImageResource(R.drawable.gallery_button_arrowback_normal);
        singleShareButton.setImageResource(R.drawable.gallery_button_share_normal);
        singleDeleteButton.setImageResource(R.drawable.gallery_button_delete_normal);
        createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_normal);
        createStitchButton.setImageResource(R.drawable.gallery_button_360_stitch_normal);
        streamingButton.setImageResource(R.drawable.gallery_button_streaming_normal);
        createMovieButton.setVisibility(View.VISIBLE);
        // displayMode values: 0 panoramic, 1 motion, 2 touch; any other value gets the VR icon.
        if (galleryModel.displayMode == 0)
            displayModeButton.setImageResource(R.drawable.gallery_button_360_panoramic_normal);
        else if (galleryModel.displayMode == 2)
            displayModeButton.setImageResource(R.drawable.gallery_button_360_touch_normal);
        else if (galleryModel.displayMode == 1)
            displayModeButton.setImageResource(R.drawable.gallery_button_360_motion_normal);
        else
            displayModeButton.setImageResource(R.drawable.gallery_button_360_vr_normal);
        // Photo type 0 with file size 0 sets the buttons to their plain-photo state until a real
        // file is shown.
        updateSingleTopLayout(0, false, 0L);
    }
    public void hideFileTypeButton()
    {
        fileTypeButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Sets which single-view buttons show, and in what state, for the current file and mode.
     * photoType is the file type, multiPhotos is true for an unstitched 360 file, and callers here
     * pass the file size as mediaId.
     */
    public void updateSingleTopLayout(int photoType, boolean multiPhotos,long mediaId) {
        logMessage("GallerySingle_UpdateTopLayoutButtons "+photoType+" "+multiPhotos,4);
        // Panoramic mode (0) hides the arrows and file-type button and enables streaming. The stop
        // button shows only while playerState is 4 or 5.
        if (galleryModel.displayMode == 0) {
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            fileTypeButton.setVisibility(View.INVISIBLE);
            streamingButton.setImageAlpha(255);
            streamingButton.setEnabled(true);
            // playerState 4 or 5 is treated as playing throughout this method.
            if (galleryModel.playerState == 4
                    || galleryModel.playerState == 5)
                stopPlayVideoButton.setVisibility(View.VISIBLE);
            else
                stopPlayVideoButton.setVisibility(View.INVISIBLE);
            displayModeButton.setImageResource(R.drawable.gallery_button_360_panoramic_normal);
        } else {
            // In the 360 modes streaming is dimmed to alpha 100 of 255 and disabled. Modes 1, 2
            // and 3 each get their icon and show the file-type button.
            streamingButton.setImageAlpha(100);
            streamingButton.setEnabled(false);
            if (galleryModel.displayMode == 0)
                displayModeButton.setImageResource(R.drawable.gallery_button_360_motion_normal);
            else if (galleryModel.displayMode == 1) {
                displayModeButton.setImageResource(R.drawable.gallery_button_360_motion_normal);
                fileTypeButton.setVisibility(View.VISIBLE);
            } else if (galleryModel.displayMode == 2) {
                displayModeButton.setImageResource(R.drawable.gallery_button_360_touch_normal);
                fileTypeButton.setVisibility(View.VISIBLE);
            } else {
                displayModeButton.setImageResource(R.drawable.gallery_button_360_vr_normal);
                fileTypeButton.setVisibility(View.VISIBLE);
            }
            // While a video plays, the arrows and file-type button give way to the stop button.
            if (galleryModel.playerState == 4
                    || galleryModel.playerState == 5) {
                previousButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                fileTypeButton.setVisibility(View.INVISIBLE);
                stopPlayVideoButton.setVisibility(View.VISIBLE);

                videoPlayer.setEnable(true);
            } else {
                // The arrows appear only when GalleryNavigator finds another 360 file before or
                // after the current one; -1 means none.
                if (GalleryNavigator.findPrevious360(galleryModel.fileBrowser, galleryModel.currentIndex) == -1)
                    previousButton.setVisibility(View.INVISIBLE);
                else
                    previousButton.setVisibility(View.VISIBLE);
                if (GalleryNavigator.findNext360(galleryModel.fileBrowser, galleryModel.currentIndex) == -1)
                    nextButton.setVisibility(View.INVISIBLE);
                else
                    nextButton.setVisibility(View.VISIBLE);
                // Inside a file group the file-type button is hidden and the player left enabled.
                if (galleryModel.inFileGroup) {
                    fileTypeButton.setVisibility(View.INVISIBLE);
                    videoPlayer.setEnable(true);
                } else {
                    // Types 1 and 5 show the 360-video play icon with zoom turned off. Type 2
                    // shows time-lapse and type 3 burst, both with the player disabled. Other
                    // types hide the button.
                    if (photoType == 1
                            || photoType == 5) {
                        fileTypeButton.setImageResource(R.drawable.gallery_singleview_play_video360);
                        videoPlayer.setEnable(true);
                        videoPlayer.setZoomInEnable(false);
                    } else if (photoType == 2) {
                        // This branch and the burst branch also set the button visible. For types
                        // 1 and 5 it keeps the visibility chosen by the display-mode block above.
                        fileTypeButton.setImageResource(R.drawable.gallery_singleview_play_timelapse);
                        fileTypeButton.setVisibility(View.VISIBLE);

                        videoPlayer.setEnable(false);
                    } else if (photoType == 3) {
                        fileTypeButton.setImageResource(R.drawable.gallery_singleview_play_burst);
                        fileTypeButton.setVisibility(View.VISIBLE);

                        videoPlayer.setEnable(false);
                    } else {
                        fileTypeButton.setVisibility(View.INVISIBLE);
                        videoPlayer.setEnable(true);
                    }
                }

                stopPlayVideoButton.setVisibility(View.INVISIBLE);
            }

        }
        // The second half sets share, delete, movie, stitch, streaming and the title. It is split
        // on whether the viewer is inside a file group.
        if (galleryModel.inFileGroup) {
            int index = galleryModel.currentIndex;
            FileDatabase db = galleryModel.fileBrowser;
            returnButton.setVisibility(View.VISIBLE);
            singleDeleteButton.setVisibility(View.VISIBLE);
            // Share and display mode need a valid file that is no longer loading in the viewer.
            // Display mode further needs a spherical file that is already stitched.
            if(galleryView!=null && db.isFileValid(index))
            {
                if(galleryView.isLoading(index))
                {
                    singleShareButton.setVisibility(View.INVISIBLE);
                    displayModeButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (db.isSphericalFile(index)&&db.isStitched(index)) {
                        displayModeButton.setVisibility(View.VISIBLE);
                    } else {
                        displayModeButton.setVisibility(View.INVISIBLE);
                    }
                    singleShareButton.setVisibility(View.VISIBLE);
                }
            } else {
                    singleShareButton.setVisibility(View.INVISIBLE);
                    displayModeButton.setVisibility(View.INVISIBLE);
            }
            // A movie can only be made from a group with at least two files; otherwise the
            // disabled icon shows.
            if (galleryModel.fileBrowser.getFileCount() > 1) {
                createMovieButton.setEnabled(true);
                createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_normal);
            } else {
                createMovieButton.setEnabled(false);
                createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_disable);
            }
            createStitchButton.setVisibility(View.INVISIBLE);
            streamingButton.setImageAlpha(100);
            streamingButton.setEnabled(false);
            // The group title reads time-lapse for photo type 2 and continuous shooting for any
            // other type.
            if (photoType == 2)
                titleText.setText(getResources().getString(R.string.timalapse_shooting));
            else
                titleText.setText(getResources().getString(R.string.continuous_shooting));
        } else {
            // Outside a group the title is blank, and the file's error flag from the grid adapter
            // replaces the loading check.
            int index = galleryModel.currentIndex;
            FileDatabase db = galleryModel.fileBrowser;
            titleText.setText("");
            returnButton.setVisibility(View.VISIBLE);
            singleDeleteButton.setVisibility(View.VISIBLE);
            // Without a grid adapter (after releaseHeaderGridView) share and display mode stay
            // hidden.
            if(galleryModel.gridAdapter!=null && db.isFileValid(index))
            {
                if(galleryModel.gridAdapter.isFileError(index))
                {
                    singleShareButton.setVisibility(View.INVISIBLE);
                    displayModeButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (db.isSphericalFile(index)&&db.isStitched(index)) {
                        displayModeButton.setVisibility(View.VISIBLE);
                    } else {
                        displayModeButton.setVisibility(View.INVISIBLE);
                    }
                    singleShareButton.setVisibility(View.VISIBLE);
                }
            } else {
                singleShareButton.setVisibility(View.INVISIBLE);
                displayModeButton.setVisibility(View.INVISIBLE);
            }
            // Photo types 2 and 3 can make a movie when the entry holds more than one file. Type 1
            // can stitch when multiPhotos is true. Types 0, 4, 5 and 6 disable every creation
            // tool. Unknown types leave the buttons untouched.
            switch (photoType) {
                case 2:
                case 3:
                    // getFileCount with an index counts the files inside that entry, not the whole
                    // gallery.
                    if (galleryModel.fileBrowser.getFileCount(galleryModel.currentIndex) > 1) {
                        createMovieButton.setEnabled(true);
                        createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_normal);
                        createStitchButton.setVisibility(View.INVISIBLE);
                        streamingButton.setImageAlpha(100);
                        streamingButton.setEnabled(false);
                    } else {
                        createMovieButton.setEnabled(false);
                        createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_disable);
                        createStitchButton.setVisibility(View.INVISIBLE);
                        streamingButton.setImageAlpha(100);
                        streamingButton.setEnabled(false);
                    }
                    break;
                // An unstitched 360 video clears the movie icon to transparent and shows the
                // stitch button. A plain video keeps whatever streaming state the display-mode
                // block set.
                case 1:
                    if (multiPhotos) {
                        createMovieButton.setEnabled(false);
                        createMovieButton.setImageResource(android.R.color.transparent);
                        createStitchButton.setVisibility(View.VISIBLE);
                        streamingButton.setImageAlpha(100);
                        streamingButton.setEnabled(false);
                    } else {
                        createMovieButton.setEnabled(false);
                        createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_disable);
                        createStitchButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 0:
                case 4:
                case 5:
                case 6:
                    createMovieButton.setEnabled(false);
                    createMovieButton.setImageResource(R.drawable.gallery_button_createvideo_disable);
                    createStitchButton.setVisibility(View.INVISIBLE);
                    streamingButton.setImageAlpha(100);
                    streamingButton.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
        // Example: in panoramic mode a type-1 file has streaming enabled above, but a size of -1
        // dims and disables it here.
        if(mediaId==-1 && photoType==1)
        {
            streamingButton.setImageAlpha(100);
            streamingButton.setEnabled(false);
        }
    }
    /**
     * Sets application mode 1058 before sending 9102, so the mode is already switched when the
     * stop command is handled.
     */
    protected void stopVideoAndNotify() {
        modeApp.setMode(1058);
        dispatchCommand(9102, 0);
    }


    /**
     * Binds the spherical player and attaches the status, extra-button and tap listeners. It does
     * not start playback.
     */
    protected void initVideoPlayer() {
        logMessage("GallerySingle_VideoPlayer_Init",4);
        videoPlayerLayout = (LinearLayout) findViewById(R.id.LL_ui_singleview_VideoPlayer);
        videoPlayer = (SphericalVideoPlayer) findViewById(R.id.TV_ui_singleview_VideoPlayer);
        videoPlayer.setPlayerStatusListener(playerStatusListener);
        videoPlayer.setAdditionalButtonCallback(additionalButtonListener);
        // A single tap sends 8962 and flips the playback top bar. setPlayVideoVisible then
        // decides, from playerState, whether the bottom bar follows.
        videoPlayer.setOnClickListener(new SphericalVideoPlayer.TapListener() {

            @Override
            public void onSingleTap(MotionEvent event) {
                logMessage("TV_ui_singleview_VideoPlayer onClick",4);
                dispatchCommand(8962,0);
                if(playVideoTopLayout.getVisibility()==LinearLayout.VISIBLE){
                    setPlayVideoVisible(false, true);
                }else{
                    setPlayVideoVisible(true, true);
                }
            }

            @Override
            public void onDoubleTap(MotionEvent event) {
                logMessage("TV_ui_singleview_VideoPlayer onDoubleClick",4);

            }

        });

    }

    /**
     * Player states 5 and 1 count as playing.
     */
    protected boolean isVideoPlaying()
    {
        return videoPlayer.getState()==5||videoPlayer.getState()==1;
    }

    /**
     * Plays frames pushed through updateVideoFrame (player mode 3) rather than a file. The render
     * thread is started and interaction and view type set before play.
     */
    protected void startVideoPlayback() {
        videoPlayer.startRenderThread();
        // Mode 3 here versus mode 1 in playVideoFile is the only difference between frame input
        // and file input.
        videoPlayer.setPlayerMode(3);
        videoPlayer.setInteractiveMode(galleryModel.interactiveMode);
        videoPlayer.setViewType(galleryModel.viewType);
        // VR display mode (3) switches the player to view mode 1 before play starts.
        if (galleryModel.displayMode == 3)
            setVideoViewMode(1);
        videoPlayer.play();
    }

    /**
     * Queues one frame for the player only while it is in state 2. In any other state the frame is
     * dropped and false is returned.
     */
    protected boolean updateVideoFrame(Bitmap img, int width, int height) {
        logMessage("GallerySingle_VideoPlayer_UpdateFrame "+img,4);
        boolean result = false;
        int playerState = videoPlayer.getState();
        if (playerState == 2) {
            videoPlayer.enqueueBitmap(img, width, height);
            result = true;
        } else {
            logMessage("360 Player Can't Update Frame " + playerState, 4);
        }
        return result;
    }
    /**
     * Plays a video file through the spherical player in mode 1. The view type and interaction
     * mode come from galleryModel, as in startVideoPlayback.
     */
    protected void playVideoFile(String path)
    {
        videoPlayer.startRenderThread();
        videoPlayer.setPlayerMode(1);
        videoPlayer.setViewType(galleryModel.viewType);
        videoPlayer.setVideoFilePath(path);
        videoPlayer.setInteractiveMode(galleryModel.interactiveMode);
        if (galleryModel.displayMode == 3)
            setVideoViewMode(1);
        videoPlayer.play();
    }
    /**
     * Pass-through to the player. setDisplayMode uses 1 for touch and 2 for motion and VR.
     */
    protected void setVideoInteractiveMode(int interactiveMode) {
        videoPlayer.setInteractiveMode(interactiveMode);

    }

    /**
     * Pass-through. This class uses 1 for VR and 0 for panoramic.
     */
    protected void setVideoViewMode(int viewMode) {
        videoPlayer.setViewMode(viewMode);

    }

    /**
     * Stops the player only in states 2 to 5 (see canDestroyVideo); otherwise it only logs.
     */
    protected void destroyVideoPlayer() {
        if (canDestroyVideo())
            videoPlayer.stop();
        else
            logMessage("Can Not Destroy",4);
    }

    /**
     * Shows both the player's layout and the player view; nothing is started.
     */
    protected void enableVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Enable " + getVideoPlayerState(),4);
        videoPlayerLayout.setVisibility(View.VISIBLE);
        videoPlayer.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the layout and the player; playback state is left as it is.
     */
    protected void disableVideoPlayer() {
        logMessage("[Video Player]GallerySingle_VideoPlayer_Disable",4);
        videoPlayerLayout.setVisibility(View.INVISIBLE);
        videoPlayer.setVisibility(View.INVISIBLE);
    }
    /**
     * Switches the single view between panoramic (0), touch (2), motion (1) and VR (any other
     * value). It writes displayMode, interactiveMode, viewType and playerState into galleryModel,
     * moves the player accordingly, then rebuilds the top buttons.
     */
    protected void setDisplayMode(int mode) {
        boolean showFileType = false;
        logMessage("GallerySingle_SetDisplayMode "+mode+" "+getVideoPlayerState(),4);
        if (mode == 0) {
            displayModeButton.setImageResource(R.drawable.gallery_button_360_panoramic_normal);
            galleryModel.displayMode = 0;
            // Panoramic sets playerState to 6, stops the player and shows all bars with the
            // thumbnail strip.
            galleryModel.playerState = 6;
            galleryModel.interactiveMode = 0;
            setVideoViewMode(0);
            destroyVideoPlayer();
            showInformation(true, true, false);
            boolean is360 = galleryModel.fileBrowser.isSphericalFile(galleryModel.currentIndex);
            boolean isStitch = galleryModel.fileBrowser.isStitched(galleryModel.currentIndex);
            // The stitch-related layout is requested only for a 360 file that is not yet stitched.
            if (is360 && !isStitch)
                showFileType = true;
        } else if (mode == 2) {
            // All three 360 modes first put the application in mode 1059 and reset viewType to 0.
            displayModeButton.setImageResource(R.drawable.gallery_button_360_touch_normal);
            modeApp.setMode(1059);
            galleryModel.displayMode = 2;
            galleryModel.interactiveMode = 1;
            galleryModel.viewType = 0;
            // In the 360 modes, player state 2 only has its interaction changed. State 1 is
            // restarted through startVideoPlayback. Any other state just has the player shown,
            // with playerState recorded as 1.
            if (getVideoPlayerState() == 2) {
                setVideoInteractiveMode(galleryModel.interactiveMode);
                // Touch mode hands every button back at once, undoing the lock taken when the
                // display-mode button was clicked.
                modeApp.enableTransitions(268435455L);

            } else if (getVideoPlayerState() == 1) {
                galleryModel.playerState = 1;
                enableVideoPlayer();
                startVideoPlayback();
            } else {
                galleryModel.playerState = 1;
                enableVideoPlayer();
            }
        } else if (mode == 1) {
            displayModeButton.setImageResource(R.drawable.gallery_button_360_motion_normal);
            modeApp.setMode(1059);
            galleryModel.displayMode = 1;
            galleryModel.interactiveMode = 2;
            galleryModel.viewType = 0;
            if (getVideoPlayerState() == 2) {
                setVideoInteractiveMode(galleryModel.interactiveMode);
                // Motion and VR, when the player is already in state 2, send 9105 instead of
                // re-enabling the buttons here.
                dispatchCommand(9105, 0);
            } else if (getVideoPlayerState() == 1) {
                galleryModel.playerState = 1;
                enableVideoPlayer();
                startVideoPlayback();
            } else {
                galleryModel.playerState = 1;
                enableVideoPlayer();
            }
            // Motion mode shows the bars but not the thumbnail strip.
            showInformation(true, false, false);
        } else {
            displayModeButton.setImageResource(R.drawable.gallery_button_360_vr_normal);
            modeApp.setMode(1059);
            galleryModel.displayMode = 3;
            galleryModel.interactiveMode = 2;
            galleryModel.viewType = 0;
            if (getVideoPlayerState() == 2) {
                setVideoInteractiveMode(galleryModel.interactiveMode);
                // VR also switches the running player to view mode 1.
                setVideoViewMode(1);
                dispatchCommand(9105, 0);
            } else if (getVideoPlayerState() == 1) {
                galleryModel.playerState = 1;
                enableVideoPlayer();
                startVideoPlayback();
            } else {
                galleryModel.playerState = 1;
                enableVideoPlayer();
            }

        }
        // Called for every mode, so the top bar always matches the new displayMode and
        // playerState.
        updateSingleTopLayout(galleryModel.fileBrowser.getFileType(galleryModel.currentIndex), showFileType, galleryModel.fileBrowser.getFileSize(galleryModel.currentIndex));
    }
    /**
     * Reads the player's current state; the player must already be bound.
     */
    protected int  getVideoPlayerState(){
        return this.videoPlayer.getState();
    }

    /**
     * Delegates to galleryView.refreshItem; the viewer must exist.
     */
    protected void refreshGalleryViewItem(int originIndex) {
        galleryView.refreshItem(originIndex);
    }

    /**
     * States 2, 3, 4 and 5 allow stop; states such as 0 and 1 do not.
     */
    protected boolean canDestroyVideo(){
        return videoPlayer.getState()==2
                || videoPlayer.getState()==3
                || videoPlayer.getState()==4
                || videoPlayer.getState()==5;
    }

    /**
     * One bit per single-view button: return 2^27, share 2^25, delete 2^26, create movie 2^24,
     * stitch 2^16, next 2^21, previous 2^20, stop 2^19, file type 2^18. Streaming and display mode
     * keep the starting 2^17, and unknown views get 0.
     */
    private long getSingleButtonFlag(View v) {
        // The starting value only survives for the streaming and display-mode cases, which break
        // without assigning.
        long buttonFlag = 131072L;
        switch (v.getId()) {
            default:
                buttonFlag = 0L;
                break;
            case R.id.IB_ui_singleview_btnReturn:
                buttonFlag = 134217728L;
                break;
            case R.id.IB_ui_singleview_btnShareTab:
                buttonFlag = 33554432L;
                break;
            case R.id.IB_ui_singleview_btnDeleteTab:
                buttonFlag = 67108864L;
                break;
            case R.id.IB_ui_singleview_btnCreateMovieTab:
                buttonFlag = 16777216L;
                break;
            case R.id.IB_ui_singleview_btnCreate360StitchMovieTab:
                buttonFlag = 65536L;
                break;
            case R.id.IB_ui_singleview_btnStreamingVideoTab:
            case R.id.IB_ui_singleview_btnDisplayModeTab:
                break;
            case R.id.IB_ui_singleview_Next:
                buttonFlag = 2097152L;
                break;
            case R.id.IB_ui_singleview_Previous:
                buttonFlag = 1048576L;
                break;
            case R.id.IB_ui_singleview_StopPlayVideo:
                buttonFlag = 524288L;
                break;
            case R.id.IB_ui_singleview_FileType:
                buttonFlag = 262144L;
                break;

        }
        return buttonFlag;
    }

    /**
     * Sends 9118 and removes the Cancel button so it cannot be pressed twice. The text becomes the
     * cancel string until the panel changes again.
     */
    protected void cancelUpload() {
        dispatchCommand(9118, 0);
        uploadCancelButton.setEnabled(false);
        uploadCancelButton.setVisibility(ImageButton.INVISIBLE);
        uploadingText.setText(R.string.cancel);
    }

    /**
     * Starts loadMediaRunnable on a new plain thread each call; nothing here stops two loads from
     * overlapping.
     */
    public void startLoadMediaThread() {
        new Thread(loadMediaRunnable).start();
    }

    /**
     * Opens the media groups, adds any new demo files, builds one grouped view and loads it into
     * both file lists. isLoaded is set only after both loads return.
     */
    public Runnable loadMediaRunnable = new Runnable() {
        @Override
        public void run() {
            // A new MediaGroupUtil replaces whatever pageState held before, and must be opened
            // before any query.
            pageState.mediaGroups = new MediaGroupUtil(context);
            pageState.mediaGroups.open();
            // Runs before createView so newly imported demo files are part of the view.
            importDemoMedia();

            // The arguments are 1, the current pageIndex and false. The same view object is loaded
            // into both lists.
            FileDatabaseView finalH = pageState.mediaGroups.createView(1, pageState.pageIndex, false);
            // The phone's list (the grid's, which FileControl keeps) and the single view's list get
            // the same query result; the view comes grouped.
            pageState.storeState.database.loadView(finalH, 1);
            galleryModel.fileBrowser.loadView(finalH, 1);
            logMessage("Debug 11111", 4);
            // Set last, so a reader that sees true knows both lists have been loaded.
            galleryModel.isLoaded = true;
        }
    };

    // A delete from the single view: "deleting" until 12324 dismisses it.
    protected void showDeletingDialog(int index) {
        DialogHelper.showProgressDialog(this, true, false, 0, getResources().getString(R.string.deleting), null, 0, "");
    }

    /**
     * false dismisses every dialog DialogHelper has open for this activity. true opens a progress
     * dialog with a maximum of 100 and a Cancel button tied to command 9112.
     */
    protected void showStitchingDialog(boolean isStitching) {
        if (!isStitching) {
            DialogHelper.dismissDialogs(this);
        } else {
            DialogHelper.showProgressDialog(this, true, false, 100,
                    getResources().getString(R.string.stitching) + "\r\n",
                    getResources().getString(R.string.cancel),
                    9112, "");
        }
    }

    /**
     * At 100 the dialog switches to "complete" text and an OK button sending 9111. Below 100 it
     * keeps "Stitching", e.g. at 57 of 100, with Cancel sending 9112.
     */
    protected void showStitchingProgress(int progress) {
        if (progress == 100) {
            DialogHelper
                    .updateProgressWithButton(this,
                            getResources().getString(R.string.stitching_complete)
                                    + "\r\n", progress, 100, "", getResources()
                                    .getString(R.string.ok),
                            9111);
        } else {
            DialogHelper.updateProgressWithButton(this,
                    getResources().getString(R.string.stitching) + "\r\n",
                    progress, 100, "", getResources().getString(R.string.cancel),
                    9112);
        }
    }

    // Adds files found in DCIM/DEMO that the media database does not know yet
    private void importDemoMedia() {
        // New rows get indexes counting up from the last one in the database, one per file not yet
        // known.
        int mediaIndex = pageState.mediaGroups.getLastIndex();
        // The folder is DCIM/DEMO under the external storage root.
        String demoSrcMediaPath = Environment.getExternalStorageDirectory().getPath()
                +"/DCIM/DEMO";
        ArrayList<String> demoSrcMediaPathArray = new ArrayList<String>();
        FileNameUtil.listFiles(demoSrcMediaPath, demoSrcMediaPathArray);

        for(int i = 0; i < demoSrcMediaPathArray.size(); i++){
            String currentPath = demoSrcMediaPathArray.get(i);
            // The .thm copies made below sit in the same folder and are no media of their own.
            if (FileNameUtil.getExtension(currentPath).equals("thm")) {
                continue;
            }
            // The directory keeps its trailing slash. Example: ".../DCIM/DEMO/a.jpg" splits into
            // ".../DCIM/DEMO/" and "a.jpg", and contains() is asked about exactly that pair.
            String directoryName = currentPath.substring(0, currentPath.lastIndexOf("/")+1);
            String mediaName = currentPath.substring(currentPath.lastIndexOf("/")+1, currentPath.length());
            if(!pageState.mediaGroups.contains(directoryName, mediaName)){
                // Only files not yet in the database take an index, so indexes stay consecutive
                // for the new rows.
                mediaIndex = mediaIndex + 1;

                long photoTakenTime = System.currentTimeMillis();
                long downloadedTime = System.currentTimeMillis();
                // Every demo file is recorded at 3840 by 1920 with both times set to now, whatever
                // its real content. The remaining constants are passed as they stand.
                pageState.mediaGroups.insertLocalFile(mediaName, directoryName, 1L, 1, 1, 3840, 1920, 0,
                        photoTakenTime, downloadedTime, mediaIndex, 1, true, true, true,
                        false, false, true, true);
                String thumb = currentPath;
                // Same name with a "thm" extension, beside the original; for example a.jpg gets
                // a.thm.
                String thumbthm = FileNameUtil.replaceExtension(currentPath, "thm");
                // The row is already inserted, so a failed copy leaves the record without its .thm
                // file. The error is printed and the loop goes on.
                try {
                    FileNameUtil.copyFile(thumb, thumbthm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Which live service the chooser picked. None is the starting value until a button is pressed.
     */
    enum BroadcastTarget {
        Youtube,
        Facebook,
        None
    }
}
