/*
 * Renders each Landmark as a list row that shows its place name, its category and "city, country".
 * A recycled row view is reused when one is passed in, and list_entry_landmark is inflated only
 * when none is.
 */
package org.beldarel.tala.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.beldarel.tala.R;
import org.beldarel.tala.model.Landmark;

public class LandmarkListAdapter extends ArrayAdapter<Landmark> {

    private Context context;

    public LandmarkListAdapter(Context context, int resource, List<Landmark> listOfLandmark) {
        super(context, resource, listOfLandmark);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root layout parameters from the XML are not
            // applied.
            view = vi.inflate(R.layout.list_entry_landmark, null);
        }

        Landmark landmark = getItem(position);

        // A null item leaves a recycled row showing whatever it last displayed.
        if (landmark != null) {
            String category = landmark.getCategory();
            String title = landmark.getPlaceName();
            String city = landmark.getCity();
            String country = landmark.getCountry();

            TextView titleText = (TextView) view.findViewById(R.id.entry_title);
            TextView categoryText = (TextView) view.findViewById(R.id.entry_category);
            TextView locationText = (TextView) view.findViewById(R.id.entry_location);

            titleText.setText(title);
            categoryText.setText(category);
            // City "Paris" and country "France" give "Paris, France"; a null part is printed as
            // "null" by string concatenation.
            locationText.setText(city + ", " + country);

        }

        return view;
    }

}
