package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Part of the maps stand-in: the view of a {@link GoogleMap}. It draws a plain background (no
 * tiles, no markers) and a plain "My location" button when the map shows one, and turns touches
 * into the map's gestures: a drag pans the camera, a tap clicks a marker or the map.
 */
@SuppressLint("ViewConstructor")
final class MapSurface extends FrameLayout {
    private final GoogleMap map;
    private final Button myLocationButton;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDA));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        myLocationButton = new Button(context);
        myLocationButton.setText("My location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> map.onMyLocationButtonClick());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        addView(myLocationButton, params);
    }

    void showMyLocationButton(boolean show) {
        myLocationButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && map.getUiSettings().isScrollGesturesEnabled()
                        && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    map.onGestureStarted();
                }
                if (dragging) {
                    // Dragging the map left moves the camera east.
                    map.onGesturePan(lastX - x, lastY - y);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.onGestureEnded();
                } else if (Math.hypot(x - downX, y - downY) <= touchSlop) {
                    map.onTap(x, y);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.onGestureEnded();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
