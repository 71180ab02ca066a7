/*
 * Lets a strip row be dragged sideways to reveal action menus on either side, and turns taps on
 * the row, its favourites icon and its thumbnail into separate callbacks. Touches on the gesture
 * area, and on the two icons, which delegate to the same onTouch, feed a GestureDetector whose
 * callbacks are this class. onScroll slides the area by changing its RelativeLayout margins and
 * records which menu is being revealed; the release in onTouch then either animates the menu open
 * or slides the area back. State is shared through leftMenuShown, rightMenuShown, menuOpen and
 * pendingMenuSide. setView must run before any touch arrives, because every path uses the strip,
 * gesture area and listener it sets. Parent interception is switched off while the strip owns a
 * drag, so the parent does not take over the gesture.
 */
package com.Zallezo.Gestures;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.Zallezo.CustomComponents.ZPZallezoStrip;
import com.Zallezo.R;
import com.Zallezo.Transactions.ZPDeviceInfo;

public class ZPZallezoStripGestureHandler
        extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener
{
    /**
     * Values for pendingMenuSide: RIGHT records a drag to the right, which reveals the left menu,
     * and LEFT the opposite.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    private static final int NONE = 0;

    ZPZallezoStrip strip = null;
    ZPZallezoStripGestureListener listener = null;
    View gestureArea = null;
    GestureDetector gestureDetector = null;

    /**
     * The two shown flags mark a menu revealed during a drag, and menuOpen marks one snapped open
     * after release. The show methods keep at most one of the two shown flags true.
     */
    boolean leftMenuShown = false;
    boolean rightMenuShown = false;
    boolean menuOpen = false;

    /**
     * Set by the icon listeners for the length of one touch, so onSingleTapUp can tell which part
     * was tapped.
     */
    boolean favoritesTouched = false;
    boolean imageTouched = false;

    int stripWidth = 0;
    float swipeThreshold = 0.0f;
    float openThreshold = 0.0f;
    float lastTouchX = 0.0f;

    int pendingMenuSide = ZPZallezoStripGestureHandler.NONE;

    public ZPZallezoStripGestureHandler(Context context) {
        gestureDetector = new GestureDetector(context, this);

        // The width is the display width less 20, and the thresholds use integer arithmetic before
        // widening to float. A 1080 px display gives 1060, a swipe threshold of 53 and an open
        // threshold of 159.
        stripWidth = ZPDeviceInfo.getDisplayWidth(context) - 20;

        swipeThreshold = stripWidth * 5/100;
        openThreshold  = stripWidth * 15/100;
    }

    public void setView(ZPZallezoStrip strip, ZPZallezoStripGestureListener listener)
    {
        this.strip = strip;
        this.listener = listener;

        // gesture_area is the view that slides; its layout params must be
        // RelativeLayout.LayoutParams for getLayoutParams to work.
        gestureArea = strip.findViewById(R.id.gesture_area);
        gestureArea.setOnTouchListener(this);

        // Touches on the icons are tagged, then run through the shared handler so they can still
        // start a swipe; the flags are cleared when the touch ends.
        strip.findViewById(R.id.fav_icon).setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        // The flag is set before delegating because onSingleTapUp reads it within
                        // the same call. It is cleared afterwards on UP or CANCEL in case no tap
                        // fired.
                        favoritesTouched = true;
                        ZPZallezoStripGestureHandler.this.onTouch(view, motionEvent);
                        if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP ||
                                motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
                            favoritesTouched = false;

                        return true;
                    }
                }
        );

        strip.findViewById(R.id.thumbnail).setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        imageTouched = true;
                        ZPZallezoStripGestureHandler.this.onTouch(view, motionEvent);
                        if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP ||
                                motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
                            imageTouched = false;

                        return true;
                    }
                }
        );
    }

    /**
     * Clears the pending side and drag flags and hands interception back to the parent; menuOpen
     * is left to the caller.
     */
    protected void resetState()
    {
        pendingMenuSide = ZPZallezoStripGestureHandler.NONE;

        leftMenuShown = false;
        rightMenuShown = false;

        requestDisallowIntercept(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // flag whether or not events should
        // be forwarded to gesture detector
        boolean shouldForwardEvent = true;

        // The release settles the menu before the event reaches the detector. A plain tap also
        // takes the below-threshold branch, so onMenuClosed fires and the area animates back to 0
        // even when no menu was revealed.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            if(isMenuOpen())
            {
                // completely disallow interception of
                // events to gesture detector if menu is
                // already open.
                shouldForwardEvent = false;

                // user released touch while an action
                // menu was open, so simply close that menu
                closeMenu(true);
            }
            else
            {
                // the "LEFT" menu is actually displayed
                // when the gesutre area is moved to the right,
                // and vice versa
                if(isPastOpenThreshold())
                {
                    // pendingMenuSide comes from the last onScroll; any value other than RIGHT,
                    // including NONE, opens the right menu.
                    openMenu(pendingMenuSide);
                }
                else
                {
                    // user released touch before threshold was met
                    closeMenu(true);
                }
            }
        }

        if(shouldForwardEvent)
        {
            boolean handled = gestureDetector.onTouchEvent(motionEvent);

            // A drag step the detector handles (onScroll returned true) stops the parent
            // intercepting and makes this method return false. An unhandled event returns true,
            // and it blocks interception only while a menu is revealed.
            if(!handled && isMenuShown())
            {
                // if we're dealing with open menus,
                // claim this event for our gesture
                // area and deny intercept without delay.
                requestDisallowIntercept(true);
            }
            else
            {
                // if gesture was handled by our gesture area,
                // prevent intercept
                requestDisallowIntercept(handled);
            }

            return !handled;
        }
        else
        {
            // A release that closed an open menu is consumed here and never reaches the detector,
            // so it produces no tap callback.
            return true;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        // send out event listener if we're not in an action menu
        if(isMenuOpen())
        {
            // A tap while menuOpen is true only closes the menu; no tap callback is sent.
            closeMenu(true);
            return true;
        }

        if(favoritesTouched)
        {
            favoritesTouched = false;
            listener.onFavoritesTapped();
        }
        else if(imageTouched)
        {
            imageTouched = false;
            listener.onImageTapped();
        }
        else
        {
            listener.onTapped();
        }
        // Returning false leaves the event unhandled, so onTouch returns true and lets the parent
        // intercept unless a menu is revealed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // e1 can be null; the down position saved by an earlier scroll is then reused.
        if(e1 != null)
        {
            lastTouchX = e1.getX();
        }

        // Measured from the down point in the gesture area's own coordinates, which move with the
        // area as its margins change.
        float delta = e2.getX() - lastTouchX;

        // begin showing menus if we've already hit
        // the minimum threshold
        RelativeLayout.LayoutParams params = getLayoutParams();
        // The side is judged from the margin before this step is applied. With a 53 px threshold,
        // a left margin of 60 marks RIGHT and reveals the left menu, and -60 marks LEFT and
        // reveals the right menu. The shown flags keep each willShow callback to once per reveal.
        float margin = params.leftMargin;

        if(margin >= 0 &&
                margin > swipeThreshold)
        {
            pendingMenuSide = ZPZallezoStripGestureHandler.RIGHT;

            if(!leftMenuShown)
                showLeftMenu();
        }
        else if(margin < 0 &&
                Math.abs(margin) > swipeThreshold)
        {
            pendingMenuSide = ZPZallezoStripGestureHandler.LEFT;

            if(!rightMenuShown)
                showRightMenu();
        }

        // normal case. Check delta to avoid "expanding" menu
        // when touch slip happens
        if(Math.abs(delta) > 5)
        {
            // The margins move by opposite amounts, so the area slides without changing width.
            // Movements of 5 px or less are ignored and reported as unhandled.
            params.leftMargin = params.leftMargin + (int)delta;
            params.rightMargin = params.rightMargin + (-((int)delta));

            gestureArea.setLayoutParams(params);

            return true;
        }

        return false;
    }

    public void openMenu(int side)
    {
        // Sets menuOpen before animating, and calls the show method even if that menu was already
        // revealed, so the matching willShow callback can fire again.
        menuOpen = true;

        final boolean toLeft = side == RIGHT;

        if(toLeft)
        {
            showLeftMenu();
        }
        else
        {
            showRightMenu();
        }

        final RelativeLayout.LayoutParams params = getLayoutParams();
        // Animates the margin's size over 200 ms, from where the drag left it to the menu width
        // from getMaxVisibleMenuArea; the margins' signs set the direction. The same params object
        // is changed on each frame, and requestLayout applies it.
        ValueAnimator anim = ValueAnimator.ofInt(Math.abs(params.leftMargin), getMaxVisibleMenuArea());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator)
            {
                if(toLeft)
                {
                    params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                    params.rightMargin = -((Integer) valueAnimator.getAnimatedValue());
                }
                else
                {
                    params.leftMargin = -((Integer) valueAnimator.getAnimatedValue());
                    params.rightMargin = (Integer) valueAnimator.getAnimatedValue();
                }

                gestureArea.requestLayout();
            }});
        anim.setDuration(200);
        anim.start();
    }

    public void closeMenu(boolean animate)
    {
        // State is cleared and onMenuClosed fires at once, before the 200 ms slide back to a zero
        // margin finishes.
        menuOpen = false;

        resetState();
        listener.onMenuClosed();

        final RelativeLayout.LayoutParams params = getLayoutParams();
        ValueAnimator anim = ValueAnimator.ofInt(params.leftMargin, 0);
        anim.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate (ValueAnimator valueAnimator)
                    {
                        params.leftMargin = (Integer)valueAnimator.getAnimatedValue();
                        // rightMargin mirrors leftMargin so the area keeps its width while sliding.
                        params.rightMargin = -((Integer)valueAnimator.getAnimatedValue());

                        gestureArea.requestLayout();
                    }
                }
        );
        anim.setDuration(200);
        anim.start();
    }

    public int getMaxVisibleMenuArea()
    {
        // Both sides use this width, taken from left_actions_layout; before that view is laid out
        // its width is 0, giving 20.
        return strip.findViewById(R.id.left_actions_layout).getWidth() + 20;
    }

    protected RelativeLayout.LayoutParams getLayoutParams()
    {
        // The cast throws ClassCastException if the gesture area's parent is not a RelativeLayout.
        return (RelativeLayout.LayoutParams) gestureArea.getLayoutParams();
    }

    protected int getAbsLeftMargin()
    {
        RelativeLayout.LayoutParams params = getLayoutParams();
        return Math.abs(params.leftMargin);
    }

    protected boolean isPastOpenThreshold()
    {
        int xPos = getAbsLeftMargin();

        // Compares by size, so either direction counts: with an open threshold of 159, margins of
        // 170 and -170 both pass.
        return xPos > openThreshold;
    }

    protected void showLeftMenu()
    {
        leftMenuShown = true;

        // only a single menu can be shown at a time
        clearRightMenu();

        listener.willShowLeftMenu();
    }

    protected void clearLeftMenu()
    {
        leftMenuShown = false;
    }

    protected void showRightMenu()
    {
        rightMenuShown = true;

        // only a single menu can be shown at a time
        clearLeftMenu();

        listener.willShowRightMenu();
    }

    protected void clearRightMenu()
    {
        rightMenuShown = false;
    }

    protected boolean isMenuOpen()
    {
        return menuOpen;
    }

    protected void requestDisallowIntercept(boolean disallow)
    {
        // Does nothing when the strip is unset or has no parent.
        if(strip != null &&
                strip.getParent() != null)
        {
            strip.getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    public final boolean isMenuShown()
    {
        // True while a menu is revealed by dragging, independent of menuOpen.
        return leftMenuShown || rightMenuShown;
    }
}
