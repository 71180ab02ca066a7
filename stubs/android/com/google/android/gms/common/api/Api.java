// Stand-in for Google Play services' Api (the Play services app can't run here): the token
// that names a service when a GoogleApiClient is built (LocationServices.API,
// Places.GEO_DATA_API).
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "Api(" + mName + ")";
    }
}
