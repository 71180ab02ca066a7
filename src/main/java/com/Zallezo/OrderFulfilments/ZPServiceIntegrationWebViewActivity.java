/*
 * Order fulfilment screen that loads the order URL of a service integration model taken from the
 * intent and closes itself on any internal redirect.
 */
package com.Zallezo.OrderFulfilments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.Zallezo.Common.ZPConstants;
import com.Zallezo.Services.ZPServiceIntegrationModel;

public class ZPServiceIntegrationWebViewActivity extends ZPOrderFulfilmentBaseWebViewActivity
										implements ZPOrderFulfilmentBaseWebViewActivity.Delegate
{

	ZPServiceIntegrationModel integrationModel;


	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// The model is read after initWebView. This works because getFulfilmentTitle is called
		// only later, in onStart.
		super.initWebView(savedInstanceState, this);
		integrationModel = getIntent().getParcelableExtra(ZPConstants.BundleKeys.serviceIntegrationModel);
		getWebView().loadUrl(integrationModel.getOrderUrl());
	}

	@Override
	public void onHeaderFragmentRightOptionItemClicked(View v) {

	}

	@Override
	public void onInternalRedirect(WebView webView, String url) {
			// The redirect URL itself is not read; any internal redirect just closes the screen.
			this.finish();
	}

	@Override
	public String getFulfilmentTitle() {
		return integrationModel.getTitle();
	}

}
