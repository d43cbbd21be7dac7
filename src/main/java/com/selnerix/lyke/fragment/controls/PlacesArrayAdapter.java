/*
 * Builds the rows of the places list from the array that ControlsFragment also indexes on click,
 * so a row position always maps to the same Place. Each row shows the place name, its category
 * name and a category icon. The UNKNOWN_PLACE sentinel, which ControlsFragment appends as the last
 * entry, is labelled "Other place" and shows no category line.
 */
package com.selnerix.lyke.fragment.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerix.lyke.R;
import com.selnerix.lyke.data.geo_data_model.Place;

public class PlacesArrayAdapter extends ArrayAdapter<Place>
{
	private final Context context;
	private final Place[] places;

	public PlacesArrayAdapter(Context context, Place[] places)
	{
		// The base class gets the same array, so getCount and getItem agree with the positions
		// used in getView.
		super(context, R.layout.layout_place_row, places);
		this.context = context;
		this.places = places;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.layout_place_row, parent, false);
		TextView placeName = (TextView) rowView.findViewById(R.id.place_name);
		TextView placeCategory = (TextView) rowView.findViewById(R.id.place_category);
		ImageView categoryIcon = (ImageView) rowView.findViewById(R.id.category_icon);
		final Place place = places[position];
		// Compared by identity, so only the shared sentinel object gets the "Other place" row.
		if (place == Place.UNKNOWN_PLACE)
		{
			placeName.setText("Other place");
			placeCategory.setVisibility(View.GONE);
		}
		else
		{
			placeName.setText(place.getName());
			placeCategory.setText(place.getCategory().getName());
		}
		// The icon is set in both branches, so the sentinel row also shows the icon of its
		// category.
		categoryIcon.setImageResource(places[position].getCategory().getResourceId());
		return rowView;
	}
}
