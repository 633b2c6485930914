package com.google.android.gms.maps.model;

/**
 * Stand-in for play-services-maps' Marker: a marker that the map stand-in keeps (it draws none).
 * Its owner, the GoogleMap, is told when it is removed or its info window opens or closes.
 */
public final class Marker {
    /** What the map that holds the marker does when the marker changes. */
    public interface Owner {
        void onRemove(Marker marker);

        void onInfoWindow(Marker marker, boolean shown);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Owner owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        owner.onInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        owner.onInfoWindow(this, false);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        owner.onRemove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + "}";
    }
}
