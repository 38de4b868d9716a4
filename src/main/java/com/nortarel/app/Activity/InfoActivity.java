/*
 * Presents an information menu whose six rows each open a page in BrowserActivity. onCreate binds
 * the back icon, the title, six labels and their row containers, applies the app font to the
 * labels, and gives each row a click listener. Each listener starts BrowserActivity with two
 * extras: a URL made by appending a fixed HTML file name to the API client's base URL, and the row
 * label's current text as the title. The back icon just finishes this screen.
 */
package com.nortarel.app.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

public class InfoActivity extends AppCompatActivity {
    ImageView ivBack;
    TextView tvAcd, tvCp, tvEula, tvPp, tvTs, tvFaq, tvTitle;
    LinearLayout llAcd, llCp, llEula, llPp, llTs, llFaq;
    Utility utility = new Utility(this);
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_center);
        // The pages are served beside the API, at the app's base URL setting.
        final String pages = BaseApiClient.getBaseClient().baseUrl().toString();
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvAcd = findViewById(R.id.tv_acd);
        tvCp = findViewById(R.id.tv_cp);
        tvEula = findViewById(R.id.tv_eula);
        tvPp = findViewById(R.id.tv_pp);
        tvTs = findViewById(R.id.tv_terms_condition);
        tvFaq = findViewById(R.id.tv_faq);

        llAcd = findViewById(R.id.ll_acd);
        llCp = findViewById(R.id.ll_cp);
        llEula = findViewById(R.id.ll_eula);
        llPp = findViewById(R.id.ll_pp);
        llTs = findViewById(R.id.ll_terms_condtion);
        llFaq = findViewById(R.id.ll_faq);

        // Only the text views get the font; the LinearLayout rows, not the labels, carry the click
        // listeners set below.
        utility.setFonts(new View[]{tvTitle, tvAcd, tvCp, tvEula, tvPp, tvTs, tvFaq});

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whichever screen started this one; no result is set.
                finish();
            }
        });

        // The six row listeners differ only in file name and label, so adding a page needs a row
        // id in the layout, a file name here and a label added to the font list above.
        llAcd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
                // Plain concatenation works because Retrofit requires a base URL whose path ends
                // in a slash, so a base path of /api/ yields /api/adult-content-disclaimer.html.
                // The extra keys "url" and "title" have to match the names BrowserActivity reads.
                intent.putExtra("url", pages + "adult-content-disclaimer.html");
                // The label is read at click time, so a translated or changed label string becomes
                // the browser title with no edit here.
                intent.putExtra("title", tvAcd.getText().toString());
                startActivity(intent);
            }
        });

        llCp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
                intent.putExtra("url", pages + "cookies-policy.html");
                intent.putExtra("title", tvCp.getText().toString());
                startActivity(intent);
            }
        });

        llEula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
                intent.putExtra("url", pages + "eula.html");
                intent.putExtra("title", tvEula.getText().toString());
                startActivity(intent);
            }
        });

        llPp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
                intent.putExtra("url", pages + "privacy-policy.html");
                intent.putExtra("title", tvPp.getText().toString());
                startActivity(intent);
            }
        });

        llTs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
                intent.putExtra("url", pages + "terms-conditions.html");
                intent.putExtra("title", tvTs.getText().toString());
                startActivity(intent);
            }
        });

        llFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, BrowserActivity.class);
                intent.putExtra("url", pages + "faq.html");
                intent.putExtra("title", tvFaq.getText().toString());
                startActivity(intent);
            }
        });
    }
}
