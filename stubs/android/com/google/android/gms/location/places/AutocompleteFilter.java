// Stand-in for Google Play services' AutocompleteFilter (the Play services app can't run here):
// a place-type filter for predictions. The app passes none (null), and the Geocoder stand-in
// has no place types to filter on, so it carries nothing.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
