/*
 * Drives the auto-backup Wi-Fi screen: a sectioned list of saved and available networks, a
 * password pane that can also take a typed SSID and security type, a more-options menu, state
 * dialogs and a progress overlay. Nearly every user action becomes a numbered command sent to the
 * application through appMode, and incoming messages reach onMessage, which hands them to an
 * AutoBackupMessageHandler built with this activity. The network lists, selection, password and
 * display flags live in appMode.appState.wifiList, so this activity, its list adapter and the
 * application all work on the same objects. appMode and handler are set in onCreate and the view
 * fields are filled by the init methods, so the view helpers here depend on both having run first.
 */
package ui_Controller.ui_AutoBackup;

import GeneralFunction.Logger;
import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DialogHelper;
import GeneralFunction.adapter.MoreOptionAdapter;

import app.ble.cgi.Attribute;
import app.mode.UiMessage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.state.WifiNetworkList;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Screen for choosing Wi-Fi networks for auto backup. User actions are forwarded to the
 * application object as numbered UI messages, and incoming messages are handled by
 * AutoBackupMessageHandler. The shared network lists live in appMode.appState.wifiList, so this
 * activity and the application see the same data.
 */
public class UI_AutoBackupController extends BaseDialogActivity {

  private NavigationBarWidget navigationBar;
  private LinearLayout navigationBarLayout;

  private int screenWidth = 0;
  private int screenHeight = 0;

  /**
   * Stays -1 until onCreate compares the display's width and height; after that it holds one of
   * the Configuration orientation constants, and onConfigurationChanged uses it to skip changes
   * that keep the same orientation.
   */
  private int orientation = -1;
  /**
   * Created in onCreate before the activity registers with the application, so onMessage has
   * somewhere to forward messages once they can arrive.
   */
  private AutoBackupMessageHandler handler = null;

  /**
   * The application object, cast in onCreate. Every dispatch method and every access to the shared
   * Wi-Fi state goes through it.
   */
  protected UI_ModeMain appMode = null;

  private LinearLayout normalTopLayout = null;
  private ImageButton returnButton = null;
  private ImageButton moreButton = null;

  // more option related
  private MoreOptionAdapter moreOptionAdapter = null;
  private LinearLayout moreOptionLayout = null;
  private LinearLayout moreOptionBackgroundLayout = null;
  private ListView moreOptionList = null;

  private LinearLayout enterPasswordLayout = null;
  private TextView passwordLabel = null;
  private EditText passwordEditText = null;
  private CheckBox passwordToggle = null;
  private Button cancelButton = null;
  private Button doneButton = null;

  // SSID, security
  private TextView ssidLabel = null;
  private EditText ssidEditText = null;
  private TextView securityLabel = null;
  private Spinner securitySpinner = null;
  private LinearLayout ssidLayout = null;

  private ArrayList<String> moreOptionItems = null;

  private ListView wifiList = null;
  private WifiListAdapter wifiAdapter;

  private FrameLayout contentFrame = null;

  private ProgressBar progressBar = null;
  private LinearLayout progressLayout = null;
  private ImageView progressIcon = null;

  private void logDebug(String message, int level) {
    Logger.log("UI_AutoBackupController", message, level);
  }

  /*
   * Sends a UI message to the application, or logs an error if none is attached.
   */
  @Override
  public void dispatchCommand(int command, long delayMillis){
    if (appMode != null) {
      appMode.sendUiMessage(new UiMessage(command), delayMillis);
    } else {
      logDebug("SendUiMsg error!! Msg=" + command, 0);
    }
  }

  /**
   * Sends a prepared UiMessage, which can carry extra fields such as "mode", with an optional
   * delay. With no application attached, it logs the message's what value and drops the message.
   */
  @Override
  public void dispatchAction(UiMessage message, long delayMillis){
    if (appMode != null) {
      appMode.sendUiMessage(message, delayMillis);
    } else {
      logDebug("SendUiMsg error!! MsgEx=" + message.getMessage().what, 0);
    }
  }

  /*
   * Sends an aid message to the application, or logs an error if none is attached.
   */
  @Override
  public void dispatchDelayedCommand(int command, long delayMillis){
    if (appMode != null) {
      appMode.sendAidMessage(command, delayMillis);
    } else {
      logDebug("UI_SendAidMsg error!!", 0);
    }
  }

  /*
   * @return TRUE if the activity is in landscape orientation.
   */
  @Override
  public boolean isRunning() {
    return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The back key is always consumed here. The command is sent only when isTransitionAllowed(1L) holds,
      // and other keys go to the default handling.
      if (appMode.isTransitionAllowed(1L))
        dispatchCommand(32768, 0);
    }
    else
      result = super.onKeyDown(keyCode, event);
    
    return result;
  }

  /*
   *  Logs messages from the aid server.
   *  @param  msg    Message information
   */
  @Override
  public void onDelayedMessage(Message msg) {
    logDebug("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);
    
    switch ( msg.what ) {
      default:
        break;
    }
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logDebug("onCreate", 3);

    // get screen size
    DisplayMetrics dm = getResources().getDisplayMetrics();
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;

    if (screenHeight > screenWidth)
      orientation = Configuration.ORIENTATION_PORTRAIT;
    else {
      orientation = Configuration.ORIENTATION_LANDSCAPE;
      setContentView(R.layout.ui_autobackup_land);
    }
    
    // The handler is built before registerActivity and the first command, so messages sent back in
    // reply can be dispatched.
    handler = new AutoBackupMessageHandler(this);

    appMode = ((UI_ModeMain)getApplication());
    // Registers under id 2320 and then sends command 12033 at once. Because appMode is assigned
    // just above, this send passes the null check in dispatchCommand.
    appMode.registerActivity(2320, this);
    dispatchCommand(12033, 0);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    logDebug("onConfigurationChanged", 3);

    // Runs only when the orientation really changes. The landscape layout is reloaded, and in
    // either case the application gets command 12038 with mode 2304 after a 200 ms delay.
    if (orientation != newConfig.orientation) {
      // get screen size
      DisplayMetrics dm = getResources().getDisplayMetrics();
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
      
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        logDebug("ui_autobackup_land", 3);
        setContentView(R.layout.ui_autobackup_land);
      } else
        logDebug("ui_autobackup_port", 3);

      orientation = newConfig.orientation;

      UiMessage actionMsg = new UiMessage(12038);
      actionMsg.put("mode", 2304);
      dispatchAction(actionMsg, 200);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Each lifecycle callback sends its own command (12034 resume, 12035 pause, 12036 stop, 12037
    // destroy), always with mode 2304, so the application can follow this screen's state.
    UiMessage actionMsg = new UiMessage(12034);
    actionMsg.put("mode", 2304);
    dispatchAction(actionMsg, 0);
  }

  @Override
  public void onPause() {
    super.onPause();

    UiMessage actionMsg = new UiMessage(12035);
    actionMsg.put("mode", 2304);
    dispatchAction(actionMsg, 0);
  }

  @Override
  public void onStop() {
    super.onStop();

    UiMessage actionMsg = new UiMessage(12036);
    actionMsg.put("mode", 2304);
    dispatchAction(actionMsg, 0);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    UiMessage actionMsg = new UiMessage(12037);
    actionMsg.put("mode", 2304);
    dispatchAction(actionMsg, 0);
  }

  @Override
  public void onMessage(Message msg) {
    // Relies on handler having been set in onCreate.
    handler.dispatchMessage(msg);
  }
  
  /**
   * Chooses a dialog from the shared statusCode. Code 0 dismisses any open dialogs, and codes not
   * listed leave the current dialogs as they are.
   */
  protected void showStateDialog() {
    String[] title = new String[2];
    int[] action = new int[2];

    // For 1122 the two button arrays pair by index: "No" sends 12039 and "Yes" sends 9427. The
    // single-button cases pass 8460 for a disconnect and 0 for the others.
    switch (appMode.appState.statusInfo.statusCode) {
      case 0:
        DialogHelper.dismissDialogs(this);
        break;
      case 3:
        DialogHelper.showAlertWithButton(
            this,
            true,
            false,
            getResources().getString(R.string.error),
            getResources().getString(R.string.disconnect_msg),
            getResources().getString(R.string.ok),
            8460);
        break;
      case 1120:
        DialogHelper.showAlert(
            this,
            true,
            false,
            getResources().getString(R.string.autobackup),
            getResources().getString(R.string.connecting));
        break;
      case 1121:
        DialogHelper.showAlert(
            this,
            true,
            false,
            getResources().getString(R.string.autobackup),
            getResources().getString(R.string.autobackup_camera_scaning));
        break;
      case 1122:
        title[0] = getResources().getString(R.string.no);
        title[1] = getResources().getString(R.string.yes);
        action[0] = 12039;
        action[1] = 9427;
        DialogHelper.showAlertWithButtons(
            this,
            true,
            false,
            getResources().getString(R.string.connection_error_title),
            getResources().getString(R.string.autobackup_remove_check),
            title,
            action);
        break;
      case 1123:
        DialogHelper.showAlertWithButton(
          this,
            true,
            false,
            getResources().getString(R.string.invalid_setting),
            getResources().getString(R.string.autobackup_network_list_full),
            getResources().getString(R.string.ok),
            0);
        break;
      case 1124:
        DialogHelper.showAlertWithButton(
            this,
            true,
            false,
            getResources().getString(R.string.error),
            getResources().getString(R.string.autobackup_connection_fail),
            getResources().getString(R.string.ok),
            0);
        break;
      case 1125:
        DialogHelper.showAlertWithButton(
            this,
            true,
            false,
            getResources().getString(R.string.connection_error_title),
            getResources().getString(R.string.autobackup_incorrect_password),
            getResources().getString(R.string.ok),
            0);
        break;
      default:
        // no action needed
        break;
    }
  }
  
  /**
   * Order matters here. initWifiList creates wifiAdapter before refreshWifiList calls it, and
   * initNormalLayout and initPasswordLayout fill the fields that setEnterPasswordVisible and
   * showSsidInput later use.
   */
  protected void initViews() {
    initNavigationBar(3);
    initWifiList();

    initNormalLayout();
    initPasswordLayout();
    initProgressLayout();
    refreshWifiList();
  }

  /**
   * The more-options views are looked up on first use. A null moreOptionBackgroundLayout shows
   * that initMoreOptions has not run yet.
   */
  protected void setMoreOptionVisible( boolean visible )
  {
    if ( moreOptionBackgroundLayout == null )
    {
      initMoreOptions();
    }

    if ( visible )
    {
      moreOptionBackgroundLayout.setVisibility(View.VISIBLE);
    }
    else
    {
      moreOptionBackgroundLayout.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Opening shows the password-only pane with the SSID and security rows GONE, and Done disabled
   * until the text watcher sees at least 8 characters. Clearing the text fires the watcher before
   * ssidLayout is hidden, so the explicit disable below is what holds when the SSID row was still
   * visible. Closing also empties the shared password.
   */
  protected void setEnterPasswordVisible( boolean visible )
  {
    if ( visible )
    {
      passwordEditText.setText("");
      wifiList.setVisibility(View.INVISIBLE);
      normalTopLayout.setVisibility(View.INVISIBLE);
      enterPasswordLayout.setVisibility(View.VISIBLE);
      ssidLayout.setVisibility(View.GONE);
      securityLabel.setVisibility(View.GONE);
      securitySpinner.setVisibility(View.GONE);
      doneButton.setEnabled(false);
      doneButton.setAlpha(0.2f);
    }
    else
    {
      enterPasswordLayout.setVisibility(View.INVISIBLE);
      normalTopLayout.setVisibility(View.VISIBLE);
      wifiList.setVisibility(View.VISIBLE);
      appMode.appState.wifiList.password = "";
    }
  }

  /**
   * Manual-network mode. The SSID and security rows are visible, so the text watcher skips its
   * length check, and Done is enabled here even with an empty password. The fields are cleared
   * before ssidLayout becomes visible, so the watcher may disable Done first, and the final enable
   * reverses that.
   */
  protected void showSsidInput() {
    ssidEditText.setText("");
    securitySpinner.setSelection(0);
    passwordEditText.setText("");

    wifiList.setVisibility(View.INVISIBLE);
    normalTopLayout.setVisibility(View.INVISIBLE);
    enterPasswordLayout.setVisibility(View.VISIBLE);
    ssidLayout.setVisibility(View.VISIBLE);
    securityLabel.setVisibility(View.VISIBLE);
    securitySpinner.setVisibility(View.VISIBLE);

    doneButton.setEnabled(true);
    doneButton.setAlpha(1.0f);
  }

  protected boolean isSsidLayoutVisible() {
    return ssidLayout.getVisibility() == View.VISIBLE;
  }

  /**
   * Finds whether a saved network has the typed SSID and the selected security name, and a
   * macAddress whose text is the all-zero form or empty. It stops at the first match, and the log
   * line prints each address it checks up to that point.
   */
  private boolean isDuplicateNetwork() {
    boolean isDuplicate = false;
    for (int i = 0; i < appMode.appState.wifiList.savedNetworks.size(); i++) {
      logDebug("[DEBUG] " + appMode.appState.wifiList.savedNetworks.get(i).macAddress.toString(), 3);
        if( ssidEditText.getText().toString().equals(appMode.appState.wifiList.savedNetworks.get(i).ssid)
            && WifiNetworkList.SECURITY_NAMES[securitySpinner.getSelectedItemPosition()].equals(appMode.appState.wifiList.savedNetworks.get(i).encryptionType)
            && (appMode.appState.wifiList.savedNetworks.get(i).macAddress.toString().equals("00:00:00:00:00:00") ||  appMode.appState.wifiList.savedNetworks.get(i).macAddress.toString().equals(""))) {
          isDuplicate = true;
          break;
        }
      }
    return isDuplicate;
  }

  /**
   * A duplicate sends 9435, returns false and leaves selectedNetwork unchanged. Otherwise it
   * builds the selection from the SSID, the password and the spinner's security name, with an
   * empty fourth argument. The spinner position indexes SECURITY_NAMES, the same array its adapter
   * shows, so positions match.
   */
  protected boolean buildNetworkInfo() {
    boolean isOk;

    if (isDuplicateNetwork()) {
      dispatchCommand(9435, 0);
      isOk = false;
    }
    else {
      // build
      appMode.appState.wifiList.selectedNetwork = new Attribute(
          ssidEditText.getText().toString(),
          passwordEditText.getText().toString(),
          WifiNetworkList.SECURITY_NAMES[securitySpinner.getSelectedItemPosition()],
          "");
      isOk = true;
    }
    return isOk;
  }

  /**
   * The input type follows the shared showPassword flag. Setting the selection to the text length
   * puts the caret back at the end after the type changes.
   */
  protected void updatePasswordInputType() {
    if (!appMode.appState.wifiList.showPassword) {
      passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      passwordEditText.setSelection(passwordEditText.getText().length());
    } else {
      passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
      passwordEditText.setSelection(passwordEditText.getText().length());
    }
  }

  /**
   * Removes from availableNetworks every entry whose MAC address, SSID and encryption type all
   * match a saved network. After a removal, i-- makes the next pass look at the element that moved
   * into slot i. For example, with available [A, B] and B saved, removing B at i=1 sets i to 0,
   * the loop raises it to 1, equal to the new size, and the loop ends.
   */
  private void removeDuplicates() {
    if (appMode.appState.wifiList.savedNetworks.size() > 0) {
      for (int i=0; i < appMode.appState.wifiList.availableNetworks.size(); i++) {
        for (int j=0; j < appMode.appState.wifiList.savedNetworks.size(); j++) {
          if (appMode.appState.wifiList.availableNetworks.get(i).macAddress.equals(appMode.appState.wifiList.savedNetworks.get(j).macAddress)
              && appMode.appState.wifiList.availableNetworks.get(i).ssid.equals(appMode.appState.wifiList.savedNetworks.get(j).ssid)
              && appMode.appState.wifiList.availableNetworks.get(i).encryptionType.equals(appMode.appState.wifiList.savedNetworks.get(j).encryptionType)) {
            appMode.appState.wifiList.availableNetworks.remove(i);
            i--;
            break;
          }
        }
      }
    }
  }

  /**
   * Rebuilds displayNetworks as a title marker followed by the saved networks, then a marker
   * followed by the available ones, and leaves out any empty section. With 2 saved and 3 available
   * the list is [null, s1, s2, null, a1, a2, a3] and savedCount is 2. The counts are taken after
   * duplicate removal, so networkCount leaves out networks already saved.
   */
  protected void refreshWifiList() {
    removeDuplicates();
    appMode.appState.wifiList.savedCount = appMode.appState.wifiList.savedNetworks.size();
    appMode.appState.wifiList.networkCount = appMode.appState.wifiList.availableNetworks.size();
    appMode.appState.wifiList.displayNetworks.clear();

    // a null entry marks a section title
    if (appMode.appState.wifiList.savedNetworks.size() != 0) {
      appMode.appState.wifiList.displayNetworks.add(null);
      appMode.appState.wifiList.displayNetworks.addAll(appMode.appState.wifiList.savedNetworks);
    }
    if (appMode.appState.wifiList.availableNetworks.size() != 0) {
      appMode.appState.wifiList.displayNetworks.add(null);
      appMode.appState.wifiList.displayNetworks.addAll(appMode.appState.wifiList.availableNetworks);
    }
    wifiAdapter.refresh();
  }

  /**
   * Wraps the shared displayNetworks list by reference, so changes made by refreshWifiList show up
   * once refresh calls notifyDataSetChanged.
   */
  protected class WifiListAdapter extends BaseAdapter {
    private ArrayList<Attribute> wifiEntries;

    public WifiListAdapter(Context context, ArrayList<Attribute> wifiList) {
      wifiEntries = wifiList;
    }

    public void refresh() {
      notifyDataSetChanged();
    }


    @Override
    public int getCount() {
      return wifiEntries.size();
    }

    @Override
    public Object getItem(int pos) {
      return wifiEntries.get(pos);
    }

    @Override
    public long getItemId(int pos) {
      return pos;
    }

    /**
     * Because title rows are disabled, ListView sends no item clicks for them.
     */
    @Override
    public boolean isEnabled(int index)
    {
      // Section titles (null entries) are not selectable.
      return wifiEntries.get(index) != null;
    }

    /**
     * The row kind depends on the entry. A null entry inflates a section title whose text comes
     * from its position and savedCount, and any other entry inflates a network row.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      View view = null;
      Attribute itemData = wifiEntries.get(pos);

      if (itemData == null) {
        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_settingmenu_list_title, null);
        TextView titleText = (TextView)view.findViewById(R.id.settingmenu_list_item_text);
        titleText.setText(WifiNetworkList.getListTitle(pos, appMode.appState.wifiList.savedCount));
      } else {
        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_autobackup_list_item, null);

        ImageView subSettingmenuListIcon = (ImageView)view.findViewById(R.id.autobackup_list_icon);
        TextView subSettingmenuListItem = (TextView)view.findViewById(R.id.autobackup_list_item_text);
        TextView subSettingmenuListDetail = (TextView)view.findViewById(R.id.autobackup_list_item_detail);
        ImageView subSettingmenuSignalIcon = (ImageView)view.findViewById(R.id.autobackup_SignalIcon);

        // pos <= savedCount marks saved rows. In the 2-saved example, positions 1 and 2 give true
        // and positions 4 to 6 give false. With no saved networks savedCount is 0, so every row
        // gives false.
        subSettingmenuListIcon.setBackgroundResource(WifiNetworkList.getLockIcon(pos <= appMode.appState.wifiList.savedCount));
        subSettingmenuListItem.setText(itemData.ssid);
        subSettingmenuListDetail.setText(itemData.encryptionType);
        subSettingmenuSignalIcon.setBackgroundResource(WifiNetworkList.getSignalIcon(itemData.signalStrength, itemData.encryptionType));
      }

      return view;
    }
  }
  
  private void initNormalLayout() {
    normalTopLayout = (LinearLayout) findViewById(R.id.LL_ui_autobackup_NormalTopLayout);
    returnButton = (ImageButton) findViewById(R.id.IB_ui_autobackup_btnReturn);
    moreButton = (ImageButton) findViewById(R.id.IB_ui_autobackup_btnMore);
    
    returnButton.setOnClickListener(buttonClickListener);
    moreButton.setOnClickListener(buttonClickListener);
  }

  // [ BUTTON LISTENER ]
  private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) { 
        case R.id.IB_ui_autobackup_btnReturn:
          dispatchCommand(9414, 0);
          break;
        case R.id.IB_ui_autobackup_btnMore:
          dispatchCommand(9411, 0);
          break;
        case R.id.B_ui_autobackup_btnDone:
          dispatchCommand(9416, 0);
          break;
        case R.id.B_ui_autobackup_btncancel:
          dispatchCommand(9415, 0);
          break;
        default:
          // no action needed
          break;
      }
    }
  };

  private void initProgressLayout() {
    progressLayout = (LinearLayout) findViewById(R.id.LL_ui_autobackup_ProgressLayout);
    progressLayout.setVisibility(View.INVISIBLE);
    progressIcon = (ImageView) findViewById(R.id.IV_ui_autobackup_ProgressIcon);
  }

  /**
   * The icon's drawable must be an AnimationDrawable for the cast to work. Showing the overlay
   * gives it a 0.7 alpha black background and starts the animation, and hiding it makes the
   * background transparent and stops the animation.
   */
  protected void setProgressVisible(boolean visible) {
    if(visible) {
      progressLayout.setAlpha(0.7f);
      progressLayout.setBackgroundColor(getResources().getColor(R.color.black));
      progressLayout.setVisibility(View.VISIBLE);
      AnimationDrawable progressIconAnimationDrawable = (AnimationDrawable)progressIcon.getDrawable();
      progressIconAnimationDrawable.start();
    } else {
      progressLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
      progressLayout.setVisibility(View.INVISIBLE);
      AnimationDrawable progressIconAnimationDrawable = (AnimationDrawable)progressIcon.getDrawable();
      progressIconAnimationDrawable.stop();
    }
  }

  private void initPasswordLayout() {
    enterPasswordLayout = (LinearLayout) findViewById(R.id.LL_ui_autobackup_EnterPasswordLayout);
    passwordLabel = (TextView) findViewById(R.id.TV_ui_autobackup_passwordLabel);
    passwordEditText = (EditText) findViewById(R.id.ET_ui_autobackup_passwordEditText);
    passwordToggle = (CheckBox) findViewById(R.id.CB_ui_autobackup_password_toggle);
    cancelButton = (Button) findViewById(R.id.B_ui_autobackup_btncancel);
    doneButton = (Button) findViewById(R.id.B_ui_autobackup_btnDone);
    ssidLabel = (TextView) findViewById(R.id.SSIDlabel);
    ssidEditText = (EditText) findViewById(R.id.SSIDeditText);
    securityLabel = (TextView) findViewById(R.id.TV_autobackup_securityLable);
    securitySpinner = (Spinner) findViewById(R.id.SP_autobackup_securitySpinner);
    ssidLayout = (LinearLayout) findViewById(R.id.LL_SsidLayout);

    passwordLabel.setText(getResources().getString(R.string.password));
    passwordEditText.setText("");
    doneButton.setText(getResources().getString(R.string.done));
    cancelButton.setText(getResources().getString(R.string.cancel));
    passwordToggle.setText(getResources().getString(R.string.show_password));

    ssidLabel.setText(getResources().getString(R.string.ssid));
    ssidEditText.setText("");
    securityLabel.setText(getResources().getString(R.string.security));
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, WifiNetworkList.SECURITY_NAMES);
    securitySpinner.setAdapter(adapter);

    doneButton.setOnClickListener(buttonClickListener);
    cancelButton.setOnClickListener(buttonClickListener);

    // The password case has no break and falls into the SSID case, so either field hides the soft
    // keyboard when it loses focus. The same listener object is then given to ssidEditText.
    passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
          switch (v.getId()) {
            case R.id.ET_ui_autobackup_passwordEditText :

            case R.id.SSIDeditText :
              if(!hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
              }
              break;
            default :

              break;
          }
      }
    });
    ssidEditText.setOnFocusChangeListener(passwordEditText.getOnFocusChangeListener());

    // Copies every edit into the shared password. Only in password-only mode, with the SSID row
    // not visible, is Done tied to length: "abc1234" (7 chars) disables it and "abc12345" (8)
    // enables it.
    passwordEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable editable) {
        appMode.appState.wifiList.password = editable.toString();
        if (!isSsidLayoutVisible()) {
          if( (appMode.appState.wifiList.password).length() < 8 ) {
            doneButton.setEnabled(false);
            doneButton.setAlpha(0.2f);
          } else {
            doneButton.setEnabled(true);
            doneButton.setAlpha(1.0f);
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

    });

    // Saves the checkbox state to the shared showPassword flag and then sends 9417. The input type
    // itself changes only through updatePasswordInputType.
    passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        appMode.appState.wifiList.showPassword = isChecked;
        dispatchCommand(9417, 0);
      }
    });
    // Applies the stored showPassword flag once, when the pane is first built.
    updatePasswordInputType();
  }
  
  void initNavigationBar(int useNavigation) {
    navigationBarLayout = (LinearLayout) findViewById(R.id.LL_ui_autobackup_NavigationBar);
    navigationBar = new NavigationBarWidget(UI_AutoBackupController.this, navigationBarLayout, useNavigation, false);
    navigationBar.setListener(navigationListener);
  }

  /**
   * Nav button 1 stores modeSelection 3 and button 2 stores 2. In both cases command 9431 is sent
   * only while operationState is 0; otherwise only the selection is stored.
   */
  private NavigationBarWidget.NavigationListener navigationListener = new NavigationBarWidget.NavigationListener(){
    @Override
    public void onModeSelected(int modeId) {
      logDebug("ButtonId:" + modeId, 4);
    
      switch (modeId) {
        case 1:
          appMode.appState.wifiList.modeSelection = 3;
          if (appMode.appState.wifiList.operationState == 0)
            dispatchCommand(9431, 0);
          break;
        case 2:
          appMode.appState.wifiList.modeSelection = 2;
          if (appMode.appState.wifiList.operationState == 0)
            dispatchCommand(9431, 0);
          break;
        default:
          // no action needed
          break;
      }
    }
  };

  /**
   * Clears all three shared lists, so entries from an earlier session do not appear before fresh
   * data arrives.
   */
  private void initWifiList() {
    appMode.appState.wifiList.displayNetworks.clear();
    appMode.appState.wifiList.savedNetworks.clear();
    appMode.appState.wifiList.availableNetworks.clear();

    wifiList = (ListView) findViewById(R.id.LV_ui_autobackup_listWifi);
    wifiAdapter = new WifiListAdapter(this, appMode.appState.wifiList.displayNetworks);
    wifiList.setAdapter(wifiAdapter);

    wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
        logDebug("option " + position, 3);
        
        // The stored position indexes displayNetworks and counts title rows. In the 2-saved
        // example the first available network is at 4, not 0.
        appMode.appState.wifiList.selectedIndex = position;
        dispatchCommand(9418, 0);
      }
    });
  }

  /**
   * Position 0 ("Add Network") sends 9412 and position 1 ("Refresh") sends 9413. The menu hides
   * after any pick.
   */
  private void initMoreOptions() {
    moreOptionItems = new ArrayList<String>();
    moreOptionItems.add("Add Network");
    moreOptionItems.add("Refresh");

    moreOptionLayout = (LinearLayout) findViewById(R.id.LL_ui_autobackup_MoreOptionLayout);
    moreOptionList = (ListView) findViewById(R.id.LV_ui_autobackup_listMoreOption);
    moreOptionBackgroundLayout = (LinearLayout) findViewById(R.id.LL_ui_autobackup_MoreOptionBackgroundLayout);
    moreOptionLayout.setBackgroundResource(R.drawable.gallery_list);

    moreOptionAdapter = new MoreOptionAdapter(this, moreOptionItems, (moreOptionList.getHeight()/2));
    moreOptionLayout.setVisibility(View.VISIBLE);
    moreOptionBackgroundLayout.setVisibility(View.INVISIBLE);
    moreOptionList.setVisibility(View.VISIBLE);
    moreOptionList.setBackgroundResource(R.drawable.gallery_list);
    moreOptionList.setBackgroundColor(Color.TRANSPARENT);
    moreOptionList.setAdapter(moreOptionAdapter);
    moreOptionAdapter.refresh();

    moreOptionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
          case 0:
            dispatchCommand(9412, 0);
            break;
          case 1:
            dispatchCommand(9413, 0);
            break;
          default:

            break;
        }
        moreOptionAdapter.refresh();
        moreOptionBackgroundLayout.setVisibility(View.INVISIBLE);
      }
    });

    // Returning true consumes every touch on the backdrop, so touches do not reach the views
    // beneath it. Only ACTION_DOWN closes the menu.
    moreOptionBackgroundLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            setMoreOptionVisible(false);
            break;
        }
        return true;
      }
    });
  }
}
