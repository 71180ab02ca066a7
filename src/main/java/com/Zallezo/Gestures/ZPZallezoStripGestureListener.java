package com.Zallezo.Gestures;

/**
 * Callbacks from ZPZallezoStripGestureHandler; only one menu is shown at a time.
 */
public interface ZPZallezoStripGestureListener
{
    public void onTapped();

    public void onFavoritesTapped();

    public void onImageTapped();

    public void willShowLeftMenu();

    public void willShowRightMenu();

    public void onMenuClosed();

}
