package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-maps' SupportMapFragment: a Fragment whose view is the plain map view
 * of the {@link GoogleMap} stand-in. getMapAsync calls back on the main looper, and the map then
 * reports its first camera idle, as the real one does once it has drawn.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Callbacks asked for before the fragment had a context.
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(requireContext(), map());
        map().setView(surface);
        return surface;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getContext() == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = map();
        mainHandler.post(() -> {
            callback.onMapReady(googleMap);
            googleMap.onMapLoaded();
        });
    }

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap(requireContext());
        }
        return map;
    }
}
