/*
 * Drives the cart screen from one JSON array, jsonArray, which the RecyclerView adapter reads by
 * position and which each successful getCart reply replaces. Each request started from onCreate or
 * a tap first checks the stored token. If it has expired, refreshToken runs instead and, once a
 * new pair is stored, resumes the request named by one of the three task constants, passing along
 * the item id for a removal. getCart, deleteItem and checkout treat a reply alike: a non-200
 * status becomes a toast, a JSON code of 318 calls utility.logOutAndClear, and anything else is
 * handled per request. Removal and checkout both end by calling getCart again.
 */
package com.nortarel.app.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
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
 * The customer's cart, opened from Home's cart badge. It lists the cart's items with their total
 * (getCart), removes an item (deleteItemFromCart) and checks out (webCheckout). After a removal
 * or a checkout the list is reloaded from the server and "refresh.product.cart" is sent, so the
 * badge on Home follows.
 */
public class CartActivity extends AppCompatActivity {
    Utility utility = new Utility(this);
    /**
     * One Retrofit interface serves all four calls made here: refreshToken, getCart,
     * deleteItemFromCart and webCheckout.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    User user;
    /**
     * The current token pair. It is read once in onCreate and replaced after each successful
     * refresh, so every request sent after a refresh posts the new access token.
     */
    Authentication authenticationMain;
    ImageView ivBack;
    TextView tvTitle, tvEmpty, tvTotalLabel, tvTotal;
    Button btnCheckout;
    RecyclerView rvCart;
    CartAdapter cartAdapter;
    /**
     * Cart lines from the last getCart reply. It starts empty, so before the first load the list
     * has no rows and checkout reports an empty cart. showCart swaps in a new array rather than
     * editing this one, which is why it must call notifyDataSetChanged.
     */
    JSONArray jsonArray = new JSONArray();
    /**
     * Task names handed to refreshToken so it knows which request to resume after a new token is
     * stored. The values only need to be distinct switch labels.
     */
    private static final String GET_CART = "getCart";
    private static final String DELETE_ITEM = "deleteItem";
    private static final String CHECKOUT = "checkout";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        user = utility.getLoggedInUser();
        authenticationMain = utility.getAccessToken();

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvEmpty = findViewById(R.id.tv_empty);
        tvTotalLabel = findViewById(R.id.tv_total_label);
        tvTotal = findViewById(R.id.tv_total);
        btnCheckout = findViewById(R.id.btn_checkout);
        rvCart = findViewById(R.id.rv_cart);

        utility.setFonts(new View[]{tvTitle, tvEmpty, tvTotalLabel, tvTotal, btnCheckout});

        rvCart.setLayoutManager(new LinearLayoutManager(this));
        cartAdapter = new CartAdapter();
        rvCart.setAdapter(cartAdapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkout is refused locally while the last loaded cart has no lines, so no
                // request is sent.
                if (jsonArray.length() == 0) {
                    utility.showToast("Cart is Empty");
                    return;
                }
                if (utility.isTokenExpired())
                    refreshToken(CHECKOUT, "");
                else
                    checkout();
            }
        });

        // The first load waits for a token refresh when the stored token has expired. The second
        // argument is ignored for every task but DELETE_ITEM.
        if (utility.isTokenExpired())
            refreshToken(GET_CART, "");
        else
            getCart();
    }

    /**
     * Same exchange as the other screens: a new token pair is stored, then the waiting request
     * runs. A non-200 reply or a network failure sends the user back to the login screen.
     */
    private void refreshToken(final String task, final String itemId) {
        utility.showProgress(false);
        // Sends the stored refresh token, the user id and the device id taken from
        // utility.getDeviceInfo().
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
                            // The generic catch below only logs it, and the waiting request never
                            // runs.
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(jsonResult.optString("access_token"));
                            // Stores an absolute expiry time in milliseconds: with expires_in 3600
                            // at time T the value is T + 3,600,000. The long literal keeps the
                            // product in long arithmetic. A missing expires_in reads as 0, which
                            // stores T itself.
                            authentication.setExpiresIn(System.currentTimeMillis() + (jsonResult.optInt("expires_in") * 1000L));
                            authentication.setTokenType(jsonResult.optString("token_type"));
                            authentication.setRefreshToken(jsonResult.optString("refresh_token"));
                            utility.setAccessToken(authentication);
                            // Reads the pair back from storage so the field matches what was
                            // saved.
                            authenticationMain = utility.getAccessToken();
                            // Resumes the request that was waiting. A task name that matches no
                            // case does nothing.
                            switch (task) {
                                case GET_CART:
                                    getCart();
                                    break;
                                case DELETE_ITEM:
                                    deleteItem(itemId);
                                    break;
                                case CHECKOUT:
                                    checkout();
                                    break;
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
        // one included. This method leaves the stored token as it is.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Posts the access token, as HomeActivity does. The reply is stored as the cached cart; its
     * "result" array holds the items and "total" the amount to pay.
     */
    private void getCart() {
        try {
            JSONObject body = new JSONObject();
            body.put("token", authenticationMain.getAccessToken());
            // The body is built before the spinner is shown, so a failure here is only logged and
            // no progress dialog is left open.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            utility.showProgress(false);
            apiInterface.getCart(requestBody).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            // A response body can be read only once, so it is kept as text. The
                            // same string is cached with setCart and then parsed for display.
                            String text = response.body().string();
                            JSONObject jsonObject = new JSONObject(text);
                            if (jsonObject.optInt("code") == 318) {
                                utility.logOutAndClear();
                            } else {
                                utility.setCart(text);
                                showCart(jsonObject);
                            }
                        } catch (Exception e) {
                            utility.logger(e.toString());
                            utility.showToast("Parse Error");
                        }
                    } else {
                        // A non-200 status is shown as its number, for example "500".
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
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    private void showCart(JSONObject jsonObject) {
        // optJSONArray returns null when "result" is missing or is not an array. That case is
        // treated as an empty cart.
        jsonArray = jsonObject.optJSONArray("result");
        if (jsonArray == null)
            jsonArray = new JSONArray();
        cartAdapter.notifyDataSetChanged();
        if (jsonArray.length() > 0) {
            tvEmpty.setVisibility(View.GONE);
            rvCart.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            rvCart.setVisibility(View.GONE);
        }
        // The total is shown as the server sends it, after a dollar sign: "12.50" gives "$12.50",
        // and a reply without "total" gives "$0".
        tvTotal.setText("$" + (jsonObject.has("total") ? jsonObject.optString("total") : "0"));
    }

    /**
     * Removes one cart line by its "itemId". On success the list is reloaded from the server and
     * Home is told to refresh its badge; otherwise the server's "messages" are shown.
     */
    private void deleteItem(String itemId) {
        try {
            JSONObject body = new JSONObject();
            body.put("token", authenticationMain.getAccessToken());
            // The id comes from the tapped row's "itemId", or from refreshToken when the token had
            // to be renewed first.
            body.put("itemId", itemId);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            utility.showProgress(false);
            apiInterface.deleteItemFromCart(requestBody).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (jsonObject.optInt("code") == 318) {
                                utility.logOutAndClear();
                            } else if (jsonObject.optString("status").equals("success")) {
                                utility.showToast("Item Removed");
                                // The broadcast goes out before the reload, so Home is told even
                                // if the following getCart fails.
                                sendBroadcast(new Intent("refresh.product.cart"));
                                getCart();
                            } else {
                                utility.showDialog(jsonObject.optString("messages"));
                            }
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
                    utility.showToast("HTTP Error");
                    utility.logger(t.toString());
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Asks the server to check the cart out. Billing is the server's business: whatever it
     * answers ("messages") is shown as it is, and the cart is reloaded so the screen and Home's
     * badge show what the server now holds.
     */
    private void checkout() {
        try {
            JSONObject body = new JSONObject();
            body.put("token", authenticationMain.getAccessToken());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            utility.showProgress(false);
            // Unlike getCart, this call sends the user id and device id as call arguments, in
            // addition to the token in the body.
            apiInterface.webCheckout(requestBody, user.getId(), utility.getDeviceInfo().get("Id"))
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
                                        // The message is shown whatever the reply's status, and
                                        // the cart is reloaded in every case that reaches this
                                        // branch.
                                        utility.showDialog(jsonObject.optString("messages"));
                                        sendBroadcast(new Intent("refresh.product.cart"));
                                        getCart();
                                    }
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
                            utility.showToast("HTTP Error");
                            utility.logger(t.toString());
                        }
                    });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * One row per cart line: image, name, quantity, price and a remove button.
     */
    private class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_cart_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The row's object is captured as final, so its remove button acts on the line bound
            // here. A recycled row gets a new listener on its next bind.
            final JSONObject item = jsonArray.optJSONObject(position);
            utility.setFonts(new View[]{holder.tvName, holder.tvQuantity, holder.tvPrice});
            holder.tvName.setText(utility.makeFirstLetterUpperCase(item.optString("name")));
            holder.tvQuantity.setText("Quantity: " + item.optString("quantity"));
            holder.tvPrice.setText("Price: $" + item.optString("price"));
            // An empty image value clears the view, so a recycled row does not keep the previous
            // line's picture.
            if (item.optString("image").length() > 0)
                Picasso.with(CartActivity.this).load(item.optString("image")).into(holder.ivImage);
            else
                holder.ivImage.setImageDrawable(null);
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // optString yields "" when the line has no itemId, and that value is still
                    // sent.
                    String itemId = item.optString("itemId");
                    // This is the same token check as the other actions, made before the removal
                    // request.
                    if (utility.isTokenExpired())
                        refreshToken(DELETE_ITEM, itemId);
                    else
                        deleteItem(itemId);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the current array each time, so the count follows showCart's replacement.
            return jsonArray.length();
        }

        /**
         * Holds the row's views so that binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage, ivDelete;
            TextView tvName, tvQuantity, tvPrice;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                ivDelete = itemView.findViewById(R.id.iv_delete);
                tvName = itemView.findViewById(R.id.tv_name);
                tvQuantity = itemView.findViewById(R.id.tv_quantity);
                tvPrice = itemView.findViewById(R.id.tv_price);
            }
        }
    }
}
