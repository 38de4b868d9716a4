/*
 * Runs the email-and-password login screen. onCreate sizes the logo as a square from the screen
 * width, wires links to the forgot-password and registration screens, and sets up a Google sign-in
 * client with its last signed-in account. A login tap validates both fields, builds a JSON body
 * and hands it to loginUser, which posts it with device and country details. A successful reply is
 * unpacked into a User and an Authentication stored through Utility before HomeActivity replaces
 * the whole task; every other outcome ends in a toast or dialog.
 */
package com.nortarel.app.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    private static final String EMAIL = "email";

    ImageView ivLogo;
    EditText email, password;
    TextView forgotPwd, tvSignUp;
    Button loginBtn;
    HashMap<String, Integer> screenResolution;

    AccessToken accessToken;
    boolean isLoggedIn = false;
    Profile profile;
    CallbackManager callbackManager;
    boolean googleSignIn = false;
    GoogleSignInOptions gso;
    GoogleSignInClient client;
    GoogleSignInAccount account;
    Utility utility = new Utility(this);


    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utility.setFullScreen();
        setContentView(R.layout.activity_main);

        email = findViewById(R.id.et_email);
        ivLogo = findViewById(R.id.iv_logo);
        password = findViewById(R.id.et_pwd);
        forgotPwd = findViewById(R.id.tv_pwd);
        tvSignUp = findViewById(R.id.tv_signup);
        loginBtn = findViewById(R.id.btn_login);

        utility.setFonts(new View[]{email, password, forgotPwd, loginBtn});

        screenResolution = utility.getScreenRes();
        // The logo side is the screen width minus the form_version integer resource; for example
        // 1080 minus 400 gives a 680 by 680 logo. If the map lacks SCREEN_WIDTH, unboxing its null
        // value throws here.
        int icDim = screenResolution.get(KeyWord.SCREEN_WIDTH) - getResources().getInteger(R.integer.form_version);
        ViewGroup.LayoutParams params = ivLogo.getLayoutParams();
        params.width = icDim;
        params.height = icDim;
        ivLogo.setLayoutParams(params);


        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ForgotPassword.class);
                startActivity(intent);
            }
        });
        // Unlike the forgot-password link, sign-up finishes this screen, so backing out of
        // registration does not return to the login form.
        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });


        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utility.hideKeyboard(view);
                // Validation reads the keys "email" and "pwd", while the JSON sent to the server
                // names the second field "password".
                HashMap<String, String> data = new HashMap<>();
                data.put("email", email.getText().toString());
                data.put("pwd", password.getText().toString());
                List<String> errors = isValid(data);
                // Only the first message is shown, in the order isValid adds them: an empty email
                // reports "Email Required" first, and a well-formed email with an empty password
                // reports "Password Required".
                if (errors.size() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("email", data.get("email"));
                        jsonObject.put("password", data.get("pwd"));
                        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                        loginUser(body);
                    } catch (Exception e) {
                        utility.logger(e.toString());
                        utility.showToast("Login Error");
                    }
                } else {
                    utility.showToast(errors.get(0));
                }

            }
        });

        // Requests the email scope for Google sign-in; getLastSignedInAccount returns null when no
        // Google account has signed in to this app.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        client = GoogleSignIn.getClient(this, gso);
        account = GoogleSignIn.getLastSignedInAccount(this);
    }


    /**
     * Collects every failed rule instead of stopping at the first; an empty list means the form
     * may be sent. The values come from getText().toString(), so they are never null.
     */
    private List<String> isValid(HashMap<String, String> map) {
        List<String> list = new ArrayList<>();
        if (map.get("email").length() == 0) {
            list.add("Email Required");
        }
        if (map.get("pwd").length() == 0) {
            list.add("Password Required");
        }
        if (!utility.isEmailValid(map.get("email"))) {
            list.add("Invalid Email");
        }
        return list;
    }

    private void loginUser(RequestBody body) {
        // The progress indicator shown here is hidden in both callbacks, so every finished or
        // failed request clears it.
        utility.showProgress(false);
        HashMap<String, String> dInfo = utility.getDeviceInfo();
        // Besides the body, login receives the device Id and Model from getDeviceInfo, the country
        // name and the fixed platform string "Android"; enqueue runs the call asynchronously.
        apiInterface.login(body, dInfo.get("Id"), dInfo.get("Model"), utility.getCountryName(), "Android").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                // Only status 200 counts; any other status, including other 2xx codes, falls to
                // the "Error: <code>" toast.
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A "result" key marks success, and a reply without it shows the server's
                        // "message" in a dialog. The user data is the first element of the
                        // "result" array; if that array is missing or empty, the null object
                        // throws below and the catch shows "Invalid Email or Password.".
                        if (jsonObject.has("result")) {
                            JSONObject result = jsonObject.optJSONArray("result").optJSONObject(0);

                            utility.showToast(result.optString("message"));
                            User me = new User();
                            me.setId(result.optString("custid"));
                            me.setFirstName(result.optString("fname"));
                            me.setLastName(result.optString("lname"));
                            me.setPhone(result.optString("phone"));
                            me.setEmail(result.optString("email"));
                            me.setSid(result.optString("sid"));
                            me.setUrl(result.optString("url"));
                            me.setDob(result.optString("dob"));
                            me.setGender(result.optString("gender"));
                            me.setProfileImg(result.optString("profileImg"));

                            // The user is stored before the token, so a reply without an "auth"
                            // object throws after the user is already saved and still shows the
                            // invalid-credentials toast.
                            utility.setLoggedInUser(me);

                            JSONObject auth = result.optJSONObject("auth");
                            Authentication au = new Authentication();
                            au.setAccessToken(auth.optString("access_token"));
                            // expires_in arrives in seconds and is stored as an absolute epoch
                            // time in milliseconds: 3600 becomes now plus 3,600,000. The long
                            // literal keeps the product in long arithmetic, and a missing field
                            // gives 0, an expiry of right now.
                            au.setExpiresIn(System.currentTimeMillis() + (auth.optInt("expires_in") *1000L));
                            au.setTokenType(auth.optString("token_type"));
                            au.setRefreshToken(auth.optString("refresh_token"));

                            utility.setAccessToken(au);

                            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                            intent.putExtra("login", true);
                            startActivity(intent);
                            // finishAffinity closes this screen and every activity beneath it in
                            // the task, so Back from HomeActivity leaves the app instead of
                            // returning to login.
                            finishAffinity();
                        } else {
                            utility.showDialog(jsonObject.optString("message"));
                        }
                    } catch (Exception e) {
                        utility.logger("Error: " + e.toString());
                        utility.showToast("Invalid Email or Password.");
                    }
                } else {
                    utility.showToast("Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.showToast("Login Failed");
            }
        });
    }
}
