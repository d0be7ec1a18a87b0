package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This RecyclerView will call {@link #swapAdapter(Adapter, boolean)} with removeAndRecycleExistingViews set to true when detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping to null with removal set recycles every attached view, so the adapter and its
        // holders are released; a reattached view stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
