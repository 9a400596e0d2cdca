/*
 * Shows the stored SSID and lets the user edit the access-point password, checking each edit and
 * enabling or dimming the Done button to match. onCreate registers the screen with the application
 * object under id 2576 and sends 12033; WifiSetupHandler answers that code by calling initViews,
 * so the views exist only after that message is handled. Every user action becomes a numeric
 * command sent through modeMain, and onMessage hands whatever message arrives to WifiSetupHandler.
 * The password text, its validity and the show-password flag live in
 * modeMain.appState.recordSettings, which this class writes and the handler reads.
 */
package ui_Controller.ui_WifiSetup;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;
import GeneralFunction.DialogHelper;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

import app.mode.UiMessage;
import ui_Controller.CustomWidget.NavigationBarWidget;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class UI_WifiSetupController extends BaseDialogActivity {
    private NavigationBarWidget navigationBar;
    private LinearLayout navigationBarLayout;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int mode = -1;

    /**
     * Created in onCreate; every message delivered to onMessage is passed to it.
     */
    WifiSetupHandler wifiHandler = null;

    /**
     * Taken from the Application object in onCreate. The three dispatch methods only log while it
     * is null, but onKeyDown and the view setup use it without a check.
     */
    protected UI_ModeMain modeMain = null;

    private TextView ssidLabel = null;
    private TextView passwordLabel = null;
    private TextView ssidText = null;
    private EditText passwordEditText = null;
    private Button doneButton = null;
    private Button cancelButton = null;
    private CheckBox passwordToggle = null;
    private ProgressBar progressBar = null;
    private FrameLayout greyBackground = null;

    private void log(String event, int level) {
        Logger.log("UI_WLANViewController", event, level);
    }

    @Override
    public void dispatchCommand(int what, long delay) {
        // A null modeMain (before onCreate) makes the command a logged no-op rather than an
        // exception.
        if (modeMain != null) {
            modeMain.sendUiMessage(new UiMessage(what), delay);
        } else {
            log("SendUiMsg error!! Msg=" + what, 0);
        }
    }

    @Override
    public void dispatchAction(UiMessage uiMessage, long delay) {
        if (modeMain != null) {
            modeMain.sendUiMessage(uiMessage, delay);
        } else {
            log("SendUiMsg error!! MsgEx=" + uiMessage.getMessage().what, 0);
        }
    }

    /**
     * Sends an aid message with the given delay.
     *
     * @param what An integer ID for the event.
     * @param delay The delay before the event is processed.
     */
    @Override
    public void dispatchDelayedCommand(int what, long delay) {
        // Uses the aid channel rather than the UI channel; the delay is passed through unchanged.
        if (modeMain != null) {
            modeMain.sendAidMessage(what, delay);
        } else {
            log("UI_SendAidMsg error!!", 0);
        }
    }

    /**
     * Checks if the WiFi configuration page has been created.
     *
     * @return True if the WiFi configuration page is active.
     */
    @Override
    public boolean isRunning() {
        // mode is set to 2 only in onCreate and nothing shown resets it, so this reports true from
        // onCreate onward.
        return (mode == 2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is always consumed here (result stays true), so default Back handling never runs.
        // It only acts while the back key (bit 1) is allowed, sending 32768, which the handler treats like
        // Cancel.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            if(modeMain.isTransitionAllowed(1L)) {
                modeMain.enableTransitions(268435455L);
                dispatchCommand(32768, 0);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Main aid message handler.
     *
     * @param message The received aid message.
     */
    @Override
    public void onDelayedMessage(Message message) {
        // No codes are handled yet, so every aid message is only logged in hex.
        log("AidServer_Handler:0x" + Integer.toHexString(message.what), 3);
        switch (message.what) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate", 3);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Set before anything else can ask isRunning.
        mode = 2;
        setContentView(R.layout.ui_wlansettingview_land);
        // The handler must exist before the 12033 command below comes back through onMessage.
        wifiHandler = new WifiSetupHandler(this);
        modeMain = (UI_ModeMain) getApplication();
        // 2576 is the mode id that WifiSetupHandler.handleUiMessage checks before acting on a
        // message.
        modeMain.registerActivity(2576, this);
        // 12033 makes the handler call initViews, so view setup runs as a queued message and not
        // inline here.
        dispatchCommand(12033, 0);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Resume, pause, stop and destroy each send their own code (12034 to 12037), tagged with
        // mode 2560.
        UiMessage msg = new UiMessage(12034);
        msg.put("mode", 2560);
        dispatchAction(msg,0);

    }
    @Override
    public void onPause() {
        super.onPause();
        UiMessage msg = new UiMessage(12035);
        msg.put("mode", 2560);
        dispatchAction(msg,0);
    }
    @Override
    public void onStop() {
        super.onStop();
        UiMessage msg = new UiMessage(12036);
        msg.put("mode", 2560);
        dispatchAction(msg,0);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiMessage msg = new UiMessage(12037);
        msg.put("mode", 2560);
        dispatchAction(msg,0);
    }
    @Override
    public void onMessage(Message msg) {
        wifiHandler.handleUiMessage(msg);
    }
    /**
     * Called by the handler for 9362 after the toggle has stored showPassword.
     */
    protected void updatePasswordVisibility() {
        if (modeMain.appState.recordSettings.showPassword == false) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The caret is moved back to the end of the text after the input type changes, so the
            // user keeps typing where they left off.
            passwordEditText.setSelection(passwordEditText.getText().length());
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            passwordEditText.setSelection(passwordEditText.getText().length());
        }
    }
    protected void showFormatError() {
        // Only code 1092 opens a dialog; any other nonzero code shows nothing.
        if (modeMain.appState.statusInfo.statusCode != 0) {
            // 1092: password format error
            if (modeMain.appState.statusInfo.statusCode == 1092) {
                // The alert's button carries id 9281.
                DialogHelper.showAlertWithButton(this,
                        true,
                        false,
                        getResources().getString(R.string.invalid_setting),
                        getResources().getString(R.string.wifi_setup_format_error),
                        getResources().getString(R.string.ok),
                        9281 // ID
                );
            }
        }
    }
    private void initProgress() {
        progressBar = (ProgressBar) findViewById(R.id.PB_ui_wlan_setting_ProgressBar);
        greyBackground =(FrameLayout) findViewById(R.id.FL_ui_wlan_setting_GreyBG);
        // Both the spinner and the grey overlay start hidden.
        progressBar.setVisibility(View.INVISIBLE);
        greyBackground.setVisibility(View.INVISIBLE);
    }
    void initNavigationBar(int mode) {
        navigationBarLayout = (LinearLayout) findViewById(R.id.LL_ui_wifisetup_NavigationBar);
        navigationBar = new NavigationBarWidget(this, navigationBarLayout, mode, false);
        navigationBar.setListener(navigationListener);
    }
    /**
     * Must run after initButtons, because validatePassword sets doneButton's alpha and enabled
     * state and would throw on a null button.
     */
    private void initSsidPassword() {
        ssidLabel = (TextView) findViewById(R.id.SSIDlabel);
        ssidLabel.setText(getResources().getString(R.string.ssid));
        ssidText = (TextView) findViewById(R.id.SSIDtext);
        ssidText.setText(modeMain.appState.recordSettings.ssid);

        passwordLabel = (TextView) findViewById(R.id.passwordLabel);
        passwordLabel.setText(getResources().getString(R.string.password));

        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordEditText.setText(modeMain.appState.recordSettings.password);

        PasswordFocusListener pwFocusLis = new PasswordFocusListener();
        passwordEditText.setOnFocusChangeListener(pwFocusLis);     //Hidden keyboard
        // newPassword is seeded from the stored password so Done without any edit sends the
        // current value. The stored password must be non-null, since validatePassword reads its
        // length.
        modeMain.appState.recordSettings.newPassword = modeMain.appState.recordSettings.password;
        modeMain.appState.recordSettings.passwordValid = validatePassword(modeMain.appState.recordSettings.password, 16);

        // Each edit overwrites newPassword and passwordValid, which the handler reads when Done
        // (9360) arrives.
        passwordEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // use validatePassword for character checks and enabling the button
                modeMain.appState.recordSettings.newPassword = s.toString();
                modeMain.appState.recordSettings.passwordValid = validatePassword(s.toString(), 16);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }
    private void initButtons() {
        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setText(getResources().getString(R.string.done));
        cancelButton = (Button) findViewById(R.id.btncancel);
        cancelButton.setText(getResources().getString(R.string.cancel));
        doneButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
    }
    private void initPasswordToggle() {
        passwordToggle = (CheckBox) findViewById(R.id.password_toggle);
        passwordToggle.setText(getResources().getString(R.string.show_password));
        passwordToggle.setOnCheckedChangeListener(passwordToggleListener);
        // The listener is already attached, so unchecking a checked box fires it and writes
        // showPassword = false.
        passwordToggle.setChecked(false);
        // The field always starts masked, whatever the toggle listener did.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    /**
     * Returns true only for 8..maxLength characters, all printable ASCII (0x20 to 0x7E), and not
     * all spaces. Traces: "abc" dims and disables Done and returns false. "12345678" enables Done
     * and returns true. Eight spaces returns false without touching the button. A 17-character
     * text with maxLength 16 changes neither branch and returns false, so the button keeps its
     * previous state.
     */
    private boolean validatePassword(String password, int maxLength) {
        boolean result = false;
        if (password.length() < 8) {
            doneButton.setAlpha(0.5f);
            doneButton.setEnabled(false);
        } else {
            if ((password.length() >= 8) && (password.length() <= maxLength)) {
                int spaceNum = 0;
                for (int i = 0; i < password.length(); i++) {
                    char ch = password.charAt(i);
                    // The space (0x20) counts as printable here; spaces are only counted, not
                    // rejected.
                    if (ch < 0x20 || ch > 0x7E) {
                        // non-printable ASCII: button stays usable, but the password is rejected
                        doneButton.setAlpha(1);
                        doneButton.setEnabled(true);
                        // The button stays enabled so that pressing Done reaches the handler,
                        // which sees passwordValid false and shows the format error.
                        return false;
                    } else if (ch == ' ')
                        spaceNum++;
                }
                // A password made only of spaces is rejected even though each character is in
                // range.
                if (spaceNum == password.length()) {
                    log("all char are space", 4);
                    return false;
                }
                doneButton.setAlpha(1);
                doneButton.setEnabled(true);
                result = true;
            }
        }
        return result;
    }
    private NavigationBarWidget.NavigationListener navigationListener =
            new NavigationBarWidget.NavigationListener() {
                @Override
                public void onModeSelected(int buttonId) {
                        log("ButtonId:" + buttonId, 4);
                    // Button 1 sends 8449 (handler returns to the previous mode); button 2 sends
                    // 8448 (handler opens live view).
                    switch (buttonId) {
                        case 1:
                            dispatchCommand(8449, 0);
                            break;
                        case 2:
                            dispatchCommand(8448, 0);
                            break;
                        default:
                            break;
                    }
                }
            };
    private CompoundButton.OnCheckedChangeListener passwordToggleListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The flag is stored first because updatePasswordVisibility, reached through 9362,
            // reads it from appState.
            modeMain.appState.recordSettings.showPassword = isChecked;
            dispatchCommand(9362, 0);
        }
    };
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch(viewId) {
                case R.id.btnDone: {
                    // 9360 makes the handler check passwordValid; 9361 makes it go to the setup
                    // screen without sending the password.
                    dispatchCommand(9360, 0);
                    break;
                }

                case R.id.btncancel: {
                    dispatchCommand(9361, 0);
                    break;
                }

                default: break;
            }
            return;
        }
    };
    private class PasswordFocusListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.passwordEditText:
                    // On losing focus the soft keyboard is hidden; gaining focus does nothing
                    // here.
                    if (!hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    protected void initViews() {
        // initButtons must precede initSsidPassword, and initSsidPassword must precede
        // initPasswordToggle, because each later step uses views the earlier one found.
        initNavigationBar(3);
        initProgress();
        initButtons();

        initSsidPassword();
        initPasswordToggle();
    }
}
