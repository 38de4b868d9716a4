/*
 * Shows the signed-in user's purchased products in a list, with an optional server-side search.
 * onCreate, and each search submitted from the search box, checks the stored access token: if it
 * is expired, refreshToken first gets a new token and then calls loadPurchasedData, otherwise
 * loadPurchasedData is called directly. A loaded list has each entry's "status" and "progress"
 * filled from the local DB, and a Handler loop in updateProductData then refills those fields
 * every 2 seconds. A broadcast with action "download.receiver" also redraws the list, but only
 * between onResume and onPause.
 */
package com.nortarel.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Adapter.LibraryAdapter;
import com.nortarel.app.Database.DB;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PurchasedActivity extends AppCompatActivity {
    Utility utility = new Utility(this);
    Authentication authenticationMain;
    User user;
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    ListView listView;
    TextView tvTitle;
    EditText etSearch;
    ImageView ivBack, ivSearch;
    /**
     * Toggled by each tap on the search icon; true means the search box is showing and the title
     * is hidden.
     */
    boolean showSearchBox = false;
    JSONObject jsonObject;
    DB db = new DB(this);
    /**
     * Holds the "result" array the adapter was built on; the polling loop reassigns it from
     * jsonObject on every run.
     */
    JSONArray jsonArray = new JSONArray();
    /**
     * Built with no Looper argument as an activity field, so the runnable is posted to the thread
     * that created the activity.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateProductData();
        }
    };

    LibraryAdapter libraryAdapter;

    /**
     * Only redraws an adapter that already exists, so a broadcast that arrives before the first
     * successful load does nothing.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (libraryAdapter != null) {
                libraryAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased);

        authenticationMain = utility.getAccessToken();
        user = utility.getLoggedInUser();

        listView = findViewById(R.id.listview);
        ivBack = findViewById(R.id.iv_back);
        ivSearch = findViewById(R.id.iv_search);
        tvTitle = findViewById(R.id.tv_title);
        etSearch = findViewById(R.id.et_search);

        utility.setFonts(new View[]{tvTitle});

        authenticationMain = utility.getAccessToken();

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first tap opens the search box; the second tap closes it and submits whatever was
        // typed.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchBox = !showSearchBox;
                if (showSearchBox) {
                    tvTitle.setVisibility(View.GONE);
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                    utility.showKeyboard();
                } else {
                    utility.hideKeyboard(v);
                    tvTitle.setVisibility(View.VISIBLE);
                    etSearch.setVisibility(View.GONE);
                    // Reads and trims the text before clearText empties the field, so the query
                    // survives the clear.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("search", etSearch.getText().toString().trim());
                    utility.clearText(new View[]{etSearch});
                    // Only an empty query after trimming is rejected, so input made only of spaces
                    // shows "Write Something" and sends no request.
                    List<String> errors = isValid(map);
                    if (errors.size() == 0) {
                        try {
                            // Refreshes first when the token has expired, so the search is sent
                            // with a valid token.
                            if (utility.isTokenExpired()) {
                                refreshToken(map.get("search"));
                            } else {
                                loadPurchasedData(map.get("search"));
                            }
                        } catch (Exception e) {
                            utility.logger(e.toString());
                        }
                    } else {
                        utility.showToast(errors.get(0));
                    }
                    etSearch.setVisibility(View.GONE);
                }
            }
        });
        // The first load sends an empty search string, which is the value passed for an unfiltered
        // list.
        try {
            if (utility.isTokenExpired()) {
                refreshToken("");
            } else {
                loadPurchasedData("");
            }
        } catch (Exception e) {
            utility.showToast("Error");
        }
    }

    /**
     * Returns a list of error messages, where an empty list means valid; a missing "search" key
     * would throw here, but both callers always put it.
     */
    private List<String> isValid(HashMap<String, String> map) {
        List<String> list = new ArrayList<>();
        if (map.get("search").length() == 0) {
            list.add("Write Something");
        }
        return list;
    }

    /**
     * search is carried through so that a successful refresh can go straight on with the load it
     * was blocking.
     */
    private void refreshToken(final String search) {
        utility.showProgress(false);
        apiInterface.refreshToken(authenticationMain.getRefreshToken(), user.getId(),
                utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A 318 code inside a 200 reply logs the user out instead of reading a
                        // token.
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(jsonResult.optString("access_token"));
                            // expires_in is in seconds and is stored as an absolute millisecond
                            // time, for example 3600 gives now + 3,600,000 ms.
                            authentication.setExpiresIn(System.currentTimeMillis() + jsonResult.optInt("expires_in") * 1000L);
                            authentication.setTokenType(jsonResult.optString("token_type"));
                            authentication.setRefreshToken(jsonResult.optString("refresh_token"));
                            utility.setAccessToken(authentication);
                            // Reads the token back through utility so that the field matches what
                            // was saved.
                            authenticationMain = utility.getAccessToken();
                            loadPurchasedData(search);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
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
     * Starts MainActivity with CLEAR_TOP, which removes the activities above an existing
     * MainActivity instance; this activity does not call finish itself.
     */
    private void clearAllAndLogout() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Can throw while the request JSON is being built, so every caller wraps it in a try.
     */
    private void loadPurchasedData(String search) throws Exception {
        JSONObject jsonObject1 = new JSONObject();
        // The access token goes in a JSON body, while the user id, the device id and the search
        // text go as separate call arguments.
        jsonObject1.put("token", authenticationMain.getAccessToken());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject1.toString());
        utility.showProgress(false);
        apiInterface.purchasedProduct(body, user.getId(), utility.getDeviceInfo().get("Id"), search)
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
                                    // A reply without a "result" key only shows a toast, and the
                                    // list on screen keeps its previous contents.
                                    if (jsonObject.has("result")) {
                                        jsonArray = jsonObject.optJSONArray("result");
                                        db.open();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                            // Ids are parsed as integers, so a non-numeric id
                                            // throws and control moves to the catch below before
                                            // the adapter is set.
                                            jsonObject1.put("status", db.getProductStatus(Integer.parseInt(jsonObject1.optString("id"))));
                                            jsonObject1.put("progress", db.getProductProgress(Integer.parseInt(jsonObject1.optString("id"))));
                                        }
                                        db.close();
                                        // Only a reply with a usable list becomes the one the
                                        // polling loop rereads; a no-match or 318 reply leaves it.
                                        PurchasedActivity.this.jsonObject = jsonObject;
                                        // A new adapter is made for each successful load, so the
                                        // receiver and the polling loop always act on the newest
                                        // one.
                                        libraryAdapter = new LibraryAdapter(PurchasedActivity.this, jsonArray);
                                        listView.setAdapter(libraryAdapter);
                                        // keep a single refresh loop running across repeated searches
                                        handler.removeCallbacks(runnable);
                                        handler.postDelayed(runnable, 2000);
                                    } else {
                                        utility.showToast("No Result Found");
                                    }
                                }
                            } catch (Exception e) {
                                // Closes the DB even when the exception comes from the loop it
                                // opened.
                                db.close();
                                utility.logger(e.toString());
                            }
                        } else {
                            utility.showToast("Error");
                        }
                    }

                    // Network failures only show a toast; unlike a refresh failure, the user stays
                    // on this screen.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        utility.hideProgress();
                        utility.showToast("API Error");
                        utility.logger(t.toString());
                    }
                });
    }

    /**
     * This is called every 2 s by the runnable and reschedules itself only at the end of the try.
     * Any exception stops polling until the next successful load. It only runs after a response
     * with a usable list has set jsonObject.
     */
    private void updateProductData() {
        try {
            // Refreshes the same entries from the last kept reply, so a new search result is not
            // fetched here, only local status and progress.
            jsonArray = jsonObject.optJSONArray("result");

            db.open();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                jsonObject1.put("status", db.getProductStatus(Integer.parseInt(jsonObject1.optString("id"))));
                jsonObject1.put("progress", db.getProductProgress(Integer.parseInt(jsonObject1.optString("id"))));
            }
            db.close();

            // The entries are updated in place, so a redraw is enough for the adapter to show the
            // new values.
            libraryAdapter.notifyDataSetChanged();
            // Posting again only after a full pass keeps a single pending run, which
            // loadPurchasedData and onDestroy can cancel.
            handler.postDelayed(runnable, 2000);
        } catch (Exception e) {
            // The DB is closed here as well so that a failed pass does not leave it open while
            // polling is stopped.
            db.close();
            utility.logger(e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and unregistered on each pause, so redraws from broadcasts
        // happen only while the screen is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download.receiver");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending run so that the loop does not touch the list or the DB after the
        // activity is gone.
        handler.removeCallbacks(runnable);
    }
}
