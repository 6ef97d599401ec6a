/*
 * A RecyclerView that lets go of its adapter each time it is detached from the window.
 */
package com.mivorio.dev455392.app938495;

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
        // Passing null with true removes and recycles the current child views and unregisters the
        // view's observer from the old adapter.
        swapAdapter(null, true);
    }
}
