/*
 * Runs the screen that lists scanned devices, and sends every UI action as a message through the
 * application's UI_ModeMain rather than acting on it directly. onCreate registers this activity
 * under mode 2832 and sends 12033. BLEDeviceScanHandler receives that message back in onMessage
 * and calls initAllViews, which looks up the widgets and installs listeners; those listeners send
 * more codes back through modeMain. The lifecycle callbacks send 12034 to 12037, each tagged with
 * "mode" 2816. The transition flags in modeMain gate the buttons: a press first disables
 * transitions, and later messages enable them again.
 */
package ui_Controller.ui_BleList;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DisplayUtil;
import GeneralFunction.Logger;
import GeneralFunction.ThreadUtil;
import GeneralFunction.adapter.DeviceListAdapter;

import app.ble.BLEDevice;
import app.mode.UiMessage;

import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;
import java.util.List;

import ui_Controller.CustomWidget.HeaderGridView.Gallery.GalleryAdapter;
import ui_Controller.state.AppState;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_BLEDeviceScanController extends BaseDialogActivity   
{ 
	private BLEDeviceScanHandler handler = null;
	/**
	 * Rows shown by the device list, header rows included. The handler clears and refills this
	 * list, then calls notifyDeviceListChanged.
	 */
	protected ArrayList<BLEDevice> deviceItems =new ArrayList<BLEDevice>(); 
	private DeviceListAdapter deviceListAdapter;
	private List<String> pairedLabels=new ArrayList<String>();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int viewState =-1;
	private LinearLayout menuLayout;
	private LinearLayout switchMenuBackground;
	private ListView switchMenuList;
	private Button switchGalleryButton;
	private ImageButton switchGalleryArrow; 
	
	/**
	 * The application object, cast in onCreate. Until it is set, each dispatch method only logs an
	 * error and sends nothing.
	 */
	protected UI_ModeMain modeMain = null;
    protected AppState modeFrame = null;
	private ListView deviceList = null;
	private ListView listView = null;
	private LinearLayout normalTopLayout = null;
	private ImageButton returnButton = null;
	private ImageButton scanButton = null;
	private TextView titleText = null;
	private TextView subtitleText = null;
    private ProgressBar progressBar = null;
    private ImageView statusIcon = null;
    private TextView retryText;
	private Button connectFailReturnButton;
	private LinearLayout connectFailContainer = null;
	private LinearLayout connectFailLayout = null;
	private LinearLayout contentLayout = null;
	
	private ImageView connectFailIcon;
	
    /*-------------------------------------------------------------------------
     *Log기록
     */
    private void logMessage(String message, int loglevel)
    {
    	Logger.log("UI_BLEDeviceScanController",message, loglevel);
    }   

    /*-------------------------------------------------------------------------
     *Msg Function
     */
	@Override
	public void dispatchCommand(int msg, long initialDelay)
	{    
    	// Wraps the bare code in a new UiMessage. The delay is passed through to sendUiMessage as
    	// given.
    	if(modeMain != null)
    		modeMain.sendUiMessage(new UiMessage(msg), initialDelay);
    	else
    		logMessage("SendUiMsg error!! Msg=" + msg, 0);
	}
    
	@Override
	public void dispatchAction(UiMessage msg, long initialDelay)
	{    
		if(modeMain != null)
    		modeMain.sendUiMessage(msg, initialDelay);
    	else
    		logMessage("SendUiMsg error!! MsgEx=" + msg.getMessage().what, 0);
	}
	
	@Override
	public void dispatchDelayedCommand(int msg, long initialDelay)
	{      
	    // Uses modeMain's other channel, sendAidMessage, instead of the UI message queue.
	    if(modeMain != null)
    	{
			int i;
    		i = msg;
    		modeMain.sendAidMessage(i, initialDelay);
    	}
    	else
    		logMessage("UI_SendAidMsg error!!", 0);
	}
	
	@Override
	public void onDelayedMessage(Message msg){
    	// Only logs the code in hex. No action is taken on it.
    	logMessage("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);
		int what = msg.what;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)   
	{  
		super.onCreate(savedInstanceState);  
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        
        viewState = 2;
    	// The layout must be set before 12033 is handled, because initAllViews looks up its
    	// widgets by id.
    	setContentView(R.layout.ui_blemenu_land);
    	handler = new BLEDeviceScanHandler(this);
    	
		// modeMain has to be assigned before dispatchCommand(12033). Otherwise the message is only
		// logged and the screen never gets its views or list.
		modeMain = (UI_ModeMain)getApplication();
        modeFrame = modeMain.appState;
        modeMain.registerActivity(2832, this);
        dispatchCommand(12033,0);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		UiMessage msg= new UiMessage(12034);
		msg.put("mode",2816);
        dispatchAction(msg, 0);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		UiMessage msg= new UiMessage(12035);
		msg.put("mode",2816);
        dispatchAction(msg, 0);
	}
	
	@Override
    public void onStop()
    {
    	super.onStop();
		
    	UiMessage msg= new UiMessage(12036);
		msg.put("mode",2816);
        dispatchAction(msg, 0);
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UiMessage msg= new UiMessage(12037);
		msg.put("mode",2816);
        dispatchAction(msg, 0);
	}
	
	@Override
	public void onMessage(Message msg)
	{
		handler.handleMessage(msg);
	}
	
    /**
     * The order matters. initDeviceList creates the adapter that 12033 then notifies.
     * initMenuViews sets retryText and connectFailIcon, which setConnectFailState needs.
     */
    protected void initAllViews()
    {
        initTopLayout();
        initDeviceList();
       initModeLayouts(modeMain);
       
        initMenuViews(); 
        initSwitchMenuList();
    }
    
    protected void initMenuViews() {
		//switch menu
		switchMenuBackground = (LinearLayout) this.findViewById(R.id.LL_ui_multiview_SwitchMenuBackground);
		menuLayout = (LinearLayout) this.findViewById(R.id.LL_ui_multiview_MenuLayout);
		// A touch-down on the open menu's layout sends 9019, which hides the menu. Only
		// ACTION_DOWN is consumed.
		menuLayout.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
				boolean returnValue = false;
			    if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
			    	modeMain.sendUiMessage(new UiMessage(9019));
					returnValue = true;
				}
			    else if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
				}
			    else if(event.getAction() == MotionEvent.ACTION_UP)
				{
				}
			    return returnValue;
	        }
		});
		
		switchGalleryButton = (Button) this.findViewById(R.id.B_ui_multiview_SwitchGallery);
		// Text size follows screen height. At 1080 px high the size is pxToSp of 43 px.
		switchGalleryButton.setTextSize(DisplayUtil.pxToSp(this, screenHeight/25));
		switchGalleryButton.setText(R.string.camera_gallery);
		switchGalleryButton.setOnClickListener(switchClickListener);
		switchGalleryButton.setOnTouchListener(switchTouchListener);
		
		switchGalleryArrow = (ImageButton) this.findViewById(R.id.IB_ui_multiview_SwitchGalleryArrow);
		switchGalleryArrow.setOnClickListener(switchClickListener);
		switchGalleryArrow.setOnTouchListener(switchTouchListener);

		connectFailLayout = (LinearLayout) findViewById(R.id.LL_connect_5_time_fail);
		connectFailIcon = (ImageView) findViewById(R.id.IV_ui_system_ep_white_icon);
		//connect fail view
		connectFailReturnButton = (Button) this.findViewById(R.id.B_ui_connect_5_time_fail_return);
		connectFailReturnButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Same code as the back key, so this button leads to the phone gallery.
				dispatchCommand(9555, 0);
			}
		});
		connectFailReturnButton.setBackgroundResource(R.drawable.setting_wifi_button);
		connectFailReturnButton.setText(getResources().getString(R.string.return_str));

		retryText = (TextView) this.findViewById(R.id.TV_ui_connect_5_time_fail_string);
		retryText.setText(getResources().getString(R.string.connection_retry_5_time_error));
		retryText.setTextSize(DisplayUtil.pxToSp(this, screenHeight/25));

    }

	/**
	 * A press highlights the arrow and text and opens the menu with 9010. Dragging outside the
	 * view's bounds or lifting restores the normal look. The listener returns true for every
	 * event.
	 */
	private View.OnTouchListener switchTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
		    if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
		    	switchGalleryArrow.setImageResource(R.drawable.gallery_button_arrowdown_press);
	            switchGalleryButton.setTextColor(getResources().getColor(R.color.darkyellow));
		    	modeMain.sendUiMessage(new UiMessage(9010));
			}
		    else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
		    	if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
		    		switchGalleryArrow.setImageResource(R.drawable.gallery_button_arrowdown_normal);
        	        switchGalleryButton.setTextColor(getResources().getColor(R.color.white));
				}
			}
		    else if(event.getAction() == MotionEvent.ACTION_UP)
			{
		    	switchGalleryArrow.setImageResource(R.drawable.gallery_button_arrowdown_normal);
    	        switchGalleryButton.setTextColor(getResources().getColor(R.color.white));
			}
		    return true;
        }
	};
	
	private View.OnClickListener switchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logMessage("GalleryMulti_BtnOnClickListener", 0);
        	modeMain.sendUiMessage(new UiMessage(9010));
        }
	};
	
    private void initSwitchMenuList()
    {
        ArrayList<String> mylist = new ArrayList<String>();
        mylist.add(0, getResources().getString(R.string.phone_gallery));
        mylist.add(1, getResources().getString(R.string.camera_gallery));

        switchMenuBackground = (LinearLayout) this.findViewById(R.id.LL_ui_multiview_SwitchMenuBackground);
        switchMenuList = (ListView) this.findViewById(R.id.LV_ui_multiview_switchmenu_listOption);
        int rowHeight = 0;
        
		// The row height is 206/900 of the screen height, and the adapter gets half of it. At 1080
		// px: 1080*206/900 = 247, so 123.
		String str = "" + ((screenHeight*206)/900); 
    	logMessage(str, 0);
        rowHeight = (int)(((screenHeight*206)/900));
        
        GalleryAdapter switchListAdapter = new GalleryAdapter(this, mylist, rowHeight/2, 0);
        // Index 1, the camera gallery entry, is shown as selected.
        switchListAdapter.setSelectedIndex(1);
        switchMenuList.setBackgroundColor(0);
        switchMenuList.setAdapter(switchListAdapter);
        switchListAdapter.refresh();
        
        switchMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Row 0 sends 8452 (phone gallery) and row 1 sends 8450 (camera gallery), in the
            	// order the labels were added.
            	switch(position){
	            	case 0:
	            		logMessage("Press Switch To PhoneGallery", 3);
	            		modeMain.sendUiMessage(new UiMessage(8452));
	            		break;
	            	case 1:
	            		logMessage("Press Switch To CameraGallery", 3);
	            		modeMain.sendUiMessage(new UiMessage(8450));
	            		break;
	            	default:
	            		break;
            	}
            }
        });
    }

	/**
	 * Needs initMenuViews to have run, because retryText, connectFailIcon and connectFailLayout
	 * are used here. The top layout is made visible only in the highlighted case; the dark case
	 * leaves its visibility unchanged. Both cases show the fail panel.
	 */
	protected void setConnectFailState(boolean isOn){
		LinearLayout topLayout = (LinearLayout)findViewById(R.id.topLayout);
		if(isOn){
			topLayout.setVisibility(View.VISIBLE);
			retryText.setTextColor(getResources().getColor(R.color.errorblue));
			connectFailIcon.setImageResource(R.drawable.system_ep_blue);
			connectFailLayout.setBackgroundColor(getResources().getColor(R.color.white));
		}else{
			retryText.setTextColor(getResources().getColor(R.color.white));
			connectFailIcon.setImageResource(R.drawable.system_ep_white);
			connectFailLayout.setBackgroundColor(getResources().getColor(R.color.black));
		}
		connectFailLayout.setVisibility(View.VISIBLE);
	}
	
	private void initTopLayout()
    {
		normalTopLayout = (LinearLayout)findViewById(R.id.LL_ui_BLE_NormalTopLayout);
		
		normalTopLayout.setVisibility(View.VISIBLE);

        returnButton = (ImageButton)findViewById(R.id.IB_ui_BLE_btnReturn);
        scanButton = (ImageButton)findViewById(R.id.IB_ui_BLE_btnScan);
        
        titleText = (TextView)findViewById(R.id.TV_ui_BLE_text);
        int textSize;
        
        // The title uses a larger size (height/23) when isRunning() is true, and height/47
        // otherwise.
        if (isRunning()) {
        	textSize = DisplayUtil.pxToSp(this, screenHeight/23);
		} else {
			textSize = DisplayUtil.pxToSp(this, screenHeight/47);
		}
        
		titleText.setTextSize(textSize);
		returnButton.setImageResource(R.drawable.gallery_button_arrowback_normal);
		scanButton.setImageResource(R.drawable.menu_button_btscan_normal);

		 returnButton.setOnClickListener(topButtonClickListener);
		 scanButton.setOnClickListener(topButtonClickListener);
		 returnButton.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
				// When the return-button flag is not allowed, this stays true. The touch is then
				// consumed and the click listener never runs.
				boolean returnValue = true;
				
				if(modeMain.isTransitionAllowed(134217728L))
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// disable every view except the return button
						modeMain.disableTransitions(134217727L);
						// Marks the button as pressed. Because ACTION_DOWN returns false, the
						// button's own handling continues and can still produce a click.
						returnButton.setImageResource(R.drawable.gallery_button_arrowback_press);
					}
					
					// Dragging off the button, or a cancelled touch, re-enables every view and clears its
					// pressed state, so lifting later does not count as a click.
					if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0 || event.getX() > returnButton.getWidth() || event.getY() < 0 || event.getY() > returnButton.getHeight()))
					{
						modeMain.enableTransitions(268435455L);
						returnButton.setImageResource(R.drawable.gallery_button_arrowback_normal);
						v.setPressed(false);
					}
					else
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
						{
							returnButton.setImageResource(R.drawable.gallery_button_arrowback_normal);
						}
						// Events that are not cancelled are passed on to the button, so a lift
						// inside it reaches topButtonClickListener.
						returnValue = false;
					}
				}
			    return returnValue;
	        }
		});
		 
		 scanButton.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
				boolean returnValue = true;
				
				// Same pattern as the return button, gated by the scan button's own flag and
				// disable mask.
				if(modeMain.isTransitionAllowed(16777216L))
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
	        			// 다운되었을 때 스캔 버튼 외의 나머지(뒤로가기 포함) 다 꺼준다.
						modeMain.disableTransitions(251658239L);
						scanButton.setImageResource(R.drawable.menu_button_btscan_press);
					}
					
					if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE
							&& (event.getX() < 0 || event.getX() > scanButton.getWidth() || event.getY() < 0 || event.getY() > scanButton.getHeight()))
					{
						// 무브되었을 때
		        		modeMain.enableTransitions(268435455L);
		        		scanButton.setImageResource(R.drawable.menu_button_btscan_normal);
		        		v.setPressed(false);
					}
					else
					{
						if(event.getAction() == MotionEvent.ACTION_UP)
						{
							scanButton.setImageResource(R.drawable.menu_button_btscan_normal);
						}
						returnValue = false;
					}
				}
			    return returnValue;
	        }
		});
		 
		 int mark = 500;
		 int duration = 3;
        ThreadUtil.scheduleTimer(duration, mark);
    }

	private View.OnClickListener topButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch checks its button's flag again, then disables all transitions before
			// dispatching. For a scan, the 10241 handler turns them back on.
			switch (v.getId()) {
			case R.id.IB_ui_BLE_btnReturn:
				if(modeMain.isTransitionAllowed(134217728L))
				{
					modeMain.disableTransitions(268435455L);
					dispatchCommand(9555, 0);
				}
				break;
			case R.id.IB_ui_BLE_btnScan:
				if(modeMain.isTransitionAllowed(16777216L))
				{
					modeMain.disableTransitions(268435455L);
					dispatchCommand(10241, 0);
				}
				break;
			default:
				logMessage("error press", 3);
				break;
			}
		}
	};
  
    protected void showMenu(){
			menuLayout.setVisibility(View.VISIBLE);
			switchMenuBackground.setVisibility(View.VISIBLE);
    }
    
    protected void hideMenu(){
    		menuLayout.setVisibility(View.INVISIBLE);
    		switchMenuBackground.setVisibility(View.INVISIBLE);
    }
   
    /**
     * Only 0 to 3 change the title. Any other value leaves the current text as it is.
     */
    protected void setTitleDots(int time)
	{
		if (time == 0) {
			titleText.setText(getResources().getString(R.string.ble_title));
		} else if (time == 1) {
			titleText.setText(getResources().getString(R.string.ble_title)+".");
		} else if (time == 2) {
			titleText.setText(getResources().getString(R.string.ble_title)+"..");
		} else if (time == 3) {
			titleText.setText(getResources().getString(R.string.ble_title)+"...");
		}
	}
    
    private void initDeviceList()
	{
        pairedLabels.clear();
		deviceList = (ListView)findViewById(R.id.LV_ui_BLE_DeviceList);
		// The adapter is built over deviceItems, which the handler clears and refills before
		// calling notifyDeviceListChanged.
		deviceListAdapter = new DeviceListAdapter(this, deviceItems);
        deviceList.setAdapter(deviceListAdapter);
        deviceList.setOnItemClickListener(new DeviceItemClickListener());
	}
    
    protected BLEDevice createPairedItem(){
		// Header row that holds only a label, placed before the paired devices.
		return new BLEDevice(getResources().getString(R.string.paired));
	}
    
    protected BLEDevice createAvailableItem(){
		return new BLEDevice(getResources().getString(R.string.ble_available_device));
	}
    
    protected void notifyDeviceListChanged() {
		deviceListAdapter.notifyChanged();
	}

    protected DeviceListAdapter getDeviceListAdapter(){
		return this.deviceListAdapter;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
    	boolean result = false;

        // Back is consumed and leads to the phone gallery, like the fail panel's return button.
        // Every other key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
			logMessage("KEYCODE_BACK", 3);
        	// back버튼을 눌렀을 때
        	dispatchCommand(9555, 0);
        	result = true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU)
        {
        	result = super.onKeyDown(keyCode, msg);
        }
        else
        {
        	result = super.onKeyDown(keyCode, msg);
        }

        return result;
    }
    
    protected void initModeLayouts(UI_ModeMain main)
	{
    	LinearLayout connectViewContent = (LinearLayout)findViewById(R.id.LL_ui_Connect_ViewContent);
    	LinearLayout modeChangeViewContent = (LinearLayout)findViewById(R.id.LL_ui_ModeChange_ViewContent);
		
		// The connect and mode-change views are handed to modeMain to fill, one container each.
		main.attachConnectView(this, connectViewContent);
		main.attachModeChangeView(this, modeChangeViewContent);
	}
	
    /*
	 * DeviceItemClickListener
	 * 선택된 디바이스 Connect 수행 처리 리스너
	 */
	private class DeviceItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			BLEDevice item = null;
			
			// The item is looked up by list position, the same index that the 10240 handler uses
			// later to read deviceItems.
			item = deviceListAdapter.getDevice(position);
			
			if(item != null)
			{
				if(modeMain.isTransitionAllowed(33554432L))
				{
					// All transitions are disabled, so further taps on the list or the buttons are
					// blocked while the connect request is pending.
					modeMain.disableTransitions(268435455L);

					logMessage("[CONNECT START]onItemClick", 3);
					UiMessage uiMessage = new UiMessage(10240);
					uiMessage.put("SelectIndex", position);
					dispatchAction(uiMessage);
				}
			}
			
		}
	}
	
}
