// Stand-in for Google Maps (com.google.android.gms.maps.MapFragment). The real one never delivers
// a map without Google Play services. This one is a platform Fragment whose view is a FrameLayout,
// so the views a layout writes inside the map's <fragment> tag land in it. getMapAsync hands its
// one GoogleMap to the callback on the main looper; touches on the view reach that map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MapsInitializer.initialize(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnTouchListener((v, event) -> map != null && map.onTouch(event));
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
