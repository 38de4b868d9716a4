/*
 * Builds a browse screen from four network requests: one for ad banners and three for product
 * lists. Each product list is shown in its own horizontal RecyclerView through SlideAdapter.
 * onCreateView binds the views and starts the banner request. It then builds one JSON body holding
 * the customer id, resets count, shows the progress and fires the three product requests. Each
 * product callback increments count, and clearLoader hides the progress once count reaches 3.
 * refreshData repeats the three product requests after saving each list's scroll state, which the
 * callbacks then restore.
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

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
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

/**
 * Browse page with an ad slider and three horizontal lists: latest, best selling and featured.
 * context and utility come from the Context constructor, or from the activity when the system
 * recreates the fragment through the no-argument one.
 */
public class Magazine extends Fragment {

    Context context;
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    Utility utility;

    TextView tvArrivalMore,tvSellingMore,tvProductMore,tvArrival,tvSelling,tvProduct;
    RecyclerView rvArrival,rvSelling,rvProduct;
    ImageView ivLeft,ivRight;
    SliderLayout sliderLayout;

    /**
     * Hold the most recently parsed "result" arrays; each response replaces its own array.
     * productJson holds the featured list, and bannerJson feeds initiateBanner.
     */
    JSONArray productJson, bannerJson, arrivalJson, sellingJson;

    LinearLayoutManager arrivalManager,sellingManager,productManager;
    SlideAdapter arrivalAdapter, sellingAdapter, featuredAdapter;

    /**
     * Scroll positions that refreshData captures and that the matching callback reapplies after
     * the list reloads. They are still null on the first load, before any refresh.
     */
    private Parcelable rvArrivalState,rvProductState,rvSellingState;

    CardView cvAds;



    public Magazine(){}

    @SuppressLint("ValidFragment")
    public Magazine(Context context){
        this.context = context;
        utility = new Utility(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the no-argument constructor leaves context null; every later step, including
        // registering the receiver, needs context and utility set.
        if (context == null) {
            context = getActivity();
            utility = new Utility(context);
        }
        View view = inflater.inflate(R.layout.fragment_magazine, null);
        sliderLayout = view.findViewById(R.id.slider);
        ivLeft = view.findViewById(R.id.iv_left);
        ivRight = view.findViewById(R.id.iv_right);
        tvArrival = view.findViewById(R.id.tv_arrivals);
        tvSelling = view.findViewById(R.id.tv_selling);
        tvProduct = view.findViewById(R.id.tv_product);
        tvArrivalMore = view.findViewById(R.id.tv_arrivals_more);
        tvSellingMore = view.findViewById(R.id.tv_selling_more);
        tvProductMore = view.findViewById(R.id.tv_product_more);
        rvArrival = view.findViewById(R.id.rv_arrivals);
        rvSelling = view.findViewById(R.id.rv_selling);
        rvProduct = view.findViewById(R.id.rv_product);
        cvAds = view.findViewById(R.id.cv_ads);

        // Each RecyclerView gets its own manager because one LayoutManager can be attached to only
        // one RecyclerView at a time. All three scroll horizontally and are not reversed.
        arrivalManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        sellingManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        productManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        rvArrival.setLayoutManager(arrivalManager);
        rvSelling.setLayoutManager(sellingManager);
        rvProduct.setLayoutManager(productManager);

        utility.setFonts(new View[]{tvArrivalMore, tvArrival, tvSelling, tvSellingMore, tvProduct, tvProductMore});

        // Runs on its own, apart from count: the banner callbacks neither increment it nor touch
        // the progress indicator.
        getAdvList();

        tvArrivalMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            callActivity("Latest Magazines");
            }
        });

        tvSellingMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callActivity("Popular Magazines");
            }
        });

        tvProductMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callActivity("Featured Magazines");
            }
        });

        try{
            JSONObject object = new JSONObject();
            // If getting the user id or building the body throws, the catch only logs, so neither
            // the progress nor any of the three requests starts.
            object.put("custId", utility.getLoggedInUser().getId());

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());

            // Reset before the batch goes out, so clearLoader counts only this batch's three
            // completions, whatever their outcome.
            count = 0;
            utility.showProgress(true);
            getLatestData(requestBody);
            getSellingData(requestBody);
            getFeaturedData(requestBody);


        }catch (Exception e){
            utility.logger(e.toString());
        }

        // Any "browse.page" broadcast reloads the three lists. It is registered on context for
        // each new view, and onDestroyView unregisters it from that same context.
        context.registerReceiver(broadcastReceiver, new IntentFilter("browse.page"));

        return view;
    }

    /**
     * Created once with the fragment, so the same receiver instance is registered in each
     * onCreateView and unregistered in each onDestroyView.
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
        // Unregisters from the same context that onCreateView registered on; every view creation
        // registers once, which keeps this call paired with it.
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * The title is the heading passed by each "more" link, for example "Popular Magazines" for the
     * best-selling list. page is always "browse". Unlike Library, this screen starts the activity
     * through the fragment's own startActivity.
     */
    private void callActivity(String type){
        Intent intent = new Intent(context, ProductListActivity.class);
        intent.putExtra("title", type);
        intent.putExtra("page", "browse");
        startActivity(intent);
    }

    private void getLatestData(RequestBody requestBody){
        // All three product requests send the same body, the same KeyWord.SearcKeyword.LATEST
        // keyword and "1"; only the endpoint differs.
        apiInterface.getLatestProduct(requestBody, KeyWord.SearcKeyword.LATEST, "1").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Counted first, so every outcome (success, error status or parse failure) moves
                // count toward the 3 that clearLoader waits for.
                count++;
                if (response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject object = new JSONObject(response.body().string());
                        // optJSONArray returns null when "result" is missing or is not an array,
                        // and that null is passed to the adapter as it is.
                        arrivalJson = object.optJSONArray("result");
                        arrivalAdapter = new SlideAdapter(context, arrivalJson, "browse");
                        rvArrival.setAdapter(arrivalAdapter);
                        arrivalAdapter.notifyDataSetChanged();
                        // Applied after the new adapter is set, so the position saved by
                        // refreshData is laid over the freshly loaded items.
                        rvArrival.getLayoutManager().onRestoreInstanceState(rvArrivalState);
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    // A non-200 status appears as the bare code in a toast, for example "500",
                    // with no other text.
                    utility.showToast(String.valueOf(response.code()));
                }
                clearLoader();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures are neither logged nor shown; they only count toward the three
                // completions.
                count++;
                clearLoader();
            }
        });
    }

    /**
     * Follows the same flow as getLatestData, but fills sellingJson and rvSelling and restores
     * rvSellingState.
     */
    private void getSellingData(RequestBody requestBody){
        apiInterface.bestSellingProduct(requestBody, KeyWord.SearcKeyword.LATEST, "1").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                count++;
                if (response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject object = new JSONObject(response.body().string());
                        sellingJson = object.optJSONArray("result");
                        sellingAdapter = new SlideAdapter(context, sellingJson, "browse");
                        rvSelling.setAdapter(sellingAdapter);
                        sellingAdapter.notifyDataSetChanged();
                        rvSelling.getLayoutManager().onRestoreInstanceState(rvSellingState);
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showToast(String.valueOf(response.code()));
                }
                clearLoader();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                count++;
                clearLoader();
            }
        });
    }

    /**
     * Follows the same flow as getLatestData, but fills the featured list through productJson and
     * rvProduct and restores rvProductState.
     */
    private void getFeaturedData(RequestBody requestBody){
        apiInterface.featuredProducts(requestBody, KeyWord.SearcKeyword.LATEST, "1").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                count++;
                if (response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject object = new JSONObject(response.body().string());
                        productJson = object.optJSONArray("result");
                        featuredAdapter = new SlideAdapter(context, productJson, "browse");
                        rvProduct.setAdapter(featuredAdapter);
                        featuredAdapter.notifyDataSetChanged();
                        rvProduct.getLayoutManager().onRestoreInstanceState(rvProductState);
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showToast(String.valueOf(response.code()));
                }
                clearLoader();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                count++;
                clearLoader();
            }
        });
    }


    private void getAdvList(){
        apiInterface.getAdvBanner().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject object = new JSONObject(response.body().string());
                        // A 200 reply whose status is "error" hides the ad card. Any other status,
                        // including a missing one (optString gives ""), shows the card and builds
                        // the slider.
                        if (object.optString("status").equals("error")){
                            cvAds.setVisibility(View.GONE);
                        }else {
                            cvAds.setVisibility(View.VISIBLE);
                            bannerJson = object.optJSONArray("result");
                            initiateBanner();
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    // The ad card's visibility is left as it was; only the status code is shown.
                    utility.showToast(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failure is only logged; the ad card keeps whatever visibility it already had.
                utility.logger(t.toString());
            }
        });
    }

    /**
     * Number of completed product requests in the current batch. onCreateView and refreshData
     * reset it to 0, and clearLoader compares it with 3.
     */
    int count = 0;

    // Hides the progress once all three product requests have finished
    private void clearLoader(){
        // Only exact equality hides the progress. With three requests per batch, the third
        // completion hides it, in whatever order the callbacks arrive.
        if (count == 3){
            utility.hideProgress();
        }
    }



    /**
     * Adds one slide per banner entry and stores its image URL in the slide's bundle under
     * "extra". Each call adds to the slider without clearing it. If bannerJson is null, length()
     * throws and the catch only logs.
     */
    private void initiateBanner(){
        try{
            for(int i=0; i<bannerJson.length();i++){
               // optJSONObject returns null for an entry that is not an object. The next line then
               // throws, the loop stops there, and the slider settings and arrow listeners below
               // are skipped.
               JSONObject object = bannerJson.optJSONObject(i);
                DefaultSliderView sliderView = new DefaultSliderView(context);
                sliderView.image(object.optString("advBannerImageUrl"))
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {

                            }
                        });

                sliderView.bundle(new Bundle());
                sliderView.getBundle().putString("extra", object.optString("advBannerImageUrl"));
                sliderLayout.addSlider(sliderView);
            }

            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
            sliderLayout.setCustomAnimation(new DescriptionAnimation());
            // Sets the slider's duration to 10000, which is 10 seconds if the library reads the
            // value in milliseconds.
            sliderLayout.setDuration(10000);
            sliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            // Starts on the last banner, for example index 2 when three banners arrived.
            sliderLayout.setCurrentPosition(bannerJson.length()-1);
            sliderLayout.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The arrows get listeners only after banners load, so before that, or after a failed
            // or "error" reply, tapping them does nothing.
            ivLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sliderLayout.movePrevPosition();
                }
            });
            ivRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sliderLayout.moveNextPosition();
                }
            });

        }catch (Exception e){
            utility.logger(e.toString());
        }
    }

    /**
     * Repeats the three product requests from onCreateView but first saves each list's scroll
     * state for the callbacks to reapply. The banner slider is not reloaded.
     */
    public void refreshData(){
        try{
            JSONObject object = new JSONObject();
            object.put("custId", utility.getLoggedInUser().getId());

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            // The managers are present here because the only caller shown, the receiver, is
            // registered after onCreateView has set all three.
            rvArrivalState=rvArrival.getLayoutManager().onSaveInstanceState();
            rvSellingState=rvSelling.getLayoutManager().onSaveInstanceState();
            rvProductState=rvProduct.getLayoutManager().onSaveInstanceState();
            count = 0;
            utility.showProgress(true);
            getLatestData(requestBody);
            getSellingData(requestBody);
            getFeaturedData(requestBody);
        }catch (Exception e){
            utility.logger(e.toString());
        }
    }
}
