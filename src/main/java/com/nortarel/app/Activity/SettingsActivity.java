/*
 * Runs the account settings screen for the logged-in user: it shows the profile picture and the
 * devices tagged to the account, and lets the user edit name, birth date and gender, change the
 * phone number through SMS verification, change the password, replace the profile image, delete
 * the account or log out. The stored access token and user are read once in onCreate. Profile,
 * password, phone and image updates first check token expiry; when it has expired, a refreshToken
 * overload fetches and persists new tokens, then continues with that same update. Dialogs share
 * activity fields (tvDobBtn, tvCode, tvCountry, country, position, countries) with the date-picker
 * and country-list callbacks, so those dialogs must be open when the callbacks fire. A new image
 * goes through camera or gallery, then CropActivity, then onActivityResult, which halves it,
 * writes a JPEG and uploads it.
 */
package com.nortarel.app.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Adapter.CountryAdapter;
import com.nortarel.app.Adapter.DeviceAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Interface.CountryInterface;
import com.nortarel.app.Interface.DeviceInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.Country;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for three callbacks: the date picker reports the chosen date through
 * onDateSet, DeviceAdapter asks for a device to be untagged through removeDevice, and
 * CountryAdapter reports a tapped row through updateCountryList.
 */
public class SettingsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,DeviceInterface,CountryInterface {

    /**
     * Built at field initialisation with this activity as context; every request method uses it
     * for the stored token and user, progress display, toasts, dialogs and logging.
     */
    Utility utility = new Utility(this);
    /**
     * One Retrofit service instance, created when the activity is constructed and reused by every
     * network call below.
     */
    BaseApiInterface apiInterface  = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    RecyclerView rvDevice;
    LinearLayoutManager deviceManager;
    ImageView ivBack;
    CircleImageView ivProfile;
    TextView tvTitle,tvProfile,tvUpdate,tvPhone,tvChangePassword,tvDeleteAccount,tvDevice,tvDeviceCount,tvCode,tvCountry,tvDobBtn,tvSelectedCountry;
    Button btnLogout;
    Authentication mainAuthentication;
    User user;
    /**
     * picUri is the image handed to CropActivity: the camera output target set in cameraIntent, or
     * the gallery result set in onActivityResult. cropUri is parsed from the crop result.
     */
    Uri picUri,cropUri;
    Bitmap thePic;
    DatePickerDialog datePickerDialog;
    /**
     * Default birth date text; onDateSet replaces it with the chosen date.
     */
    String dob = "01/01/1988";
    /**
     * Calendar parts of the picked birth date, month zero-based as DatePicker reports it. Only
     * onDateSet changes them, and isInfoValid checks adulthood against these fields rather than
     * the dob string, so without a pick the check runs on 1988, month 0, day 1.
     */
    int year=1988,month = 0,day = 1;
    /**
     * Country currently chosen in the phone dialog. It is set by getCountryByCode when the dialog
     * opens and by updateCountryList on a tap in the country list.
     */
    Country country;
    /**
     * Index of the chosen country in countries, used to scroll the country list to that row.
     * getCountryByCode sets it only when it finds a match.
     */
    int position;
    ListView lvCountry;
    /**
     * Country list read from a bundled asset by getCountryList; updateCountryList replaces it with
     * the list the adapter passes back.
     */
    List<Country> countries;
    CountryAdapter countryAdapter;
    DeviceAdapter deviceAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate must run before setContentView and before any view lookup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Token and user are read once here. After each successful refresh, mainAuthentication is
        // reloaded from storage, so later calls send the new tokens.
        mainAuthentication = utility.getAccessToken();
        user = utility.getLoggedInUser();
        //Imageview
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivProfile = (CircleImageView) findViewById(R.id.iv_profile);
        //Textview
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvProfile = (TextView) findViewById(R.id.tv_profile);
        tvUpdate = (TextView) findViewById(R.id.tv_update_profile);
        tvPhone = (TextView) findViewById(R.id.tv_update_phone);
        tvChangePassword = (TextView) findViewById(R.id.tv_change_password);
        tvDeleteAccount = (TextView) findViewById(R.id.tv_delete_account);
        tvDevice = (TextView) findViewById(R.id.tv_device);
        tvDeviceCount = (TextView) findViewById(R.id.tv_device_count);
        //Button
        btnLogout = (Button) findViewById(R.id.btn_logout);
        //RecyclerView
        rvDevice = (RecyclerView) findViewById(R.id.rv_device);

        // Devices scroll horizontally, and the list is not reversed.
        deviceManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        rvDevice.setLayoutManager(deviceManager);

        //Setting Custom Fonts
        utility.setFonts(new View[]{tvTitle,tvProfile,tvUpdate,tvPhone,tvChangePassword,tvDeleteAccount,btnLogout,tvDevice,tvDeviceCount});

        // The back arrow simply closes this screen without saving anything.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordUpdateDialog();
            }
        });
        tvDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog();
            }
        });

        tvProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });


        // Loads the stored profile image URL into the round avatar; uploadImage reloads it after a
        // successful upload.
        Picasso.with(this).load(user.getProfileImg()).into(ivProfile);
        // getDateFromBday must return the keys year, month and day. Each value is unboxed to int,
        // so a missing key would throw NullPointerException. Passing this as the listener routes
        // the user's choice to onDateSet.
        HashMap<String, Integer> map = utility.getDateFromBday(user.getDob());
        datePickerDialog = new DatePickerDialog(this,this, map.get("year"), map.get("month"), map.get("day"));
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialouge();
            }
        });

        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhoneDialogue();
            }
        });

        // Logout is handed to the utility as a whole; nothing else in this activity is reset
        // first.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utility.logOutAndClear();
            }
        });

        // The device list needs a valid token. With an expired token, the no-argument refreshToken
        // loads the list itself after refreshing, and it closes the screen if the refresh fails.
        if(utility.isTokenExpired()){
            refreshToken();
        }else {
            getDeviceList();
        }
        // Reads the country asset synchronously, so countries is filled before the user can open
        // the phone dialog that looks codes up in it.
        getCountryList();

    }

    /**
     * First step of account deletion. Yes leads to a password prompt, No just closes the dialog.
     */
    private void deleteDialog() {
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        // Integer division truncates before multiplying, giving roughly 70% of the screen width: a
        // width of 1080 gives 108 * 7 = 756, and 1089 also gives 756.
        int dialogWidth = (deviceWidth / 10) * 7;
        
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_layout);

        TextView tvMessage = (TextView)dialog.findViewById(R.id.tv_message);
        Button btnYes = (Button) dialog.findViewById(R.id.tv_yes);
        Button btnNo = (Button) dialog.findViewById(R.id.tv_no);

        utility.setFonts(new View[]{tvMessage,btnYes,btnNo});

        // The shared dialog layout has no fixed text, so the message and both button labels are
        // set here.
        tvMessage.setText("Are you sure want to delete account?");
        btnYes.setText("Yes");
        btnNo.setText("No");

        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        // The cast to LinearLayout.LayoutParams assumes the container's parent is a LinearLayout;
        // the other dialogs use the plain ViewGroup type.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
        layoutParams.height     =    LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first dialog is dismissed before the second is built, so only one is on
                // screen at a time.
                dialog.dismiss();
                confirmDeleteDialog();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Only Yes or No can close this dialog; back presses and outside taps are ignored.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Second step of deletion: it asks for the account password and sends it for the server to
     * check.
     */
    private void confirmDeleteDialog() {
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        int dialogWidth = (deviceWidth / 10) * 7;

        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_password);



        TextView tvMessage = (TextView)dialog.findViewById(R.id.tv_message);
        EditText etPassword = (EditText)dialog.findViewById(R.id.et_password);
        Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);

        utility.setFonts(new View[]{tvMessage,etPassword,btnDelete});


        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
        layoutParams.height     =    LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The password is sent exactly as typed, with no local check, so an empty value
                // still reaches the server.
                deleteAccount(etPassword.getText().toString());
            }
        });

        // Unlike the first step, this prompt can be cancelled with back or an outside tap, which
        // abandons the deletion.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Sends the access token and password as a JSON body, along with the user id and the device Id
     * from the utility. Only an HTTP 200 whose body code is the string "200" logs the user out.
     * Any other body code shows the server's message, and any other HTTP status shows "Error"
     * followed by the status. Token expiry is not checked first, unlike the other updates.
     */
    private void deleteAccount(String pwd) {
        try{
            utility.showProgress(false);
            JSONObject postObject = new JSONObject();
            // Token and user are read fresh from the utility here, not from the activity fields.
            postObject.put("token",utility.getAccessToken().getAccessToken());
            postObject.put("password",pwd);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postObject.toString());
            Call<ResponseBody> call = apiInterface.deleteAccount(body,utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if(response.isSuccessful() && response.code() == 200){
                        try{
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // The body code is compared as a string here, while most other
                            // handlers read it with optInt.
                            if(jsonObject.optString("code").equals("200")){
                                utility.logOutAndClear();
                            }else {
                                utility.showDialog(jsonObject.optString("message"));
                            }
                        }catch (Exception e){
                            // A body that is not valid JSON ends up here and is only logged; the
                            // user sees nothing beyond the progress indicator closing.
                            utility.logger(e.toString());
                        }
                    }else {
                        utility.showDialog("Error "+response.code());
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

    /**
     * Password change dialog, 90% of screen width. The three fields are validated locally before
     * anything is sent.
     */
    private void showPasswordUpdateDialog() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        int dialogWidth = (deviceWidth / 10) * 9;


        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.password_update);



        //Edittext
        EditText etOldPassword = (EditText)dialog.findViewById(R.id.et_old_pwd);
        EditText etNewPassword = (EditText)dialog.findViewById(R.id.et_new_password);
        EditText etConfirmPassword = (EditText)dialog.findViewById(R.id.et_confirm_password);
        Button btnUpdate = (Button) dialog.findViewById(R.id.btn_update);

        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.height     =    ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);


        //Set Font
        utility.setFonts(new View[]{etOldPassword,etNewPassword,etConfirmPassword,btnUpdate});

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map keys oldPwd, newPwd and conPwd are the names isValid and updatePassword
                // read back, so they must stay in step.
                HashMap<String,String> map = new HashMap<>();
                map.put("oldPwd",etOldPassword.getText().toString());
                map.put("newPwd",etNewPassword.getText().toString());
                map.put("conPwd",etConfirmPassword.getText().toString());
                // isValid returns every problem it finds, but only the first one is toasted.
                List<String> error = isValid(map);
                if(error.size() == 0){
                    // The dialog closes only after validation passes, so invalid input can be
                    // corrected in place.
                    dialog.dismiss();
                    try{
                        // With an expired token, refreshToken(map) calls updatePassword once new
                        // tokens are stored. Otherwise the current token is used directly.
                        if(utility.isTokenExpired()){
                            refreshToken(map);
                        }else {
                            updatePassword(map);
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showToast(error.get(0));
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Refreshes the token and then continues with updatePassword. The refresh token, user id and
     * device Id are sent. An HTTP 200 whose body code is 318 logs out; any other body code is
     * parsed as new tokens. A non-200 response or a network failure toasts "Token Expired" and
     * closes the activity, so the password change is dropped.
     */
    private void refreshToken(HashMap<String, String> map) {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.refreshToken(mainAuthentication.getRefreshToken(),user.getId(), utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.code() == 200 && response.isSuccessful()){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // optInt returns 0 when code is absent, so a body without a code is
                        // treated as a successful refresh.
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            // If result is absent, optJSONObject returns null and the next call
                            // throws NullPointerException. The generic catch logs it, and no
                            // tokens are stored.
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            Authentication newAuthentication = new Authentication();
                            newAuthentication.setAccessToken(resultObject.optString("access_token"));
                            // Expiry is stored as an absolute time in milliseconds, e.g.
                            // expires_in 3600 gives now + 3,600,000.
                            newAuthentication.setExpiresIn(System.currentTimeMillis()+(resultObject.optInt("expires_in")*1000L));
                            newAuthentication.setTokenType(resultObject.optString("token_type"));
                            newAuthentication.setRefreshToken(resultObject.optString("refresh_token"));
                            utility.setAccessToken(newAuthentication);
                            // Reloaded from storage rather than using newAuthentication, so the
                            // field matches whatever the utility persisted.
                            mainAuthentication = utility.getAccessToken();
                            updatePassword(map);
                        }
                    } catch (JSONException e) {
                        // Parse and read errors are only printed, so the pending update is
                        // silently not sent.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showToast("Token Expired");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.logger(t.toString());
                utility.showToast("Token Expired");
                finish();
            }
        });
    }

    /**
     * Startup refresh used by onCreate, continuing to getDeviceList. Like the password variant, an
     * HTTP error or network failure closes the activity.
     */
    private void refreshToken() {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.refreshToken(mainAuthentication.getRefreshToken(),user.getId(), utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.code() == 200 && response.isSuccessful()){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            Authentication newAuthentication = new Authentication();
                            newAuthentication.setAccessToken(resultObject.optString("access_token"));
                            newAuthentication.setExpiresIn(System.currentTimeMillis()+(resultObject.optInt("expires_in")*1000L));
                            newAuthentication.setTokenType(resultObject.optString("token_type"));
                            newAuthentication.setRefreshToken(resultObject.optString("refresh_token"));
                            utility.setAccessToken(newAuthentication);
                            mainAuthentication = utility.getAccessToken();
                            // Loads devices only after the new token is in place; onCreate took
                            // the other branch and did not load them.
                            getDeviceList();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showToast("Token Expired");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.logger(t.toString());
                utility.showToast("Token Expired");
                finish();
            }
        });
    }



    /**
     * Sends the current access token, the old and new passwords, user id and device Id as separate
     * parameters; conPwd is checked locally only. An HTTP 200 with body code 318 logs out. Any
     * other body code shows result.message, which is nested under result here, unlike
     * deleteAccount.
     */
    private void updatePassword(HashMap<String, String> map) {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.updatePassword(mainAuthentication.getAccessToken(), map.get("oldPwd"),map.get("newPwd"),user.getId(), utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            // If result is missing, the NullPointerException is caught below and
                            // shown as "Password not updated".
                            utility.showDialog(resultObject.optString("message"));
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                        utility.showToast("Password not updated");
                    }
                }else {
                    utility.showToast("Password Not Updated");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.showToast("Password Not Updated");
            }
        });
    }


    /**
     * Fetches the devices tagged to this user and shows them with their count. A body code 318
     * logs out. Otherwise the result array gets a new DeviceAdapter on every call, with this
     * activity as its DeviceInterface, so removal requests come back to removeDevice.
     */
    private void getDeviceList() {
        utility.showProgress(true);
        Call<ResponseBody> call = apiInterface.getTaggedDeviceList(user.getId(),utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            // A missing result gives null here, so length() throws. The catch logs
                            // it, and the count and list are left unchanged.
                            JSONArray deviceArray = jsonObject.optJSONArray("result");
                            // The count is the array length, e.g. three entries show "Total = 3".
                            tvDeviceCount.setText("Total = "+ deviceArray.length());
                            deviceAdapter = new DeviceAdapter(SettingsActivity.this,deviceArray,SettingsActivity.this);
                            rvDevice.setAdapter(deviceAdapter);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    // HTTP errors are only logged; the list stays as it was.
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
     * Untags one device by its id. On success it reloads the whole list through getDeviceList,
     * then shows the server's message; the order just sets the new request off before the dialog
     * appears.
     */
    private void removeDeviceTag(String deviceId) {
        utility.showProgress(true);
        Call<ResponseBody> call = apiInterface.deviceTagRemove(user.getId(),deviceId,utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            getDeviceList();
                            utility.showDialog(jsonObject.optString("message"));
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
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
     * Checks the profile form and collects every problem in order: first name, last name,
     * adulthood. Name checks use the raw length, so a name made only of spaces passes. The dob
     * value in the map is not examined; utility.isAdult receives the year, month and day fields
     * set by onDateSet.
     */
    private List<String> isInfoValid(HashMap<String, String> map) {
        List<String> error = new ArrayList<>();
        if (map.get("fname").length() == 0) {
            error.add("First Name Required");
        }
        if (map.get("lname").length() == 0) {
            error.add("Last Name Required");
        }

        if (!utility.isAdult(year,month,day)) {
            error.add("You're not Adult");
        }
        return error;
    }

    /**
     * The contact string is the phone code text plus the typed number, and its total length must
     * be 12 to 14 inclusive. For example "44" + "0123456789" is 12 characters and passes, while
     * "1" + "0123456789" is 11 and fails.
     */
    private List<String> isPhoneValid(HashMap<String, String> map) {
        List<String> error = new ArrayList<>();
        if (map.get("contact").length() < 12 || map.get("contact").length() > 14) {
            error.add("Invalid Contact");
        }
        return error;
    }



    /**
     * Checks run in a fixed order, and the caller shows only the first error. An empty new
     * password adds both "New Password Required" and the length error. For example old "x", new
     * "abc", confirm "abc": the first entry is "Password length must 6-12", so that is what is
     * toasted. Lengths 6 and 12 are both allowed.
     */
    private List<String> isValid(HashMap<String, String> map) {
        List<String> error = new ArrayList<>();
        if(map.get("oldPwd").length() == 0){
            error.add("Old Password Required");
        }
        if(map.get("newPwd").length() == 0){
            error.add("New Password Required");
        }
        if(map.get("conPwd").length() == 0){
            error.add("Confirm Password Required");
        }

        if(map.get("newPwd").length() < 6 || map.get("newPwd").length() > 12){
            error.add("Password length must 6-12");
        }

        if(map.get("conPwd").length() < 6 || map.get("conPwd").length() > 12){
            error.add("Confirm Password length must 6-12");
        }
        // Compared after the length checks, so mismatched passwords of bad length report the
        // length error first.
        if(!map.get("newPwd").equals(map.get("conPwd"))){
            error.add("Password Unmatched");
        }
        return error;
    }



    /**
     * Picker dialog offering camera, gallery or cancel, 80% of screen width. Each choice dismisses
     * the dialog before acting.
     */
    private void selectImage() {
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.upload_image_dialog);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.upload_image_layout);
        TextView uploadTitle = (TextView)dialog.findViewById(R.id.upload_title);
        Button btnTakePhoto = (Button) dialog.findViewById(R.id.take_photo);
        Button btnChoosePhoto = (Button) dialog.findViewById(R.id.choose_photo);
        Button btnCancel = (Button) dialog.findViewById(R.id.cancel);
        utility.setFonts(new View[]{uploadTitle,btnTakePhoto,btnChoosePhoto,btnCancel});

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                cameraIntent();
            }
        });

        btnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                galleryIntent();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //Dialog Size Service
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        // Same truncating width rule as the other dialogs, with eight tenths: a width of 1080
        // gives 864.
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        int dialogWidth = (deviceWidth / 10) * 8;
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.height     =    ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Creates an empty temporary JPEG in the app's external Pictures directory and exposes it
     * through FileProvider. That URI goes to the camera as EXTRA_OUTPUT and is kept in picUri. The
     * camera result (request 1) carries no data, so onActivityResult crops whatever picUri points
     * to.
     */
    private void cameraIntent() {
        try{
            picUri = FileProvider.getUriForFile(SettingsActivity.this,
                    "com.example.android.fileprovider", File.createTempFile("test", ".jpg",getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
            // Request code 1 is the camera branch in onActivityResult.
            startActivityForResult(intent, 1);

        }catch (Exception e){
            // Failure to create the file or resolve the provider is shown to the user as the raw
            // exception text.
            utility.showToast(e.toString());
        }

    }

    /**
     * Opens a chooser for any image content. The result returns as request 2, whose data URI
     * becomes picUri.
     */
    private void galleryIntent() {
        try {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(i, "Select File"), 2);
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Refresh variant that continues to uploadImage with the already-written file. On an HTTP
     * error or network failure it only toasts "Token Expired" and keeps the activity open.
     */
    private void refreshToken(File file) {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.refreshToken(mainAuthentication.getRefreshToken(),user.getId(), utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.code() == 200 && response.isSuccessful()){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            Authentication newAuthentication = new Authentication();
                            newAuthentication.setAccessToken(resultObject.optString("access_token"));
                            newAuthentication.setExpiresIn(System.currentTimeMillis()+(resultObject.optInt("expires_in")*1000L));
                            newAuthentication.setTokenType(resultObject.optString("token_type"));
                            newAuthentication.setRefreshToken(resultObject.optString("refresh_token"));
                            utility.setAccessToken(newAuthentication);
                            mainAuthentication = utility.getAccessToken();
                            uploadImage(file);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }else {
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


    /**
     * Profile edit dialog, prefilled from the stored user; email and phone are shown read-only.
     * The date button opens the shared datePickerDialog, and because onDateSet writes into
     * tvDobBtn, that view is kept in a field rather than a local.
     */
    private void showDialouge() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        int dialogWidth = (deviceWidth / 10) * 9;


        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.registration_update);
        
        
        //EditText
        EditText etFname = (EditText) dialog.findViewById(R.id.et_fname);
        EditText etLname = (EditText) dialog.findViewById(R.id.et_lname);
        TextView tvEmail = (TextView) dialog.findViewById(R.id.tv_email);
        TextView tvContact = (TextView) dialog.findViewById(R.id.tv_contact);
        TextView tvDob = (TextView) dialog.findViewById(R.id.tv_dob);
        // Assigned on every dialog opening, so onDateSet always writes into the most recently
        // shown dialog.
        tvDobBtn = (TextView) dialog.findViewById(R.id.tv_dob_btn);
        TextView tvGender = (TextView) dialog.findViewById(R.id.tv_gender);
        final RadioGroup rgGender = (RadioGroup) dialog.findViewById(R.id.rg_gender);
        final RadioButton rbMale = (RadioButton) dialog.findViewById(R.id.rb_male);
        RadioButton rbFemale = (RadioButton) dialog.findViewById(R.id.rb_female);
        Button btnUpdate = (Button) dialog.findViewById(R.id.btn_update);

        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.height     =    ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);

        //Set Font
        utility.setFonts(new View[]{etFname,etLname,tvEmail,tvContact,tvDob,tvDobBtn,tvGender,rbMale,rbFemale,btnUpdate});

        //Set Default Data
        etFname.setText(user.getFirstName());
        etLname.setText(user.getLastName());
        tvEmail.setText("Email: "+user.getEmail());
        tvContact.setText("Contact: "+user.getPhone());
        // The button shows the stored dob text unchanged; it is replaced only when a date is
        // picked.
        tvDobBtn.setText(user.getDob());
        // Any gender value other than exactly "Male", including an empty one, checks the female
        // button. One button is therefore always checked when the dialog opens.
        if(user.getGender().equals("Male")){
            rbMale.setChecked(true);
        }else {
            rbFemale.setChecked(true);
        }



      btnUpdate.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // A radio button is always checked by the prefill above, so the lookup finds a view
              // and its label becomes the gender value.
              RadioButton selectedRadioButton = (RadioButton) dialog.findViewById(rgGender.getCheckedRadioButtonId());
              HashMap<String, String> map = new HashMap<>();
              map.put("fname", etFname.getText().toString());
              map.put("lname", etLname.getText().toString());
              map.put("dob", tvDobBtn.getText().toString());
              map.put("gender", selectedRadioButton.getText().toString());
              List<String> error = isInfoValid(map);
              if (error.size() == 0) {
                  dialog.dismiss();
                  try {
                      JSONObject postObject = new JSONObject();
                      postObject.put("fname", map.get("fname"));
                      postObject.put("lname", map.get("lname"));
                      // Email and phone are sent from the stored user, since this dialog cannot
                      // change them.
                      postObject.put("email", user.getEmail());
                      postObject.put("phone", user.getPhone());
                      postObject.put("dob", map.get("dob"));
                      // Gender is sent as a number: 1 for the label "Male" and 2 for anything
                      // else.
                      postObject.put("sex", map.get("gender").equals("Male") ? 1 : 2);
                      RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postObject.toString());

                      // refreshToken(body) sends the same prepared body to updateInfo after
                      // refreshing.
                      if (utility.isTokenExpired()) {
                          refreshToken(body);
                      } else {
                          updateInfo(body);
                      }
                  } catch (Exception e) {
                      utility.logger(e.toString());
                  }
              } else {
                  utility.showToast(error.get(0));
              }
          }
      });
        tvDobBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the picker built in onCreate, so it reopens at the last chosen date
                // rather than the date on the button.
                datePickerDialog.show();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Phone change dialog. It fills the country code and number from the stored phone, lets the
     * user pick another country, and starts SMS verification. The new number is saved only after
     * verifySMS succeeds.
     */
    private void showPhoneDialogue() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        int dialogWidth = (deviceWidth / 10) * 9;


        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_phone_update);


        //Textview
        tvCode = (TextView)dialog.findViewById(R.id.tv_code);
        tvCountry = (TextView)dialog.findViewById(R.id.tv_country);
        TextView tvChange = (TextView)dialog.findViewById(R.id.tv_change);
        EditText etConatct = (EditText)dialog.findViewById(R.id.et_contact);
        Button btnUpdate = (Button) dialog.findViewById(R.id.btn_update);


        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.height     =    ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);


        //Setting Fonts
        utility.setFonts(new View[]{tvCode,tvCountry,etConatct,btnUpdate});

        // A phone stored as the literal text "null" or as an empty string counts as no phone. In
        // that case the labels and number field are left empty.
        if(!user.getPhone().equals("null") && user.getPhone().length() > 0){
            // Assumes the last ten characters are the local number and everything before them is
            // the phone code. For example "3760123456789" splits into "376" and "0123456789". A
            // stored phone shorter than ten characters would make substring throw.
            String countryCode = user.getPhone().substring(0, user.getPhone().length() - 10);
            String mobile = user.getPhone().substring(user.getPhone().length() - 10);

            // Besides returning the country, this lookup sets position so the country list opens
            // scrolled to that row.
            country = getCountryByCode(countryCode);
            tvCountry.setText(country.getCountryCode()+" - "+country.getCountryName());
            tvCode.setText(country.getPhoneCode());
            etConatct.setText(mobile);
        }else {
            // With no stored phone, the country falls back to the entry for phone code "376". Only
            // the country field changes; the labels stay blank.
            country = getCountryByCode("376");
        }

        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The country list dialog opens on top of this one and writes the choice back
                // through tvCode and tvCountry.
                showCountryDialogue();
            }
        });


        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> map = new HashMap<>();
                // Joins the displayed phone code and the typed number, which is the same string
                // isPhoneValid measures.
                map.put("contact", tvCode.getText().toString() + etConatct.getText().toString());
                List<String> error = isPhoneValid(map);
                if (error.size() == 0) {
                    dialog.dismiss();
                    try {
                        if(utility.isTokenExpired()){
                            // The country code passed on is the utility's own country code, not
                            // the one picked in this dialog; the picked code only reaches the
                            // server inside the contact string.
                            refreshToken(utility.getCountryCode(),map.get("contact"),user.getEmail());
                        }else {
                            sendSMS(utility.getCountryCode(),map.get("contact"),user.getEmail());
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.showToast(error.get(0));
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Country picker for the phone dialog. It lists countries with this activity as the
     * CountryInterface: a tap calls updateCountryList, which sets country and position straight
     * away. Save then copies the phone code and label back into the phone dialog. Dismissing
     * without Save leaves the field updated but the phone dialog labels unchanged.
     */
    private void showCountryDialogue() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = screen_height_width.get(KeyWord.SCREEN_HEIGHT);
        int dialogWidth = (deviceWidth / 10) * 9;


        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_country_list);

        // Kept in fields because updateCountryList rebuilds the adapter and label on this dialog's
        // views.
        lvCountry = (ListView)dialog.findViewById(R.id.lv_country);
        tvSelectedCountry = (TextView)dialog.findViewById(R.id.tv_country);
        Button btnSave = (Button) dialog.findViewById(R.id.btn_save);

        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        layoutParams.height     =    ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);

        //Set Font
        utility.setFonts(new View[]{btnSave});

        //Set Current row
        tvSelectedCountry.setText(country.getCountryName());
        // The adapter receives the current countries list, including the flags that getCountryList
        // set.
        countryAdapter = new CountryAdapter(SettingsActivity.this,countries,this);
        lvCountry.setAdapter(countryAdapter);
        // Scrolls to the row found by getCountryByCode or tapped most recently.
        lvCountry.setSelection(position);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // country is set before this dialog opens, so the check only skips the copy if it
                // was cleared in between.
                if(country != null){
                    tvCode.setText(country.getPhoneCode());
                    tvCountry.setText(country.getCountryCode()+" - "+country.getCountryName());

                }
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Builds countries from the bundled "country" JSON asset, one Country per object using its
     * countryCode, countryName and phoneCode. Only entries whose countryCode equals
     * utility.getCountryCode() get true as the last argument. The list is created before parsing,
     * so a failure partway leaves the entries added so far, and a failure to read the asset leaves
     * it empty.
     */
    private void getCountryList(){
        try{
            countries = new ArrayList<>();
            JSONArray countryArray = new JSONArray(utility.loadJSONFromAsset("country"));

            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject jsonObject = countryArray.optJSONObject(i);
                if(jsonObject.optString("countryCode").equals(utility.getCountryCode())){
                    countries.add(new Country(jsonObject.optString("countryCode"),jsonObject.optString("countryName"),jsonObject.optString("phoneCode"),true));
                }else {
                    countries.add(new Country(jsonObject.optString("countryCode"),jsonObject.optString("countryName"),jsonObject.optString("phoneCode"),false));
                }
            }
        }catch (Exception e){
            utility.logger(e.toString());
        }
    }

    /**
     * Called by CountryAdapter with its list and the tapped index. It swaps in that list, rebuilds
     * the adapter, scrolls to the row, and records the country and position, so a later Save uses
     * this choice. It relies on lvCountry and tvSelectedCountry from the open country dialog.
     */
    @Override
    public void updateCountryList(List<Country> countrys, int position) {
        countries = countrys;
        countryAdapter = new CountryAdapter(SettingsActivity.this,countries,this);
        lvCountry.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        lvCountry.setSelection(position);
        country = countries.get(position);
        this.position = position;
        tvSelectedCountry.setText(country.getCountryName());
    }

    /**
     * Finds the first country whose phoneCode equals the argument and records its index in
     * position. With no match it returns the first list entry without changing position. With an
     * empty list it returns a new Andorra entry built here, which is not in the list.
     */
    private Country getCountryByCode(String phoneCode) {
        for (int i = 0; i < countries.size(); i++) {
            if(countries.get(i).getPhoneCode().equals(phoneCode)){
                position=i;
                return countries.get(i);
            }
        }
        if(countries.size() > 0){
            return countries.get(0);
        }else {
            return new Country("AD","Andorra","376",true);
        }
    }


    /**
     * Uploads the file as multipart field "profileimg" with its own file name and the current
     * access token. A body code 200 takes the new image URL from the top-level profileImg, saves
     * it into the stored user and reloads the avatar. Body code 318 logs out, and any other code
     * toasts "Can't Upload ".
     */
    private void uploadImage(File file) {
        utility.showProgress(false);
        RequestBody pic = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("profileimg", file.getName(), pic);
        Call<ResponseBody> call = apiInterface.uploadProfileImage(mainAuthentication.getAccessToken(), body, user.getId(),utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else if(jsonObject.optInt("code") == 200) {
                            user.setProfileImg(jsonObject.optString("profileImg"));
                            utility.setLoggedInUser(user);
                            Picasso.with(SettingsActivity.this).load(jsonObject.optString("profileImg")).into(ivProfile);
                        }else {
                            utility.showToast("Can't Upload ");
                        }
                    }catch (Exception e){
                        utility.showToast("Can't Upload ");
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showToast("Can't Upload "+response.code());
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
     * Handles the image pipeline in three steps by request code, and ignores every result that is
     * not RESULT_OK. 1 (camera) and 2 (gallery) both start CropActivity on picUri; 3 is the
     * cropped image, which is decoded, halved, saved and uploaded. Any exception along the way is
     * only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 2) {
                    // Gallery results carry the chosen image URI in the data, unlike the camera,
                    // which wrote to picUri directly.
                    picUri = data.getData();
                    performCrop(3);
                } else if (requestCode == 1) {
                    performCrop(3);
                }else if(requestCode == 3){
                    // CropActivity returns the cropped image location as a URI string in the
                    // "data" extra.
                    String uri = data.getStringExtra("data");
                    cropUri = Uri.parse(uri);
                    // try-with-resources closes the input stream once decoding finishes, even if
                    // decoding fails.
                    try (InputStream in = getContentResolver().openInputStream(cropUri)) {
                        thePic = BitmapFactory.decodeStream(in);
                    }
                    // If decoding failed, thePic is null and scaleBitmap throws. The outer catch
                    // logs it and nothing is uploaded.
                    thePic = scaleBitmap(thePic);
                    // The JPEG goes under a "product" folder in shared external storage; mkdirs
                    // does nothing if the folder already exists.
                    String dirTempName = Environment.getExternalStorageDirectory().toString()+"/product";
                    File file = new File(dirTempName);
                    file.mkdirs();

                    File tempFile = new File(file,"temp.jpg");
                    // Removes the previous upload's file so the new image is written fresh under
                    // the same name.
                    if(tempFile.exists()) tempFile.delete();
                    try {
                        FileOutputStream out = new FileOutputStream(tempFile);
                        // Quality 100 is the highest JPEG setting; the size reduction comes only
                        // from the halving above.
                        thePic.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }

                    // Upload happens only if the file exists, so a write that failed before the
                    // file was created ends silently after logging.
                    if (tempFile.exists()) {
                        if(utility.isTokenExpired()){
                            refreshToken(tempFile);
                        }else {
                            uploadImage(tempFile);
                        }
                    }
                }
            } catch (Exception e) {
                utility.logger(e.toString());
            }
        }
    }

    /**
     * Halves both sides with integer division and no filtering: 1001 x 600 becomes 500 x 300. A
     * side of 1 pixel becomes 0, which createScaledBitmap rejects with IllegalArgumentException.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
                bitmap.getHeight() / 2, false);
    }


    /**
     * Starts CropActivity explicitly with the current picUri as a string in the "image" extra. The
     * result always returns under request code 3. picUri must already be set, which cameraIntent
     * and the gallery branch do before calling this.
     */
    private void performCrop(int crop_image) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setClass(SettingsActivity.this, CropActivity.class);
            intent.putExtra("image",picUri.toString());
            startActivityForResult(intent, 3);
        }catch (ActivityNotFoundException e){
            // Shown only if CropActivity cannot be resolved.
            utility.showToast("This device doesn't support the crop action!");
        }
    }


    /**
     * Refresh variant that continues to sendSMS with the same country code, phone and email. On an
     * HTTP error or network failure it toasts and leaves the activity open.
     */
    private void refreshToken(final String countryCode, final String phone, final String email) {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.refreshToken(mainAuthentication.getRefreshToken(),user.getId(), utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.code() == 200 && response.isSuccessful()){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            Authentication newAuthentication = new Authentication();
                            newAuthentication.setAccessToken(resultObject.optString("access_token"));
                            newAuthentication.setExpiresIn(System.currentTimeMillis()+(resultObject.optInt("expires_in")*1000L));
                            newAuthentication.setTokenType(resultObject.optString("token_type"));
                            newAuthentication.setRefreshToken(resultObject.optString("refresh_token"));
                            utility.setAccessToken(newAuthentication);
                            mainAuthentication = utility.getAccessToken();
                            sendSMS(countryCode,phone,email);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }else {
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


    /**
     * Refresh variant that continues to updateInfo with a prepared body. It is used both by the
     * profile dialog and by verifySMS to save the verified phone.
     */
    private void refreshToken(RequestBody body) {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.refreshToken(mainAuthentication.getRefreshToken(),user.getId(), utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.code() == 200 && response.isSuccessful()){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            JSONObject resultObject = jsonObject.optJSONObject("result");
                            Authentication newAuthentication = new Authentication();
                            newAuthentication.setAccessToken(resultObject.optString("access_token"));
                            newAuthentication.setExpiresIn(System.currentTimeMillis()+(resultObject.optInt("expires_in")*1000L));
                            newAuthentication.setTokenType(resultObject.optString("token_type"));
                            newAuthentication.setRefreshToken(resultObject.optString("refresh_token"));
                            utility.setAccessToken(newAuthentication);
                            mainAuthentication = utility.getAccessToken();
                            updateInfo(body);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }else {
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




    /**
     * Sends the prepared JSON body with the current access token. On body code 200 it copies every
     * profile field from result onto the shared user and persists it, so later dialogs prefill
     * from the new values. The server's message is shown for every body code except 318, which
     * logs out.
     */
    private void updateInfo(RequestBody body) {
        utility.showProgress(false);
        Call<ResponseBody> call = apiInterface.updateUser(mainAuthentication.getAccessToken(),body,user.getId(),utility.getDeviceInfo().get("Id"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if(response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else {
                            if(jsonObject.optInt("code") == 200){
                                JSONObject resultObject = jsonObject.optJSONObject("result");
                                // The id is replaced too, so later requests use whatever custid
                                // the server returned.
                                user.setId(resultObject.optString("custid"));
                                user.setFirstName(resultObject.optString("fname"));
                                user.setLastName(resultObject.optString("lname"));
                                user.setPhone(resultObject.optString("phone"));
                                user.setEmail(resultObject.optString("email"));
                                user.setSid(resultObject.optString("sid"));
                                user.setUrl(resultObject.optString("url"));
                                user.setDob(resultObject.optString("dob"));
                                user.setGender(resultObject.optString("gender"));
                                user.setProfileImg(resultObject.optString("profileImg"));
                                utility.setLoggedInUser(user);
                            }
                            utility.showDialog(jsonObject.optString("message"));
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    utility.logger("Response Code: "+response.code());
                    utility.showToast("Update Failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.logger(t.toString());
                utility.showToast("Update Failed");
            }
        });
    }

    /**
     * Stores the raw parts for isInfoValid and formats the date as day/month/year with zero
     * padding, adding one to the zero-based month. For example 2000, month 2, day 5 gives
     * "05/03/2000". The result goes into the dialog's date button, which is what the profile
     * update sends as dob.
     */
    @Override
    public void onDateSet(DatePicker view, int syear, int smonth, int sday) {
        year = syear;
        month = smonth;
        day = sday;
        final String selectedYear = String.valueOf(syear);
        final String selectedMonth = String.valueOf((smonth + 1));
        final String selectedDay = String.valueOf(sday);
        String selectedDate = (selectedDay.length() == 1 ? "0" + selectedDay : selectedDay) + "/" +
                (selectedMonth.length() == 1 ? "0" + selectedMonth : selectedMonth) + "/" + selectedYear;
        dob = selectedDate;
        tvDobBtn.setText(selectedDate);
    }



    /**
     * DeviceInterface callback from DeviceAdapter; it passes the device id straight to the untag
     * request.
     */
    @Override
    public void removeDevice(String id) {
        removeDeviceTag(id);
    }


    /**
     * Asks the server to send a verification SMS for the new number, sending email, phone and
     * countryCode in the body along with user id and device Id. Codes are compared as strings:
     * "318" logs out, "201" opens the code entry dialog with the same values, and anything else
     * shows the server's message.
     */
    private void sendSMS(final String countryCode, final String phone, final String email) {
        try{
            utility.showProgress(true);
            JSONObject postObject = new JSONObject();
            postObject.put("email",email);
            postObject.put("phone",phone);
            postObject.put("countryCode",countryCode);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postObject.toString());
            Call<ResponseBody> call = apiInterface.changeSendSMS(body,user.getId(), utility.getDeviceInfo().get("Id"));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if(response.isSuccessful() && response.code() == 200){
                        try{
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if(jsonObject.optString("code").equals("318")){
                                utility.logOutAndClear();
                            }else if(jsonObject.optString("code").equals("201")) {
                                showVerificationDialog(countryCode,phone,email);
                            }else {
                                utility.showDialog(jsonObject.optString("message"));
                            }
                        }catch (Exception e){
                            // A body that cannot be read or parsed is reported to the user as a
                            // verification failure, not just logged.
                            utility.showToast("SMS Verification Failed");
                        }
                    }else {
                        utility.showToast("SMS Verification Failed");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.showDialog("SMS Verification Failed");
                }
            });
        }catch (Exception e){
            utility.logger(e.toString());
        }
    }


    /**
     * Sends the entered code with the same email, phone and countryCode; this request carries no
     * user or device id. On "201" it builds a full profile body from the stored user with the new
     * phone. That body is saved through updateInfo, after a refresh if the token has expired, and
     * only that save changes the stored phone.
     */
    private void verifySMS(final String countryCode, final String phone, String email, String code) {
        try{
            utility.showProgress(true);
            JSONObject postObject = new JSONObject();
            postObject.put("email",email);
            postObject.put("phone",phone);
            postObject.put("countryCode",countryCode);
            postObject.put("code",code);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postObject.toString());
            Call<ResponseBody> call = apiInterface.changeVerifySMS(body);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if(response.isSuccessful() && response.code() == 200){
                        try{
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if(jsonObject.optString("code").equals("318")){
                                utility.logOutAndClear();
                            }else if(jsonObject.optString("code").equals("201")) {
                                try{
                                    JSONObject postObject = new JSONObject();
                                    postObject.put("fname",user.getFirstName());
                                    postObject.put("lname",user.getLastName());
                                    postObject.put("email",user.getEmail());
                                    postObject.put("phone",phone);
                                    postObject.put("dob",user.getDob());
                                    // Same gender encoding as the profile dialog: 1 for "Male", 2
                                    // otherwise.
                                    postObject.put("sex",user.getGender().equals("Male") ? 1 : 2);
                                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postObject.toString());

                                    if (utility.isTokenExpired()) {
                                        refreshToken(body);
                                    } else {
                                        updateInfo(body);
                                    }
                                } catch (Exception e) {
                                    utility.logger(e.toString());
                                }
                            }else {
                                utility.showDialog(jsonObject.optString("message"));
                            }
                        }catch (Exception e){
                            utility.showToast("SMS Verification Failed");
                        }
                    }else {
                        utility.showToast("SMS Verification Failed");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.showToast("SMS Verification Failed");
                }
            });
        }catch (Exception e){
            utility.logger(e.toString());
        }
    }



    /**
     * Code entry dialog for SMS verification, about 70% of screen width. Submit accepts exactly
     * six characters, which are not required to be digits. An empty entry and any other length
     * each get their own toast, and the dialog stays open.
     */
    private void showVerificationDialog(final String countryCode, final String phone, final String email) {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> screen_height_width = utility.getScreenRes();
        int deviceWidth = screen_height_width.get(KeyWord.SCREEN_WIDTH);
        int dialogWidth = (deviceWidth / 10) * 7;

        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_otp_layout);

        TextView tvMessage = (TextView)dialog.findViewById(R.id.tv_message);
        final EditText etCode = (EditText)dialog.findViewById(R.id.et_code);
        Button btnSubmit = (Button) dialog.findViewById(R.id.tv_yes);
        Button btnCancel = (Button) dialog.findViewById(R.id.tv_no);

        utility.setFonts(new View[]{tvMessage,etCode,btnSubmit,btnCancel});

        tvMessage.setText("Please input your 6-Digit verification code send to your mobile");
        btnSubmit.setText("Submit");
        btnCancel.setText("Cancel");

        //Dialog Size Service
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
        layoutParams.height     =    LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width      =    dialogWidth;
        linearLayout.setLayoutParams(layoutParams);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = etCode.getText().toString();
                // The empty case is checked first so it gets "Code Required" rather than "Invalid
                // Code".
                if(code.length() == 0){
                    utility.showToast("Code Required");
                }else if(code.length() == 6){
                    dialog.dismiss();
                    verifySMS(countryCode,phone,email,code);
                }else {
                    utility.showToast("Invalid Code");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Back presses and outside taps are ignored, so only Submit with a valid length or Cancel
        // closes it.
        dialog.setCancelable(false);
        dialog.show();
    }



}
