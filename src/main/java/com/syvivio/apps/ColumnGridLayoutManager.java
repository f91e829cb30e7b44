/*
 * Grid layout manager that, on tablets, replaces the requested column count with one whose column
 * width comes close to the width those columns would have across the whole screen. The count is
 * recalculated when the manager is attached to a RecyclerView. If the view has no width yet, a
 * one-shot global layout listener recalculates once layout has happened. On other devices, or
 * while detached, the requested count is kept.
 */
package com.syvivio.apps;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Mirrors the last count passed through setSpanCount, and each recalculation starts from it.
     */
    protected int spanCount;

    /**
     * Empty while detached, so calculateSpanCount returns its base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int baseSpanCount)
    {
        RecyclerView recyclerView;
        int spanCount;

        // Three cases: no view gives the base count, a view not yet laid out gives the base count
        // and schedules a later pass, and a laid-out view on a tablet is measured.
        if ((recyclerView = recyclerViewRef.get()) == null)
        {
            return baseSpanCount;
        } else if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return baseSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isTablet(context))
        {
            // Example: screen width 1200 and base 3 give an ideal width of 400; with a view 1700
            // wide, 3 columns give 566 (d 166), 4 give 425 (d 25), 5 give 340 (d 60), so the
            // search stops and returns 4.
            int diff = Integer.MAX_VALUE;
            int idealColumnWidth = ScreenUtils.getScreenWidth(context) / baseSpanCount;
            int recyclerViewWidth = recyclerView.getWidth();
            spanCount = baseSpanCount;

            // Pick the span count whose column width comes closest to the ideal width
            for (int i = baseSpanCount; i < baseSpanCount + 9; i++)
            {
                int d = Math.abs((recyclerViewWidth / i) - idealColumnWidth);

                // An equal difference neither updates nor stops, so on a tie the smaller count is
                // kept.
                if (d < diff)
                {
                    diff = d;
                    spanCount = i;
                } else if (d > diff)
                {
                    return spanCount;
                }
            }

            return spanCount;
        }

        return baseSpanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself before doing any work, so it recalculates only once per
            // registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {

                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        // The view is remembered before recalculating, so calculateSpanCount can measure it.
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
