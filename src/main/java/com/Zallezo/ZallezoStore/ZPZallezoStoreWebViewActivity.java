/*
 * Shows a store item's order page in the shared fulfilment web view. It takes the item from the
 * launching Intent, loads its order URL, uses the item title as the screen title, and finishes on
 * any internal redirect.
 */
package com.Zallezo.ZallezoStore;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.OrderFulfilments.ZPOrderFulfilmentBaseWebViewActivity;

public class ZPZallezoStoreWebViewActivity extends ZPOrderFulfilmentBaseWebViewActivity implements ZPOrderFulfilmentBaseWebViewActivity.Delegate {
    ZPZallezoStoreItem storeItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initWebView(savedInstanceState, this);

        // The item must be in the Intent under this key; without it storeItem is null and the next
        // line throws.
        storeItem = getIntent().getParcelableExtra(ZPConstants.BundleKeys.zallezoStoreItem);
        getWebView().loadUrl(storeItem.getOrderUrl());
    }


    @Override
    public void onHeaderFragmentRightOptionItemClicked(View v) {

    }

    @Override
    public void onInternalRedirect(WebView webView, String url) {
        finish();
    }

    @Override
    public String getFulfilmentTitle() {
        return storeItem.getTitle();
    }

}
