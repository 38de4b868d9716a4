/*
 * Shows a paged list of feed items fetched from the API. Page 1 loads when the view is created, on
 * pull-to-refresh and on an "update.newsfeed" broadcast, and later pages load as the list scrolls.
 * Every load first checks the stored token, and an expired one goes through refreshToken, which
 * stores new tokens and then calls getNewsfeed with the same page. getNewsfeed appends each
 * response's items to the shared jsonArray and rebuilds the adapter over it, so each page-1 caller
 * empties jsonArray first. context and utility must be set before any load, and onCreateView takes
 * them from the activity when they are null.
 */
package com.nortarel.app.Fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortarel.app.Adapter.NewsfeedAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.EndlessScrollListener;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Newsfeed extends Fragment {

    /**
     * Made once per instance, and both request methods enqueue on it, so results arrive in
     * callbacks after the calling method has returned.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    Utility utility;
    Context context;

    ListView lv_newsfeed;
    NewsfeedAdapter adapterNewsfeed;
    /**
     * Holds every item loaded since the last reset; getNewsfeed appends to it in the order
     * responses arrive.
     */
    JSONArray jsonArray;

    /**
     * Reloads page 1 whenever an "update.newsfeed" broadcast arrives. It is registered in onResume
     * and unregistered in onPause.
     */
    BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            jsonArray = new JSONArray();
            getNewsfeed(1);

        }
    };

    SwipeRefreshLayout swipeRefreshLayout;

    public Newsfeed() {

    }

    /**
     * The no-argument constructor leaves context and utility null, and the null checks below
     * take context from the activity and build utility from it.
     */
    @SuppressLint("ValidFragment")
    public Newsfeed(Context context) {
        this.context = context;
        this.utility = new Utility(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_newsfeed, null);

        lv_newsfeed = (ListView) view.findViewById(R.id.listview);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);

        lv_newsfeed.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Only a running total that is a whole multiple of 20 asks for the page the
                // listener passes: 40 loaded items request it and 37 request nothing, so once a
                // response brings fewer than 20 items, paging stops.
                if ((totalItemsCount % 20) == 0) {
                    if (utility.isTokenExpired()) {
                        refreshToken(page);
                    } else {
                        getNewsfeed(page);
                    }
                }
                return true;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The adapter still holds the previous array, so the old rows stay on screen until
                // the page-1 response rebuilds the list from this empty one.
                jsonArray = new JSONArray();
                if (utility == null) {
                    utility = new Utility(context);
                }
                if (utility.isTokenExpired()) {
                    refreshToken(1);
                } else {
                    getNewsfeed(1);
                }
                // The swipe spinner is stopped as soon as the request is started, not when its
                // response arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        jsonArray = new JSONArray();
        // context has to be filled before Utility is built from it.
        if (context == null) {
            context = getActivity();
        }
        if (utility == null) {
            utility = new Utility(context);
        }

        if (utility.isTokenExpired()) {
            refreshToken(1);
        } else {
            getNewsfeed(1);
        }

        return view;
    }

    /**
     * Trades the refresh token for a new token set, stores it, then loads the given page. A body
     * code of 318 logs the user out and clears stored data. A non-200 response, an unreadable body
     * or a failed call only shows a toast, and the page is not loaded.
     */
    private void refreshToken(final int page) {
        utility.showProgress(false);
        apiInterface.refreshToken(utility.getAccessToken().getRefreshToken(),
                utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        utility.hideProgress();
                        if ((response.code() == 200) && (response.isSuccessful())) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                if (jsonObject.optInt("code") == 318) {
                                    utility.logOutAndClear();
                                } else {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    Authentication authentication = new Authentication();
                                    authentication.setAccessToken(result.optString("access_token"));
                                    // expires_in is seconds, turned into an absolute time in ms:
                                    // 3600 gives now + 3,600,000.
                                    authentication.setExpiresIn(System.currentTimeMillis() + (result.optInt("expires_in") * 1000L));
                                    authentication.setTokenType(result.optString("token_type"));
                                    authentication.setRefreshToken(result.optString("refresh_token"));
                                    utility.setAccessToken(authentication);
                                    getNewsfeed(page);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                utility.showToast("Token Expired");
                            } catch (IOException e) {
                                e.printStackTrace();
                                utility.showToast("Token Expired");
                            } catch (Exception e) {
                                utility.logger(e.toString());
                                utility.showToast("Token Expired");
                            }
                        } else {
                            utility.showToast("Token Expired");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        utility.hideProgress();
                        utility.logger(t.toString());
                        utility.showToast("Token Expired");
                    }
                });
    }

    private void getNewsfeed(final int i) {
        utility.showProgress(true);
        // The page number is sent as text along with the logged-in user's id.
        apiInterface.getNewsfeed(String.valueOf(i), utility.getLoggedInUser().getId())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        utility.hideProgress();
                        if (response.isSuccessful() && response.code() == 200) {
                            try {

                                JSONObject jsonObject = new JSONObject(response.body().string());
                                // optJSONArray gives null when "result" is missing or is not an
                                // array; the loop then throws inside the try, so nothing is
                                // appended.
                                JSONArray jsonArray_result = jsonObject.optJSONArray("result");

                                for (int i = 0; i < jsonArray_result.length(); i++) {
                                    jsonArray.put(jsonArray_result.optJSONObject(i));
                                }

                                // A fresh adapter over the whole array replaces the old one, and
                                // setSelection below then picks the row shown at the top.
                                adapterNewsfeed = new NewsfeedAdapter(context, jsonArray);
                                lv_newsfeed.setAdapter(adapterNewsfeed);

                                // Past 20 items the list jumps to two rows above the first new
                                // item: page 2 bringing 20 items gives 40 - 20 - 2 = 18, while any
                                // total of 20 or fewer starts at row 0.
                                lv_newsfeed.setSelection(jsonArray.length() > 20 ? (jsonArray.length() - jsonArray_result.length() - 2) : 0);

                            } catch (Exception e) {
                                // Any failure here, including a missing result array, is only
                                // logged, and the list keeps its previous adapter.
                                utility.logger(e.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        utility.hideProgress();
                        // A failed call is only logged; no retry or message follows.
                        utility.logger(t.toString());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has set context by the time onResume runs. The receiver is live only
        // between here and onPause, and each resume also broadcasts "refresh.product.cart".
        context.registerReceiver(msgReceiver, new IntentFilter("update.newsfeed"));
        context.sendBroadcast(new Intent("refresh.product.cart"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering from the same context that registered keeps the pair balanced across every
        // pause and resume.
        context.unregisterReceiver(msgReceiver);
    }
}
