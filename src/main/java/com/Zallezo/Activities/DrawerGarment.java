package com.Zallezo.Activities;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu lying behind the activity's content. Opening slides the content to the right to
 * show the menu; a tap on the moved content closes it. The garment takes over the children of
 * the activity's content view, so it is built after setContentView.
 */
public class DrawerGarment extends FrameLayout {

    public interface IDrawerCallbacks {
        void onDrawerOpened();

        void onDrawerClosed();
    }

    private static final int ANIMATION_DURATION = 250;

    private final View mDrawerContent;
    private final FrameLayout mContentHolder;
    private final int mDrawerWidth;
    private boolean mIsDrawerOpened = false;
    private IDrawerCallbacks mCallbacks = null;

    public DrawerGarment(Activity activity, int drawerLayoutRes) {
        super(activity);
        // 280dp, but always leaving 56dp of the content in sight.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mDrawerWidth = Math.min((int) (280 * metrics.density),
                metrics.widthPixels - (int) (56 * metrics.density));

        mDrawerContent = LayoutInflater.from(activity).inflate(drawerLayoutRes, this, false);
        addView(mDrawerContent, new LayoutParams(mDrawerWidth, LayoutParams.MATCH_PARENT));
        mDrawerContent.setVisibility(INVISIBLE);

        // The content gets the window background, so the menu doesn't show through it.
        mContentHolder = new FrameLayout(activity);
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        mContentHolder.setBackground(a.getDrawable(0));
        a.recycle();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mContentHolder.addView(child, child.getLayoutParams());
        }
        addView(mContentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDrawerCallbacks(IDrawerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public boolean isDrawerOpened() {
        return mIsDrawerOpened;
    }

    public void toggleDrawer() {
        if (mIsDrawerOpened) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    public void openDrawer() {
        moveContent(true, true);
    }

    public void closeDrawer() {
        closeDrawer(true);
    }

    public void closeDrawer(boolean animate) {
        moveContent(false, animate);
    }

    private void moveContent(final boolean open, boolean animate) {
        mIsDrawerOpened = open;
        if (open) {
            mDrawerContent.setVisibility(VISIBLE);
        }
        float target = open ? mDrawerWidth : 0;
        // A cancelled move runs no end action, so only the last move reports.
        mContentHolder.animate().cancel();
        if (animate) {
            mContentHolder.animate().translationX(target).setDuration(ANIMATION_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            onContentMoved(open);
                        }
                    });
        } else {
            mContentHolder.setTranslationX(target);
            onContentMoved(open);
        }
    }

    private void onContentMoved(boolean open) {
        if (!open) {
            mDrawerContent.setVisibility(INVISIBLE);
        }
        if (mCallbacks != null) {
            if (open) {
                mCallbacks.onDrawerOpened();
            } else {
                mCallbacks.onDrawerClosed();
            }
        }
    }

    /**
     * While open, a touch on the moved content closes the drawer and goes no further.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsDrawerOpened && ev.getX() >= mContentHolder.getTranslationX()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                closeDrawer();
            }
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsDrawerOpened || super.onTouchEvent(event);
    }
}
