package com.Zallezo.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.Zallezo.Common.ZPEndPoints;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.OrderFulfilments.ZPOrderFulfilmentBaseWebViewActivity;

/**
 * An activity that displays the premium code request web view
 */
public class ZPPremiumZallezoRequestActivity extends ZPOrderFulfilmentBaseWebViewActivity
        implements ZPOrderFulfilmentBaseWebViewActivity.Delegate {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Sets up the web view with this activity as its delegate. getWebView() below depends on
        // this having run.
        super.initWebView(savedInstanceState, this);

        // Builds the request URL from a fixed merchant, the current user's object id, the
        // "zallezoCode" intent extra and the API key. Uri.Builder encodes each value.
        Uri requestUri = Uri.parse(ZPEndPoints.get("req_premium")).buildUpon()
                .appendQueryParameter("merchant", "CustomZallezoCode")
                .appendQueryParameter("user_objectid", ZPUserManagerProvider.getUser().getObjectId())
                .appendQueryParameter("zallezo", getIntent().getStringExtra("zallezoCode"))
                .appendQueryParameter("x-zallezo-api-key", ZPEndPoints.ZPApiKey())
                .build();

        getWebView().loadUrl(requestUri.toString());

    }

    // Delegate implementation
    @Override
    public void onInternalRedirect(WebView view, String url) {
        // Any internal redirect reported by the base web view closes this activity.
        finish();
    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View v) {


    }

    @Override
    public String getFulfilmentTitle() {
        return "Custom Placely Code";
    }
}
