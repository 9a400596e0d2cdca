/*
 * Drives the camera settings screen: a three-tab list of option rows, popup sub menus with
 * choices, and overlay pages for camera name, Wi-Fi password, about text and firmware upgrade
 * progress. Row values are read from DscMessageHandler getters into dataArray, and a choice is
 * either written straight back through DscMessageHandler setters or turned into a numeric
 * UiMessage command sent to the UI_ModeMain application object. Replies come back through
 * onMessage and onDelayedMessage into SettingMenuHandler. A click stores the chosen row id in
 * settingState.bitrate and the chosen value in settingState.frameRate before applySelectedOption
 * reads both. The views are all null until initViews has run.
 */
package ui_Controller.ui_Setting;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.DialogHelper;
import GeneralFunction.DisplayUtil;
import GeneralFunction.Logger;
import GeneralFunction.adapter.SubMenuAdapter;
import GeneralFunction.camera.DscMessageHandler;

import app.mode.ParamCodec;
import app.mode.UiMessage;

import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebView;
import android.widget.AdapterView;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.abilitycorp.Pocket360.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.state.RecordSettings;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Registers itself with the application object under 2064 in onCreate, and reports lifecycle steps
 * to it as commands so that the mode logic can follow this screen.
 */
public class UI_SettingMenuController extends BaseDialogActivity {


	/**
	 * Tags every log line with this class name and passes the level through to Logger unchanged.
	 */
	private void log(String strLog, int nLevel) {
		final String classname = "UI_SettingMenuController";
		Logger.log(classname, strLog, nLevel);
	}


	/**
	 * Filled from DisplayMetrics in onCreate; one seventh of mScreenHeight is the row height used
	 * by the sub menu.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/**
	 * Set to 2 in onCreate, and isRunning compares against 2, so it reads as not running only
	 * before onCreate.
	 */
	private int state = -1;
	/**
	 * Receives every message that reaches onMessage and onDelayedMessage.
	 */
	private SettingMenuHandler messageHandler = null;
	protected UI_ModeMain modeMain = null;
	/**
	 * Shared record owned by the application state: bitrate holds the clicked row id, frameRate
	 * the chosen value or -1, and isRecording is true while a sub menu popup is open.
	 */
	protected RecordSettings settingState = null;

	public OptionAdapter optionAdapter = null;
	private SubMenuAdapter subMenuAdapter = null;

	private TextView titleLabel = null;
	private NavigationBarWidget navigationBar;
	private LinearLayout navigationLayout;

	private TextView passwordLabel = null;
	private TextView ssidText = null;
	private EditText passwordEdit = null;

	private Button doneButton;

	private CheckBox passwordToggle;

	private List<String> lvListArray = new ArrayList<String>();
	private List<String> menuDataArray = new ArrayList<String>();
	private List<String> subMenuArray = new ArrayList<String>();
	/**
	 * Holds 15 titles indexed by row id 0 to 14. The adapter keeps this same list, so a set() here
	 * shows after the adapter is refreshed.
	 */
	private List<String> menuNameArray = new ArrayList<String>();
	/**
	 * Each of these name lists is indexed by the camera's setting value, so the value returned by
	 * a DscMessageHandler getter is the position of its label.
	 */
	private ArrayList<String> captureModeNameArray = null;
	private ArrayList<String> timeLapseNameArray = null;
	private ArrayList<String> photoResoluationNameArray = null;
	private ArrayList<String> videoResoluationNameArray = null;
	private ArrayList<String> soundVolumeNameArray = null;
	private ArrayList<String> onOffNameArray = null;
	private ArrayList<String> evNameArray = null;
	/**
	 * Parallel to menuNameArray by row id. loadMenuItems replaces dataArray with a new array, and
	 * the adapter keeps the array it was given, so the two must be built before initOptionList.
	 */
	private int[] menuIconArray = null;
	private String[] dataArray = null;
	/**
	 * Row ids shown on the current tab, passed to the adapter as its id list. The tab loaders
	 * clear and refill this same list rather than replacing it, so the adapter sees the new ids
	 * after a refresh.
	 */
	private ArrayList<Integer> lvListIdEnabledArray = null;

	private ProgressBar progressBar = null;
	private ImageButton returnButton = null;

	private Button cameraTabButton = null;
	private Button connectionTabButton = null;
	private Button generalTabButton = null;

	private ListView settingMenuLV = null;

	private LinearLayout aboutPageTopLayout = null;
	private WebView aboutPageListView = null;
	private ScrollView scrollView = null;

	private LinearLayout cameraNamePage = null;
	private LinearLayout normalLayout = null;
	private LinearLayout wifiPasswordPage = null;
	private TextView cameraNameLabel = null;
	private EditText cameraNameEditText = null;
	private Button cameraNameCancelButton = null;
	private Button cameraNameDoneButton = null;

	private FrameLayout greyBG = null;
	private LinearLayout hideMenuBG = null;
	private TextView subMenuTitle = null;
	private ListView subMenuLV = null;
	private ImageButton closeButton = null;
	private ToggleButton toggleSwitch = null;
	private LinearLayout menuLayout = null;
	private LinearLayout reservedTopLayout = null;
	private LinearLayout submenuTitleLayout = null;

	private LinearLayout cameraUpgradeLayout = null;
	private TextView cameraUpgradeHint = null;

	private LinearLayout progressLayout = null;
	private ImageView progressIcon = null;
	private TextView progressText = null;

	private TextView aboutPageTitile = null;

	/**
	 * Set when the user instructions screen is opened; showConfirmDialog treats it like an open
	 * overlay page.
	 */
	private boolean isInUserInstruction = false;


	/**
	 * Maps a list position to a row id through idList, and indexes every other array by that row
	 * id. For example, with the camera tab ids {0, 1, 2, 3, 5, 6, 7}, position 4 gives id 5, so
	 * the row shows title 5, icon 5 and value 5.
	 */
	public class OptionAdapter extends BaseAdapter {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// fresh views and listeners.
			convertView = inflater.inflate(R.layout.custom_settingmenu_list_item, null);

			ImageView iconView = (ImageView) convertView.findViewById(R.id.settingmenu_list_icon);
			TextView titleView = (TextView) convertView.findViewById(R.id.settingmenu_list_item_text);
			TextView infoView = (TextView) convertView.findViewById(R.id.settingmenu_list_item_detail);
			iconView.setImageResource(imageArray[(int) getItemId(position)]);
			titleView.setText((String) getItem(position));

			// An empty value shrinks the detail text to size 0, so rows such as reset or about
			// show only a title.
			if (dataArray[(int) getItemId(position)].equals("")) {
				infoView.setTextSize(0.0f);
			}

			else {
				infoView.setText(dataArray[(int) getItemId(position)]);
			}

			// Row 5 is shown with an on/off toggle instead of a sub menu; it is checked when its
			// value text equals the "on" string.
			if ((int) getItemId(position) == 5) {
				ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.IB_ui_settingmenu_toggleswitch);
				toggleButton.setTextSize(0.0f);
				// setChecked runs before the listener is attached, so drawing the row does not
				// send a setting to the camera.
				if (dataArray[(int) getItemId(position)].equals(getResources().getString(R.string.on))) {
					toggleButton.setChecked(true);

				}

				else {
					toggleButton.setChecked(false);
				}

				convertView.setFocusable(true);
				convertView.setClickable(true);

				// Index 1 is "on" and index 0 is "off" in onOffNameArray, so the checked state
				// maps straight to the frameRate value that applySelectedOption writes for row 5.
				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						log("isChecked" + isChecked, 0);

						settingState.bitrate = (int) getItemId(position);
						if (isChecked) {

							settingState.frameRate = 1;
						}

						else

						{

							settingState.frameRate = 0;
						}
						log("(toggleSwitch) id :" + settingState.bitrate + ", switch: " + settingState.frameRate, 3);

						applySelectedOption();
					}

				});

				toggleButton.setVisibility(View.VISIBLE);
			}

			// Greyed rows keep their click handling; the grey color is the only visible
			// difference.
			if (enabledArray[(int) getItemId(position)] == false) {
				titleView.setTextColor(Color.GRAY);
				infoView.setTextColor(Color.GRAY);
				convertView.setFocusable(true);
				convertView.setClickable(true);
			}

			return convertView;
		}

		/**
		 * Keeps the given list and array references, so later changes made by the activity through
		 * its own fields show after refresh. enabledArray gets one flag per title, all true,
		 * indexed by row id.
		 */
		public OptionAdapter(Context context, int[] iconArray, List<String> itemArray, String[] dataArray,
				List<Integer> idArray) {
			menuNames = itemArray;
			OptionAdapter.this.dataArray = dataArray;
			imageArray = iconArray;
			idList = idArray;

			enabledArray = new boolean[itemArray.size()];
			for (int i = 0; i < itemArray.size(); i++) {
				enabledArray[i] = true;
			}

		}

		public void refresh() {
			super.notifyDataSetChanged();
		}

		/**
		 * id is a row id, not a list position; a value outside 0 to 14 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void setItemEnabled(int id, boolean enabled) {
			enabledArray[id] = enabled;
		}

		@Override
		public int getCount() {
			return idList.size();
		}

		@Override
		public Object getItem(int position) {
			int id = (int) getItemId(position);
			return menuNames.get(id);
		}

		@Override
		public long getItemId(int position) {
			return idList.get(position);
		}

		/**
		 * BaseAdapter returns true for every position, so greyed rows still reach the item click
		 * listener.
		 */
		@Override
		public boolean isEnabled(int position) {

			return super.isEnabled(position);
		}

		private List<String> menuNames;
		private String[] dataArray;
		private int[] imageArray;
		private List<Integer> idList;
		private boolean[] enabledArray;

	}


	/**
	 * Accepts 1 to maxLength characters, each in the printable ASCII range 32 to 126. With
	 * maxLength 16, "Cam 1" gives true, while "" and any string holding a character above 126 give
	 * false.
	 */
	protected boolean isValidCameraName(String cameraName, int maxLength) {
		boolean isValid = false;

		if (cameraName.length() <= 0 || cameraName.length() > maxLength) {
			isValid = false;
			return false;
		}

		// isValid becomes true after the first printable character and stays true unless a later
		// character returns false.
		for (int i = 0; i < cameraName.length(); i++) {
			char tempChar = cameraName.charAt(i);
			if (tempChar < 32 || tempChar > 126) {
				isValid = false;
				return false;
			} else {
				isValid = true;
				
			}
		}

		return isValid;
	}

	/**
	 * Accepts 8 to maxLength characters, inclusive. With 16 passed from the watcher, 7 characters
	 * disables Done, 8 to 16 printable ASCII characters, not all spaces, enable it and return true, and 17 or more
	 * return false without touching the button.
	 */
	protected boolean validatePassword(String string, int maxLength) {
		boolean isValid = false;

		if (string.length() < 8) {
			doneButton.setAlpha(0.5f);
			doneButton.setEnabled(false);
			return false;
		} else if (string.length() >= 8 && string.length() <= maxLength) {
			// Spaces are counted so that a string of only spaces can be told apart after the loop.
			int spaceTotal = 0;
			for (int i = 0; i < string.length(); i++) {
				char tempChar = string.charAt(i);

				if (tempChar < 32 || tempChar > 126) {
					doneButton.setAlpha(1.0f);
					doneButton.setEnabled(true);
					isValid = false;
					return false;
				}

				if (tempChar == 32) {
					spaceTotal += 1;
				}

			}
			// A password of only spaces is rejected, as on the Wi-Fi setup page.
			if (spaceTotal == string.length()) {
				return false;
			}
			doneButton.setAlpha(1.0f);
			doneButton.setEnabled(true);
			isValid = true;

		}

		return isValid;
	}

	/**
	 * Wires the about page: the return arrow sends 9378 and the WebView loads the URL held in a
	 * string resource.
	 */
	private void initAboutPage() {
		aboutPageListView = (WebView) findViewById(R.id.WV_ui_settingmenu_AboutList);

		returnButton = (ImageButton) findViewById(R.id.IB_ui_settingmenu_btnReturn);
		returnButton.setImageResource(R.drawable.setting_tabarrow);

		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchCommand(9378);
			}
		});

		scrollView = (ScrollView) findViewById(R.id.SV_ui_settingmenu_aboutScrollView);
		// isAboutPageVisible reads this scroll view's visibility, so hiding it here makes the page
		// start closed.
		scrollView.setVisibility(View.INVISIBLE);

		aboutPageTitile = (TextView) findViewById(R.id.TV_ui_settingmenu_textAboutPageTitle);
		aboutPageTitile.setText(getResources().getText(R.string.about));

		aboutPageTopLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_AboutPageTopLayout);

		aboutPageListView.loadUrl(getString(R.string.legal_information_content));

		aboutPageListView.setVerticalScrollBarEnabled(false);
	}

	private void initCameraUpgradePage() {
		// When dscFirmwareVersion is at least upgradeFirmwareVersion, row 12 is greyed and its title reset. This writes
		// through the list the adapter shares.
		if (settingState.dscFirmwareVersion >= settingState.upgradeFirmwareVersion) {

			optionAdapter.setItemEnabled(12, false);
			menuNameArray.set(12, getResources().getString(R.string.camera_upgrade));
			optionAdapter.refresh();
		}

		// The hint starts with the checking text; setCameraUpgradePageState replaces it with
		// progress later.
		cameraUpgradeLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_CameraUpgrade);
		cameraUpgradeHint = (TextView) findViewById(R.id.TV_ui_settingmenu_CameraUpgradeHint);
		cameraUpgradeHint.setText(getResources().getString(R.string.camera_upgrade_checking));
	}

	/**
	 * Needs doneButton to exist, since validatePassword sets its state; initWifiPasswordPage runs
	 * the buttons setup first for this reason.
	 */
	public void initPasswordPage() {
		passwordLabel = (TextView) findViewById(R.id.passwordLabel);
		passwordLabel.setText(getResources().getString(R.string.password));

		passwordEdit = (EditText) findViewById(R.id.passwordEditText);

		// newPassword is seeded with the stored password, so pressing Done without editing carries
		// the current one.
		settingState.newPassword = settingState.password;
		// The watcher is added below this call, so this setText does not update passwordValid; the
		// later setText in setWifiPasswordPageVisible does.
		passwordEdit.setText(settingState.password);
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				switch (v.getId()) {
				case R.id.passwordEditText:

					// Losing focus hides the soft keyboard for this field.
					if (!hasFocus) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}

					break;

				default:

					break;
				}

			}
		});

		passwordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit stores the text and rechecks it with a 16 character maximum, which
				// also sets the Done button state.
				settingState.newPassword = s.toString();
				settingState.passwordValid = validatePassword(s.toString(), 16);
			}
		});
	}

	/**
	 * Done sends 9360 and Cancel sends 9361; the activity only sends the command and leaves the
	 * saving to whoever handles it.
	 */
	private void initPasswordButtons() {
		doneButton = (Button) findViewById(R.id.btnDone);
		doneButton.setText(getResources().getString(R.string.done));

		Button btnCancel = (Button) findViewById(R.id.btncancel);
		btnCancel.setText(getResources().getString(R.string.cancel));
		android.view.View.OnClickListener buttonListener = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnDone:

					dispatchCommand(9360, 0L);
					break;

				case R.id.btncancel:

					dispatchCommand(9361, 0L);
					break;

				default:
					break;
				}

			}
		};

		doneButton.setOnClickListener(buttonListener);
		btnCancel.setOnClickListener(buttonListener);
	}

	private void initPasswordToggle() {
		passwordToggle = (CheckBox) findViewById(R.id.password_toggle);
		passwordToggle.setText(getResources().getString(R.string.show_password));
		// Stores the choice in showPassword, which updatePasswordInputType reads, and then sends
		// 9362.
		passwordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settingState.showPassword = isChecked;
				dispatchCommand(9362, 0L);
			}
		});

		// A CompoundButton calls its listener only on a change, so this call does not send 9362 on
		// an unchecked box; the masked input type is set directly instead.
		passwordToggle.setChecked(false);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	private void initWifiPasswordPage() {

		wifiPasswordPage = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_wifiPasswordPage);

		ssidText = (TextView) findViewById(R.id.SSIDtext);
		ssidText.setText(settingState.ssid);

		// Buttons first, because initPasswordPage's watcher calls validatePassword, which writes
		// to doneButton.
		initPasswordButtons();
		initPasswordPage();
		initPasswordToggle();
	}

	/**
	 * Done sends 9376 and Cancel sends 9377. The edited text is kept in settingState.codecName,
	 * and the camera name is sent only through those commands.
	 */
	private void initCameraNamePage() {
		cameraNamePage = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_cameraNamePage);
		normalLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_NormalLayout);
		cameraNameLabel = (TextView) findViewById(R.id.TV_ui_settingmenu_cameraNameLabel);
		cameraNameEditText = (EditText) findViewById(R.id.ET_ui_settingmenu_cameraNameEditText);
		cameraNameCancelButton = (Button) findViewById(R.id.B_ui_settingmenu_btncancel);
		cameraNameDoneButton = (Button) findViewById(R.id.B_ui_settingmenu_btnDone);

		cameraNameLabel.setText(getResources().getString(R.string.camera_name));
		// The watcher is attached after this call, so the Done button state is first set when
		// setCameraNamePageVisible reloads the text.
		cameraNameEditText.setText("");
		cameraNameCancelButton.setText(getResources().getString(R.string.cancel));
		cameraNameDoneButton.setText(getResources().getString(R.string.done));

		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.B_ui_settingmenu_btnDone:

					dispatchCommand(9376, 0L);
					break;

				case R.id.B_ui_settingmenu_btncancel:

					dispatchCommand(9377, 0L);
					break;

				default:
					break;
				}
			}
		};

		cameraNameCancelButton.setOnClickListener(buttonListener);
		cameraNameDoneButton.setOnClickListener(buttonListener);

		cameraNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				switch (v.getId()) {
				case R.id.ET_ui_settingmenu_cameraNameEditText:

					if (!hasFocus) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}

					break;

				default:

					break;
				}

			}
		});

		cameraNameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				settingState.codecName = s.toString();
				// An empty name disables Done and dims it to 0.2 alpha; any other text enables it,
				// since this watcher does not call isValidCameraName.
				if (settingState.codecName.length() == 0) {

					cameraNameDoneButton.setEnabled(false);
					cameraNameDoneButton.setAlpha(0.2f);
				}

				else {

					cameraNameDoneButton.setEnabled(true);
					cameraNameDoneButton.setAlpha(1.0f);
				}

			}
		});
	}

	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(R.id.PB_ui_setting_ProgressBar);
		progressBar.setVisibility(View.INVISIBLE);

	}

	private void initProgressLayout() {
		progressLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_ProgressLayout);
		progressLayout.setVisibility(View.INVISIBLE);

		progressIcon = (ImageView) findViewById(R.id.IV_ui_settingmenu_ProgressIcon);

		// Returning true consumes every touch, so while the layout is visible the views beneath it
		// get no input.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

	}

	/**
	 * The progress icon's drawable must be an AnimationDrawable, or the casts below throw
	 * ClassCastException.
	 */
	protected void showProgress(boolean isTrue) {

		if (isTrue) {

			// Shows a 70 percent opaque black cover with the animation running; hiding makes it
			// transparent and stops the animation.
			progressLayout.setAlpha((float) 0.7);
			progressLayout.setBackgroundColor(getResources().getColor(R.color.black));
			progressLayout.setVisibility(View.VISIBLE);
			((AnimationDrawable) progressIcon.getDrawable()).start();
		}

		else {

			progressLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			progressLayout.setVisibility(View.INVISIBLE);
			((AnimationDrawable) progressIcon.getDrawable()).stop();
		}

	}


	private void initProgressText() {
		progressText = (TextView) findViewById(R.id.TV_ui_camerasetting_progress_String);

	}

	/**
	 * Sets the text for a numbered case with a size of one thirtieth of the progress layout's
	 * height in pixels, converted to sp. For example, a layout 900 px high gives 30 px. Before the
	 * layout has been measured the height is 0, so the size is 0. Case 0 clears the text and keeps
	 * its size.
	 */
	protected void setProgressText(int nCase) {

		LinearLayout mLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_ProgressLayout);
		int height = mLayout.getHeight();

		switch (nCase) {
		case 0:
			progressText.setText(null);

			break;

		case 1:
			progressText.setText(R.string.formatting);
			progressText.setTextSize(DisplayUtil.pxToSp(UI_SettingMenuController.this, (height / 30)));
			break;

		case 2:
			progressText.setText(R.string.reset_all_setting);
			progressText.setTextSize(DisplayUtil.pxToSp(UI_SettingMenuController.this, (height / 30)));
			break;

		case 3:
			progressText.setText(R.string.camera_upgrade_checking);
			progressText.setTextSize(DisplayUtil.pxToSp(UI_SettingMenuController.this, (height / 30)));
			break;

		case 4:

			progressText.setText(R.string.camera_upgrade_conneceting_wifi);
			progressText.setTextSize(DisplayUtil.pxToSp(UI_SettingMenuController.this, (height / 30)));
			break;

		default:

			break;
		}

	}

	/**
	 * While the current mode is 0, each tab click sets disconnectPending and sends 8452 instead of
	 * switching tabs, and the camera and connection tabs are greyed, leaving the general tab
	 * selected.
	 */
	protected void initTabButtons() {
		android.view.View.OnClickListener buttonListener = null;

		cameraTabButton = (Button) findViewById(R.id.B_ui_settingmenu_textTopCamera);
		connectionTabButton = (Button) findViewById(R.id.B_ui_settingmenu_textTopConnection);
		generalTabButton = (Button) findViewById(R.id.B_ui_settingmenu_textTopGeneral);

		cameraTabButton.setText(getResources().getString(R.string.setting_menu_tab_Camera));
		connectionTabButton.setText(getResources().getString(R.string.setting_menu_tab_Connection));
		generalTabButton.setText(getResources().getString(R.string.setting_menu_tab_General));

		buttonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (modeMain.getCurrentMode() == 0) {
					settingState.disconnectPending = true;
					dispatchCommand(8452);
					return;
				}

				switch (v.getId()) {
				case R.id.B_ui_settingmenu_textTopCamera:

					dispatchCommand(9379);

					break;

				case R.id.B_ui_settingmenu_textTopConnection:
					dispatchCommand(9380);
					break;

				case R.id.B_ui_settingmenu_textTopGeneral:
					dispatchCommand(9381);
					break;

				default:

					break;
				}

			}
		};

		cameraTabButton.setOnClickListener(buttonListener);
		connectionTabButton.setOnClickListener(buttonListener);
		generalTabButton.setOnClickListener(buttonListener);

		if (modeMain.getCurrentMode() == 0) {
			cameraTabButton.setTextColor(getResources().getColor(R.color.gray));
			connectionTabButton.setTextColor(getResources().getColor(R.color.gray));
			selectGeneralTab();
		} else {
			selectCameraTab();
		}

	}

	/**
	 * Fills the id list, makes all tabs clickable, then makes the active tab unclickable so that
	 * tapping it again does nothing, and finally refreshes the list. The other two selectors
	 * follow the same order.
	 */
	protected void selectCameraTab() {
		loadCameraOptionIds();
		enableTabs();
		cameraTabButton.setBackgroundColor(getResources().getColor(R.color.dodgerBlueForTitle));
		connectionTabButton.setBackgroundColor(getResources().getColor(R.color.darkBlueForTitle));
		generalTabButton.setBackgroundColor(getResources().getColor(R.color.darkBlueForTitle));
		cameraTabButton.setClickable(false);
		optionAdapter.refresh();
	}

	protected void selectConnectionTab() {
		loadConnectionOptionIds();
		enableTabs();
		cameraTabButton.setBackgroundColor(getResources().getColor(R.color.darkBlueForTitle));
		connectionTabButton.setBackgroundColor(getResources().getColor(R.color.dodgerBlueForTitle));
		generalTabButton.setBackgroundColor(getResources().getColor(R.color.darkBlueForTitle));
		connectionTabButton.setClickable(false);
		optionAdapter.refresh();
	}

	protected void selectGeneralTab() {
		loadGeneralOptionIds();
		enableTabs();
		cameraTabButton.setBackgroundColor(getResources().getColor(R.color.darkBlueForTitle));
		connectionTabButton.setBackgroundColor(getResources().getColor(R.color.darkBlueForTitle));
		generalTabButton.setBackgroundColor(getResources().getColor(R.color.dodgerBlueForTitle));
		generalTabButton.setClickable(false);
		optionAdapter.refresh();
	}

	private void enableTabs() {
		cameraTabButton.setClickable(true);
		connectionTabButton.setClickable(true);
		generalTabButton.setClickable(true);
	}

	/**
	 * The adapter starts with an empty id list, which stays empty until a tab is selected. Rows 4,
	 * 7, 8, 9, 11, 12 and 14 run applySelectedOption at once, rows 13 and 5 run it with the
	 * frameRate already stored, and rows 0, 1, 2, 3 and 6 open a sub menu.
	 */
	private void initOptionList() {
		settingMenuLV = (ListView) findViewById(R.id.LV_ui_settingmenu_listOption);
		lvListIdEnabledArray = new ArrayList<Integer>();
		optionAdapter = new OptionAdapter(this, menuIconArray, menuNameArray, dataArray, lvListIdEnabledArray);
		settingMenuLV.setAdapter(optionAdapter);
		settingMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("option: " + position + ", itemId: " + id, 3);
				// The row id from the adapter, not the list position, is stored, so every later
				// switch works on row ids.
				settingState.bitrate = (int) id;

				if (modeMain.getCurrentMode() == 0) {
					settingState.disconnectPending = true;
					dispatchCommand(8452);
				} else if (
				settingState.bitrate == 8 ||
						settingState.bitrate == 11 ||
						settingState.bitrate == 7 ||
						settingState.bitrate == 12 ||
						settingState.bitrate == 14 ||
						settingState.bitrate == 9 ||
						settingState.bitrate == 4
				) {
					// These rows take no sub value, and -1 marks that frameRate is not a choice
					// index.
					settingState.frameRate = -1;

					applySelectedOption();
				}

				else if (settingState.bitrate == 13 || settingState.bitrate == 5) {
					applySelectedOption();
				}


				else {
					// The popup is built first, then the main list is disabled and both
					// backgrounds are shown so that only the popup takes taps.
					showSubMenu(settingState.bitrate);
					settingState.isRecording = true;
					settingMenuLV.setEnabled(false);
					greyBG.setVisibility(View.VISIBLE);
					hideMenuBG.setVisibility(View.VISIBLE);
				}

			}

		});

		greyBG = (FrameLayout) findViewById(R.id.FL_ui_settingmenu_GreyBG);
		// The grey layer consumes all touches, blocking the option list beneath it.
		greyBG.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		hideMenuBG = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_HideMenuBG);
		// touching outside the sub menu closes it
		hideMenuBG.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP closes the popup, so one tap closes it once, and returning true
				// keeps the touch from falling through.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					settingState.isRecording = false;
					settingMenuLV.setEnabled(true);
					greyBG.setVisibility(View.INVISIBLE);
					hideMenuBG.setVisibility(View.INVISIBLE);
				}
				return true;
			}
		});

	}


	/**
	 * Sizes the space above the popup, the list and the title strip from one item height of screen
	 * height / 7. With a 1080 px screen, itemHeight is 154: two items give 256 above and a 308
	 * list, three give 193 above and a 462 list, four give 154 and 616, and any other count gives
	 * 115 and 693. The title strip is always 77. A list with no adapter is left unchanged.
	 */
	private void resizeSubMenuLayouts(LinearLayout layout, ListView listview, LinearLayout layout2) {

		SubMenuAdapter adapter = (SubMenuAdapter) listview.getAdapter();

		ViewGroup.LayoutParams linearLayoutParams = layout.getLayoutParams();
		ViewGroup.LayoutParams listViewParams = listview.getLayoutParams();
		ViewGroup.LayoutParams linearLayoutParams2 = layout2.getLayoutParams();

		int itemHeight = mScreenHeight / 7;
		log(" itemHeight: " + itemHeight, 3);

		if (adapter != null) {
			switch (adapter.getCount()) {
			case 2:
				linearLayoutParams.height = 2 * itemHeight - (itemHeight / 2) + itemHeight / 6;
				listViewParams.height = 2 * itemHeight;
				break;
			case 3:
				linearLayoutParams.height = 3 * itemHeight / 2 - itemHeight / 4;
				listViewParams.height = 3 * itemHeight;
				break;
			case 4:
				linearLayoutParams.height = itemHeight;
				listViewParams.height = 4 * itemHeight;
				break;
			default:
				linearLayoutParams.height = (itemHeight / 2) + (itemHeight / 4);
				listViewParams.height = (4 * itemHeight) + (itemHeight / 2);
				break;
			}
			layout.setLayoutParams(linearLayoutParams);
			log(" linearLayoutParams.height: " + linearLayoutParams.height, 3);

			linearLayoutParams2.height = itemHeight / 2;
			layout2.setLayoutParams(linearLayoutParams2);
			log(" linearLayoutParams2.height " + linearLayoutParams2.height, 3);

			listview.setLayoutParams(listViewParams);

			log(" listViewParams.height: " + listViewParams.height, 3);
		}
	}

	private void showSubMenu(int menuId) {

		// The current camera value becomes the highlighted row; ids without a getter give -1,
		// which highlights nothing.
		int selectMsgNum = getSubMenuSelection(menuId);
		ArrayList<SubMenuAdapter.SubMenuItem> subMenuArray = new ArrayList<SubMenuAdapter.SubMenuItem>();
		subMenuArray.addAll(buildSubMenuItems(menuId));

		subMenuAdapter = new SubMenuAdapter(this, subMenuArray, mScreenHeight / 7);

		menuLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_MenuLayout);
		reservedTopLayout = (LinearLayout) findViewById(R.id.LL_ui_reserved_top);
		subMenuTitle = (TextView) findViewById(R.id.TV_ui_settingmenu_submenu_title);
		// The popup title is the clicked row's title.
		subMenuTitle.setText(menuNameArray.get(menuId));

		subMenuLV = (ListView) findViewById(R.id.LV_ui_settingmenu_sublistOption);
		submenuTitleLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_submenu_title);
		subMenuLV.setAdapter(subMenuAdapter);

		resizeSubMenuLayouts(reservedTopLayout, subMenuLV, submenuTitleLayout);

		// The highlight is set before the list is scrolled to the same index.
		subMenuAdapter.setSelectedIndex(selectMsgNum);
		subMenuAdapter.refresh();
		subMenuLV.setSelection(selectMsgNum);

		subMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position is stored as the value because buildSubMenuItems gives each item
				// its list index as its value.
				settingState.frameRate = position;
				// The value is sent as command 9216 rather than through applySelectedOption; the
				// highlight and the row list are then refreshed and the popup is closed.
				dispatchCommand(9216, 0L);
				subMenuAdapter.setSelectedIndex(position);
				subMenuAdapter.refresh();
				optionAdapter.refresh();

				settingState.isRecording = false;
				settingMenuLV.setEnabled(true);
				greyBG.setVisibility(View.INVISIBLE);
				hideMenuBG.setVisibility(View.INVISIBLE);

			}

		});
	}

	/**
	 * Builds one item per label in the list matching the row id, with each label's index as its
	 * value. select and i move together, so item i holds label i. Any id other than 0, 1, 2, 3, 5
	 * and 6 returns null.
	 */
	private ArrayList<SubMenuAdapter.SubMenuItem> buildSubMenuItems(int menuId) {
		ArrayList<SubMenuAdapter.SubMenuItem> subMenuArray = new ArrayList<SubMenuAdapter.SubMenuItem>();
		int select = 0;

		switch (menuId) {
		case 0:
			for (int i = 0; i < captureModeNameArray.size(); i++) {
				subMenuArray.add(
						new SubMenuAdapter.SubMenuItem(captureModeNameArray.get(select), i));
				select++;
			}
			break;

		case 1:
			for (int i = 0; i < timeLapseNameArray.size(); i++) {
				subMenuArray.add(
						new SubMenuAdapter.SubMenuItem(timeLapseNameArray.get(select), i));
				select++;
			}
			break;

		case 2:
			for (int i = 0; i < photoResoluationNameArray.size(); i++) {
				subMenuArray.add(
						new SubMenuAdapter.SubMenuItem(photoResoluationNameArray.get(select), i));
				select++;
			}
			break;

		case 3:
			for (int i = 0; i < videoResoluationNameArray.size(); i++) {
				subMenuArray.add(
						new SubMenuAdapter.SubMenuItem(videoResoluationNameArray.get(select), i));
				select++;
			}
			break;

		case 5:
			for (int i = 0; i < onOffNameArray.size(); i++) {
				subMenuArray.add(
						new SubMenuAdapter.SubMenuItem(onOffNameArray.get(select), i));
				select++;
			}
			break;

		case 6:
			for (int i = 0; i < soundVolumeNameArray.size(); i++) {
				subMenuArray.add(
						new SubMenuAdapter.SubMenuItem(soundVolumeNameArray.get(select), i));
				select++;
			}
			break;

		default:
			subMenuArray = null;
			break;
		}

		return subMenuArray;
	}

	/**
	 * Reads the current camera value for rows 0, 1, 2, 3, 5 and 6 and returns -1 for every other
	 * id.
	 */
	private int getSubMenuSelection(int menuId) {
		int selectMsgNum = -1;

		switch (menuId) {

		case 0:
			selectMsgNum = DscMessageHandler.getDscCaptureMode();
			break;

		case 1:
			selectMsgNum = DscMessageHandler.getDscIntervalTime();
			break;

		case 2:
			selectMsgNum = DscMessageHandler.getDscPhotoResolution();
			break;

		case 3:
			selectMsgNum = DscMessageHandler.getDscVideoSetting();
			break;

		case 5:
			selectMsgNum = DscMessageHandler.getDscWdr();
			break;

		case 6:
			selectMsgNum = DscMessageHandler.getDscSoundVolume();
			break;

		default:
			break;
		}

		return selectMsgNum;
	}

	/**
	 * The order of each list fixes the value it stands for. For example, timeLapseNameArray index
	 * 2 is the 30-second label, and evNameArray has 13 entries with the zero label at index 6.
	 */
	private void initValueLists() {

		captureModeNameArray = new ArrayList<String>();
		captureModeNameArray.add(getResources().getString(R.string.capture_mode_single_shot));
		captureModeNameArray.add(getResources().getString(R.string.capture_mode_time_lapse));
		captureModeNameArray.add(getResources().getString(R.string.capture_mode_broadcast));

		timeLapseNameArray = new ArrayList<String>();
		timeLapseNameArray.add(getResources().getString(R.string.time_lapse_interval_5_sec));
		timeLapseNameArray.add(getResources().getString(R.string.time_lapse_interval_10_sec));
		timeLapseNameArray.add(getResources().getString(R.string.time_lapse_interval_30_sec));
		timeLapseNameArray.add(getResources().getString(R.string.time_lapse_interval_60_sec));

		photoResoluationNameArray = new ArrayList<String>();
		photoResoluationNameArray.add(getResources().getString(R.string.photo_resolution_6996_3498));
		photoResoluationNameArray.add(getResources().getString(R.string.photo_resolution_3840_1920));
		photoResoluationNameArray.add(getResources().getString(R.string.photo_resolution_1920_960));

		videoResoluationNameArray = new ArrayList<String>();
		videoResoluationNameArray.add(getResources().getString(R.string.video_resolution_3840_1920));
		videoResoluationNameArray.add(getResources().getString(R.string.video_resolution_1920_960));

		soundVolumeNameArray = new ArrayList<String>();
		soundVolumeNameArray.add(getResources().getString(R.string.sound_volume_off));
		soundVolumeNameArray.add(getResources().getString(R.string.sound_volume_low));
		soundVolumeNameArray.add(getResources().getString(R.string.sound_volume_normal));
		soundVolumeNameArray.add(getResources().getString(R.string.sound_volume_high));

		onOffNameArray = new ArrayList<String>();
		onOffNameArray.add(getResources().getString(R.string.off));
		onOffNameArray.add(getResources().getString(R.string.on));

		evNameArray = new ArrayList<String>();
		evNameArray.add(getResources().getString(R.string.p_20));
		evNameArray.add(getResources().getString(R.string.p_17));
		evNameArray.add(getResources().getString(R.string.p_13));
		evNameArray.add(getResources().getString(R.string.p_10));
		evNameArray.add(getResources().getString(R.string.p_07));
		evNameArray.add(getResources().getString(R.string.p_03));
		evNameArray.add(getResources().getString(R.string.zero));
		evNameArray.add(getResources().getString(R.string.m_03));
		evNameArray.add(getResources().getString(R.string.m_07));
		evNameArray.add(getResources().getString(R.string.m_10));
		evNameArray.add(getResources().getString(R.string.m_13));
		evNameArray.add(getResources().getString(R.string.m_17));
		evNameArray.add(getResources().getString(R.string.m_20));

	}

	/**
	 * Clears and refills the 15 titles in row-id order, with icons at the same indexes. dataArray
	 * is a new array of 15 nulls, which refreshOptionValues must fill before the list is drawn.
	 */
	public void loadMenuItems() {

		menuNameArray.clear();

		menuNameArray.add(getResources().getString(R.string.capture_mode));
		menuNameArray.add(getResources().getString(R.string.time_lapse));
		menuNameArray.add(getResources().getString(R.string.photo_resolution));
		menuNameArray.add(getResources().getString(R.string.video_resolution));
		menuNameArray.add(getResources().getString(R.string.evb));
		menuNameArray.add(getResources().getString(R.string.wdr));
		menuNameArray.add(getResources().getString(R.string.sound_volume));
		menuNameArray.add(getResources().getString(R.string.reset));
		menuNameArray.add(getResources().getString(R.string.camera_name));
		menuNameArray.add(getResources().getString(R.string.wifi_password));
		menuNameArray.add(getResources().getString(R.string.connection_setting_reset));
		menuNameArray.add(getResources().getString(R.string.format_sd));
		menuNameArray.add(getResources().getString(R.string.camera_upgrade));
		menuNameArray.add(getResources().getString(R.string.user_instructions));
		menuNameArray.add(getResources().getString(R.string.about));

		menuIconArray = new int[] { R.drawable.setupmenu_camerasetup_capturemode,
				R.drawable.setupmenu_camerasetup_timelapse, R.drawable.setupmenu_camerasetup_photoresolution,
				R.drawable.setupmenu_camerasetup_videoresolution, R.drawable.setting_photo_ev,
				R.drawable.setupmenu_camerasetup_wdr, R.drawable.setupmenu_camerasetup_volume,
				R.drawable.setupmenu_camerasetup_resetall, R.drawable.setupmenu_camerasetup_cameraname,
				R.drawable.setupmenu_cameracetup_password, R.drawable.setupmenu_camerasetup_connectionsetting,
				R.drawable.setupmenu_camerasetup_format, R.drawable.setupmenu_camerasetup_cameraupgrade,
				R.drawable.setupmenu_camerasetup_userinstructions, R.drawable.setupmenu_camerasetup_about };

		dataArray = new String[menuNameArray.size()];
	}

	/**
	 * Every camera getter result is used directly as a list index and must be in range. For
	 * example, getDscCaptureMode must return 0 to 2, or get() throws IndexOutOfBoundsException. Lists
	 * must be built before this call, and so must dataArray.
	 */
	public void refreshOptionValues() {
		dataArray[0] = captureModeNameArray.get(DscMessageHandler.getDscCaptureMode());
		dataArray[1] = timeLapseNameArray.get(DscMessageHandler.getDscIntervalTime());
		dataArray[2] = photoResoluationNameArray.get(DscMessageHandler.getDscPhotoResolution());
		dataArray[3] = videoResoluationNameArray.get(DscMessageHandler.getDscVideoSetting());
		dataArray[4] = evNameArray.get(DscMessageHandler.getDscEvBias());
		dataArray[5] = onOffNameArray.get(DscMessageHandler.getDscWdr());
		dataArray[6] = soundVolumeNameArray.get(DscMessageHandler.getDscSoundVolume());
		// An empty string makes getView show the title alone; row 8 shows the camera's custom
		// name.
		dataArray[7] = "";
		dataArray[8] = DscMessageHandler.getDscCustomName();
		dataArray[9] = "";
		dataArray[10] = "";
		dataArray[11] = "";
		dataArray[12] = "";
		dataArray[13] = "";
		dataArray[14] = "";
	}

	/**
	 * Reloads only the camera name value and redraws the list.
	 */
	public void refreshCameraName() {
		dataArray[8] = DscMessageHandler.getDscCustomName();
		optionAdapter.refresh();
	}

	/**
	 * Picks a dialog from modeMain.appState.statusInfo.statusCode, so callers set the code first.
	 * The two-button dialogs fill the text and command arrays in the same order, No then Yes; No
	 * sends 12039 and Yes sends the command for that action.
	 */
	protected void showConfirmDialog() {
		String string[] = new String[2];
		int[] id = new int[2];
		switch (modeMain.appState.statusInfo.statusCode) {
		case 3:
			// With status 3 and a live connection an error dialog is shown whose OK sends 8452.
			// Otherwise, an open overlay page or the instructions flag closes the pages and sends
			// 8452 with disconnectPending set. With neither, nothing happens.
			if (settingState.isConnected == true) {
				DialogHelper.showAlertWithButton(UI_SettingMenuController.this, true, false,
						getResources().getString(R.string.error), getResources().getString(R.string.disconnect_msg),
						getResources().getString(R.string.ok), 8452);

			} else if (isCameraNamePageVisible() || isWifiPasswordPageVisible() || isInUserInstruction
					|| isAboutPageVisible()) {
				setCameraNamePageVisible(false);
				setWifiPasswordPageVisible(false);
				setAboutPageVisible(false);
				dispatchCommand(8452);
				settingState.disconnectPending = true;
			}
			break;
		case 1034: {
			string[0] = getResources().getString(R.string.no);
			string[1] = getResources().getString(R.string.yes);
			id[0] = 12039;
			id[1] = 9236;
			DialogHelper.showAlertWithButtons(UI_SettingMenuController.this, true, false,
					getResources().getString(R.string.camera_upgrade),
					getResources().getString(R.string.camera_upgrade_connecet_wifi_checking), string, id);
			break;
		}
		case 1024: {
			string[0] = getResources().getString(R.string.no);
			string[1] = getResources().getString(R.string.yes);
			id[0] = 12039;
			id[1] = 9219;
			// An SD card status of 0 selects the confirmation text for the no-card case.
			String strTmp = (DscMessageHandler.getDscSdCardStatus() == 0)
					? (getResources().getString(R.string.format_sd_confirm_no_card))
					: (getResources().getString(R.string.format_sd_confirm));
			DialogHelper.showAlertWithButtons(UI_SettingMenuController.this, true, true,
					getResources().getString(R.string.format_sd), strTmp, string, id);
			break;
		}
		case 1025: {
			string[0] = getResources().getString(R.string.no);
			string[1] = getResources().getString(R.string.yes);
			id[0] = 12039;
			id[1] = 9220;
			DialogHelper.showAlertWithButtons(UI_SettingMenuController.this, true, true,
					getResources().getString(R.string.reset), getResources().getString(R.string.reset_sd_confirm),
					string, id);
			break;
		}
		case 1032: {
			string[0] = getResources().getString(R.string.no);
			string[1] = getResources().getString(R.string.yes);
			id[0] = 12039;
			id[1] = 9234;
			DialogHelper.showAlertWithButtons(UI_SettingMenuController.this, true, true,
					getResources().getString(R.string.connection_setting_reset),
					getResources().getString(R.string.connection_setting_reset_confirm), string, id);
			break;
		}
		case 1092:
			DialogHelper.showAlertWithButton(UI_SettingMenuController.this, true, false,
					getResources().getString(R.string.invalid_setting),
					getResources().getString(R.string.wifi_setup_format_error),
					getResources().getString(R.string.ok), 9281);
			break;
		case 1030:
			DialogHelper.showAlertWithButton(UI_SettingMenuController.this, true, false,
					getResources().getString(R.string.camera_name),
					getResources().getString(R.string.camera_name_format_error),
					getResources().getString(R.string.ok), 0);
			break;
		case 1033:
			DialogHelper.showAlertWithButton(UI_SettingMenuController.this, true, false,
					getResources().getString(R.string.camera_upgrade),
					getResources().getString(R.string.camera_upgrade_sending_fail),
					getResources().getString(R.string.ok), 0);
			// Both upgrade failure codes hide the upgrade overlay after their dialog is shown.
			setCameraUpgradePageState(false, 0);
			break;
		case 1036:
			DialogHelper.showAlertWithButton(UI_SettingMenuController.this, true, false,
					getResources().getString(R.string.camera_upgrade),
					getResources().getString(R.string.camera_upgrade_low_battery),
					getResources().getString(R.string.ok), 0);
			setCameraUpgradePageState(false, 0);
			break;
		case 1031:
			DialogHelper.showAlertWithButton(UI_SettingMenuController.this, true, false,
					getResources().getString(R.string.camera_upgrade),
					getResources().getString(R.string.camera_upgrade_sending_complete),
					getResources().getString(R.string.ok), 9233);
			break;
		case 1027:
			// The formatting alert is shown with a message and no button or command.
			DialogHelper.showAlert(UI_SettingMenuController.this, true, false, null,
					getResources().getString(R.string.formatting));
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the upgrade overlay with its checking text, as applySelectedOption does for row 12,
	 * but sends no command.
	 */
	public void showCameraUpgradeChecking() {
		cameraUpgradeLayout.setVisibility(View.VISIBLE);

		greyBG.setVisibility(View.VISIBLE);
		setProgressText(3);
	}


	@Override
	public void dispatchCommand(int command, long delay) {
		if (modeMain != null) {
			modeMain.sendUiMessage(new UiMessage(command), delay);
		} else {
			log("SendUiMsg error!! Msg=" + command, 0);
		}
	}

	@Override
	public void dispatchAction(UiMessage action, long delay) {
		if (modeMain != null) {
			modeMain.sendUiMessage(action, delay);
		} else {

			log("SendUiMsg error!! MsgEx=" + action.getMessage().what, 0);
		}
	}

	@Override
	public void dispatchDelayedCommand(int command, long delay) {
		if (modeMain != null) {
			modeMain.sendAidMessage(command, delay);
		} else {
			log("UI_SendAidMsg error!!", 0);
		}
	}

	@Override
	public boolean isRunning() {
		return state == 2;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (modeMain.isTransitionAllowed(1L)) {

				if (settingState.isRecording) {

					settingState.isRecording = false;
					settingMenuLV.setEnabled(true);
					greyBG.setVisibility(View.INVISIBLE);
					hideMenuBG.setVisibility(View.INVISIBLE);

				}

				else if (isCameraNamePageVisible()) {
					setCameraNamePageVisible(false);
				}

				else if (isAboutPageVisible()) {
					setAboutPageVisible(false);
				}

				else if (isWifiPasswordPageVisible()) {
					setWifiPasswordPageVisible(false);
				}

				else {
					dispatchCommand(32768, 0L);
				}
			}
		}

		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onDelayedMessage(Message msg) {
		log("AidServer_Handler:0x" + Integer.toHexString(msg.what), 3);
		messageHandler.handleFirmwareMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate", 3);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		state = 2;
		setContentView(R.layout.ui_settingmenu_land);

		messageHandler = new SettingMenuHandler(this);
		modeMain = (UI_ModeMain) getApplication();
		settingState = modeMain.appState.recordSettings;
		modeMain.registerActivity(2064, this);

		dispatchCommand(12033, 0L);
	}

	@Override
	protected void onResume() {
		// Each lifecycle step sends its own command with mode 2048 attached, after the base class
		// step has run.
		super.onResume();
		UiMessage action = new UiMessage(12034);
		action.put("mode", 2048);
		dispatchAction(action, 0L);
	}

	@Override
	public void onPause() {
		super.onPause();
		UiMessage action = new UiMessage(12035);
		action.put("mode", 2048);
		dispatchAction(action, 0L);
	}

	@Override
	public void onStop() {
		super.onStop();
		UiMessage action = new UiMessage(12036);
		action.put("mode", 2048);
		dispatchAction(action, 0L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiMessage action = new UiMessage(12037);
		action.put("mode", 2048);
		dispatchAction(action, 0L);
	}

	@Override
	public void onMessage(Message msg) {
		messageHandler.handleStateMessage(msg);
	}


	/**
	 * Acts on settingState.bitrate as a row id and settingState.frameRate as its value. Rows 1, 2,
	 * 3, 5 and 6 store the value, send it encoded by ParamCodec, and relabel the row; row 0 only
	 * stores and relabels. For example, row 1 with frameRate 2 sets an interval of 2, sends
	 * formatIntervalCode(2) and shows the 30-second label. frameRate must be a valid index into
	 * the row's name list.
	 */
	protected void applySelectedOption() {
		log("nSelectOption: " + settingState.bitrate + "  lSubSelectOption: " + settingState.frameRate, 3);

		switch (settingState.bitrate) {

		case 0:
			DscMessageHandler.setDscCaptureMode(settingState.frameRate);

			dataArray[settingState.bitrate] = captureModeNameArray.get(settingState.frameRate);
			break;

		case 1:
			DscMessageHandler.setDscIntervalTime(settingState.frameRate);
			DscMessageHandler.sendIntervalTime(ParamCodec.formatIntervalCode(settingState.frameRate));
			dataArray[settingState.bitrate] = timeLapseNameArray.get(settingState.frameRate);
			break;

		case 2:
			DscMessageHandler.setDscPhotoResolution(settingState.frameRate);
			DscMessageHandler.sendPhotoResolution(ParamCodec.formatPhotoResolutionCode(settingState.frameRate));
			dataArray[settingState.bitrate] = photoResoluationNameArray.get(settingState.frameRate);
			break;

		case 3:
			DscMessageHandler.setDscVideoSetting(settingState.frameRate);
			DscMessageHandler.sendVideoSetting(ParamCodec.formatResolution(settingState.frameRate));
			dataArray[settingState.bitrate] = videoResoluationNameArray.get(settingState.frameRate);
			break;

		case 4:
			dispatchCommand(9235, 0L);
			break;

		case 5:
			DscMessageHandler.setDscWdr(settingState.frameRate);
			DscMessageHandler.sendWdr(ParamCodec.formatOnOff(settingState.frameRate));
			dataArray[settingState.bitrate] = onOffNameArray.get(settingState.frameRate);
			break;

		case 6:
			DscMessageHandler.setDscSoundVolume(settingState.frameRate);
			DscMessageHandler.sendSoundVolume(ParamCodec.formatSoundCode(settingState.frameRate));
			dataArray[settingState.bitrate] = soundVolumeNameArray.get(settingState.frameRate);
			break;

		case 7:
			// The status code is set before showConfirmDialog because that method switches on it.
			modeMain.appState.statusInfo.statusCode = 1025;
			showConfirmDialog();
			break;

		case 8:
			dispatchCommand(9231, 0L);
			break;

		case 9:
			dispatchCommand(9232, 0L);
			break;

		case 11:
			modeMain.appState.statusInfo.statusCode = 1024;
			showConfirmDialog();
			break;

		case 12:
			// In mode 33 the upgrade overlay is shown and 9222 sent at once; in any other mode a
			// confirmation dialog asks first.
			if (modeMain.getCurrentMode() == 33) {
				cameraUpgradeLayout.setVisibility(View.VISIBLE);
				greyBG.setVisibility(View.VISIBLE);
				setProgressText(3);
				dispatchCommand(9222, 0L);

			} else {
				modeMain.appState.statusInfo.statusCode = 1034;
				showConfirmDialog();
			}
			break;

		case 13:

			Intent userInsruction = new Intent(UI_SettingMenuController.this, UI_SettingUserInstructions.class);
			// finish() does not stop this method, so the flag below is still set.
			startActivity(userInsruction);
			finish();
			isInUserInstruction = true;
			break;

		case 14:
			dispatchCommand(9221, 0L);
			break;

		default:
			break;
		}

		// Every path ends with a redraw, so changed value texts show right away.
		optionAdapter.refresh();
	}

	protected OptionAdapter getOptionAdapter() {
		return optionAdapter;
	}

	/**
	 * Both branches reload the edit text from the camera, so unsaved edits are dropped; this
	 * setText also runs the watcher, which updates codecName and the Done button.
	 */
	protected void setCameraNamePageVisible(boolean isVisible) {

		if (isVisible) {

			cameraNameEditText.setText(DscMessageHandler.getDscCustomName());
			cameraNamePage.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.INVISIBLE);

		} else {

			cameraNameEditText.setText(DscMessageHandler.getDscCustomName());
			cameraNamePage.setVisibility(View.INVISIBLE);
			normalLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void setWifiPasswordPageVisible(boolean isVisible) {
		// The text is reset to the stored password on every open and close. This fires the
		// watcher, so newPassword and passwordValid match the stored password again.
		passwordEdit.setText(settingState.password);
		ssidText.setText(settingState.ssid);
		if (isVisible) {
			wifiPasswordPage.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.INVISIBLE);
		} else {
			wifiPasswordPage.setVisibility(View.INVISIBLE);
			normalLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The about page swaps with the option list; the tabs and other layouts are not touched.
	 */
	protected void setAboutPageVisible(boolean isVisible) {

		if (isVisible) {

			aboutPageTopLayout.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
			settingMenuLV.setVisibility(View.INVISIBLE);
		}
		else {

			aboutPageTopLayout.setVisibility(View.INVISIBLE);
			scrollView.setVisibility(View.INVISIBLE);
			settingMenuLV.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * A negative progress shows the connecting text; otherwise the sending text is followed by a
	 * new line and the percent, for example 42 gives "...\n42%". The text is updated even when the
	 * overlay is being hidden.
	 */
	protected void setCameraUpgradePageState(boolean isVisible, int progress) {
		log("UpdateCameraUpgradePage:" + isVisible + " " + progress, 4);
		if (progress < 0) {
			cameraUpgradeHint.setText(getResources().getString(R.string.camera_upgrade_conneceting_wifi));
		} else {
			cameraUpgradeHint.setText(getResources().getString(R.string.camera_upgrade_sending) + "\n" + progress + "%");
		}

		if (isVisible) {


			cameraUpgradeLayout.setVisibility(View.VISIBLE);
			greyBG.setVisibility(View.VISIBLE);
		} else {
			cameraUpgradeLayout.setVisibility(View.INVISIBLE);
			greyBG.setVisibility(View.INVISIBLE);
		}
	}

	protected boolean isCameraUpgradeVisible() {

		return (cameraUpgradeLayout.getVisibility() == View.VISIBLE);
	}

	protected boolean isCameraNamePageVisible() {
		return (cameraNamePage.getVisibility() == View.VISIBLE);
	}

	protected boolean isWifiPasswordPageVisible() {

		return (wifiPasswordPage.getVisibility() == View.VISIBLE);
	}

	protected boolean isAboutPageVisible() {
		// The about page counts as open whenever its scroll view is visible.
		return (scrollView.getVisibility() == View.VISIBLE);
	}

	/**
	 * True while the camera's firmware (dscFirmwareVersion) is older than the bundled one (upgradeFirmwareVersion), the case
	 * in which initCameraUpgradePage leaves the upgrade row enabled.
	 */
	protected boolean isOldFirmware() {
		return settingState.dscFirmwareVersion < settingState.upgradeFirmwareVersion;
	}

	/**
	 * The order matters. Value lists and titles must exist before refreshOptionValues reads them,
	 * and loadMenuItems must run before initOptionList hands its arrays to the adapter. The
	 * adapter and the grey layer must exist before the upgrade page and the tabs use them, and
	 * initTabButtons fills the first tab's ids.
	 */
	protected void initViews() {
		initValueLists();
		loadMenuItems();
		refreshOptionValues();
		initOptionList();
		initCameraUpgradePage();
		initCameraNamePage();
		initAboutPage();
		initWifiPasswordPage();
		initProgressBar();
		initProgressLayout();
		initProgressText();
		initTabButtons();
		initNavigationBar(3);
	}

	/**
	 * Modes 1, 2 and 3 from the bar become commands 8449, 8448 and 8460; other modes are ignored.
	 */
	private void initNavigationBar(int nMode) {
		navigationLayout = (LinearLayout) findViewById(R.id.LL_ui_settingmenu_NavigationBar);
		navigationBar = new NavigationBarWidget(this, navigationLayout, nMode, false);
		navigationBar.setListener(new NavigationBarWidget.NavigationListener() {

			@Override
			public void onModeSelected(int mode) {

				switch (mode) {
				case 1:
					dispatchCommand(8449, 0L);
					break;

				case 2:
					dispatchCommand(8448, 0L);
					break;

				case 3:
					dispatchCommand(8460, 0L);
					break;

				default:
					break;
				}
			}
		});

	}

	/**
	 * Extracts every entry of the stream into outputDirectory and returns true, or false after any
	 * exception. Paths are built by joining the directory string and the entry name directly, so
	 * the directory needs a trailing separator: "/data/x/" and "a/b.txt" give "/data/x/a/b.txt".
	 * The source stream is closed through the zip stream.
	 */
	protected boolean unzip(InputStream source, String outputDirectory) {
		try {

			File file = new File(outputDirectory);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			// Any exception ends the whole extraction after one log line and returns false. Files
			// already written stay on disk.
			ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(source));

			try {
				ZipEntry zipEntry;
				String szName = "";
				// The canonical form of the output directory is computed once and compared with
				// each entry's canonical path.
				String outputPath = new File(outputDirectory).getCanonicalPath();
				while ((zipEntry = inZip.getNextEntry()) != null) {
					szName = zipEntry.getName();
					szName = outputDirectory + szName;
					// skip entries that would be written outside the output directory
					if (!new File(szName).getCanonicalPath().startsWith(outputPath)) {
						continue;
					}
					if (zipEntry.isDirectory()) {
						file = new File(szName);
						if (!file.isDirectory())
							file.mkdirs();
					} else {

						// Copies each file in 1024-byte chunks through a buffered stream that
						// overwrites any existing file.
						byte[] buffer = new byte[1024];
						FileOutputStream fos = new FileOutputStream(szName, false);
						BufferedOutputStream dest = new BufferedOutputStream(fos, 1024);
						boolean written = false;
						try {
							int c;
							while ((c = inZip.read(buffer, 0, 1024)) != -1) {
								dest.write(buffer, 0, c);
							}
							// written becomes true only after the entry is fully read and flushed,
							// so a failed copy deletes its partial file once the stream is closed.
							inZip.closeEntry();
							dest.flush();
							written = true;
						} finally {
							try {
								dest.close();
							} finally {
								if (!written) {
									new File(szName).delete();
								}
							}
						}
					}
				}

			} finally {
				inZip.close();
			}
			return true;

		} catch (Exception e) {

			log("Unzip exception", 0);
			return false;
		}

	}

	private void loadCameraOptionIds() {

		// Camera tab ids; row 4 is not in this list.
		Integer[] list = { 0, 1, 2, 3 , 5, 6, 7 };

		lvListIdEnabledArray.clear();
		lvListIdEnabledArray.addAll(Arrays.asList(list));
	}

	private void loadConnectionOptionIds() {

		Integer[] list = { 8, 9 };

		lvListIdEnabledArray.clear();
		lvListIdEnabledArray.addAll(Arrays.asList(list));
	}

	private void loadGeneralOptionIds() {

		Integer[] list = { 11, 12, 13, 14 };

		lvListIdEnabledArray.clear();
		lvListIdEnabledArray.addAll(Arrays.asList(list));
		// In mode 0 the format and upgrade rows are greyed; this only clears flags and never sets
		// them back.
		if (modeMain.getCurrentMode() == 0) {

			optionAdapter.setItemEnabled(11, false);
			optionAdapter.setItemEnabled(12, false);
		}

	}

	/**
	 * Switches between masked and plain text input, then puts the cursor back at the end of the
	 * text so typing continues after it.
	 */
	protected void updatePasswordInputType() {
		if (settingState.showPassword == false) {

			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit.setSelection(passwordEdit.getText().length());
		} else {

			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			passwordEdit.setSelection(passwordEdit.getText().length());
		}

	}

}
