/*
 * Holds a shared static list of user offers, empty at start.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.app.Activity;

import java.util.ArrayList;

public class Checkout_Activity extends Activity {

    public static ArrayList<CustomObjects.UserOffer> userOffers = new ArrayList<>();
}
