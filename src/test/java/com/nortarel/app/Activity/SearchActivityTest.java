/*
 * Covers product search: a query typed on the home screen starts SearchActivity, which calls
 * searchProducts.php with the query as the name parameter and shows the results as grid tiles. The
 * tests also start the screen directly with the query in its title extra. A tile opens the product
 * page with its id, while an empty box, an unanswered endpoint and an empty result each end in
 * their own toast.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;

public class SearchActivityTest extends TestSupport {

    /**
     * One search result with every field a tile reads, all as strings.
     */
    private static String card(String id, String name, String price, String rating) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"downloadable\",\"images\":\"http://127.0.0.1:9/cover.png\",\"price\":\"" + price
                + "\",\"rating\":\"" + rating + "\",\"publisherName\":\"Nortarel\",\"wishlist\":\"false\",\"ordered\":\"false\"}";
    }

    /**
     * Logs in, taps the search icon, types the query and taps again; returns whatever activity
     * home started next, which the empty-query test expects to be null.
     */
    private Intent searchFromHome(String query) {
        logIn();
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.iv_search).performClick();
        ((EditText) home.findViewById(R.id.et_search)).setText(query);
        home.findViewById(R.id.iv_search).performClick();
        return nextActivity(home);
    }

    @Test
    public void aQueryFromHomeListsTheMatchesWhoseTilesOpenTheirProduct() throws Exception {
        answer("searchProducts.php", "{\"code\":200,\"status\":\"success\",\"total\":2,\"result\":["
                + card("103", "kitchen Table", "2.99", "5.0") + "," + card("110", "The Quiet Reader", "2.49", "3.5") + "]}");
        SearchActivity search = start(SearchActivity.class, searchFromHome("ta"));
        GridView grid = search.findViewById(R.id.gv_products);
        // The adapter is only set once results are bound, so its presence marks the reply as
        // handled.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("ta", request("searchProducts.php").getRequestUrl().queryParameter("name"));
        assertEquals(2, grid.getAdapter().getCount());
        // Titles show with a capital first letter: kitchen Table becomes Kitchen Table.
        assertEquals("Kitchen Table", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_title)).getText().toString());
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals("Price: 2.49", ((TextView) tile.findViewById(R.id.tv_price)).getText().toString());
        // The rating 3.5 shows as progress 35 on the bar.
        assertEquals(35, ((MaterialRatingBar) tile.findViewById(R.id.mrb_rating)).getProgress());
        tile.findViewById(R.id.ll_product).performClick();
        Intent product = nextActivity(search);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("110", product.getStringExtra("productId"));
    }

    @Test
    public void anEmptyBoxNoMatchAndAServerErrorGiveTheirToasts() throws Exception {
        // An empty query starts no activity and toasts Write Something.
        assertNull(searchFromHome(""));
        assertEquals("Write Something", toast());

        start(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("title", "e"));
        waitFor(() -> "Error".equals(toast())); // not answered: HTTP 404

        answer("searchProducts.php", "{\"code\":200,\"status\":\"success\",\"total\":0,\"result\":[]}");
        SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("title", "zzz"));
        waitFor(() -> "No Data".equals(toast()));
        // An empty result toasts No Data and leaves the grid without an adapter.
        assertNull(((GridView) search.findViewById(R.id.gv_products)).getAdapter());
    }
}
