/*
 * Builds a connection-status overlay inside a caller-supplied LinearLayout by clearing it and
 * inflating one layout that holds four panels: connecting, no connection, device list and failure.
 * setState makes at most one of them visible. Button clicks do not change panels themselves; they
 * report a requested state number to the ConnectionStateListener, so setListener must be called
 * before any of those buttons can be clicked. Tapping a listed device instead sends a UiMessage
 * straight to the hosting BaseDialogActivity. The blue-theme flag chosen at construction picks a
 * transparent background with blue text and icons, or black with white.
 */
package ui_Controller.CustomWidget;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DisplayUtil;
import GeneralFunction.adapter.DeviceListAdapter;

import app.ble.BLEDevice;
import app.mode.UiMessage;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

// Function: To create ConnectionState for whole application
public class ConnectionStateWidget {
    // Parent Layout
    private Context context=null;
    /**
     * The layout whose children are replaced by the inflated panels; its size is read once in the
     * constructor.
     */
    private LinearLayout rootLayout=null;
    private LayoutInflater inflater=null;

    // Connection State
    private LinearLayout connectingLayout = null;
    private LinearLayout progressLayout=null;
    private ImageView busyIcon=null;
    private Button cancelButton = null;
    private TextView connectingText=null;

    private LinearLayout noConnectionLayout=null;
    private ImageView noConnectionIcon=null;
    private Button connectButton = null;
    private TextView noConnectionText=null;

    private LinearLayout deviceListLayout=null;
    private LinearLayout topLayout=null;
    private TextView deviceTitleText=null;
    private ImageButton scanButton=null;
    private ListView deviceListView=null;

    private LinearLayout failLayout= null;
    private ImageView failIcon=null;
    private TextView failText = null;
    private Button returnButton = null;

    // Listener
    private ConnectionStateListener listener=null;

    // Parameter
    private boolean useBlueTheme=false;
    /**
     * Sizes of rootLayout captured at construction; the text sizes derive from viewHeight. A root
     * that has not been laid out yet reports 0 here.
     */
    private int viewHeight=0,viewWidth=0;
    private View inflatedView=null;

    // click Listener
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps each button to the state code it asks for: cancel asks for 1, connect asks for
            // 3, scan asks for 2 and return asks for 4. Whether the panel actually changes is left
            // to the listener, which would normally answer with setState.
            switch (view.getId()){
                // Connecting State
                case R.id.B_ui_Connecting_Motion:
                    listener.onStateRequested(1);
                    break;
                // NoConnection State
                case R.id.B_ui_NoConnection_Motion:
                    listener.onStateRequested(3);
                    break;
                // Device List State
                case R.id.IB_ui_Device_btnScan:
                    listener.onStateRequested(2);
                    break;
                // Connection Fail State
                case R.id.B_ui_connect_5_time_fail_return:
                    listener.onStateRequested(4);
                    break;
            }
        }
    };

    // touch Listener
    View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (view.getId()){
                // hide the device list
                case R.id.LL_deviceList:
                    // Only the finger lifting on the device list's background hides the panel. A
                    // press alone does nothing, so a touch that starts and ends elsewhere leaves
                    // it shown.
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                        deviceListLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
            // Returning true claims every touch on the panel. The ACTION_DOWN must be consumed for
            // the matching ACTION_UP to be delivered here, and it also keeps touches from reaching
            // views underneath.
            return true;
        }
    };

    /**
     * Implemented by the owner to receive the state codes listed above setState.
     */
    public interface ConnectionStateListener {
        // Event
        void onStateRequested(int connectionState);
    }


    // Constructor
    public ConnectionStateWidget(Context context, LinearLayout root, int connectionState, boolean useBlueTheme, ArrayList<BLEDevice> bleDevices){
        this.context=context;
        this.rootLayout=root;
        this.useBlueTheme=useBlueTheme;

        // Clearing the root first means that building a new widget on the same root replaces the
        // old overlay rather than stacking another on top of it.
        rootLayout.removeAllViews();
        viewHeight=rootLayout.getHeight();
        viewWidth=rootLayout.getWidth();

        // Inflate Connection State
        inflater = LayoutInflater.from(context);
        // Because a root is passed, inflate attaches the layout to it and returns the root itself.
        // Every following findViewById therefore searches the whole root.
        inflatedView = inflater.inflate(R.layout.style_connection_state, rootLayout);

        // Obtain connection state panel
        connectingLayout = (LinearLayout) inflatedView.findViewById(R.id.LL_connecting);
        noConnectionLayout = (LinearLayout) inflatedView.findViewById(R.id.LL_NoConnection);
        deviceListLayout = (LinearLayout) inflatedView.findViewById(R.id.LL_deviceList);
        failLayout= (LinearLayout) inflatedView.findViewById(R.id.LL_connect_5_time_fail);

        // Set initial state of the connection state panel
        connectingLayout.setVisibility(View.INVISIBLE);
        noConnectionLayout.setVisibility(View.INVISIBLE);
        deviceListLayout.setVisibility(View.INVISIBLE);
        failLayout.setVisibility(View.INVISIBLE);

        // Set background of the connection state panel
        if(useBlueTheme){
            connectingLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            noConnectionLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            deviceListLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            failLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }else{
            connectingLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
            noConnectionLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
            deviceListLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
            failLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
        }

        // Obtain Cancel Button of the connectingLayout
        cancelButton = (Button) inflatedView.findViewById(R.id.B_ui_Connecting_Motion);
        cancelButton.setOnClickListener(clickListener);
        cancelButton.setBackgroundResource(R.drawable.setting_wifi_button);
        cancelButton.setText(context.getResources().getString(R.string.cancel));

        // Obtain Return Button of the failLayout
        returnButton = (Button) inflatedView.findViewById(R.id.B_ui_connect_5_time_fail_return);
        returnButton.setOnClickListener(clickListener);
        returnButton.setBackgroundResource(R.drawable.setting_wifi_button);
        returnButton.setText(context.getResources().getString(R.string.return_str));

        // Obtain progress layout & icon + message on the connectingLayout
        progressLayout=(LinearLayout)inflatedView.findViewById(R.id.LL_ui_Connecting_ProgressLayout);
        // The spinner row stays hidden until setBusyAnimation(true) is called.
        progressLayout.setVisibility(View.INVISIBLE);
        busyIcon =(ImageView)inflatedView.findViewById(R.id.IV_ui_Connecting_Icon);
        connectingText=(TextView)inflatedView.findViewById(R.id.TV_ui_Connecting_String);
        connectingText.setText(context.getResources().getString(R.string.connecting));
        // The text is one twenty-fifth of the root height. For a root 1000 px tall the size is 40
        // px, which is converted to sp before use.
        connectingText.setTextSize(DisplayUtil.pxToSp(context, viewHeight / 25));

        if(useBlueTheme){
            connectingText.setTextColor(context.getResources().getColor(R.color.blue));
            // A still first frame is used here; setBusyAnimation later swaps in an animated
            // drawable.
            busyIcon.setImageResource(R.drawable.system_busyblue_01);
        }else{
            connectingText.setTextColor(context.getResources().getColor(R.color.white));
            busyIcon.setImageResource(R.drawable.system_busywhite_01);
        }

        // Obtain icon + message + button in the noConnectionLayout
        connectButton = (Button) inflatedView.findViewById(R.id.B_ui_NoConnection_Motion);
        connectButton.setOnClickListener(clickListener);
        connectButton.setBackgroundResource(R.drawable.setting_wifi_button);
        connectButton.setText(context.getResources().getString(R.string.ble_connect));


        noConnectionIcon=(ImageView)inflatedView.findViewById(R.id.IV_ui_NoConnection_Icon);
        noConnectionText=(TextView)inflatedView.findViewById(R.id.TV_ui_NoConnection_String);

        // Title and explanation are joined with a blank line between them into a single TextView.
        noConnectionText.setText(context.getResources().getString(R.string.no_connection) +"\n\n"+context.getResources().getString(R.string.no_connection_msg));
        noConnectionText.setTextSize(DisplayUtil.pxToSp(context, viewHeight / 25));

        if(useBlueTheme){
            noConnectionIcon.setImageResource(R.drawable.system_noconnection_blue);
            noConnectionText.setTextColor(context.getResources().getColor(R.color.blue));
        }else{
            noConnectionIcon.setImageResource(R.drawable.system_noconnection_white);
            noConnectionText.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Obtain text and icon in the failLayout
        failText=(TextView)inflatedView.findViewById(R.id.TV_ui_connect_5_time_fail_string);
        failText.setTextSize(DisplayUtil.pxToSp(context, viewHeight / 25));

        failIcon=(ImageView)inflatedView.findViewById(R.id.IV_ui_system_ep_white_icon);

        if(useBlueTheme){
            failText.setTextColor(context.getResources().getColor(R.color.blue));
            failIcon.setImageResource(R.drawable.system_ep_blue);
        }else{
            failText.setTextColor(context.getResources().getColor(R.color.white));
            failIcon.setImageResource(R.drawable.system_ep_white);
        }

        // Obtain device List on the deviceListLayout
        topLayout=(LinearLayout)inflatedView.findViewById(R.id.LL_ui_BLE_NormalTopLayout);
        deviceTitleText=(TextView)inflatedView.findViewById(R.id.TV_ui_Device_Title);
        scanButton=(ImageButton)inflatedView.findViewById(R.id.IB_ui_Device_btnScan);
        deviceListView=(ListView) inflatedView.findViewById(R.id.LV_ui_Connection_Device_List);

        // Obtain Text in the deviceListLayout
        deviceTitleText.setText(context.getResources().getString(R.string.ble_title_devices));


        // Set click listener for scanButton
        scanButton.setOnClickListener(clickListener);

        // Set button image for scanButton
        scanButton.setImageResource(R.drawable.menu_button_btscan_normal);

        // Display the device discovery
        deviceListView.setAdapter(new DeviceListAdapter(context, bleDevices));
        // Touches on the ListView's rows are handled by the list. Only touches on the surrounding
        // panel reach touchListener and can close it.
        deviceListLayout.setOnTouchListener(touchListener);

        // A tap on a device is the pick, handed to the connection as the device list screen does.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped adapter item travels as the message's object. The cast requires the
                // constructor's Context to be a BaseDialogActivity; any other context throws
                // ClassCastException on the first tap.
                UiMessage pick = new UiMessage(9554);
                pick.setObject(parent.getItemAtPosition(position));
                ((BaseDialogActivity) context).dispatchAction(pick);
            }
        });

        // update button state of scanButton
        scanButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event){
                // Swaps to the pressed image on touch down; the scan button's own click handling
                // still runs because this path returns false.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    scanButton.setImageResource(R.drawable.menu_button_btscan_press);
                }
                // When a drag leaves the button's bounds, the button is unpressed and its normal
                // image restored. Returning true then consumes the move, so lifting the finger
                // outside does not count as a click.
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        && (event.getX() < 0 || event.getX() > scanButton.getWidth()
                        || event.getY() < 0 || event.getY() > scanButton.getHeight())) {
                    view.setPressed(false);
                    scanButton.setImageResource(R.drawable.menu_button_btscan_normal);
                }else{
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        scanButton.setImageResource(R.drawable.menu_button_btscan_normal);
                    }
                    // Returning false for every other event, including ACTION_UP inside the
                    // bounds, lets the button perform its normal click and reach clickListener.
                    return false;
                }
                return true;
            }
        });

        // Shows the panel for the state passed by the caller; 0 leaves everything hidden.
        setState(connectionState);
    }

    // 1: connecting, 3: no connection, 2: device list, 0: hide all, 4: connection fail
    public void setState(int state){
        // Each branch sets all four panels, so exactly one is visible afterwards (none for 0). Any
        // other value leaves the current visibility untouched.
        if (state==1) {
            connectingLayout.setVisibility(View.VISIBLE);
            noConnectionLayout.setVisibility(View.INVISIBLE);
            deviceListLayout.setVisibility(View.INVISIBLE);
            failLayout.setVisibility(View.INVISIBLE);
        } else if (state==3) {
            connectingLayout.setVisibility(View.INVISIBLE);
            noConnectionLayout.setVisibility(View.VISIBLE);
            deviceListLayout.setVisibility(View.INVISIBLE);
            failLayout.setVisibility(View.INVISIBLE);
        }else if (state==2) {
            connectingLayout.setVisibility(View.INVISIBLE);
            noConnectionLayout.setVisibility(View.INVISIBLE);
            deviceListLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.INVISIBLE);
            ((DeviceListAdapter) deviceListView.getAdapter()).notifyChanged();
        }else if (state==0) {
            connectingLayout.setVisibility(View.INVISIBLE);
            noConnectionLayout.setVisibility(View.INVISIBLE);
            deviceListLayout.setVisibility(View.INVISIBLE);
            failLayout.setVisibility(View.INVISIBLE);
        }else if(state==4){
            connectingLayout.setVisibility(View.INVISIBLE);
            noConnectionLayout.setVisibility(View.INVISIBLE);
            deviceListLayout.setVisibility(View.INVISIBLE);
            failLayout.setVisibility(View.VISIBLE);
        }
    }

    public void reset(){
    }
    /**
     * Replaces any earlier listener; clickListener calls it without a null check.
     */
    public void setListener(ConnectionStateListener listener){
        this.listener=listener;
    }

    /**
     * Replaces the busy icon on every call with an animation drawable picked by isBlue,
     * independent of the theme chosen at construction. The progress row is visible only while the
     * animation plays. The cast relies on those drawables being animation lists.
     */
    public void setBusyAnimation(boolean animationPlay, boolean isBlue){
        if(isBlue){
            busyIcon.setImageResource(R.drawable.anim_busy_blue_background);
        }else{
            busyIcon.setImageResource(R.drawable.anim_busy_white_background);
        }

        if(animationPlay){
            progressLayout.setVisibility(View.VISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).start();
        }else{
            progressLayout.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) busyIcon.getDrawable()).stop();
        }
    }
}
