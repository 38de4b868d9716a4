/*
 * Drives the sign-up screen: it collects name, email, phone, birth date, gender and password,
 * checks them locally, then runs three network steps in order. Those steps request an SMS code,
 * verify the code typed into a dialog, and post the registration. The registration JSON body is
 * built once on the register click and handed unchanged through sendSMS, showVerificationDialog
 * and verifySMS to makeRegistration. An access token is fetched in the background in onCreate and
 * read only when registration is posted. A country dialog's adapter reports picks back through
 * updateCountryList.
 */
package com.nortarel.app.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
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

import com.nortarel.app.Adapter.CountryAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Interface.CountryInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Country;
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

/**
 * Acts as its own birth-date listener for the picker and as the CountryInterface callback handed
 * to CountryAdapter.
 */
public class RegisterActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, CountryInterface {

    ImageView ivLogo, backBtn;
    EditText etFname, etLname, etEmail, etContact, etPwd, etRpwd;
    CheckBox adult;
    TextView tvCode, tvDob, tvDobBtn, tvRules, tvGender, tvCountry, tvChange, tvSelectedCountry;
    RadioButton rbMale, rbFemale;
    RadioGroup rgGender;
    Button registerBtn;
    DatePickerDialog datePickerDialog;
    /**
     * Created with this activity when the object is built, and used throughout for fonts, toasts,
     * progress, logging and screen metrics.
     */
    Utility utility = new Utility(this);
    HashMap<String, Integer> screenResolution;
    /**
     * dob is the birth-date text that is sent; its default matches the picker's starting fields
     * below, where month 0 is January because DatePicker counts months from zero.
     */
    String dob = "01/01/1988";
    int year = 1988, month = 0, day = 1;
    /**
     * Stays empty until the getAccessToken reply arrives; makeRegistration uses whatever value is
     * present at the moment it runs.
     */
    String accessToken = "";

    /**
     * Built once with the activity and shared by every request method below.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    List<Country> countries;
    ListView lvCountry;
    /**
     * Current country choice; set to the first list entry in onCreate and replaced whenever
     * updateCountryList reports a pick, before Save is pressed.
     */
    Country country;
    CountryAdapter countryAdapter;
    /**
     * Index of country within countries, used to scroll the list when the dialog reopens; its
     * default 0 matches the initial first-entry choice.
     */
    int position;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set full screen
        utility.setFullScreen();
        setContentView(R.layout.activity_registration);
        // Created once from the default date fields, with this activity as both context and
        // listener, so onDateSet receives the picked values.
        datePickerDialog = new DatePickerDialog(this, this, year, month, day);

        //bind all ui components
        backBtn = findViewById(R.id.backBtn);
        ivLogo = findViewById(R.id.iv_logo);
        etFname = findViewById(R.id.et_fname);
        etLname = findViewById(R.id.et_lname);
        etEmail = findViewById(R.id.et_email);
        etContact = findViewById(R.id.et_contact);
        etPwd = findViewById(R.id.et_pwd);
        etRpwd = findViewById(R.id.et_rpwd);
        adult = findViewById(R.id.cb_adult);
        registerBtn = findViewById(R.id.btn_register);
        tvCode = findViewById(R.id.tv_code);
        tvDob = findViewById(R.id.tv_dob);
        tvDobBtn = findViewById(R.id.tv_dob_btn);
        tvGender = findViewById(R.id.tv_gender);
        tvRules = findViewById(R.id.tv_rules);
        tvCountry = findViewById(R.id.tv_country);
        tvChange = findViewById(R.id.tv_change);

        rbMale = findViewById(R.id.rb_male);
        rbFemale = findViewById(R.id.rb_female);
        rgGender = findViewById(R.id.rg_gender);

        //set custom font into all the ui components
        utility.setFonts(new View[]{
                tvCode, tvRules, etFname, etLname, etEmail, etContact, rbMale, rbFemale, tvGender, etPwd, etRpwd, adult, registerBtn
        });

        screenResolution = utility.getScreenRes();

        // The logo is made square, with a side equal to the screen width minus the form_version
        // integer resource.
        int size = screenResolution.get(KeyWord.SCREEN_WIDTH) - getResources().getInteger(R.integer.form_version);
        ViewGroup.LayoutParams params = ivLogo.getLayoutParams();
        params.width = size;
        params.height = size;
        ivLogo.setLayoutParams(params);

        //make link
        tvRules.setMovementMethod(LinkMovementMethod.getInstance());

        tvDobBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open date picker dialog
                datePickerDialog.show();
            }
        });

        //finish activity on back btn click
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close current activity
                finish();
            }
        });

        //register btn click
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //hide keyboard
                utility.hideKeyboard(view);
                //check legal age confirmation
                if (adult.isChecked()) {
                    //get checked radio btn item
                    RadioButton rb = findViewById(rgGender.getCheckedRadioButtonId());
                    // Values are gathered under the keys isValid reads; contact joins the
                    // displayed phone code with the typed number, so its length rule covers both
                    // parts.
                    HashMap<String, String> data = new HashMap<>();
                    data.put("fname", etFname.getText().toString());
                    data.put("lname", etLname.getText().toString());
                    data.put("email", etEmail.getText().toString());
                    data.put("contact", tvCode.getText().toString() + etContact.getText().toString());
                    data.put("dob", "");
                    data.put("gender", rb.getText().toString());
                    data.put("pwd", etPwd.getText().toString());
                    data.put("rpwd", etRpwd.getText().toString());

                    // isValid returns every failed rule in a fixed order, but only the first
                    // message is shown, so the user fixes one problem at a time.
                    List<String> msg = isValid(data);
                    if (msg.size() == 0) {
                        //after getting clear from validation
                        try {
                            JSONObject object = new JSONObject();
                            object.put("fname", data.get("fname"));
                            object.put("lname", data.get("lname"));
                            object.put("email", data.get("email"));
                            object.put("phone", data.get("contact"));
                            object.put("pass", data.get("pwd"));
                            // The birth date comes from the dob field kept by onDateSet in
                            // dd/MM/yyyy form, not from the map.
                            object.put("dob", dob);
                            // The label Male maps to "1"; any other checked label maps to "2".
                            object.put("sex", data.get("gender").equals("Male")?"1":"2");
                            // This is the final registration payload; it is not posted here but
                            // carried through the SMS steps and sent only after the code is
                            // verified.
                            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());

                            //send otp to user
                            sendSMS(utility.getCountryCode(), data.get("contact"), data.get("email"), body);
                        } catch (Exception e) {
                            // A failure while building the JSON is logged and reported with a
                            // generic toast, and no request is sent.
                            utility.logger("Error: " + e.toString());
                            utility.showToast("Something Wrong");
                        }
                    } else {
                        utility.showToast(msg.get(0));
                    }
                } else {
                    // Reached when the legal-age box is unticked; no field is validated in that
                    // case.
                    utility.showToast("Please ensure you are of legal age to sign up");
                }
            }
        });

        // The token request runs in the background, so accessToken may still be empty after this
        // line. The country list, by contrast, loads synchronously so the lines below can use it.
        getAccessToken();
        getCountryList();

        // Relies on the asset list holding at least one entry; index 0 is the entry built with
        // true in getCountryList and matches the default position.
        country = countries.get(0);
        tvCountry.setText(country.getCountryCode() + " - " + country.getCountryName());
        // Sets the phone-code prefix shown beside the number; its text becomes part of the contact
        // value that is checked and sent.
        tvCode.setText(country.getPhoneCode());

        tvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryDialogue();
            }
        });
    }

    /**
     * Shows the country picker at 90% of screen width, with this activity as the adapter's
     * callback, and copies the chosen country into the form only when Save is pressed.
     */
    private void showCountryDialogue() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> resolution = utility.getScreenRes();
        int deviceWidth = resolution.get(KeyWord.SCREEN_WIDTH);
        int deviceHeight = resolution.get(KeyWord.SCREEN_HEIGHT);
        // Division runs before multiplication, so a width of 1085 gives 1085 / 10 = 108, then 108
        // * 9 = 972.
        int width = deviceWidth / 10 * 9;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_country_list);

        lvCountry = dialog.findViewById(R.id.lv_country);
        tvSelectedCountry = dialog.findViewById(R.id.tv_country);

        Button saveBtn = dialog.findViewById(R.id.btn_save);
        LinearLayout mainLayout = dialog.findViewById(R.id.dialog_layout_size);

        //resize layout according to screen resolution
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = width;
        mainLayout.setLayoutParams(params);

        //set custom fonts
        utility.setFonts(new View[]{saveBtn});

        // tvSelectedCountry is the dialog's own label, not the form's tvCountry; updateCountryList
        // keeps it current as picks change.
        tvSelectedCountry.setText(country.getCountryName());
        countryAdapter = new CountryAdapter(this, countries, this);
        lvCountry.setAdapter(countryAdapter);
        // Scrolls to the last picked index so the current choice is visible when the dialog opens
        // again.
        lvCountry.setSelection(position);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close dialog
                dialog.dismiss();
                // Applies the country that updateCountryList last stored, which also changes the
                // phone-code prefix used by the contact length rule.
                if (country != null) {
                    tvCode.setText(country.getPhoneCode());
                    tvCountry.setText(country.getCountryCode() + " - " + country.getCountryName());
                }
            }
        });

        // Back closes the dialog without touching the form labels.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Rebuilds countries from the JSON array in the country asset, reading countryCode,
     * countryName and phoneCode from each object, with optString giving empty text for missing
     * keys. Only index 0 gets true as the fourth argument. If parsing fails, the error is logged
     * and the list keeps the entries added before the failure, possibly none.
     */
    private void getCountryList() {
        try {
            countries = new ArrayList<>();
            JSONArray array = new JSONArray(utility.loadJSONFromAsset("country"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (i == 0) {
                    countries.add(new Country(object.optString("countryCode"), object.optString("countryName"), object.optString("phoneCode"), true));
                } else {
                    countries.add(new Country(object.optString("countryCode"), object.optString("countryName"), object.optString("phoneCode"), false));
                }
            }
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Adds a message for each failed rule instead of stopping at the first; an empty list means
     * the input passed every check.
     */
    private List<String> isValid(HashMap<String, String> data) {
        List<String> list = new ArrayList<>();

        //validate first name
        if (data.get("fname").length() == 0) {
            list.add("First Name Required");
        }

        //validate last name
        if (data.get("lname").length() == 0) {
            list.add("Last Name Required");
        }

        //validate email
        if (data.get("email").length() == 0) {
            list.add("Email Required");
        }

        //validate contact
        if (data.get("contact").length() < 12 || data.get("contact").length() > 14) {
            // The joined code and number must be 12 to 14 characters; a 3-character code plus 9
            // digits gives 12 and passes, while the same code with 8 digits gives 11 and fails.
            list.add("Invalid Contact");
        }

        //validate dob
        if (!utility.isAdult(year, month, day)) {
            // Checks the year, month and day fields set by onDateSet, not the dob string; with no
            // pick, the default 1988, month 0, day 1 is checked.
            list.add("You're not Adult");
        }

        //validate password
        if (data.get("pwd").length() == 0) {
            list.add("Password Required");
        }

        //validate re-password
        if (data.get("rpwd").length() == 0) {
            list.add("Re-Password Required");
        }

        // An empty email has already added Email Required above, so that earlier message is the
        // one the user sees first.
        if (!utility.isEmailValid(data.get("email"))) {
            list.add("Invalid Email");
        }

        // Each password is range-checked on its own and then the two are compared, so a matching
        // 5-character pair still fails the range rule, while two different 8-character values fail
        // only the match rule.
        if (data.get("pwd").length() < 6 || data.get("pwd").length() > 12) {
            list.add("Password length must 6-12");
        }

        if (data.get("rpwd").length() < 6 || data.get("rpwd").length() > 12) {
            list.add("Re-Password length must 6-12");
        }

        if (!data.get("pwd").equals(data.get("rpwd"))) {
            list.add("Password Unmatched");
        }

        return list;
    }

    /**
     * Stores the raw picker values for isAdult and builds the dob text that is shown and sent.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
        //get selected date and month accordingly
        year = y;
        month = m;
        // Months arrive as 0 to 11, so one is added for the text only; month keeps the raw value
        // because isAdult receives it unchanged.
        int month2 = m + 1;
        day = d;
        String YEAR = String.valueOf(y);
        String MONTH = String.valueOf(month2);
        String DAY = String.valueOf(d);

        if (MONTH.length() == 1) {
            MONTH = "0" + MONTH;
        }

        if (DAY.length() == 1) {
            DAY = "0" + DAY;
        }

        // Single digits are zero-padded, so y=1990, m=2, d=5 gives 05/03/1990.
        dob = DAY + "/" + MONTH + "/" + YEAR;
        tvDobBtn.setText(dob);
    }

    /**
     * Requests a token in the background and stores result.access_token from the JSON reply. On an
     * HTTP error, a network failure or a parse problem, the token is left as it was and only a log
     * line is written.
     */
    private void getAccessToken() {
        apiInterface.getAccessToken().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Requires both a successful status and exactly 200, so other 2xx codes take the
                // error branch.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        accessToken = object.optJSONObject("result").optString("access_token");
                    } catch (Exception e) {
                        utility.logger("Error: " + e.toString());
                    }
                } else {
                    utility.logger("Error: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.logger("Error: " + t.toString());
            }
        });
    }

    /**
     * Posts the carried body with the token, the Id and Model entries of the device info map, the
     * country name and the platform string. A reply holding a result key counts as success and
     * closes the screen; otherwise the reply's message is shown in a dialog.
     */
    private void makeRegistration(RequestBody body) {
        utility.showProgress(false);
        HashMap<String, String> deviceInfo = utility.getDeviceInfo();
        apiInterface.makeRegistration(accessToken, body, deviceInfo.get("Id"), deviceInfo.get("Model"), utility.getCountryName(), "Android").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        if (object.has("result")) {
                            //successful
                            utility.showToast("Success");
                            finish();
                        } else {
                            //failed
                            utility.showDialog(object.optString("message"));
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                        utility.showToast("Something Wrong");
                    }
                } else {
                    // A non-200 reply only logs the status; progress was already hidden, so the
                    // user stays on the form with no message.
                    utility.logger("Error: " + response.code());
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
     * Asks the server to send an SMS code for this phone and email. Reply code 201 opens the
     * code-entry dialog, 318 calls logOutAndClear, and any other code shows the server's message.
     */
    private void sendSMS(String countryCode, String phone, String email, RequestBody requestBody) {
        try {
            utility.showProgress(true);
            JSONObject object = new JSONObject();
            object.put("email", email);
            object.put("phone", phone);
            object.put("countryCode", countryCode);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            // countryCode, phone, email and requestBody are captured by this callback, which is
            // how they reach showVerificationDialog unchanged.
            apiInterface.sendSMS(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            JSONObject object = new JSONObject(response.body().string());
                            // The code compared here is a string field in the JSON body, separate
                            // from the HTTP status checked above.
                            if (object.optString("code").equals("318")) {
                                //authentication failed
                                utility.logOutAndClear();
                            } else if (object.optString("code").equals("201")) {
                                //send otp successfully
                                //show verification dialogue
                                showVerificationDialog(countryCode, phone, email, requestBody);
                            } else {
                                //failed to send otp
                                utility.showDialog(object.optString("message"));
                            }
                        } catch (Exception e) {
                            utility.showToast("SMS Verification Failed");
                        }
                    } else {
                        utility.showToast("SMS Verification Failed");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.showToast("SMS Verification Failed");
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Follows the same pattern as sendSMS with the typed code added. A 201 reply hands the carried
     * registration body to makeRegistration, which shows its own progress indicator after this one
     * is hidden.
     */
    private void verifySMS(String countryCode, String phone, String email, String code, RequestBody requestBody) {
        try {
            utility.showProgress(true);
            JSONObject object = new JSONObject();
            object.put("email", email);
            object.put("phone", phone);
            object.put("countryCode", countryCode);
            object.put("code", code);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            apiInterface.verifySMS(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    utility.hideProgress();
                    if (response.isSuccessful() && response.code() == 200) {
                        try {
                            JSONObject object = new JSONObject(response.body().string());
                            if (object.optString("code").equals("318")) {
                                //authentication failed
                                utility.logOutAndClear();
                            } else if (object.optString("code").equals("201")) {
                                //go for registration
                                makeRegistration(requestBody);
                            } else {
                                //verification failed
                                utility.showDialog(object.optString("message"));
                            }
                        } catch (Exception e) {
                            utility.showToast("SMS Verification Failed");
                        }
                    } else {
                        utility.showToast("SMS Verification Failed");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.hideProgress();
                    utility.showToast("SMS Verification Failed");
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Shows a non-cancelable code-entry dialog at 70% of screen width; its Submit button is the
     * only path to verifySMS.
     */
    private void showVerificationDialog(String countryCode, String phone, String email, RequestBody requestBody) {
        //get device resolution
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        HashMap<String, Integer> resolution = utility.getScreenRes();
        int deviceWidth = resolution.get(KeyWord.SCREEN_WIDTH);
        // With a width of 1080, this gives 1080 / 10 * 7 = 756.
        int width = deviceWidth / 10 * 7;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_otp_layout);

        TextView text = dialog.findViewById(R.id.tv_message);
        EditText etCode = dialog.findViewById(R.id.et_code);
        Button yes = dialog.findViewById(R.id.tv_yes);
        Button no = dialog.findViewById(R.id.tv_no);
        utility.setFonts(new View[]{text, etCode, yes, no});

        text.setText("Please input your 6-Digit verification code send to your mobile");
        yes.setText("Submit");
        no.setText("Cancel");

        LinearLayout mainLayout = dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = width;
        mainLayout.setLayoutParams(params);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get from edittext
                String code = etCode.getText().toString();
                // Only the length is checked: an empty entry asks for a code, exactly 6 characters
                // dismisses the dialog and verifies, and any other length keeps the dialog open
                // with an error.
                if (code.length() == 0) {
                    utility.showToast("Code Required");
                } else if (code.length() == 6) {
                    //close dialog
                    dialog.dismiss();
                    //go for verification
                    verifySMS(countryCode, phone, email, code, requestBody);
                } else {
                    utility.showToast("Invalid Code");
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close dialog
                dialog.dismiss();
            }
        });

        // Back cannot dismiss it, so the user leaves only through Cancel or a submit of the right
        // length.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * CountryAdapter calls this with the updated list and the picked index. The adapter is rebuilt
     * on the new list, and the picked entry becomes country and position. The form fields change
     * only when Save is pressed.
     */
    @Override
    public void updateCountryList(List<Country> list, int pos) {
        countries = list;
        countryAdapter = new CountryAdapter(this, countries, this);
        lvCountry.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        lvCountry.setSelection(pos);

        country = countries.get(pos);
        position = pos;
        tvSelectedCountry.setText(country.getCountryName());
    }
}
