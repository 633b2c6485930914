/*
 * Holds app-wide state shared across screens, such as the current channel, point lists and mode
 * flags, and acts as an observer hub. The notify methods post string commands such as
 * onShowADVRequired, and proxyNotify lets other classes, FileDataManager among them, post their
 * own. It also wraps a Volley geocoding request, the platform Geocoder, a network check and
 * permission checks. initialize replaces the instance with one bound to a Context; getInstance
 * without it creates one with no Context, where grayIcon stays null and isNetworkAvailable reports
 * true.
 */
package it.melleren.loquis.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import it.melleren.loquis.components.ImageHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MellerenManager extends Observable {
    public static String apiUser = "API_USER_PLACEHOLDER";
    public static String apiPwd = "API_PASSWORD_PLACEHOLDER";
    public static final String mellerenApiUrl = "https://api.audio-guide.example/v2.7.3/";
    public static String mellerenWWWUrl = "https://www.audio-guide.example/";
    private static MellerenManager instance;
    private final GPSManager gpsManager = GPSManager.getInstance();
    public String currentVoiceSearch;
    public JSONArray currentUserList;
    public Address currentAddress;
    public int currentUserId;
    public Channel currentChannel;
    public ArrayList<Poi> currentPoiList;
    public Poi currentPoi;
    JSONObject config = null;
    public final ArrayList<String> channelBlacklist = new ArrayList<>();
    public Bitmap grayIcon;
    public List<Address> address;
    public ArrayList<Poi> searchList = new ArrayList<>();
    public Poi editPoi;
    public final float defCurrentZoom = 15;
    Context context;
    /**
     * Set by onLoggedIn and never cleared in this class.
     */
    boolean justLogged = false;
    public boolean autoplay = true;
    public boolean openChannel = false;
    public boolean editMode = false;
    public boolean navigatorMode = false;
    public String channelLocaleId;


    private MellerenManager(Context ctx) {
        if (ctx != null) {
            context = ctx;
            grayIcon = new ImageHelper().makeIcon(ctx, 30, 0x80808080, 0);
        }
    }

    /**
     * Always builds a fresh instance, which drops the previous one's observers and current data.
     */
    public static MellerenManager initialize(Context ctx) {
        instance = new MellerenManager(ctx);
        return instance;
    }

    public static MellerenManager getInstance() {
        // Lazily creates a Context-less instance so callers never get null; a later initialize
        // replaces it.
        if (instance == null)  {
            instance = new MellerenManager(null);
        }
        return instance;
    }

    /**
     * The raw JSON response reaches the handler asynchronously. For example, place "Rome, IT" adds
     * address=Rome%2C+IT&, then the key, then the default locale's language code, such as
     * language=it.
     */
    public void geocode(Context context, String place, ServiceCompletionHandler handler) {
        // The setting loquis.maps.url points the geocoder at a stand-in for runs and tests.
        String url = System.getProperty("loquis.maps.url", "https://maps.googleapis.com") + "/maps/api/geocode/json?";
        try {
            // If encoding fails, the address part is left out and the request is still sent.
            url = url + "address=" + URLEncoder.encode(place, "UTF-8") + "&";
        } catch (Exception e) {
        }
        url = url + "key=" + "YOUR_GOOGLE_MAPS_API_KEY" + "&";
        url = url + "language=" + Locale.getDefault().getLanguage();

        // Each call builds its own queue, and both callbacks stop it once the single request
        // finishes.
        RequestQueue mQueue = Volley.newRequestQueue(context);
        StringRequest mStringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handler.onSuccess(response);
                        mQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error's hashCode is passed as the code, so it identifies the error
                        // object, not an HTTP status.
                        handler.onError(error.hashCode(), error.getLocalizedMessage());
                        mQueue.stop();
                    }
                })

        {
        };
        mQueue.add(mStringRequest);
    }

    public void onLoggedIn() {
        justLogged = true;
    }

    /**
     * Asks the Geocoder for up to 5 matches, keeps them all in address, and returns the first; an
     * empty list makes get(0) throw, giving null, as any geocoder failure does.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {
        Geocoder coder = new Geocoder(context);
        try {
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            return new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
            return null;
        }
    }


    public boolean isNetworkAvailable() {
        // Without a Context, the network is assumed to be available.
        if (context == null)
            return true;
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean checkPermissionLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionBackgroundLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void notifyAdv() {
        setChanged();
        notifyObservers("onShowADVRequired");
    }

    public void closeAdv() {
        setChanged();
        notifyObservers("onCloseADVRequired");
    }

    public void openAdvLink(Poi poi) {
        setChanged();
        notifyObservers("onOpenAdvLinkRequired");
    }

    public void showFullPlayerRequired() {
        setChanged();
        notifyObservers("onShowFullPlayerRequired");
    }

    public void notifyCurrentLoquisChanged() {
        setChanged();
        notifyObservers("notifyCurrentLoquisChanged");
    }

    /**
     * Lets other classes post any command to this object's observers; FileDataManager uses it for
     * channelDownloaded.
     */
    public void proxyNotify(String cmd) {
        setChanged();
        notifyObservers(cmd);
    }

    /**
     * Clears the current channel, point and search selection; the mode flags, currentAddress,
     * searchList and editPoi keep their values.
     */
    public void resetCurrentData() {
        currentVoiceSearch = null;
        currentChannel = null;
        currentPoi = null;
        currentPoiList = null;
        currentUserList = null;
    }
}
