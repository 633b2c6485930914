/*
 * Manages a Google Map of Poi objects, choosing per refresh between clustered markers and
 * individual markers for the items nearest the map center. setGoogleMap must run first, because it
 * creates the cluster manager and the PoiRenderer that updateMap, addMarker and the renderer
 * callbacks all use. updateMap sorts the list by distance, then either rebuilds clusters or diffs
 * it by poiId against markerList, so existing markers are reused and only new ones are added.
 * updateLocation and needReload share lastLoadLocation and threshold to decide when fresh data is
 * needed. setDynamicMarker and resetMarkers share animator and prevSelectedLoquis, so at most one
 * marker pulses at a time.
 */
package it.melleren.loquis.ui.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import it.melleren.loquis.R;
import it.melleren.loquis.components.ImageHelper;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MapViewHelper {
    public SupportMapFragment mapFragment;
    public ClusterManager<Poi> clusterManager;

    /**
     * Zero switches off both the clustering switch and the out-of-area cut-off in updateMap. A
     * negative value forces clustering at low zoom and removes the cut-off.
     */
    public int maxVisibleMarkers = 30; //marker limit on map

    ValueAnimator animator;

    public GoogleMap googleMap;

    /**
     * Keyed by poiId; each value is the Poi whose marker field holds the marker now on the map.
     */
    public HashMap<String, Poi> markerList = new HashMap<>();

    ArrayList<Poi> loquisList = new ArrayList<>();
    private final Context context;
    /**
     * Starts at the GPS position from the constructor; updateLocation replaces it with each load
     * center.
     */
    public LatLng lastLoadLocation; //last location when download loquis happens

    /**
     * Reload distance in meters; while it is 0, needReload never returns true.
     */
    public float threshold = 0;

    private Poi prevSelectedLoquis = null;
    /**
     * One-shot flag: the next updateMap call clears it and returns without touching the map.
     */
    public boolean skipRefresh = false;

    public MapViewHelper(Context context) {
        this.context = context;
        lastLoadLocation = GPSManager.getInstance().getLatLng();
    }

    public void setGoogleMap(GoogleMap map) {
        googleMap = map;

        // The renderer must be created after clusterManager is assigned, because the PoiRenderer
        // constructor reads both googleMap and clusterManager.
        clusterManager = new ClusterManager(context, googleMap);
        clusterManager.setRenderer(new PoiRenderer());
        // Customize GoogleMaps

        try {
            // map style: dark or light
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.context, isDark() ? R.raw.mapstyle_dark : R.raw.mapstyle));
        } catch (Resources.NotFoundException e) {
        }
    }

    public boolean isDark() {
        // Keeps only the night-mode bits of uiMode, so other configuration flags don't affect the
        // comparison.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public void disableUISettings() {
        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
        }
    }

    public void enableUISettings() {
        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            // This also turns on scroll and zoom gestures, which disableUISettings never turns
            // off.
            googleMap.getUiSettings().setAllGesturesEnabled(true);
        }
    }

    public void updateMap(LatLng centerLatLng, ArrayList<Poi> list, boolean fullMap) {
        try {

            if (skipRefresh) {
                skipRefresh = false;
                return;
            }

            boolean rebuildClusters = false;

            float mapZoomLevel = googleMap.getCameraPosition().zoom;
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

            // Dropping and re-clustering the old items first removes previous cluster markers,
            // whichever branch follows.
            clusterManager.clearItems();
            clusterManager.cluster();

            //sort list of poi by distance
            sortByDistance(list, centerLatLng);

            ArrayList<Poi> visiblePoi = new ArrayList<>();

            //visible area
            for (Poi poi : list) {
                // The list is sorted by distance from the center, so this takes only the leading
                // run of in-bounds items and stops at the first one outside the visible region.
                if (!latLngBounds.contains(new LatLng(poi.lat, poi.lng))) break;
                visiblePoi.add(poi);
            }

            // Clusters when zoom is below 14.25 for a full map (11.5 otherwise) and there are too
            // many markers. For example, with a limit of 30, zoom 10 and a non-full map, 35
            // visible items give clustering, while 20 items or zoom 12 do not.
            if (!(mapZoomLevel >= (fullMap ? 14.25 : 11.5)) && maxVisibleMarkers != 0 && (maxVisibleMarkers < 0 || visiblePoi.size() >= maxVisibleMarkers)) {
                //low zoom level with too many markers, just cluster, don't draw markers
                rebuildClusters = true;
            }

            //clear all markers
            if (rebuildClusters) {
                //rebuild collection with only points on screen
                for (Poi poi : markerList.values()) {
                    // Nulling the references before clear() means each Poi no longer points at a
                    // removed marker, so setDynamicMarker adds a new one when needed.
                    poi.marker = null;
                }
                googleMap.clear();
                markerList.clear();

                for (Poi poi : list) {
                    if (!latLngBounds.contains(new LatLng(poi.lat, poi.lng))) break;
                    clusterManager.addItem(poi);
                }

                clusterManager.cluster();
                return;
            }

            // get first N markers and map it to a collection as ID based

            ArrayList<Poi> tempList = new ArrayList<>();
            int outAreaCount = 0;

            for (Poi poi : list) {

                if (!latLngBounds.contains(new LatLng(poi.lat, poi.lng)))
                    outAreaCount++; //count the markers outside of area, permit up to maxVisible

                // Checked after counting, so the item that reaches the limit is left out. With a
                // limit of 30, the list is cut just before the 30th outside item, keeping 29
                // outside items plus every in-bounds item before that point.
                if (maxVisibleMarkers > 0 && outAreaCount >= maxVisibleMarkers) break;

                tempList.add(poi);
            }

            ArrayList<Poi> poiToAdd = new ArrayList<>();
            HashMap<String, Poi> newMap = new HashMap<>();

            //compare first N with visible markers (old collection)
            for (Poi poi : tempList) {
                // The old Poi instance is kept rather than the new one, because only the old one
                // carries the live marker.
                Poi fondPoi = markerList.get(poi.poiId);
                if (fondPoi == null) {
                    poiToAdd.add(poi);
                } else {
                    //reuse marker
                    newMap.put(fondPoi.poiId, fondPoi);
                }
            }

            //remove if not needed
            for (String poiId : markerList.keySet()) {
                // Ids from the old map that are absent from newMap lose their marker here, before
                // the map is swapped.
                Poi localPoi = newMap.get(poiId);
                if (localPoi == null) {
                    Poi toRemove = markerList.get(poiId);

                    if (toRemove.marker != null) {
                        toRemove.marker.remove();
                        toRemove.marker = null;
                    }
                }
            }

            // This must happen before the loop below, because addMarker writes into markerList and
            // those entries would otherwise go into the discarded map.
            markerList = newMap;

            //add nearest
            for (Poi poi : poiToAdd) {
                addMarker(poi);
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * On success, the Poi gets a marker and is registered in markerList under its poiId. On
     * failure the error is logged, and the Poi is neither changed nor registered.
     */
    void addMarker(Poi poi) {
        LatLng poiPos = new LatLng(poi.lat, poi.lng);
        Bitmap icon = poi.getIcon(context);

        try {

            Marker m = googleMap.addMarker(new MarkerOptions()
                    .position(poiPos)
                    .title(poi.localized_name)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));

            // The tag lets any code holding the Marker recover its Poi through getTag.
            m.setTag(poi);
            m.setSnippet(poi.subtitle(null));

            // Centers the icon on the position instead of using the default anchor.
            m.setAnchor(0.5f, 0.5f);

            poi.marker = m;

            markerList.put(poi.poiId, poi);

        } catch (Exception e) {
            LLog.log("mapview poi " + poi.localized_name + " " + e.getLocalizedMessage());
        }
    }

    /**
     * Sorts in place. The order reflects distance from location, but each distance field is
     * afterwards recomputed from the user's GPS position, so order and stored distances can
     * disagree.
     */
    public void sortByDistance(ArrayList<Poi> pois, LatLng location) {

        //update distance of loquis
        for (Poi poi : pois) {
            poi.updateDistance((float) location.latitude, (float) location.longitude);
        }

        //sort list
        Collections.sort(pois, new Comparator<Poi>() {
            @Override
            public int compare(Poi lhs, Poi rhs) {
                // Ascending order; equal distances return 0, and Collections.sort is stable, so
                // tied items keep their relative order.
                return lhs.distance < rhs.distance ? -1 : (lhs.distance > rhs.distance) ? 1 : 0;
            }
        });

        //reset to the real USER location, not the map center
        GPSManager gpsManager = GPSManager.getInstance();

        //update distance of loquis
        for (Poi poi : pois) {
            poi.updateDistance(gpsManager.getLat(), gpsManager.getLng());
        }

    }

    /**
     * Returns true only when a load point exists, threshold is positive and center lies farther
     * from the load point than threshold. For example, a threshold of 2000 and a center 2500 m
     * away returns true.
     */
    public boolean needReload(LatLng center) {
        float[] dist = new float[2];

        if (lastLoadLocation != null) {

            // distanceBetween writes the distance in meters into dist[0].
            Location.distanceBetween(center.latitude, center.longitude,
                    lastLoadLocation.latitude, lastLoadLocation.longitude, dist);

            // check distance from the last download point
            if (dist[0] > threshold && threshold > 0) { //RELOAD
                LLog.log(" needReload true " + dist[0] + ">" + threshold);
                return true;
            }
        } else {
            LLog.log(" needReload false ");
        }

        return false;
    }

    public void updateLocation(LatLng center, ArrayList<Poi> result) {
        loquisList = result;
        lastLoadLocation = center;

        // An empty result still moves lastLoadLocation, but it leaves threshold unchanged.
        if (loquisList.size() > 0) {
            //autoset threshold from the loaded poi
            sortByDistance(loquisList, lastLoadLocation);

            //half the distance to the farthest point
            Poi farthest = loquisList.get(loquisList.size() - 1);

            // Half the distance from the load point to the POI farthest from it. For
            // example, 4 km gives 2000 m, which is applied. 10 km gives 5000 m, which is applied
            // (capped to 3000 m) only while the threshold is still 0 and otherwise leaves it
            // unchanged.
            float[] farthestDist = new float[1];
            Location.distanceBetween(lastLoadLocation.latitude, lastLoadLocation.longitude,
                    farthest.lat, farthest.lng, farthestDist);
            float bordersBasedLimit = farthestDist[0] / 2.0f; //half
            if (bordersBasedLimit < 3.0f * 1000.0f || threshold == 0) {
                threshold = bordersBasedLimit;
                if (threshold > 3.0f * 1000.0f) threshold = 3.0f * 1000.0f; //max 3km
            }

            LLog.log("LoquisMap update map threshold " + threshold);
        }
    }

    /**
     * Stops the pulse and puts back the Poi's normal icon. Failures, such as a marker that has
     * been removed, are ignored, and the selection is cleared in every case.
     */
    public void resetMarkers() {
        if (prevSelectedLoquis != null) {
            try {
                // end() stops the repeating animation so its listener no longer replaces the icon
                // restored below.
                animator.end();

                Bitmap icon = prevSelectedLoquis.getIcon(context);
                prevSelectedLoquis.marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));

                prevSelectedLoquis.marker.hideInfoWindow();
            } catch (Exception e) {
            }

            prevSelectedLoquis = null;
        }
    }

    /**
     * resetMarkers runs first, so any earlier selection stops pulsing before this one starts. A
     * Poi without a marker, such as one cleared in clustered mode, gets one added; if that fails,
     * the call returns with nothing selected.
     */
    public void setDynamicMarker(Poi poi) {
        resetMarkers();

        if (poi.marker == null) {
            addMarker(poi);
            if (poi.marker == null) return;
        }

        Marker marker = poi.marker;
        marker.showInfoWindow();

        prevSelectedLoquis = poi;

        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pulse);
        // A separate bitmap the size of the pulse image is redrawn on every frame, so the source
        // image itself is left unchanged.
        final Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Scales from 0.7 to 1.0 and back without end, 1.5 s each way, starting after 500 ms.
        animator = ValueAnimator.ofFloat(0.7f, 1.0f);

        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(1500L);
        animator.setStartDelay(500);

        // Pre-allocate objects.
        final Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF destinationRect = new RectF();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    Canvas canvas = new Canvas(target);
                    float scale = (float) animation.getAnimatedValue();

                    float width = sourceRect.right * scale;
                    float height = sourceRect.bottom * scale;
                    // For example, with a 100×100 image at scale 0.7, width is 70 and margin is
                    // 15, giving the rectangle 15,15 to 85,85, centered in the target. The
                    // horizontal margin is used for both offsets.
                    float margin = (sourceRect.right - width) / 2;

                    // Use the pre-allocated destinationRect.
                    destinationRect.set(margin, margin, width + margin, height + margin);

                    // Clearing the target first keeps a larger earlier frame from showing around a
                    // smaller one.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(bitmap, sourceRect, destinationRect, null);

                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(target);
                    // While the pulse runs, the marker shows the pulse image in place of the Poi
                    // icon, until resetMarkers restores the icon.
                    marker.setIcon(descriptor);
                    marker.setAnchor(0.5f, 0.5f);
                } catch (Exception e) {

                }
            }
        });

        animator.start();
    }

    /**
     * An inner class, so it reads the outer context, googleMap and clusterManager fields when it
     * is created.
     */
    private class PoiRenderer extends DefaultClusterRenderer<Poi> {
        public PoiRenderer() {
            super(context, googleMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Poi item, MarkerOptions markerOptions) {
            // Draw a single Poi
            Bitmap icon = item.getIcon(context);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.localized_name);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Poi> cluster, MarkerOptions markerOptions) {
            // Draw multiple Poi as a cluster
            ImageHelper imageHelper = new ImageHelper();

            // pick first poi color
            Poi firstPoi = cluster.getItems().iterator().next();
            // The channel color is prefixed with an opaque alpha byte, so it must be six hex
            // digits. Color.parseColor throws IllegalArgumentException otherwise.
            int color = Color.parseColor("#FF" + firstPoi.getChannelColor());

            int size = cluster.getSize();

            // Clamps the icon size to 70–150. For example, a cluster of 3 gets 70, one of 100 gets
            // 100, and one of 400 gets 150.
            if (size < 70) size = 70;
            if (size > 150) size = 150;

            Bitmap icon = imageHelper.makeIcon(context, size, color, cluster.getItems().size());

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * A cluster of exactly two items is therefore drawn as two separate markers.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as cluster only with more than two items.
            return cluster.getSize() > 2;
        }

        @Override
        protected void onClusterItemRendered(Poi item, Marker marker) {
            super.onClusterItemRendered(item, marker);

            // Gives markers drawn by the renderer the same tag and snippet that addMarker sets.
            marker.setTag(item);
            marker.setSnippet(item.subtitle(null));
        }

        @Override
        protected void onClusterRendered(Cluster<Poi> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);
        }
    }
}
