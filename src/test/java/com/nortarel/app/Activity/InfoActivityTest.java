/*
 * Taps each of the six info rows in turn. Each row's intent must carry a page URL built from the
 * test server root plus the page name and .html. A browser screen is then started with that
 * intent, and its title and the URL its WebView last loaded are checked. The three arrays are
 * parallel and indexed by row.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;

public class InfoActivityTest extends TestSupport {

    @Test
    public void eachRowOpensItsPageFromTheApiServerUnderItsLabel() {
        InfoActivity info = start(InfoActivity.class);
        int[] rows = {R.id.ll_acd, R.id.ll_cp, R.id.ll_eula, R.id.ll_pp, R.id.ll_terms_condtion, R.id.ll_faq};
        String[] pages = {"adult-content-disclaimer", "cookies-policy", "eula", "privacy-policy", "terms-conditions", "faq"};
        String[] labels = {"Adult Content Disclaimer", "Cookies Policy", "EULA", "Privacy Policy", "Terms and Conditions", "FAQ"};
        for (int i = 0; i < rows.length; i++) {
            info.findViewById(rows[i]).performClick();
            Intent page = nextActivity(info);
            // The URL is built under the test server's root, so each page is served locally.
            assertEquals(server.url("/" + pages[i] + ".html").toString(), page.getStringExtra("url"));
            BrowserActivity browser = start(BrowserActivity.class, page);
            assertEquals(labels[i], ((TextView) browser.findViewById(R.id.tv_title)).getText().toString());
            // Robolectric's WebView shadow records the last URL passed to load, which must equal
            // the intent's url extra.
            assertEquals(page.getStringExtra("url"), shadowOf((WebView) browser.findViewById(R.id.wv_browser)).getLastLoadedUrl());
        }
    }
}
