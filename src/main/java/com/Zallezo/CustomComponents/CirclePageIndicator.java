/*
 * Draws one dot per page of a ViewPager and fills the current page's dot with the selected paint.
 * setViewPager moves the page-change listener and the adapter's data observer from any earlier
 * pager to the new one. Page selections then set the current index and redraw. Adapter changes go
 * through onPagesChanged, which rereads the pager's current item and asks for a new layout as well
 * as a redraw, because the page count sets the view's width. Without an adapter the count is zero,
 * so the view measures to its padding and draws nothing.
 */
package com.Zallezo.CustomComponents;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled darker. It follows page changes
 * and redraws when the pager's adapter reports a change of its data.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int PAGE_COLOR = 0xFFCCCCCC;
    private static final int SELECTED_COLOR = 0xFF666666;

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both sizes are in pixels, converted from dp in the constructor.
     */
    private float mRadius;
    private float mGap;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private int mCurrentPage = 0;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onPagesChanged();
        }

        @Override
        public void onInvalidated() {
            onPagesChanged();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius is 3dp and gap 6dp. At density 2 that gives a 6 px radius and a 12 px gap, so
        // each dot takes 12 px with 12 px before the next.
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mGap = 6 * density;
        mPagePaint.setColor(PAGE_COLOR);
        mSelectedPaint.setColor(SELECTED_COLOR);
    }

    /**
     * The pager must already have its adapter.
     */
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        // Detaching first stops an earlier pager or adapter from still notifying this view after a
        // second call.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mViewPager = viewPager;
        mAdapter = viewPager.getAdapter();
        mViewPager.addOnPageChangeListener(this);
        // A pager with no adapter leaves mAdapter null, so the count stays zero until setViewPager
        // is called again.
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mViewPager.setCurrentItem(initialPosition);
        mCurrentPage = initialPosition;
        onPagesChanged();
    }

    private int getPageCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * requestLayout is needed as well as invalidate, because a new page count changes the measured
     * width.
     */
    private void onPagesChanged() {
        if (mViewPager != null) {
            mCurrentPage = mViewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Padding, plus one diameter per dot, plus one gap between each pair of neighbours. Four
        // dots at radius 6 and gap 12 with no padding give 48 + 36 = 84 px; max keeps zero pages
        // from subtracting a gap.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * mRadius + Math.max(count - 1, 0) * mGap);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius);
        // resolveSize lets an exact or tighter parent spec override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float total = count * 2 * mRadius + (count - 1) * mGap;
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row in the width left after padding and starts at the first dot's centre.
        // With width 100, no padding and a total of 84, the first centre is at (100 - 84) / 2 + 6
        // = 14.
        float x = getPaddingLeft() + (available - total) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // An mCurrentPage outside 0..count-1 leaves every dot drawn with the page paint.
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mSelectedPaint : mPagePaint);
            x += 2 * mRadius + mGap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A redraw is enough here, since the count and so the size have not changed.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
