/*
 * Keeps downloaded channels in the first external files directory, under loquis/channels, with one
 * folder per channel id holding data.json plus media files. initialize must run before getInstance
 * returns a usable object, because configure sets the folders that the other methods read.
 * saveChannel writes the channel JSON, queues its pictures and audio with the system
 * DownloadManager, and notifies the observers of this object and of MellerenManager. getDatabase
 * reads the folders back into a JSONArray, and getLocalUrl maps a remote URL to a downloaded file
 * by the URL's last path segment. Channel ids and media file names are passed through resolveChild
 * so they stay inside their base folder.
 */
package it.melleren.loquis.model;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDataManager extends Observable {
    public static final String CHANNELS = "channels";
    private static final String LOQUIS = "loquis";
    private static final String DATAFILE = "data.json";
    private static FileDataManager instance;
    File appFolder;
    File channelsFolder;
    /**
     * Set to null at the start of saveChannel; then holds the message of the last exception it
     * met, including a per-item picture failure that does not stop the save.
     */
    public String lastError = null;
    /**
     * Assigned before any file work, so this and savedChannel keep the channel even when the save
     * fails later.
     */
    public String savedChannelId;
    public JSONObject savedChannel;

    private FileDataManager() {
    }

    /**
     * Creates the instance on the first call but reconfigures it on every call, so a later call
     * with another Context recomputes the folders.
     */
    public static FileDataManager initialize(Context context) {
        if (instance == null)
            instance = new FileDataManager();
        instance.configure(context);
        return instance;
    }

    /**
     * Returns null until initialize has run.
     */
    public static FileDataManager getInstance() {
        return instance;
    }
    /**
     * Builds base/name and throws IllegalArgumentException unless its canonical path lies strictly
     * inside the base; for example "../x" resolves beside the base and is rejected.
     */
    private static File resolveChild(File base, String name) {
        File child = new File(base, name);
        try {
            // A null base is measured against the current directory, which is where new File(null,
            // name) resolves.
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            // Appending the separator stops a sibling such as channels2 from passing as a child of
            // channels, and it rejects a name that resolves to the base itself, such as ".".
            if (!child.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return child;
    }

    /**
     * Creates the folder and any missing parents; a failed mkdirs is only logged and the File is
     * still returned, so callers cannot assume it exists.
     */
    File setupFolder(File baseFolder, String newFolder) {
        File f = new File(baseFolder, newFolder);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                LLog.log("failed " + f.getAbsolutePath());
            }
        }
        return f;
    }

    void configure(Context context) {
        try {
            // Index 0 is the primary volume; any exception in this block is swallowed, which
            // leaves the folders null.
            File videoDir = context.getExternalFilesDirs(null)[0];
            if (!videoDir.exists())
                videoDir.mkdirs();

            if (videoDir.exists()) {
                appFolder = setupFolder(videoDir, LOQUIS);
                if (appFolder != null) {
                    channelsFolder = setupFolder(appFolder, CHANNELS);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes children before their directory, because File.delete does not remove a non-empty
     * directory; delete results are not checked.
     */
    void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            File[] lst = fileOrDirectory.listFiles();
            // listFiles returns null on an I/O error; that case is skipped and the directory
            // itself is still tried.
            if (lst != null) {
                for (File child : lst) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns true whatever happens; a missing id, or an id that escapes channelsFolder, only ends
     * the try early.
     */
    public boolean deleteChannel(JSONObject channel) {
        try {
            String id = channel.getString("id");
            resolveChild(channelsFolder, id);
            File folder = setupFolder(channelsFolder, id);
            deleteRecursive(folder);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean saveChannel(Context context, JSONObject channel) {
        lastError = null;
        try {
            this.savedChannel = channel;
            savedChannelId = channel.getString("id");
            String name = channel.getString("name");
            resolveChild(channelsFolder, savedChannelId);
            File folder = setupFolder(channelsFolder, savedChannelId);

            final File dataFile = new File(folder, DATAFILE);
            dataFile.createNewFile();
            try (FileOutputStream stream = new FileOutputStream(dataFile)) {
                // Writes the whole JSON in the platform default charset and replaces any earlier
                // data.json.
                stream.write(channel.toString().getBytes());
            }

            String picture = channel.getString("picture_hd");
            // Constructing a FileDownloader queues its download at once; the file lands in the
            // channel folder under the URL's last path segment.
            FileDownloader downloader = new FileDownloader(context, folder, picture, name, false);
            JSONArray downloads = channel.getJSONArray("items");

            for (int i = 0; i < downloads.length(); i++) {
                JSONObject item = downloads.getJSONObject(i);
                if (item.optBoolean("has_audio")) {
                    String url = item.getString("audio");
                    downloader = new FileDownloader(context, folder, url, name, false);
                }
                // A missing or bad item picture is recorded in lastError, but the loop goes on, so
                // the method can return true with lastError set.
                try {
                    String poiPicture = item.getString("picture_hd");
                    // Only the last item's picture passes showUI as true.
                    downloader = new FileDownloader(context, folder, poiPicture, name, i == downloads.length() - 1);
                } catch (Exception e) {
                    lastError = e.getLocalizedMessage();
                }
            }
            // Observers get the channel JSON string, then MellerenManager's observers get
            // channelDownloaded; at this point the downloads are only queued, not finished.
            setChanged();
            notifyObservers(channel.toString());
            MellerenManager.getInstance().proxyNotify("channelDownloaded");
            return true;
        } catch (Exception e) {
            // Reached on a missing id, name, picture_hd or items key, or on an id rejected by
            // resolveChild; files written before the failure stay on disk.
            lastError = e.getLocalizedMessage();
            LLog.log(e.getLocalizedMessage());
        }
        return false;
    }

    public JSONArray getDatabase() {
        JSONArray ret = new JSONArray();
        try {
            for (File folder : channelsFolder.listFiles()) {
                if (folder.isDirectory()) {
                    try {
                        // The folder's modification time is added as lastModified to the returned
                        // object only and is not written back to disk.
                        long modified = folder.lastModified();
                        File channelFile = new File(folder, DATAFILE);
                        // The buffer is sized from the file length; a missing data.json fails to
                        // open, so that folder is logged and skipped.
                        byte[] fileBytes = new byte[(int) channelFile.length()];
                        try (FileInputStream fileStream = new FileInputStream(channelFile)) {
                            fileStream.read(fileBytes);
                        }
                        String json = new String(fileBytes);
                        JSONObject channel = new JSONObject(json);
                        channel.put("lastModified", modified);
                        ret.put(channel);
                    } catch (Exception e) {
                        LLog.log(e.getLocalizedMessage());
                    }
                }
            }
        } catch (Exception e) {
            // A null channelsFolder or a failed listing throws here, and whatever was collected is
            // returned, which is empty when the listing itself failed.
            return ret;
        }
        return ret;
    }

    /**
     * Returns a file Uri only for type "channels" when the file already exists; otherwise, and on
     * a rejected id or name, it returns null.
     */
    public Uri getLocalUrl(String type, String id, String url) {
        Uri ret = null;
        try {
            if (type.equals(CHANNELS)) {
                File channelFolder = resolveChild(channelsFolder, id);
                if (channelFolder.exists() && channelFolder.isDirectory()) {
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    File poiFile = resolveChild(channelFolder, name);
                    if (poiFile.exists()) {
                        ret = Uri.fromFile(poiFile);
                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Each instance queues exactly one download from its constructor; the fields only keep the
     * arguments.
     */
    class FileDownloader {
        File folder;
        String url;
        boolean showUI;
        String title;

        private FileDownloader(Context context, File folder, String url, String title, boolean showUI) {
            this.url = url;
            this.folder = folder;
            this.showUI = showUI;
            this.title = title;
            download(context);
        }

        void download(Context context) {
            DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uriFile = Uri.parse(url);
            // A URL without a slash keeps its whole text as the name, and a query string stays
            // part of the name.
            String name = url.substring(url.lastIndexOf('/') + 1);
            // Throws IllegalArgumentException for a name that escapes the folder, before anything
            // is queued.
            File file = resolveChild(folder, name);
            DownloadManager.Request request = new DownloadManager.Request(uriFile);

            request.setTitle(title);
            request.setDescription("");
            // The transfer is hidden from the notification shade and from the Downloads app.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationUri(Uri.fromFile(file));
            // enqueue returns at once, and completion is not tracked here.
            downloadmanager.enqueue(request);
        }
    }
}
