// Stand-in for Google Play services' Result (the Play services app can't run here): what a
// PendingResult delivers, with its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
