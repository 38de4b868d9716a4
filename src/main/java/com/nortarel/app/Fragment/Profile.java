/*
 * Fills the detail views from the logged-in user held by utility, sizes the four shortcut tiles as
 * equal squares from the screen width, and wires them to open the settings, order list and info
 * screens or a support form dialog. The form goes through isValid. A valid form is sent by
 * submitContactUs, with refreshToken first when the stored token has expired, and the server's
 * reply is shown in a dialog. refreshToken reads the refresh token and user id kept in
 * mainAuthentication and user, and updates mainAuthentication after each successful refresh.
 * refreshInfo runs again on every onResume, so the views show what utility holds whenever the
 * screen returns.
 */
package com.nortarel.app.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.InfoActivity;
import com.nortarel.app.Activity.OrderListActivity;
import com.nortarel.app.Activity.SettingsActivity;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Interface.AppInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the logged-in user's details, four square shortcut tiles, a logout button and a support
 * form dialog. The no-argument constructor, which the system uses when it recreates the fragment,
 * leaves context, utility and appInterface null, so onCreateView takes them from the activity.
 */
public class Profile extends Fragment {

    /**
     * Built once per instance; refreshToken and submitContactUs both enqueue on it, so their
     * results arrive in callbacks after the calling method has returned.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    Context context;
    Utility utility;
    AppInterface appInterface;

    Uri cropUri, picUri;
    Bitmap thePic;

    ImageView ivContact, ivSupport, ivOrder, ivSetting;
    RelativeLayout rlOrder, rlSetting, rlSupport, rlContact;
    CircleImageView ivProfile;
    ImageView ivImageUpdate, ivInfoUpdate;

    TextView tvInfo, tvNameLabel, tvName, tvEmailLabel, tvEmail, tvPhoneLabel, tvPhone;
    TextView tvDobLabel, tvDob, tvGenderLabel, tvGender, tvOrder, tvSetting, tvSupport, tvContact;
    TextView tvDobBtn;
    Button btnLogout;

    /**
     * userMain feeds the detail views and is re-read by refreshInfo. user and mainAuthentication
     * supply the id and refresh token sent by refreshToken, and only mainAuthentication is updated
     * afterwards.
     */
    User user, userMain;
    Authentication mainAuthentication;

    public Profile() {
    }

    @SuppressLint("ValidFragment")
    public Profile(Context context, AppInterface appInterface) {
        this.context = context;
        this.appInterface = appInterface;
        this.utility = new Utility(this.context);
        userMain = utility.getLoggedInUser();
        mainAuthentication = utility.getAccessToken();
        user = utility.getLoggedInUser();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null context marks a fragment recreated through the no-argument constructor. The
        // activity is cast to AppInterface, so an activity that does not implement it throws
        // ClassCastException here. userMain is not set in this branch; refreshInfo below fills it.
        if (context == null) {
            this.context = getActivity();
            this.appInterface = (AppInterface) getActivity();
            this.utility = new Utility(this.context);
            mainAuthentication = utility.getAccessToken();
            user = utility.getLoggedInUser();
        }
        View view;
        view = inflater.inflate(R.layout.fragment_profile, null);

        ivProfile = (CircleImageView) view.findViewById(R.id.iv_profile);
        ivImageUpdate = (ImageView) view.findViewById(R.id.iv_image_update);

        ivOrder = (ImageView) view.findViewById(R.id.iv_order);
        ivSetting = (ImageView) view.findViewById(R.id.iv_setting);
        ivSupport = (ImageView) view.findViewById(R.id.iv_support);
        ivContact = (ImageView) view.findViewById(R.id.iv_contact);

        ivInfoUpdate = (ImageView) view.findViewById(R.id.iv_info_update);

        tvInfo = (TextView) view.findViewById(R.id.tv_info);
        tvNameLabel = (TextView) view.findViewById(R.id.tv_name_label);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvEmailLabel = (TextView) view.findViewById(R.id.tv_email_label);
        tvEmail = (TextView) view.findViewById(R.id.tv_email);
        tvPhoneLabel = (TextView) view.findViewById(R.id.tv_phone_label);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tvDobLabel = (TextView) view.findViewById(R.id.tv_dob_label);
        tvDob = (TextView) view.findViewById(R.id.tv_dob);
        tvGenderLabel = (TextView) view.findViewById(R.id.tv_gender_label);
        tvGender = (TextView) view.findViewById(R.id.tv_gender);

        tvOrder = (TextView) view.findViewById(R.id.tv_order);
        tvSetting = (TextView) view.findViewById(R.id.tv_setting);
        tvSupport = (TextView) view.findViewById(R.id.tv_support);
        tvContact = (TextView) view.findViewById(R.id.tv_contact);

        btnLogout = (Button) view.findViewById(R.id.btn_logout);

        rlOrder = (RelativeLayout) view.findViewById(R.id.rl_order);
        rlSetting = (RelativeLayout) view.findViewById(R.id.rl_setting);
        rlSupport = (RelativeLayout) view.findViewById(R.id.rl_support);
        rlContact = (RelativeLayout) view.findViewById(R.id.rl_contact);

        utility.setFonts(new View[]{
                tvOrder, tvSetting, tvSupport, tvContact, tvInfo, tvNameLabel, tvName,
                tvEmailLabel, tvEmail, tvPhoneLabel, tvPhone, tvDobLabel, tvDob, tvGenderLabel,
                tvGender, btnLogout
        });


        // refreshInfo also sets userMain, which the getDateFromBday call below reads; on a
        // recreated fragment nothing else has set it by then.
        refreshInfo();

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is handed to the activity through appInterface rather than done here.
                appInterface.logout();
            }
        });

        ivInfoUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ivImageUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        utility.getDateFromBday(userMain.getDob());

        // Four tiles share the width left after 56 units of margin, less 10 each: a screen width
        // of 1080 gives (1080 - 56) / 4 - 10 = 246, with integer division dropping any remainder.
        int quarterWidth = (((utility.getScreenRes().get(KeyWord.SCREEN_WIDTH) - 56) / 4) - 10);

        ViewGroup.LayoutParams rlOrderLp = rlOrder.getLayoutParams();
        ViewGroup.LayoutParams rlSettingLp = rlSetting.getLayoutParams();
        ViewGroup.LayoutParams rlSupportLp = rlSupport.getLayoutParams();
        ViewGroup.LayoutParams rlContactLp = rlContact.getLayoutParams();

        // Height is set equal to width, so each tile is square; the params take effect only
        // through the setLayoutParams calls that follow.
        rlOrderLp.height = quarterWidth;
        rlOrderLp.width = quarterWidth;
        rlSettingLp.height = quarterWidth;
        rlSettingLp.width = quarterWidth;
        rlSupportLp.height = quarterWidth;
        rlSupportLp.width = quarterWidth;
        rlContactLp.height = quarterWidth;
        rlContactLp.width = quarterWidth;

        rlOrder.setLayoutParams(rlOrderLp);
        rlSetting.setLayoutParams(rlSettingLp);
        rlSupport.setLayoutParams(rlSupportLp);
        rlContact.setLayoutParams(rlContactLp);


        rlSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile starts its screen with the fragment's stored context, which
                // onCreateView has already filled.
                Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);
            }
        });

        rlOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OrderListActivity.class);
                context.startActivity(intent);
            }
        });

        rlContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, InfoActivity.class);
                context.startActivity(intent);
            }
        });

        rlSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSupportDialog();
            }
        });

        return view;
    }

    /**
     * Re-reads the user from utility every time, so onResume picks up whatever has been stored
     * since the view was built.
     */
    private void refreshInfo() {
        userMain = utility.getLoggedInUser();

        // With an empty image path the profile view keeps what the layout gives it; otherwise
        // Picasso shows logo_one while loading and again if the load fails.
        if (userMain.getProfileImg().length() > 0) {
            Picasso.with(context)
                    .load(userMain.getProfileImg())
                    .placeholder(R.drawable.logo_one)
                    .error(R.drawable.logo_one)
                    .into(ivProfile);
        }
        // Names are joined with one space, so an empty last name leaves a trailing space.
        tvName.setText(userMain.getFirstName() + " " + userMain.getLastName());
        tvEmail.setText(userMain.getEmail());
        tvPhone.setText(userMain.getPhone());
        tvDob.setText(userMain.getDob());
        tvGender.setText(userMain.getGender());
    }

    /**
     * Returns one message per empty required field, in the fixed order name, email, comment. Phone
     * is not checked, and an empty list means the form may be sent. Only a length of zero counts
     * as missing, so a single space passes. With name and comment blank it returns ["Name
     * Required", "Comment Required"]. All three keys must be present, since a missing key gives
     * null and the length call throws.
     */
    private List<String> isValid(HashMap<String, String> data) {
        List<String> validityList = new ArrayList<>();
        if (data.get("name").length() == 0) {
            validityList.add("Name Required");
        }
        if (data.get("email").length() == 0) {
            validityList.add("Email Required");
        }
        if (data.get("comment").length() == 0) {
            validityList.add("Comment Required");
        }
        return validityList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView on first display as well, so on that first display refreshInfo
        // fills the views twice.
        refreshInfo();
    }

    /**
     * Builds the support form dialog, sizes it to the screen and attaches the submit handler; a
     * new dialog is made on each tap of the support tile.
     */
    private void showSupportDialog() {
        HashMap<String, Integer> screenRes = utility.getScreenRes();
        int screenWidth = screenRes.get(KeyWord.SCREEN_WIDTH);
        int screenHeight = screenRes.get(KeyWord.SCREEN_HEIGHT);

        // The width is cut to tenths before multiplying: 1080 gives 108 * 9 = 972, and 1089 gives
        // the same 972.
        int dialogWidth = (screenWidth / 10) * 9;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible around the
        // form.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_support);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        final EditText etName = (EditText) dialog.findViewById(R.id.et_name);
        final EditText etEmail = (EditText) dialog.findViewById(R.id.et_email);
        final EditText etPhone = (EditText) dialog.findViewById(R.id.et_telephone);
        final EditText etComment = (EditText) dialog.findViewById(R.id.et_comment);
        Button btnSubmit = (Button) dialog.findViewById(R.id.btn_submit);

        LinearLayout llLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        ViewGroup.LayoutParams lp = llLayout.getLayoutParams();

        // Only the width is fixed; the height follows the form's content.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = dialogWidth;
        llLayout.setLayoutParams(lp);

        utility.setFonts(new View[]{
                tvTitle, etName, etEmail, etPhone, etComment
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only once the form is valid, so on an error the typed text
                // stays and the first missing field is named.
                HashMap<String, String> data = new HashMap<>();
                data.put("name", etName.getText().toString());
                data.put("email", etEmail.getText().toString());
                data.put("phone", etPhone.getText().toString());
                data.put("comment", etComment.getText().toString());

                List<String> validityList = isValid(data);
                if (validityList.size() == 0) {
                    dialog.dismiss();
                    // The try catches only what is thrown while the request is being started;
                    // failures of the request itself arrive in the callbacks.
                    try {
                        if (utility.isTokenExpired()) {
                            refreshToken(data);
                        } else {
                            submitContactUs(data);
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.showToast(validityList.get(0));
                }
            }
        });


        // Back can close the dialog without sending, and the typed text is lost with it.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Trades the refresh token captured at construction (or at a recreated fragment's first view)
     * for a new token set, then submits the form. A body code of 318 logs out and clears data. A
     * non-200 response, an unreadable body or a failure shows a toast, and nothing is submitted.
     */
    private void refreshToken(final HashMap<String, String> data) {
        utility.showProgress(false);
        // The user id comes from the user captured earlier, not from a fresh read of utility.
        apiInterface.refreshToken(mainAuthentication.getRefreshToken(), user.getId(),
                utility.getDeviceInfo().get("Id"))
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
                                    // Seconds turned into an absolute time in ms: 3600 gives now +
                                    // 3,600,000.
                                    authentication.setExpiresIn(System.currentTimeMillis() + (result.optInt("expires_in") * 1000L));
                                    authentication.setTokenType(result.optString("token_type"));
                                    authentication.setRefreshToken(result.optString("refresh_token"));
                                    utility.setAccessToken(authentication);
                                    // Re-reading the stored token makes a later refresh from this
                                    // fragment send the new refresh token instead of the one it
                                    // replaced.
                                    mainAuthentication = utility.getAccessToken();
                                    submitContactUs(data);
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

    /**
     * Sends all four form fields, phone included even when blank, and reports every outcome in a
     * dialog. A 200 response shows the body's "message", or an empty string if that key is absent.
     * Any other status shows "Error: " with the code, so a 500 shows "Error: 500". A body that
     * cannot be read or parsed shows the exception text, and a failed call shows a fixed message.
     */
    private void submitContactUs(HashMap<String, String> data) {
        utility.showProgress(true);
        apiInterface.contactUs(data.get("name"), data.get("email"), data.get("phone"), data.get("comment"))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        utility.hideProgress();
                        try {
                            if (response.isSuccessful() && response.code() == 200) {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                utility.showDialog(jsonObject.optString("message"));
                            } else {
                                utility.showDialog("Error: " + response.code());
                            }
                        } catch (Exception e) {
                            utility.showDialog("Error: " + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        utility.hideProgress();
                        utility.showDialog("Error: Request not submitted");
                    }
                });
    }


}
