// Stand-in for Google Play services (not on this machine): a fragment whose map is a plain view of
// one colour; its GoogleMap logs what it is asked to draw.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getContext());
        view.setBackgroundColor(0xFFC8E6C9);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back synchronously, unlike Play services' deferred callback.
        callback.onMapReady(map);
    }
}
