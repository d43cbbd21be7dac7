package com.selnerix.lyke.fragment.places;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selnerix.lyke.R;

/**
 * Snaps the card nearest the horizontal center into place and opens it once a drag or fling comes
 * to rest. While the list is moving, it closes the visible cards each time the scroll passes a
 * quarter card width.
 */
public class SnapToCenterScrollListener extends RecyclerView.OnScrollListener {

    boolean autoSet = true;
    private int currentState = RecyclerView.SCROLL_STATE_IDLE;

    private int scrollThreshold;
    private int scrolledX;

    public SnapToCenterScrollListener(Context context) {
        // A quarter of the card width, e.g. a 320 px card gives 80 px of horizontal scroll between
        // close passes.
        scrollThreshold = context.getResources().getDimensionPixelOffset(R.dimen.place_card_width) / 4;
    }



    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
        currentState = newState;
        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

        // autoSet is false only after a DRAGGING or SETTLING state, so the snap runs only when
        // motion has just ended. The view found must have a PlaceCardViewHolder; an empty list has
        // none.
        if (autoSet == false && newState == RecyclerView.SCROLL_STATE_IDLE) {
            View view = scrollToCenterView(recyclerView);

            if (view != null) {
                final PlaceCardViewHolder holder = (PlaceCardViewHolder)recyclerView.findViewHolderForLayoutPosition(lm.getPosition(view));
                holder.openCard(true);
            }
            autoSet = true;
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
            autoSet = false;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scrolledX += dx;
        if (Math.abs(scrolledX) >= scrollThreshold) {
            scrolledX = 0;
            // The counter is reset before this check, so movement while idle or auto-set is still
            // counted and then dropped.
            if (currentState == RecyclerView.SCROLL_STATE_IDLE || autoSet) return;
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition(); i++) {
                ((PlaceCardViewHolder)recyclerView.findViewHolderForLayoutPosition(i)).closeCard(true);
            }
        }
    }

    // Finds the visible child closest to the horizontal center and smooth-scrolls it there.
    private View scrollToCenterView(RecyclerView recyclerView) {
        boolean notFound = true;
        View viewToCenter = null;
        int distanceToRecycler = 0;
        int shortestDistance = 0;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int paddingLeft = layoutManager.getPaddingLeft();
        int containerRight = layoutManager.getWidth() - layoutManager.getPaddingRight();
        // Positions are in layout order, so the distance to the center shrinks and then grows. The
        // loop stops at the first child that is farther away than the previous one. With no child
        // both positions are NO_POSITION, and nothing is found.
        for (int i = layoutManager.findFirstVisibleItemPosition(); i != RecyclerView.NO_POSITION && i <= layoutManager.findLastVisibleItemPosition() && notFound; i++) {
            View view = layoutManager.findViewByPosition(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int childLeft = layoutManager.getDecoratedLeft(view) - params.leftMargin;
            int childRight = layoutManager.getDecoratedRight(view) + params.rightMargin;
            // Half the gap between the container center and the child center. E.g. padding 0,
            // right edge 1000, child 100..500 gives (1000 - 600) / 2 = 200, so the list scrolls by
            // -200 to center it.
            int offset = (paddingLeft + containerRight - (childLeft + childRight)) / 2;
            // shortestDistance starts at 0, so the first visible child is always taken as the
            // first candidate.
            if (Math.abs(offset) <= shortestDistance || i == layoutManager.findFirstVisibleItemPosition()) {
                shortestDistance = Math.abs(offset);
                distanceToRecycler = -offset;
                viewToCenter = view;
            } else {
                notFound = false;
            }
        }
        if (viewToCenter != null) {
            recyclerView.smoothScrollBy(distanceToRecycler, 0);
        }

        return viewToCenter;
    }




}
