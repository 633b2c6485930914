/*
 * Shows Street View at the SocialPoi's latlng so the user can frame a view. Pressing Next builds a
 * static Street View image URL from the panorama's position and camera heading and pitch, stores
 * it on the point, and sends "onStreetViewDataAvailable" through MellerenManager. The panorama
 * view must receive each activity lifecycle call, which the overrides forward to it. If no
 * panorama exists at the location, a dialog says so and closes the activity.
 */
package it.melleren.loquis;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;

public class SocialPoiPanoramaActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback, StreetViewPanorama
		.OnStreetViewPanoramaCameraChangeListener, StreetViewPanorama.OnStreetViewPanoramaChangeListener {
	StreetViewPanoramaView streetViewPanoramaView;
	SocialPoi socialPoi;
	ConstraintLayout layout;
	StreetViewPanorama svPanorama;
	AppCompatButton nextButton;
	StreetViewPanoramaLocation panoramaLocation;
	RelativeLayout progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_poi_panorama);
		socialPoi = SocialPoi.getInstance(null);
		layout=findViewById(R.id.layout);
		progress=findViewById(R.id.layoutProgress);
		nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// panoramaLocation is set only after a panorama has loaded, so Next before
					// that closes the activity without a URL; any exception also just finishes.
					if(panoramaLocation!=null) setUrl();
					finish();
				} catch(Exception e)
				{ finish(); }
			}
		});
		streetViewPanoramaView=findViewById(R.id.streetviewpanorama);
		// The view needs onCreate with the saved state before the async request; the other
		// lifecycle methods forward the rest.
		streetViewPanoramaView.onCreate(savedInstanceState);
		streetViewPanoramaView.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback()
		{
			@Override public void onStreetViewPanoramaReady(StreetViewPanorama svp) {
				svPanorama=svp;
				svPanorama.setOnStreetViewPanoramaChangeListener(SocialPoiPanoramaActivity.this);
				svPanorama.setOnStreetViewPanoramaCameraChangeListener(SocialPoiPanoramaActivity.this);
				// Setting the position triggers onStreetViewPanoramaChange with either the found
				// location or null.
				svPanorama.setPosition(socialPoi.latlng);
			}
		});
	}

	void setUrl() {
		// latlng has already been replaced by the panorama's own position in
		// onStreetViewPanoramaChange, giving text such as "45.46,9.19".
		String latlng = (socialPoi.latlng.latitude) + "," + (socialPoi.latlng.longitude);
		String yaw="0";
		String pitch="0";
		try {
			// Camera bearing becomes the heading and tilt becomes the pitch; if the camera cannot
			// be read, both stay "0".
			yaw=String.valueOf(svPanorama.getPanoramaCamera().getOrientation().bearing);
			pitch=String.valueOf(svPanorama.getPanoramaCamera().getOrientation().tilt);
		}catch(Exception e){}
		String streetViewPhotoUrl =
				  System.getProperty("loquis.maps.url", "https://maps.googleapis.com") + "/maps/api/streetview?size=800x400&location=" + latlng +
							 "&fov=90&heading=" + yaw + "&pitch=" + pitch + "&key=YOUR_GOOGLE_MAPS_API_KEY";
		socialPoi.streetViewPhotoUrl=streetViewPhotoUrl;
		// Sent only after the URL is stored, so listeners read the new value.
		MellerenManager.getInstance().proxyNotify("onStreetViewDataAvailable");
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama svp) {
		svp.setPosition(socialPoi.latlng);
		svPanorama=svp;
		svPanorama.setOnStreetViewPanoramaChangeListener(this);
		svPanorama.setOnStreetViewPanoramaCameraChangeListener(this);
	}

	@Override
	public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
		// A null location means no panorama was found near the requested position.
		if (location != null) {
			socialPoi.latlng = location.position;
			panoramaLocation=location;
			progress.setVisibility(View.INVISIBLE);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.INVISIBLE);
					new AlertDialog.Builder(SocialPoiPanoramaActivity.this)
							.setMessage(getString(R.string.StreetViewNotAvailable))
							.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Closing the dialog with OK also finishes the activity, since
									// there is nothing to frame.
									if (which == DialogInterface.BUTTON_POSITIVE) finish();
								}
							}).show();
				}
			});
		}
	}

		@Override
	public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera)
	{
	}

	@Override
	public void onStart()
    {
        super.onStart();
        streetViewPanoramaView.onStart();
    }

	@Override
	public void onResume()
	{
		super.onResume();
		streetViewPanoramaView.onResume();
	}

	@Override
	public void onPause()
	{
		// Pause, stop and destroy reach the view before super, while start and resume reach it
		// after super.
		streetViewPanoramaView.onPause();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		streetViewPanoramaView.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		streetViewPanoramaView.onDestroy();
		super.onDestroy();
	}

}
