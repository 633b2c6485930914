package it.melleren.loquis;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.databinding.ActivityEditProfileBinding;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.utils.StringHelper;
import it.melleren.loquis.volley.DataPart;
import it.melleren.loquis.volley.DownloadImageTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Edits the logged-in user's profile, prefilled from UserManager.user. Save uploads a newly chosen
 * picture first, then sends the fields with ProfileApi.update and reloads the profile with
 * ProfileApi.me, so ProfileFragment shows the new values when it resumes.
 */
public class EditProfileActivity extends AppCompatActivity implements PhotoControlView.PhotoControlListener {

    /**
     * These request codes tell gallery results apart from camera results in onActivityResult.
     */
    private final int SELECT_PHOTO = 1;
    private final int CAMERA_PIC_REQUEST = 2;

    ActivityEditProfileBinding binding;
    Bitmap selectedImage;
    /**
     * null leaves the picture as it is, "" removes it (after onPhotoControlDelete), any other value
     * is the URL returned by the upload.
     */
    String pictureUrl = null;
    DialogInterface.OnClickListener dialogClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEditProfileBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBackground));
        binding.layoutProgress.setVisibility(View.INVISIBLE);

        binding.photoControlView.buttonStreetView.setVisibility(View.GONE);
        binding.photoControlView.setListener(this);

        // Same keys as GET /me and GET /users/{id} (ProfileFragment, ProfileUserFragment).
        JSONObject user = UserManager.getInstance().user;
        if (user != null) {
            setField(binding.username, user, "username");
            setField(binding.firstname, user, "firstname");
            setField(binding.lastname, user, "lastname");
            setField(binding.email, user, "email");
            setField(binding.aboutme, user, "about");
            setField(binding.website, user, "website");
            setField(binding.socialFacebook, user, "facebook_username");
            setField(binding.socialTwitter, user, "twitter_username");
            setField(binding.socialInstagram, user, "instagram_username");
            binding.swEmail.setChecked(user.optInt("allow_email") == 1);
            binding.swChannel.setChecked(user.optInt("allow_channel") == 1);
            String picture = user.optString("picture_280", "");
            if (picture.length() > 0 && !picture.equals("null")) {
                new DownloadImageTask(binding.photoControlView.getImageView()).execute(picture);
            }
        }

        binding.photoControlView.buttonPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = binding.photoControlView.getCameraIntent(EditProfileActivity.this);
                // Launching only when some app handles the intent avoids
                // ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, CAMERA_PIC_REQUEST);
                }
            }
        });

        binding.photoControlView.buttonGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
            }
        });

        binding.buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                save();
            }
        });

        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }

    /**
     * optString turns a JSON null into the text "null", which is shown as an empty field.
     */
    void setField(EditText editText, JSONObject user, String key) {
        String value = user.optString(key, "");
        editText.setText(value.equals("null") ? "" : value);
    }

    /**
     * The username is required (at least 3 characters after trim). The button stays disabled while
     * requests are in flight; every error path enables it again.
     */
    void save() {
        String username = binding.username.getText().toString().trim();
        if (username.length() < 3) {
            Alert.show(this, getString(R.string.BAD_NAME));
            binding.username.requestFocus();
            return;
        }

        binding.buttonSave.setEnabled(false);
        binding.layoutProgress.setVisibility(View.VISIBLE);

        if (selectedImage != null) {
            Map<String, DataPart> params = new HashMap<>();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 80, as the channel and playlist pictures are sent.
            selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            params.put("image", new DataPart("image.jpg", baos.toByteArray(), "image/jpeg"));

            ProfileApi.getInstance().uploadPicture(this, new HashMap<String, String>(), params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String s) {
                    pictureUrl = s;
                    saveData();
                }

                @Override
                public void onError(int i, String s) {
                    showError(s);
                }
            });
        } else {
            saveData();
        }
    }

    void saveData() {
        try {
            JSONObject json = new JSONObject();
            json.put("username", binding.username.getText().toString().trim());
            json.put("firstname", binding.firstname.getText().toString().trim());
            json.put("lastname", binding.lastname.getText().toString().trim());
            json.put("email", binding.email.getText().toString().trim());
            json.put("about", binding.aboutme.getText().toString().trim());
            json.put("website", binding.website.getText().toString().trim());
            json.put("facebook_username", binding.socialFacebook.getText().toString().trim());
            json.put("twitter_username", binding.socialTwitter.getText().toString().trim());
            json.put("instagram_username", binding.socialInstagram.getText().toString().trim());
            json.put("allow_email", binding.swEmail.isChecked() ? 1 : 0);
            json.put("allow_channel", binding.swChannel.isChecked() ? 1 : 0);
            // org.json drops the key for a null value, so an unchanged picture is not sent.
            json.put("picture", pictureUrl);

            ProfileApi.getInstance().update(this, json, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String s) {
                    // The saved profile is read back so UserManager.user holds the server's copy.
                    ProfileApi.getInstance().me(EditProfileActivity.this, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String result) {
                            saved();
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                            saved();
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    showError(s);
                }
            });
        } catch (Exception ex) {
            showError(null);
        }
    }

    /**
     * The screen closes only from this dialog, after the server has accepted the save.
     */
    void saved() {
        binding.buttonSave.setEnabled(true);
        binding.layoutProgress.setVisibility(View.INVISIBLE);
        new AlertDialog.Builder(this)
                .setMessage(R.string.Success)
                .setPositiveButton(R.string.Ok, dialogClickListener)
                .show();
    }

    /**
     * A server error code is turned into a string-resource name, e.g. "bad-name" becomes
     * "bad_name", as NewChannelActivity does.
     */
    void showError(String s) {
        binding.buttonSave.setEnabled(true);
        binding.layoutProgress.setVisibility(View.INVISIBLE);
        if (s != null && s.length() > 0) {
            Alert.show(this, StringHelper.getStringResourceByName(this, s.replace("-", "_")));
        } else {
            Alert.show(this, getString(R.string.somethingWrong));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode != RESULT_OK) return;
        try {
            if (requestCode == SELECT_PHOTO) {
                // A gallery pick usually returns a content Uri; some pickers return a bitmap in
                // the "data" extra instead. Any failure leaves the previous image in place.
                Uri uri = imageReturnedIntent.getData();
                Bitmap bmp;
                if (uri != null) {
                    try (InputStream imageStream = getContentResolver().openInputStream(uri)) {
                        bmp = BitmapFactory.decodeStream(imageStream);
                    }
                } else {
                    bmp = (Bitmap) imageReturnedIntent.getExtras().get("data");
                }
                if (bmp != null) {
                    binding.photoControlView.setBitmap(bmp);
                    selectedImage = binding.photoControlView.getBitmap();
                }
            } else if (requestCode == CAMERA_PIC_REQUEST) {
                // The camera writes to the file that photoControlView set up.
                selectedImage = binding.photoControlView.setBitmapFromFile();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * After a rotate or edit, selectedImage is re-read from the view so the upload sends the
     * changed bitmap.
     */
    @Override
    public void onPhotoControlRotate() {
        selectedImage = binding.photoControlView.getBitmap();
    }

    @Override
    public void onPhotoControlEdit() {
        selectedImage = binding.photoControlView.getBitmap();
    }

    @Override
    public void onPhotoControlDelete() {
        selectedImage = null;
        pictureUrl = "";
    }
}
