/*
 * Base activity that hosts a JavaScript-enabled WebView for order fulfilment pages. A subclass
 * calls initWebView from onCreate with a Delegate. The Delegate supplies the header title in
 * onStart and receives URLs in the internal redirect scheme. The WebViewClient intercepts those
 * redirects and tel: links, and toasts load errors. On an SSL error it shows a dialog whose two
 * buttons both cancel the load. Back presses are ignored, so the header's close item is the way
 * out, and the WebView is destroyed in onDestroy.
 */
package com.Zallezo.OrderFulfilments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Zallezo.Activities.ZPActivityInterface;
import com.Zallezo.Activities.ZPPostLoginActivity;
import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.R;

public abstract class ZPOrderFulfilmentBaseWebViewActivity extends ZPPostLoginActivity
		implements ZPActivityInterface, ZPHeaderFragment.OnHeaderFragmentInteractionListener
{
	/**
	 * Matched with startsWith, so any URL that begins with these characters is treated as
	 * internal, with or without a following colon.
	 */
	public static final	String 			kZPInternalRedirectScheme =  "comzippr";

	public interface Delegate {
		void onInternalRedirect (WebView webView, String url);
		String getFulfilmentTitle();
	}

	private Delegate mDelegate;
	private WebView mWebView;


	/**
	 * Must run before onStart, which reads mDelegate for the header title. It also sets the
	 * content layout through initActivity.
	 */
	protected void initWebView(Bundle savedInstanceState, Delegate aDelegate) {

		super.initActivity (savedInstanceState,R.layout.zp_activity_order_fulfilment_webview , this);
		final ProgressBar loadProgressBar = (ProgressBar)findViewById(R.id.web_load_progress);

		mDelegate = aDelegate;

		WebView serviceIntegrationWebView
				= (WebView) findViewById(R.id.service_integration_web_view);

		WebSettings webSettings = serviceIntegrationWebView.getSettings();
		// ADD SUPPORT FOR JS
		webSettings.setJavaScriptEnabled(true);
		serviceIntegrationWebView.setWebViewClient(new MyWebViewClient());

		mWebView = serviceIntegrationWebView;

		mWebView.setWebChromeClient(new WebChromeClient() {


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// The bar is hidden once a load reaches 100, and no code here shows it again for
				// later loads.
				if(newProgress == 100) {
					loadProgressBar.setVisibility(View.GONE);
				}
			}

		});
		// Clears any SSL decisions the WebView has remembered.
		mWebView.clearSslPreferences();
	}
	@Override
	protected void onStart () {
		super.onStart();

		// A close icon on the right, no left item, and the delegate's title.
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance (null, R.drawable.ic_close, mDelegate.getFulfilmentTitle());
        //show header
        getSupportFragmentManager ().beginTransaction ().replace (R.id.header_layout, headerFragment, "header_fragment").commit ();
	}

	public WebView getWebView() {
		return mWebView;
	}

	public void onHeaderFragmentLeftItemClicked (View v)
	{
		// DO NOTHING
	}

	@Override
	public void onHeaderFragmentRightItemClicked (View v)
	{
		finish();
	}


	@Override
	public void onLocalBroadcast(Intent intent) {
		
	}

	/**
	 * Both OK and Cancel cancel the request, so either choice leaves the page unloaded. Each
	 * checks the handler for null first.
	 */
	private void showError(final SslErrorHandler errorHandler) {
		final AlertDialog.Builder builder = new AlertDialog.Builder( this );
		String message = "The security certificate of this page is not trusted, so the page cannot be loaded.";
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if ( errorHandler != null ) {
					errorHandler.cancel();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if ( errorHandler != null ) {
					errorHandler.cancel();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where initWebView never ran. Child views are removed
		// before the WebView is destroyed.
		if (mWebView != null) {
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		super.onDestroy();
	}


	@Override
	public boolean hasAppMenuEntry ()
	{
		return false;
	}

	@Override
	public int getActionId ()
	{
		return 0;
	}
	/**
	 * super is not called, so back never finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		// DO NOTHING
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true stops the WebView from loading the URL itself.
			if ( url.startsWith(kZPInternalRedirectScheme) ) {
				mDelegate.onInternalRedirect ( view, url );
				return true;
			}

			// ACTION_DIAL opens the dialer with the number filled in but places no call.
			if(url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			}
			// false lets the WebView load every other URL normally.
			return false;
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error description is shown briefly, and the page is left as it is.
			Toast.makeText(view.getContext() , description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			showError(handler);
		}

	}

}
