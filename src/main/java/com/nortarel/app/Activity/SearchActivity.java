/*
 * Shows search results in the product list layout, using the "title" extra as the query. onCreate
 * binds the views, fixes the header to "Search", starts loadProductData and hides the sort row and
 * its divider. loadProductData calls searchProducts asynchronously and fills the grid with a
 * SearchAdapter built from the response's "result" array. A missing or empty array, a parse
 * failure, a non-200 status or a network failure each produce a toast.
 */
package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Adapter.SearchAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {
    TextView tvTitle;
    GridView gvProduct;
    ImageView ivBack;

    SearchAdapter searchAdapter;
    JSONArray jsonArray;
    /**
     * Created with this at field initialisation; its progress and toast helpers are used from the
     * Retrofit callbacks.
     */
    Utility utility = new Utility(this);
    BaseApiInterface apiInterface;

    LinearLayout llSortBy;
    View vLine;
    public SearchActivity() {
        apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        // This extra is the search query, not the screen's title; the header text is set
        // separately.
        String title = getIntent().getExtras().getString("title");

        tvTitle = findViewById(R.id.tv_title);
        gvProduct = findViewById(R.id.gv_products);
        ivBack = findViewById(R.id.iv_back);
        llSortBy = findViewById(R.id.ll_sortBy);
        vLine = findViewById(R.id.v_line);

        utility.setFonts(new View[]{tvTitle});

        tvTitle.setText("Search");
        // The request runs asynchronously, so the back listener and the hidden views below are set
        // up before any result arrives.
        loadProductData(title);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The shared layout's sort controls are hidden because this screen offers no sorting.
        llSortBy.setVisibility(View.GONE);
        vLine.setVisibility(View.GONE);
    }

    private void loadProductData(String title) {
        utility.showProgress(false);
        // Only the query is filled in; the four remaining arguments are sent as empty strings.
        Call<ResponseBody> callService = apiInterface.searchProducts(title, "", "", "", "");
        callService.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // optJSONArray returns null when "result" is missing or is not an array,
                        // which leads to the "No Data" toast.
                        if (jsonObject.optJSONArray("result") != null) {
                            jsonArray = jsonObject.optJSONArray("result");
                            if (jsonArray.length() > 0) {
                                searchAdapter = new SearchAdapter(SearchActivity.this, jsonArray);
                                gvProduct.setAdapter(searchAdapter);
                            } else {
                                utility.showToast("No Data");
                            }
                        } else {
                            utility.showToast("No Data");
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON, or cannot be read, ends here.
                        utility.logger(e.toString());
                        utility.showToast("Error");
                    }
                } else {
                    utility.showToast("Error");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.showToast("Error");
                utility.logger(t.toString());
            }
        });
    }
}
