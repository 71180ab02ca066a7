/*
 * Maps a provider name to a new address parser; only PROVIDER_OSM is recognised, any other name
 * throws RuntimeException, and a null name throws NullPointerException at equals.
 */
package com.Zallezo.Address;

import com.Zallezo.Address.impl.ZPZallezoAddressParser;

public class ZPAddressParserProvider
{
    public static final String PROVIDER_OSM = "com.zallezo";

    public static ZPAddressParserInterface getParser(String provider)
    {
        ZPAddressParserInterface parser = null;
        if(provider.equals(PROVIDER_OSM))
        {
            parser = new ZPZallezoAddressParser();
        }

        if(parser == null)
        {
            throw new RuntimeException("Invalid provider type " + provider);
        }

        return parser;
    }

    public static ZPAddressParserInterface getDefaultParser()
    {
        return getParser(PROVIDER_OSM);
    }
}
