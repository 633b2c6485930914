package com.huawei.agconnect;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for AppGallery Connect's {@code AGConnectOptionsBuilder} (not served). It reads the
 * app's {@code agconnect-services.json} from its assets, as the real one does; an app without
 * that file gets empty options.
 */
public class AGConnectOptionsBuilder {
    private static final String FILE = "agconnect-services.json";

    public AGConnectOptions build(Context context) {
        JSONObject json = new JSONObject();
        try (InputStream in = context.getAssets().open(FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // No file, or one that can't be read: every value is absent.
        }
        return new AGConnectOptions(json);
    }
}
