package it.melleren.loquis.ui.addloquis;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import it.melleren.loquis.R;
import it.melleren.loquis.api.AudioApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.databinding.ActivityNewLoquisBinding;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.volley.DataPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The add/edit-loquis wizard: title, recording, location, picture, optional fields and channel,
 * one Form* page each in a ViewPager2 with tabs. MellerenManager.editPoi selects the mode: null
 * creates a new loquis, otherwise that loquis is edited.
 *
 * The pages talk to this activity through MellerenManager events: "gotoNextForm" moves on one
 * page, "publishLoquis" and "saveAsDraft" save. Saving runs the studio calls in the order the API
 * needs: picture upload, create or update (which gives the loquis and locale ids), the chunked
 * audio upload (AudioApi, which ends with its own update carrying the audio id), then publish.
 * Afterwards "reloadMyLoquis" is sent and the saved loquis is left in MellerenManager.currentPoi.
 */
public class NewLoquisActivity extends AppCompatActivity implements Observer {

    ActivityNewLoquisBinding binding;
    final MellerenManager geoManager = MellerenManager.getInstance();
    SocialPoi socialPoi;

    FormTitleFragment formTitle;
    FormRecFragment formRec;
    FormLocationFragment formLocation;
    FormLoquisArtFragment formArt;
    FormOptionalsFragment formOptionals;
    FormLoquisChannelFragment formChannel;

    /**
     * Set while a save runs, so a second publish or draft tap is ignored until it ends.
     */
    boolean saving = false;
    boolean publish = false;
    String pictureUrl = null;
    JSONObject loquisJson;
    Poi savedPoi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages read SocialPoi.instance in onCreateView, and callers set it to null before
        // starting this screen, so it is rebuilt here, before any page can be created (also before
        // super.onCreate, which restores pages after a recreation).
        socialPoi = SocialPoi.getInstance(geoManager.editPoi);
        super.onCreate(savedInstanceState);
        binding = ActivityNewLoquisBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBackground));
        }
        binding.layoutProgress.setVisibility(View.INVISIBLE);

        formTitle = page(0, new FormTitleFragment());
        formRec = page(1, new FormRecFragment());
        formLocation = page(2, new FormLocationFragment());
        formArt = page(3, new FormLoquisArtFragment());
        formOptionals = page(4, new FormOptionalsFragment());
        formChannel = page(5, new FormLoquisChannelFragment());

        ViewPagerAdapter adapter = new ViewPagerAdapter(this);
        adapter.addFrag(formTitle);
        adapter.addFrag(formRec);
        adapter.addFrag(formLocation);
        adapter.addFrag(formArt);
        adapter.addFrag(formOptionals);
        adapter.addFrag(formChannel);
        binding.viewpager.setAdapter(adapter);
        // All six pages stay created, so their fields can be read when saving from the last one.
        binding.viewpager.setOffscreenPageLimit(adapter.getItemCount() - 1);
        // Swiping is off: it would fight with panning the map on the location page. Next buttons
        // and tabs change the page.
        binding.viewpager.setUserInputEnabled(false);

        // The tabs show the step numbers.
        new TabLayoutMediator(binding.tabs, binding.viewpager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(String.valueOf(position + 1));
            }
        }).attach();

        geoManager.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        geoManager.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * The page that the pager restored at this position after a recreation, else the new one.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(int position, T fresh) {
        Fragment f = getSupportFragmentManager().findFragmentByTag("f" + position);
        return fresh.getClass().isInstance(f) ? (T) f : fresh;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o != geoManager || !(arg instanceof String)) return;
        final String action = (String) arg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action.equals("gotoNextForm")) {
                    int next = binding.viewpager.getCurrentItem() + 1;
                    if (next < binding.viewpager.getAdapter().getItemCount()) {
                        binding.viewpager.setCurrentItem(next);
                    }
                } else if (action.equals("publishLoquis")) {
                    save(true);
                } else if (action.equals("saveAsDraft")) {
                    save(false);
                } else if (action.equals("uploading") && saving) {
                    AudioApi audioApi = AudioApi.getInstance();
                    setMessage(getString(R.string.WizardUploading) + " " + audioApi.chunkUploaded + "/" + audioApi.chunks.size());
                } else if (action.equals("transcoding") && saving) {
                    setMessage(getString(R.string.WizardTranscoding) + " " + AudioApi.getInstance().wipPercentage + "%");
                }
            }
        });
    }

    /**
     * The title must have at least 3 characters after trim; otherwise the title page is shown.
     */
    void save(boolean publish) {
        if (saving) return;
        String title = text(formTitle.titleEditText, socialPoi.localized_name);
        if (title.length() < 3) {
            binding.viewpager.setCurrentItem(0);
            Alert.show(this, getString(R.string.BAD_NAME));
            return;
        }
        this.publish = publish;
        saving = true;
        binding.layoutProgress.setVisibility(View.VISIBLE);
        setMessage(getString(R.string.WizardSaving));

        Bitmap picture = formArt.photoLoaded ? pictureBitmap() : null;
        if (picture != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            Map<String, DataPart> parts = new HashMap<>();
            parts.put("image", new DataPart("image.jpg", baos.toByteArray(), "image/jpeg"));
            LoquisApi.getInstance().uploadPicture(this, new HashMap<String, String>(), parts, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String url) {
                    pictureUrl = url;
                    saveLoquis();
                }

                @Override
                public void onError(int errorCode, String message) {
                    showError(message);
                }
            });
        } else {
            saveLoquis();
        }
    }

    /**
     * The picture shown on the art page: the chosen or rotated bitmap, else the downloaded
     * (Street View) image in the view.
     */
    Bitmap pictureBitmap() {
        if (formArt.photoControlView == null) return null;
        if (formArt.photoControlView.selectedImage != null) return formArt.photoControlView.selectedImage;
        Drawable d = formArt.photoControlView.imageView.getDrawable();
        return (d instanceof BitmapDrawable) ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Creates the loquis (no id) or updates it (edit mode). The reply's loquis gives the ids that
     * the audio upload and publish need.
     */
    void saveLoquis() {
        try {
            loquisJson = buildJson();
        } catch (Exception e) {
            showError(e.getLocalizedMessage());
            return;
        }
        LoquisApi.getInstance().update(this, loquisJson, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    savedPoi = new Poi(new JSONObject(response).getJSONObject("result"));
                } catch (Exception e) {
                    showError(e.getLocalizedMessage());
                    return;
                }
                uploadAudio();
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(message);
            }
        });
    }

    JSONObject buildJson() throws Exception {
        JSONObject json = new JSONObject();
        if (socialPoi.editMode()) json.put("id", socialPoi.poiId);
        if (formChannel.channelId > 0) json.put("channel_id", formChannel.channelId);
        json.put("latitude", socialPoi.latlng.latitude);
        json.put("longitude", socialPoi.latlng.longitude);
        // org.json drops a null value, so without a new picture the stored one is kept.
        json.put("picture", pictureUrl);
        json.put("link", text(formOptionals.linkEditText, socialPoi.link));
        // An emptied date field clears the date (JSON null); the pickers keep the chosen dates in
        // FormOptionalsFragment's static fields.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        json.put("date_start", dateValue(formOptionals.publishEditText, FormOptionalsFragment._publishDate, format));
        json.put("date_end", dateValue(formOptionals.expireEditText, FormOptionalsFragment._expireDate, format));

        JSONObject locale = new JSONObject();
        if (socialPoi.editMode()) locale.put("id", socialPoi.poiDescId);
        locale.put("language", LoquisSettings.getInstance().getLanguage());
        locale.put("name", text(formTitle.titleEditText, socialPoi.localized_name));
        locale.put("description", formTitle.textControlView != null
                ? formTitle.textControlView.editText.getText().toString().trim() : socialPoi.description);
        JSONArray locales = new JSONArray();
        locales.put(locale);
        json.put("locales", locales);
        return json;
    }

    Object dateValue(EditText field, Date date, SimpleDateFormat format) {
        if (field == null || field.getText().toString().trim().length() == 0 || date == null) {
            return JSONObject.NULL;
        }
        return format.format(date);
    }

    /**
     * A recording made in this session (FormRecFragment sets mp3Name when it stops) goes through
     * AudioApi's chunked upload. Its final step updates the loquis with audio3Params, which must
     * carry the loquis and locale ids.
     */
    void uploadAudio() {
        File file = socialPoi.mp3Name != null ? new File(socialPoi.mp3Name) : null;
        if (file == null || !file.exists() || file.length() == 0) {
            afterSave();
            return;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            in.close();
            loquisJson.put("id", savedPoi.poiId);
            loquisJson.getJSONArray("locales").getJSONObject(0).put("id", savedPoi.poiDescId);
            AudioApi audioApi = AudioApi.getInstance();
            audioApi.audio3Params = loquisJson;
            setMessage(getString(R.string.WizardUploading));
            audioApi.startUpload(this, savedPoi.poiId, savedPoi.poiDescId, new DataPart(file.getName(), bytes, "audio/mp4"), new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        savedPoi = new Poi(new JSONObject(response).getJSONObject("result"));
                    } catch (Exception ignored) {
                        // The loquis saved before the upload stays the current one.
                    }
                    afterSave();
                }

                @Override
                public void onError(int errorCode, String message) {
                    showError(message);
                }
            });
        } catch (Exception e) {
            showError(e.getLocalizedMessage());
        }
    }

    /**
     * Publish comes last, once the loquis holds its audio; a draft stays unpublished.
     */
    void afterSave() {
        if (!publish) {
            finishSaved();
            return;
        }
        LoquisApi.getInstance().publish(this, savedPoi.poiId, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                finishSaved();
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(message);
            }
        });
    }

    /**
     * PoiFragment re-reads currentPoi after EDITPOI, and AddLoquisFragment reloads its lists on
     * "reloadMyLoquis".
     */
    void finishSaved() {
        saving = false;
        binding.layoutProgress.setVisibility(View.INVISIBLE);
        geoManager.currentPoi = savedPoi;
        geoManager.proxyNotify("reloadMyLoquis");
        setResult(RESULT_OK);
        finish();
    }

    void showError(String message) {
        saving = false;
        binding.layoutProgress.setVisibility(View.INVISIBLE);
        String s = getString(R.string.somethingWrong);
        if (message != null && message.length() > 0) s += "\n (" + message + ")";
        Alert.show(this, s);
    }

    void setMessage(String message) {
        binding.textLoaderMessage.setText(message);
    }

    /**
     * The field's trimmed text, or the fallback when the page has no view yet.
     */
    static String text(EditText field, String fallback) {
        if (field == null) return fallback == null ? "" : fallback.trim();
        return field.getText().toString().trim();
    }

    /**
     * Returns the pre-built pages in the order they were added, as ProfileContainerFragment does.
     */
    private static class ViewPagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();

        ViewPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragmentList.size();
        }

        void addFrag(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }
}
