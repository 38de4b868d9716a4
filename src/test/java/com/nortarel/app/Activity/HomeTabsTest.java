package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class HomeTabsTest extends TestSupport {

    private String list(String... names) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            rows.append(i == 0 ? "" : ",").append("{'id':'").append(101 + i).append("','name':'").append(names[i])
                    .append("','images':'").append(server.url("/c.png")).append("','price':'2.99','rating':'4.5','wishlist':'false','ordered':'false'}");
        }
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
        waitFor(() -> tabs.getTabCount() == 8 && tabs.getTabAt(7).getCustomView() != null);
        String[] titles = {"HOME", "LIBRARY", "INBOX", "PROFILE", "BROWSE", "STORE", "MOVIE", "PREMIUM"};
        for (int i = 0; i < 8; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals(TabLayout.MODE_SCROLLABLE, tabs.getTabMode());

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
        for (int i = 0; i < 3; i++) {
            banners.add(slider.getCurrentSlider().getBundle().getString("extra"));
            slider.moveNextPosition(false);
        }
        assertEquals(Set.of(server.url("/b1.png").toString(), server.url("/b2.png").toString(), server.url("/b3.png").toString()), banners);
        assertTrue(request("featuredProducts.php").getBody().readUtf8().contains("\"custId\":\"1\""));
        assertEquals("latest", request("latestProduct.php").getRequestUrl().queryParameter("sortBy"));
    }
}
