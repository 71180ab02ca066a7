/*
 * A FrameLayout that hands every touch event passing through it to its context, which must
 * implement ZPUserInteractionListner, and then lets normal dispatch to its children continue.
 */
package com.Zallezo.Fragments;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ZPTouchableWrapper extends FrameLayout {
    private ZPUserInteractionListner mListner;
    public interface ZPUserInteractionListner {
        public void onUserIteracted(MotionEvent event);
    }
    public ZPTouchableWrapper(Context context) {
        super(context);

        try {
            mListner = (ZPUserInteractionListner) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ZPUserInteractionListner");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The listener runs first and cannot consume the event, so child views still receive it
        // unchanged.
        mListner.onUserIteracted(event);
        return super.dispatchTouchEvent(event);
    }
}
