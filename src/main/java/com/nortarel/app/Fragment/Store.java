/*
 * Shows one horizontal product list on a store screen and reloads it on request. The class gets a
 * Context either from the constructor or, when built with the no-argument constructor, from the
 * host activity in onCreateView, and creates its Utility from that. onCreateView wires the views
 * and starts getAllProduct, which posts the customer id to allProducts and fills rvMagazine with a
 * SlideAdapter built from the reply's "result" array. cvStore is hidden when that adapter is
 * empty. A "store.page" broadcast runs refreshData, which repeats the same request.
 */
package com.nortarel.app.Fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortarel.app.Activity.ProductListActivity;
import com.nortarel.app.Adapter.SlideAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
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

public class Store extends Fragment {
    ImageView ivMovie, ivPhoto;
    RecyclerView rvMovie, rvPhoto;
    RecyclerView rvMagazine;
    SlideAdapter slideAdapter;
    LinearLayoutManager magazineManager, movieManager, photoManager;
    Utility utility;
    Context context;
    JSONArray movieJson, magazineJson;
    TextView tvMovieMore, tvMagazineMore, tvPhotoMore;
    CardView cvStore;
    TextView tvMovie;
    TextView tvMagazine;
    TextView tvPhoto;
    /**
     * Built when the fragment object is constructed, before any view exists; every product request
     * in this class goes through this proxy.
     */
    BaseApiInterface baseApiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    /**
     * Leaves context and utility null; onCreateView fills both from the host activity, which also
     * covers the system recreating the fragment through this constructor.
     */
    public Store() {
    }


    /**
     * The lint check on non-default fragment constructors is silenced here; the context passed in
     * is kept and used for every intent, receiver and Utility call.
     */
    @SuppressLint("ValidFragment")
    public Store(Context context) {
        this.context = context;
        utility = new Utility(this.context);
    }

    /**
     * Scroll state of rvMagazine, captured just before a new adapter replaces the old one so a
     * refresh does not jump the list back to the start.
     */
    private Parcelable rvMagazineState;


    @Nullable
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
            utility = new Utility(context);
        }
        View view = inflater.inflate(R.layout.fragment_store, null);
        tvMovie = view.findViewById(R.id.tv_movie);
        tvMagazine = view.findViewById(R.id.tv_magazine);
        tvPhoto = view.findViewById(R.id.tv_photo);
        tvMovieMore = view.findViewById(R.id.tv_movie_more);
        tvMagazineMore = view.findViewById(R.id.tv_magazine_more);
        tvPhotoMore = view.findViewById(R.id.tv_photo_more);
        rvMagazine = view.findViewById(R.id.rv_magazine);
        rvMovie = view.findViewById(R.id.rv_movie);
        rvPhoto = view.findViewById(R.id.rv_photo);

        ivMovie = view.findViewById(R.id.iv_movie);
        ivPhoto = view.findViewById(R.id.iv_photo);
        cvStore = view.findViewById(R.id.cv_store);
        // Each RecyclerView needs its own LayoutManager, because a manager can be attached to only
        // one list at a time.
        magazineManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        movieManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        photoManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        rvMagazine.setLayoutManager(magazineManager);
        rvMovie.setLayoutManager(movieManager);
        rvPhoto.setLayoutManager(photoManager);
        utility.setFonts(tvMagazine, tvMagazineMore, tvMovie, tvMovieMore, tvPhoto, tvPhotoMore);

        // An exception thrown while building or queuing the request is only logged, so the view is
        // still returned and shown empty.
        try {
            getAllProduct();
        } catch (Exception e) {
            utility.logger(e.toString());
        }


        tvMagazineMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callActivity("All Magazines");
            }
        });

        // Any broadcast with action "store.page" now reaches broadcastReceiver and reloads the
        // list.
        context.registerReceiver(broadcastReceiver, new IntentFilter("store.page"));


        // The movie and photo images only show a toast and open nothing.
        ivMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utility.showToast("Coming Soon");
            }
        });
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utility.showToast("Coming Soon");
            }
        });
        return view;
    }

    /**
     * Opens the product list screen, passing the heading text and "store" as the page extra.
     */
    private void callActivity(String title) {
        Intent intent = new Intent(context, ProductListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("page", "store");

        startActivity(intent);

    }

    /**
     * Sends {"custId": <logged-in id>} as the JSON body, with the LATEST sort key and page "1" as
     * query values; the reply is handled asynchronously in the callback below.
     */
    private void getAllProduct() throws Exception {
        utility.showProgress(false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("custId", utility.getLoggedInUser().getId());
        RequestBody params = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        baseApiInterface.allProducts(params, KeyWord.SearcKeyword.LATEST, "1").enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                // isSuccessful accepts any 2xx, but the code check narrows it to exactly 200; a
                // 204 reply goes to the else branch and logs "204".
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        // Saved before setAdapter, because swapping the adapter resets the
                        // position; the restore after it puts the user back where they were.
                        rvMagazineState = rvMagazine.getLayoutManager().onSaveInstanceState();
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        JSONArray result = jsonObject.optJSONArray("result");


                        slideAdapter = new SlideAdapter(context, result, "store");
                        // With zero items the whole card is removed from the layout rather than
                        // left showing an empty list.
                        if (slideAdapter.getItemCount() == 0) {
                            cvStore.setVisibility(View.GONE);
                        } else {
                            cvStore.setVisibility(View.VISIBLE);
                        }
                        rvMagazine.setAdapter(slideAdapter);
                        slideAdapter.notifyDataSetChanged();

                        rvMagazine.getLayoutManager().onRestoreInstanceState(rvMagazineState);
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
     * The intent's contents are ignored; receiving the action is enough to trigger a reload.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers the receiver on every new view, so each view's end unregisters it.
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Public so it can be called from outside as well as from broadcastReceiver; failures are
     * logged the same way as in onCreateView.
     */
    public void refreshData() {
        try {
            getAllProduct();
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }
}
