/*
 * Binds product JSON to item_product tiles and runs three server actions from them: add to
 * wishlist, delete from wishlist and add to cart. Each click picks an action key, then either
 * calls perform directly or, when utility.isTokenExpired reports an expired token, calls
 * refreshToken first, which stores the new tokens and then calls perform with the same key and
 * product. perform routes the key to one of three request methods; each builds a JSON body holding
 * the access token, shows progress, enqueues a Retrofit call and on success shows a message and
 * calls refreshPages. Most failures are only logged.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.ProductActivity;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Interface.FavInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.R;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Grid tiles of ProductListActivity: image, name, price, rating, a wishlist toggle and an add to
 * cart button (as in SlideAdapter). A tile opens ProductActivity with page "list", so closing it
 * reloads the list ("product.list"). After a wishlist or cart change the list is reloaded through
 * FavInterface, and the screen the list was opened from ("browse" / "store", the page argument)
 * is told to refresh.
 */
public class ProductAdapter extends BaseAdapter
{
    /**
     * Action keys passed from the click listeners through refreshToken to perform; they are only
     * compared in perform's switch and never sent to the server.
     */
    private static final String ADD_WISHLIST = "addWishlist";
    private static final String DELETE_WISHLIST = "deleteWishlist";
    private static final String ADD_CART = "addCart";
    Context context;
    JSONArray jsonArray;
    FavInterface favInterface;
    /**
     * Names the screen the list was opened from; refreshPages reacts only to "browse" and "store",
     * and null or any other value just reloads the list.
     */
    String page;
    Utility utility;
    /**
     * Created with each adapter and reused by every request below.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    public ProductAdapter(Context context, JSONArray jsonArray, FavInterface favInterface, String page)
    {
        this.context = context;
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
        this.favInterface = favInterface;
        this.page = page;
    }

    @Override
    public int getCount()
    {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.item_product, null);
        }

        // Final so the click listeners below act on this row's product; the listeners are set
        // again on each getView, so a recycled tile never keeps the previous product's handlers.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        LinearLayout llProduct = (LinearLayout) holder.findViewById(R.id.ll_product);
        RelativeLayout rlImage = (RelativeLayout) holder.findViewById(R.id.rl_image);
        ImageView ivImage = (ImageView) holder.findViewById(R.id.iv_image);
        ImageView ivFav = (ImageView) holder.findViewById(R.id.iv_fav);
        ImageView ivCart = (ImageView) holder.findViewById(R.id.iv_cart);
        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvPrice = (TextView) holder.findViewById(R.id.tv_price);
        MaterialRatingBar mrbRating = (MaterialRatingBar) holder.findViewById(R.id.mrb_rating);
        utility.setFonts(new View[]{tvTitle, tvPrice});

        // Image height as in SlideAdapter: a third of the screen width minus 20 px, times 1.3.
        int width = (utility.getScreenRes().get(KeyWord.SCREEN_WIDTH) / 3) - 20;
        ViewGroup.LayoutParams layoutParams = rlImage.getLayoutParams();
        // The product is cast back to int, dropping any fraction: a 1080 px wide screen gives 1080
        // / 3 - 20 = 340 and a height of 442.
        layoutParams.height = (int) (width * 1.3);
        rlImage.setLayoutParams(layoutParams);

        Picasso.with(context).load(jsonObject.optString("images")).placeholder(R.drawable.default_image_3).into(ivImage);
        tvTitle.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("name")));
        tvPrice.setText("Price: " + jsonObject.optString("price"));

        // Rating such as "4.5" becomes progress 45 (first two digits, dot removed), as in
        // SlideAdapter and ProductActivity; a whole "4" is read as "4.0", so it gives 40.
        mrbRating.setStepSize(0.1f);
        String rating = jsonObject.optString("rating");
        if (!rating.contains("."))
            rating = rating + ".0";
        rating = rating.replace(".", "");
        if (rating.length() > 2)
            rating = rating.substring(0, 2);
        // An empty rating becomes ".0" and then "0", so it shows progress 0; a value such as
        // "3.75" gives "375" and is cut to 37.
        mrbRating.setProgress(rating.length() > 0 ? Integer.parseInt(rating) : 0);

        // Ordered products show the ordered icon and no wishlist toggle.
        if (jsonObject.optString("ordered").equals("false"))
        {
            // Reached only for the exact string "false"; a missing "ordered" key reads as "" and
            // takes the ordered branch.
            ivCart.setImageResource(R.drawable.ic_add_cart);
            ivFav.setVisibility(View.VISIBLE);
        }
        else
        {
            ivCart.setImageResource(R.drawable.ic_ordered);
            ivFav.setVisibility(View.GONE);
        }
        // Only the exact string "true" counts as on the wishlist, here and in the click handlers;
        // any other value, or a missing key, shows the empty heart.
        ivFav.setImageResource(jsonObject.optString("wishlist").equals("true") ? R.drawable.ic_favorite : R.drawable.ic_favorite_not);

        llProduct.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, ProductActivity.class);
                // Only the product id is passed in the intent, not the tile's JSON.
                intent.putExtra("productId", jsonObject.optString("id"));
                intent.putExtra("page", "list");
                context.startActivity(intent);
            }
        });

        ivFav.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The key is chosen when tapped from the tile's "wishlist" flag: "true" deletes,
                // anything else adds. The flag is never changed here, so the tile shows the new
                // state only once the list is reloaded.
                String key = jsonObject.optString("wishlist").equals("true") ? DELETE_WISHLIST : ADD_WISHLIST;
                // Token expiry is checked before each request; with an expired token the request
                // waits for refreshToken, which calls perform itself on success.
                if (utility.isTokenExpired())
                    refreshToken(key, jsonObject);
                else
                    perform(key, jsonObject);
            }
        });

        ivCart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the same "ordered" flag used for the icon: an ordered product only gets a
                // toast and sends nothing.
                if (jsonObject.optString("ordered").equals("false"))
                {
                    if (utility.isTokenExpired())
                        refreshToken(ADD_CART, jsonObject);
                    else
                        perform(ADD_CART, jsonObject);
                }
                else
                {
                    utility.showToast("Already Added");
                }
            }
        });
        return holder;
    }

    private void perform(String key, JSONObject product)
    {
        // An unknown key matches no case and does nothing.
        switch (key)
        {
            case ADD_WISHLIST:
                addToWishList(product.optString("id"));
                break;
            case DELETE_WISHLIST:
                // Deletes by the wishlist entry's own id ("wishlist_id"), not by the product id
                // used for adding.
                deleteWishlist(product.optString("wishlist_id"));
                break;
            case ADD_CART:
                // A product on the wishlist leaves it when it goes into the cart.
                addToCart(product.optString("id"), product.optString("wishlist").equals("true") ? product.optString("wishlist_id") : "");
                break;
        }
    }

    /**
     * Reloads this list and tells the screen behind it ("browse" or "store") to refresh.
     */
    private void refreshPages()
    {
        // Runs only after a successful wishlist or cart change, before the broadcast to the screen
        // behind.
        favInterface.refreshFavList();
        if (page != null)
        {
            switch (page)
            {
                case "browse":
                    context.sendBroadcast(new Intent("browse.page"));
                    break;
                case "store":
                    context.sendBroadcast(new Intent("store.page"));
                    break;
            }
        }
    }

    private void addToWishList(String id)
    {
        try
        {
            // The body carries the token and the product id; the user id and the "Id" entry of the
            // device info go as separate arguments.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            jsonObject.put("proId", id);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            utility.showProgress(false);
            apiInterface.addToWishlist(body, utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>()
            {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200)
                    {
                        try
                        {
                            JSONObject object = new JSONObject(response.body().string());
                            // A body code of 318 logs the user out instead of applying the change;
                            // any other code counts as success, and its "status" text is shown.
                            if (object.optInt("code") == 318)
                            {
                                utility.logOutAndClear();
                            }
                            else
                            {
                                utility.showToast(object.optString("status"));
                                refreshPages();
                            }
                        }
                        catch (Exception e)
                        {
                            utility.logger(e.toString());
                        }
                    }
                    else
                    {
                        // A non-200 reply is only logged: no toast and no refresh.
                        utility.logger(String.valueOf(response.code()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });
        }
        catch (Exception e)
        {
            // Catches failures while building the JSON or reading the stored token, user or device
            // info, all before the call is queued.
            utility.logger(e.toString());
        }
    }

    private void deleteWishlist(String wishlistId)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            // Same shape as addToWishList, but keyed by wishlistId.
            jsonObject.put("wishlistId", wishlistId);
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            utility.showProgress(false);
            apiInterface.deleteWishlist(body, utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>()
            {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200)
                    {
                        try
                        {
                            JSONObject object = new JSONObject(response.body().string());
                            if (object.optInt("code") == 318)
                            {
                                utility.logOutAndClear();
                            }
                            else
                            {
                                utility.showToast(object.optString("status"));
                                refreshPages();
                            }
                        }
                        catch (Exception e)
                        {
                            utility.logger(e.toString());
                        }
                    }
                    else
                    {
                        // Unlike the other requests, a non-200 reply here is shown to the user as
                        // the bare status code.
                        utility.showToast(String.valueOf(response.code()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });
        }
        catch (Exception e)
        {
            utility.logger(e.toString());
        }
    }

    /**
     * Adds one unit of the product to the cart. Only a body status of "success" counts; anything
     * else shows the server's "messages".
     */
    private void addToCart(String productId, String wishlistId)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("variantId", productId);
            // Always one unit; the product id is sent as "variantId".
            jsonObject.put("quantity", "1");
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            // Added only when perform passed a wishlist id, which it does only for products
            // flagged on the wishlist; an empty string leaves the key out of the body.
            if (wishlistId.length() > 0)
                jsonObject.put("wishlistId", wishlistId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            utility.showProgress(true);
            // Unlike the wishlist calls, this one passes only the body, with no user or device
            // arguments.
            apiInterface.addToCart(body).enqueue(new Callback<ResponseBody>()
            {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200)
                    {
                        try
                        {
                            JSONObject object = new JSONObject(response.body().string());
                            // Success is judged by the body's "status" text, with no check for
                            // code 318, so this call never logs the user out.
                            if (object.optString("status").equals("success"))
                            {
                                // Stores the whole response body as the cart, then broadcasts
                                // "refresh.product.cart" before the list reloads.
                                utility.setCart(object.toString());
                                context.sendBroadcast(new Intent("refresh.product.cart"));
                                refreshPages();
                                utility.showToast("Product Added Successfully");
                            }
                            else
                            {
                                utility.showDialog(object.optString("messages"));
                            }
                        }
                        catch (Exception e)
                        {
                            utility.logger(e.toString());
                        }
                    }
                    else
                    {
                        utility.logger(String.valueOf(response.code()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t)
                {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });
        }
        catch (Exception e)
        {
            utility.logger(e.toString());
        }
    }

    /**
     * Gets a new token pair with the stored refresh token, stores it, then performs the waiting
     * action. A refused refresh (code 318) or any failure logs the user out.
     */
    private void refreshToken(final String key, final JSONObject product)
    {
        // Progress stays up until this response; if the refresh succeeds, perform shows progress
        // again for the request that was waiting.
        utility.showProgress(false);
        // Sends the stored refresh token with the user id and the device "Id"; the expired access
        // token is not sent.
        apiInterface.refreshToken(utility.getAccessToken().getRefreshToken(), utility.getLoggedInUser().getId(),
                utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                utility.hideProgress();
                if (response.code() == 200 && response.isSuccessful())
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if (jsonObject.optInt("code") == 318)
                        {
                            utility.logOutAndClear();
                        }
                        else
                        {
                            // A reply without a "result" object makes jo null, so the next line
                            // throws into the catch below, which only logs: the action is not
                            // performed and the user stays logged in.
                            JSONObject jo = jsonObject.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(jo.optString("access_token"));
                            // expires_in is in seconds and becomes an absolute time in
                            // milliseconds: at now = 1,000,000 ms and expires_in 3600 it stores
                            // 4,600,000. The 1000L makes the product a long, so large values do
                            // not overflow int.
                            authentication.setExpiresIn(System.currentTimeMillis() + (jo.optInt("expires_in") * 1000L));
                            authentication.setTokenType(jo.optString("token_type"));
                            authentication.setRefreshToken(jo.optString("refresh_token"));
                            // Stored before perform runs, because each request method reads the
                            // access token from utility rather than taking it as an argument.
                            utility.setAccessToken(authentication);
                            perform(key, product);
                        }
                    }
                    catch (Exception e)
                    {
                        utility.logger(e.toString());
                    }
                }
                else
                {
                    // Any non-200 reply to the refresh logs the user out, while the other requests
                    // leave the user logged in on HTTP errors.
                    utility.showToast("Token Expired");
                    utility.logOutAndClear();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                utility.hideProgress();
                utility.logger(t.toString());
                utility.showToast("Token Expired");
                utility.logOutAndClear();
            }
        });
    }
}
