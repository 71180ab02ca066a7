/*
 * Creates a new reverse geocoder or forward geocoder for a provider name, each call returning a
 * fresh instance. Only PROVIDER_OSM is recognised; any other name throws RuntimeException, and a
 * null name throws NullPointerException at equals.
 */
package com.Zallezo.Address;

import com.Zallezo.Address.impl.ZPZallezoGeocoder;
import com.Zallezo.Address.impl.ZPZallezoReverseGeocoder;

public class ZPGeocoderProvider
{
    public static final String PROVIDER_OSM = "com.zallezo";

    public static ZPReverseGeocoderInterface getReverseGeocoder(String provider)
    {
        ZPReverseGeocoderInterface reverseGeocoder = null;

        if(provider.equals(PROVIDER_OSM))
        {
            reverseGeocoder = new ZPZallezoReverseGeocoder();
        }

        if(reverseGeocoder == null)
        {
            throw new RuntimeException("Invalid provider type " + provider);
        }

        return reverseGeocoder;
    }

    public static ZPGeocoderInterface getGeocoder(String provider)
    {
        ZPGeocoderInterface geocoder = null;

        if(provider.equals(PROVIDER_OSM))
        {
            geocoder = new ZPZallezoGeocoder();
        }

        if(geocoder == null)
        {
            throw new RuntimeException("Invalid provider type " + provider);
        }

        return geocoder;
    }

    /**
     * The default methods pass PROVIDER_OSM, so they never reach the invalid-provider branch.
     */
    public static ZPReverseGeocoderInterface getDefaultReverseGeocoder()
    {
        return getReverseGeocoder(PROVIDER_OSM);
    }

    public static ZPGeocoderInterface getDefaultGeocoder()
    {
        return getGeocoder(PROVIDER_OSM);
    }
}
