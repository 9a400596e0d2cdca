package GeneralFunction.share;

import android.content.Context;
import android.content.Intent;

/**
 * The user's Google (YouTube) and Facebook sign-in, which the live-stream screens check before
 * streaming. The sign-in services behind it (the Google and Facebook SDKs) can't be had: they are
 * stand-ins that are never signed in, and a sign-in activity's result changes nothing.
 */
public class AccountSession {

    public AccountSession(Context context) {
    }

    /** Whether Facebook is signed in. */
    public static boolean isLoggedIn() {
        return false;
    }

    public String getFacebookAccountName() {
        return null;
    }

    public boolean isGoogleSignedIn() {
        return false;
    }

    public String getGoogleAccountName() {
        return null;
    }

    /** Hands a sign-in activity's result on to the sign-in service. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
