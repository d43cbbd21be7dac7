/*
 * Holds one PlaceCardView for the RecyclerView. The listener and WRAP_CONTENT size are set once at
 * creation, and bind, openCard and closeCard pass straight through to the card.
 */
package com.selnerix.lyke.fragment.places;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.selnerix.lyke.map.clustering.LykeCluster;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PlaceCardViewHolder extends RecyclerView.ViewHolder
{
    private PlaceCardView placeCardView;

    public PlaceCardViewHolder(PlaceCardView view, PlaceCardView.PlaceCardListener placeCardListener)
    {
        super(view);
        placeCardView = view;
        // Wrap content makes the item width follow the card width plus the margins that bind puts
        // on the card's inner root.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        placeCardView.setPlaceCardListener(placeCardListener);
    }

    public void bind(LykeCluster cluster, PlaceCardView.CardType cardType, DisplayImageOptions options, ImageLoadingListener imageLoadingListener)
    {
        placeCardView.bind(cluster, cardType, options, imageLoadingListener);
    }

    public void openCard(boolean animation)
    {
        placeCardView.open(animation);
    }

    public void closeCard(boolean animation)
    {
        placeCardView.close(animation);
    }
}
