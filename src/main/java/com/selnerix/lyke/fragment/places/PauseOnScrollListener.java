package com.selnerix.lyke.fragment.places;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while the list is dragged or settles, and resumes it once the list is at
 * rest.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader imageLoader;

    public PauseOnScrollListener(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                imageLoader.pause();
                break;
        }
    }
}
