/*
 * Shows the comments of one newsfeed entry, named by the "newsfeedId" intent extra, in a ListView
 * that grows page by page as the user scrolls, and lets the user post a new comment. Before
 * loading or posting, the code checks utility.isTokenExpired(). If the token has expired, one of
 * two refreshToken overloads gets a new token, stores it through utility, and then resumes the
 * pending load or post. Loaded comments collect in the shared jsonArray, and initiateData rebuilds
 * the adapter from it after every page. A posted comment empties jsonArray and reloads from page
 * 1.
 */
package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Adapter.CommentAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.EndlessScrollListener;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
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

public class NewsfeedActivity extends AppCompatActivity {
    EditText etComment;
    ImageView ivBack,ivSent;
    TextView tvTopTitle;
    ListView listView;

    Utility utility=new Utility(this);
    BaseApiInterface apiInterface;
    /**
     * Holds the last page response; getNewsfeedById sets it just before initiateData reads its
     * "comments" from here.
     */
    JSONObject jsonResponse;
    CommentAdapter commentAdapter;
    /**
     * Every comment loaded so far, in load order; pages are appended to it, and it is reset to
     * empty before a reload from page 1.
     */
    JSONArray jsonArray;
    /**
     * Read once from the intent in onCreate and sent in both the load and the post requests.
     */
    String newsfeedId;

    /**
     * The API proxy is built in the constructor, so it already exists when onCreate sends the
     * first request.
     */
    public NewsfeedActivity(){
        apiInterface= BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed);
        // The launching intent must carry a "newsfeedId" string extra, because both requests
        // depend on it.
        newsfeedId=getIntent().getExtras().getString("newsfeedId");
        ivBack=(ImageView) findViewById(R.id.iv_back);
        ivSent=(ImageView) findViewById(R.id.iv_sent);
        tvTopTitle=(TextView) findViewById(R.id.tv_top_title);
        etComment=(EditText) findViewById(R.id.et_comment);
        listView=(ListView) findViewById(R.id.listview);
        utility.setFonts(new View[]{tvTopTitle,etComment});

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Page requests from the scroll listener go through the same token check as the first
        // load.
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // A page is requested only when the item count is a multiple of 20: with 40
                // comments loaded the next page is fetched, with 37 nothing is sent.
                if (totalItemsCount %20==0){
                    if (utility.isTokenExpired()) {
                        refreshToken(page);
                    } else {
                        getNewsfeedById(page);
                    }
                }
                return true;
            }
        });

        // This array must exist before the first load, because initiateData appends every page
        // into it.
        jsonArray=new JSONArray();

        // The first page loads at once, going through a token refresh first when the stored token
        // has expired.
        if(utility.isTokenExpired()){
            refreshToken(1);
        }
        else {
            getNewsfeedById(1);
        }

        ivSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is trimmed, so a comment of only spaces counts as empty and gets the
                // toast instead of a request.
                String message=etComment.getText().toString().trim();
                if (message.length()>0){
                    if(utility.isTokenExpired()){
                        refreshToken(message);
                    }
                    else {
                        addComment(message);
                    }
                    // The field is cleared as soon as the request is queued, not when the server
                    // answers; the text was already copied into message.
                    utility.clearText(new View[]{etComment});
                }
                else {
                    utility.showToast("Please write comment");
                }
            }
        });

    }

    /**
     * Refreshes the access token and then loads the given page; the String overload below runs the
     * same flow but posts a comment afterwards.
     */
    private void refreshToken(final int page) {
        utility.showProgress(false);

        // The refresh request sends the stored refresh token, the logged-in user's id and the
        // device "Id" entry.
        Call<ResponseBody> responseBodyCall=apiInterface.refreshToken(utility.getAccessToken().getRefreshToken(),utility.getLoggedInUser().getId(),utility.getDeviceInfo().get("Id"));

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                try {
                    // Only HTTP 200 counts here; any other status, even another 2xx, shows the
                    // "Token Expired" toast and no page is loaded.
                    if (response.code()==200&&response.isSuccessful()){
                        JSONObject jsonObject=new JSONObject(response.body().string());

                        // A body code of 318 logs the user out and clears state instead of storing
                        // a token, and the pending page is not loaded.
                        if (jsonObject.optInt("code")==318){
                            utility.logOutAndClear();
                        }
                        else {
                            JSONObject jo=jsonObject.optJSONObject("result");
                            Authentication authentication=new Authentication();
                            authentication.setAccessToken(jo.optString("access_token"));
                            // expires_in is in seconds and is turned into an absolute time in
                            // milliseconds. For example, 3600 becomes now + 3,600,000.
                            authentication.setExpiresIn(System.currentTimeMillis()+jo.optInt("expires_in")*1000L);
                            authentication.setTokenType(jo.optString("token_type"));
                            authentication.setRefreshToken(jo.optString("refresh_token"));
                            // The new token is stored before the follow-up call, so later reads of
                            // utility.getAccessToken(), such as the one in addComment, get it.
                            utility.setAccessToken(authentication);
                            getNewsfeedById(page);
                        }
                    }
                    else {
                        utility.showToast("Token Expired");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }catch (Exception e){
                    utility.logger(e.toString());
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

    /**
     * The typed message is captured by the callback, so it can be posted once the new token has
     * been stored.
     */
    private void refreshToken(final String message) {
        utility.showProgress(false);

        Call<ResponseBody> responseBodyCall=apiInterface.refreshToken(utility.getAccessToken().getRefreshToken(),utility.getLoggedInUser().getId(),utility.getDeviceInfo().get("Id"));

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                try {
                    if (response.code()==200&&response.isSuccessful()){
                        JSONObject jsonObject=new JSONObject(response.body().string());

                        if (jsonObject.optInt("code")==318){
                            utility.logOutAndClear();
                        }
                        else {
                            JSONObject jo=jsonObject.optJSONObject("result");
                            Authentication authentication=new Authentication();
                            authentication.setAccessToken(jo.optString("access_token"));
                            authentication.setExpiresIn(System.currentTimeMillis()+jo.optInt("expires_in")*1000L);
                            authentication.setTokenType(jo.optString("token_type"));
                            authentication.setRefreshToken(jo.optString("refresh_token"));
                            utility.setAccessToken(authentication);
                            addComment(message);
                        }
                    }
                    else {
                        utility.showToast("Token Expired");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }catch (Exception e){
                    utility.logger(e.toString());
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

    /**
     * Posts the comment as JSON holding the current access token, newsfeedId and text; the user id
     * and device Id go as separate call arguments.
     */
    private void addComment(String message) {
        try {
            utility.showProgress(true);
            JSONObject jsonBody=new JSONObject();
            jsonBody.put("token",utility.getAccessToken().getAccessToken());
            jsonBody.put("newsfeedId",newsfeedId);
            jsonBody.put("comment",message);
            RequestBody jsonPayload = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonBody.toString());

            Call<ResponseBody> responseBodyCall=apiInterface.addNewsfeedComment(jsonPayload,utility.getLoggedInUser().getId(),utility.getDeviceInfo().get("Id"));

            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    try {
                        if (response.isSuccessful()&&response.code()==200){
                            // On success the collected comments are dropped and page 1 is
                            // reloaded, so the list is rebuilt from the start instead of extending
                            // the old pages.
                            jsonArray=new JSONArray();
                            if (utility.isTokenExpired()) {
                                refreshToken(1);
                            } else {
                                getNewsfeedById(1);
                            }

                            // The reload is only queued at this point, so this dialog with the
                            // server's "message" is shown without waiting for it.
                            JSONObject jsonObject=new JSONObject(response.body().string());
                            utility.showDialog(jsonObject.optString("message"));
                        }
                        else {
                            utility.logger(String.valueOf(response.code()));
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });

        }
        catch (Exception e){
            utility.logger(e.toString());
        }
    }

    /**
     * Requests one page of comments: the body carries only newsfeedId, the page number goes as a
     * string argument, and this call sends no access token.
     */
    private void getNewsfeedById(int page) {
        try {
            utility.showProgress(true);
            JSONObject jsonBody=new JSONObject();
            jsonBody.put("newsfeedId",newsfeedId);
            RequestBody jsonPayload = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonBody.toString());

            Call<ResponseBody> responseBodyCall=apiInterface.getNewsfeedById(jsonPayload,String.valueOf(page));

            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    try {
                        if (response.isSuccessful()&&response.code()==200){
                            // The response is stored in the field first, because initiateData
                            // takes no argument and reads it from there.
                            jsonResponse=new JSONObject(response.body().string());
                            initiateData();
                        }
                        else {
                            utility.logger(String.valueOf(response.code()));
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });

        }
        catch (Exception e){
            utility.logger(e.toString());
        }
    }

    /**
     * Appends the page's "comments" to jsonArray, then sets a new adapter over the whole array.
     */
    private void initiateData() {
        try {
            JSONArray tempJsonArray=jsonResponse.optJSONArray("comments");
            for (int i=0;i<tempJsonArray.length();i++){
                jsonArray.put(tempJsonArray.optJSONObject(i));
            }

             // A fresh adapter is set on every page, which resets the list's scroll position, so
             // the selection below puts it back.
             commentAdapter=new CommentAdapter(NewsfeedActivity.this,jsonArray);
             listView.setAdapter(commentAdapter);
             // Past 20 items the list jumps to six rows before the first new one: after a second
             // page of 20, 40-20-6 selects row 14. With 20 or fewer it goes to the top.
             listView.setSelection(jsonArray.length()>20?(jsonArray.length()-tempJsonArray.length()-6):0);
        }catch (Exception e){
            utility.logger(e.toString());
        }
    }

}
