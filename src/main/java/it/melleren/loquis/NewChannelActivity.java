/*
 * Builds the screen for creating a channel or editing an existing one: a title, description, tags,
 * link, a colour from a fixed palette and a required picture. Edit mode is chosen when the shared
 * geoManager already holds a current channel, and the form is then prefilled from it. Saving
 * checks the fields, uploads any new picture first, then sends the channel JSON through ChannelApi
 * and reports the outcome to the calling activity. The same edit mode also shows a delete button
 * that removes the channel after a confirmation dialog.
 */
package it.melleren.loquis;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.components.TextControlView;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.utils.StringHelper;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.DownloadImageTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Listens to the photo control so that rotating, editing or deleting the picture keeps
 * selectedImage matching what is on screen.
 */
public class NewChannelActivity extends AppCompatActivity implements PhotoControlView.PhotoControlListener {

    PhotoControlView photoControlView;
    TextControlView textControlView;
    EditText titleEditText;
    EditText linkEditText;
    EditText tagsEditText;
    EditText colorEditText;
    /**
     * Bitmap picked or taken in this session; null when none has been chosen or after the photo
     * control deletes it, and only a non-null value is uploaded on save.
     */
    Bitmap selectedImage;
    ColorPicker colorPicker;
    DialogInterface.OnClickListener dialogClickListenerDelete;
    DialogInterface.OnClickListener dialogClickListener;

    boolean insertSocial = false;
    /**
     * Request codes that let onActivityResult tell a gallery pick (1) from a camera capture (2).
     */
    private final int SELECT_PHOTO = 1;
    private final int CAMERA_PIC_REQUEST = 2;
    private  RelativeLayout progress;
    AppCompatButton nextButton;
    AppCompatButton deleteButton;
    boolean editMode;

    /**
     * Shared singleton whose currentChannel decides edit mode here and is cleared on delete or
     * replaced after an edit is saved.
     */
    final MellerenManager geoManager = MellerenManager.getInstance();
    Channel channel;
    /**
     * Picture URL sent as "picture": the existing logo in edit mode, the upload response after a
     * new image, or "" after the photo is deleted.
     */
    String pictureUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_channel);

        Drawable colorDrawable = this.getDrawable(R.color.colorBackground);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // A non-null current channel means this screen edits it; otherwise a new channel is
        // created.
        editMode = geoManager.currentChannel != null;

        if (editMode) {
            pictureUrl = geoManager.currentChannel.logo();
            channel = geoManager.currentChannel;
        }
        setTitle(editMode ? R.string.EditChannel : R.string.NewChannel);

        try {
            // Any failure here, such as an intent with no extras, leaves insertSocial false rather
            // than crashing.
            insertSocial = getIntent().getExtras().get("mode").equals("insertSocial");
        } catch(Exception ex) {
            insertSocial = false;
        }

        textControlView = findViewById(R.id.textControlView);
        photoControlView = findViewById(R.id.photoControlView);
        // Street view has no meaning for a channel picture, so that button of the shared photo
        // control is hidden.
        photoControlView.buttonStreetView.setVisibility(View.GONE);
        photoControlView.setListener(this);

        progress = findViewById(R.id.layoutProgress);
        progress.setVisibility(View.INVISIBLE);

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                save();
            }
        });

        deleteButton =  findViewById(R.id.delete);
        // Deleting only makes sense for an existing channel, so the button is hidden when creating
        // one.
        if (!editMode) deleteButton.setVisibility(View.GONE);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewChannelActivity.this);
                builder.setMessage(R.string.WarningCannotUndo)
                        .setPositiveButton(R.string.Ok, dialogClickListenerDelete)
                        .setNegativeButton(R.string.Cancel, dialogClickListenerDelete)
                        .show();
            }
        });

        titleEditText = findViewById(R.id.titleEditText);
        tagsEditText = findViewById(R.id.tagsEditText);
        colorEditText = findViewById(R.id.colorEditText);
        linkEditText = findViewById(R.id.linkEditText);

        if (editMode) {
            titleEditText.setText(geoManager.currentChannel.localized_name);
            tagsEditText.setText(geoManager.currentChannel.tags);
            linkEditText.setText(geoManager.currentChannel.link);
            textControlView.editText.setText(geoManager.currentChannel.description);

            // The channel keeps its colour without the leading '#', so one is added for display; a
            // stored "46916B" becomes "#46916B", which Color.parseColor accepts.
            String hexColor = "#" + geoManager.currentChannel.color;
            colorEditText.setText(hexColor);

            int color = Color.parseColor(hexColor);
            colorEditText.setBackgroundColor(color);

            // The existing logo is loaded asynchronously into the photo view, while selectedImage
            // stays null so save() keeps pictureUrl unless a new image is chosen.
            new DownloadImageTask(photoControlView.getImageView()).execute(geoManager.currentChannel.logo());
        }

        // The colour field never raises the keyboard; gaining focus opens the palette picker
        // instead.
        colorEditText.setShowSoftInputOnFocus(false);

        // Handles the Success dialog shown after saving: OK returns RESULT_OK with action
        // "updateRequired" so the caller can refresh, while the negative branch only closes the
        // screen.
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent();
                        i.putExtra("action", "updateRequired");
                        setResult(RESULT_OK, i);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };

        // Confirms deletion: OK asks the server to delete the channel by id, and on success clears
        // the current channel, so a later launch of this screen starts in create mode, and returns
        // action "channelDeleted"; Cancel leaves everything as it is.
        dialogClickListenerDelete = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ChannelApi.getInstance().delete(NewChannelActivity.this, String.valueOf(geoManager.currentChannel.channelId), new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String response) {
                                geoManager.currentChannel = null;
                                Intent i = new Intent();
                                i.putExtra("action", "channelDeleted");
                                setResult(RESULT_OK, i);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Alert.show(NewChannelActivity.this, getString(R.string.somethingWrong));
                            }
                        });
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        photoControlView.buttonPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = photoControlView.getCameraIntent(NewChannelActivity.this);
                // The camera is started only when some app can handle the intent, so devices
                // without one simply ignore the tap.
                if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    startActivityForResult(intent, CAMERA_PIC_REQUEST);
                }
            }
        });

        photoControlView.buttonGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
            }
        });

        // Sixteen palette entries shown in four columns; the chosen position indexes back into
        // this list, so the field always holds a seven-character "#RRGGBB" value.
        final ArrayList<String> colorsHexList = new ArrayList<>(Arrays.asList("#46916B","#f5c400","#edaa00","#008aab","#6cc04a","#767135","#9f925e","#c86c61","#00416a","#6d3075","#b3282d","#bc6124","#1e988a","#007852","#a03058","#978b82"));
        colorEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    colorPicker = new ColorPicker(NewChannelActivity.this);
                    colorPicker.setColumns(4).setTitle(getString(R.string.chooseColor)).setColors(colorsHexList);
                    colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                        @Override
                        public void onChooseColor(int position,int color) {
                            try {
                                String hexColor = colorsHexList.get(position);
                                colorEditText.setText(hexColor);
                                // Clearing focus lets the next tap on the field gain focus again
                                // and reopen the picker.
                                colorEditText.clearFocus();
                                int col = Color.parseColor(hexColor);
                                colorEditText.setBackgroundColor(col);
                                colorPicker = null;
                            } catch(Exception ex) {
                            }
                        }

                        @Override
                        public void onCancel(){
                        }
                    }).show();
                }
            }
        });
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
    protected void onDestroy()    {
        super.onDestroy();
    }

    void save() {
      // A picture is required: with no new bitmap, saving only continues in edit mode while the
      // existing picture has not been deleted.
      if (selectedImage == null && (!editMode || photoControlView.deleted)) {
            Alert.show(this, getString(R.string.AddArt));
        } else {
            String title = titleEditText.getText().toString().trim();
            String description = textControlView.editText.getText().toString().trim();
            String color = colorEditText.getText().toString().trim();

            // Title and description need at least three characters after trimming, so "ab" is
            // rejected and focus moves to the offending field.
            if (title.length() < 3) {
                showError(R.string.BAD_NAME);
                titleEditText.requestFocus();
            } else if (description.length() < 3) {
                showError(R.string.BAD_DESCRIPTION);
                textControlView.editText.requestFocus();
            } else if (color.length() != 7) {
                showError(R.string.chooseColor);
            } else if (!photoControlView.deleted && (editMode || selectedImage!= null)) {

                // The button is disabled and the spinner shown until a server callback restores
                // them, so a second tap cannot send a duplicate request.
                nextButton.setEnabled(false);
                progress.setVisibility(View.VISIBLE);

                if (selectedImage != null) {
                    Map<String, DataPart> params = new HashMap<>();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The new image is sent as a JPEG at quality 80 in a multipart part named
                    // "image"; the response text becomes the picture URL before the channel data
                    // is saved.
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] imageb = baos.toByteArray();
                    params.put("image", new DataPart("image.jpg", imageb, "image/jpeg"));

                    final HashMap<String,String> urlParams = new HashMap<String,String>();

                    ChannelApi.getInstance().uploadPicture(NewChannelActivity.this, urlParams, params, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String s) {
                            pictureUrl = s;
                            saveData();
                        }
                        @Override
                        public void onError(int i, String s) {
                            nextButton.setEnabled(true);
                            progress.setVisibility(View.INVISIBLE);
                            Alert.show(NewChannelActivity.this, getString(R.string.somethingWrong));
                        }
                    });

                } else {
                    // No new image, so the existing logo URL in pictureUrl is sent unchanged.
                    saveData();
                }
            }
        }
    }

    /**
     * Builds the channel JSON: top-level name, link, colour and picture, plus the id in edit mode,
     * and a single "locales" entry holding description, name, tags and the app's current language.
     */
    void saveData() {
        String title = titleEditText.getText().toString().trim();
        String description = textControlView.editText.getText().toString().trim();
        String tags = tagsEditText.getText().toString().trim();
        String link = linkEditText.getText().toString().trim();
        String color = colorEditText.getText().toString().trim();
        String picture = pictureUrl;

        // drop the leading '#'
        color = color.substring(1);

        try {
            JSONObject json = new JSONObject();
            if (editMode) json.put("id", String.valueOf(channel.channelId));
            json.put("name", title);
            json.put("link", link);
            json.put("color", color);
            json.put("picture", picture);

            JSONArray localesArray = new JSONArray();
            JSONObject localeJson = new JSONObject();
            localeJson.put("description", description);
            localeJson.put("name", title);
            localeJson.put("language", LoquisSettings.getInstance().getLanguage());
            JSONArray tagsArray = new JSONArray();
            // Tags are comma separated and kept untrimmed, so "a, b" gives ["a", " b"], and an
            // empty field gives one empty tag.
            String[] tagStrings = tags.split(",");
            for(String tag : tagStrings) tagsArray.put(tag);

            localeJson.put("tags", tagsArray);
            localesArray.put(localeJson);
            json.put("locales", localesArray);

            ChannelApi.getInstance().update(this, json, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String s) {
                    // Reloads the user's channel list from the server before the local copy is
                    // also updated below.
                    ListDataManager.getInstance().getMyChannels(NewChannelActivity.this);
                    nextButton.setEnabled(true);
                    progress.setVisibility(View.INVISIBLE);
                    try {
                        // A reply such as {"status":"ok","result":"..."} carries the channel as a
                        // JSON string; it is parsed, tagged with the current user's id and added
                        // to the local channel list, and in edit mode it also replaces the current
                        // channel.
                        JSONObject json = new JSONObject(s);
                        if (json.optString("status").equals("ok")) {
                            String result = json.getString("result");
                            JSONObject jsonResult = new JSONObject(result);
                            jsonResult.put("user_id", UserManager.getInstance().userId());
                            Channel channel = new Channel(jsonResult);
                            ListDataManager.getInstance().myChannels.add(channel);
                            if (editMode) geoManager.currentChannel = channel;
                        }
                    } catch(Exception ex) {
                    }

                    // The Success dialog appears even if the reply could not be parsed; its OK
                    // button finishes with action "updateRequired".
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewChannelActivity.this);
                    builder.setMessage(R.string.Success)
                            .setPositiveButton(R.string.Ok, dialogClickListener)
                            .show();
                }
                @Override
                public void onError(int i, String s) {
                    progress.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(true);
                    if (s != null) {
                        // Server error codes are turned into string resource names, which cannot
                        // contain hyphens, so a code with '-' is looked up with '_' in its place.
                        s = s.replace("-", "_");
                        s  = StringHelper.getStringResourceByName(NewChannelActivity.this, s);
                        Alert.show(NewChannelActivity.this, s);
                    } else {
                        Alert.show(NewChannelActivity.this, getString(R.string.somethingWrong));
                    }
                }
            });
        } catch(Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case SELECT_PHOTO:
                try {
                    if (resultCode == RESULT_OK) {
                        // Most pickers return a content URI; the stream is closed by
                        // try-with-resources once the bitmap is decoded.
                        Uri uri = imageReturnedIntent.getData();
                        if (uri != null) {
                            try (InputStream imageStream = getContentResolver().openInputStream(uri)) {
                                Bitmap bmp = BitmapFactory.decodeStream(imageStream);
                                selectedImage = bmp;
                                photoControlView.setBitmap(bmp);
                            }
                        } else {
                            // Some pickers return a bitmap in the "data" extra instead of a URI.
                            Object obj = imageReturnedIntent.getExtras().get("data");
                            if (obj != null) {
                                Bitmap bmp = (Bitmap) obj;
                                selectedImage = bmp;
                                photoControlView.setBitmap(bmp);
                            }
                        }
                    }
                } catch(Exception ex) {
                }
                break;

            case CAMERA_PIC_REQUEST:
                try {
                    if (resultCode == RESULT_OK) {
                        // The photo control loads the captured image, and the bitmap it returns
                        // becomes the picture to upload.
                        selectedImage = photoControlView.setBitmapFromFile();
                    }
                } catch(Exception ex) {
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so the close item is not added twice when the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close) {
            askClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void showError(int r) {
        String s = getResources().getString(r);
        Alert.show(this, s);
    }

    @Override
    public void onPhotoControlRotate() {
        // Rotation and editing change the bitmap inside the photo control, so it is read back here
        // to keep the uploaded image in step with the view.
        selectedImage = photoControlView.getBitmap();
    }

    @Override
    public void onPhotoControlEdit() {
        selectedImage = photoControlView.getBitmap();
    }

    @Override
    public void onPhotoControlDelete() {
        // Dropping both the bitmap and the URL means save() will ask for a new picture before it
        // sends anything.
        selectedImage = null;
        pictureUrl = "";
    }

    /**
     * Offers saving or leaving on close: "save and exit" runs the normal save, which closes the
     * screen only after the Success dialog, while "exit without save" finishes with no result set.
     */
    void askClose() {
        final AlertDialog alert = new AlertDialog.Builder(
                this, R.style.AlertDialogTheme).create();

        alert.setTitle(R.string.Channel);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.saveAndExit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.exitNoSave),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alert.show();
    }
}
