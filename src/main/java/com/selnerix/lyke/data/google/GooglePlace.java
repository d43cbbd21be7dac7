package com.selnerix.lyke.data.google;

import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.geo_data_model.Place;

/**
 * Class that represent POI object from Google places service
 */
public class GooglePlace extends Place {

    public GooglePlace() {
        // Source 4 marks places from Google; equals() and hashCode() depend on it.
        setSource(DataSource.GOOGLE_PLACE);
    }
}
