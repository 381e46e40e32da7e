package com.qualeza.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeza.android.client.R;

/**
 * Shows one web page (extra "URL") under the title of extra "title". Started without extras, as
 * for the action com.qualeza.action.VIEW_LEGAL_INFO, it shows the terms page of the sign-up
 * screen.
 */
public class WebviewActivity extends BaseActivity {

    private static final String LEGAL_URL = "https://finance-app.example/legal/tos.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("URL");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.qualeza_t_c);
        }
        if (TextUtils.isEmpty(url)) {
            url = LEGAL_URL;
        }

        WebView webView = new WebView(this);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
