/*
 * Plain holder pairing a share id with the display title and drawable resource shown for it.
 */
package com.Zallezo.InAppSharing;

public class ZPShareOption {

    public ZPShareOption(String id, String title, int resId) {
        this.shareid = id;
        this.title = title;
        this.iconResId = resId;
    }
    public String shareid;
    public String title;
    public int iconResId;
}
