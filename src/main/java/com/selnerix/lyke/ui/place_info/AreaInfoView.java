/*
 * Inflates an area summary layout into this frame and fills its text from a cluster's info. Every
 * constructor runs init, which inflates the layout once and caches the five text views, so
 * showInfo can be called any number of times afterwards. Each call overwrites all five fields.
 */
package com.selnerix.lyke.ui.place_info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnerix.lyke.R;
import com.selnerix.lyke.map.clustering.ClusterInfo;
import com.selnerix.lyke.map.clustering.LykeCluster;

public class AreaInfoView extends FrameLayout {

    private TextView nameTextView, ratingTextView, distanceTextView;
    private TextView likesTextView, dislikesTextView;

    public AreaInfoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // With a null parent the XML root's own layout params are not applied; addView then gives
        // it FrameLayout's default match-parent params.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_area_info, null, false);
        addView(view);

        // Each id is looked up inside the inflated layout; an id it lacks gives null, and showInfo
        // would then fail on that field.
        nameTextView = (TextView) view.findViewById(R.id.area_name);
        ratingTextView = (TextView) view.findViewById(R.id.area_rating);
        distanceTextView = (TextView) view.findViewById(R.id.area_distance);
        likesTextView = (TextView) view.findViewById(R.id.area_likes);
        dislikesTextView = (TextView) view.findViewById(R.id.area_dislikes);
    }

    public AreaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AreaInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Reads the cluster's info once, and the rating colour is used twice: as the name's text
     * colour and behind the rating.
     */
    public void showInfo(LykeCluster cluster) {
        ClusterInfo info = cluster.getInfo();

        nameTextView.setText(info.getName());
        nameTextView.setTextColor(info.getRatingColor());
        ratingTextView.setText(info.getRating());
        ratingTextView.setBackgroundColor(info.getRatingColor());
        distanceTextView.setText(info.getDistanceStr());
        // If the counts are ints, String.valueOf matters, since setText with an int would look it
        // up as a string resource id.
        likesTextView.setText(String.valueOf(info.getLikes()));
        dislikesTextView.setText(String.valueOf(info.getDislikes()));
    }
}
