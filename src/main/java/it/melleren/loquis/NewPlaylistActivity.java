/*
 * Creates or edits the playlist held by the shared PlaylistApi singleton. onCreate picks edit
 * mode, fills the form and wires the buttons. The next button validates the title and description,
 * uploads a newly picked image first when editing, and then update() sends a JSON body; its
 * success dialog returns "updateRequired" to the caller. The delete button asks for confirmation,
 * deletes the playlist, resets the shared playlist and returns "playlistDeleted". Camera and
 * gallery results flow through onActivityResult into selectedImage, and the list adapter's
 * callbacks play or remove the playlist's items.
 */
package it.melleren.loquis;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.adapter.PoiListAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.components.TextControlView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.DownloadImageTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewPlaylistActivity extends AppCompatActivity implements
        TaskComplete,
        PhotoControlView.PhotoControlListener,
        PoiListener {

    /**
     * Either a fresh object from the constructor, which is published to PlaylistApi in new mode,
     * or the singleton's own playlist in edit mode, so both references point at the same object.
     */
    Playlist playlist;
    EditText titleEditText;
    TextControlView textControlView;
    TextView textPublic,textPhoto;
    /**
     * Set once in onCreate; it decides whether images can be uploaded, whether the delete button
     * shows and whether update() sends an id.
     */
    boolean editMode;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final int SELECT_PHOTO = 1;
    private final int CAMERA_PIC_REQUEST = 2;
    final MellerenManager geoManager = MellerenManager.getInstance();
    private final LoquisSettings settings = LoquisSettings.getInstance();
    AppCompatButton nextButton;


    private RecyclerView recyclerView;
    private PoiListAdapter mAdapter;
    PhotoControlView photoControlView;
    Switch switchPublic;
    /**
     * Both listeners are assigned later in onCreate; the click handlers read these fields only
     * when tapped, after onCreate has finished.
     */
    DialogInterface.OnClickListener dialogClickListener;
    DialogInterface.OnClickListener dialogClickListenerDelete;
    AppCompatButton deleteButton;

    private RelativeLayout progress;

    /**
     * Gives new mode an empty playlist to publish to the singleton.
     */
    public NewPlaylistActivity() {
        playlist = new Playlist();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_playlist);

        // A playlist already held by PlaylistApi means an existing one is being edited.
        editMode = PlaylistApi.getInstance().playlist != null;
        setTitle(editMode ? R.string.EditPlaylist : R.string.NewPlaylist);

        getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBackground));

        recyclerView = findViewById(R.id.recycler_view);

        textControlView = findViewById(R.id.textControlView);
        textControlView.hidePanels();

        photoControlView = findViewById(R.id.photoControlView);
        photoControlView.buttonStreetView.setVisibility(View.GONE);

        photoControlView.setListener(this);

        textPhoto = findViewById(R.id.textPhoto);

        // In new mode the fresh playlist is stored in the singleton so that loadItems and the
        // delete listener read the same object; the photo controls stay hidden because an image is
        // only uploaded when editing.
        if (editMode) {
            playlist = PlaylistApi.getInstance().playlist;
        }
        else {
            PlaylistApi.getInstance().playlist = playlist;
            photoControlView.setVisibility(View.GONE);
            textPhoto.setVisibility(View.GONE);
        }

        progress = findViewById(R.id.layoutProgress);
        progress.setVisibility(View.INVISIBLE);

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // titleEditText is assigned further down in onCreate, but it is read here only at
                // click time, so it is already set.
                String title = titleEditText.getText().toString().trim();
                String description = textControlView.editText.getText().toString().trim();

                // The title needs at least 3 characters after trimming: "ab" is rejected.
                if (title.length() < 3) {
                    showError(R.string.BAD_NAME);
                    titleEditText.requestFocus();
                    return;
                }

                // The description is optional: "" passes, "ab" fails and "abc" passes.
                if (description.length() > 0 && description.length() < 3) {
                    showError(R.string.BAD_DESCRIPTION);
                    textControlView.editText.requestFocus();
                    return;
                }

                // update() rereads the form fields for the request body; these assignments only
                // keep the model in step.
                playlist.title = title;
                playlist.description = description;
                playlist.isPublic = switchPublic.isChecked();

                // Blocks a second submission while a request runs; the error paths re-enable the
                // button and hide the progress.
                nextButton.setEnabled(false);
                progress.setVisibility(View.VISIBLE);

                // Only an edit with a newly chosen image uploads first; the returned value becomes
                // picture_hd before update() runs, so the request includes it.
                if (editMode && selectedImage != null) {

                    Map<String, DataPart> params = new HashMap<>();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 80, sent as the multipart part "image" named image.jpg, with
                    // an empty map of text fields.
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] imageBytes = baos.toByteArray();
                    params.put("image", new DataPart("image.jpg", imageBytes,"image/jpeg"));

                    HashMap<String, String> data = new HashMap<>();

                    PlaylistApi.getInstance().upload(NewPlaylistActivity.this, data, params, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String picture_hd) {
                            playlist.picture_hd = picture_hd;
                            update();
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                            nextButton.setEnabled(true);
                            progress.setVisibility(View.INVISIBLE);
                            Alert.show(NewPlaylistActivity.this, getString(R.string.somethingWrong));
                        }
                    });

                }
                else { update(); }

            }
        });

        deleteButton = findViewById(R.id.delete);
        // Only an existing playlist can be deleted.
        if (!editMode) { deleteButton.setVisibility(View.GONE); }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewPlaylistActivity.this);
                builder.setMessage(R.string.WarningCannotUndo)
                        .setPositiveButton(R.string.Ok, dialogClickListenerDelete)
                        .setNegativeButton(R.string.Cancel, dialogClickListenerDelete)
                        .show();
            }
        });

        switchPublic =  findViewById(R.id.switchPublic);
        textPublic = findViewById(R.id.textPublic);
        // In edit mode the switch and its label start from the stored visibility.
        if (editMode) {
            switchPublic.setChecked(playlist.isPublic);
            textPublic.setText(playlist.isPublic ? R.string.Public : R.string.Private);
        }

        switchPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (switchPublic.isChecked()) textPublic.setText(R.string.Public);
                else                          textPublic.setText(R.string.Private);
            }
        });

        titleEditText = findViewById(R.id.titleEditText);
        if (editMode) {
            titleEditText.setText(playlist.title);
            if (playlist.description != null) {
                textControlView.editText.setText(playlist.description);
            }
            // An existing logo is downloaded asynchronously into the photo control; without one
            // the placeholder is shown.
            if (playlist.logo() != null) {
                new DownloadImageTask(photoControlView.getImageView()).execute(playlist.logo());
            }
            else { photoControlView.getImageView().setImageResource(R.drawable.placeholder_big); }
        }

        // Positive returns RESULT_OK with action "updateRequired" so the caller reloads; negative
        // closes without setting a result.
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent();
                        intent.putExtra("action","updateRequired");
                        setResult(RESULT_OK, intent);
                        finish();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        finish();

                        break;
                }
            }
        };


        dialogClickListenerDelete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Reads the singleton rather than the field; in edit mode both are the
                        // same object.
                        Playlist playlist = PlaylistApi.getInstance().playlist;

                        PlaylistApi.getInstance().delete(NewPlaylistActivity.this, String.valueOf(playlist.playlistId), new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String response) {
                                // The shared playlist is cleared only after the server confirms,
                                // so a failed delete leaves the activity and its state unchanged
                                // apart from an alert.
                                PlaylistApi.getInstance().resetPlaylist();
                                Intent intent = new Intent();
                                intent.putExtra("action","playlistDeleted");
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String error) {
                                Alert.show(NewPlaylistActivity.this, getString(R.string.somethingWrong));
                            }
                         });

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });


        photoControlView.buttonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent cameraIntent = photoControlView.getCameraIntent(NewPlaylistActivity.this);
                // The camera is started only if some activity can handle the intent; otherwise the
                // tap does nothing.
                if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
                }
            }
        });


        photoControlView.buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
            }
        });

        // Runs last, after the views and the singleton's playlist are in place.
        loadItems();
    }


    /**
     * Builds the request from the current form: "subtitle" only when non-empty, "public" from the
     * switch and "id" only in edit mode. The success path shows a dialog whose OK closes the
     * activity and refreshes the user's playlist list.
     */
    void update(){

        JSONObject jsonBody = new JSONObject();

        try {

            String title = titleEditText.getText().toString().trim();
            String description = textControlView.editText.getText().toString().trim();

            jsonBody.put("title", title);

            if (description.length() > 0) {
                jsonBody.put("subtitle", description);
            }

            jsonBody.put("public", switchPublic.isChecked());

            // The stored picture URL is resent unless the photo control is marked deleted. In that
            // case the next check sends "" instead, so a deleted photo always yields
            // "picture_hd":"".
            if (playlist.picture_hd != null && photoControlView.deleted == false) {
                jsonBody.put("picture_hd", playlist.picture_hd);
            }

            if (photoControlView.deleted) {
                jsonBody.put("picture_hd", "");
            }

            if (editMode){
                jsonBody.put("id", String.valueOf(playlist.playlistId));
            }

            PlaylistApi.getInstance().update(NewPlaylistActivity.this, jsonBody, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    LLog.log("update playlist");

                    progress.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewPlaylistActivity.this);
                    builder.setMessage(R.string.Success)
                            .setPositiveButton(R.string.Ok, dialogClickListener)
                            .show();

                    ListDataManager.getInstance().getMyPlaylists(NewPlaylistActivity.this);
                }

                @Override
                public void onError(int errorCode, String error) {
                    // The server's error text is shown as is, and the form is unlocked for another
                    // try.
                    Alert.show(NewPlaylistActivity.this, error);
                    progress.setVisibility(View.GONE);
                    nextButton.setEnabled(true);
                }
            });


        } catch (Exception exception) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The local playlist shadows the field; with no shared playlist there is nothing to list.
     */
    public void loadItems(){
        Playlist playlist = PlaylistApi.getInstance().playlist;
        if (playlist == null) return;

        PlaylistApi.getInstance().listLoquis(this, String.valueOf(playlist.playlistId), new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                // The adapter is built over playlist.poiList only after listLoquis succeeds, and
                // deleteMode is set on it; an error leaves mAdapter unset.
                mAdapter = new PoiListAdapter(NewPlaylistActivity.this, playlist.poiList, NewPlaylistActivity.this, recyclerView);
                mAdapter.deleteMode = true;
            }

            @Override
            public void onError(int errorCode, String error) {
            }
        });
    }


    /**
     * The latest picked, shot, rotated or edited image; a non-null value triggers the upload when
     * editing.
     */
    Bitmap selectedImage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {

            case SELECT_PHOTO:
                if(resultCode == RESULT_OK){
                    try {

                        // This local Uri shadows the Bitmap field, hence the explicit
                        // this.selectedImage below.
                        Uri selectedImage = data.getData();

                        if (selectedImage != null) {
                            // try-with-resources closes the stream after decoding.
                            try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
                                Bitmap yourSelectedImage = BitmapFactory.decodeStream(imageStream);
                                this.selectedImage = yourSelectedImage;
                                photoControlView.setBitmap(yourSelectedImage);
                            }
                        }
                        else {
                            // Without a Uri the result may carry a bitmap under the "data" extra;
                            // it is used only when present.
                            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                            if (imageBitmap != null) {
                                this.selectedImage = imageBitmap;
                                photoControlView.setBitmap(imageBitmap);
                            }
                        }


                    } catch (FileNotFoundException exception) {
                        // An unreadable Uri shows an alert, while other I/O errors are ignored and
                        // keep the previous image.
                        Alert.show(this, getString(R.string.somethingWrong));
                    } catch (IOException exception) {

                    }
                }
                break;

            case CAMERA_PIC_REQUEST:
                if(resultCode == RESULT_OK) {
                    try {

                        // The photo control loads the picture from the file set up by
                        // getCameraIntent; any failure keeps the previous selectedImage.
                        Bitmap bitmap = photoControlView.setBitmapFromFile();
                        this.selectedImage = bitmap;


                    } catch (Exception exception) {

                    }
                }
                break;
        }
    }

    /**
     * Takes a string resource id and shows its text in an alert.
     */
    void showError(int errorCode){
        Alert.show(this, getString(errorCode));
    }

    /**
     * Shows the same success dialog as update(), so OK returns "updateRequired".
     */
    @Override
    public void onTaskCompleted(String response) {
        try {

            progress.setVisibility(View.INVISIBLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Success)
                    .setPositiveButton(R.string.Ok, dialogClickListener)
                    .show();

        }
        catch (Exception exception){

        }
    }

    /**
     * Nothing to do here; update() reads photoControlView.deleted directly.
     */
    @Override
    public void onPhotoControlDelete() {

    }

    /**
     * Rotate and edit change the control's bitmap, so it is copied back to keep the upload in step
     * with what is shown.
     */
    @Override
    public void onPhotoControlRotate() {
        this.selectedImage = photoControlView.getBitmap();
    }

    @Override
    public void onPhotoControlEdit() {
        this.selectedImage = photoControlView.getBitmap();
    }


    @Override
    public void onPlayLoquisRequired(Poi poi, ArrayList<Poi> poiList, int position) {
        // Hands the tapped item to the shared player; the list and position are unused.
        AudioPlayerView.player.setModel(poi);
    }


    @Override
    public void onDeleteLoquisRequired(Poi poi) {}

    /**
     * With the adapter in delete mode, this callback removes the item from the playlist on the
     * server. On success poi_count drops (5 becomes 4), the entry at position leaves the list, the
     * adapter is rebuilt and other screens are told to reload. Errors are ignored.
     */
    @Override
    public void onShowLoquisRequired(final Poi poi, final ArrayList<Poi> poiList, final int position) {
        PlaylistApi.getInstance().remove(this, String.valueOf(playlist.playlistId), poi.poiId, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                playlist.poi_count--;
                poiList.remove(position);
                mAdapter = new PoiListAdapter(NewPlaylistActivity.this, poiList, NewPlaylistActivity.this, recyclerView);
                mAdapter.deleteMode = true;
                MellerenManager.getInstance().proxyNotify("playlistReloadDataRequired");
            }

            @Override
            public void onError(int errorCode, String error) {

            }
        });
    }
}
