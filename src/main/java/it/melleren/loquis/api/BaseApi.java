/*
 * Supplies the API classes with their service base URLs, one shared Volley request queue, the
 * common request headers and error-body inspection. Subclasses add addHeaders and addTokens in
 * their getHeaders overrides. The class extends Observable so that checkError(VolleyError) can
 * notify observers when a failed response body has error_code BAD-TOKEN or BAD-DEVICE.
 */
package it.melleren.loquis.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import it.melleren.loquis.model.LoquisSettings;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

public class BaseApi  extends Observable {

    // The settings (system properties) loquis.api.url and loquis.studio.url point these at a stand-in for runs and tests.
    public String baseUrl            = System.getProperty("loquis.api.url", "https://app-api.audioguide.example") + "/v1";
    /**
     * baseUrl and baseUrlv2 read the same property and differ only in their version suffix.
     */
    public String baseUrlv2          = System.getProperty("loquis.api.url", "https://app-api.audioguide.example") + "/v2";
    public String baseUrlStudio      = System.getProperty("loquis.studio.url", "https://studio-api.audioguide.example") + "/v1";

    /**
     * Set only by checkError(String). It is cleared to null first, so a stale code is never kept.
     */
    public String lastErrorCode;

    private static RequestQueue requestQueue;

    /** One request queue for every API class, built from the application context on first use. */
    static synchronized RequestQueue getQueue(Context context) {
        // Using the application context keeps the long-lived queue from holding a shorter-lived
        // context.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    void addHeaders(Map<String, String>  params) {
        LoquisSettings config = LoquisSettings.getInstance();
        params.put("X-Loquis-App-Platform", "android");
        params.put("X-Loquis-App-OSName", "android");
        params.put("X-Loquis-App-OSVersion", config.osversion);
        params.put("X-Loquis-App-AppID", "audioguide.example");
        params.put("X-Loquis-App-AppVersion", config.version + " " + config.build);
        // Values come from the LoquisSettings singleton when each request's headers are built.
        params.put("Accept-Language", config.getLanguageShort());
    }
    void addTokens(Map<String, String>  params) {
        LoquisSettings config = LoquisSettings.getInstance();
        // The return value is not used; the deviceToken field is read right after.
        config.getDeviceToken();
        // Each token header is added only when its value is non-null and non-empty.
        if (config.deviceToken!=null && config.deviceToken.length()>0)params.put("X-Loquis-App-DeviceID", config.deviceToken);
        if (config.userToken!=null && config.userToken.length()>0)params.put("X-Loquis-App-AuthToken", config.userToken);
    }
    
    void checkError(VolleyError error) {

        String body = "";
        String err = error.toString();

// Check body errore
        try {
            String data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(data);
            body = jsonObject.optString("error_code");

            err += body;

        } catch (Exception e) {
        }

        // The changed flag is set on every call, but observers are notified only for the two codes
        // below. A missing body or unparsable JSON leaves body empty, so no one is notified.
        setChanged();
        if (body.equals("BAD-TOKEN")) {
            notifyObservers(new String("BAD-TOKEN"));
        } else if (body.equals("BAD-DEVICE")) {
            notifyObservers(new String("BAD-DEVICE"));
        }
    }


    /**
     * Returns false when the text is JSON with a string error_code, storing it in lastErrorCode.
     * It returns true when parsing fails or error_code is absent, leaving lastErrorCode null.
     */
    boolean checkError(String result) {

        boolean foundError;

        try {
            lastErrorCode = null;
            JSONObject data = new JSONObject(result);
            lastErrorCode = data.getString("error_code");
            foundError = false ;
        } catch (Exception e) {
            foundError = true;
        }
        return foundError;
    }
}
