/*
 * Uploads an audio byte array to the studio service in several steps, then attaches the resulting
 * audio to a locale record. startUpload splits the bytes into 5 MB parts and calls create to
 * register an audio entry, whose id is kept in audioId. On success, every part is posted through
 * uploadChunk, and once the count of accepted parts equals the list size, chunksCompleted calls
 * complete. A timer then polls check every 3 seconds until the server reports ready, and
 * audio3Params is rewritten and sent through LoquisApi's update. All steps read the singleton's
 * fields, so a new startUpload resets the counters and replaces the state every callback sees.
 */
package it.melleren.loquis.api;

import android.content.Context;
import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.VolleyMultipartRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioApi extends BaseApi {

    private static AudioApi instance = null;
    /**
     * Always builds a fresh instance, so any state held by the previous one is no longer reachable
     * through getInstance.
     */
    public static AudioApi initialize() {
        instance = new AudioApi();
        return instance;
    }
    /**
     * Creates the instance only on first use; later calls return it with its upload state intact.
     */
    public static AudioApi getInstance() {
        if (instance == null) {
            instance = new AudioApi();
        }
        return instance;
    }



    /**
     * These fields are set by startUpload and read later by callbacks that arrive after it has
     * returned.
     */
    String loquisId;
    String loquisLocaleId;
    DataPart audioData;
    ServiceCompletionHandler completion;
    Context context;

    /**
     * Set from the create response and used to build the URLs of uploadChunk, complete and check.
     */
    private String audioId;
    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * this object. Timer ticks are posted here so check runs on that thread instead of on the
     * Timer's own thread.
     */
    private final Handler timerHandler = new Handler();
    int timerTick = 0;
    /**
     * Not set in this class, so the caller must fill it before the server reports ready. check
     * reads the first entry of its "locales" array, adds audio_id to it, keeps only that entry and
     * sets id.
     */
    public JSONObject audio3Params;

    public ArrayList<DataPart> chunks = new ArrayList<DataPart>();
    /**
     * Counts parts the server accepted. It is compared with chunks.size() rather than tracking
     * indices, so responses may arrive in any order.
     */
    public int chunkUploaded = 0 ;
    /**
     * Holds the last progress value reported while the status is "wip".
     */
    public int wipPercentage = 0;


    /**
     * Resets the counters, stores the arguments for later callbacks, splits the audio, then
     * registers the audio entry. Part uploads only start after create succeeds, because their URLs
     * need audioId.
     */
    public void startUpload(Context context, String loquisId, String loquisLocaleId, DataPart audio, ServiceCompletionHandler completion) {
        wipPercentage = 0;
        chunkUploaded = 0;
        chunks  = new ArrayList<>();
        LLog.log("loquis upload Start");

        this.context = context;
        this.loquisId = loquisId;
        this.loquisLocaleId = loquisLocaleId;
        audioData = audio;
        this.completion = completion;


        // split the audio into 5 MB chunks, the last one holds the remainder
        long bufferSize = 5 * 1024 * 1024;
        long audioSize  = audio.getContent().length;
        // Full parts plus one for any remainder. For example, 12 MB gives 2 + 1 = 3 parts, and
        // exactly 10 MB gives 2. Empty audio gives 0 parts, so create still runs but no part is
        // uploaded and chunksCompleted is never reached.
        int chunkCount  = (int)(audioSize / bufferSize) + ((audioSize%bufferSize != 0) ? 1 : 0);

        for (int t=0; t<chunkCount; t++) {
            int offset = t * (int)bufferSize;
            // Only the last part takes the remainder. With 12 MB, part 3 starts at offset 10 MB
            // and has length 2 MB.
            int len =  t==(chunkCount-1) ?  (int)(audioSize - offset) :  (int)(bufferSize);

            byte[] b = Arrays.copyOfRange(audio.getContent(), offset, offset+len);
            DataPart dp = new DataPart("", b, "audio/mp3");
            chunks.add(dp);
            LLog.log("loquis upload chunks " + chunks.size());
        }

        // multiparts
        // create request
        try {

            JSONObject args = new JSONObject();
            args.put("loquis_id", loquisId);
            args.put("loquis_locale_id", loquisLocaleId);
            args.put("source", "upload");
            args.put("hd", false);

            this.create(context, args, new ServiceCompletionHandler() {

                @Override
                public void onSuccess(String result) {
                    // Every part is queued at once without waiting for the previous one. numChunk
                    // is zero-based, and uploadChunk adds 1 for the URL.
                    int numChunk = 0;
                    for (DataPart part: chunks) {
                        uploadChunk(context, part, numChunk++);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (completion != null)
                        completion.onError(code, msg);
                }
            });

        } catch (Exception e) {
            // Exceptions from building the arguments are only logged, and completion is not
            // called.
            LLog.log(e.getLocalizedMessage());
        }
    }

    /**
     * Posts the JSON arguments to /audios. On status "ok", it stores result.id in audioId before
     * calling onSuccess, so code run from that callback already sees the id. Any other status
     * reports error_code through onError.
     */
    public void create(Context context, JSONObject arg, ServiceCompletionHandler completion) {

        String url = baseUrlStudio + "/audios";
        // One RequestQueue is built once and shared by every call.
        RequestQueue queue = getQueue(context);
        LLog.log("loquis upload create");

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, arg,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject  ret) {
                        try {
                            if (ret.optString("status").equals("ok")) {

                                JSONObject data = ret.getJSONObject("result");
                                audioId = data.getString("id");
                                LLog.log("loquis upload create " + audioId);

                                if (completion != null) {
                                    completion.onSuccess(data.toString());
                                }

                            } else {
                                if (completion != null)
                                    completion.onError(-1, ret.optString("error_code"));
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Notifies observers if the response body carries BAD-TOKEN or BAD-DEVICE.
                checkError(error);
                String msg = error.toString();
                LLog.log("loquis upload error ");

                if (completion != null)
                    completion.onError(-1, msg);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                // Headers are rebuilt on every send, so the current tokens from LoquisSettings are
                // used.
                addHeaders(params);
                addTokens(params);
                return params;
            }

        };

        // 10 s timeout, up to 3 retries, and each retry grows the timeout by 1.5 times itself: 10
        // s, 25 s, 62.5 s, 156.25 s across at most 4 attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(10),
                3,
                1.5f));
        queue.add(req);

     }

    public void check(Context context) {
        stopTimer();
        String url = baseUrlStudio + "/audios/" + audioId;
        RequestQueue queue = getQueue(context);
        LLog.log("loquis upload check ");

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject ret) {
                        LLog.log("loquis upload check " + ret.toString());
                        if (ret.optString("status").equals("ok")) {

                            JSONObject rr = null;

                            // If result is missing, rr is null, and the NullPointerException below
                            // is caught and reported as an error with the response text.
                            rr = ret.optJSONObject("result");
                            try {

                                String sts = rr.optString("status");

                                if (sts.equals("wip")) {
                                    wipPercentage = rr.optInt("progress");
                                    LLog.log("loquis upload check wip " + wipPercentage);
                                    MellerenManager.getInstance().proxyNotify("transcoding");

                                    startTimer();
                                }
                                if (sts.equals("todo")) {
                                    LLog.log("loquis upload check todo... " );
                                    startTimer();
                                }

                                if (sts.equals("error")) {
                                    LLog.log("loquis upload check todo... " );
                                    completion.onError(-1,"audio check error");
                                }

                                if (sts.equals("ready")) {

                                    stopTimer();

                                    LLog.log("loquis upload check ready");

                                    // Requires a non-empty "locales" array in audio3Params. If the
                                    // array is missing or empty, or audio3Params is null, the
                                    // exception lands in the catch below and is reported through
                                    // onError.
                                    JSONObject locale = audio3Params.getJSONArray("locales").getJSONObject(0);
                                    locale.put("audio_id", audioId);
                                    JSONArray locales = new JSONArray();
                                    locales.put(locale);
                                    audio3Params.put("locales", locales);
                                    audio3Params.put("id", loquisId);
                                    LLog.log("loquis upload check ready " + audio3Params.toString());

                                    update();
                                }
                            }
                            catch (Exception e) {
                                LLog.log("loquis upload check " + e.getLocalizedMessage());
                                completion.onError(-1, ret.toString());
                            }
                        } else {
                            LLog.log("loquis upload check " + ret.toString());
                            completion.onError(-1, ret.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String data = "";
                String msg = error.toString();
                LLog.log("loquis upload check onErrorResponse" + error.getLocalizedMessage());

                // Check body errore
                try {
                    data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    msg = new JSONObject(data).optString("error_code");
                    LLog.log("loquis upload check onErrorResponse" + msg);
                } catch (Exception e) {
                }

                completion.onError(-1, msg);
            }
        })
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }

         };

        queue.add(req);

    }

    /**
     * Posts with no body to mark the upload finished. It uses the stored context and Volley's
     * default retry policy.
     */
    public void complete(ServiceCompletionHandler completion) {
        String url = baseUrlStudio + "/audios/" + audioId + "/upload/complete";
        RequestQueue queue = getQueue(context);
        LLog.log("loquis upload complete");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject ret) {
                        LLog.log("loquis upload complete " + ret.toString());
                        if (ret.optString("status").equals("ok")) {

                            LLog.log("loquis upload complete Ok");

                            if (completion != null) {
                                completion.onSuccess(ret.toString());
                            }
                        } else {
                            if (completion != null)
                                completion.onError(-1, ret.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String data = "";
                String msg = error.toString();
                LLog.log("loquis upload complete ERROR " + msg);

                // Check body errore
                try {
                    data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    msg = new JSONObject(data).optString("error_code");
                    LLog.log("loquis upload complete ERROR " + msg);
                } catch (Exception e) {
                }

                if (completion != null)
                    completion.onError(-1, msg);
            }
        })
        {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }

        };

        queue.add(req);

    }


    /**
     * Posts one part as multipart field "data" to a one-based part URL, so index 0 becomes part 1.
     */
    public void uploadChunk(Context context, DataPart dataPart, int numChunk) {

        String url = baseUrlStudio + "/audios/" + audioId + "/upload/parts/" + (numChunk + 1);
        RequestQueue queue = getQueue(context);
        LLog.log("loquis upload uploadChunk");

        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // Decodes the bytes with the platform default charset, unlike the
                            // error paths, which use UTF-8.
                            String jsonData = new String(response.data);
                            JSONObject ret = new JSONObject(jsonData);
                            if (ret.optString("status").equals("ok")) {

                                chunkUploaded++;
                                MellerenManager.getInstance().proxyNotify("uploading");
                                LLog.log("loquis upload uploadChunk " + chunkUploaded);
                                // Triggers only when the last acceptance arrives. A rejected part
                                // is never counted, so completion is not reached after any
                                // failure.
                                if (chunkUploaded==chunks.size()) chunksCompleted();

                            } else {
                                LLog.log("loquis upload uploadChunk " + jsonData);
                                completion.onError(-1, jsonData);
                            }
                        } catch (JSONException e) {
                            LLog.log("loquis upload uploadChunk " + e.getLocalizedMessage());
                            completion.onError(-1, e.getLocalizedMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String data = "";
                        String msg = error.toString();

                        // Check body errore
                        try {
                            data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            msg = new JSONObject(data).optString("error_code");
                        } catch (Exception e) {
                        }

                        // Same body parsing as in check. Each failed part calls onError
                        // separately.
                        completion.onError(-1, msg);
                    }
                }) {

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("data", dataPart);
                return params;
            }


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                addHeaders(params);
                addTokens(params);
                return params;
            }
        };
        // 60 s timeout with one retry; the default multiplier of 1 makes the second attempt wait
        // 120 s.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(60),
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(volleyMultipartRequest);
    }

    /**
     * Polling starts only after the server confirms completion, and the first check runs 1 s
     * later.
     */
    void chunksCompleted() {

        complete(new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                startTimer();
            }

            @Override
            public void onError(int code, String msg) {
                if (completion != null)
                    completion.onError(code, msg);
            }

        });
    }


    private Timer timer;
    private TimerTask timerTask;


    /**
     * Stopping first keeps at most one timer alive. The task runs on the Timer's background thread
     * and posts each tick to timerHandler: first after 1 s, then every 3 s.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();
        LLog.log("loquis upload startTimer");
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    public void run() {
                        timerTick++;
                        updateTimer();
                    }
                });
            }
        };
        timer.schedule(timerTask, 1*1000, 3*1000);
    }

    void updateTimer() {
        check(context);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer builds a
     * new one.
     */
    private void stopTimer() {
        if (timer != null) {
            LLog.log("loquis upload stopTimer");
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Sends the rewritten audio3Params as the final step. Errors from this step reach the caller
     * with code -2, while the earlier steps use -1 or pass their code through.
     */
    void update() {
        LLog.log("loquis upload update");
        LoquisApi.getInstance().update(context, this.audio3Params, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {

                completion.onSuccess(result);
            }

            @Override
            public void onError(int code, String msg) {
                completion.onError(-2, msg);
            }

        });
    }

}
