/*
 * Fetches the saved cards for the current location with the bearer header, replaces
 * Helpers.paymentArray with them and reports success or failure through a boolean callback.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.util.Log;

import com.android.volley.AuthFailureError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Square {

    public static void fetchSquareCards(Helpers.BoolCallback boolCallback) {

        // OrderTypeActivity.currLocation must be set before this call, or this line throws.
        String url = "https://api.orderplatform.example/square/cards?networkId=" + OrderTypeActivity.currLocation.getNtwkid();

        try {

            WebServiceCalls.jsonCallToAPIWithHeaders(url, "GET", new JSONObject(), (HashMap<String, String>) WebServiceCalls.buildHeaders(), s -> {
                try {
                    // Volley errors also arrive here as their toString text, which is not JSON, so
                    // they land in the catch and report false.
                    JSONObject cardsResponse = new JSONObject(s);

                    Helpers.paymentArray = CreateObjects.createCreditCards(Helpers.breakJsonArray(cardsResponse.getJSONArray("_data")));

                    boolCallback.onReturn(true);
                } catch (JSONException ex) {
                    Log.e("fetchSquareCards", ex.toString());
                    boolCallback.onReturn(false);
                }
            });
        } catch(AuthFailureError ex) {

            Log.e("fetchSquareCards", ex.toString());
            boolCallback.onReturn(false);
        }
    }
}
