package com.Zallezo.CityFinder;

import com.Zallezo.Config.ZPConfig;

import java.util.List;
import java.util.Map;

/**
 * Maps a city name, e.g. from the where-am-I answer, to one of the config's top cities.
 */
public class ZPUserCityFinder {

    /**
     * The top city whose name or one of whose aliases equals the city, ignoring case and
     * surrounding space; null when none does or the city is null.
     */
    public String matchTopCityFromUserCity(String city) {
        if (city == null) {
            return null;
        }
        String wanted = city.trim();
        ZPConfig config = ZPConfig.getSharedInstance();

        List<String> topCities = config.getTopCityNames();
        for (String topCity : topCities) {
            if (topCity.trim().equalsIgnoreCase(wanted)) {
                return topCity;
            }
        }

        Map<String, List<String>> aliases = config.getTopCityAliasNames();
        for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
            for (String alias : entry.getValue()) {
                if (alias.trim().equalsIgnoreCase(wanted)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
