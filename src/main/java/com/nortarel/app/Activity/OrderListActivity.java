/*
 * Shows the logged-in user's order history in a list and lets the user narrow it to a start and
 * end date. On creation it reads the stored token and user, then either refreshes an expired token
 * first or requests orders at once with empty dates; a successful refresh stores the new token and
 * then requests orders. The calendar icon opens a dialog whose two date fields open two date
 * pickers, and the isStart flag, set when a field is tapped, tells onDateSet which date to update.
 * The dialog's sort button sends the shown dates to the same order request.
 */
package com.nortarel.app.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Adapter.OrderAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderListActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    ListView listView;

    ImageView ivBack, ivCalendar;
    TextView tvTitle, tvSort, tvDateRange, tvTo, tvStartDate, tvEndDate;
    Button btnSort;

    LinearLayout llSortLayout;

    /**
     * Built with this activity as a field initializer, so it exists before onCreate runs.
     */
    Utility utility = new Utility(this);
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    /**
     * Holds the last order history response; the adapter is built from its "result" array.
     */
    JSONObject jsonObject;

    Authentication authenticationMain;
    User user;
    OrderAdapter orderAdapter;

    /**
     * Months are zero-based, as Calendar returns them and as DatePickerDialog takes and reports
     * them.
     */
    int startYear, startMonth, startDay, endDay, endMonth, endYear;
    /**
     * True means the next onDateSet writes the start date; false means it writes the end date.
     */
    boolean isStart = true;
    String startDate, endDate;

    DatePickerDialog startDpDialog, endDpDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        authenticationMain = utility.getAccessToken();
        user = utility.getLoggedInUser();

        Calendar calendar = Calendar.getInstance();

        // Both ends start at today, so sorting without picking anything sends the same date twice.
        endYear = startYear = calendar.get(Calendar.YEAR);
        endMonth = startMonth = calendar.get(Calendar.MONTH);
        endDay = startDay =  calendar.get(Calendar.DAY_OF_MONTH);

        startDate = endDate = utility.getFormattedDate(startYear, startMonth, startDay);

        // Both pickers report to this activity's single onDateSet, so the listener cannot tell
        // them apart; isStart does that.
        startDpDialog = new DatePickerDialog(this, this, startYear, startMonth, startDay);
        endDpDialog = new DatePickerDialog(this, this, endYear, endMonth, endDay);

        tvTitle = findViewById(R.id.tv_title);
        ivBack = findViewById(R.id.iv_back);
        listView = findViewById(R.id.listview);
        llSortLayout = findViewById(R.id.ll_sortBy);
        tvSort = findViewById(R.id.tv_sort);
        ivCalendar = findViewById(R.id.iv_calendar);

        utility.setFonts(new View[]{tvTitle, tvSort});


        // The first load sends empty date strings; any exception here only shows a generic toast.
        try {
            if (utility.isTokenExpired()) {
                refreshToken();
            } else {
                loadOrderData("", "");
            }
        } catch (Exception e) {
            utility.showToast("Error");
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });

    }

    /**
     * Sends the refresh token, user id and device id. A 200 reply whose code is 318 logs out; any
     * other 200 reply becomes a new stored token followed by an order request. A non-success reply
     * or a network failure shows "Token Expired" and returns to MainActivity.
     */
    private void refreshToken() {
        utility.showProgress(false);
        apiInterface.refreshToken(authenticationMain.getRefreshToken(), user.getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(response.body().string());

                        if (jsonObject1.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            JSONObject tokenObj = jsonObject1.optJSONObject("result");
                            Authentication newAuthentication = new Authentication();
                            newAuthentication.setAccessToken(tokenObj.optString("access_token"));
                            // expires_in is taken as seconds and turned into an absolute time in
                            // milliseconds: with expires_in 3600 the expiry is now plus 3,600,000.
                            newAuthentication.setExpiresIn(System.currentTimeMillis() + (tokenObj.optInt("expires_in") * 1000L));
                            newAuthentication.setTokenType(tokenObj.optString("token_type"));
                            newAuthentication.setRefreshToken(tokenObj.optString("refresh_token"));
                            utility.setAccessToken(newAuthentication);

                            // Reloaded from storage so that loadOrderData reads the new access
                            // token.
                            authenticationMain = utility.getAccessToken();
                            loadOrderData("", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }catch (Exception e){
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
     * Brings up MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an
     * existing MainActivity in the task; stored login data is not touched here, unlike
     * utility.logOutAndClear.
     */
    private void clearAllAndLogout() {
        Intent intent = new Intent(OrderListActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Posts a JSON body with the access token, an empty orderId and the two date strings, and also
     * passes the token, user id and device id as separate call arguments. On a 200 reply a code of
     * 318 logs out; otherwise a new adapter replaces the old one, so each call replaces the whole
     * list.
     */
    private void loadOrderData(String from, String to) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", authenticationMain.getAccessToken());
            jsonObject.put("orderId", "");
            jsonObject.put("fromDate", from);
            jsonObject.put("toDate", to);


            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            utility.showProgress(false);
            apiInterface.orderHistory(authenticationMain.getAccessToken(), body, user.getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            // Stored in the activity field rather than the local jsonObject above,
                            // which shadows it inside this method.
                            OrderListActivity.this.jsonObject = new JSONObject(response.body().string());
                            if (OrderListActivity.this.jsonObject.optInt("code") == 318) {
                                utility.logOutAndClear();
                            } else {
                                orderAdapter = new OrderAdapter(OrderListActivity.this, OrderListActivity.this.jsonObject.optJSONArray("result"));
                                listView.setAdapter(orderAdapter);
                            }
                        } catch (Exception e) {
                            utility.logger(e.toString());
                        }
                    } else {
                        utility.showToast("Error");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.showToast("API Error");
                    utility.logger(t.toString());
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Builds a new dialog on each open and sizes it to seven tenths of the screen width, dividing
     * first: a width of 1085 gives 108 × 7 = 756 pixels.
     */
    private void showDateDialog() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = utility.getScreenRes().get(KeyWord.SCREEN_WIDTH);
        final int dialogWidth = (width / 10) * 7;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_order_layout);

        // Kept in fields so that onDateSet can write into the text views of the dialog opened
        // last.
        tvDateRange = dialog.findViewById(R.id.tv_date_range);
        tvStartDate = dialog.findViewById(R.id.tv_start_date);
        tvTo = dialog.findViewById(R.id.tv_to);
        tvEndDate = dialog.findViewById(R.id.tv_end_date);
        btnSort = dialog.findViewById(R.id.btn_sort);

        utility.setFonts(new View[]{tvDateRange, tvStartDate, tvTo, tvEndDate, btnSort});

        // Shows the dates picked last, which persist in the fields across dialog openings.
        tvStartDate.setText(utility.getFormattedDate(startYear, startMonth, startDay));
        tvEndDate.setText(utility.getFormattedDate(endYear, endMonth, endDay));

        // The width is applied to the inner layout because the window background is transparent
        // and the content defines the visible size.
        LinearLayout linearLayout1 = dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout1.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = dialogWidth;
        linearLayout1.setLayoutParams(params);

        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Sends the displayed text, which matches startDate/endDate after a pick, or today
                // if nothing was picked.
                loadOrderData(tvStartDate.getText().toString(), tvEndDate.getText().toString());
            }
        });

        tvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDpDialog.show();
                // Setting the flag after show() still works because the picker only reports once
                // the user confirms, after this handler has returned.
                isStart = true;
            }
        });

        tvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDpDialog.show();
                isStart = false;
            }
        });
        dialog.setCancelable(true);

        dialog.show();
    }


    /**
     * Stores the picked date in the start or end fields according to isStart, formats it and shows
     * it in the open dialog.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (isStart) {
            startYear = year;
            startMonth = month;
            startDay = dayOfMonth;
            startDate = utility.getFormattedDate(year, month, dayOfMonth);
            tvStartDate.setText(startDate);
        } else {
            endYear = year;
            endMonth = month;
            endDay = dayOfMonth;
            endDate = utility.getFormattedDate(year, month, dayOfMonth);
            tvEndDate.setText(endDate);
        }
    }
}
