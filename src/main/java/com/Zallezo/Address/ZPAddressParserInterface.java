package com.Zallezo.Address;

import org.json.JSONObject;

public interface ZPAddressParserInterface
{
    /**
     * Returns null when the response holds no usable address, as ZPZallezoAddressParser does.
     */
    ZPAddress parse(JSONObject response);
}
