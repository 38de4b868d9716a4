/*
 * Shows a product's reviews together with the logged-in user's own rating and review, and lets the
 * user send a new rating, title and review. onCreate reads every input from string intent extras,
 * parses them, binds the views and fills the list through ReviewAdapter. The add-review link opens
 * submitReviewDialog, which checks the input with isValid, builds a JSON body and hands it to
 * addReviewRating. addReviewRating posts that body through Retrofit and, on a 200 reply, shows the
 * server message and sends the "refresh.product.review" broadcast.
 */
package com.nortarel.app.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Adapter.ReviewAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReviewActivty extends AppCompatActivity{

    ImageView ivBack;
    CircleImageView civProfile;
    MaterialRatingBar mrbRating;
    TextView tvReview, tvAddReview;

    ListView listView;

    User user;

    ReviewAdapter reviewAdapter;
    /**
     * Parsed from the "review_list" extra string and handed to ReviewAdapter.
     */
    JSONArray reviewList;

    /**
     * Built in the constructor, so it exists before onCreate runs.
     */
    BaseApiInterface apiInterface;
    /**
     * Created with this at field initialisation, before onCreate; later calls go through it.
     */
    Utility utility = new Utility(this);

    /**
     * Both come from string extras through Boolean.parseBoolean, so any value other than "true"
     * (ignoring case), including null, gives false.
     */
    boolean reviewed, canReview;

    /**
     * The user's own rating and review as raw strings; rating must be an integer string because it
     * is parsed with Integer.parseInt when the star bar is set.
     */
    String rating, review;
    Authentication authentication;

    /**
     * Sent to the server as "pro_id" in the review body.
     */
    int productId;

    public ReviewActivty() {
        apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Any exception here is only logged, so a missing or malformed extra stops setup at that
        // step and leaves the later views unbound or unwired instead of crashing the screen.
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_review);
            user = utility.getLoggedInUser();
            authentication = utility.getAccessToken();
            // Every extra is read as a string; if getExtras() is null, the NullPointerException
            // falls into the catch below.
            reviewList = new JSONArray(getIntent().getExtras().getString("review_list"));
            canReview = Boolean.parseBoolean(getIntent().getExtras().getString("canReview"));
            reviewed = Boolean.parseBoolean(getIntent().getExtras().getString("reviewed"));
            rating = getIntent().getExtras().getString("ratedByUser");
            review = getIntent().getExtras().getString("reviewedByUser");
            productId = Integer.parseInt(getIntent().getExtras().getString("productId"));

            ivBack = findViewById(R.id.iv_back);
            civProfile = findViewById(R.id.civ_profile);
            mrbRating = findViewById(R.id.mrb_rating);
            tvReview = findViewById(R.id.tv_review);
            tvAddReview = findViewById(R.id.tv_add_review);

            listView = findViewById(R.id.listview);

            utility.setFonts(new View[]{tvReview, tvAddReview});

            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            Picasso.with(this)
                    .load(user.getProfileImg())
                    .into(civProfile);

            // A step size of 1 keeps the displayed rating to whole stars.
            mrbRating.setStepSize(1);
            // A null or non-numeric rating throws here, which skips the review text, the adapter
            // and the add-review link.
            mrbRating.setProgress(Integer.parseInt(rating));

            // the user's own rating is display-only here
            mrbRating.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch, so the bar's value cannot change.
                    return true;
                }
            });

            tvReview.setText(review);


            reviewAdapter = new ReviewAdapter(this, reviewList);
            listView.setAdapter(reviewAdapter);

            tvAddReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    submitReviewDialog();
                }
            });

            // canReview alone decides whether the add-review link is shown.
            if (canReview) {
                tvAddReview.setVisibility(View.VISIBLE);
            } else {
                tvAddReview.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            utility.logger(e.toString());
        }

    }

    /**
     * Builds and shows the review form dialog with a width of 70% of the screen width from
     * utility.getScreenRes().
     */
    private void submitReviewDialog() {
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        HashMap<String, Integer> screen =  utility.getScreenRes();
        int width = screen.get(KeyWord.SCREEN_WIDTH);
        int height = screen.get(KeyWord.SCREEN_HEIGHT);
        // The division comes first, so the width is rounded down to a tenth before scaling; for a
        // width of 1080 this gives 108 * 7 = 756, and for 1075 it gives 107 * 7 = 749.
        int dialogWdt = (width / 10) * 7;

        final Dialog dialog = new Dialog(ReviewActivty.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Removes the default window background, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setContentView(R.layout.dialog_review);
        // This local bar belongs to the dialog and, unlike the activity's field of the same name,
        // takes touches.
        final MaterialRatingBar mrbRating = dialog.findViewById(R.id.mrb_rating);

        final EditText etTitle = dialog.findViewById(R.id.et_title);
        final EditText etReview = dialog.findViewById(R.id.et_review);
        final Button btnSubmit = dialog.findViewById(R.id.btn_submit);

        utility.setFonts(new View[]{etTitle, etReview, btnSubmit});

        // resize dialog
        LinearLayout dialogLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        // The size is set on the layout's own params after setContentView, because the views only
        // exist once the layout is inflated.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialogLayout.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = dialogWdt;
        dialogLayout.setLayoutParams(layoutParams);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> userInput = new HashMap<>();
                // A bar with no star chosen gives "0", which isValid rejects.
                userInput.put("rating", String.valueOf(mrbRating.getProgress()));
                userInput.put("title", etTitle.getText().toString());
                userInput.put("review", etReview.getText().toString());

                // isValid can return several messages, but only the first one is shown.
                List<String> invalid = isValid(userInput);
                if (invalid.size() == 0) {
                    // The dialog closes only on valid input, so a failed rule keeps what was typed.
                    dialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The access token travels inside the JSON body, not as a header.
                        jsonObject.put("token", authentication.getAccessToken());
                        jsonObject.put("pro_id", productId);
                        jsonObject.put("title", userInput.get("title"));
                        jsonObject.put("rating", userInput.get("rating"));
                        jsonObject.put("review", userInput.get("review"));

                        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

                        addReviewRating(jsonBody);
                    } catch (Exception e) {
                        utility.logger("Error: " + e.toString());
                        utility.showToast("Something Wrong");
                    }
                } else {
                    utility.showToast(invalid.get(0));
                }
            }
        });
        // The back key can close the dialog without sending anything.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Collects every failed rule in the order rating, title, review. Title and review are checked
     * only for zero length, so whitespace-only text passes. Example: rating "0" with an empty
     * title gives ["Please Input Rating", "Title Required"].
     */
    private List<String> isValid(HashMap<String, String> userInput) {
        List<String> error = new ArrayList<>();

        if (userInput.get("rating").equals("0")) {
            error.add("Please Input Rating");
        }
        if (userInput.get("title").length() == 0) {
            error.add("Title Required");
        }
        if (userInput.get("review").length() == 0) {
            error.add("Review Required");
        }

        return error;
    }

    /**
     * Sends the review body together with the "Id" entry of utility.getDeviceInfo(). The progress
     * indicator is hidden in both callbacks before anything else happens.
     */
    private void addReviewRating(RequestBody jsonBody) {
        try {
            utility.showProgress(true);
            Call<ResponseBody> callService = apiInterface.addReviewRating(jsonBody, utility.getDeviceInfo().get("Id"));
            callService.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    // Only an HTTP 200 is handled; any other status, including other 2xx codes, is
                    // only logged.
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // optInt gives 0 when "code" is missing, which takes the else branch.
                            int code = jsonObject.optInt("code");
                            // A body code of 318 leads to utility.logOutAndClear() instead of
                            // showing the message.
                            if (code == 318) {
                                utility.logOutAndClear();
                            } else {
                                // Every other body code shows the message and sends the broadcast,
                                // even if the server reported a rejection.
                                utility.showDialog(jsonObject.optString("message"));
                                // Any receiver registered for this action string is notified.
                                Intent broadcastIntent = new Intent("refresh.product.review");
                                sendBroadcast(broadcastIntent);


                            }
                        } catch (Exception e) {
                            utility.logger(e.toString());
                        }
                    } else {
                        utility.logger(String.valueOf(response.code()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network failures are only logged, so the user sees no message.
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }
}
