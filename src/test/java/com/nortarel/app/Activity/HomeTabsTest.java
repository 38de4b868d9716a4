/*
 * Checks the eight-tab home pager, including the titles, scrollable mode and the browse page. The
 * browse page fills a banner slider and three product lists, each from its own script. The second
 * test recreates home and checks that every tab's page still builds its view and that the library
 * banner still opens. list builds a product-list reply whose rows take ids counting up from 101,
 * images from the test server and a price of 2.99.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTabsTest extends TestSupport {

    private String list(String... names) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Ids run 101, 102 and so on by position, and names keep the order they were passed
            // in.
            rows.append(i == 0 ? "" : ",").append("{'id':'").append(101 + i).append("','name':'").append(names[i])
                    .append("','images':'").append(server.url("/c.png")).append("','price':'2.99','rating':'4.5','wishlist':'false','ordered':'false'}");
        }
        // Quotes are swapped only after assembly, so product names must not hold an apostrophe.
        return ("{'code':200,'status':'success','page':1,'totalPages':1,'result':[" + rows + "]}").replace('\'', '"');
    }

    @Test
    public void homeShowsTheEightTabsAndTheBrowseTabFillsItsBannerAndThreeRows() throws Exception {
        answer("getAdvBanner.php", ("{'code':200,'status':'success','result':[{'advBannerId':'1','advBannerImageUrl':'" + server.url("/b1.png")
                + "'},{'advBannerId':'2','advBannerImageUrl':'" + server.url("/b2.png") + "'},{'advBannerId':'3','advBannerImageUrl':'"
                + server.url("/b3.png") + "'}]}").replace('\'', '"'));
        answer("latestProduct.php", list("Word Play", "Future Build"));
        answer("bestSellingProduct.php", list("Pedal Power", "Retro Play", "Market Pulse"));
        answer("featuredProducts.php", list("Fast Lane"));
        HomeActivity home = home(0);
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The wait is on tab 7's custom view, the last one filled, so all titles can be read after
        // it.
        waitFor(() -> tabs.getTabCount() == 8 && tabs.getTabAt(7).getCustomView() != null);
        String[] titles = {"HOME", "LIBRARY", "INBOX", "PROFILE", "BROWSE", "STORE", "MOVIE", "PREMIUM"};
        for (int i = 0; i < 8; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());

        // Tab 4 is BROWSE, the page that holds the slider and the three lists.
        tabs.getTabAt(4).select();
        RecyclerView latest = home.findViewById(R.id.rv_arrivals), popular = home.findViewById(R.id.rv_selling),
                featured = home.findViewById(R.id.rv_product);
        SliderLayout slider = home.findViewById(R.id.slider);
        waitFor(() -> latest.getChildCount() == 2 && popular.getChildCount() == 3 && featured.getChildCount() == 1
                && slider.getCurrentSlider() != null);
        assertEquals("Future Build", ((TextView) latest.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Market Pulse", ((TextView) popular.getChildAt(2).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Price: 2.99", ((TextView) featured.getChildAt(0).findViewById(R.id.tv_price)).getText().toString());
        Set<String> banners = new HashSet<>();
        // Each slide's bundle extra is its image URL. Three steps collect all three banners, and
        // comparing as a set means the starting slide does not matter.
        for (int i = 0; i < 3; i++) {
            banners.add(slider.getCurrentSlider().getBundle().getString("extra"));
            slider.moveNextPosition(false);
        }
        assertEquals(Set.of(server.url("/b1.png").toString(), server.url("/b2.png").toString(), server.url("/b3.png").toString()), banners);
        // The featured request puts custId in its body, while the latest request asks for sortBy
        // latest in its query.
        assertTrue(request("featuredProducts.php").getBody().readUtf8().contains("\"custId\":\"1\""));
        assertEquals("latest", request("latestProduct.php").getRequestUrl().queryParameter("sortBy"));
    }

    @Test
    public void afterTheSystemRecreatesHomeEveryTabShowsItsPageAndALibraryBannerOpens() throws Exception {
        User user = logIn();
        // An empty profile image lets the profile page build without an avatar download.
        user.setProfileImg("");
        utility.setLoggedInUser(user);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        TabLayout before = controller.get().findViewById(R.id.tabs);
        waitFor(() -> before.getTabCount() == 8);
        for (int i = 7; i >= 0; i--) before.getTabAt(i).select(); // every page made once, as a rotation finds them
        controller.recreate(); // the pages come back through their no-argument constructors
        HomeActivity home = controller.get();
        TabLayout tabs = home.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 8);
        // Each entry is the view id the matching tab's page must contain, in tab order; the MOVIE
        // and PREMIUM pages share tv_title.
        int[] shown = {R.id.listview, R.id.iv_my_magazine, R.id.lv_inbox, R.id.tv_name, R.id.rv_arrivals, R.id.rv_magazine, R.id.tv_title, R.id.tv_title};
        for (int i = 0; i < 8; i++) {
            tabs.getTabAt(i).select();
            // This tag is the one FragmentPagerAdapter gives a page: the pager's id followed by
            // the page position.
            Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            waitFor(() -> page.getView() != null);
            assertNotNull(page.getView().findViewById(shown[i]));
        }
        tabs.getTabAt(3).select();
        // After recreation the profile tab still shows the logged-in user's name.
        assertEquals("Dana Reader", ((TextView) home.findViewById(R.id.tv_name)).getText().toString());
        // Selects LIBRARY, then the loop below drains every intent already started, so the next
        // one read comes from the banner tap.
        tabs.getTabAt(1).select();
        while (nextActivity(home) != null) ;
        home.findViewById(R.id.iv_my_magazine).performClick();
        // The library banner opens PurchasedActivity.
        assertEquals(PurchasedActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }
}
