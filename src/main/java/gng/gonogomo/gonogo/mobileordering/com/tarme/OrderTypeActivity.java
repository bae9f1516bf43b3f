/*
 * Holds the shared current location, null until some code assigns it.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.app.Activity;

public class OrderTypeActivity extends Activity {

    public static CustomObjects.Location currLocation;
}
