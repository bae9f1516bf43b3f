/*
 * Wraps the app's HTTP calls for ordering: saved payment methods, user offers, order totals and
 * promo codes, order creation and payment, login and token refresh, merchant data and push-device
 * registration. Each method builds a request from its arguments or from shared static state
 * (Helpers.settings, LoginActivity.userDetailDict, Helpers.jwt) and sends it through
 * WebServiceCalls. It reports back asynchronously through a callback, flattening JSON with
 * Helpers.breakJsonObject or breakJsonArray. Parse failures are mostly turned into an empty map,
 * an empty list or false instead of being thrown. Several methods dereference Helpers.settings,
 * which this class assigns only in fetchPaymentMethods, so it has to be initialised before they
 * run.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HznCalls {

    /**
     * Refills Helpers.paymentArray with the user's saved cards and reports through boolCallback
     * whether loading worked; callers should read the shared list only after the callback fires.
     */
    public static void fetchPaymentMethods(Helpers.BoolCallback boolCallback) {

        // Clearing first means readers see an empty list while the request is in flight, and on
        // the server branch a failed parse leaves it empty.
        Helpers.paymentArray.clear();


        // Both conditions must hold; a location with a null network id falls back to the server
        // list even when api_src matches, and in the delegated branch the result is passed
        // straight through.
        if(Helpers.api_src.equals("square") && OrderTypeActivity.currLocation.getNtwkid() != null) {

            Square.fetchSquareCards(new Helpers.BoolCallback() {
                @Override
                public void onReturn(Boolean returnBool) {

                    boolCallback.onReturn(returnBool);
                }
            });

        }
        else {
            // Re-reading the preferences here also sets the shared Helpers.settings that later
            // methods such as removeInvalidPaymentMethod and the login calls depend on.
            Helpers.settings = AppApplication.getContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String reqId = Helpers.settings.getString("reqID", "");
            // The request id is generated once as a 6-character random string and persisted, so
            // every later call sends the same value until the preferences are cleared.
            if (reqId.equals("")) {
                reqId = CreateObjects.createRandomStr(6);
                SharedPreferences.Editor editor = Helpers.settings.edit();
                editor.putString("reqID", reqId);
                editor.apply();
            }

            String url = "https://www.ordersupport.example/orderApiSecure/index.php/api/pullUserMethods";
            Map<String, String> params = new HashMap<>();
            // The user id comes from the detail map that pullUserDetail fills on a successful
            // login.
            params.put("userid", (String) LoginActivity.userDetailDict.get("userid"));
            params.put("reqID", reqId);

            WebServiceCalls.callToAPI(url, params, new WebServiceCalls.VolleyCallback() {
                @Override
                public void onReturn(String returnedResponse) {
                    try {

                        JSONObject initItems = new JSONObject(returnedResponse);
                        // The response must be an object with a "desc" array; a missing key or
                        // non-JSON body throws and ends in onReturn(false).
                        JSONArray tempPayArray = initItems.getJSONArray("desc");

                        // Assigns a new list rather than adding to the cleared one.
                        Helpers.paymentArray = CreateObjects.createCreditCards(Helpers.breakJsonArray(tempPayArray));

                        boolCallback.onReturn(true);
                    } catch (JSONException ex) {
                        Log.e("fetchPaymentMethods", ex.toString());
                        boolCallback.onReturn(false);
                    }

                }
            });

        }

    }

    /**
     * Asks the server which of the user's offers apply to this location, order type and basket,
     * and hands back one list ordered with valid offers ahead of invalid ones.
     */
    public static void fetchUserOffers(String orderTypeId, String locationId, ArrayList<HashMap<String, Object>> lineItems, Helpers.OffersCallback offersCallback) {

        // The shared list is only cleared here; the callback receives a freshly built list, not
        // Checkout_Activity.userOffers.
        Checkout_Activity.userOffers.clear();

        String url = "https://api.orderplatform.example/order/user-offer/validate";

        JSONObject params = new JSONObject();
        try {

            params.put("locationId", locationId);
            params.put("orderTypeId", orderTypeId);
            // Each line-item map becomes a JSON object inside the array, so the maps should hold
            // only values JSONObject can wrap.
            params.put("lineItems", new JSONArray(lineItems));

            WebServiceCalls.jsonCallArrayResponse(url,
                    params,
                    (HashMap<String, String>) WebServiceCalls.buildHeaders(), new WebServiceCalls.VolleyCallback() {
                        @Override
                        public void onReturn(String returnedResponse) {
                            try {
                                JSONArray initItemsJson = new JSONArray(returnedResponse);

                                ArrayList<CustomObjects.UserOffer> offers = CreateObjects.createUserOffers(Helpers.breakJsonArray(initItemsJson));

                                ArrayList<CustomObjects.UserOffer> validOffers = new ArrayList<>();
                                ArrayList<CustomObjects.UserOffer> invalidOffers = new ArrayList<>();

                                // A stable partition: order within each group is kept, so offers
                                // [A valid, B invalid, C valid] come back as [A, C, B].
                                for(CustomObjects.UserOffer ofr : offers) {

                                    if(ofr.isValid()) {
                                        validOffers.add(ofr);
                                    } else {
                                        invalidOffers.add(ofr);
                                    }

                                }

                                // valid offers first, invalid ones after
                                validOffers.addAll(invalidOffers);


                                offersCallback.onReturn(validOffers);

                            } catch (JSONException e) {

                                Log.e("fetchUserOffers", e.toString());
                                // A parse failure yields an empty list, which callers see the same
                                // as having no offers.
                                offersCallback.onReturn(new ArrayList<>());
                            }
                        }
                    });

        } catch (AuthFailureError e) {
            System.out.println("AuthFailureError: " + e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the order parameters as a JSON body without auth headers and returns the flattened
     * totals; an empty map signals the body could not be parsed.
     */
    public static void fetchOrderTotals(HashMap<String, Object> params, Helpers.HashMapCallback hashMapCallback) {

        try {

            WebServiceCalls.jsonCallToAPI("https://api.orderplatform.example/order/totals", "POST", new JSONObject(params),  s -> {

                try {
                    JSONObject result = new JSONObject(s);

                    hashMapCallback.onReturn(Helpers.breakJsonObject(result));

                } catch(JSONException ex) {

                    Log.e("fetchOrderTotals", ex.toString());
                    hashMapCallback.onReturn(new HashMap<>());
                }

            });

        } catch(Exception e) {

            System.out.println("Exception: " + e);

        }


    }

    /**
     * Loads the user's saved order name and number from the first entry of the response's "desc"
     * array.
     */
    public static void fetchUserContactData(Helpers.HashMapCallback hashMapCallback) {

        String url = "https://www.ordersupport.example/orderApiSecure/index.php/api/pullUserOrderNameAndNum";
        Map<String, String> params = new HashMap<>();
        params.put("userid", (String) LoginActivity.userDetailDict.get("userid"));


        WebServiceCalls.callToAPI(url, params, s -> {

            try {

                JSONObject initItems = new JSONObject(s);
                JSONArray infoArray = initItems.getJSONArray("desc");
                // An empty "desc" array makes getJSONObject(0) throw, which falls through to the
                // empty-map result below.
                JSONObject infoObj = infoArray.getJSONObject(0);

                HashMap<String,Object> userDataMap = Helpers.breakJsonObject(infoObj);

                hashMapCallback.onReturn(userDataMap);

            } catch (JSONException ex) {

                hashMapCallback.onReturn(new HashMap<>());
            }

        });


    }

    /**
     * Creates an order with auth headers; the callback gets the flattened response, or an empty
     * map when headers cannot be built or the reply is not JSON, so callers should check for
     * emptiness before reading an order id.
     */
    public static void createOrder(HashMap<String, Object> params, Helpers.HashMapCallback hashMapCallback) {


        JSONObject paramsObj = new JSONObject(params);

        try {

            WebServiceCalls.jsonCallToAPIWithHeaders("https://api.orderplatform.example/order/", "POST", paramsObj, (HashMap<String, String>) WebServiceCalls.buildHeaders(), s -> {
                try {
                    JSONObject orderResponse = new JSONObject(s);

                    hashMapCallback.onReturn(Helpers.breakJsonObject(orderResponse));

                } catch (JSONException e) {
                    hashMapCallback.onReturn(new HashMap<>());
                }
            });
        } catch(AuthFailureError ex) {

            Log.e("createOrder", ex.toString());

            hashMapCallback.onReturn(new HashMap<>());
        }

    }

    /**
     * Pays an existing order; the id is placed in the path, so orderId "123" posts to
     * .../order/123/pay, and it should be the id returned by createOrder.
     */
    public static void sendPayment(HashMap<String, Object> params, String orderId, Helpers.HashMapCallback hashMapCallback) {

        String url = "https://api.orderplatform.example/order/" + orderId + "/pay";

        JSONObject paramsObj = new JSONObject(params);


        try {

            WebServiceCalls.jsonCallToAPIWithHeaders(url, "POST", paramsObj, (HashMap<String, String>) WebServiceCalls.buildHeaders(), s -> {
                try {
                    JSONObject orderResponse = new JSONObject(s);

                    hashMapCallback.onReturn(Helpers.breakJsonObject(orderResponse));
                } catch (JSONException e) {
                    hashMapCallback.onReturn(new HashMap<>());
                }
            });
        } catch(AuthFailureError ex) {

            Log.e("sendPayment", ex.toString());
        }
    }

    /**
     * Same request shape as fetchOrderTotals but against the promo-code endpoint, with the result
     * flattened into a map or an empty map on parse failure.
     */
    public static void checkPromoCode(HashMap<String, Object> params, Helpers.HashMapCallback hashMapCallback) {

        try {

            WebServiceCalls.jsonCallToAPI("https://api.orderplatform.example/order/totals/promo-code", "POST", new JSONObject(params), s -> {
                try {

                    JSONObject result = new JSONObject(s);
                    hashMapCallback.onReturn(Helpers.breakJsonObject(result));

                } catch(JSONException ex) {

                    Log.e("checkPromoCode", ex.toString());
                    hashMapCallback.onReturn(new HashMap<>());
                }
            });

        } catch(Exception e) {
            System.out.println("Exception: " + e);
        }

    }


    /**
     * Deletes the card at this index of Helpers.paymentArray on the server and then from the list;
     * an index at or past the current size reports false without any request.
     */
    public static void removePaymentMethodFromList(int position, Helpers.BoolCallback boolCallback) {

        if(position >= Helpers.paymentArray.size()) {
            boolCallback.onReturn(false);
            return;
        }

        // The card object is captured before the async call so remove(card) drops that exact entry
        // even if the list's indexes shift while the request runs.
        CustomObjects.CreditCard card = Helpers.paymentArray.get(position);
        // The response passed back is ignored; once the server call returns, the card is removed
        // locally and true is reported.
        removeInvalidPaymentMethod(card.getMethodID(), new Helpers.BoolCallback() {

            @Override public void onReturn(Boolean returnBool) {
                Helpers.paymentArray.remove(card);
                boolCallback.onReturn(true);

            }
        });

    }

    /**
     * Removes a payment method on the server, then deletes the values stored locally under that
     * method, and always reports true once a response arrives.
     */
    public static void removeInvalidPaymentMethod(String methodID, Helpers.BoolCallback boolCallback) {

        String url = "https://www.ordersupport.example/orderApiSecure/index.php/api/removePaymentMethod";
        Map<String, String> params = new HashMap<>();
        params.put("methodID", methodID);

        WebServiceCalls.callToAPI(url, params,  returnedResponse -> {

            // Each stored value uses a prefix plus the method id, so methodID "42" removes
            // "key42", "iv42", "code42" and so on; Helpers.settings must already be set.
            SharedPreferences.Editor editor = Helpers.settings.edit();
            editor.remove("key" + methodID);
            editor.remove("iv" + methodID);
            editor.remove("code" + methodID);
            editor.remove("year" + methodID);
            editor.remove("cardType" + methodID);
            editor.remove("addCode" + methodID);
            editor.remove("token" + methodID);
            editor.remove("zip" + methodID);
            editor.remove("address" + methodID);
            editor.remove("city" + methodID);
            editor.remove("state" + methodID);
            editor.apply();

            boolCallback.onReturn(true);
        });
    }


    /**
     * Trades the stored refresh token for a new access and refresh token pair; with no refresh
     * token stored it reports false without sending anything.
     */
    public static void refreshJWT(Helpers.BoolCallback boolCallback) {
        // req body refreshToken:
        //res: accessToken:string | refreshToken:string

        if(!Helpers.jwt.getRefreshToken().equals("")) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("refreshToken", Helpers.jwt.getRefreshToken());

                WebServiceCalls.jsonCallToAPI("https://api.orderplatform.example/auth/refresh", "POST", obj, s -> {
                    try {
                        JSONObject refreshTokenResponse = new JSONObject(s);
                        // Both tokens are stored before they are checked, so an empty returned
                        // token still replaces the old one and the call then reports false.
                        Helpers.jwt.setToken((String)refreshTokenResponse.get("accessToken"));
                        Helpers.jwt.setRefreshToken((String)refreshTokenResponse.get("refreshToken"));
                        if(Helpers.jwt.getToken().equals("") || Helpers.jwt.getRefreshToken().equals("")) {
                            boolCallback.onReturn(false);

                        } else {
                            boolCallback.onReturn(true);
                        }
                    } catch (JSONException e) {
                        Log.e("refreshJWT", e.toString());
                        boolCallback.onReturn(false);
                    }
                });


            } catch(JSONException ex) {

                Log.e("refreshJWT", ex.toString());
                boolCallback.onReturn(false);
            }

        } else {
            boolCallback.onReturn(false);
        }

    }

    /**
     * GETs the partner's merchant data with the pullAvoidTimes flag in the query and an empty
     * body, returning the flattened object or an empty map when it cannot be parsed.
     */
    public static void fetchMerchantData(Helpers.HashMapCallback hashMapCallback) {

        String url = "https://api.orderplatform.example/business/partner/" + Constants.partnerID + "/data?pullAvoidTimes=true";

        try {

            WebServiceCalls.jsonCallToAPI(url, "GET", new JSONObject(), s -> {

                try {

                    JSONObject result = new JSONObject(s);

                    hashMapCallback.onReturn(Helpers.breakJsonObject(result));

                } catch(JSONException ex) {

                    Log.e("fetchMerchantData", ex.toString());
                    hashMapCallback.onReturn(new HashMap<>());
                }

            });

        } catch(Exception e) {

            System.out.println("Exception: " + e);

        }
    }


    /**
     * Logs in with the username and password saved in preferences and stores the returned token
     * pair in Helpers.jwt; missing credentials report false with no request.
     */
    public static void hollownestLogin(Helpers.BoolCallback boolCallback) {

        String name = Helpers.settings.getString("Username", "");
        String pass = Helpers.settings.getString("Password", "");

        if(name.equals("") || pass.equals("")) {
            boolCallback.onReturn(false);
            return;
        }



        Map<String, Object> params = new HashMap<>();
        params.put("username", name);
        params.put("password", pass);
        params.put("partnerId", Constants.partnerID);

        WebServiceCalls.jsonCallToAPI("https://api.orderplatform.example/auth/login","POST", new JSONObject(params), s -> {
            try {
                JSONObject loginResponse = new JSONObject(s);

                // A reply without "accessToken" or "refreshToken" makes get throw JSONException,
                // so onReturn(false) is reached before any success is reported.
                Helpers.jwt.setToken((String)loginResponse.get("accessToken"));
                Helpers.jwt.setRefreshToken((String)loginResponse.get("refreshToken"));


                boolCallback.onReturn(true);

            } catch (JSONException e) {
                System.out.println("WHAT HAPPENED?!");
                boolCallback.onReturn(false);
            }
        });

    }


    /**
     * Logs the saved user in against the form-parameter endpoint and, when the reply's "msg" is
     * "success", stores the user detail map and the logged-in state.
     */
    public static void pullUserDetail(Helpers.BoolCallback boolCallback) {



        String urlStr = "https://www.ordersupport.example/orderApiSecure/index.php/api/customAppLoginUser?";
        String name = Helpers.settings.getString("Username", "");
        String pass = Helpers.settings.getString("Password", "");

        if(name.equals("") || pass.equals("")) {
            boolCallback.onReturn(false);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("password", pass);
        params.put("partnerID", Constants.partnerID.toString());
        params.put("source", "Sample Harbor Bistro");




        WebServiceCalls.callToAPI(urlStr, params, s -> {

            try
            {
                JSONObject loginResponse = new JSONObject(s);
                if(loginResponse.getString("msg").equals("success")) {

                    // The nested "userdetail" object is flattened by breakJsonObject into a map;
                    // this map supplies the "userid" that other calls read.
                    LoginActivity.userDetailDict = (HashMap) Helpers.breakJsonObject(loginResponse).get("userdetail");

                    Helpers.setLoggedIn(name, pass);
                    boolCallback.onReturn(true);
                } else {
                    boolCallback.onReturn(false);
                }

            } catch (Exception ex)
            {
                // Any exception, including a missing "msg" or "userdetail" key or a failed cast,
                // is reported as a failed login.
                boolCallback.onReturn(false);
            }

        });

    }

    /**
     * Registers a push token for the logged-in user; without a usable user id it clears
     * Helpers.registeredFirebaseToken so a later call tries again.
     */
    public static void registerDevice(String deviceToken) {

        String userId = (String) LoginActivity.userDetailDict.get("userid");

        // The text "null" is treated like a missing id, as is an empty string.
        if(userId == null || userId.equals("null") || userId.equals("")) {

            Helpers.registeredFirebaseToken = false;
            return;
        }

        try {

            String deviceType = Build.MANUFACTURER.toUpperCase();
            String deviceModel = Build.DEVICE.toUpperCase();
            String deviceUuid = Settings.System.getString(AppApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceOS = Build.VERSION.RELEASE;
            String appVersion = Build.VERSION.RELEASE;
            String appVersionStr = "";
            String buildNo = "";
            // If package info cannot be read, both version strings stay empty and are left out of
            // the request below.
            try {
                PackageInfo info = AppApplication.getContext().getPackageManager().getPackageInfo(AppApplication.getContext().getPackageName(), 0);
                appVersionStr = info.versionName;
                buildNo = String.valueOf(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Map<String, String> params = new HashMap<>();
            params.put("userid", userId);
            params.put("device", deviceType);
            params.put("devicetype", "Android");
            params.put("version", appVersion);
            params.put("deviceuuid", deviceUuid);
            params.put("token", deviceToken);
            params.put("devicemodel", deviceModel);
            params.put("osversion", deviceOS);
            params.put("pushbadge", "enabled");
            params.put("pushalert", "enabled");
            params.put("pushsound", "enabled");
            params.put("development", "production");
            params.put("source", "Sample Harbor Bistro");
            if(!appVersionStr.equals("")) {
                params.put("appVersion", appVersionStr);
            }
            if(!buildNo.equals("")) {
                params.put("buildNo", buildNo);
            }


            WebServiceCalls.callToAPI("https://www.ordersupport.example/orderApiSecure/index.php/api/registerDevice", params, s -> {

                try
                {
                    JSONObject registrationResponse = new JSONObject(s);

                    // Only a "success" reply sets the flag; any other reply leaves it as it was,
                    // so the no-argument overload will register again next time.
                    if(registrationResponse.getString("msg").equals("success")) {
                        Helpers.registeredFirebaseToken = true;
                    }

                } catch (JSONException ex)
                {
                    Log.e("Exception", ex.toString());
                }

            });


        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Registers the device at most once per successful registration: it reuses the cached token
     * from preferences or asks FirebaseMessaging for one, caches it and passes it to
     * registerDevice(String).
     */
    public static void registerDevice() {

        if(Helpers.registeredFirebaseToken) {
            return;
        }
        String deviceToken = Helpers.settings.getString("deviceToken", "");

        // An empty value and the text "null" both count as no cached token.
        if(deviceToken.equals("") || deviceToken.equals("null")) {

            try {

                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {


                    // The token is saved before registering, so later calls skip the Firebase
                    // lookup even if registration fails.
                    String token = task.getResult();

                    SharedPreferences.Editor editor = Helpers.settings.edit();
                    editor.putString("deviceToken", token);
                    editor.apply();

                    registerDevice(token);
                });

            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }

        } else {
            registerDevice(deviceToken);
        }


    }

    /**
     * Requests an API key for the given location, with the id in the query string and an empty
     * POST body, and stores it via setPakms; the callback reports whether a key was stored.
     */
    public static void getPakmsKey(String locationId, Helpers.BoolCallback boolCallback) {

        String url = "https://api.orderplatform.example/clover/api-key?locationId=" + locationId;

        JSONObject paramsObj = new JSONObject();



        try {

            WebServiceCalls.jsonCallToAPIWithHeaders(url, "POST", paramsObj, (HashMap<String, String>) WebServiceCalls.buildHeaders(), s -> {
                try {
                    JSONObject keyResponse = new JSONObject(s);

                    HashMap<String, Object> responseData = Helpers.breakJsonObject(keyResponse);

                    // Success needs both a "_data" object and an "apiAccessToken" inside it; any
                    // other shape reports false.
                    if(responseData.get("_data") != null) {

                        HashMap<String, Object> data = (HashMap<String, Object>)responseData.get("_data");


                        if(data == null || data.get("apiAccessToken") == null) {
                            boolCallback.onReturn(false);
                        } else {
                            Helpers.cloverEcomm.setPakms(data.get("apiAccessToken").toString());
                            boolCallback.onReturn(true);
                        }

                    } else {
                        boolCallback.onReturn(false);
                    }

                } catch (JSONException e) {

                    boolCallback.onReturn(false);
                }
            });
        } catch(AuthFailureError ex) {

            Log.e("sendPayment", ex.toString());
            boolCallback.onReturn(false);
        }




    }
}
