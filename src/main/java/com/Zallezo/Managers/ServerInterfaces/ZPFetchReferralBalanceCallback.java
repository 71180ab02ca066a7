package com.Zallezo.Managers.ServerInterfaces;

/**
 * Callback to be implemented before fetching referral balance
 */

public interface ZPFetchReferralBalanceCallback {
    /**
     * The balance is a boxed Integer, so it can hold null alongside the exception.
     */
    void onReferralBalanceFetched(Integer balance, Exception e);
}
