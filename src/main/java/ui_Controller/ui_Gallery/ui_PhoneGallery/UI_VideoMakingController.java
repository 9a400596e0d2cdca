/*
 * Drives a screen that builds a video from a run of cached frames. It shows the current frame, a
 * two-pointer range bar over the frame list, a top bar with return, frame-rate and make buttons, a
 * navigation bar, a frame-rate menu and a busy indicator. Touches, clicks, the back key and
 * lifecycle steps are turned into numbered UiMessages and sent to the UI_ModeMain application,
 * most of them only when mainMode.isTransitionAllowed passes for that control's mask. Incoming
 * messages arrive through onMessage and onDelayedMessage and are handed to a VideoMakingHandler.
 * The protected initViews, applyState and setter methods change what the screen shows, and
 * onCreate must run first because it sets mainMode, the handler and the dataSource that the
 * listeners and initControls read.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;
import GeneralFunction.DisplayUtil;
import GeneralFunction.rangeselect.HorizontalRangeSelectBar;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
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

import java.util.ArrayList;

import app.mode.UiMessage;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.CustomWidget.HeaderGridView.Gallery.MyImageView;
import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.state.CameraState;
import ui_Controller.state.GalleryState;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_VideoMakingController extends BaseDialogActivity
{
	/*********** internal variable ***********/
	private int screenWidth = 0;
	/**
	 * Pixel size of the display, read in onCreate and again when the orientation changes;
	 * initTopBar derives the title text size from screenHeight.
	 */
	private int screenHeight = 0;
	/**
	 * Holds a Configuration orientation value once onCreate runs, -1 before that;
	 * onConfigurationChanged compares against it so that repeated notices for the same orientation
	 * do nothing.
	 */
	private int orientation = -1;
	/**
	 * Receives every message passed to onMessage and onDelayedMessage; it is created in onCreate,
	 * before the activity registers with mainMode.
	 */
	private VideoMakingHandler messageHandler = null;

	/*********** external variable ***********/
	protected UI_ModeMain mainMode = null;
	/**
	 * mainMode is the application object cast in onCreate, and until then every dispatch method
	 * only logs. dataSource is the camera state's view state, whose display list and start and end
	 * indices seed the range bar.
	 */
	protected CameraState dataModel = null;
	protected GalleryState dataSource = null;

	/*********** Frame image ***********/
	private MyImageView frameImageView = null;

	/*********** Control ***********/
	private LinearLayout controlLayout = null;
	private ImageButton controlButton = null;
	private FrameLayout selectScrollBar = null;
	private HorizontalRangeSelectBar scrollSelector = null;

	/*********** Navigation ***********/
	private LinearLayout topLayout = null;
	private ImageButton returnButton = null;
	private Button frameRateButton = null;
	private ImageView frameRateArrow = null;
	private TextView frameRateTitle = null;
	private ImageButton makeButton = null;
	
	private LinearLayout navigationBar = null;
	private NavigationBarWidget navigationWidget = null;
	/*********** MENU ***********/
	private LinearLayout menuLayout = null;
	private ListView menuList = null;

	/*********** Progress ***********/
	private LinearLayout progressLayout = null;
	private ImageView progressIcon = null;
	
	/*********** Adapter ***********/
	private GalleryAdapter frameRateAdapter = null;



	/*********** Event Listener ***********/
	private HorizontalRangeSelectBar.RangeSelectListener scrollListener = new HorizontalRangeSelectBar.RangeSelectListener() {
		@Override
		public void onRangeChanged(int selectPointer, int index) {
			// The range change is ignored entirely while mask 16777216 is closed. Pointers 1 and 2
			// report their new index with message 9157, and any other pointer value re-opens
			// transitions with mask 268435455 and sends nothing.
			if (mainMode.isTransitionAllowed(16777216L)){
				switch(selectPointer){
				case 1:
				case 2:
					UiMessage msg = new UiMessage(9157);
					msg.put("SelectPointer", selectPointer);
					msg.put("Index", index);
					dispatchAction(msg, 0);
					break;
				default:
					mainMode.enableTransitions(268435455L);
					break;
				}
			}
		}
	};
	
	private HorizontalRangeSelectBar.RangeTouchInterceptor scrollTouchListener = new HorizontalRangeSelectBar.RangeTouchInterceptor() {

		@Override
		public boolean onTouchIntercept(int selectPointer, int index, MotionEvent event) {
			// Masking the action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP from a second
			// finger fall into the same cases as the first finger's down and up. For every action
			// the result is true while mask 16777216 is closed and false once it is open.
			switch(event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if(!mainMode.isTransitionAllowed(16777216L))
					return true;
				break;
			case MotionEvent.ACTION_MOVE:
				// While the gate is open, a drag of pointer 1 or 2 sends 9156, unlike
				// onRangeChanged, which sends 9157. For example, dragging pointer 2 to index 40
				// sends SelectPointer 2 and Index 40.
				if(mainMode.isTransitionAllowed(16777216L)){
					switch(selectPointer){
					case 1:
					case 2:
						{
							UiMessage msg = new UiMessage(9156);
							msg.put("SelectPointer", selectPointer);
							msg.put("Index", index);
							dispatchAction(msg, 0);
							return false;
						}
					default:
						return false;
					}
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				if(!mainMode.isTransitionAllowed(16777216L))
					return true;
				break;
			default:
				if(!mainMode.isTransitionAllowed(16777216L))
					return true;
				break;
			}
			return false;
		}
	};
	
	private NavigationBarWidget.NavigationListener navigationListener = new NavigationBarWidget.NavigationListener() {
		@Override
		public void onModeSelected(int newMode) {
			// Mode 2 maps to command 8448 and mode 3 maps to 8460; any other mode is ignored.
			switch(newMode) {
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
	
	private OnTouchListener buttonTouchListener = new OnTouchListener() {	
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageButton imageView;
			// up holds the pressed drawable and down holds the normal one, despite the names. Both
			// stay -1 for the control button, which initTopBar does not give this listener.
			int up = -1;
			int down = -1;
			switch(v.getId()) {
			case R.id.IB_ui_videomaking_btnReturn:
				up = R.drawable.gallery_button_arrowback_press;
				down = R.drawable.gallery_button_arrowback_normal;
				break;
			case R.id.B_ui_videomaking_SwitchFrameRate:
				up = R.drawable.gallery_button_arrowdown_press;
				down = R.drawable.gallery_button_arrowdown_normal;
				break;
			case R.id.IB_ui_videomaking_btnMake:
				up = R.drawable.gallery_button_save_press;
				down = R.drawable.gallery_button_save_normal;
				break;
			case R.id.IB_ui_videomaking_ControlButton:
				break;
			}
			// The frame-rate control is a plain Button, so its pressed look is drawn on the
			// separate title text and arrow views rather than on the button itself.
			if(v.getId() == R.id.B_ui_videomaking_SwitchFrameRate) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {				
					frameRateTitle.setTextColor(getResources().getColor(R.color.yellow));
					frameRateArrow.setImageResource(up);								
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Moving outside the view's bounds, for example to a getX of -5 or past
					// getWidth, reverts to the normal look; moving back inside does not restore
					// the pressed look.
					if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
						frameRateTitle.setTextColor(getResources().getColor(R.color.white));
						frameRateArrow.setImageResource(down);							
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					frameRateTitle.setTextColor(getResources().getColor(R.color.white));
					frameRateArrow.setImageResource(down);				
				}			
			}
			else {
				imageView = (ImageButton)v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imageView.setImageResource(up);								
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {				
						imageView.setImageResource(down);						
					}
				}		
				if (event.getAction() == MotionEvent.ACTION_UP) {
					imageView.setImageResource(down);
				}	
			}
			// Returning false leaves the event unconsumed, so the button's own click handling and
			// buttonClickListener still run.
			return false;
		}
	};

	private OnClickListener buttonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each button has its own transition mask, and a click is dropped without feedback
			// when that mask is closed. The return button shares mask 1 and command 32768 with the
			// back key in onKeyDown.
			switch (v.getId())
			{
			case R.id.IB_ui_videomaking_btnReturn:
				if (mainMode.isTransitionAllowed(1L))
					dispatchCommand(32768, 0);
				break;
			case R.id.B_ui_videomaking_SwitchFrameRate:
				if (mainMode.isTransitionAllowed(4194304L))
					dispatchCommand(9152, 0);
				break;
			case R.id.IB_ui_videomaking_ControlButton:
				if(mainMode.isTransitionAllowed(2097152L))
					dispatchCommand(9161, 0);
				break;
			case R.id.IB_ui_videomaking_btnMake:
				if (mainMode.isTransitionAllowed(67108864L))
					dispatchCommand(9163, 0);
				break;
			default:
				log("error press", 3);
				break;
			}
		}
	};
	
	private void log(String msg, int level) {
		Logger.log("UI_VideoMakingController", msg, level);
	}

	@Override
	public void dispatchCommand(int msg, long delay)
	{
		// All three dispatch methods forward to mainMode and only log at level 0 when it is null,
		// which is the case before onCreate has set it; nothing is kept to be sent later.
		if (mainMode != null)
		{
			mainMode.sendUiMessage(new UiMessage(msg), delay);
		}
		else
		{
			log("SendUiMsg error!! Msg=" + msg, 0);
		}
	}
	@Override
	public void dispatchAction(UiMessage msg, long delay)
	{
		if (mainMode != null)
		{
			mainMode.sendUiMessage(msg, delay);
		}
		else
		{
			log("SendUiMsg error!! MsgEx=" + msg.getMessage().what, 0);
		}
	}
	@Override
	public void dispatchDelayedCommand(int what, long delay)
	{
		if (mainMode != null)
		{
			// Unlike the other two dispatch methods, this one goes through sendAidMessage with a
			// bare id rather than a UiMessage.
			mainMode.sendAidMessage(what, delay);
		}
		else
		{
			log("UI_SendAidMsg error!!", 0);
		}
	}
	@Override
	public boolean isRunning()
	{
		// True only in landscape, and a square screen is also recorded as landscape in onCreate;
		// initTopBar uses this to pick the title size.
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handled starts as true, so the back key is always consumed, even when mask 1 is closed
		// and no command is sent; only other keys fall through to the base class.
		boolean handled = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(mainMode.isTransitionAllowed(1L))
				dispatchCommand(32768, 0);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			
		}
		return handled;
	}
	@Override
	public void onDelayedMessage(Message msg) {
		log("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);
		// Delayed messages go to handleBaseMessage, while onMessage uses handleMessage.
		messageHandler.handleBaseMessage(msg);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		log("onCreate", 3);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Orientation is inferred from pixel sizes rather than from the current Configuration.
		// Height greater than width means portrait, so 1080x1920 counts as portrait, while
		// 1920x1080 or a square screen counts as landscape; both branches load the same layout.
		if (screenHeight > screenWidth)
		{
			orientation = Configuration.ORIENTATION_PORTRAIT;
			setContentView(R.layout.ui_videomaking_land);
		}
		else
		{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			setContentView(R.layout.ui_videomaking_land);
		}
		// onCreate does not build the views itself. initViews has to run before applyState or any
		// view setter, or the view fields they use are still null.
		messageHandler = new VideoMakingHandler(this);
		mainMode = (UI_ModeMain) getApplication();
		dataModel = mainMode.appState.cameraState;
		dataSource =  mainMode.appState.cameraState.viewState;
		mainMode.registerActivity(1296, this);
		dispatchCommand(12033, 100);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		log("onConfigurationChanged", 3);
		// Runs only when the orientation really changes. A change to landscape reloads the layout,
		// so views found earlier by initViews are no longer the ones on screen; a change to
		// portrait keeps the current layout and only logs. In both cases the new orientation is
		// stored and 12038 with mode 1280 is sent after 200 ms.
		if (orientation != newConfig.orientation)
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				log("ui_phonegallery_land", 3);
				setContentView(R.layout.ui_videomaking_land);
			}
			else
			{
				log("ui_phonegallery_port", 3);
			}
			orientation = newConfig.orientation;
			UiMessage msg = new UiMessage(12038);
			msg.put("mode", 1280);
			dispatchAction(msg, 200);
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each lifecycle step reports to mainMode with its own id, from 12034 on resume through
		// 12037 on destroy, all tagged with mode 1280; the base class method runs first in each.
		UiMessage msg = new UiMessage(12034);
		msg.put("mode", 1280);
		dispatchAction(msg, 0);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		UiMessage msg = new UiMessage(12035);
		msg.put("mode", 1280);
		dispatchAction(msg, 0);
	}
	@Override
	public void onStop()
	{
		super.onStop();
		UiMessage msg = new UiMessage(12036);
		msg.put("mode", 1280);
		dispatchAction(msg, 0);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UiMessage msg = new UiMessage(12037);
		msg.put("mode", 1280);
		dispatchAction(msg, 0);
	}
	@Override
	public void onMessage(Message msg) {
		messageHandler.handleMessage(msg);

	}
	/**
	 * Order matters here. initControls reads dataSource, so onCreate must have run, and initMenu
	 * looks up menuList before initFrameRateList builds the adapter from that list's height.
	 */
	protected void initViews() {
		initFrameImage();
		initControls();
		initTopBar();
		initNavigationBar(1);
		initMenu();
		initProgress();
	}
	
	/**
	 * State 0 shows both bars, the scroll bar and the busy indicator but hides the make button,
	 * the arrow and the controls. State 1 shows everything with the play image and no indicator.
	 * State 2 hides both bars and the scroll bar and shows the stop image, leaving the make button
	 * and the arrow as they were; any other value changes nothing.
	 */
	protected void applyState(int state) {
		switch (state) {
		case 0:
			setTopLayoutVisible(true);
			setNavigationBarVisible(true);
			makeButton.setVisibility(View.INVISIBLE);	
			frameRateArrow.setVisibility(View.INVISIBLE);				
			setControlLayoutVisible(false);
			selectScrollBar.setVisibility(FrameLayout.VISIBLE);
			setProgressVisible(true);
			break;
		case 1:
			setTopLayoutVisible(true);
			setNavigationBarVisible(true);
			makeButton.setVisibility(View.VISIBLE);
			frameRateArrow.setVisibility(View.VISIBLE);				
			setControlLayoutVisible(true);
			setControlButtonImage(state);
			selectScrollBar.setVisibility(FrameLayout.VISIBLE);
			setProgressVisible(false);
			break;
		case 2:
			setTopLayoutVisible(false);
			setNavigationBarVisible(false);
			setControlLayoutVisible(true);
			setControlButtonImage(state);
			selectScrollBar.setVisibility(FrameLayout.INVISIBLE);
			setProgressVisible(false);
			break;
		}
	}

	
	/************************* Frame Image ***********************************/
	private void initFrameImage() {
		frameImageView = (MyImageView) findViewById(R.id.IV_ui_videomaking_ImageFrame);
		// setFrameBitmap ignores null, so this call changes nothing and the view keeps whatever
		// image the layout gave it.
		setFrameBitmap((Bitmap)null);
	}
	protected void setFrameBitmap(Bitmap frame) {
		// A null or recycled bitmap is skipped, which leaves the previous frame on screen; drawing
		// a recycled bitmap would throw.
		if(frame != null && !frame.isRecycled())
			frameImageView.setImageBitmap(frame);
	}
	/************************* Controls ***********************************/
	private void initControls() {
		controlLayout = (LinearLayout) findViewById(R.id.LL_ui_videomaking_ControlLayout);
		controlButton = (ImageButton) findViewById(R.id.IB_ui_videomaking_ControlButton);
		selectScrollBar = (FrameLayout) findViewById(R.id.FL_ui_videomaking_SelectScrollBar);
		// The controls start hidden and showing the play image until applyState shows them.
		setControlLayoutVisible(false);
		controlButton.setOnClickListener(buttonClickListener);
		setControlButtonImage(1);
		// The index range spans every cached frame: 120 frames give 0 to 119. The pointers stand at
		// the selected range (the whole list at 12033), so a layout set again keeps it.
		scrollSelector = new HorizontalRangeSelectBar(this, selectScrollBar, true, 
				dataSource.displayList.getGroupCount(), 1, dataSource.startIndex, dataSource.endIndex, true);
		// Range changes go to scrollListener, and raw touches go to scrollTouchListener, which
		// gates them by mask 16777216.
		scrollSelector.setSelectionListener(scrollListener);
		scrollSelector.setTouchInterceptor(scrollTouchListener);
	}
	private void setControlLayoutVisible(boolean visible) {
		if(visible) 
			controlLayout.setVisibility(LinearLayout.VISIBLE);
		else
			controlLayout.setVisibility(LinearLayout.INVISIBLE);
	}
	/**
	 * Only states 1 and 2 have images, play and stop; any other state leaves the current image in
	 * place.
	 */
	protected void setControlButtonImage(int state) {
		switch(state) {
		case 1:
			controlButton.setImageResource(R.drawable.gallery_createvideo_play);
			break;
		case 2:
			controlButton.setImageResource(R.drawable.gallery_createvideo_stop);
			break;
		}
	}
	/************************* Tool Bar ***********************************/
	private void initTopBar() {		
		topLayout = (LinearLayout) findViewById(R.id.LL_ui_videomaking_NormalTopLayout);		
		topLayout.setBackgroundResource(R.drawable.gallery_toolbar);	
		topLayout.setVisibility(LinearLayout.VISIBLE);		
		returnButton = (ImageButton) findViewById(R.id.IB_ui_videomaking_btnReturn);
		returnButton.setImageResource(R.drawable.gallery_button_arrowback_normal);		
		frameRateButton = (Button) findViewById(R.id.B_ui_videomaking_SwitchFrameRate);
		frameRateTitle = (TextView) findViewById(R.id.TV_ui_videomaking_FrameRateTitle);
		// Text size is a fraction of the pixel height, converted to sp: landscape uses 1/23 and
		// other orientations 1/44. For example, a height of 1080 gives 46 px or 24 px after
		// integer division.
		int textSize = isRunning() ? DisplayUtil.pxToSp(this, screenHeight / 23) :
					 DisplayUtil.pxToSp(this, screenHeight / 44);
		frameRateTitle.setGravity(Gravity.CENTER_VERTICAL);
		frameRateTitle.setTextColor(getResources().getColor(R.color.white));
		frameRateTitle.setTextSize(textSize);
		frameRateTitle.setText(R.string.frame_rate_30);
		frameRateArrow = (ImageView) findViewById(R.id.IV_ui_videomaking_SwitchFrameRateArrow);
		frameRateArrow.setImageResource(R.drawable.gallery_button_arrowdown_normal);		
		makeButton = (ImageButton) findViewById(R.id.IB_ui_videomaking_btnMake);
		makeButton.setImageResource(R.drawable.gallery_button_save_normal);		
		returnButton.setOnClickListener(buttonClickListener);
		frameRateButton.setOnClickListener(buttonClickListener);
		makeButton.setOnClickListener(buttonClickListener);
		returnButton.setOnTouchListener(buttonTouchListener);
		frameRateButton.setOnTouchListener(buttonTouchListener);
		makeButton.setOnTouchListener(buttonTouchListener);
		// Index 3 matches the adapter's default selection in initFrameRateList, so the title and
		// the menu start on the same entry.
		setFrameRateText(3);
	}
	
	private void setTopLayoutVisible(boolean visible) {
		if(visible)
			topLayout.setVisibility(LinearLayout.VISIBLE);
		else
			topLayout.setVisibility(LinearLayout.INVISIBLE);
	}

	/************************* Navigation Bar ***********************************/
	private void initNavigationBar(int type) {
		navigationBar = (LinearLayout) findViewById(R.id.LL_ui_videomaking_NavigationBar);
		navigationWidget = new NavigationBarWidget(this, navigationBar, type, false);
		navigationWidget.setListener(navigationListener);
	}
	private void setNavigationBarVisible(boolean visible) {
		if(visible)
			navigationBar.setVisibility(LinearLayout.VISIBLE);
		else
			navigationBar.setVisibility(LinearLayout.INVISIBLE);
	}
	/************************* MENU ***********************************/
	private void initMenu() {
		menuLayout = (LinearLayout) findViewById(R.id.LL_ui_videomaking_menu_layout);
		menuList = (ListView) findViewById(R.id.LV_ui_videomaking_menu_listOption);
		menuLayout.setVisibility(LinearLayout.INVISIBLE);
		menuLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press on the menu layout sends 9154 when mask 8388608 is open. The listener
				// always returns false, so the click listener below still receives the event.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
						if(!mainMode.isTransitionAllowed(8388608L))
							return false;
						dispatchCommand(9154, 0);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
				}
				return false;
			}
		});
		// Setting a listener makes the layout clickable, so touches on it are consumed rather than
		// passed to the views beneath it.
		menuLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		initFrameRateList();
	}
	protected void setMenuVisible(boolean visible) {
		if(visible) {
			menuLayout.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			menuLayout.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	
	/************************* Progress ***********************************/
	private void initProgress() {
		progressLayout = (LinearLayout) findViewById(R.id.LL_ui_videomaking_ProgressLayout);
		progressLayout.setVisibility(LinearLayout.INVISIBLE);
		progressIcon = (ImageView) findViewById(R.id.IV_ui_videomaking_ProgressIcon);
	}
	protected void setProgressVisible(boolean visible) {
		
		if(visible) {
			// The icon's drawable must be an AnimationDrawable, or the cast throws; the animation
			// runs only while the layout is visible.
			progressLayout.setVisibility(LinearLayout.VISIBLE);
			((AnimationDrawable)progressIcon.getDrawable()).start();
		}
		else {
			progressLayout.setVisibility(LinearLayout.INVISIBLE);
			((AnimationDrawable)progressIcon.getDrawable()).stop();
		}
	}
	
	/************************* Frame Rate ***********************************/
	private void initFrameRateList() {
		ArrayList<String> list = new ArrayList<String>();		
		list.add(getResources().getString(R.string.frame_rate_1));
		list.add(getResources().getString(R.string.frame_rate_5));
		list.add(getResources().getString(R.string.frame_rate_15));
		list.add(getResources().getString(R.string.frame_rate_30));
		// The row height is a quarter of the list height after taking off 10 px; for example, a
		// 410 px list gives rows of 100 px.
		frameRateAdapter = new GalleryAdapter(this, list, (menuList.getHeight() - 10) / 4, 3);
		frameRateAdapter.setSelectedIndex(3);
		menuList = (ListView) findViewById(R.id.LV_ui_videomaking_menu_listOption);
		menuList.setVisibility(ListView.VISIBLE);
		menuList.setBackgroundColor(0);
		menuList.setAdapter(frameRateAdapter);
		frameRateAdapter.refresh();
		menuList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the list order of the frame_rate_1, _5, _15 and _30 strings,
				// the same index scheme that setFrameRateText uses; the position is sent as
				// FrameRate in 9155.
				frameRateAdapter.setSelectedIndex(position);
				frameRateAdapter.refresh();
				UiMessage msg = new UiMessage(9155);
				msg.put("FrameRate", position);
				dispatchAction(msg, 0);
			}
		});
	}
	protected void setFrameRateText(int index) {
		// Indices 0 to 3 each pick a create_frame_rate string, and any other index leaves the
		// literal error as the title.
		String text = "error";
		switch(index) {
		case 0:
			text = getResources().getString(R.string.create_frame_rate_1);
			break;
		case 1:
			text = getResources().getString(R.string.create_frame_rate_5);
			break;
		case 2:
			text = getResources().getString(R.string.create_frame_rate_15);
			break;
		case 3:
			text = getResources().getString(R.string.create_frame_rate_30);
			break;
		}
		frameRateTitle.setText(text);
	}

	
}
