/*
 * Shows the camera's photos one at a time in a horizontal scroll view, with a top bar (return,
 * delete) and a navigation bar toggled by taps and scroll gestures. Buttons, keys, touches and
 * lifecycle callbacks do not act directly: they become numbered UI messages sent through modeMain.
 * Replies come back through onMessage to ThumbnailHandler, which calls the protected methods here.
 * onCreate wires the shared state and sends 12033, and the views are built only when that message
 * is handled, so the view fields stay null until then. User actions check a transition bit,
 * disable transitions, then dispatch; handlers later call enableTransitions(268435455L).
 */
package ui_Controller.ui_Thumbnail;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;
import GeneralFunction.DisplayUtil;
import GeneralFunction.fileControl.FileControl;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mode.UiMessage;

import com.abilitycorp.Pocket360.R;

import java.io.File;

import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.CustomWidget.SingleHorizontalScrollView.preview.PreviewAdapter;
import ui_Controller.paths.StoragePaths;
import ui_Controller.state.AppState;
import ui_Controller.state.CameraState;
import ui_Controller.ui_Gallery.ui_CameraGallery.CameraGalleryData;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Keeps the bar visibility, current index, file name and display list in appData.controllerState
 * rather than in its own fields, so ThumbnailHandler can read and change them.
 */
public class UI_ThumbnailController extends BaseDialogActivity {

    private NavigationBarWidget navBarController;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int displayMode = -1;
    private ThumbnailHandler handler = null;

    /**
     * The application object, cast in onCreate. Each dispatch method checks it for null and only
     * logs when it is missing.
     */
    protected UI_ModeMain modeMain = null;
    protected PowerManager.WakeLock wakeLock = null;

    /**
     * These three point into modeMain.appState once onCreate has run; ThumbnailHandler reads them
     * directly.
     */
    protected CameraGalleryData galleryData = null;
    protected CameraState mediaData = null;
    protected AppState appData = null;

    private LinearLayout navigationBar = null;
    private LinearLayout topLayout = null;
    private LinearLayout normalTopLayout = null;
    private ImageButton returnButton = null;
    private ImageButton deleteButton = null;

    /**
     * Created in initSingleView. selectItem keeps the scroll view's items and the loader's entries
     * aligned by removing the same index from both.
     */
    private SingleHorizontalScrollView singleView = null;
    private FrameLoader frameLoader = null;
    private PreviewAdapter singleViewDataAdapter = null;

    private LinearLayout emptyLayout = null;
    private ImageView galleryEmptyIcon = null;
    private TextView galleryEmptyText = null;

    private LinearLayout busyLayout = null;
    private ImageView busyIcon = null;
    private TextView deletingText = null;
    private Button cancelButton = null;

    /**
     * Keeps currentIndex and currentFileName in step with the page the scroll view reports, so a
     * delete acts on the photo on screen. The name is the thumbnail name of the display-list path,
     * which deleteQuickViewFile later appends to quickViewDir.
     */
    private SingleHorizontalScrollView.CurrentIndexListener currentIndexListener = new SingleHorizontalScrollView.CurrentIndexListener() {

        @Override
        public void onCurrentChanged(int index, View view) {
            appData.controllerState.currentIndex = index;
            String sFilePath;

            sFilePath = appData.controllerState.displayList.getFilePath(index);

            appData.controllerState.currentFileName = FileControl.getThumbnailName(sFilePath);
            log("onCurrentImgChanged ulIndex:" + index + ", szCurrentFileName: " + appData.controllerState.currentFileName, 3);
        }
    };

    /**
     * Flag 1 toggles the bars through 8962 and flag 2 hides them through 8964; other flags are
     * ignored.
     */
    private SingleHorizontalScrollView.ScrollActionListener scrollListener = new SingleHorizontalScrollView.ScrollActionListener() {

        @Override
        public void onScrollAction(int directionFlag, PointF point) {
            switch (directionFlag) {
                case 1:
                    dispatchCommand(8962, 0);
                    break;
                case 2:
                    dispatchCommand(8964, 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only a non-primary pointer going down matters: it sends 8961, which hides the bars. The
     * action is masked so the pointer-index bits do not hide that case.
     */
    private SingleHorizontalScrollView.TouchListener touchListener = new SingleHorizontalScrollView.TouchListener() {

        @Override
        public void onItemTouch(int index, MotionEvent event) {
            log("pfSingleOnItemTouchListener:" + index + " event:" + event.getAction(), 3);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    dispatchCommand(8961, 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Gallery (1) and setup (3) each check their own transition bit, set nextState, disable all
     * transitions and send 8449 or 8460. Live view (2) is only logged, and when a bit is not
     * allowed the press does nothing.
     */
    private NavigationBarWidget.NavigationListener buttonListener = new NavigationBarWidget.NavigationListener() {
        @Override
        public void onModeSelected(int selectedMode) {
            log("ButtonId:" + selectedMode, 4);
            switch (selectedMode) {
                case 1:
                    log("press gallery", 4);
                    if (modeMain.isTransitionAllowed(33554432L) == true) {
                        appData.controllerState.nextState = 81;
                        modeMain.disableTransitions(268435455L);
                        dispatchCommand(8449, 0);
                    }
                    break;
                case 2:
                    log("press live view", 4);
                    break;
                case 3:
                    log("press setup", 4);
                    if (modeMain.isTransitionAllowed(8388608L) == true) {
                        appData.controllerState.nextState = 82;
                        modeMain.disableTransitions(268435455L);
                        dispatchCommand(8460, 0);
                    }
                    break;
                default:
                    log("error press", 4);
                    break;
            }
        }
    };

    /**
     * Delete sends 9985 to start the confirm flow. Return sets nextState 80 and sends 32768, the
     * same code as the back key, which handleMessage turns into the switch to live view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.IB_ui_Thumbnail_btnDeleteTab:
                    log("press thumbnail delete", 3);
                    if (modeMain.isTransitionAllowed(67108864L) == true) {
                        modeMain.disableTransitions(268435455L);
                        dispatchCommand(9985, 0);
                    }
                    break;
                case R.id.IB_ui_Thumbnail_btnReturn:
                    log("press thumbnail return", 3);
                    if (modeMain.isTransitionAllowed(134217728L) == true) {
                        appData.controllerState.nextState = 80;
                        modeMain.disableTransitions(268435455L);
                        dispatchCommand(32768, 0);
                    }
                    break;
                default:
                    log("error press", 3);
                    break;
            }
        }
    };

    /**
     * Prints only when logLevel is below Logger.logLevel, so level 0 messages show whenever
     * Logger.logLevel is above 0. Everything goes out at error priority.
     */
    private void log(String msg, int logLevel) {
        if (logLevel < Logger.logLevel)
            Log.e("UI_ThumbnailController", msg);
    }

    /**
     * Before onCreate assigns modeMain, a command is only logged at level 0 and is lost; otherwise
     * it goes to sendUiMessage with the given delay.
     */
    @Override
    public void dispatchCommand(int what, long delayMillis) {
        if (modeMain != null) modeMain.sendUiMessage(new UiMessage(what), delayMillis);
        else
            log(
                    "SendUiMsg error!! Msg=" + what,
                    0
            );
    }

    @Override
    public void dispatchAction(UiMessage messageAction, long delayMillis) {
        if (modeMain != null) modeMain.sendUiMessage(messageAction, delayMillis);
        else
            log(
                    "SendUiMsg error!! MsgEx=" + messageAction.getMessage().what,
                    0
            );
    }

    @Override
    public void dispatchDelayedCommand(int what, long delayMillis) {
        if (modeMain != null) modeMain.sendAidMessage(what, delayMillis);
        else log("UI_SendAidMsg error!!", 0);
    }

    @Override
    public void onDelayedMessage(Message msg) {
        log(
                "AidServer_Handler:0x" + Integer.toHexString(msg.what),
                3
        );
        switch (msg.what) {
            default:
                break;
        }
    }

    /**
     * Screen size must be read before 12033 is sent, because the scroll config, adapter and busy
     * text size use it. registerActivity(1808) makes handleMessage route the 12033 sent at the end
     * to handleViewMessage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate", 3);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        displayMode = 2;
        setContentView(R.layout.ui_thumbnail_land);
        handler = new ThumbnailHandler(this);
        modeMain = (UI_ModeMain) getApplication();
        appData = modeMain.appState;
        mediaData = appData.cameraState;
        galleryData = appData.cameraState.galleryConfig;
        modeMain.registerActivity(1808, this);
        modeMain.preferences = getPreferences(Context.MODE_PRIVATE);
        modeMain.preferencesEditor = modeMain.preferences.edit();

        dispatchCommand(
                12033,
                0
        ); //MSG_UI_SYSTEM_ACTIVITY_INIT
    }

    /**
     * Each lifecycle step sends its own code (12034 resume, 12035 pause, 12036 stop, 12037
     * destroy) with 1792 in the "mode" entry; the superclass call always comes first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UiMessage msgEx = new UiMessage(12034);
        msgEx.put("mode", 1792);
        dispatchAction(msgEx, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        UiMessage msgEx = new UiMessage(12035);
        msgEx.put("mode", 1792);
        dispatchAction(msgEx, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        UiMessage msgEx = new UiMessage(12036);
        msgEx.put("mode", 1792);
        dispatchAction(msgEx, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiMessage msgEx = new UiMessage(12037);
        msgEx.put("mode", 1792);
        dispatchAction(msgEx, 0);
    }

    /**
     * Every reply from modeMain goes to the one ThumbnailHandler created in onCreate.
     */
    @Override
    public void onMessage(Message msg) {
        handler.handleMessage(msg);
    }

    /**
     * Called from the 12033 handler after displayList and currentIndex are set. initSingleView
     * needs both, and initBusyLayout must run before any setBusy call.
     */
    protected void initViews() {
        initNavigationBar();
        initEmptyLayout();
        initSingleView();
        initBusyLayout();
    }

    /**
     * The top bar starts invisible, matching isNavigationVisible = false set during 12033.
     */
    private void initNavigationBar() {
        topLayout = (LinearLayout) findViewById(R.id.LL_ui_Thumbnail_TopLayout);
        normalTopLayout = (LinearLayout) findViewById(
                R.id.LL_ui_Thumbnail_NormalTopLayout
        );
        returnButton = (ImageButton) findViewById(R.id.IB_ui_Thumbnail_btnReturn);
        deleteButton = (ImageButton) findViewById(R.id.IB_ui_Thumbnail_btnDeleteTab);
        navigationBar = (LinearLayout) findViewById(
                R.id.LL_ui_Thumbnail_NavigationBar
        );
        topLayout.setVisibility(View.INVISIBLE);
        navBarController = new NavigationBarWidget(
                this,
                (ViewGroup) findViewById(R.id.LL_ui_Thumbnail_NavigationBar),
                4,
                false
        );
        navBarController.setListener(buttonListener);
        deleteButton.setImageResource(R.drawable.gallery_button_delete_normal);
        returnButton.setImageResource(R.drawable.gallery_button_arrowback_normal);
        deleteButton.setOnClickListener(clickListener);
        returnButton.setOnClickListener(clickListener);
        // Owns the pressed image and the transition lock around a tap. On ACTION_DOWN it disables
        // transitions with 201326591, which is 0x0BFFFFFF and so leaves out the 67108864
        // (0x04000000) bit the click handler checks. Returning false for down, up and in-bounds
        // moves lets the button's own click handling continue. A cancel or a move outside the
        // bounds returns true and re-enables the full mask. If the bit is not allowed, every event
        // is consumed.
        deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean isHandled = true;
                if (modeMain.isTransitionAllowed(67108864L) == true) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        modeMain.disableTransitions(201326591L);
                        deleteButton.setImageResource(
                                R.drawable.gallery_button_delete_press
                        );
                    }
                    // dragging outside the button, or a cancelled touch, cancels the press
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE && (event.getX() < 0 || event.getX() > deleteButton.getWidth() || event.getY() < 0 || event.getY() > deleteButton
                            .getHeight())) {
                        view.setPressed(false);
                        modeMain.enableTransitions(
                                268435455L
                        );
                        deleteButton.setImageResource(
                                R.drawable.gallery_button_delete_normal
                        );
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            deleteButton.setImageResource(
                                    R.drawable.gallery_button_delete_normal
                            );
                        }
                        isHandled = false;
                    }
                }

                return isHandled;
            }
        });
        // Same pattern as the delete button. Here 134217727 is 0x07FFFFFF, which leaves out the
        // 134217728 bit that both this listener and the return click check.
        returnButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean isHandled = true;
                if (modeMain.isTransitionAllowed(134217728L) == true) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        modeMain.disableTransitions(
                                134217727L
                        );
                        returnButton.setImageResource(
                                R.drawable.gallery_button_arrowback_press
                        );
                    }
                    // dragging outside the button, or a cancelled touch, cancels the press
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE && (event.getX() < 0 || event.getX() > returnButton.getWidth() || event.getY() < 0 || event.getY() > returnButton
                            .getHeight())) {
                        view.setPressed(false);
                        modeMain.enableTransitions(
                                268435455L
                        );
                        returnButton.setImageResource(
                                R.drawable.gallery_button_arrowback_normal
                        );
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            returnButton.setImageResource(
                                    R.drawable.gallery_button_arrowback_normal
                            );
                        }
                        isHandled = false;
                    }
                }
                return isHandled;
            }
        });
    }

    /**
     * While visible, the overlay consumes every touch, so nothing under it reacts during a delete;
     * the cancel button stays hidden. The text size is a thirtieth of the screen height converted
     * to sp: a 1080 px height gives 36 px.
     */
    private void initBusyLayout() {
        busyLayout = (LinearLayout) findViewById(R.id.LL_ui_Thumbnail_BusyLayout);
        busyIcon = (ImageView) findViewById(R.id.IV_ui_Thumbnail_BusyIcon);
        deletingText = (TextView) findViewById(R.id.TV_ui_Thumbnail_Deleting);
        cancelButton = (Button) findViewById(R.id.B_ui_Thumbnail_Delete_Cancel);
        busyLayout.setVisibility(View.INVISIBLE);
        busyLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        busyIcon.setImageResource(R.drawable.system_busywhite_01);
        deletingText.setText(getResources().getString(R.string.deleting));
        deletingText.setTextSize(
                DisplayUtil.pxToSp(this, screenHeight / 30)
        );
        deletingText.setTextColor(getResources().getColor(R.color.white));
        cancelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the animation drawable again on every call before starting or stopping it, and casts it
     * to AnimationDrawable. busyIcon must exist, so initBusyLayout has to run first.
     */
    protected void setBusy(boolean isBusy) {
        busyIcon.setImageResource(R.drawable.anim_busy_white_background);
        if (isBusy) {
            busyLayout.setVisibility(View.VISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).start();
        } else {
            busyLayout.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).stop();
        }
    }

    /**
     * Frames are kept in the memory cache only, since the disk cache is off, and decoded on 3
     * threads.
     */
    private void initSingleView() {
        FrameLoader.LoadOptions options = new FrameLoader.LoadOptions();
        options.cachePath = StoragePaths.runTimeDir;
        options.maxImagePixels = 11059200;
        options.thumbnailPixels = 76800;
        options.threadCount = 3;
        options.quality = 100;

        options.useDiskCache = false;
        options.useMemoryCache = true;
        options.autoRecycle = true;
        frameLoader = new FrameLoader(options);

        singleView = (SingleHorizontalScrollView) findViewById(
                R.id.LHSV_SingleView
        );
        log("InitSingleView", 4);
        singleViewDataAdapter = new PreviewAdapter(
                this,
                appData.controllerState.displayList,
                screenWidth,
                screenHeight
        );

        singleView.setCurrentIndexListener(currentIndexListener);

        singleView.setScrollActionListener(scrollListener);
        singleView.setTouchListener(touchListener);

        SingleHorizontalScrollView.ScrollConfig config = new SingleHorizontalScrollView.ScrollConfig();

        config.adapter = singleViewDataAdapter;
        config.frameLoader = frameLoader;
        config.type = 1;
        config.width = screenWidth;
        config.height = screenHeight;
        config.frameLoader = frameLoader;

        // Starts at currentIndex, which is 0 right after 12033.
        singleView.setup(config, appData.controllerState.currentIndex);
    }

    /**
     * The name is appended to quickViewDir with no separator, so quickViewDir must end with one
     * for the path to land inside that folder. A missing file is simply skipped.
     */
    protected void deleteQuickViewFile(String szCurrentFileName) {
        File file = new File(
                StoragePaths.quickViewDir + szCurrentFileName
        );
        if (file.exists()) {
            file.delete();
            log("quick view flie delete", 4);
        }
        log("camera have no quick view flie exists", 4);
    }

    /**
     * Removes rather than selects: it drops the entry at index from both the scroll view and the
     * frame loader, then refreshes, so later entries shift down by one in both.
     */
    protected void selectItem(int index) {
        singleView.removeItem(index);

        frameLoader.remove(index);

        singleView.refresh();
    }
    /**
     * Used by 8480 to move back to the stored index.
     */
    protected void scrollToItem(int index) {
        singleView.scrollTo(index);
    }

    /**
     * Starts invisible. While shown it consumes every touch, and on release it re-enables
     * transitions and sends 8962 to toggle the bars.
     */
    private void initEmptyLayout() {
        emptyLayout = (LinearLayout) findViewById(R.id.LL_ui_Thumbnail_emptyLayout);
        galleryEmptyIcon = (ImageView) findViewById(R.id.IV_ui_Thumbnail_galleryEmpty);
        galleryEmptyText = (TextView) findViewById(
                R.id.TV_ui_Thumbnail_galleryEmptyText
        );
        emptyLayout.setVisibility(View.INVISIBLE);
        galleryEmptyIcon.setImageResource(R.drawable.misc_gallery_empty);
        galleryEmptyText.setText(getResources().getString(R.string.no_photo));

        emptyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    modeMain.enableTransitions(268435455L);
                    dispatchCommand(8962, 0);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Both bars always change together, and the flag only adds a 250 ms enter or exit animation to
     * each. Callers go through ThumbnailHandler.updateNavigationVisible, which keeps
     * isNavigationVisible in step.
     */
    protected void setNavigationVisible(boolean isVisible, boolean animation) {
        if (isVisible) {
            navigationBar.setVisibility(View.VISIBLE);
            if (animation) {
                navigationBar.startAnimation(
                        GeneralFunction.AnimationUtil.navigationBarAnimation(true, 250)
                );
            }
            topLayout.setVisibility(View.VISIBLE);
            if (animation) {
                topLayout.startAnimation(
                        GeneralFunction.AnimationUtil.topBarAnimation(true, 250)
                );
            }
        } else {
            navigationBar.setVisibility(View.INVISIBLE);
            if (animation) {
                navigationBar.startAnimation(
                        GeneralFunction.AnimationUtil.navigationBarAnimation(false, 250)
                );
            }
            topLayout.setVisibility(View.INVISIBLE);
            if (animation) {
                topLayout.startAnimation(
                        GeneralFunction.AnimationUtil.topBarAnimation(false, 250)
                );
            }
        }
    }

    /**
     * Back is always consumed. When transition bit 1 is allowed, it disables transitions and sends
     * 32768, the same code as the return button; otherwise nothing happens. Menu and every other
     * key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("KEYCODE_BACK", 3);
            if (modeMain.isTransitionAllowed(1L) == true) {
                modeMain.disableTransitions(268435455L);
                dispatchCommand(32768, 0);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
