/*
 * Shows one web page in a WebView built in code, taking the link and an optional title from the
 * intent; Up closes the screen.
 */
package com.jaltavik.musiccloud.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page from the "web_view_link" extra; the "title" extra (may be empty) names the action bar.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Setting a WebViewClient makes links and redirects load inside this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String title = getIntent().getStringExtra("title");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A null or empty title leaves the action bar's default title.
            if (title != null && !title.isEmpty()) {
                getSupportActionBar().setTitle(title);
            }
        }
        String link = getIntent().getStringExtra("web_view_link");
        // Without a link the view stays blank.
        if (link != null) {
            webView.loadUrl(link);
        }
    }

    /**
     * Returning true marks Up as handled here, so the superclass never sees it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
