/*
 * Holds a shared static map of user details, empty at start.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.app.Activity;

import java.util.HashMap;

public class LoginActivity extends Activity {

    public static HashMap<String, Object> userDetailDict = new HashMap<>();
}
