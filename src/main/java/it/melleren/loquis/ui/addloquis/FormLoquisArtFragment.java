/*
 * Image step of the create or edit flow. The user takes a cover picture from the gallery, the
 * camera or a Street View screen, can rotate it in 90-degree steps, and moves on by posting
 * "gotoNextForm" through MellerenManager. Images are shown in a PhotoControlView whose own side
 * panels are hidden in favor of this layout's buttons, and photoLoaded becomes true when a new
 * image arrives. In edit mode the existing photo URL is downloaded into the view. The fragment
 * observes MellerenManager for "onStreetViewDataAvailable" until onDestroyView.
 */
package it.melleren.loquis.ui.addloquis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import it.melleren.loquis.R;
import it.melleren.loquis.SocialPoiPanoramaActivity;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.volley.DownloadImageTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

public class FormLoquisArtFragment extends Fragment implements Observer {

    SocialPoi socialPoi;
    private AppCompatButton nextForm;
    PhotoControlView photoControlView;
    /**
     * Request codes that let onActivityResult tell a gallery result from a camera result.
     */
    private final int SELECT_PHOTO = 1;
    private final int CAMERA_PIC_REQUEST = 2;
    private AppCompatButton buttonGallery, buttonCamera, buttonStreetView;
    private ImageButton buttonDoRotate;
    /**
     * Set true after a gallery, camera or Street View image arrives; downloading the existing
     * photo in edit mode does not set it, and nothing resets it.
     */
    public boolean photoLoaded=false;

    public FormLoquisArtFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_loquis_art, container, false);
        nextForm = view.findViewById(R.id.nextForm);
        nextForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MellerenManager.getInstance().proxyNotify("gotoNextForm");
            }
        });
        // Observes MellerenManager to receive "onStreetViewDataAvailable".
        MellerenManager.getInstance().addObserver(this);
        photoControlView = view.findViewById(R.id.photoControlView);
        // hide buttons, will use our own buttons
        photoControlView.leftPanel.setVisibility(View.GONE);
        photoControlView.rightPanel.setVisibility(View.GONE);
        buttonGallery = view.findViewById(R.id.buttonShowGallery);
        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                pickPhoto.setType("image/*");
                // The gallery picker starts only when some app can handle the request; otherwise
                // the tap does nothing.
                if (pickPhoto.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(pickPhoto, SELECT_PHOTO);
                }

            }
        });
        buttonCamera = view.findViewById(R.id.buttonShowCamera);
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent comes from PhotoControlView, and the camera result is later loaded by
                // its setBitmapFromFile, so both steps must use the same view.
                Intent takePicture = photoControlView.getCameraIntent(getActivity());
                if (takePicture.resolveActivity(getActivity().getApplicationContext().getPackageManager()) != null) {
                    startActivityForResult(takePicture, CAMERA_PIC_REQUEST);
                }
            }
        });
        buttonStreetView = view.findViewById(R.id.buttonShowStreetView);
        buttonStreetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gender = new Intent(getActivity(), SocialPoiPanoramaActivity.class);
                startActivity(gender);
            }
        });
        buttonDoRotate = view.findViewById(R.id.buttonDoRotate);
        buttonDoRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try to get image from the view
                if (photoControlView.selectedImage==null) {
                    try {
                        // Falls back to the bitmap currently displayed, such as a downloaded one;
                        // a drawable that is not a BitmapDrawable throws, is caught and leaves
                        // selectedImage null.
                        photoControlView.selectedImage=((BitmapDrawable)photoControlView.imageView.getDrawable()).getBitmap();
                    }
                    catch (Exception e) {}

                }
                if (photoControlView.selectedImage != null) {
                    // Each tap rotates by 90 degrees and keeps the result, so four taps return to
                    // the starting orientation.
                    photoControlView.selectedImage = PhotoControlView.rotateBitmap(photoControlView.selectedImage, 90f);
                    photoControlView.imageView.setImageBitmap(photoControlView.selectedImage);
                }
            }
        });
        socialPoi= SocialPoi.instance;
        // SocialPoi.instance must be set before this view is created, because editMode is called
        // on it directly.
        if (socialPoi.editMode()) {
            String photoUrl = socialPoi.photoUrl();
            if (photoUrl != null)
                new DownloadImageTask(photoControlView.getImageView()).execute(photoUrl);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // We expect 2 requests: gallery, camera
        switch(requestCode) {
            case SELECT_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    final Uri imageUri = data.getData();
                    // try-with-resources closes the stream; an IOException leaves the previous
                    // image and photoLoaded unchanged.
                    try (InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri)) {
                        photoControlView.setImage(imageStream);
                        photoLoaded=true;
                    } catch (IOException ignored) {

                    }

                }
                break;
            case CAMERA_PIC_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Camera failures are swallowed, so photoLoaded turns true only when the
                        // file loads.
                        photoControlView.setBitmapFromFile();
                        photoLoaded=true;
                    }
                    catch(Exception ignored) {
                    }
                }

        }
    }

    @Override
    public void onDestroyView() {
        MellerenManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only the Street View notification is handled; the argument is expected to be non-null.
        if (arg.equals("onStreetViewDataAvailable")) {
            // The download starts only when the Street View step stored a URL on the shared
            // SocialPoi.
            if (socialPoi.streetViewPhotoUrl != null) {
                photoLoaded=true;
                new DownloadImageTask(photoControlView.getImageView()).execute(socialPoi.streetViewPhotoUrl);
            }
        }

    }
}
