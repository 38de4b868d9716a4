/*
 * Covers the home screen. That includes tab titles and colours, the unread inbox badge and the
 * cart count badge. It also includes the after-login and version dialogs, the exit prompt,
 * refreshing the token before the cart is counted, and logout. home() logs in, queues notification
 * and cart replies, and starts HomeActivity with a login flag that decides whether the after-login
 * message is fetched. tab and text return null instead of throwing when a tab or view is missing,
 * so they can run inside waitFor before the tabs exist. shown finds the newest visible message
 * dialog.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends TestSupport {
    /**
     * Opaque white as an ARGB int, the colour a selected tab's title takes.
     */
    static final int WHITE = 0xFFFFFFFF;

    private HomeActivity home(boolean afterLogin, int cartItems) {
        logIn();
        // Two of the three notifications have seenStatus 0, which is why the inbox badge reads 2.
        answer("getPushNotification.php", "[{\"id\":\"4\",\"name\":\"Shipped\",\"seenStatus\":\"0\"},"
                + "{\"id\":\"3\",\"name\":\"New issue\",\"seenStatus\":\"0\"},{\"id\":\"2\",\"name\":\"Welcome\",\"seenStatus\":\"1\"}]");
        // The total is fixed; only the item count varies, and it drives both the badge and whether
        // the cart opens.
        answer("getCart.php", "{\"code\":200,\"status\":\"success\",\"items\":" + cartItems + ",\"total\":\"9.97\",\"result\":[]}");
        return start(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("login", afterLogin));
    }

    private static View tab(HomeActivity home, int i) {
        TabLayout.Tab tab = ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(i);
        // An index past the last tab, or a tab whose custom view is not set yet, gives null.
        return tab == null ? null : tab.getCustomView();
    }

    private static String text(View view, int id) {
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest dialog on screen that has the app's message layout. */
    private static Dialog shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // Also requires isShowing, so a dialog that was dismissed but is still in the shown
            // list is skipped.
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.tv_message) != null) return dialogs.get(i);
        }
        return null;
    }

    @Test
    public void homeShowsItsTabsTheMessageAndBothBadgesAndAsksBeforeExit() throws Exception {
        // With publishedVersion 1, the assertions below expect only the welcome message dialog and
        // no update offer.
        answer("versionCheckAndroid.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"publishedVersion\":1,\"updateType\":\"optional\"}}");
        answer("customMsgAfterLogin.php", "{\"code\":200,\"status\":\"success\",\"msg\":\"Welcome back, Dana!\"}");
        HomeActivity home = home(true, 3);
        // The inbox badge, the message dialog and the cart count each arrive from separate
        // requests, so the wait covers all three.
        waitFor(() -> "2".equals(text(tab(home, 2), R.id.badge)) && shown() != null
                && "3".equals(((TextView) home.findViewById(R.id.tv_cart)).getText().toString()));
        assertEquals("Welcome back, Dana!", text(shown().getWindow().getDecorView(), R.id.tv_message));
        assertEquals(View.VISIBLE, tab(home, 2).findViewById(R.id.badgeCotainer).getVisibility());
        String[] titles = {"HOME", "LIBRARY", "INBOX", "PROFILE", "BROWSE", "STORE", "MOVIE", "PREMIUM"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(tab(home, i), R.id.tv_title));
        // Tab 0 is selected on start, so its title is white.
        assertEquals(WHITE, ((TextView) tab(home, 0).findViewById(R.id.tv_title)).getCurrentTextColor());

        shown().dismiss();
        // Back shows a confirmation dialog, and answering no dismisses it while home keeps
        // running.
        home.onBackPressed();
        Dialog exit = shown();
        assertEquals("Are you sure want to exit?", text(exit.getWindow().getDecorView(), R.id.tv_message));
        exit.findViewById(R.id.tv_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aNewerVersionOffersLaterOrExitByUpdateType() throws Exception {
        answer("versionCheckAndroid.php", "{\"code\":200,\"status\":\"success\",\"result\":"
                + "{\"publishedVersion\":2,\"updateType\":\"optional\",\"updateMessage\":\"A new version is available.\"}}");
        // With the login flag false, no welcome message is fetched, so the only dialog is the
        // update offer.
        home(false, 0);
        waitFor(() -> shown() != null);
        Dialog dialog = shown();
        assertEquals("A new version is available.", text(dialog.getWindow().getDecorView(), R.id.tv_message));
        // An optional update labels the negative button Later.
        assertEquals("Later", text(dialog.getWindow().getDecorView(), R.id.tv_no));
        dialog.findViewById(R.id.tv_no).performClick();
        assertFalse(dialog.isShowing());

        answer("versionCheckAndroid.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"publishedVersion\":2,\"updateType\":\"force\"}}");
        start(HomeActivity.class);
        // The first dialog is excluded explicitly so the wait only ends on the new force-update
        // dialog, which labels the same button Exit.
        waitFor(() -> shown() != null && shown() != dialog);
        assertEquals("Exit", text(shown().getWindow().getDecorView(), R.id.tv_no));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCartIsCountedAndOnlyAFullCartOpens() throws Exception {
        HomeActivity home = home(false, 0);
        TextView cart = home.findViewById(R.id.tv_cart);
        waitForRequest("getCart.php");
        home.findViewById(R.id.rl_cart).performClick();
        // With zero items the cart badge opens nothing.
        assertNull(nextActivity(home));

        // Marks the stored token as expired, so the next cart request must call refreshToken
        // first.
        expireToken();
        answer("refreshToken.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"access_token\":\"fresh\","
                + "\"expires_in\":3600,\"token_type\":\"Bearer\",\"refresh_token\":\"ref\"}}");
        answer("getCart.php", "{\"code\":200,\"status\":\"success\",\"items\":4,\"total\":\"15.96\",\"result\":[]}");
        // This broadcast action makes home count the cart again.
        home.sendBroadcast(new Intent("refresh.product.cart"));
        waitFor(() -> cart.getText().toString().equals("4"));
        // The refresh call sends the stored refresh token as a header. The cart body that follows
        // carries the new access token.
        assertEquals("ref", request("refreshToken.php").getHeader("refresh_token"));
        assertTrue(request("getCart.php").getBody().readUtf8().contains("\"token\":\"fresh\""));
        home.findViewById(R.id.rl_cart).performClick();
        assertEquals(CartActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }

    @Test
    public void theProfileTabHidesTheBarAndTakesTheSelectedColour() throws Exception {
        HomeActivity home = home(false, 0);
        User user = utility.getLoggedInUser();
        // Points the avatar at the test server before the profile tab loads it.
        user.setProfileImg(server.url("/files/avatars/avatar-1.png").toString());
        utility.setLoggedInUser(user);
        waitFor(() -> tab(home, 3) != null);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        // Selecting the profile tab hides the action bar and turns that tab's title white while
        // tab 0 loses the colour.
        assertEquals(View.GONE, home.findViewById(R.id.action_bar).getVisibility());
        assertEquals(WHITE, ((TextView) tab(home, 3).findViewById(R.id.tv_title)).getCurrentTextColor());
        assertTrue(WHITE != ((TextView) tab(home, 0).findViewById(R.id.tv_title)).getCurrentTextColor());
    }

    @Test
    public void logoutOpensLoginWithTheCustomerAndTokenCleared() {
        HomeActivity home = home(false, 0);
        // Logout opens login, clears both the user id and the access token, and finishes home.
        home.logout();
        assertEquals(MainActivity.class.getName(), nextActivity(home).getComponent().getClassName());
        assertNull(utility.getLoggedInUser().getId());
        assertNull(utility.getAccessToken().getAccessToken());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aRefreshReplyWithoutAResultLeavesHomeOpenAndAsksForNoCart() throws Exception {
        HomeActivity home = home(false, 0);
        waitForRequest("getCart.php");
        // Clearing the recorded requests means the checks below see only what follows the refresh.
        requests.clear();
        expireToken();
        // A success reply with no result block carries no token.
        answer("refreshToken.php", "{\"code\":200,\"status\":\"success\"}");
        home.sendBroadcast(new Intent("refresh.product.cart"));
        // The wait ends once the refresh was sent and the latest dialog has closed.
        waitFor(() -> request("refreshToken.php") != null && !ShadowDialog.getLatestDialog().isShowing());
        // No cart request follows a refresh without a result, and home stays open.
        assertNull(request("getCart.php"));
        assertFalse(home.isFinishing());
    }
}
