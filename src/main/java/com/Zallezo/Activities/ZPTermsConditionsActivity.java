/*
 * Shows the terms page in a WebView with JavaScript enabled, below a header whose left item closes
 * the screen. The header's right button is hidden on each resume.
 */
package com.Zallezo.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.Zallezo.Fragments.ZPHeaderFragment;
import com.Zallezo.Helpers.ZPFragmentHelper;
import com.Zallezo.R;

/**
 * Terms and conditions activity to load the terms and conditions of the application.
 */
public class ZPTermsConditionsActivity extends ZPPreloginActivity implements ZPHeaderFragment.OnHeaderFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Comes before setContentView so the title bar is removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zpterms_conditions);
        // The header is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null)
            ZPFragmentHelper.addHeaderFragment(getSupportFragmentManager(), R.id.header_fragment_container);

        WebView webView = (WebView) findViewById(R.id.termsofuse);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.terms.example/privacy.php");
    }

    @Override
    protected void onResume() {
        super.onResume();

        ZPHeaderFragment headerFragment = (ZPHeaderFragment) ZPFragmentHelper.getFragment(getSupportFragmentManager(), R.id.header_fragment_container);
        // The header may not be attached yet, so the right button is only hidden when the fragment
        // is found.
        if (headerFragment != null) {
            headerFragment.setRightButtonVisibility(View.GONE);
        }
    }

    @Override
    public void onHeaderFragmentLeftItemClicked(View v) {
        finish();
    }

    @Override
    public void onHeaderFragmentRightItemClicked(View v) {

    }

    @Override
    public void onHeaderFragmentRightOptionItemClicked(View view) {

    }
}
