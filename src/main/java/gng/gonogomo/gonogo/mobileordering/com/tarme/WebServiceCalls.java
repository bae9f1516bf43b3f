/*
 * Sends every request through one lazily created Volley queue, as either form parameters or a JSON
 * body, and hands the raw response text to a callback. Each public method only picks the HTTP
 * method, body and headers before calling send, and buildHeaders supplies a bearer header from
 * Helpers.jwt. The queue needs AppApplication's context, so no call may be made before its
 * onCreate has run.
 */
package gng.gonogomo.gonogo.mobileordering.com.tarme;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebServiceCalls {

    public interface VolleyCallback {
        void onReturn(String returnedResponse);
    }

    private static RequestQueue requestQueue;

    public static void callToAPI(String url, Map<String, String> params, VolleyCallback callback) {
        send(Request.Method.POST, url, null, params, new HashMap<>(), callback);
    }

    public static void jsonCallToAPI(String url, String method, JSONObject params, VolleyCallback callback) {
        jsonCallToAPIWithHeaders(url, method, params, new HashMap<>(), callback);
    }

    public static void jsonCallToAPIWithHeaders(String url, String method, JSONObject params, HashMap<String, String> headers, VolleyCallback callback) {
        // Only the exact string "GET" selects GET; anything else, including "get", is sent as
        // POST.
        send(method.equals("GET") ? Request.Method.GET : Request.Method.POST, url, params.toString(), null, headers, callback);
    }

    public static void jsonCallArrayResponse(String url, JSONObject params, HashMap<String, String> headers, VolleyCallback callback) {
        jsonCallToAPIWithHeaders(url, "POST", params, headers, callback);
    }

    public static Map<String, String> buildHeaders() throws AuthFailureError {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Helpers.jwt.getToken());
        return headers;
    }

    // body is the JSON text of a JSON call; a form call has none and sends params
    private static void send(int method, String url, String body, Map<String, String> params, Map<String, String> headers, VolleyCallback callback) {

        String apiHost = System.getProperty("apiHost");
        if(apiHost != null) {
            url = url.replaceFirst("^https?://[^/]+", apiHost);
        }

        // Success and failure reach the same callback, the failure as the error's toString text,
        // so callers can tell them apart only by parsing the text.
        StringRequest request = new StringRequest(method, url, callback::onReturn, error -> callback.onReturn(error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public String getBodyContentType() {
                // A JSON call declares its own content type and UTF-8 bytes; a form call falls
                // back to Volley's defaults, which encode what getParams returns.
                return body == null ? super.getBodyContentType() : "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return body == null ? super.getBody() : body.getBytes(StandardCharsets.UTF_8);
            }
        };

        // The queue is built on first use and reused, so every later request shares it.
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(AppApplication.getContext());
        }
        requestQueue.add(request);
    }
}
