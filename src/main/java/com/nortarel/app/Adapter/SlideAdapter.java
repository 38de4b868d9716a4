/*
 * Shows product cards in a RecyclerView from a JSON array and lets each card open a product
 * screen, toggle its wishlist state or add the product to the cart. The constructor filters the
 * array through the utility and caches the logged-in user, and binding reads every field with opt*
 * calls, so absent keys give empty strings rather than exceptions. Wishlist and cart taps build
 * JSON request bodies carrying the stored access token and enqueue calls through one shared API
 * interface, with a progress indicator hidden first thing in each callback. After a successful
 * change a broadcast chosen by the page tag lets the hosting screen reload, and a cart tap made
 * with an expired token refreshes the token before adding to the cart.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.ProductActivity;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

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

public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.ViewHolder> {
    Context context;
    /**
     * Built once per adapter from the base client; every network method below enqueues its call
     * through this interface.
     */
    BaseApiInterface baseApiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    /**
     * Read once in the constructor; its id goes with the wishlist and token-refresh calls, while
     * addToCart sends only the request body.
     */
    User user;
    Utility utility;
    JSONArray jsonArray;
    /**
     * Page tag passed on to ProductActivity and matched against "browse" and "store" to pick the
     * reload broadcast; any other value sends no page broadcast.
     */
    String page;

    public SlideAdapter(Context context, JSONArray jsonArray, String page) {
        this.context = context;
        utility = new Utility(this.context);
        // The adapter keeps the filtered array rather than the caller's, so positions and
        // getItemCount refer to the filtered entries only.
        this.jsonArray = utility.filterAndroidContent(jsonArray);
        this.page = page;
        user = utility.getLoggedInUser();
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recycle, parent, false);
        return new ViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Declared final so the click listeners created below read the same item this holder was
        // bound to; each rebind replaces those listeners.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        utility.setFonts(new View[]{holder.tvTitle, holder.tvPrice});
        // Consume touches so the rating bar is display-only
        holder.mrbRating.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Picasso loads the "images" URL asynchronously into the holder's image view.
        Picasso.with(context).load(jsonObject.optString("images")).into(holder.ivImage);
        holder.tvTitle.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("name")));
        holder.tvPrice.setText("Price: " + jsonObject.optString("price"));
        holder.mrbRating.setStepSize((float) 0.1);
        // Rating such as "4.5" becomes progress 45 (first two digits, dot removed); a whole "4" is
        // read as "4.0" and a missing one as ".0", so they give 40 and 0
        String rating = jsonObject.optString("rating");
        if (!rating.contains(".")) {
            rating = rating + ".0";
        }
        rating = rating.replace(".", "");
        int progress = 0;
        if (rating.length() > 2) {
            // Longer ratings are cut to two digits, so "4.25" becomes "425" and then "42".
            rating = rating.substring(0, 2);
            progress = Integer.parseInt(rating);
        } else {
            progress = Integer.parseInt(rating);
        }
        holder.mrbRating.setProgress(progress);

        // Card image width is a third of the screen minus 20 px, and height is 1.3 times that; on
        // a 1080 px screen this gives 340 by 442.
        int width = ((utility.getScreenRes().get(KeyWord.SCREEN_WIDTH) / 3) - 20);
        double h = width * 1.3;
        ViewGroup.LayoutParams layoutParams = holder.rlImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = (int) h;
        holder.rlImage.setLayoutParams(layoutParams);

        // Tapping anywhere on the card opens ProductActivity with the product id and this
        // adapter's page tag as extras.
        holder.llProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtra("productId",jsonObject.optString("id"));
                intent.putExtra("page",page);
                context.startActivity(intent);
            }
        });

        // Only the exact string "true" counts as wishlisted; a missing or other value shows the
        // empty heart.
        if (jsonObject.optString("wishlist").equals("true")) {
            holder.ivFav.setImageResource(R.drawable.ic_favorite);
        } else {
            holder.ivFav.setImageResource(R.drawable.ic_favorite_not);
        }

        // The tap removes the item by its wishlist_id when flagged, otherwise adds it by product
        // id; the icon is not changed here, the page broadcast sent on success lets the host
        // reload the data. Errors while building the request are logged instead of thrown.
        holder.ivFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (jsonObject.optString("wishlist").equals("true")) {
                        deleteWishlist(jsonObject.optString("wishlist_id"));
                    } else {
                        addToWishList(jsonObject.optString("id"));
                    }
                } catch (Exception e) {
                    utility.logger(e.toString());
                }
            }
        });
        // Only the exact string "false" counts as not ordered, so a missing "ordered" key shows
        // the ordered icon and hides the wishlist heart.
        if (jsonObject.optString("ordered").equals("false")) {
            holder.ivCart.setImageResource(R.drawable.ic_add_cart);
            holder.ivFav.setVisibility(View.VISIBLE);
        } else {
            holder.ivCart.setImageResource(R.drawable.ic_ordered);
            holder.ivFav.setVisibility(View.GONE);
        }

        holder.ivCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jsonObject.optString("ordered").equals("false")) {
                    // With an expired token the add goes through refreshToken, which calls
                    // addToCart itself once a new token is stored.
                    if (utility.isTokenExpired()) {
                        // An empty wishlist id makes addToCart leave the wishlistId key out of the
                        // request; a wishlisted product passes its wishlist_id instead.
                        String wishlistId = "";
                        if (jsonObject.optString("wishlist").equals("true")) {
                            wishlistId = jsonObject.optString("wishlist_id");
                        }
                        refreshToken(jsonObject.optString("id"), wishlistId);
                    } else {
                        String wishlistId = "";
                        if (jsonObject.optString("wishlist").equals("true")) {
                            wishlistId = jsonObject.optString("wishlist_id");
                        }
                        addToCart(jsonObject.optString("id"), wishlistId);
                    }
                } else {
                    utility.showToast("Already Added");
                }
            }
        });
    }

    /**
     * Sends the wishlist id and current access token, plus the user id and device "Id" from the
     * utility, to remove one wishlist entry.
     */
    private void deleteWishlist(String wishlistId) throws Exception {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("wishlistId", wishlistId);
        jsonObject.put("token", utility.getAccessToken().getAccessToken());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        utility.showProgress(false);
        baseApiInterface.deleteWishlist(body, user.getId(),
                utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hiding the progress before any other step clears the indicator whatever the
                // outcome.
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        // Shows the server's "status" text, then asks the current page to reload
                        // so the heart reflects the removal.
                        utility.showToast(object.optString("status"));
                        switch (page) {
                            case "browse":
                                context.sendBroadcast(new Intent("browse.page"));
                                break;
                            case "store":
                                context.sendBroadcast(new Intent("store.page"));
                                break;
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    // A non-200 reply is shown to the user as its bare HTTP code.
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
     * Adds the product to the wishlist with the same user id and device id parameters as the
     * delete call.
     */
    private void addToWishList(String id) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", utility.getAccessToken().getAccessToken());
        jsonObject.put("proId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        utility.showProgress(false);
        baseApiInterface.addToWishlist(body, user.getId(),
                utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        // Response code 318 in the body ends the session through logOutAndClear
                        // instead of reporting success.
                        if (object.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            utility.showToast(object.optString("status"));
                            switch (page) {
                                case "browse":
                                    context.sendBroadcast(new Intent("browse.page"));
                                    break;
                                case "store":
                                    context.sendBroadcast(new Intent("store.page"));
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    // Unlike deleteWishlist, a non-200 reply here is only logged, not shown.
                    utility.logger(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
            }
        });
    }

    /**
     * Exchanges the stored refresh token for a new token set, stores it, and then resumes the cart
     * add with the same product and wishlist ids.
     */
    private void refreshToken(String productId, String wishlistId) {
        utility.showProgress(false);
        baseApiInterface.refreshToken(utility.getAccessToken().getRefreshToken(), user.getId(),
                utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            JSONObject jo = jsonObject.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(jo.optString("access_token"));
                            // Expiry is stored as an absolute time in milliseconds: with
                            // expires_in 3600 it becomes now plus 3,600,000 ms.
                            authentication.setExpiresIn(System.currentTimeMillis() + (jo.optInt("expires_in") * 1000L));
                            authentication.setTokenType(jo.optString("token_type"));
                            authentication.setRefreshToken(jo.optString("refresh_token"));
                            utility.setAccessToken(authentication);
                            // Runs only after the new token is stored, so addToCart reads the
                            // fresh access token.
                            addToCart(productId, wishlistId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    // Any non-200 reply is treated as a dead session: the user sees "Token
                    // Expired" and is logged out.
                    utility.showToast("Token Expired");
                    utility.logOutAndClear();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.logger(t.toString());
                utility.showToast("Token Expired");
                // A network failure also logs the user out, the same as a rejected refresh.
                utility.logOutAndClear();
            }
        });
    }

    /**
     * Adds one unit of the product, sending its id as the variant id and quantity as the string
     * "1".
     */
    private void addToCart(String productId, String wishlistId) {
        try {
            utility.showProgress(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("variantId", productId);
            jsonObject.put("quantity", "1");
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            // The wishlist id is sent only when non-empty, which happens when the product was
            // wishlisted.
            if (wishlistId.length() > 0)
                jsonObject.put("wishlistId", wishlistId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            // This call sends only the JSON body, with no user id or device id parameters.
            baseApiInterface.addToCart(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    try {
                        if (response.isSuccessful() && response.code() == 200) {
                            JSONObject jobect = new JSONObject(response.body().string());
                            // On "success" the whole response is saved as the cart, a cart refresh
                            // broadcast is sent and then the page broadcast; any other status
                            // shows the server's "messages" in a dialog.
                            if (jobect.optString("status").equals("success")) {
                                utility.setCart(jobect.toString());
                                context.sendBroadcast(new Intent("refresh.product.cart"));
                                switch (page) {
                                    case "browse":
                                        context.sendBroadcast(new Intent("browse.page"));
                                        break;
                                    case "store":
                                        context.sendBroadcast(new Intent("store.page"));
                                        break;
                                }
                                utility.showToast("Product Added Successfully");
                            } else {
                                utility.showDialog(jobect.optString("messages"));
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
            utility.logger(e.toString());
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered array from the constructor, matching the positions used in
        // onBindViewHolder.
        return jsonArray.length();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlImage;
        LinearLayout llProduct;
        ImageView ivFav, ivImage, ivCart;
        TextView tvTitle, tvPrice;

        MaterialRatingBar mrbRating;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            llProduct = itemView.findViewById(R.id.ll_product);
            rlImage = itemView.findViewById(R.id.rl_image);
            ivImage = itemView.findViewById(R.id.iv_image);
            ivFav = itemView.findViewById(R.id.iv_fav);
            ivCart = itemView.findViewById(R.id.iv_cart);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvPrice = itemView.findViewById(R.id.tv_price);
            mrbRating = itemView.findViewById(R.id.mrb_rating);
        }
    }


    @Override
    public long getItemId(int position) {
        // The item id is simply the adapter position.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
