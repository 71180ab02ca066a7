package com.Zallezo.Activities;

import android.content.Intent;

/**
 * What a screen tells its base activity: its side-menu page, whether it has the side menu, and
 * where its local broadcasts go.
 */
public interface ZPActivityInterface {

    /**
     * Side-menu page id of this screen (ZPConstants ids), or -1 for none.
     */
    int getActionId();

    /**
     * True gives the screen the DrawerGarment side menu.
     */
    boolean hasAppMenuEntry();

    /**
     * Receives the intents of the actions registered through registerLocalReceiver.
     */
    void onLocalBroadcast(Intent intent);
}
