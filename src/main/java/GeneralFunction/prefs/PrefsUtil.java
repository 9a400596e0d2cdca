/*
 * Every caller gets the same private preferences file by name, so values written through getEditor
 * are read back through getPreferences.
 */
package GeneralFunction.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, reached from any Context.
 */
public class PrefsUtil {
	private static final String PREFS_NAME = "app_preferences";

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		// Each call returns a new editor; its changes take effect only after commit or apply.
		return getPreferences(context).edit();
	}
}
