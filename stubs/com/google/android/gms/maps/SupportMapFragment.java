/*
 * Stand-in for Google Maps Android API (not served by any registry): SupportMapFragment, a
 * support-library fragment holding a map. Its view is a plain panel; the map it hands out keeps
 * markers and camera state but draws nothing.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE1));
        // Like a real map, the panel takes the touches it gets (a real map pans on drags).
        mapView.setClickable(true);
        // The map and its markers outlive a re-created view.
        if (map == null) {
            map = new GoogleMap(mapView);
        } else {
            map.mapView = mapView;
        }
        return mapView;
    }

    /** The map once the fragment's view exists, null before. */
    public GoogleMap getMap() {
        return map;
    }
}
