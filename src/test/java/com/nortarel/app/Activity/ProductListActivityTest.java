/*
 * Tests the product grid opened as a store list. It checks paging on scroll, the six sort buttons,
 * which endpoint each list title reads, and the heart and cart actions on a tile. It also counts
 * how many times page 1 reloads after the product page changes the wishlist. Replies come from
 * page(), which builds numbered cards, and row data is read straight from the adapter's JSON
 * items.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProductListActivityTest extends TestSupport {

    /** `count` cards from id `from` on, named "<name> <id>"; the first one wishlisted / ordered as given. */
    String page(int from, int count, String name, boolean wished, boolean ordered) {
        // Ids run from `from` to from + count - 1, so page(121, 4, ...) gives ids 121 to 124. Only
        // the first card can be wishlisted or ordered, and both flags are written as the strings
        // true or false.
        StringBuilder rows = new StringBuilder();
        for (int id = from; id < from + count; id++) {
            rows.append(id == from ? "" : ",").append("{'id':'" + id + "','name':'" + name + " " + id + "','images':'" + server.url("/c.png")
                    + "','price':'2.99','rating':'4.5','wishlist':'" + (id == from && wished) + "','wishlist_id':'9','ordered':'"
                    + (id == from && ordered) + "'}");
        }
        return ("{'code':200,'status':'success','result':[" + rows + "]}").replace('\'', '"');
    }

    long pageOneLoads() {
        // Counts the requests for page 1 sorted by latest, which is the request made each time the
        // list reloads from the start.
        return count("products.php?sortBy=latest&page=1");
    }

    GridView list(String title) {
        logIn();
        return start(ProductListActivity.class, new Intent(app, ProductListActivity.class).putExtra("title", title).putExtra("page", "store"))
                .findViewById(R.id.gv_products);
    }

    static String name(GridView grid, int row) {
        // Reads a card's JSON from the adapter rather than from a view, so any row can be checked
        // whether or not it is shown.
        return ((JSONObject) grid.getAdapter().getItem(row)).optString("name");
    }

    static View tile(GridView grid, int row, int id) {
        return grid.getAdapter().getView(row, null, grid).findViewById(id);
    }

    void scrollToPage2(GridView grid) throws InterruptedException {
        // Each poll scrolls another 500 pixels until the second page's four cards bring the count
        // to 24.
        waitFor(() -> {
            grid.scrollListBy(500);
            return grid.getCount() == 24;
        });
    }

    @Test
    public void allMagazinesLoadTheNextPageOnScrollAndSortAsTheServerOrders() throws Exception {
        answer("products.php", page(101, 20, "Magazine", false, false), page(121, 4, "Magazine", false, false));
        GridView grid = list("All Magazines");
        waitFor(() -> grid.getCount() == 20);
        scrollToPage2(grid);
        // page=2 on the latest request shows that the scroll loaded the next page, and row 23 is
        // the last of ids 121 to 124.
        assertEquals("2", request("products.php").getRequestUrl().queryParameter("page"));
        assertEquals("Magazine 124", name(grid, 23));

        // icons and sorts pair up by index. The name and price icons are each tapped twice, giving
        // ascending and then descending order, and the iv_lates icon gives latest and then oldest.
        int[] icons = {R.id.iv_name, R.id.iv_name, R.id.iv_price, R.id.iv_price, R.id.iv_lates, R.id.iv_lates};
        String[] sorts = {"name_asc", "name_desc", "price_lowest", "price_highest", "latest", "oldest"};
        for (int i = 0; i < sorts.length; i++) {
            String sort = sorts[i];
            answer("products.php", page(101, 2, sort, false, false));
            grid.getRootView().findViewById(icons[i]).performClick();
            // Each reply names its cards after the sort, so the first card's name proves this
            // reply, and not the previous one, is shown.
            waitFor(() -> grid.getCount() == 2 && name(grid, 0).equals(sort + " 101"));
            assertEquals(sort, request("products.php").getRequestUrl().queryParameter("sortBy"));
            // Changing the sort always starts again from page 1.
            assertEquals("1", request("products.php").getRequestUrl().queryParameter("page"));
        }
    }

    @Test
    public void eachListReadsItsOwnEndpointForTheCustomer() throws Exception {
        // Each title is paired with the endpoint its list must read.
        String[][] lists = {{"Popular Magazines", "bestSellingProduct.php"}, {"Latest Magazines", "latestProduct.php"},
                {"Featured Magazines", "featuredProducts.php"}};
        for (String[] each : lists) {
            answer(each[1], page(101, 3, each[0], false, false));
            GridView grid = list(each[0]);
            waitFor(() -> grid.getCount() == 3 && name(grid, 0).equals(each[0] + " 101"));
            // The body must carry custId 1 for the logged-in customer.
            assertTrue(request(each[1]).getBody().readUtf8().contains("\"custId\":\"1\""));
        }
    }

    @Test
    public void aWishlistChangeOnTheProductPageShowsOnReturnAfterScrolling() throws Exception {
        // Three replies are given: page 1, page 2 for the scroll, and then page 1 again with card
        // 101 wishlisted for the reloads.
        answer("products.php", page(101, 20, "Magazine", false, false), page(121, 4, "Magazine", false, false),
                page(101, 20, "Magazine", true, false));
        GridView grid = list("All Magazines");
        waitFor(() -> grid.getCount() == 20);
        scrollToPage2(grid);

        tile(grid, 0, R.id.ll_product).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("list", opened.getStringExtra("page"));
        answer("productbyId.php", "{\"code\":200,\"result\":{\"id\":\"101\",\"images\":[],\"rating\":\"4.5\",\"language\":[],\"reviews\":[]}}");
        answer("addToWishlist.php", "{\"code\":200,\"status\":\"Added to wishlist\",\"wishlist_id\":\"9\"}");
        // Robolectric does not start the product page that the tile click asked for, so it is
        // built here from that intent.
        ActivityController<ProductActivity> product = Robolectric.buildActivity(ProductActivity.class, opened).setup();
        waitForRequest("productbyId.php");
        product.get().findViewById(R.id.ll_fav).performClick();
        waitForRequest("addToWishlist.php");
        // The wishlist change reloads page 1 once, making 2 loads with the first one, and the grid
        // falls back to 20 cards without the scrolled second page.
        waitFor(() -> pageOneLoads() == 2 && grid.getCount() == 20);
        product.pause().stop().destroy();
        // Closing the product page makes a third load, and the sleeps leave time for any extra
        // reload to arrive so the final count would catch it.
        Thread.sleep(300);
        // The wishlist change and the page's closing each reload page 1 once, not once per page scrolled.
        waitFor(() -> pageOneLoads() == 3 && grid.getCount() == 20
                && ((JSONObject) grid.getAdapter().getItem(0)).optString("wishlist").equals("true"));
        ImageView heart = (ImageView) tile(grid, 0, R.id.iv_fav);
        assertEquals(R.drawable.ic_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still 3 after further idle time, so no other reload was made.
        assertEquals(3, pageOneLoads());
    }

    @Test
    public void aTilesHeartAndCartReloadTheListAndAnOrderedOneIsNotAddedAgain() throws Exception {
        // The first card is ordered and not wishlisted.
        answer("products.php", page(101, 2, "Magazine", false, true));
        GridView grid = list("All Magazines");
        waitFor(() -> grid.getCount() == 2);
        // An ordered card hides its heart.
        assertEquals(View.GONE, tile(grid, 0, R.id.iv_fav).getVisibility());
        tile(grid, 0, R.id.iv_cart).performClick();
        // Its cart tap is turned down with a toast.
        assertEquals("Already Added", toast());

        answer("addToWishlist.php", "{\"code\":200,\"status\":\"Added to wishlist\",\"wishlist_id\":\"9\"}");
        answer("products.php", page(101, 2, "Reloaded", false, true));
        tile(grid, 1, R.id.iv_fav).performClick();
        // The heart tap reloads the list, and the first card's new name shows the second reply is
        // in place.
        waitFor(() -> name(grid, 0).equals("Reloaded 101"));
        assertEquals("Added to wishlist", toast());
        // Card 1 is id 102; it is sent as proId here and as variantId by the cart call.
        assertTrue(request("addToWishlist.php").getBody().readUtf8().contains("\"proId\":\"102\""));
        answer("addToCart.php", "{\"code\":200,\"status\":\"success\",\"items\":1,\"result\":[]}");
        tile(grid, 1, R.id.iv_cart).performClick();
        waitFor(() -> "Product Added Successfully".equals(toast()));
        assertTrue(request("addToCart.php").getBody().readUtf8().contains("\"variantId\":\"102\""));
    }
}
