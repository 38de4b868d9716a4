/*
 * Keeps the wishlist in one JSON array that the grid adapter reads by position. Each successful
 * getWishlist reply replaces that array and the grid is redrawn. Loading happens in onResume
 * rather than onCreate, and goes through refreshToken first when the stored token has expired;
 * once a new token pair is stored, the load runs. A JSON code of 318 in either reply calls
 * utility.logOutAndClear, while a failed refresh sends the user to MainActivity. Tapping a tile
 * opens ProductActivity with that product's id.
 */
package com.nortarel.app.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.io.IOException;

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
 * The customer's wishlist (getWishlist) as a grid of tiles. A tile opens the product with type
 * "Favourite". The list is reloaded each time the screen comes back to the front, so a product
 * that left the wishlist meanwhile (e.g. moved to the cart) leaves the grid.
 */
public class FavouriteListActivity extends AppCompatActivity {
    Utility utility = new Utility(this);
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    User user;
    /**
     * The token pair used for requests. It is re-read in onResume and again after each successful
     * refresh.
     */
    Authentication authenticationMain;
    ImageView ivBack;
    TextView tvTitle, tvEmpty;
    GridView gvFavourite;
    /**
     * Wishlist products from the last reply. It is empty until the first load, so the grid starts
     * with no tiles.
     */
    JSONArray jsonArray = new JSONArray();
    FavouriteAdapter favouriteAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_list);
        user = utility.getLoggedInUser();
        authenticationMain = utility.getAccessToken();

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvEmpty = findViewById(R.id.tv_empty);
        gvFavourite = findViewById(R.id.gv_favourite);
        utility.setFonts(new View[]{tvTitle, tvEmpty});

        // The adapter is attached before there is any data; onResume fills it.
        favouriteAdapter = new FavouriteAdapter();
        gvFavourite.setAdapter(favouriteAdapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also the first load: onResume follows onCreate. Re-read, as a screen opened from here may have refreshed it.
        authenticationMain = utility.getAccessToken();
        // When the token has expired the load waits for the refresh, which calls loadWishlist
        // itself on success.
        if (utility.isTokenExpired())
            refreshToken();
        else
            loadWishlist();
    }

    private void refreshToken() {
        utility.showProgress(false);
        apiInterface.refreshToken(authenticationMain.getRefreshToken(), user.getId(),
                utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A code of 318 in the body logs the user out instead of storing a token,
                        // even when the HTTP status is 200.
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            // If "result" is missing, jsonResult is null and the next line throws.
                            // The generic catch only logs it, and the wishlist is not loaded.
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(jsonResult.optString("access_token"));
                            // Stores an absolute expiry time in milliseconds: expires_in 1800 at
                            // time T stores T + 1,800,000. The 1000L keeps the product in long
                            // arithmetic, and a missing value stores T itself.
                            authentication.setExpiresIn(System.currentTimeMillis() + (jsonResult.optInt("expires_in") * 1000L));
                            authentication.setTokenType(jsonResult.optString("token_type"));
                            authentication.setRefreshToken(jsonResult.optString("refresh_token"));
                            utility.setAccessToken(authentication);
                            authenticationMain = utility.getAccessToken();
                            // This screen has only one request that can be waiting, so the refresh
                            // resumes the load directly instead of taking a task name.
                            loadWishlist();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    // Any non-200 reply from the refresh call ends the session on this screen.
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

    private void clearAllAndLogout() {
        Intent intent = new Intent(this, MainActivity.class);
        // When MainActivity is already in the task, CLEAR_TOP closes every activity above it, this
        // one included. The stored token is left as it is here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The access token goes in the JSON body, the user id and device id as call arguments, as for
     * addToWishlist and deleteWishlist. The products are in the reply's "result" array.
     */
    private void loadWishlist() {
        try {
            JSONObject body = new JSONObject();
            body.put("token", authenticationMain.getAccessToken());
            // The body is built before the spinner is shown, so a failure while building it is
            // only logged and no progress dialog is left open.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            utility.showProgress(false);
            apiInterface.getWishlist(requestBody, user.getId(), utility.getDeviceInfo().get("Id"))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            utility.hideProgress();
                            if (response.isSuccessful() && response.code() == 200) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    if (jsonObject.optInt("code") == 318) {
                                        utility.logOutAndClear();
                                    } else {
                                        // optJSONArray returns null when "result" is missing or is
                                        // not an array. That case is treated as an empty wishlist.
                                        jsonArray = jsonObject.optJSONArray("result");
                                        if (jsonArray == null)
                                            jsonArray = new JSONArray();
                                        favouriteAdapter.notifyDataSetChanged();
                                        // Only the empty message is toggled. The grid stays
                                        // visible and simply has no tiles when the list is empty.
                                        tvEmpty.setVisibility(jsonArray.length() > 0 ? View.GONE : View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    utility.logger(e.toString());
                                    utility.showToast("Error");
                                }
                            } else {
                                // Unlike the cart screen, a bad status shows a generic "Error" and
                                // not the status code.
                                utility.showToast("Error");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            utility.hideProgress();
                            utility.showToast("API Error");
                            utility.logger(t.toString());
                        }
                    });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * One tile per wishlisted product: image, name and price.
     */
    private class FavouriteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the current array on each call, so the count follows each replacement made by
            // loadWishlist.
            return jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the product object, or null when the entry at that position is not an
            // object.
            return jsonArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids. The adapter does not declare stable ids, so nothing relies
            // on them across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled tile when the grid passes one in. The child views are still looked
            // up on every call.
            if (convertView == null)
                convertView = LayoutInflater.from(FavouriteListActivity.this).inflate(R.layout.view_favourite_item, parent, false);
            final JSONObject jsonObject = jsonArray.optJSONObject(position);
            LinearLayout llProduct = convertView.findViewById(R.id.ll_product);
            RelativeLayout rlImage = convertView.findViewById(R.id.rl_image);
            ImageView ivImage = convertView.findViewById(R.id.iv_image);
            TextView tvName = convertView.findViewById(R.id.tv_name);
            TextView tvPrice = convertView.findViewById(R.id.tv_price);
            utility.setFonts(new View[]{tvName, tvPrice});

            // Same tile size as the store rows: a third of the screen width minus 20 px, 1.3 high.
            int width = ((utility.getScreenRes().get(KeyWord.SCREEN_WIDTH) / 3) - 20);
            // With a 1080 px wide screen, 1080 / 3 = 360, minus 20 gives 340 px wide and (int)(340
            // × 1.3) = 442 px high. Integer division drops remainders, so a 1000 px screen gives
            // 313 by 406.
            ViewGroup.LayoutParams layoutParams = rlImage.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = (int) (width * 1.3);
            rlImage.setLayoutParams(layoutParams);

            // An empty "images" value clears the view, so a reused tile does not show another
            // product's picture.
            if (jsonObject.optString("images").length() > 0)
                Picasso.with(FavouriteListActivity.this).load(jsonObject.optString("images")).into(ivImage);
            else
                ivImage.setImageDrawable(null);
            tvName.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("name")));
            tvPrice.setText("Price: " + jsonObject.optString("price"));

            // Set on every call, this replaces the listener of a reused tile with one bound to
            // this position's product.
            llProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FavouriteListActivity.this, ProductActivity.class);
                    // The product id is read from "id". A product without one is sent as "".
                    intent.putExtra("productId", jsonObject.optString("id"));
                    intent.putExtra("type", "Favourite");
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
