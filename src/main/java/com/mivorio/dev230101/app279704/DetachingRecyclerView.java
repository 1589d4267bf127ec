/*
 * Makes leaving the window also drop the adapter: once the base class has detached,
 * swapAdapter(null, true) runs, and true means the old item views are removed and recycled. The
 * constructors only forward to the base class.
 */
package com.mivorio.dev230101.app279704;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detach the adapter so its views are recycled
        swapAdapter(null, true);
    }
}
