package com.nortarel.app.Library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarel.app.Activity.MainActivity;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by every screen: messages, progress, fonts, screen size, the stored session
 * (user, token, cart, video positions), device details, dates and the download folder.
 *
 * It is often built in a field initialiser, before the context is attached (MainApp, the
 * activities, MyFirebaseMessagingService), so the constructor only keeps the context and every
 * member reaches resources and preferences when it is called.
 *
 * Stored data: the preferences file "nortarel_session" (keys "user" and "authentication" as JSON,
 * "cart", "video_position_" + video id) is the session that logOutAndClear wipes. The file
 * "nortarel_device" ("device_id", "secret_key") belongs to the installation and survives a
 * logout, so files downloaded before it can still be opened.
 */
public class Utility {
    private static final String TAG = "Nortarel";
    private static final String SESSION_PREFERENCES = "nortarel_session";
    private static final String DEVICE_PREFERENCES = "nortarel_device";
    private static final String KEY_USER = "user";
    private static final String KEY_AUTHENTICATION = "authentication";
    private static final String KEY_CART = "cart";
    private static final String KEY_VIDEO_POSITION = "video_position_";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String FONT_PATH = "fonts/DejaVuSans.ttf";
    /** Birth dates travel as dd/MM/yyyy, the text the date pickers of the forms produce. */
    private static final String BIRTH_DATE_FORMAT = "dd/MM/yyyy";
    private static final int LEGAL_AGE = 18;

    private static Typeface typeface;

    private Context context;
    private ProgressDialog progressDialog;

    public Utility(Context context) {
        this.context = context;
    }

    // ============================================ Messages ==========================================

    public void logger(String message) {
        Log.d(TAG, message);
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the spinner for a request. A second call while it is up keeps the one dialog, so a
     * single hideProgress always takes it down. cancelable lets Back close it.
     */
    public void showProgress(boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Callers hide the spinner on every callback path, also where nothing showed it.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A message with an OK button, in the app's dialog layout at 70% of the screen width.
     */
    public void showDialog(String message) {
        int width = (getScreenRes().get(KeyWord.SCREEN_WIDTH) / 10) * 7;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_layout);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        Button tvYes = (Button) dialog.findViewById(R.id.tv_yes);
        Button tvNo = (Button) dialog.findViewById(R.id.tv_no);
        setFonts(tvMessage, tvYes);
        tvMessage.setText(message);
        tvYes.setText("OK");
        tvNo.setVisibility(View.GONE);
        LinearLayout llDialogLayoutSize = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llDialogLayoutSize.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = width;
        llDialogLayoutSize.setLayoutParams(params);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    // ============================================ Views =============================================

    /**
     * Gives every text view among views (labels, fields, buttons, boxes) the app's typeface.
     */
    public void setFonts(View... views) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
        }
        for (View view : views) {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    public void clearText(View[] views) {
        for (View view : views) {
            if (view instanceof TextView) {
                ((TextView) view).setText("");
            }
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the keyboard for the field that callers have just focused.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Hides the status bar. Called before setContentView.
     */
    public void setFullScreen() {
        ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Keeps paid content out of screenshots and screen recordings.
     */
    public void preventScreenShot() {
        ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Screen size in pixels under KeyWord.SCREEN_WIDTH and KeyWord.SCREEN_HEIGHT.
     */
    public HashMap<String, Integer> getScreenRes() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        HashMap<String, Integer> map = new HashMap<>();
        map.put(KeyWord.SCREEN_WIDTH, metrics.widthPixels);
        map.put(KeyWord.SCREEN_HEIGHT, metrics.heightPixels);
        return map;
    }

    /**
     * The drawable resId as a bitmap scaled to the screen width, keeping its proportions.
     */
    public Bitmap scaleBitmap(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        int width = getScreenRes().get(KeyWord.SCREEN_WIDTH);
        int height = (int) ((long) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // ============================================ Session ===========================================

    public void setLoggedInUser(User user) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", user.getId());
            object.put("firstName", user.getFirstName());
            object.put("lastName", user.getLastName());
            object.put("phone", user.getPhone());
            object.put("email", user.getEmail());
            object.put("sid", user.getSid());
            object.put("url", user.getUrl());
            object.put("dob", user.getDob());
            object.put("gender", user.getGender());
            object.put("profileImg", user.getProfileImg());
            getSession().edit().putString(KEY_USER, object.toString()).commit();
        } catch (JSONException e) {
            logger(e.toString());
        }
    }

    /**
     * The stored user. With nobody logged in this is an empty User, whose id is null.
     */
    public User getLoggedInUser() {
        User user = new User();
        String stored = getSession().getString(KEY_USER, null);
        if (stored != null) {
            try {
                JSONObject object = new JSONObject(stored);
                user.setId(object.optString("id", null));
                user.setFirstName(object.optString("firstName", null));
                user.setLastName(object.optString("lastName", null));
                user.setPhone(object.optString("phone", null));
                user.setEmail(object.optString("email", null));
                user.setSid(object.optString("sid", null));
                user.setUrl(object.optString("url", null));
                user.setDob(object.optString("dob", null));
                user.setGender(object.optString("gender", null));
                user.setProfileImg(object.optString("profileImg", null));
            } catch (JSONException e) {
                logger(e.toString());
            }
        }
        return user;
    }

    public void setAccessToken(Authentication authentication) {
        try {
            JSONObject object = new JSONObject();
            object.put("accessToken", authentication.getAccessToken());
            object.put("expiresIn", authentication.getExpiresIn());
            object.put("tokenType", authentication.getTokenType());
            object.put("refreshToken", authentication.getRefreshToken());
            getSession().edit().putString(KEY_AUTHENTICATION, object.toString()).commit();
        } catch (JSONException e) {
            logger(e.toString());
        }
    }

    /**
     * The stored token. Without one this is an empty Authentication, which counts as expired.
     */
    public Authentication getAccessToken() {
        Authentication authentication = new Authentication();
        String stored = getSession().getString(KEY_AUTHENTICATION, null);
        if (stored != null) {
            try {
                JSONObject object = new JSONObject(stored);
                authentication.setAccessToken(object.optString("accessToken", null));
                authentication.setExpiresIn(object.optLong("expiresIn"));
                authentication.setTokenType(object.optString("tokenType", null));
                authentication.setRefreshToken(object.optString("refreshToken", null));
            } catch (JSONException e) {
                logger(e.toString());
            }
        }
        return authentication;
    }

    /**
     * True once the clock has reached the stored token's expiry time.
     */
    public boolean isTokenExpired() {
        return System.currentTimeMillis() >= getAccessToken().getExpiresIn();
    }

    /**
     * Ends the session: the server refused it (body code 318), the account was deleted or the user
     * logged out. Clears the stored user, token, cart and video positions, then opens the login
     * screen in a fresh task, so no screen of the session stays behind it.
     */
    public void logOutAndClear() {
        getSession().edit().clear().commit();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The last cart reply, as its JSON text.
     */
    public void setCart(String cart) {
        getSession().edit().putString(KEY_CART, cart).commit();
    }

    public String getCart() {
        return getSession().getString(KEY_CART, "");
    }

    /**
     * The playback position in ms to resume the video from; 0 means from the start.
     */
    public void setVideoPosition(String videoId, long position) {
        getSession().edit().putLong(KEY_VIDEO_POSITION + videoId, position).commit();
    }

    public long getVideoPosition(String videoId) {
        return getSession().getLong(KEY_VIDEO_POSITION + videoId, 0);
    }

    private SharedPreferences getSession() {
        return context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
    }

    private SharedPreferences getDevicePreferences() {
        return context.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE);
    }

    // ============================================ Device ============================================

    /**
     * "Id": the device's id (ANDROID_ID; a device without one gets an id generated once and kept),
     * "Model": the device model. The API tags devices to the account with these.
     */
    public HashMap<String, String> getDeviceInfo() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            SharedPreferences preferences = getDevicePreferences();
            id = preferences.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_DEVICE_ID, id).commit();
            }
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("Id", id);
        map.put("Model", Build.MODEL);
        return map;
    }

    /**
     * ISO code of the country the device is in (network, else the device's locale), e.g. "US".
     */
    public String getCountryCode() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephonyManager.getNetworkCountryIso();
        if (code == null || code.length() == 0) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.US);
    }

    /**
     * English name of the country of getCountryCode, e.g. "United States".
     */
    public String getCountryName() {
        return new Locale("", getCountryCode()).getDisplayCountry(Locale.ENGLISH);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public String getApplicationPackage() {
        return context.getPackageName();
    }

    /**
     * True when the published version is newer than the installed one (its version code).
     */
    public boolean checkVersion(int publishedVersion) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return publishedVersion > packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger(e.toString());
            return false;
        }
    }

    // ============================================ Text and dates ====================================

    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public String makeFirstLetterUpperCase(String text) {
        if (text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * A picked date as the API takes it, yyyy-MM-dd. month is zero-based, as Calendar and
     * DatePicker give it: (2020, 0, 5) gives "2020-01-05".
     */
    public String getFormattedDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * Splits a dd/MM/yyyy birth date into "year", "month" (zero-based, for DatePicker) and "day".
     * A missing or unreadable date gives today.
     */
    public HashMap<String, Integer> getDateFromBday(String dob) {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US);
            format.setLenient(false);
            Date date = format.parse(dob);
            calendar.setTime(date);
        } catch (Exception e) {
            logger(e.toString());
        }
        HashMap<String, Integer> map = new HashMap<>();
        map.put("year", calendar.get(Calendar.YEAR));
        map.put("month", calendar.get(Calendar.MONTH));
        map.put("day", calendar.get(Calendar.DAY_OF_MONTH));
        return map;
    }

    /**
     * True when someone born on that date (month zero-based) has reached the legal age of 18.
     */
    public boolean isAdult(int year, int month, int day) {
        Calendar adultFrom = Calendar.getInstance();
        adultFrom.clear();
        adultFrom.set(year + LEGAL_AGE, month, day);
        return !adultFrom.after(Calendar.getInstance());
    }

    /**
     * The items of a product list that the Android app offers. An item may name the platforms it
     * is sold on in "platform" (e.g. "ios", "android", "all"); one naming only other platforms is
     * left out. Items without it are for every platform.
     */
    public JSONArray filterAndroidContent(JSONArray items) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String platform = item.optString("platform").toLowerCase(Locale.US);
            if (platform.length() == 0 || platform.equals("all") || platform.contains("android")) {
                filtered.put(item);
            }
        }
        return filtered;
    }

    // ============================================ Files =============================================

    /**
     * Text of the asset name + ".json", or null when it cannot be read.
     */
    public String loadJSONFromAsset(String name) {
        try {
            InputStream inputStream = context.getAssets().open(name + ".json");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            inputStream.close();
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            logger(e.toString());
            return null;
        }
    }

    /**
     * True when the download id + extension is in the download folder, where DownloadService
     * writes it (files dir / download_folder / id + extension).
     */
    public boolean checkIfFileExists(String id, String extension) {
        return new File(getDownloadFolder(), id + extension).exists();
    }

    /**
     * Deletes a downloaded file; true when it was removed.
     */
    public boolean deleteFile(String id, String extension) {
        return new File(getDownloadFolder(), id + extension).delete();
    }

    /**
     * The download folder in the app's files dir, created when missing: DownloadService writes
     * into it and does not create it.
     */
    private File getDownloadFolder() {
        File folder = new File(context.getFilesDir(), context.getString(R.string.download_folder));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Size in bytes of the file at fileUrl, from the server's Content-Length (0 when unknown).
     * Callers are on the main thread, where Android forbids network access, so the request runs
     * on a worker thread and this waits for it.
     */
    public long checkFileSize(final String fileUrl) {
        final long[] size = {0};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(fileUrl).openConnection();
                    connection.setRequestMethod("HEAD");
                    String length = connection.getHeaderField("Content-Length");
                    if (length != null) {
                        size[0] = Long.parseLong(length);
                    }
                } catch (Exception e) {
                    logger(e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            logger(e.toString());
        }
        return size[0];
    }

    /**
     * Free bytes on the internal storage that holds the app's files (and its downloads).
     */
    public long getAvailableInternalMemorySize() {
        return context.getFilesDir().getUsableSpace();
    }

    /**
     * Size in bytes of the internal storage that holds the app's files.
     */
    public long getTotalInternalMemorySize() {
        return context.getFilesDir().getTotalSpace();
    }

    /**
     * The key Encrypter encrypts downloaded files with and decrypts them with: 32 hexadecimal
     * characters (128 random bits), made once per installation and kept outside the session, so
     * a logout does not make earlier downloads unreadable.
     */
    public String getSecretKey() {
        SharedPreferences preferences = getDevicePreferences();
        String key = preferences.getString(KEY_SECRET_KEY, null);
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            key = builder.toString();
            preferences.edit().putString(KEY_SECRET_KEY, key).commit();
        }
        return key;
    }
}
