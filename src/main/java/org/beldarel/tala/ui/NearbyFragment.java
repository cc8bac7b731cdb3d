/*
 * Shows landmarks near the device on a map and in a list, and opens an audio screen for a tapped
 * landmark. A Play services location client built in onCreate connects on each resume; once it is
 * connected, or when the refresh button is tapped, the last known fix is read, the map is
 * recentred on a marker for the user, and a background landmark request is sent for that fix. The
 * request's result adds pins to the map and refills the list. The map arrives asynchronously, so
 * isMapReady gates every map call, and mLastLocation is shared by the request and the list's click
 * handler.
 */
package org.beldarel.tala.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.beldarel.tala.R;
import org.beldarel.tala.activity.AudioSpotActivity;
import org.beldarel.tala.adapter.LandmarkListAdapter;
import org.beldarel.tala.model.Landmark;
import org.beldarel.tala.model.TalaLocationRequest;
import org.beldarel.tala.network.GetLandmarkTask;
import org.beldarel.tala.util.Utils;

public class NearbyFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once in onCreate; it is connected in onResume and disconnected in both onPause and
     * onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last non-null fix. It is written only by updateLocation and read by makeRequest and the list
     * click handler.
     */
    private Location mLastLocation;
    private GoogleMap mMap;
    private FloatingActionButton refreshButton;
    private ListView listView;
    private LandmarkListAdapter mAdapter;

    /**
     * Set by the map callback. Until then, neither the user marker nor landmark pins are drawn,
     * although the list is still filled.
     */
    private boolean isMapReady = false;
    /**
     * Allows a single reconnect in onConnectionFailed; cleared again on every resume.
     */
    private boolean isConnectionRetried = false;

    private static final String TAG = NearbyFragment.class.getCanonicalName();

    public NearbyFragment() {
        // Empty constructor
    }

    /**
     * An empty Bundle is attached, so getArguments() is non-null in onCreate.
     */
    public static NearbyFragment newInstance() {
        NearbyFragment fragment = new NearbyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // The null check keeps an existing client when onCreate runs again on the same instance.
        initializeGoogleApiClient();
    }

    private void initializeGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onCreateView, so the map fragment from the inflated layout can be found among
        // the child fragments.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        fragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                isMapReady = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag first gives each resume its own single retry.
        isConnectionRetried = false;
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The guard skips the call when the connection never came up; onStop disconnects again
        // without a guard.
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nearby, container, false);

        refreshButton = (FloatingActionButton) root.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLocation();
            }
        });

        listView = (ListView) root.findViewById(R.id.list_nearby_landmark);

        mAdapter = new LandmarkListAdapter(getContext(), R.layout.list_entry_landmark, new ArrayList<Landmark>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Landmark landmark = (Landmark) parent.getItemAtPosition(position);
                Log.d(TAG, "Clicked = " + landmark.getPlaceName());

                Intent playback = new Intent(getContext(), AudioSpotActivity.class);
                playback.putExtra(AudioSpotActivity.LANDMARK_KEY, landmark);
                // mLastLocation is non-null here, since list items come only from makeRequest,
                // which runs only after a fix has been stored.
                playback.putExtra(AudioSpotActivity.CURRENT_LOCATION_KEY, new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
                getActivity().startActivity(playback);
            }
        });

        return root;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed "+ connectionResult);
        //@todo another way of retrying
        // One retry per resume, so a failure that keeps repeating waits for the next resume.
        if (!isConnectionRetried) {
            isConnectionRetried = true;
            Log.d(TAG, "Retrying..");
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "onConnectionSuspended ");
        Log.d(TAG, "Retrying..");
        // Reconnects on every suspension, with no limit, unlike the single retry after a failure.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected");
        // Each successful connection, including the one in every onResume, fetches the location
        // and reloads the landmarks.
        updateLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Updates the current device's location
     */
    private void updateLocation() {
        try {
            // This can return null when there is no cached fix, for example right after the
            // device's location is turned on. In that case nothing is requested, and the earlier
            // fix is kept for the listed landmarks. It throws SecurityException if location
            // permission is not granted.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if(location != null) {
                Log.d(TAG, "mLastLocation not null");
                mLastLocation = location;

                if(isMapReady) {
                    // Clearing removes every marker, including pins from an earlier request; the
                    // new request adds them back when it finishes.
                    mMap.clear();

                    LatLng currentLocation = new LatLng(
                            mLastLocation.getLatitude(),
                            mLastLocation.getLongitude());

                    // The camera is centred on the user at zoom level 12 with a 10 degree tilt.
                    CameraPosition cp = CameraPosition.builder().target(currentLocation).tilt(10).zoom(12).build();

                    MarkerOptions marker = new MarkerOptions()
                            .title("You")
                            .position(currentLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_current_location));
                    mMap.addMarker(marker);
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
                }
                // The request is sent even when the map is not ready, so the list still fills in
                // that case.
                makeRequest();
            } else {
                Log.d(TAG, "mLastLocation is null");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission for accessing device location");
        }
    }

    private void makeRequest() {
        GetLandmarkTask getLandmark = new GetLandmarkTask() {
            @Override
            protected void onPostExecute(List<Landmark> landmarks) {
                super.onPostExecute(landmarks);
                // The answer is dropped when the fragment has left its activity meanwhile.
                if (getActivity() == null) {
                    return;
                }

                // Pins are skipped if the map is still not ready when the result arrives; later
                // results will draw them once it is.
                if(isMapReady) {
                    // A single icon descriptor is shared by every landmark pin.
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin_default);

                    for(Landmark result : landmarks) {
                        double lat = result.getLatitude();
                        double lon = result.getLongitude();
                        String locationName = result.getPlaceName();

                        Log.d(TAG, "found landmark");
                        Log.d(TAG, "title = " + locationName);
                        Log.d(TAG, "Latitude = " + lat);
                        Log.d(TAG, "Longitude = " +  lon);

                        MarkerOptions marker = new MarkerOptions()
                                .position(new LatLng(lat, lon))
                                .title(locationName)
                                .icon(icon);
                        mMap.addMarker(marker);
                    }
                }

                // The empty view is looked up in the activity layout, not the fragment's root
                // view.
                listView.setEmptyView(getActivity().findViewById(R.id.empty_landmark));
                // Clearing before addAll replaces the list rather than appending, so repeated
                // refreshes do not duplicate entries.
                mAdapter.clear();
                listView.setAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mAdapter.addAll(landmarks);
                mAdapter.notifyDataSetChanged();
            }
        };

        // The coordinates are read from mLastLocation when the task starts and sent with the
        // current language from Utils.
        getLandmark.execute(new TalaLocationRequest(mLastLocation.getLatitude(), mLastLocation.getLongitude(), Utils.getLanguage()));
    }
}
