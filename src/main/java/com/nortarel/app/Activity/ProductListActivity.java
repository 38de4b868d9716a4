/*
 * Shows a grid of magazine products loaded page by page from one of four API endpoints, chosen by
 * the "title" extra. Each request sends the logged-in customer id with the current sort key and
 * page number. Parsed rows are appended to the shared jsonArray. After a reset, the first response
 * builds a new adapter over that array. Three sort buttons, a "product.list" broadcast and
 * FavInterface callbacks all reset the list and reload page 1 through refreshFavList. Scrolling
 * asks for further pages while the loaded count is a multiple of 20.
 */
package com.nortarel.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nortarel.app.Adapter.ProductAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Interface.FavInterface;
import com.nortarel.app.Library.EndlessScrollListener;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductListActivity extends AppCompatActivity implements FavInterface {
    Utility utility = new Utility(this);
    TextView tvTitle, tvSort;
    String title, page;
    GridView gvProduct;
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    ProductAdapter productAdapter;
    ImageView ivBack, ivLatest, ivName, ivPrice;
    /**
     * Holds every row loaded since the last reset, across all pages; refreshFavList swaps in a new
     * empty array before a reload.
     */
    JSONArray jsonArray;
    /**
     * Index of the active sort button, matching the array order passed to selectSort: 0 latest, 1
     * name, 2 price.
     */
    int selectedPosition = 0;
    /**
     * Each button keeps its own direction, so returning to a button restores the direction it last
     * had. latestAsc starts false, so the first load is newest first. isFirstTime true means the
     * next response creates and sets a new adapter.
     */
    boolean latestAsc = false, nameAsc = true, priceAsc = true, isFirstTime = true;
    String sortBy = KeyWord.SearcKeyword.LATEST;
    /**
     * Registered for "product.list" in onCreate; any such broadcast discards the loaded rows and
     * reloads page 1 with the current sort.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFavList();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        // getExtras() must be non-null here. A title matching none of the four cases below sends
        // no request at all.
        title = getIntent().getExtras().getString("title");
        page = getIntent().getExtras().getString("page");
        tvTitle = findViewById(R.id.tv_title);
        tvSort = findViewById(R.id.tv_sort);
        gvProduct = findViewById(R.id.gv_products);

        ivBack = findViewById(R.id.iv_back);
        ivLatest = findViewById(R.id.iv_lates);
        ivName = findViewById(R.id.iv_name);
        ivPrice = findViewById(R.id.iv_price);


        utility.setFonts(new View[]{tvTitle, tvSort});
        tvTitle.setText(title);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        jsonArray = new JSONArray();
        // Installs the scroll listener before the first load; initiateData installs a fresh one
        // again once the first response arrives.
        setAdapterListener();
        try {
            JSONObject object = new JSONObject();
            // The same body, holding only custId, is built for every request; page and sort travel
            // as separate arguments.
            object.put("custId", utility.getLoggedInUser().getId());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            switch (title) {
                case "Popular Magazines":
                    getSellingData(requestBody, sortBy, 1);
                    break;
                case "Latest Magazines":
                    getLatestData(requestBody, sortBy, 1);
                    break;
                case "Featured Magazines":
                    getFeaturedData(requestBody, sortBy, 1);
                    break;
                case "All Magazines":
                    getAllProduct(requestBody, sortBy, 1);
                    break;
            }
            // Registration is reached only if nothing above it in the try block threw.
            IntentFilter intentFilter = new IntentFilter("product.list");
            registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception e) {
            utility.logger(e.toString());
        }

        ivLatest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPosition == 0) {
                    latestAsc = !latestAsc;
                } else {
                    selectSort(new ImageView[]{ivLatest, ivName, ivPrice}, 0);
                }
                initiateSort();
            }
        });

        ivName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPosition == 1) {
                    nameAsc = !nameAsc;
                } else {
                    selectSort(new ImageView[]{ivLatest, ivName, ivPrice}, 1);
                }
                initiateSort();
            }
        });

        ivPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPosition == 2) {
                    priceAsc = !priceAsc;
                } else {
                    selectSort(new ImageView[]{ivLatest, ivName, ivPrice}, 2);
                }
                initiateSort();
            }
        });

    }

    private void setAdapterListener() {
        gvProduct.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // A further page is requested only while the loaded count is an exact multiple of
                // 20. For example, 40 rows trigger a request but 35 do not. A count of 0 also
                // passes this test.
                if (totalItemsCount % 20 == 0) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("custId", utility.getLoggedInUser().getId());
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
                        switch (title) {
                            case "Popular Magazines":
                                getSellingData(requestBody, sortBy, page);
                                break;
                            case "Latest Magazines":
                                getLatestData(requestBody, sortBy, page);
                                break;
                            case "Featured Magazines":
                                getFeaturedData(requestBody, sortBy, page);
                                break;
                            case "All Magazines":
                                getAllProduct(requestBody, sortBy, page);
                                break;
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }
                return true;
            }
        });
    }

    /**
     * Maps the selected button and its direction to an icon and a sortBy value, then reloads from
     * page 1. The white tint marks the selected button against the accent tint that selectSort
     * gives all three.
     */
    private void initiateSort() {
        isFirstTime = true;
        if (selectedPosition == 0) {
            // Latest uses an inverted flag: latestAsc true means oldest first (OLDEST), false
            // means newest first (LATEST).
            ivLatest.setColorFilter(ContextCompat.getColor(this, R.color.white));
            if (latestAsc) {
                ivLatest.setImageResource(R.drawable.ic_latest_asc);
                sortBy = KeyWord.SearcKeyword.OLDEST;
            } else {
                ivLatest.setImageResource(R.drawable.ic_latest_desc);
                sortBy = KeyWord.SearcKeyword.LATEST;
            }
        } else if (selectedPosition == 1) {
            ivName.setColorFilter(ContextCompat.getColor(this, R.color.white));
            if (nameAsc) {
                ivName.setImageResource(R.drawable.ic_name_asc);
                sortBy = KeyWord.SearcKeyword.NAME_ASC;
            } else {
                ivName.setImageResource(R.drawable.ic_name_desc);
                sortBy = KeyWord.SearcKeyword.NAME_DESC;
            }
        } else if (selectedPosition == 2) {
            ivPrice.setColorFilter(ContextCompat.getColor(this, R.color.white));
            if (priceAsc) {
                ivPrice.setImageResource(R.drawable.ic_price_asc);
                sortBy = KeyWord.SearcKeyword.PRICE_LOWEST;
            } else {
                ivPrice.setImageResource(R.drawable.ic_price_desc);
                sortBy = KeyWord.SearcKeyword.PRICE_HIGHEST;
            }
        }
        refreshFavList();
    }

    /**
     * Records the new position and tints every button with the accent color; initiateSort, which
     * always runs next, then turns the chosen one white.
     */
    private void selectSort(ImageView[] views, int pos) {
        selectedPosition = pos;
        for (int a = 0; a < views.length; a++) {
            views[a].setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering assumes onCreate reached registerReceiver.
        unregisterReceiver(broadcastReceiver);
        // Sends two bare broadcasts with no extras, "browse.page" and "store.page", so whatever
        // listens for them can react when this screen closes.
        Intent intent = new Intent();
        intent.setAction("browse.page");
        sendBroadcast(intent);

        Intent intent1 = new Intent();
        intent1.setAction("store.page");
        sendBroadcast(intent1);
    }

    /**
     * Shows progress, then enqueues the request; the page number is sent as a string. A 200
     * response body is parsed and handed to initiateData. Unlike the other three loaders, a
     * non-200 code is only logged here, and failures are logged as well as hiding progress.
     */
    private void getAllProduct(RequestBody requestBody, String sortBy, int currentPage) {
        utility.showProgress(false);
        Call<ResponseBody> responseBodyCall = apiInterface.allProducts(requestBody, sortBy, String.valueOf(currentPage));
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                // isSuccessful accepts any 2xx code, so the extra check narrows acceptance to
                // exactly 200; other 2xx codes fall to the else branch.
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        // Parse or read errors are caught and logged, leaving the grid as it was.
                        JSONObject object = new JSONObject(response.body().string());
                        initiateData(object);
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.logger(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.logger(t.toString());
            }
        });
    }

    /**
     * Same flow as getAllProduct but on the latest-products endpoint. A non-200 code is shown to
     * the user as a toast, and a failure only hides progress, with nothing logged.
     */
    private void getLatestData(RequestBody requestBody, String sortBy, int currentPage) {
        utility.showProgress(false);
        Call<ResponseBody> responseBodyCall = apiInterface.getLatestProduct(requestBody, sortBy, String.valueOf(currentPage));
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();

                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        initiateData(object);
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.showToast(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
            }
        });
    }

    /**
     * Same flow as getLatestData, on the featured-products endpoint.
     */
    private void getFeaturedData(RequestBody requestBody, String sortBy, int currentPage) {
        utility.showProgress(false);
        Call<ResponseBody> responseBodyCall = apiInterface.featuredProducts(requestBody, sortBy, String.valueOf(currentPage));
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();

                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        initiateData(object);
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.showToast(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
            }
        });
    }

    /**
     * Appends each row of the response's "result" array, after utility.filterAndroidContent, to
     * jsonArray. The adapter is built only on the first response after a reset; later pages just
     * notify it of the grown array.
     */
    private void initiateData(JSONObject responseObject) {
        JSONArray jsonArrays = utility.filterAndroidContent(responseObject.optJSONArray("result"));
        for (int a = 0; a < jsonArrays.length(); a++) {
            jsonArray.put(jsonArrays.optJSONObject(a));
        }
        if (isFirstTime) {
            // The adapter receives the accumulated array, this activity as its FavInterface, and
            // the page extra from the intent.
            productAdapter = new ProductAdapter(this, jsonArray, this, page);
            gvProduct.setAdapter(productAdapter);
            // Cleared here so later pages reuse this adapter; initiateSort and refreshFavList set
            // it back to true.
            isFirstTime = !isFirstTime;
            setAdapterListener();
        }
        productAdapter.notifyDataSetChanged();
        // Scrolls back near the newly appended block. For example, 60 rows after appending 20
        // gives 60 - 20 - 9 = 31. With 20 rows or fewer the grid jumps to position 0.
        gvProduct.setSelection(jsonArray.length() > 20 ? jsonArray.length() - jsonArrays.length() - 9 : 0);
    }

    /**
     * Same flow as getLatestData, on the best-selling endpoint.
     */
    private void getSellingData(RequestBody requestBody, String sortBy, int currentPage) {
        utility.showProgress(false);
        Call<ResponseBody> responseBodyCall = apiInterface.bestSellingProduct(requestBody, sortBy, String.valueOf(currentPage));
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();

                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        initiateData(object);
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.showToast(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
            }
        });
    }

    @Override
    public void refreshFavList() {
        try {
            // Replaces rather than clears the array, so rows appended by the next response start
            // from empty; isFirstTime makes that response give the grid an adapter over it.
            jsonArray = new JSONArray();
            isFirstTime = true;
            JSONObject object = new JSONObject();
            object.put("custId", utility.getLoggedInUser().getId());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            switch (title) {
                case "Popular Magazines":
                    getSellingData(requestBody, sortBy, 1);
                    break;
                case "Latest Magazines":
                    getLatestData(requestBody, sortBy, 1);
                    break;
                case "Featured Magazines":
                    getFeaturedData(requestBody, sortBy, 1);
                    break;
                case "All Magazines":
                    getAllProduct(requestBody, sortBy, 1);
                    break;
            }
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }
}
