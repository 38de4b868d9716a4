/*
 * Shows a grid of content items fetched from the movie-list API and lets the user search it.
 * onCreate binds the views, sets up the back icon and a search icon that toggles between the title
 * and a search field, then loads the unfiltered list. Closing the search field with a non-empty
 * query refetches through getMovieList, which sends the stored access token, user id and device id
 * with the query. Each successful reply builds a new Content list and a new MovieAdapter,
 * replacing what the grid showed, except that reply code 318 logs the user out instead.
 */
package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Adapter.MovieAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Content;
import com.nortarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MovieListActivity extends AppCompatActivity {
    TextView tvTitle, tvSort;
    ImageView ivBack, ivSearch;
    EditText etSearch;
    GridView gvMovies;
    List<Content> contents;
    MovieAdapter movieAdapter;

    Utility utility = new Utility(this);
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    /**
     * Tracks whether the search field is open; starting false means the first tap on the search
     * icon opens it and the next one submits.
     */
    boolean showSearchBox = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_list);

        tvTitle = findViewById(R.id.tv_title);
        tvSort = findViewById(R.id.tv_sort);
        gvMovies = findViewById(R.id.gv_movies);
        ivBack = findViewById(R.id.iv_back);
        ivSearch = findViewById(R.id.iv_search);
        etSearch = findViewById(R.id.et_search);

        utility.setFonts(new View[]{tvTitle, tvSort, etSearch});

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchBox = !showSearchBox;

                if(showSearchBox){
                    tvTitle.setVisibility(View.GONE);
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                    utility.showKeyboard();
                }else {
                    utility.hideKeyboard(view);
                    tvTitle.setVisibility(View.VISIBLE);
                    etSearch.setVisibility(View.GONE);
                    // The query is read and trimmed before clearText empties the field; in the
                    // other order every search would be empty. Whitespace-only input trims to ""
                    // and is rejected.
                    HashMap<String, String> data = new HashMap<>();
                    data.put("search", etSearch.getText().toString().trim());
                    utility.clearText(new View[]{etSearch});
                    // A rejected query shows "Write Something" and sends no request, so the grid
                    // keeps its earlier results.
                    List<String> errors = isValid(data);
                    if(errors.size() == 0){
                        try {
                            getMovieList(data.get("search"));
                        }catch (Exception e){
                            utility.logger(e.toString());
                        }
                    }else {
                        utility.showToast(errors.get(0));
                    }
                    etSearch.setVisibility(View.GONE);
                }
            }
        });

        // The first load passes an empty query directly, bypassing isValid, which only guards
        // searches the user submits.
        getMovieList("");


    }

    private List<String> isValid(HashMap<String, String> data){
        List<String> list = new ArrayList<>();
        if(data.get("search").length() == 0)
            list.add("Write Something");

        return list;
    }

    private void getMovieList(String input){
        try {
            JSONObject jsonObject = new JSONObject();
            // The token goes in the JSON body, while user id, device id and query are separate
            // arguments. Anything thrown before enqueue, such as a JSON put failure, is caught at
            // the bottom and only logged.
            jsonObject.put("token", utility.getAccessToken().getAccessToken());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            utility.showProgress(true);
            apiInterface.getMovieList(body, utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"), input).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    try {
                        // Any status other than 200 is ignored apart from hiding the progress
                        // indicator, leaving the grid as it was.
                        if (response.isSuccessful() && response.code() == 200) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Code 318 is read from the JSON body of a 200 reply, not from the
                            // HTTP status, and ends the session through logOutAndClear.
                            if(jsonObject.optInt("code") == 318){
                                utility.logOutAndClear();
                            }else {
                                JSONArray result = jsonObject.optJSONArray("result");
                                // A fresh list and adapter are built per reply, so search results
                                // replace the grid rather than appending. If "result" is missing,
                                // optJSONArray gives null, result.length() throws, the catch logs
                                // it and the grid is unchanged.
                                contents = new ArrayList<>();
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject batch = result.optJSONObject(i);
                                    utility.logger(batch.optString("name"));
                                    Content content = new Content();
                                    content.setId(batch.optString("id"));
                                    content.setName(batch.optString("name"));
                                    content.setImages(batch.optString("images"));
                                    content.setFilesize(batch.optString("filesize"));
                                    content.setView(batch.optString("view"));
                                    content.setReleased(batch.optString("released"));
                                    content.setDuration(batch.optString("duration"));
                                    content.setType(batch.optString("type"));
                                    content.setFilePath(batch.optString("filePath"));
                                    contents.add(content);
                                }
                                utility.logger("Size: "+contents.size());
                                movieAdapter = new MovieAdapter(MovieListActivity.this, contents);
                                gvMovies.setAdapter(movieAdapter);
                            }
                        }
                    } catch (Exception e){
                        utility.logger(e.toString());
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.logger(t.toString());
                }
            });
        }catch (Exception e){
            utility.logger(e.toString());
        }
    }
}
