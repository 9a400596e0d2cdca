/*
 * Builds its page in code rather than from a layout file: a black vertical column with a large
 * white title and, below it, the white instruction text inside a ScrollView. The key handler
 * intercepts only Back, and every other key goes to the default handling.
 */
package ui_Controller.ui_Setting;

import GeneralFunction.BaseDialogActivity;
import GeneralFunction.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.abilitycorp.Pocket360.R;

/**
 * The user instructions page opened from the settings menu (row 13). The settings screen finishes
 * itself when it opens this page, so Back opens the settings screen again.
 */
public class UI_SettingUserInstructions extends BaseDialogActivity {

	private void log(String message, int level) {
		Logger.log("UI_SettingUserInstructions", message, level);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate", 3);

		// The title is added to the column before the ScrollView and sits outside it, so only the
		// instruction text scrolls and the title stays in place above it.
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(getResources().getColor(R.color.black));

		TextView title = new TextView(this);
		title.setText(R.string.user_instructions);
		title.setTextColor(getResources().getColor(R.color.white));
		// setTextSize with a bare number takes scaled pixels (sp), so the title grows with the
		// user's font size setting.
		title.setTextSize(24);
		page.addView(title);

		ScrollView scrollView = new ScrollView(this);
		TextView content = new TextView(this);
		content.setText(R.string.user_instructions_content);
		content.setTextColor(getResources().getColor(R.color.white));
		scrollView.addView(content);
		page.addView(scrollView);

		setContentView(page);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, UI_SettingMenuController.class));
			// Calling finish() after startActivity keeps this page from staying under the new
			// settings screen, and returning true stops the default Back handling.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
