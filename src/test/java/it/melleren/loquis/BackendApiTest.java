package it.melleren.loquis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.VolleyMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's backend calls: its API classes against the stand-in, and the multipart body uploads use. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Keeps what a call hands its completion handler. */
    static class Answer implements ServiceCompletionHandler {
        boolean done;
        String result;

        @Override
        public void onSuccess(String json) {
            done = true;
            result = json;
        }

        @Override
        public void onError(int error, String json) {
            done = true;
            result = "error " + error + " " + json;
        }
    }

    interface Call {
        void send(Answer answer) throws Exception;
    }

    /** Sends one call with a new handler. */
    static Answer answer(Call call) throws Exception {
        Answer answer = new Answer();
        call.send(answer);
        return answer;
    }

    static String await(Answer answer) {
        AppRun.waitFor("the stand-in's answer", () -> answer.done);
        return answer.result;
    }

    @Test
    public void profileSavedThroughProfileApiIsReadBack() throws Exception {
        LoquisSettings.initialize(RuntimeEnvironment.getApplication())
            .setUserToken(run.newUser("reader@example.com", "secret1"));
        MainActivity main = (MainActivity) run.launch();
        ProfileApi api = ProfileApi.getInstance();
        byte[] picture = new byte[256];
        for (int i = 0; i < picture.length; i++)
            picture[i] = (byte) i;
        Map<String, DataPart> parts = new HashMap<>();
        parts.put("image", new DataPart("image.jpg", picture, "image/jpeg"));

        String url = await(answer(a -> api.uploadPicture(main, new HashMap<>(), parts, a)));
        await(answer(a -> api.update(main, new JSONObject().put("username", "Ada").put("about", "Walks in town")
            .put("picture", url), a)));
        await(answer(a -> api.me(main, a)));

        JSONObject me = UserManager.getInstance().user;
        assertEquals("Ada", me.getString("username"));
        assertEquals("Walks in town", me.getString("about"));
        assertEquals(url, me.getString("picture"));
        HttpURLConnection stored = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("image/jpeg", stored.getContentType());
        try (InputStream in = stored.getInputStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void multipartBodyHoldsTextAndFilePartsBetweenBoundaries() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("title", "Caff\u00e8");
        Map<String, DataPart> files = new LinkedHashMap<>();
        files.put("image", new DataPart("a.jpg", new byte[] {0, (byte) 0xff, '\r', '\n'}, "image/jpeg"));
        files.put("audio", new DataPart("", new byte[] {7}, "audio/mp3"));
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "http://127.0.0.1/", null, null) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return files;
            }
        };

        String type = request.getBodyContentType();
        assertTrue(type, type.startsWith("multipart/form-data;boundary="));
        String b = "--" + type.substring(type.indexOf("boundary=") + 9);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write((b + "\r\nContent-Disposition: form-data; name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
            + "Caff\u00e8\r\n" + b + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n"
            + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        expected.write(new byte[] {0, (byte) 0xff, '\r', '\n'});
        expected.write(("\r\n" + b + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"\"\r\n"
            + "Content-Type: audio/mp3\r\n\r\n\u0007\r\n" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), request.getBody());
    }
}
