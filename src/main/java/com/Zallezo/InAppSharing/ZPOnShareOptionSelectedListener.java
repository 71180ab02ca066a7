/*
 * Receives the share option a user picked from a populated option row.
 */
package com.Zallezo.InAppSharing;

public interface ZPOnShareOptionSelectedListener
{
    public void onShareOptionSelected(ZPShareOption shareOption);
}
