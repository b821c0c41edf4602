/*
 * Widens a grid's column count to fit the RecyclerView's real width, so item width stays close to
 * the screen width divided by the requested count. The count is computed on attach. If the view
 * has no width yet, a one-shot global layout listener recomputes it after layout and applies it to
 * the view's layout manager. The view is held only weakly and cleared on detach.
 */
package com.teldedor.laguarmada;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * While no view is attached, computeSpanCount returns the default count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount)
    {
        super(context, spanCount);

        // The count asked for: every recomputation starts from it, so a widened count never
        // becomes the default of the next one.
        this.spanCount = spanCount;
    }

    /**
     * Tries only counts from the default up to default + 8, so it never returns fewer columns than
     * the default. Example: screen 1080 and default 3 give a target of 360. With a view 1440 wide,
     * 3 columns give 480 (off by 120) and 4 give 360 (off by 0, best). 5 give 288 (off by 72),
     * which is worse than the last result, so the loop stops and 4 is returned.
     */
    protected final int computeSpanCount(int defaultSpanCount)
    {
        RecyclerView recView = recyclerViewRef.get();
        if (recView == null)
        {
            return defaultSpanCount;
        }

        if (recView.getWidth() == 0)
        {
            // Not laid out yet; recompute once the width is known
            ViewTreeObserver vto = recView.getViewTreeObserver();
            ColumnGridLayoutListener listener =
                    new ColumnGridLayoutListener(recView);

            vto.addOnGlobalLayoutListener(listener);

            return defaultSpanCount;
        }

        Context context = recView.getContext();

        if (ScreenUtils.useDynamicColumns(context))
        {

            int spaceAvailable = recView.getWidth();

            // Pick the column count whose item width is closest to the default one
            int spanSize = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            int lastDifference = Integer.MAX_VALUE;
            int bestDifference = Integer.MAX_VALUE;
            int bestCount = defaultSpanCount;
            for (int i = 0; i < 9; i++)
            {
                int nspan = defaultSpanCount + i;
                int itemSize = spaceAvailable / nspan;
                int difference = Math.abs(itemSize - spanSize);
                if (difference < bestDifference)
                {
                    bestDifference = difference;
                    bestCount = nspan;
                }
                else if (difference > lastDifference)
                {
                    break;
                }
                lastDifference = difference;
            }

            return bestCount;
        }

        return defaultSpanCount;
    }

    protected final class ColumnGridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public ColumnGridLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                obs.removeGlobalOnLayoutListener(this);
            }
            else
            {
                obs.removeOnGlobalLayoutListener(this);
            }

            // Starts from the requested count, not the count currently applied.
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);

            // The cast assumes the view's layout manager is a GridLayoutManager.
            GridLayoutManager gridLayout =
                    (GridLayoutManager)recyclerView.getLayoutManager();
            gridLayout.setSpanCount(spanCount);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Recomputed on every attach, starting from the requested count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

}
