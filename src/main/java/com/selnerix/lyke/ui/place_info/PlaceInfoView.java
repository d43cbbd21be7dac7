/*
 * Inflates a single-place summary layout into this frame and fills it from a cluster's info plus
 * the cluster's rank. All three constructors funnel into init, which caches the five text views
 * that showInfo later writes. Every showInfo call rewrites all five fields, and the rating colour
 * tints the rank, the name and the rating background alike.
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

public class PlaceInfoView extends FrameLayout {

    private TextView nameTextView, ratingTextView, distanceTextView;
    private TextView overallRatingTextView, categoryTextView;

    public PlaceInfoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The null parent means the XML root's layout params are dropped, and addView applies
        // FrameLayout's match-parent defaults.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_place_info, null, false);
        addView(view);

        nameTextView = (TextView) view.findViewById(R.id.place_name);
        ratingTextView = (TextView) view.findViewById(R.id.place_rating);
        overallRatingTextView = (TextView) view.findViewById(R.id.overall_rating);
        distanceTextView = (TextView) view.findViewById(R.id.place_distance);
        categoryTextView = (TextView) view.findViewById(R.id.area_category);
    }

    public PlaceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Needs init to have run, which every constructor guarantees.
     */
    public void showInfo(LykeCluster cluster) {
        ClusterInfo info = cluster.getInfo();

        overallRatingTextView.setTextColor(info.getRatingColor());
        // The rank is joined to a period as a string, so rank 3 shows "3.", and the text is never
        // read as a resource id.
        overallRatingTextView.setText(cluster.getRank() + ".");
        nameTextView.setText(info.getName());
        nameTextView.setTextColor(info.getRatingColor());
        ratingTextView.setText(info.getRating());
        ratingTextView.setBackgroundColor(info.getRatingColor());
        categoryTextView.setText(info.getCategory());
        distanceTextView.setText(info.getDistanceStr());
    }
}
