/*
 * Checks the wishlist grid. Tiles are built from getWishlist replies, and tapping a tile opens the
 * product screen with the product's id and a Favourite type. Coming back to the screen reloads the
 * list and drops products no longer on it. The wishlist and card helpers assemble the reply JSON,
 * with cover images served by the local test server.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FavouriteListActivityTest extends TestSupport {

    /**
     * Called with no cards, this yields an empty result array, which the second test relies on.
     */
    private String wishlist(String... cards) {
        return "{\"code\":200,\"status\":\"success\",\"result\":[" + String.join(",", cards) + "]}";
    }

    private String card(String id, String name, String price) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"downloadable\",\"images\":\"" + server.url("/cover.png")
                + "\",\"price\":\"" + price + "\",\"originalPrice\":\"" + price + "\",\"rating\":\"0.0\",\"publisherName\":\"Motorworks\","
                + "\"wishlist\":\"true\",\"wishlist_id\":\"" + id + "\",\"ordered\":\"false\"}";
    }

    private String text(GridView grid, int tile, int id) {
        return ((TextView) grid.getChildAt(tile).findViewById(id)).getText().toString();
    }

    @Test
    public void wishlistTileOpensTheProductAndAProductThatLeftTheWishlistLeavesTheGrid() throws Exception {
        logIn();
        // Two replies are queued in order: the first serves the initial load and the second serves
        // the reload after the activity returns, now without product 108.
        answer("getWishlist.php", wishlist(card("108", "fast Lane", "4.29"), card("119", "Casa Bella", "9.99")),
                wishlist(card("119", "Casa Bella", "9.99")));
        ActivityController<FavouriteListActivity> controller = Robolectric.buildActivity(FavouriteListActivity.class).setup();
        FavouriteListActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.gv_favourite);
        waitFor(() -> grid.getChildCount() == 2);
        // The card name is sent as fast Lane, so the tile shows it with its first letter
        // capitalised.
        assertEquals("Fast Lane", text(grid, 0, R.id.tv_name));
        // The price is shown as the raw string with no currency sign, unlike the cart screen.
        assertEquals("Price: 9.99", text(grid, 1, R.id.tv_price));
        // The wishlist request body carries a tok field.
        assertTrue(request("getWishlist.php").getBody().readUtf8().contains("\"tok\""));

        grid.getChildAt(0).findViewById(R.id.ll_product).performClick();
        Intent product = nextActivity(activity);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("108", product.getStringExtra("productId"));
        assertEquals("Favourite", product.getStringExtra("type"));

        // Walking the controller through pause, stop, restart, start and resume is what triggers
        // the second fetch, after which the grid shrinks to one tile.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("Casa Bella", text(grid, 0, R.id.tv_name));
    }

    @Test
    public void anEmptyWishlistSaysSo() throws Exception {
        logIn();
        answer("getWishlist.php", wishlist());
        FavouriteListActivity activity = start(FavouriteListActivity.class);
        waitFor(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }
}
