package it.melleren.loquis.volley;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Downloads an image URL off the main thread and shows it in the given ImageView. A missing URL or
 * a failed download leaves the view as it was (its placeholder or earlier picture). A newer task for
 * the same view (a reused list row) cancels the earlier one, so an old picture never lands on it.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    /** The latest task of each view; only touched on the main thread. */
    private static final Map<ImageView, DownloadImageTask> latestTasks = new WeakHashMap<>();

    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
        if (imageView != null) {
            DownloadImageTask earlier = latestTasks.put(imageView, this);
            if (earlier != null)
                earlier.cancel(true);
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String url = urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0 || url.equals("null"))
            return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2)
                return null;
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        latestTasks.remove(imageView, this);
        if (bitmap != null && imageView != null)
            imageView.setImageBitmap(bitmap);
    }
}
