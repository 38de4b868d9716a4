/*
 * Exercises the magazine browse tab, opened with home(4), against served replies for banners,
 * three product lists and the cart. list() builds product replies from compact cards. The first
 * test steps the banner slider, wishlists a tile, is refused and then succeeds at adding to the
 * cart, and follows each "more" link. The second checks that a rebound tile redraws its own heart
 * and that a failed banner reply hides the ad card.
 */
package com.nortarel.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.Activity.ProductListActivity;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;

public class MagazineTest extends TestSupport {

    /** A product list reply; each card is "id:name:wishlist:ordered". */
    String list(String... cards) {
        StringBuilder rows = new StringBuilder();
        for (String card : cards) {
            // For example, "122:Future Build:false:true" splits into id 122, name Future Build,
            // wishlist false and ordered true, so a name must contain no colon.
            String[] c = card.split(":");
            rows.append(rows.length() == 0 ? "" : ",").append("{'id':'").append(c[0]).append("','name':'").append(c[1])
                    .append("','images':'").append(server.url("/c.png")).append("','price':'2.99','rating':'4.5','wishlist':'")
                    .append(c[2]).append("','wishlist_id':'9','ordered':'").append(c[3]).append("'}");
        }
        // The JSON is written with single quotes and turned into double quotes at the end. This
        // swap covers the whole reply, so card fields must not contain a single quote.
        return ("{'code':200,'status':'success','result':[" + rows + "]}").replace('\'', '"');
    }

    static int heart(View tile) {
        // Identifies the heart by the resource id its drawable was created from, which the
        // drawable shadow records. The tests compare it with ic_favorite and ic_favorite_not.
        return shadowOf(((ImageView) tile.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void browseTilesTakeTheWishlistAndCartAndMoreOpensEachList() throws Exception {
        answer("getAdvBanner.php", ("{'code':200,'status':'success','result':[{'advBannerImageUrl':'" + server.url("/b1.png")
                + "'},{'advBannerImageUrl':'" + server.url("/b2.png") + "'}]}").replace('\'', '"'));
        answer("latestProduct.php", list("124:Word Play:false:false", "122:Future Build:false:true"));
        answer("bestSellingProduct.php", list("120:Pedal Power:false:false"));
        answer("featuredProducts.php", list("108:Fast Lane:true:false"));
        answer("getCart.php", "{\"code\":200,\"status\":\"success\",\"items\":0,\"result\":[]}");
        HomeActivity home = home(4);
        RecyclerView latest = home.findViewById(R.id.rv_arrivals);
        SliderLayout slider = home.findViewById(R.id.slider);
        waitFor(() -> latest.getChildCount() == 2 && slider.getCurrentSlider() != null);
        int first = slider.getCurrentPosition();
        home.findViewById(R.id.iv_right).performClick();
        // With two banners, right moves to (first + 1) % 2, for example from 1 to 0, and left
        // returns to first.
        assertEquals((first + 1) % 2, slider.getCurrentPosition());
        home.findViewById(R.id.iv_left).performClick();
        assertEquals(first, slider.getCurrentPosition());

        answer("addToWishlist.php", "{\"code\":200,\"status\":\"Added to wishlist\",\"wishlist_id\":\"9\"}");
        // The list served again marks card 124 as wishlisted, so the refreshed first tile is
        // expected to show the filled heart.
        answer("latestProduct.php", list("124:Word Play:true:false", "122:Future Build:false:true"));
        latest.getChildAt(0).findViewById(R.id.iv_fav).performClick();
        waitFor(() -> latest.getChildCount() == 2 && heart(latest.getChildAt(0)) == R.drawable.ic_favorite);
        assertEquals("Added to wishlist", toast());
        assertTrue(request("addToWishlist.php").getBody().readUtf8().contains("\"proId\":\"124\""));

        // Card 122 was served with ordered true, so its cart button only toasts "Already Added".
        // That is why the addToCart reply is set up only afterwards.
        latest.getChildAt(1).findViewById(R.id.iv_cart).performClick();
        assertEquals("Already Added", toast());
        answer("addToCart.php", "{\"code\":200,\"status\":\"success\",\"items\":1,\"result\":[]}");
        answer("getCart.php", "{\"code\":200,\"status\":\"success\",\"items\":1,\"result\":[]}");
        latest.getChildAt(0).findViewById(R.id.iv_cart).performClick();
        TextView badge = home.findViewById(R.id.tv_cart);
        // The cart badge should come to show the items count of 1 carried by the new replies.
        waitFor(() -> badge.getText().toString().equals("1"));
        assertEquals("Product Added Successfully", toast());
        assertTrue(request("addToCart.php").getBody().readUtf8().contains("\"wishlistId\":\"9\""));

        int[] more = {R.id.tv_arrivals_more, R.id.tv_selling_more, R.id.tv_product_more};
        String[] titles = {"Latest Magazines", "Popular Magazines", "Featured Magazines"};
        for (int i = 0; i < 3; i++) {
            home.findViewById(more[i]).performClick();
            // Clicks may queue other activities first, so intents are skipped until the
            // ProductListActivity one is reached.
            Intent opened = nextActivity(home);
            while (!opened.getComponent().getClassName().equals(ProductListActivity.class.getName())) opened = nextActivity(home);
            assertEquals(titles[i], opened.getStringExtra("title"));
            assertEquals("browse", opened.getStringExtra("page"));
        }
    }

    @Test
    public void aRecycledTileShowsItsOwnHeartAndAFailedBannerHidesTheCard() throws Exception {
        answer("getAdvBanner.php", "{\"code\":404,\"status\":\"error\",\"message\":\"No banners.\"}");
        answer("featuredProducts.php", list("108:Fast Lane:true:false", "120:Pedal Power:false:false"));
        HomeActivity home = home(4);
        RecyclerView featured = home.findViewById(R.id.rv_product);
        // A banner reply with code 404 is expected to set the whole ad card to GONE.
        waitFor(() -> featured.getChildCount() == 2 && home.findViewById(R.id.cv_ads).getVisibility() == View.GONE);
        RecyclerView.ViewHolder wished = featured.getChildViewHolder(featured.getChildAt(0));
        assertEquals(R.drawable.ic_favorite, heart(wished.itemView));
        // The holder that showed card 108 (wishlisted) is rebound to position 1, which is card 120
        // with wishlist false. Its heart must switch back, so binding must not leave the previous
        // item's icon in place.
        featured.getAdapter().bindViewHolder(wished, 1);
        assertEquals(R.drawable.ic_favorite_not, heart(wished.itemView));
    }
}
