/*
 * Shows one product's details fetched from the server and lets the user add it to the cart or
 * toggle it in the wishlist. onCreate reads the product id and caller page from the intent, binds
 * the views and calls getProduct, or calls refreshToken first when the stored token has expired;
 * refreshToken then resumes the waiting request by its task name. getProduct fills the views and
 * keeps the parsed result in jsonResult and jsonImage, which the wishlist, cart, review and image
 * pager code read later. Wishlist changes and a review broadcast call getProduct again, and
 * onDestroy broadcasts to the calling screen so it can refresh.
 */
package com.nortarel.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.io.File;
import java.io.IOException;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every network call here goes through the same gate: if utility.isTokenExpired() it first runs
 * refreshToken with a task name, otherwise it calls the request method directly.
 */
public class ProductActivity extends AppCompatActivity {
    RelativeLayout rlImage;
    LinearLayout llFav, llCart;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    ImageView ivBack, ivFav;
    TextView tvTitle, tvName, tvViewReview, tvFav, tvPrice, tvOriginPrice;
    TextView tvStock, tvReviews, tvDescLabel, tvDesc, tvCategory, tvTotalPage;
    TextView tvFileSize, tvPublisher, tvCart,  tvLanguage;
    MaterialRatingBar mrbRating;
    FlexboxLayout fbCategory;
    Utility utility = new Utility(this);
    /**
     * Product "result" object from the last successful getProduct; stays null until that response
     * arrives, and the wishlist, cart and review handlers read it at click time, so they see the
     * latest reload.
     */
    JSONObject jsonResult;
    /**
     * Image URL array from the same response; the pager adapter and the dots both take their size
     * from it.
     */
    JSONArray jsonImage;
    BaseApiInterface baseApiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    /**
     * productId comes from the launching intent; wishlistId is set from the product response and
     * sent by deleteWishlist.
     */
    String productId, wishlistId;
    User user;
    Authentication authenticationMain;
    /**
     * Task names passed to refreshToken; its switch matches these exact strings to pick which
     * request to resume.
     */
    private static final String GET_PRODUCT = "getProduct";
    private static final String ADD_WISHLIST = "addWishlist";
    private static final String DELETE_WISHLIST = "deleteWishlist";
    private static final String ADD_CART = "addCart";
    String storagePath = Environment.getExternalStorageDirectory() + "/zeero";
    File files[];
    String page;
    LinearLayout dotsLayout;
    TextView dots[];
    /**
     * True when the screen was opened with type "Favourite"; the wishlist toggle is then hidden.
     */
    boolean isFavourite = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once, to match the unregistering in onDestroy, so a "refresh.product.review"
        // broadcast (sent while the review screen is in front) reloads the product once.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.product.review");
        registerReceiver(broadcastReceiver, intentFilter);
        try {
            setContentView(R.layout.activity_product);
            authenticationMain = utility.getAccessToken();
            user = utility.getLoggedInUser();
            // getExtras() is assumed non-null; without extras the exception lands in the catch
            // below and only gets logged.
            productId = getIntent().getExtras().getString("productId");
            page = getIntent().getExtras().getString("page");
            // The outer hasExtra check keeps equals() from running on a missing "type" value.
            if (getIntent().hasExtra("type"))
                if (getIntent().getExtras().getString("type").equals("Favourite"))
                    isFavourite = true;
            rlImage = findViewById(R.id.rl_image);
            llFav = findViewById(R.id.ll_fav);
            llCart = findViewById(R.id.ll_cart);
            viewPager = findViewById(R.id.vp_image);
            ivBack = findViewById(R.id.iv_back);
            ivFav = findViewById(R.id.iv_fav);
            dotsLayout = findViewById(R.id.layoutDots);
            tvTitle = findViewById(R.id.tv_title);
            tvName = findViewById(R.id.tv_name);
            tvFav = findViewById(R.id.tv_fav);
            mrbRating = findViewById(R.id.mrb_rating);
            tvPublisher = findViewById(R.id.tv_publisher);
            tvPrice = findViewById(R.id.tv_price);
            tvCart = findViewById(R.id.tv_cart);
            tvOriginPrice = findViewById(R.id.tv_original_price);
            tvStock = findViewById(R.id.tv_stock);
            tvReviews = findViewById(R.id.tv_reviews);
            tvDescLabel = findViewById(R.id.tv_description_label);
            tvDesc = findViewById(R.id.tv_description);
            tvCategory = findViewById(R.id.tv_category);
            tvTotalPage = findViewById(R.id.tv_total_page);
            tvFileSize = findViewById(R.id.tv_file_size);
            tvLanguage = findViewById(R.id.tv_language);
            tvViewReview = findViewById(R.id.tv_view_review);
            fbCategory = findViewById(R.id.fb_category);
            // Adds the strike-through flag to the existing paint flags so the original price is
            // drawn crossed out next to the current price.
            tvOriginPrice.setPaintFlags(tvOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            utility.setFonts(new View[]{
                    tvTitle, tvName, tvPublisher, tvViewReview, tvFav, tvPrice, tvCart, tvStock, tvReviews,
                    tvDescLabel, tvDesc, tvCategory, tvLanguage, tvTotalPage, tvFileSize

            });
            // The image area gets a 3:2 box from the screen width; integer division runs first, so
            // w = 1080 gives 360 * 2 = 720 and w = 1081 also gives 720.
            int w = utility.getScreenRes().get(KeyWord.SCREEN_WIDTH);
            int h = (w / 3) * 2;
            ViewGroup.LayoutParams params = rlImage.getLayoutParams();
            params.width = w;
            params.height = h;
            rlImage.setLayoutParams(params);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Loads the product as soon as the views are bound, refreshing the token first when it
            // has expired.
            if (utility.isTokenExpired())
                refreshToken(GET_PRODUCT);
            else
                getProduct();
            // Cart clicks go through the same expiry check and resume through ADD_CART after a
            // refresh.
            llCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (utility.isTokenExpired())
                        refreshToken(ADD_CART);
                    else
                        addToCart();
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Renews the session with the stored refresh token, user id and device id, then continues the
     * pending request named by task.
     */
    private void refreshToken(String task) {
        utility.showProgress(false);
        // The user and token are read in onCreate, so both must be present before any refresh.
        baseApiInterface.refreshToken(authenticationMain.getRefreshToken(),
                user.getId(), utility.getDeviceInfo().get("Id"))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        utility.hideProgress();
                        // Any non-200 reply goes to the else branch, which treats the session as
                        // over and navigates to MainActivity.
                        if (response.code() == 200 && response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                // A body code of 318 ends the session through
                                // utility.logOutAndClear and skips the stored token and the
                                // pending task.
                                if (jsonObject.optInt("code") == 318) {
                                    utility.logOutAndClear();
                                } else {
                                    JSONObject jsonResult = jsonObject.optJSONObject("result");
                                    Authentication responseAuthenticaton = new Authentication();
                                    responseAuthenticaton.setAccessToken(jsonResult.optString("access_token"));
                                    // Stores an absolute expiry time in milliseconds: expires_in
                                    // of 3600 becomes now + 3,600,000.
                                    responseAuthenticaton.setExpiresIn(System.currentTimeMillis() + (jsonResult.optInt("expires_in") * 1000L));
                                    responseAuthenticaton.setTokenType(jsonResult.optString("token_type"));
                                    responseAuthenticaton.setRefreshToken(jsonResult.optString("refresh_token"));
                                    utility.setAccessToken(responseAuthenticaton);

                                    // Re-reads the token that was just saved so addToWishList,
                                    // which sends authenticationMain, uses the new access token.
                                    authenticationMain = utility.getAccessToken();
                                    // Resume the request that was waiting for a fresh token
                                    switch (task) {
                                        case GET_PRODUCT: {
                                            getProduct();
                                        }
                                        break;
                                        case ADD_WISHLIST: {
                                            addToWishList();
                                        }
                                        break;
                                        case DELETE_WISHLIST:
                                            deleteWishlist();
                                            break;
                                        case ADD_CART:
                                            addToCart();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                utility.logger(e.toString());
                            }
                        } else {
                            // Network success with a bad status and a transport failure both end
                            // the same way: a toast and a jump back to MainActivity.
                            utility.showToast("Token Expired");
                            clearAllAndLogout();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        utility.hideProgress();
                        utility.logger(t.toString());
                        utility.showToast("Token Expired");
                        clearAllAndLogout();
                    }
                });
    }

    /**
     * Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity in the task
     * comes to the front with the screens above it closed.
     */
    private void clearAllAndLogout() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The "page" extra names the screen that opened this one; each known value maps to a
        // broadcast that refreshes that screen, and an unknown or missing page sends nothing.
        if (page != null) {
            switch (page) {
                case "list":
                    sendBroadcast(new Intent("product.list"));
                    break;
                case "store":
                    sendBroadcast(new Intent("store.page"));
                    break;
                case "browse":
                    sendBroadcast(new Intent("browse.page"));
                    break;
            }
        }
        // Pairs with the registerReceiver call in onCreate; the receiver must be unregistered
        // before the activity goes away.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Posts the product id and customer id as JSON, then on success rebuilds every product view
     * from the reply. Callers outside a try must handle its declared Exception.
     */
    private void getProduct() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("proid", productId);
        jsonObject.put("custId", utility.getLoggedInUser().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        utility.showProgress(false);
        // The device id goes along with each request; the reply is handled on the callback, so
        // views are only touched after the response arrives.
        baseApiInterface.productbyId(body, utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            // Replaces the shared result, so later clicks and the pager see this
                            // reply rather than an earlier one.
                            jsonResult = jsonObject.optJSONObject("result");
                            jsonImage = jsonResult.optJSONArray("images");
                            // The pager and dots are only set up when there is at least one image;
                            // a missing "images" array throws here and ends in the "Parse Error"
                            // toast.
                            if (jsonImage.length() > 0) {
                                addBottomDots(0);
                                viewPagerAdapter = new ViewPagerAdapter();
                                viewPager.setAdapter(viewPagerAdapter);
                                viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
                            }
                            tvTitle.setText(utility.makeFirstLetterUpperCase(jsonResult.optString("name")));
                            tvName.setText(utility.makeFirstLetterUpperCase(jsonResult.optString("name")));
                            // A step of 0.1 lets the bar show tenths, matching the two-digit
                            // progress built from the rating string below.
                            mrbRating.setStepSize(0.1f);
                            // Rating digits without the dot, e.g. "4.5" becomes 45; a whole "4" is
                            // read as "4.0" and a missing one as ".0", so they give 40 and 0
                            String rating = jsonResult.optString("rating");
                            if (!rating.contains("."))
                                rating = rating + ".0";
                            rating = rating.replace(".", "");
                            if (rating.length() > 2)
                                rating = rating.substring(0, 2);
                            // A rating with more digits is cut to two, e.g. "4.55" becomes "455"
                            // and then 45; a non-numeric rating makes parseInt throw and shows
                            // "Parse Error".
                            mrbRating.setProgress(Integer.parseInt(rating));
                            // Returning true consumes every touch, so the rating bar is
                            // display-only.
                            mrbRating.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            // optString yields the text "null" when the server sends JSON null,
                            // which is shown as N/A.
                            tvPublisher.setText(jsonResult.optString("publisherName").equals("null") ? "Publisher: N/A" : "Publisher: " + utility.makeFirstLetterUpperCase(jsonResult.optString("publisherName")));
                            tvPrice.setText(jsonResult.optString("price"));
                            tvOriginPrice.setText(jsonResult.optString("originalPrice"));
                            // Downloadable products show a file size and hide stock; every other
                            // type shows stock and hides the file size.
                            if (jsonResult.optString("type").equals("downloadable")) {
                                tvStock.setVisibility(View.GONE);
                                tvCategory.setText("Category: Digital");
                                tvFileSize.setVisibility(View.VISIBLE);
                                tvFileSize.setText("File Size: " + jsonResult.optString("filesize"));
                            } else {
                                tvStock.setVisibility(View.VISIBLE);
                                tvCategory.setText("Category: Hardcopy");
                                tvFileSize.setVisibility(View.GONE);
                            }
                            tvTotalPage.setText("Total Pages: " + jsonResult.optString("totalPages"));
                            tvStock.setText("Availability: In Stock");
                            // The count is the length of the reviews array; if the array is
                            // missing the call throws and the screen reports "Parse Error".
                            tvReviews.setText("(" + String.valueOf(jsonResult.optJSONArray("reviews").length()) + " Reviews)");
                            // Each line break is doubled, so "a\nb" shows as "a", a blank line,
                            // then "b".
                            String desc = jsonResult.optString("description").replaceAll("\n", "\n\n");
                            tvDesc.setText(desc);
                            // The "language" array is drawn as badges in the category flexbox.
                            addCategoriesInLayout(jsonResult.optJSONArray("language"));
                            // When both prices match there is no discount, so the struck-through
                            // original price is hidden.
                            if (jsonResult.optString("originalPrice").equals(jsonResult.optString("price")))
                                tvOriginPrice.setVisibility(View.GONE);
                            if (!isFavourite) {
                                llFav.setVisibility(View.VISIBLE);
                                // The heart icon follows the server's "wishlist" flag, compared as
                                // the string "true".
                                if (jsonResult.optString("wishlist").equals("true")) {
                                    ivFav.setImageResource(R.drawable.ic_favorite);
                                    wishlistId = jsonResult.optString("wishlist_id");
                                } else {
                                    ivFav.setImageResource(R.drawable.ic_favorite_not);
                                    wishlistId = jsonResult.optString("wishlist_id");
                                }
                                llFav.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The flag is read again at click time, so after a
                                            // reload the same button switches between add and
                                            // remove.
                                            if (jsonResult.optString("wishlist").equals("true")) {
                                                if (utility.isTokenExpired())
                                                    refreshToken(DELETE_WISHLIST);
                                                else
                                                    deleteWishlist();
                                            } else {
                                                if (utility.isTokenExpired())
                                                    refreshToken(ADD_WISHLIST);
                                                else
                                                    addToWishList();
                                            }
                                        } catch (Exception e) {
                                            utility.logger(e.toString());
                                        }
                                    }
                                });
                            } else
                                llFav.setVisibility(View.GONE);

                            // Opens the review screen with the reviews and the user's review
                            // state; the default extras cover replies that lack the per-user keys.
                            tvViewReview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ProductActivity.this, ReviewActivty.class);
                                    intent.putExtra("review_list", jsonResult.optJSONArray("reviews").toString());
                                    intent.putExtra("productId", jsonResult.optString("id"));
                                    intent.putExtra("canReview", jsonResult.optString("canReview"));
                                    intent.putExtra("reviewed", jsonResult.optString("reviewed"));
                                    intent.putExtra("ratedByUser", jsonResult.has("ratedByUser") ? jsonResult.optString("ratedByUser") : "0");
                                    intent.putExtra("reviewedByUser", jsonResult.has("reviewedByUser") ? jsonResult.optString("reviewedByUser") : "You haven't reviewed yet");
                                    startActivity(intent);
                                }
                            });
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                        utility.showToast("Parse Error");
                    }
                } else {
                    // A non-200 reply shows just the HTTP status code.
                    utility.showToast(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.showToast("HTTP Error");
                utility.logger(t.toString());
            }
        });
    }


    /**
     * Removes this product from the wishlist by the wishlistId from the last getProduct, then
     * reloads the product and notifies the list screen.
     */
    private void deleteWishlist() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("wishlistId", wishlistId);
        // The token comes straight from storage here, while addToWishList uses the cached
        // authenticationMain.
        jsonObject.put("token", utility.getAccessToken().getAccessToken());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        utility.showProgress(false);
        baseApiInterface.deleteWishlist(body, user.getId(), utility.getDeviceInfo().get("Id")
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            // Reloading refreshes the heart icon and jsonResult, and the
                            // "product.list" broadcast lets the list screen update its own
                            // wishlist state.
                            getProduct();
                            sendBroadcast(new Intent("product.list"));
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }
                else {
                    utility.showToast(String.valueOf(response.code()));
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
     * Adds the product to the wishlist using the id from jsonResult, so it needs a finished
     * getProduct, then shows the server status, reloads and notifies the list screen.
     */
    private void addToWishList() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", authenticationMain.getAccessToken());
        jsonObject.put("proId", jsonResult.optString("id"));

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        utility.showProgress(false);
        baseApiInterface.addToWishlist(body, user.getId(), utility.getDeviceInfo().get("Id")
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            utility.showToast(jsonObject.optString("status"));
                            getProduct();
                            sendBroadcast(new Intent("product.list"));
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }
                else {
                    // A non-200 reply is only logged here; no toast is shown.
                    utility.logger(String.valueOf(response.code()));
                }
            }

            // A network failure only closes the progress indicator, with nothing logged or shown.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
            }
        });
    }

    /**
     * Rebuilds the badge row from scratch; clearing it first keeps a reload from stacking
     * duplicate badges.
     */
    private void addCategoriesInLayout(JSONArray jArray) {
        fbCategory.removeAllViews();
        for (int i = 0; i < jArray.length(); i++) {
            TextView tvCategory = new TextView(this);
            tvCategory.setText(jArray.optString(i).toUpperCase());
            tvCategory.setBackground(ContextCompat.getDrawable(this, R.drawable.badge_accent));
            tvCategory.setTextColor(ContextCompat.getColor(this, R.color.white));
            // setPadding works in pixels and setTextSize with one argument in sp, so the badge
            // spacing does not scale with screen density.
            tvCategory.setPadding(8, 3, 8, 3);
            tvCategory.setTextSize(10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first badge has no left margin, and each later one gets 5 pixels to separate it
            // from the one before.
            if (i == 0)
                params.setMargins(0, 5, 0, 0);
            if (i != 0)
                params.setMargins(5, 5, 0, 0);
            tvCategory.setLayoutParams(params);
            utility.setFonts(new View[]{tvCategory});
            fbCategory.addView(tvCategory);
        }
    }

    /**
     * Pages the product images, one page per entry in jsonImage; the inflated view itself is the
     * page key.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return jsonImage.length();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view as its key, so identity comparison is enough
            // here.
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            try {
                View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.view_image, container, false);
                ImageView ivProduct = view.findViewById(R.id.iv_image);
                Picasso.with(ProductActivity.this).load(jsonImage.optString(position)).into(ivProduct);
                container.addView(view);

                return view;
            } catch (Exception e) {
                utility.showToast(e.toString());
                // On failure the exception text is shown as a toast and null is returned as the
                // page key.
                return null;
            }
        }
    }


    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // Moves the highlighted dot to the page the user landed on.
            addBottomDots(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Redraws one dot per image and colours the one at currentPage with the accent colour; called
     * with 0 on load and from the page listener on each page change.
     */
    private void addBottomDots(int currentPage) {
        try {
            // A fresh array each call, and removeAllViews below, keep the dot count equal to the
            // current image count.
            dots = new TextView[jsonImage.length()];
            dotsLayout.removeAllViews();
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new TextView(this);
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(35);
                dots[i].setTextColor(getResources().getColor(R.color.white));
                dotsLayout.addView(dots[i]);
            }
            // The length check skips the highlight when there are no images; an out-of-range
            // currentPage throws and is only logged.
            if (dots.length > 0)
                dots[currentPage].setTextColor(getResources().getColor(R.color.colorAccent));
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Reloads the product on the "refresh.product.review" broadcast registered in onCreate.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getProduct();
            } catch (Exception e) {
                utility.logger(e.toString());
            }
        }
    };


    /**
     * Adds one unit of this product to the cart and, on success, stores the returned cart and
     * broadcasts "refresh.product.cart". If jsonResult is still null, the outer catch hides the
     * progress and logs.
     */
    private void addToCart() {
        try {
            utility.showProgress(true);
            JSONObject jsonObject = new JSONObject();
            // productId is sent as the variant id, with the quantity as the string "1".
            jsonObject.put("variantId", productId);
            jsonObject.put("quantity", "1");
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            // This local wishlistId shadows the field; it is only sent when the product is
            // currently in the wishlist.
            String wishlistId = (jsonResult.optString("wishlist").equals("true") ? jsonResult.optString("wishlist_id") : "");
            if (wishlistId.length() > 0)
                jsonObject.put("wishlistId", wishlistId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            baseApiInterface.addToCart(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    try {
                        if (response.isSuccessful() && response.code() == 200) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Success is decided by the body's "status" text; any other status
                            // shows the server's "messages" text in a dialog.
                            if (jsonObject.optString("status").equals("success")) {
                                utility.setCart(jsonObject.toString());
                                sendBroadcast(new Intent("refresh.product.cart"));
                                utility.showDialog("Product Added Successfully");
                            } else {
                                utility.showDialog(jsonObject.optString("messages"));
                            }
                        } else {
                            utility.logger(String.valueOf(response.code()));
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });
        } catch (Exception e) {
            utility.hideProgress();
            utility.logger(e.toString());
        }
    }
}
