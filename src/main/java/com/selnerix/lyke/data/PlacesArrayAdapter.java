/*
 * Shows an array of places as list rows, inflating one row per position with the place name,
 * category name and category icon. Rows for the UNKNOWN_PLACE sentinel get a fixed label instead.
 */
package com.selnerix.lyke.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerix.lyke.R;
import com.selnerix.lyke.data.geo_data_model.Place;

public class PlacesArrayAdapter extends ArrayAdapter<Place> {

    private final Context context;
    /**
     * Keeps its own reference to the array given to super; getView reads rows from it by position.
     */
    private final Place[] places;

    public PlacesArrayAdapter(Context context, Place[] places) {
        super(context, R.layout.layout_place_row, places);
        this.context = context;
        this.places = places;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.layout_place_row, parent, false);
        TextView placeName = (TextView) rowView.findViewById(R.id.place_name_text_view);
        TextView placeCategory = (TextView) rowView.findViewById(R.id.place_category_text_view);
        ImageView categoryIcon = (ImageView) rowView.findViewById(R.id.place_category_image_view);
        Place place = places[position];
        // Identity check against the shared sentinel: such a row shows a fixed label and hides the
        // category text.
        if (place == Place.UNKNOWN_PLACE) {
            placeName.setText("Other place");
            placeCategory.setVisibility(View.GONE);
        }
        else {
            placeName.setText(place.getName());
            placeCategory.setText(place.getCategory().getName());
        }
        // Runs for the sentinel too, so UNKNOWN_PLACE must have a non-null category with an icon
        // resource.
        categoryIcon.setImageResource(places[position].getCategory().getResourceId());
        return rowView;
    }


}
