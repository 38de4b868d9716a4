/*
 * Checks how an expired access token is handled when the favourites screen loads the wishlist. A
 * good refresh is stored and then used, a 318 reply logs the customer out, and any other failure
 * shows "Token Expired". A screen that comes back uses a token stored in the meantime. Every test
 * starts with logIn, adds expireToken where a refresh is wanted, and starts the activity only
 * after the replies are set.
 */
package com.nortarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.nortarel.app.Activity.FavouriteListActivity;
import com.nortarel.app.Activity.MainActivity;
import com.nortarel.app.Model.Authentication;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Through the favourites screen: an expired token is refreshed before the call (getWishlist). */
public class TokenRefreshTest extends TestSupport {
    private static final String WISHLIST = "{\"code\":200,\"status\":\"success\",\"result\":["
            + "{\"id\":\"108\",\"name\":\"Fast Lane\",\"images\":\"\",\"price\":4.99},"
            + "{\"id\":\"119\",\"name\":\"Green Rooms\",\"images\":\"\",\"price\":5.49}]}";
    /**
     * Code 318 is the reply that leads to the logout checked below.
     */
    private static final String REFUSED = "{\"code\":318,\"status\":\"error\",\"message\":\"Your session has expired, please log in again.\"}";

    private int tiles(FavouriteListActivity activity) {
        // The grid's item count, which reaches 2 once WISHLIST is shown.
        return ((GridView) activity.findViewById(R.id.gv_favourite)).getAdapter().getCount();
    }

    @Test
    public void anExpiredTokenIsRefreshedStoredAndThenUsedForTheCall() throws Exception {
        logIn();
        expireToken();
        answer("refreshToken.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"access_token\":\"fresh\","
                + "\"expires_in\":3600,\"token_type\":\"Bearer\",\"refresh_token\":\"ref\"}}");
        answer("getWishlist.php", WISHLIST);
        FavouriteListActivity activity = start(FavouriteListActivity.class);
        waitFor(() -> tiles(activity) == 2);

        // The first request to reach the server is the refresh, so the wishlist call waited for
        // it.
        RecordedRequest refresh = requests.get(0);
        assertEquals("/refreshToken.php", refresh.getRequestUrl().encodedPath());
        assertEquals("1", refresh.getRequestUrl().queryParameter("custId"));
        // The customer id goes in the query and the stored refresh token in a header.
        assertEquals("ref", refresh.getHeader("refresh_token"));
        // The token is sent inside the JSON body of the wishlist call.
        assertTrue(request("getWishlist.php").getBody().readUtf8().contains("\"token\":\"fresh\""));
        assertEquals("fresh", utility.getAccessToken().getAccessToken());
        // An expires_in of 3600 seconds is stored as an absolute time, now plus 3,600,000 ms. The
        // lower bound leaves the test 10 s to run.
        long left = utility.getAccessToken().getExpiresIn() - System.currentTimeMillis();
        assertTrue(left > 3_590_000 && left <= 3_600_000);
    }

    @Test
    public void aRefreshAnswered318LogsOutAndClearsTheStoredCustomer() throws Exception {
        logIn();
        expireToken();
        answer("refreshToken.php", REFUSED);
        FavouriteListActivity activity = start(FavouriteListActivity.class);
        // Polls because the logout follows an async reply. Once the customer is cleared, its id
        // reads as null.
        waitFor(() -> utility.getLoggedInUser().getId() == null);

        assertNull(utility.getAccessToken().getAccessToken());
        assertEquals(MainActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertNull(request("getWishlist.php"));
    }

    @Test
    public void aFailedRefreshShowsTokenExpiredAndMakesNoCall() throws Exception {
        logIn();
        expireToken();
        // refreshToken.php unanswered: HTTP 404
        FavouriteListActivity activity = start(FavouriteListActivity.class);
        // The dispatcher answers the unset refreshToken.php with a 404, which ends in this toast.
        waitFor(() -> "Token Expired".equals(toast()));

        assertNull(request("getWishlist.php"));
        // The failed refresh also sends the customer to MainActivity.
        assertEquals(MainActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void comingBackAfterAnotherScreenRefreshedTheTokenUsesTheNewOne() throws Exception {
        logIn();
        answer("getWishlist.php", WISHLIST);
        ActivityController<FavouriteListActivity> screen = Robolectric.buildActivity(FavouriteListActivity.class).setup();
        // Without expireToken no refresh happens, so this first request is the wishlist call
        // carrying "tok".
        waitForRequest("getWishlist.php");
        screen.pause().stop();
        // The stored token changes while the screen is stopped.
        Authentication refreshed = utility.getAccessToken(); // as a product page opened from a tile stores it
        refreshed.setAccessToken("tok2");
        utility.setAccessToken(refreshed);
        screen.restart().start().resume();
        // Waits for one more request, the reload made when the screen comes back.
        waitFor(() -> requests.size() == 2);

        // request returns the latest match, so this checks the reload, which read the stored token
        // again.
        assertTrue(request("getWishlist.php").getBody().readUtf8().contains("\"token\":\"tok2\""));
        assertEquals("1", utility.getLoggedInUser().getId());
    }
}
