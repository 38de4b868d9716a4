/*
 * Lets a user request a password reset by email and reports the server's reply. onCreate inflates
 * the form, loads the logged-in user and wires the buttons. The request button validates the email
 * first, and only valid input reaches requestPassword. requestPassword sends the email, the stored
 * user's id and the device id, and its callbacks end the progress indicator that it starts.
 */
package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPassword extends AppCompatActivity {
    /**
     * Built while the activity is being constructed, so it holds this activity before onCreate
     * runs.
     */
    Utility utility = new Utility(this);
    BaseApiInterface apiInterface;
    TextView etEmail;
    Button requestBtn;
    ImageView ivLogo,backBtn;
    HashMap<String, Integer> screenResolution;
    User user;

    /**
     * The API interface is created here, so it exists before any click handler can call
     * requestPassword.
     */
    public ForgotPassword() {
        apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        user = utility.getLoggedInUser();
        etEmail = (EditText) findViewById(R.id.et_email);
        requestBtn = (Button) findViewById(R.id.btn_pwd);
        backBtn = (ImageView) findViewById(R.id.backBtn);
        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        utility.setFonts(new View[]{etEmail,requestBtn});

        //SET LOGO
        screenResolution = utility.getScreenRes();
        // Sizes the logo as a square, shrinking it from the screen width by an integer resource;
        // for example, a width of 1080 and a resource of 200 give an 880 by 880 logo.
        int imageDimension = screenResolution.get(KeyWord.SCREEN_WIDTH) - getResources().getInteger(R.integer.form_version);
        ViewGroup.LayoutParams layout = ivLogo.getLayoutParams();
        layout.width = imageDimension;
        layout.height = imageDimension;
        ivLogo.setLayoutParams(layout);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String,String> post = new HashMap<>();
                post.put("email",etEmail.getText().toString());
                // Both checks always run, but only the first error is shown, so an empty field
                // reports "Email Required" ahead of any format error.
                List<String> errors = isValid(post);
                if(errors.size() == 0){
                    requestPassword(post.get("email"));
                }
                else{
                    utility.showToast(errors.get(0));
                }
            }
        });
    }

    private void requestPassword(String email) {
        utility.showProgress(false);
        // The device id comes from the "Id" entry of the device-info map.
        apiInterface.forgotPassword(email,user.getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
               utility.hideProgress();
                // Only status 200 is parsed; any other status, including other 2xx codes, is
                // logged and shown as a failure toast.
                if(response.isSuccessful() && response.code() == 200){
                    try{
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // optInt returns 0 when "code" is missing, so such replies take the dialog
                        // branch; code 318 logs the user out instead.
                        if(jsonObject.optInt("code") == 318){
                            utility.logOutAndClear();
                        }else{
                            // If "result" is absent, optJSONObject returns null and the following
                            // call throws, which the catch below turns into the failure toast.
                            utility.showDialog(jsonObject.optJSONObject("result").optString("message"));
                        }
                    }catch (Exception e){
                        utility.logger(e.toString());
                        utility.showToast("Password Request Unsuccess");
                    }

                }
                else{
                    utility.logger(String.valueOf(response.code()));
                    utility.showToast("Password Request Unsuccess");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure hides the progress indicator and only logs, without showing
                // the user a message.
                utility.hideProgress();
                utility.logger(t.toString());
            }
        });
    }
    /**
     * Returns an empty list when the email passes both checks, and that empty list is what allows
     * the request to be sent.
     */
    private List<String> isValid(HashMap<String, String> input) {
        List<String> errors = new ArrayList<>();
        if(input.get("email").length() == 0){
            errors.add("Email Required");
        }
        if(!utility.isEmailValid(input.get("email"))){
            errors.add("Invalid Email");
        }

        return errors;
    }

}
