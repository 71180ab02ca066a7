/*
 * ScrollView that, on each scroll change, tells an optional listener whether the bottom of its
 * last child lines up exactly with the bottom of the visible area. The listener is set with
 * setOnScrollPositionChangedListener and is called before the base class handles the change.
 */
package com.Zallezo.Services;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ZPScrollView extends ScrollView {

    public ZPScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ZPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZPScrollView(Context context) {
        super(context);
    }

    private OnScrollPositionChangedListener mListener;
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Needs at least one child. Exact equality is tested: child bottom 2000, height 800 and
        // scrollY 1200 give 0, so the bottom is reached, while scrollY 1190 leaves 10, so it is
        // not.
        if(getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY()) == 0)
        {
            if(mListener != null)
                mListener.onPageBottomReached();
        }
        else
        {
            if(mListener != null)
                mListener.onPageBottomNotReached();
        }
        // Runs after the listener, so listener code sees the new scroll position before the base
        // class handles the change.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollPositionChangedListener(OnScrollPositionChangedListener l)
    {
        mListener = l;
    }

    public interface OnScrollPositionChangedListener
    {
        public void onPageBottomReached();
        public void onPageBottomNotReached();
    }
}
