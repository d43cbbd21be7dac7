package com.selnerix.lyke.map.geometry;

import com.google.android.gms.maps.model.LatLng;

public class SphericalMercatorProjection {

	final double mWorldWidth;

	/** Initializes a new Projection. */ 
	public SphericalMercatorProjection(double worldWidth) {
		mWorldWidth = worldWidth;
	}

	/** Transforms a LatLng coordinate into the map's DoublePoint space. */ 
	public DoublePoint toPoint(LatLng latLng) {
		// Longitude -180..180 maps linearly to 0..1; longitude 0 gives 0.5, the horizontal center.
		double x = latLng.longitude / 360 + .5;
		double siny = Math.sin(Math.toRadians(latLng.latitude));
		// Y grows southward, and latitude 0 gives 0.5. At latitude ±90 the log diverges, so y is
		// infinite.
		double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;

		return new DoublePoint(x * mWorldWidth, y * mWorldWidth);
	}

	/** Transforms an DoublePoint in the map's coordinate system into a LatLng. */ 
	public LatLng toLatLng(DoublePoint point) {
		double x = point.x / mWorldWidth - 0.5;
		double lng = x * 360;
		
		double y = .5 - (point.y / mWorldWidth);
		double lat = 90 - Math.toDegrees(Math.atan(Math.exp(-y * 2 * Math.PI)) * 2);
		
		return new LatLng(lat, lng);
	}

}
