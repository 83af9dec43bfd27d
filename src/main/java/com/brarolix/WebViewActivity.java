/*
 * Opens a web page in an in-app WebView under a title bar. The title comes from the "title" extra,
 * or the app name when that extra is empty. The page is loaded by POST when a "postData" byte
 * array is given and by GET otherwise. The back key steps back through the page history before it
 * closes the screen.
 */
package com.brarolix;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brarolix.utils.LogUtils;

/**
 * 网页：shows the page of extra "url" (banners, portal activities), posting extra "postData" when given, under the title of extra "title".
 */
public class WebViewActivity extends Activity {

    public static final String TAG = WebViewActivity.class.getSimpleName();
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        ((TextView) findViewById(R.id.tv_title)).setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        findViewById(R.id.iv_setting).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open in this screen, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        LogUtils.d(TAG, "url=" + url);
        // postUrl sends these bytes as the request body. Without them the url is loaded with a
        // plain GET.
        byte[] postData = getIntent().getByteArrayExtra("postData");
        if (postData != null) {
            mWebView.postUrl(url, postData);
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's own history first and finishes the activity only from the first
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
