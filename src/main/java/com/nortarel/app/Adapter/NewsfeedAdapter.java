/*
 * Binds a JSONArray of newsfeed post objects to list rows and handles opening, liking and
 * reporting a post. Like and report send JSON bodies through a Retrofit interface together with
 * the logged-in user id and the device "Id" entry. If Utility reports an expired token at tap
 * time, refreshToken renews and stores the token first, then replays the waiting action chosen by
 * the ADD_LIKE or ADD_REPORT key with the same arguments. A successful like writes the new count
 * and liked flag into the shared jsonArray and calls notifyDataSetChanged, so the row redraws from
 * the changed data. A body code of 318 in refresh or report responses logs the user out and clears
 * stored data.
 */
package com.nortarel.app.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.NewsfeedActivity;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsfeedAdapter extends BaseAdapter
{
    /**
     * These keys tell refreshToken which action to retry after a token refresh.
     */
    private static final String ADD_LIKE = "addLike";
    private static final String ADD_REPORT = "addReport";
    Context context;
    JSONArray jsonArray;
    Utility utility;
    /**
     * One Retrofit service, created from the base client, is built per adapter and used for all
     * three requests.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    public NewsfeedAdapter(Context context, JSONArray jsonArray)
    {
        this.context = context;
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount()
    {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        // org.json's optJSONObject returns null when the element is not a JSON object.
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.view_newsfeed, null);
        }

        // Captured by the click listeners below, so each listener acts on the post bound at this
        // position.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        final LinearLayout llParent = (LinearLayout) holder.findViewById(R.id.ll_parent);
        CircleImageView civImage = (CircleImageView) holder.findViewById(R.id.civ_image);
        TextView tvName = (TextView) holder.findViewById(R.id.tv_name);
        TextView tvDate = (TextView) holder.findViewById(R.id.tv_date);
        TextView tvDescription = (TextView) holder.findViewById(R.id.tv_description);
        ImageView ivImage = (ImageView) holder.findViewById(R.id.iv_image);
        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvLikeComment = (TextView) holder.findViewById(R.id.tv_like_comment);
        ImageView ivLike = (ImageView) holder.findViewById(R.id.iv_like);
        TextView tvLike = (TextView) holder.findViewById(R.id.tv_like);
        TextView tvComment = (TextView) holder.findViewById(R.id.tv_comment);
        LinearLayout llLike = (LinearLayout) holder.findViewById(R.id.ll_like);
        LinearLayout llComment = (LinearLayout) holder.findViewById(R.id.ll_comment);
        LinearLayout llReport = (LinearLayout) holder.findViewById(R.id.ll_report);
        TextView tvReport = (TextView) holder.findViewById(R.id.tv_report);
        utility.setFonts(new View[]{tvName, tvDate, tvDescription, tvTitle, tvLikeComment, tvLike, tvComment, tvReport});

        // optString returns "" for a missing key, so absent text fields show empty; the
        // placeholder shows while the image loads.
        Picasso.with(context).load(jsonObject.optString("newsfeedPostedByImage")).placeholder(R.drawable.default_image_3).into(civImage);
        tvName.setText(jsonObject.optString("newsfeedPostedByName"));
        tvDate.setText(jsonObject.optString("newsfeedPostDate"));
        tvDescription.setText(jsonObject.optString("newsfeedShortDescription"));
        Picasso.with(context).load(jsonObject.optString("newsfeedImageUrl")).placeholder(R.drawable.default_image_3).into(ivImage);
        tvTitle.setText(jsonObject.optString("newsfeedTitle"));
        // Builds text such as "12 likes     3 comments" from the raw string values, without
        // parsing them as numbers.
        tvLikeComment.setText(jsonObject.optString("totalLikes") + " likes     " + jsonObject.optString("totalComments") + " comments");

        llComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, NewsfeedActivity.class);
                intent.putExtra("newsfeedId", jsonObject.optString("newsfeedId"));
                context.startActivity(intent);
            }
        });

        llLike.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Token expiry is checked at tap time; an expired token routes the like through
                // refreshToken with an empty comment, and the like is sent after the new token is
                // stored.
                boolean isTokenExpired = utility.isTokenExpired();
                if (isTokenExpired)
                {
                    refreshToken(ADD_LIKE, position, jsonObject.optString("newsfeedId"), "");
                }
                else
                {
                    addLike(position, jsonObject.optString("newsfeedId"));
                }
            }
        });

        llParent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, NewsfeedActivity.class);
                intent.putExtra("newsfeedId", jsonObject.optString("newsfeedId"));
                context.startActivity(intent);
            }
        });

        llReport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showReportDialog(position, jsonObject.optString("newsfeedId"));
            }
        });

        // optInt gives 0 for a missing or non-numeric value, so only exactly 1 shows the liked
        // state; both branches set icon and text because rows are recycled.
        int isLike = jsonObject.optInt("LikeByThisUser");
        if (isLike == 1)
        {
            ivLike.setImageResource(R.drawable.ic_like_filled);
            tvLike.setText("Liked");
        }
        else
        {
            ivLike.setImageResource(R.drawable.ic_like);
            tvLike.setText("Like");
        }
        return holder;
    }

    /**
     * Opens a cancelable dialog with one text field, reusing the comment layout with a report hint
     * and button text, at 70% of the screen width.
     */
    private void showReportDialog(final int position, final String newsfeedId)
    {
        HashMap<String, Integer> hashMap = utility.getScreenRes();
        int width = hashMap.get(KeyWord.SCREEN_WIDTH);
        int changed_width = (width / 10) * 7;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_comment);

        final EditText etComment = (EditText) dialog.findViewById(R.id.et_comment);
        final Button btnComment = (Button) dialog.findViewById(R.id.btn_comment);
        utility.setFonts(new View[]{etComment, btnComment});

        LinearLayout lLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) lLayout.getLayoutParams();
        lLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lLayoutParams.width = changed_width;
        lLayout.setLayoutParams(lLayoutParams);

        etComment.setHint("Please write an appropriate reason for reporting");
        btnComment.setText("Report");
        btnComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes before the input is checked, so an empty reason closes it and
                // shows a toast; the user must open it again.
                dialog.dismiss();
                // After trimming, each double quote is replaced by an apostrophe, because "\'" in
                // a regex replacement yields a literal apostrophe.
                String comment = etComment.getText().toString().trim().replaceAll("\"", "\\'").replaceAll("'", "\\'");
                // Input made only of spaces trims to empty and counts as no reason.
                if (comment.length() > 0)
                {
                    boolean isTokenExpired = utility.isTokenExpired();
                    if (isTokenExpired)
                    {
                        refreshToken(ADD_REPORT, position, newsfeedId, comment);
                    }
                    else
                    {
                        addReport(position, newsfeedId, comment);
                    }
                }
                else
                {
                    utility.showToast("Write your complaint");
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Sends the stored refresh token, user id and device id; the progress indicator shown here is
     * hidden by both callbacks.
     */
    private void refreshToken(final String key, final int position, final String newsfeedId, final String comment)
    {
        utility.showProgress(false);
        apiInterface.refreshToken(utility.getAccessToken().getRefreshToken(), utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"))
                .enqueue(new Callback<ResponseBody>()
                {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                    {
                        utility.hideProgress();
                        // Only an HTTP 200 response is parsed; any other status, or a network
                        // failure in onFailure, shows the "Token Expired" toast and drops the
                        // waiting action.
                        if (response.code() == 200 && response.isSuccessful())
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code");
                                // Code 318 in the body logs out and skips the retry.
                                if (code == 318)
                                {
                                    utility.logOutAndClear();
                                }
                                else
                                {
                                    // A missing "result" object leaves res null, and the resulting
                                    // exception is caught by the last catch below and logged.
                                    JSONObject res = jsonObject.optJSONObject("result");
                                    Authentication authentication = new Authentication();
                                    authentication.setAccessToken(res.optString("access_token"));
                                    // Stores expiry as an absolute time in milliseconds; 1000L
                                    // forces long arithmetic, so expires_in 3600 gives now +
                                    // 3,600,000 ms, and a missing value gives 0, which makes
                                    // expiry equal to now.
                                    authentication.setExpiresIn(System.currentTimeMillis() + res.optInt("expires_in") * 1000L);
                                    authentication.setTokenType(res.optString("token_type"));
                                    authentication.setRefreshToken(res.optString("refresh_token"));
                                    utility.setAccessToken(authentication);

                                    // Retry the action that was waiting for a fresh token
                                    switch (key)
                                    {
                                        // The retry reuses the position, id and comment captured
                                        // before the refresh; a key matching neither case retries
                                        // nothing.
                                        case ADD_LIKE:
                                            addLike(position, newsfeedId);
                                            break;

                                        case ADD_REPORT:
                                            addReport(position, newsfeedId, comment);
                                            break;
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                utility.logger(e.toString());
                            }
                        }
                        else
                        {
                            utility.showToast("Token Expired");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t)
                    {
                        utility.hideProgress();
                        utility.logger(t.toString());
                        utility.showToast("Token Expired");
                    }
                });
    }


    /**
     * Posts a JSON body holding the current access token, the post id and the reason; the server
     * message is shown in a dialog unless the body code is 318.
     */
    private void addReport(final int position, String newsfeedId, String comment)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            jsonObject.put("newsfeedId", newsfeedId);
            jsonObject.put("comment", comment);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            utility.showProgress(false);
            apiInterface.addNewsfeedReport(body, utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"))
                    .enqueue(new Callback<ResponseBody>()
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
                                    int code = jsonObject.optInt("code");
                                    if (code == 318)
                                    {
                                        utility.logOutAndClear();
                                    }
                                    else
                                    {
                                        // The server's message is shown for any body code other
                                        // than 318, so one dialog covers both success and
                                        // rejection.
                                        utility.showDialog(jsonObject.optString("message"));
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (Exception e)
                                {
                                    utility.logger(e.toString());
                                }
                            }
                            else
                            {
                                utility.showToast("Token Expired");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t)
                        {
                            utility.hideProgress();
                            utility.logger(t.toString());
                            utility.showToast("Token Expired");
                        }
                    });
        }
        catch (Exception e)
        {
            utility.logger(e.toString());
        }
    }


    /**
     * Posts the current access token and post id as JSON; a body code of "200" updates the row in
     * place, any other code shows the server message, and a non-200 HTTP status only hides the
     * progress.
     */
    private void addLike(final int position, String newsfeedId)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            jsonObject.put("newsfeedId", newsfeedId);
            final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            utility.showProgress(true);
            apiInterface.addNewsfeedLike(body, utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>()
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
                            // The code is read as a string, so a numeric 200 in the JSON also
                            // matches "200".
                            String code = jsonObject.optString("code");
                            if (code.equals("200"))
                            {
                                // Changes the shared jsonArray entry, not a copy;
                                // notifyDataSetChanged then re-runs getView, which reads the new
                                // count and the LikeByThisUser value of 1 and shows "Liked".
                                jsonArray.optJSONObject(position).put("totalLikes", jsonObject.optJSONObject("result").optString("totalLikes"));
                                jsonArray.optJSONObject(position).put("LikeByThisUser", 1);
                                notifyDataSetChanged();
                            }
                            else
                            {
                                utility.showDialog(jsonObject.optString("message"));
                            }
                        }
                        catch (Exception e)
                        {
                            utility.logger(e.toString());
                        }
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
}
