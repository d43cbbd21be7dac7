/*
 * Shows one place as a card. init inflates the card layout, keeps its child views and works out
 * pixel sizes once, and bind fills them from a LykeCluster each time the card is reused. An opened
 * flag tracks the card's state: open and close flip it, tell the registered PlaceCardListener and
 * fade a tint layer out or in, so a closed card is drawn tinted and an opened one is drawn clear.
 * bind first closes the card without animation, so a reused card always starts closed.
 */
package com.selnerix.lyke.fragment.places;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.R;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.clustering.ClusterInfo;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PlaceCardView extends FrameLayout
{
    /**
     * Receives the cluster of the card whose opened flag has just changed; it is called before the
     * tint starts to change.
     */
    public interface PlaceCardListener
    {
        void onPlaceCardOpen(LykeCluster cluster);
        void onPlaceCardClose(LykeCluster cluster);
    }

    /**
     * Position of the card in the row, which decides on which sides bind puts the centering offset
     * rather than the normal gap.
     */
    public enum CardType
    {
        FIRST, LAST, MIDDLE, ALONE
    }

    private ViewGroup root;
    /**
     * The layout params object held by root; bind changes its margins in place.
     */
    private FrameLayout.LayoutParams rootLayoutParams;
    private CardView card;
    private ViewGroup cardTint;
    /**
     * Last tint fade, kept so that a new fade or an instant change can cancel it first.
     */
    private ViewPropertyAnimator cardTintAnimator;
    private ViewGroup header;
    private TextView nameTextView;
    private TextView ratingTextView;
    private TextView distanceTextView;
    private TextView categoryTextView;
    private SelectableRoundedImageView image;

    private PlaceCardListener listener;

    /**
     * Guards open and close so each one fires the listener only on a real change of state.
     */
    private boolean opened = false;

    private LykeCluster cluster;

    private int margin;
    private int cardWidth;
    /**
     * Side margin that puts a card in the middle of the screen: with a 1080 px screen and an 800
     * px card it is (1080 - 800) / 2 = 140.
     */
    private int offset;

    public PlaceCardView(Context context)
    {
        super(context);
        init(context);
    }

    public PlaceCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PlaceCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // inflate layout
        View view = LayoutInflater.from(context).inflate(R.layout.layout_place_card, null, false);
        addView(view);

        // bind views
        root = (ViewGroup) view.findViewById(R.id.root);
        card = (CardView) view.findViewById(R.id.card);
        cardTint = (ViewGroup) view.findViewById(R.id.card_tint);
        header = (ViewGroup) view.findViewById(R.id.header);
        nameTextView = (TextView) view.findViewById(R.id.place_info_name);
        ratingTextView = (TextView) view.findViewById(R.id.place_info_rating);
        distanceTextView = (TextView) view.findViewById(R.id.place_info_distance);
        categoryTextView = (TextView) view.findViewById(R.id.place_info_category);
        image = (SelectableRoundedImageView) view.findViewById(R.id.image);

        // pre-lollipop compatibility
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Below Lollipop, corner overlap padding is turned off and the image rounds its own
            // top two corners by 4 dp.
            card.setPreventCornerOverlap(false);
            image.setCornerRadiiDP(4, 4, 0, 0);
        }

        // measure margins
        cardWidth = context.getResources().getDimensionPixelSize(R.dimen.place_card_width);
        offset = (LykeApplication.SCREEN_WIDTH - cardWidth) / 2;
        margin = context.getResources().getDimensionPixelSize(R.dimen.place_card_margin);

        // prepare layout params
        rootLayoutParams = (LayoutParams) root.getLayoutParams();
    }

    public void bind(LykeCluster cluster, CardType cardType, DisplayImageOptions options, ImageLoadingListener imageLoadingListener)
    {
        // Runs while the previous cluster is still set, so a listener sees the close of the old
        // place, not the new one.
        close(false);

        // set margins
        switch(cardType)
        {
            // ALONE gets the offset on both sides so it sits centered. FIRST and LAST get it only
            // on their outer side, so the row can scroll until an end card sits at screen center.
            // Inner sides use the normal margin.
            case ALONE:
                rootLayoutParams.setMargins(offset, 0, offset, 0);
                break;
            case FIRST:
                rootLayoutParams.setMargins(offset, 0, margin, 0);
                break;
            case LAST:
                rootLayoutParams.setMargins(margin, 0, offset, 0);
                break;
            case MIDDLE:
                rootLayoutParams.setMargins(margin, 0, margin, 0);
                break;
        }

        this.cluster = cluster;
        ClusterInfo info = cluster.getInfo();

        // set text
        nameTextView.setText(info.getName());
        ratingTextView.setText(info.getRating());
        categoryTextView.setText(info.getCategory());
        distanceTextView.setText(info.getDistanceStr());

        // The rating sits on a circle filled with the cluster's colour.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(cluster.getColor());
        ratingTextView.setBackground(circle);

        // display image
        Place place = cluster.getPlace();
        String imageUri = "";
        if(place.getPhotoPrefix() != null)
        {
            // The photo is requested square at the card's pixel width, e.g. prefix + "800x800" +
            // suffix. With no prefix the URI stays empty, and the adapter's options then show the
            // default card image.
            imageUri = place.getPhotoPrefix() + String.valueOf(cardWidth) + "x" + String.valueOf(cardWidth) + place.getPhotoSuffix();
        }
        ImageLoader.getInstance().displayImage(imageUri, image, options, imageLoadingListener);
    }

    public void open(boolean animation)
    {
        if(!opened)
        {
            opened = true;
            if(listener != null)
            {
                listener.onPlaceCardOpen(cluster);
            }
            setCardTintVisible(false, animation);
        }
    }

    public void close(boolean animation)
    {
        if(opened)
        {
            opened = false;
            if(listener != null)
            {
                listener.onPlaceCardClose(cluster);
            }
            setCardTintVisible(true, animation);
        }
    }

    private void setCardTintVisible(boolean visible, boolean animation)
    {
        // Cancelling first stops an older fade from ending on the wrong alpha after this call.
        if(cardTintAnimator != null)
        {
            cardTintAnimator.cancel();
        }

        // Alpha 1 covers the card with the tint (closed); 0 clears it (opened).
        float alpha = visible ? 1f : 0;
        if(animation)
        {
            cardTintAnimator = cardTint.animate().alpha(alpha);
        }
        else
        {
            cardTint.setAlpha(alpha);
        }
    }

    public void setPlaceCardListener(PlaceCardListener listener)
    {
        this.listener = listener;
    }
}
