package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

/**
 * Shows one web page inside the app. Opened with the extras "url" (the page) and "title" (shown
 * in the bar), as InfoActivity's rows pass them.
 */
public class BrowserActivity extends AppCompatActivity {
    Utility utility = new Utility(this);
    ImageView ivBack;
    TextView tvTitle;
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        webView = findViewById(R.id.wv_browser);
        utility.setFonts(new View[]{tvTitle});

        String url = getIntent().getStringExtra("url");
        tvTitle.setText(getIntent().getStringExtra("title"));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Links followed from the page stay in this view instead of opening another browser.
        webView.setWebViewClient(new WebViewClient());
        if (url != null)
            webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
