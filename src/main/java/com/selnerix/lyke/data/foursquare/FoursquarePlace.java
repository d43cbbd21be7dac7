package com.selnerix.lyke.data.foursquare;

import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.geo_data_model.Place;

/**
 * A Foursquare venue with its stats. Identity is Place's: id plus source FOURSQUARE.
 */
public class FoursquarePlace extends Place {

    /**
     * Distance in metres from the point of the request.
     */
    private int distance;
    private int checkinsCount;
    private int usersCount;
    private int tipCount;
    /**
     * Foursquare's rating, 0-10; 0 when the venue has none.
     */
    private double rating;

    public FoursquarePlace() {
        setSource(DataSource.FOURSQUARE);
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCheckinsCount() {
        return checkinsCount;
    }

    public void setCheckinsCount(int checkinsCount) {
        this.checkinsCount = checkinsCount;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public int getTipCount() {
        return tipCount;
    }

    public void setTipCount(int tipCount) {
        this.tipCount = tipCount;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }
}
