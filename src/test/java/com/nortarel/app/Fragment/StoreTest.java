/*
 * Drives the store tabs of the home screen against the mock server. It covers the magazine list
 * and its links, the two pages that show only a title, the rating stars, and the reloads triggered
 * by the "store.page" and "browse.page" broadcasts. Each test gives products.php its reply before
 * home(position) opens the tab, then polls until the list or the request counts reach the expected
 * state.
 */
package com.nortarel.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.Activity.ProductListActivity;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends TestSupport {

    @Test
    public void theStoreShowsAllMagazinesWithMoreAndMovieAndPhotoAreComingSoon() throws Exception {
        // The JSON is written with single quotes, which are then turned into double quotes. The
        // image URLs point at a path the mock server has no reply for, so image loads get a 404.
        answer("products.php", ("{'code':200,'status':'success','page':1,'totalPages':2,'result':[{'id':'124','name':'Word Play','images':'"
                + server.url("/c.png") + "','price':'1.49','rating':'3.0','wishlist':'false','ordered':'false'},{'id':'122','name':"
                + "'Future Build','images':'" + server.url("/c.png") + "','price':'4.99','rating':'4.0','wishlist':'false','ordered':'false'}]}")
                .replace('\'', '"'));
        HomeActivity home = home(5);
        RecyclerView magazines = home.findViewById(R.id.rv_magazine);
        waitFor(() -> magazines.getChildCount() == 2);
        // The second row shows the second item, so rows keep the order of the reply.
        assertEquals("Future Build", ((TextView) magazines.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("latest", request("products.php").getRequestUrl().queryParameter("sortBy"));

        home.findViewById(R.id.tv_magazine_more).performClick();
        Intent opened = nextActivity(home);
        while (!opened.getComponent().getClassName().equals(ProductListActivity.class.getName())) opened = nextActivity(home);
        assertEquals("All Magazines", opened.getStringExtra("title"));
        assertEquals("store", opened.getStringExtra("page"));
        home.findViewById(R.id.iv_movie).performClick();
        assertEquals("Coming Soon", toast());
        // Clears the toasts so the next assertion sees the photo click's toast and not the one
        // left over from the movie click.
        ShadowToast.reset();
        home.findViewById(R.id.iv_photo).performClick();
        assertEquals("Coming Soon", toast());
    }

    @Test
    public void theMovieAndPremiumPagesShowTheirTitle() throws Exception {
        HomeActivity home = home(6);
        ViewPager pager = home.findViewById(R.id.viewpager);
        // Selecting tab 6 moves the pager to page 6. The test waits for that before selecting 7,
        // so both fragments exist.
        waitFor(() -> pager.getCurrentItem() == 6);
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(7).select();
        waitFor(() -> pager.getCurrentItem() == 7);
        Class<?>[] pages = {Movie.class, Premium.class};
        for (int page = 6; page <= 7; page++) {
            // FragmentPagerAdapter tags each page's fragment "android:switcher:" plus the pager id
            // and the position. pages[page - 6] maps 6 to Movie and 7 to Premium.
            Fragment shown = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
            assertEquals(pages[page - 6], shown.getClass());
            assertEquals("Coming Soon", ((TextView) shown.getView().findViewById(R.id.tv_title)).getText().toString());
        }
    }

    @Test
    public void aWholeRatingFillsItsStarsAndAMissingOneNone() throws Exception {
        answer("products.php", ("{'code':200,'status':'success','page':1,'totalPages':1,'result':[{'id':'124','name':'Word Play','images':'"
                + server.url("/c.png") + "','price':'1.49','rating':'4','wishlist':'false','ordered':'false'},{'id':'122','name':"
                + "'Future Build','images':'" + server.url("/c.png") + "','price':'4.99','wishlist':'false','ordered':'false'}]}")
                .replace('\'', '"'));
        RecyclerView magazines = home(5).findViewById(R.id.rv_magazine);
        waitFor(() -> magazines.getChildCount() == 2);
        // A rating written as "4", with no decimal, still fills 4 stars. The second item has no
        // rating and shows 0.
        assertEquals(4.0f, ((MaterialRatingBar) magazines.getChildAt(0).findViewById(R.id.mrb_rating)).getRating(), 0.01f);
        assertEquals(0.0f, ((MaterialRatingBar) magazines.getChildAt(1).findViewById(R.id.mrb_rating)).getRating(), 0.01f);
    }

    @Test
    public void storeAndBrowseReloadOnceAfterTheirPagesWereLeftAndOpenedAgain() throws Exception {
        HomeActivity home = home(5); // makes Browse and Store
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(0).select(); // both drop their views
        tabs.getTabAt(5).select(); // and make them again
        // Each creation of the two pages' views loads them once, so leaving the tab and reopening
        // it gives two requests per endpoint.
        waitFor(() -> count("products.php") == 2 && count("latestProduct.php") == 2);
        home.sendBroadcast(new Intent("store.page"));
        home.sendBroadcast(new Intent("browse.page"));
        waitFor(() -> count("products.php") > 2 && count("latestProduct.php") > 2);
        // Waits a little longer and runs what is queued, so any extra reload from a broadcast has
        // time to arrive and push a count above 3.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly three means each broadcast reloaded each page once, even though its views were
        // made twice.
        assertEquals(3, count("products.php"));
        assertEquals(3, count("latestProduct.php"));
    }

    @Test
    public void anEmptyStoreShowsItsCardAgainWhenARefreshBringsMagazines() throws Exception {
        // The first reply is an empty list. The second holds one magazine and repeats from then
        // on.
        answer("products.php", "{\"code\":200,\"status\":\"success\",\"result\":[]}", ("{'code':200,'status':'success','result':[{'id':'124',"
                + "'name':'Word Play','images':'" + server.url("/c.png") + "','price':'1.49','rating':'3.0','wishlist':'false','ordered':'false'}]}")
                .replace('\'', '"'));
        HomeActivity home = home(5);
        View card = home.findViewById(R.id.cv_store);
        // An empty result hides the store card.
        waitFor(() -> card.getVisibility() == View.GONE);
        home.sendBroadcast(new Intent("store.page")); // as a product page sends when it closes
        RecyclerView magazines = home.findViewById(R.id.rv_magazine);
        // The reload started by the broadcast gets the second reply, and the card shows again.
        waitFor(() -> magazines.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, card.getVisibility());
    }
}
