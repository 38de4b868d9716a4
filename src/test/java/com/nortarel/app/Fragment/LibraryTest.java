/*
 * Checks the four banners of the Library tab in HomeActivity. Three of them open
 * PurchasedActivity, MovieListActivity and FavouriteListActivity in that order, and the
 * subscription banner only toasts "Coming Soon" without starting anything.
 */
package com.nortarel.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nortarel.app.Activity.FavouriteListActivity;
import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.Activity.MovieListActivity;
import com.nortarel.app.Activity.PurchasedActivity;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;

public class LibraryTest extends TestSupport {

    @Test
    public void bannersOpenPurchasesMoviesAndFavouritesAndSubscriptionIsComingSoon() throws Exception {
        logIn();
        HomeActivity home = start(HomeActivity.class);
        waitFor(() -> home.findViewById(R.id.iv_my_magazine) != null);
        while (nextActivity(home) != null) ;
        // The empty loop above drains the activities started while the home screen set itself up.
        // Each nextActivity below then returns only the launch caused by the click just made.
        int[] banners = {R.id.iv_my_magazine, R.id.iv_my_movies, R.id.iv_my_fav};
        Class<?>[] screens = {PurchasedActivity.class, MovieListActivity.class, FavouriteListActivity.class};
        // banners[i] and screens[i] are paired by index, so both arrays must keep the same order
        // and length.
        for (int i = 0; i < banners.length; i++) {
            home.findViewById(banners[i]).performClick();
            assertEquals(screens[i].getName(), nextActivity(home).getComponent().getClassName());
        }
        home.findViewById(R.id.iv_my_subscription).performClick();
        assertEquals("Coming Soon", toast());
        // A null here means the subscription click queued no launch after the earlier ones were
        // consumed.
        assertNull(nextActivity(home));
    }
}
