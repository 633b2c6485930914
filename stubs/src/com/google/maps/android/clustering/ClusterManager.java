package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for android-maps-utils' ClusterManager: keeps the items and, on {@link #cluster()},
 * groups them on a grid of 100 dp squares of the map's current camera (so fewer, larger groups as
 * the map zooms out) and has the renderer redraw them as markers on the GoogleMap. Clustering runs
 * at once on the calling thread.
 */
public class ClusterManager<T extends ClusterItem> {
    private static final float GRID_SIZE_DP = 100f;

    private final Context context;
    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** Groups the items for the current camera and redraws them. */
    public void cluster() {
        Projection projection = map.getProjection();
        float cell = GRID_SIZE_DP * context.getResources().getDisplayMetrics().density;
        Map<String, List<T>> grid = new LinkedHashMap<>();
        for (T item : items) {
            Point point = projection.toScreenLocation(item.getPosition());
            String key = (long) Math.floor(point.x / cell) + ":" + (long) Math.floor(point.y / cell);
            List<T> bucket = grid.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                grid.put(key, bucket);
            }
            bucket.add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> bucket : grid.values()) {
            clusters.add(new GridCluster<>(bucket));
        }
        renderer.onClustersChanged(clusters);
    }

    /** A grid square's items, placed at their mean position. */
    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        GridCluster(List<T> items) {
            this.items = Collections.unmodifiableList(items);
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            position = new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
