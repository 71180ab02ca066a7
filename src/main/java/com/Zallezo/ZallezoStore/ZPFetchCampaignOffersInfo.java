/*
 * Callback that receives a list of offer strings along with an Exception argument.
 */
package com.Zallezo.ZallezoStore;

import java.util.List;

public interface ZPFetchCampaignOffersInfo {
    void onOffersInfoFetched(List<String> listOfOffers, Exception e);
}
