/*
 * Runs the main screen after login: a ViewPager of eight fragment pages tied to a TabLayout whose
 * tabs get custom icon-and-title views, plus a search toggle, a cart badge and an inbox badge.
 * onCreate looks up the views and sets the adapter. It posts the tab wiring so it runs after
 * layout, starts the version check, and requests the post-login message when the launch intent
 * asks for it. Two broadcast receivers, registered in onCreate and removed in onDestroy, drive
 * later refreshes: the cart action refreshes an expired token before loading the cart, and the
 * inbox action recounts unseen notifications. Every request goes through one shared Retrofit
 * interface and handles its reply in a callback.
 */
package com.nortarel.app.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.Fragment.Inbox;
import com.nortarel.app.Fragment.Library;
import com.nortarel.app.Fragment.Magazine;
import com.nortarel.app.Fragment.Movie;
import com.nortarel.app.Fragment.Newsfeed;
import com.nortarel.app.Fragment.Premium;
import com.nortarel.app.Fragment.Profile;
import com.nortarel.app.Fragment.Store;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Interface.AppInterface;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the eight main tabs (Home, Library, Inbox, Profile, Browse, Store, Movie, Premium), the search box, the cart badge and the
 * inbox badge. It also runs the startup version check and the message shown after login.
 */
public class HomeActivity extends AppCompatActivity implements AppInterface {
    /**
     * Helper bound to this activity, used for stored login state, fonts, keyboard, toasts,
     * dialogs, progress and logging throughout the class.
     */
    Utility utility = new Utility(this);
    /**
     * Number of tabs. It must equal the cases in ProfileAdapter and the lengths of navIcons and
     * navTitles (8). A larger value would index past those arrays in setCustomTabLayout.
     */
    int item = 8;
    TabLayout tabLayout;
    ViewPager viewPager;
    EditText etSearch;
    ImageView ivSearch;
    LinearLayout actionBar;
    User user;
    /**
     * Flipped on each tap of the search icon: true means the box is open and the next tap submits
     * the query.
     */
    boolean showSearchBox = false;
    TextView tvCart;
    RelativeLayout rlCart;
    /**
     * Item count parsed from the last successful cart response. It stays 0 until getCart succeeds,
     * which in this class happens only after a cart broadcast, so until then the cart icon does
     * nothing.
     */
    int cartItemCount = 0;
    /**
     * One Retrofit service shared by every request in this screen, created during field
     * initialization before onCreate runs.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Cached user whose id is read later by refreshToken and gePushNotification. It is set
        // here, before the posted tab setup that first calls gePushNotification.
        user = utility.getLoggedInUser();
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        etSearch = (EditText) findViewById(R.id.et_search);
        ivSearch = (ImageView) findViewById(R.id.iv_search);
        actionBar = (LinearLayout) findViewById(R.id.action_bar);
        tvCart = (TextView) findViewById(R.id.tv_cart);
        rlCart = (RelativeLayout) findViewById(R.id.rl_cart);
        utility.setFonts(new View[]{tvCart, etSearch});
        // The adapter builds each page from its position, and its page count is the item field.
        ProfileAdapter adapter = new ProfileAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // configure the number of pages you want to keep off-screen
        viewPager.setOffscreenPageLimit(2);
        // Posting defers the tab wiring until the TabLayout has been laid out. setupWithViewPager
        // creates one tab per adapter page, and setCustomTabLayout then decorates those tabs. Any
        // exception in this block is caught and dropped.
        tabLayout.post(new Runnable() {
            public void run() {
                try {
                    tabLayout.setupWithViewPager(viewPager);
                    setCustomTabLayout();
                    setupTabIcons();
                } catch (Exception e) {
                }
            }
        });


        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same icon both opens and submits the box: the first tap shows and focuses it
                // with the keyboard, and the second tap searches and hides it.
                showSearchBox = !showSearchBox;
                if (showSearchBox) {
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                    utility.showKeyboard();
                } else {
                    utility.hideKeyboard(v);
                    // The text is copied into the map before clearText empties the field, so the
                    // search uses what was typed.
                    HashMap<String, String> data = new HashMap<>();
                    data.put("search", etSearch.getText().toString());
                    utility.clearText(new View[]{etSearch});
                    // Only a zero-length query fails, giving one message that is shown as a toast;
                    // any other text, including spaces alone, opens SearchActivity.
                    List<String> validate = isValid(data);
                    if (validate.size() == 0) {
                        Intent searchIntent = new Intent(HomeActivity.this, SearchActivity.class);
                        // SearchActivity receives the query under the "title" extra.
                        searchIntent.putExtra("title", data.get("search"));
                        startActivity(searchIntent);
                    } else {
                        utility.showToast(validate.get(0));
                    }
                    // Hidden in both branches, so the box closes even when validation fails.
                    etSearch.setVisibility(View.GONE);
                }
            }
        });

        rlCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a cart load has parsed a positive item count.
                if (cartItemCount > 0) {
                    Intent intent = new Intent(HomeActivity.this, CartActivity.class);
                    startActivity(intent);
                }
            }
        });

        checkAndroidVersion();
        // The post-login message is requested only when the intent carries a "login" extra set to
        // true; a missing extra or false skips it.
        if (getIntent().hasExtra("login")) {
            if (getIntent().getExtras().getBoolean("login")) {
                getCustomMessage();
            }
        }
        // Cart refreshes and inbox refreshes arrive as broadcasts on these two actions. Registered
        // once here, to match the unregistering in onDestroy, so each broadcast is handled once.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh.product.cart");
        registerReceiver(broadcastReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("refresh.inbox");
        registerReceiver(br, intentFilter2);
    }

    /**
     * Returns the error messages for the search form, where an empty list means valid. It expects
     * a non-null "search" entry and rejects only an empty string.
     */
    private List<String> isValid(HashMap<String, String> data) {
        List<String> validate = new ArrayList<>();
        if (data.get("search").length() == 0) {
            validate.add("Write Something");
        }
        return validate;
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager. Positions 0 to 7
     * map one-to-one to the pages and titles below, and any other position yields null.
     */
    class ProfileAdapter extends FragmentPagerAdapter {
        public ProfileAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Newsfeed(HomeActivity.this);
                case 1:
                    return new Library(HomeActivity.this);
                case 2:
                    return new Inbox(HomeActivity.this);
                case 3:
                    return new Profile(HomeActivity.this, HomeActivity.this);
                case 4:
                    return new Magazine(HomeActivity.this);
                case 5:
                    return new Store(HomeActivity.this);
                case 6:
                    return new Movie(HomeActivity.this);
                case 7:
                    return new Premium(HomeActivity.this);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return item;
        }

        /**
         * These titles label the default tabs made by setupWithViewPager. setCustomTabLayout then
         * shows the uppercase navTitles in the custom views instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Home";
                case 1:
                    return "Library";
                case 2:
                    return "Inbox";
                case 3:
                    return "Profile";
                case 4:
                    return "Browse";
                case 5:
                    return "Store";
                case 6:
                    return "Movie";
                case 7:
                    return "Premium";
                default:
                    return null;
            }
        }
    }


    /**
     * Indexed by tab position in setCustomTabLayout, so the order must match ProfileAdapter's
     * cases.
     */
    private int[] navIcons = new int[]{R.drawable.ic_home, R.drawable.ic_library, R.drawable.ic_inbox, R.drawable.ic_profile,
            R.drawable.ic_browse, R.drawable.ic_store, R.drawable.ic_movie, R.drawable.ic_premium};
    /**
     * Shown as tab labels in the custom views, in the same position order as navIcons.
     */
    private String[] navTitles = new String[]{"HOME", "LIBRARY", "INBOX", "PROFILE", "BROWSE", "STORE", "MOVIE", "PREMIUM"};

    private void setupTabIcons() {
    }

    /**
     * Gives each tab the custom_tab_view layout, fills its icon and title from navIcons and
     * navTitles, and starts tab 0 in the selected white colour. It then loads the inbox badge and
     * installs the listener that recolours tabs and toggles the top bar. Exceptions are caught and
     * dropped, so a failure stops the remaining setup silently.
     */
    private void setCustomTabLayout() {
        try {
            //  set the tab icons
            for (int i = 0; i < item; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setCustomView(R.layout.custom_tab_view);
                if (tab != null && tab.getCustomView() != null) {
                    ImageView tabIcon = (ImageView) tab.getCustomView().findViewById(R.id.iv_inbox);
                    TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_title);
                    tabIcon.setImageResource(navIcons[i]);
                    tabTitle.setText(navTitles[i]);
                    utility.setFonts(new View[]{tabTitle});
                }
            }
            // Tab 0 is already selected and the listener is not attached yet, so its highlight has
            // to be applied by hand here.
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null && tab.getCustomView() != null) {
                ImageView CustomView = (ImageView) tab.getCustomView().findViewById(R.id.iv_inbox);
                TextView CustomText = (TextView) tab.getCustomView().findViewById(R.id.tv_title);
                CustomView.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
                CustomText.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            // Must run after the custom views are set, because it writes the badge inside tab 2's
            // custom view.
            gePushNotification();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Position 3 is the Profile page: the action_bar layout is hidden there and
                    // shown on every other tab.
                    if (tab.getPosition() == 3) {
                        actionBar.setVisibility(View.GONE);
                    } else {
                        actionBar.setVisibility(View.VISIBLE);
                    }
                    // The selected tab's icon and text are tinted white; onTabUnselected reverts
                    // them to colorAccent75.
                    if (tab != null && tab.getCustomView() != null) {
                        ImageView CustomView = (ImageView) tab.getCustomView().findViewById(R.id.iv_inbox);
                        TextView CustomText = (TextView) tab.getCustomView().findViewById(R.id.tv_title);
                        CustomView.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.white), PorterDuff.Mode.SRC_IN);
                        CustomText.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.white));
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    if (tab != null && tab.getCustomView() != null) {
                        ImageView CustomView = (ImageView) tab.getCustomView().findViewById(R.id.iv_inbox);
                        TextView CustomText = (TextView) tab.getCustomView().findViewById(R.id.tv_title);
                        // colorAccent75 is the unselected counterpart of the white used for the
                        // selected tab.
                        CustomView.setColorFilter(ContextCompat.getColor(HomeActivity.this, R.color.colorAccent75), PorterDuff.Mode.SRC_IN);
                        CustomText.setTextColor(ContextCompat.getColor(HomeActivity.this, R.color.colorAccent75));
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> screenRes = utility.getScreenRes();
        int width = screenRes.get(KeyWord.SCREEN_WIDTH);
        int height = screenRes.get(KeyWord.SCREEN_HEIGHT);
        // The dialog width is seven tenths of the screen width, rounded down per tenth. For
        // example, 1080 px gives 108 per tenth and a 756 px wide dialog.
        int imageWidth = width / 10;
        int newWidth = imageWidth * 7;

        // Reuses the shared dialog_layout as an exit confirmation. It is not cancelable, so only
        // Yes or No closes it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_layout);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        Button tvYes = (Button) dialog.findViewById(R.id.tv_yes);
        Button tvNo = (Button) dialog.findViewById(R.id.tv_no);
        utility.setFonts(new View[]{tvMessage, tvYes, tvNo});
        tvMessage.setText("Are you sure want to exit?");
        tvYes.setText("Yes");
        tvNo.setText("No");
        LinearLayout llDialogLayoutSize = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llDialogLayoutSize.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = newWidth;
        llDialogLayoutSize.setLayoutParams(params);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Yes ends the whole process rather than just finishing this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void logout() {
        startActivity(new Intent(HomeActivity.this, MainActivity.class));
        utility.setLoggedInUser(new User());
        utility.setAccessToken(new Authentication());
        finish();
    }

    private String makeFragmentName(int index, long id) {
        return "android:switcher:" + index + ":" + id;
    }


    /**
     * Exchanges the stored refresh token, the user id and the device id for a new token set, then
     * reloads the cart. A 200 body with code 318 logs out and clears state. A non-200 reply or a
     * failed call shows "Token Expired" and finishes this activity.
     */
    private void refreshToken() {
        utility.showProgress(false);
        Call<ResponseBody> callBack = apiInterface.refreshToken(utility.getAccessToken().getRefreshToken(), user.getId(), utility.getDeviceInfo().get("Id"));
        callBack.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                // Both a 200 code and isSuccessful are required; anything else is treated as an
                // expired token.
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        JSONObject serverResponse = new JSONObject(response.body().string());
                        if (serverResponse.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            JSONObject result = serverResponse.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(result.optString("access_token"));
                            // expires_in is in seconds and is stored as an absolute time in
                            // milliseconds. For example, 3600 becomes now plus 3,600,000. The
                            // 1000L keeps the multiplication in long arithmetic.
                            authentication.setExpiresIn(System.currentTimeMillis() + (result.optInt("expires_in") * 1000L));
                            authentication.setTokenType(result.optString("token_type"));
                            authentication.setRefreshToken(result.optString("refresh_token"));
                            utility.setAccessToken(authentication);
                            // The cart loads only after the new token is saved, because getCart
                            // reads the token back from utility.
                            getCart();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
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
     * Fetches a server message for this user and device and shows its "msg" field in a dialog. A
     * failed call or a non-200 reply is ignored.
     */
    private void getCustomMessage() {
        Call<ResponseBody> callBack = apiInterface.customMsgAfterLogin(utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"));
        callBack.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject serverResponse = new JSONObject(response.body().string());
                        utility.showDialog(serverResponse.optString("msg"));
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Posts the current access token as a JSON body and stores the raw reply with utility.setCart.
     * It then parses the stored copy to update the badge text and cartItemCount.
     */
    private void getCart() {
        try {
            JSONObject body = new JSONObject();
            body.put("token", utility.getAccessToken().getAccessToken());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
            Call<ResponseBody> callBack = apiInterface.getCart(requestBody);
            callBack.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful() && response.code() == 200) {
                            utility.setCart(response.body().string());
                            JSONObject serverResponse = new JSONObject(utility.getCart());
                            tvCart.setText(serverResponse.optString("items"));
                            // The count is parsed from the same "items" string the badge shows. A
                            // non-numeric value throws here and is logged, leaving cartItemCount
                            // at its previous value even though the badge text has already
                            // changed.
                            cartItemCount = Integer.parseInt(serverResponse.optString("items"));
                        } else {
                            utility.logger(String.valueOf(response.code()));
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    utility.logger(t.toString());
                }
            });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }


    /**
     * Handles the cart refresh action. An expired token is refreshed first, and refreshToken calls
     * getCart itself on success; otherwise the cart loads directly.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (utility.isTokenExpired()) {
                refreshToken();
            } else {
                getCart();
            }
        }
    };

    /**
     * Handles the inbox refresh action by recounting unseen notifications for the Inbox tab badge.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gePushNotification();
        }
    };

    /**
     * Removes both receivers registered in onCreate. Each must be unregistered exactly once, since
     * unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(br);

    }

    /**
     * Loads the notification array for this user and device and counts entries whose seenStatus is
     * the string "0". It shows the count on the Inbox tab's badge at position 2. For example,
     * statuses "0", "1", "0" give a badge of 2, and a count of 0 hides the badge. It needs the
     * custom tab views, so it first runs from setCustomTabLayout.
     */
    private void gePushNotification() {
        Call<ResponseBody> callBack = apiInterface.getPushNotification(user.getId(), utility.getDeviceInfo().get("Id"));
        callBack.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        // The reply is a JSON array at the top level, not an object.
                        JSONArray serverResponse = new JSONArray(response.body().string());
                        int inBoxCount = 0;
                        for (int i = 0; i < serverResponse.length(); i++) {
                            JSONObject obj = serverResponse.optJSONObject(i);
                            // An entry that is not a JSON object yields null here, and optString
                            // then throws. The exception is logged and the badge is left
                            // unchanged.
                            if (obj.optString("seenStatus").equals("0")) {
                                inBoxCount += 1;
                            }
                        }
                        TabLayout.Tab tab = tabLayout.getTabAt(2);
                        if (tab != null && tab.getCustomView() != null) {
                            LinearLayout badgeContainer = (LinearLayout) tab.getCustomView().findViewById(R.id.badgeCotainer);
                            TextView CustomText = (TextView) tab.getCustomView().findViewById(R.id.badge);
                            if (inBoxCount > 0) {
                                badgeContainer.setVisibility(View.VISIBLE);
                                CustomText.setText(String.valueOf(inBoxCount));
                            } else {
                                badgeContainer.setVisibility(View.GONE);
                                CustomText.setText(String.valueOf(inBoxCount));
                            }
                        }
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Asks the server for the published version, and utility.checkVersion decides from
     * publishedVersion whether to show the update dialog. A failed or non-200 reply is only
     * logged.
     */
    private void checkAndroidVersion() {
        Call<ResponseBody> callBack = apiInterface.checkVersion();
        callBack.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        JSONObject serverResponse = new JSONObject(response.body().string());
                        // When "result" is missing, optJSONObject returns null and the call on it
                        // throws. The exception is caught and logged, and no dialog is shown.
                        if (utility.checkVersion(serverResponse.optJSONObject("result").optInt("publishedVersion"))) {
                            showVersionDialog(serverResponse.optJSONObject("result"));
                        }

                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
                    utility.logger(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.logger(t.toString());
            }
        });
    }

    /**
     * Builds the update prompt from the "result" object, using updateMessage as the text. An
     * updateType of "force" labels the second button Exit, which kills the process; any other type
     * labels it Later, which only closes the dialog. The width follows the same seven-tenths rule
     * as the exit dialog.
     */
    private void showVersionDialog(JSONObject serverResponse) {
        HashMap<String, Integer> screenRes = utility.getScreenRes();
        int width = screenRes.get(KeyWord.SCREEN_WIDTH);
        int height = screenRes.get(KeyWord.SCREEN_HEIGHT);
        int imageWidth = width / 10;
        int newWidth = imageWidth * 7;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_layout);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        Button tvYes = (Button) dialog.findViewById(R.id.tv_yes);
        Button tvNo = (Button) dialog.findViewById(R.id.tv_no);
        utility.setFonts(new View[]{tvMessage, tvYes, tvNo});
        tvMessage.setText(serverResponse.optString("updateMessage"));
        tvYes.setText("Update");
        if (serverResponse.optString("updateType").equals("force")) {
            tvNo.setText("Exit");
        } else {
            tvNo.setText("Later");
        }
        LinearLayout llDialogLayoutSize = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llDialogLayoutSize.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = newWidth;
        llDialogLayoutSize.setLayoutParams(params);
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update opens the store page, built from the play_store_link string plus this
                // app's package, when a network is available and toasts otherwise. In both cases
                // it then finishes and exits the app.
                dialog.dismiss();
                if (utility.isNetworkAvailable()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.play_store_link) + utility.getApplicationPackage()));
                    startActivity(intent);
                } else {
                    utility.showToast("No Internet");
                }
                finish();
                System.exit(0);
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The type is checked again on tap, so a forced update leaves no path that keeps
                // the app running.
                if (serverResponse.optString("updateType").equals("force")) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
        // Not cancelable, so back or a tap outside cannot bypass the choice, including for a
        // forced update.
        dialog.setCancelable(false);
        dialog.show();

    }
}
