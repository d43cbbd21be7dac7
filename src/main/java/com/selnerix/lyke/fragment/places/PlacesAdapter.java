/*
 * Feeds the fragment's cluster list to a horizontal RecyclerView of PlaceCardViews. Each bind
 * picks a CardType from the position, so only the end cards carry the centering offset. It also
 * passes shared image options and a listener that fades an image in only the first time its URI
 * finishes loading.
 */
package com.selnerix.lyke.fragment.places;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.selnerix.lyke.R;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter<PlaceCardViewHolder>
{
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
    {
        /**
         * Static, so the record of shown URIs is shared by every adapter instance and outlives
         * adapter rebuilds.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            if(loadedImage != null)
            {
                // Only the first completed load of a URI fades in over 500 ms. Later loads of that
                // URI, such as when a card is rebound, appear at once.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if(firstDisplay)
                {
                    FadeInBitmapDisplayer.animate(view, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    private Context context;
    /**
     * Held by reference, not copied, so item count and binds follow later changes to the caller's
     * list.
     */
    private List<LykeCluster> data;

    private PlaceCardView.PlaceCardListener placeCardListener;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions options;

    public PlacesAdapter(Context context, List<LykeCluster> data, PlaceCardView.PlaceCardListener placeCardListener)
    {
        this.context = context;
        this.data = data;
        this.placeCardListener = placeCardListener;
        // Loading, empty-URI and failed images all show the default card picture.
        // SimpleBitmapDisplayer shows bitmaps without animation, which leaves the fade to the
        // listener.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.card_default_image)
                .showImageForEmptyUri(R.drawable.card_default_image)
                .showImageOnFail(R.drawable.card_default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public PlaceCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new PlaceCardViewHolder(new PlaceCardView(context), placeCardListener);
    }

    @Override
    public void onBindViewHolder(PlaceCardViewHolder holder, int position)
    {
        // Example: with three clusters, positions 0, 1 and 2 become FIRST, MIDDLE and LAST. With
        // one cluster, position 0 is ALONE; that case is checked first because 0 is also the last
        // index.
        PlaceCardView.CardType cardType = PlaceCardView.CardType.MIDDLE;
        if(position == 0)
        {
            if(data.size() == 1)
            {
                cardType = PlaceCardView.CardType.ALONE;
            }
            else
            {
                cardType = PlaceCardView.CardType.FIRST;
            }
        }
        else if(position == data.size() - 1)
        {
            cardType = PlaceCardView.CardType.LAST;
        }
        holder.bind(data.get(position), cardType, options, animateFirstListener);
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }
}
