/*
 * Holds app-wide mutable state and converts org.json trees into plain maps and lists. The settings
 * field is assigned in AppApplication.onCreate, so setLoggedIn works only after that has run. jwt
 * feeds WebServiceCalls.buildHeaders, and paymentArray is replaced wholesale when cards are
 * fetched. breakJsonObject and breakJsonArray recurse into each other through breakJsonValue, so
 * nesting of any depth is converted.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

    public interface BoolCallback {
        void onReturn(Boolean returnBool);
    }

    public interface HashMapCallback {
        void onReturn(HashMap<String, Object> returnMap);
    }

    public interface OffersCallback {
        void onReturn(ArrayList<CustomObjects.UserOffer> offers);
    }

    public static SharedPreferences settings;
    public static String api_src = "";
    public static ArrayList<CustomObjects.CreditCard> paymentArray = new ArrayList<>();
    public static boolean registeredFirebaseToken = false;
    public static CustomObjects.JwtToken jwt = new CustomObjects.JwtToken();
    public static CustomObjects.CloverEcomm cloverEcomm = new CustomObjects.CloverEcomm();

    /**
     * Example: {"a":[1,{"b":null}]} becomes a map from a to a list holding 1 and a map from b to
     * null.
     */
    public static HashMap<String, Object> breakJsonObject(JSONObject json) throws JSONException {

        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            map.put(key, breakJsonValue(json.get(key)));
        }
        return map;
    }

    public static ArrayList<Object> breakJsonArray(JSONArray json) throws JSONException {

        ArrayList<Object> list = new ArrayList<>();
        for(int i = 0; i < json.length(); i++) {
            list.add(breakJsonValue(json.get(i)));
        }
        return list;
    }

    private static Object breakJsonValue(Object value) throws JSONException {

        if(value instanceof JSONObject) {
            return breakJsonObject((JSONObject) value);
        }
        if(value instanceof JSONArray) {
            return breakJsonArray((JSONArray) value);
        }
        // JSONObject.NULL becomes Java null, so callers never see the org.json sentinel; other
        // scalars pass through as the parser built them.
        return value == JSONObject.NULL ? null : value;
    }

    public static void setLoggedIn(String name, String pass) {

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Username", name);
        editor.putString("Password", pass);
        // apply writes to disk in the background, but later reads through settings see the new
        // values at once.
        editor.apply();
    }
}
