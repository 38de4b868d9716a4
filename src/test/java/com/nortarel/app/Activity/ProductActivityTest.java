/*
 * Tests the product page for product 101 against canned productbyId replies. It covers the details
 * and their formatting, toggling the wishlist heart through add and delete calls, and adding to
 * the cart with the home screen's badge updated. It also covers a hardcopy opened from the
 * favourites. Every reply comes from one JSON template that varies only type, price and wishlist
 * flag. The heart's state is read from the drawable resource its ImageView was created from.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;

public class ProductActivityTest extends TestSupport {

    /** productbyId's reply: a magazine with two covers and two reviews. */
    String product(String type, String price, String wishlist) {
        // Single quotes keep the template readable and are turned into double quotes at the end,
        // so no value may contain a single quote. The reviews array holds two empty objects, since
        // only its length is checked.
        return ("{'code':200,'status':'success','result':{'id':'101','name':'Urban Style Monthly','type':'" + type + "','images':['"
                + server.url("/c1.png") + "','" + server.url("/c2.png") + "'],'price':'" + price + "','originalPrice':'6.99',"
                + "'rating':'4.5','publisherName':'Nortarel Press','wishlist':'" + wishlist + "','wishlist_id':'9','totalPages':'84',"
                + "'filesize':'662 B','language':['English','German'],'reviews':[{},{}]}}").replace('\'', '"');
    }

    ProductActivity open(Intent intent) {
        logIn();
        // setClass keeps whatever extras the caller put on the intent, such as page or type, and
        // the product id is added to them.
        return start(ProductActivity.class, intent.setClass(app, ProductActivity.class).putExtra("productId", "101"));
    }

    static String text(ProductActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static int heart(ProductActivity page) {
        // Robolectric records the resource id a drawable was loaded from, and that is how the
        // filled heart is told apart from the empty one.
        return shadowOf(((ImageView) page.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theProductPageShowsItsDetailsTogglesTheWishlistAndAddsToTheCart() throws Exception {
        answer("productbyId.php", product("downloadable", "4.99", "false"));
        answer("getCart.php", "{\"code\":200,\"status\":\"success\",\"items\":0,\"total\":\"0.00\",\"result\":[]}");
        logIn();
        // The home screen is started first so that its cart badge exists when the product is
        // added.
        HomeActivity home = start(HomeActivity.class);
        ProductActivity page = open(new Intent().putExtra("page", "list"));
        waitFor(() -> text(page, R.id.tv_name).equals("Urban Style Monthly"));
        assertEquals("Publisher: Nortarel Press", text(page, R.id.tv_publisher));
        assertEquals("4.99", text(page, R.id.tv_price));
        TextView original = page.findViewById(R.id.tv_original_price);
        assertEquals(View.VISIBLE, original.getVisibility());
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(4.5f, ((MaterialRatingBar) page.findViewById(R.id.mrb_rating)).getRating(), 0.01);
        ViewGroup badges = page.findViewById(R.id.fb_category);
        // Child 1 is the second language, shown in upper case.
        assertEquals("GERMAN", ((TextView) badges.getChildAt(1)).getText().toString());
        assertEquals("Total Pages: 84", text(page, R.id.tv_total_page));
        assertEquals("File Size: 662 B", text(page, R.id.tv_file_size));
        assertEquals("(2 Reviews)", text(page, R.id.tv_reviews));
        // There is one dot per cover image, so two here.
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.layoutDots)).getChildCount());
        assertEquals(R.drawable.ic_favorite_not, heart(page));

        answer("addToWishlist.php", "{\"code\":200,\"status\":\"Added to wishlist\",\"wishlist_id\":\"9\"}");
        // The page fetches the product again after the wishlist change, and the heart follows the
        // new reply's wishlist flag. This is why a fresh reply is queued before each tap.
        answer("productbyId.php", product("downloadable", "4.99", "true"));
        page.findViewById(R.id.ll_fav).performClick();
        waitFor(() -> heart(page) == R.drawable.ic_favorite);
        assertEquals("Added to wishlist", toast());
        // The add call sends the product id as proId, and the delete call below sends the reply's
        // wishlist_id as wishlistId.
        assertTrue(request("addToWishlist.php").getBody().readUtf8().contains("\"proId\":\"101\""));
        answer("deleteWishlist.php", "{\"code\":200,\"status\":\"Removed from wishlist\"}");
        answer("productbyId.php", product("downloadable", "4.99", "false"));
        page.findViewById(R.id.ll_fav).performClick();
        waitFor(() -> heart(page) == R.drawable.ic_favorite_not);
        assertTrue(request("deleteWishlist.php").getBody().readUtf8().contains("\"wishlistId\":\"9\""));

        answer("addToCart.php", "{\"code\":200,\"status\":\"success\",\"items\":1,\"total\":\"4.99\",\"result\":[],\"message\":\"Added.\"}");
        answer("getCart.php", "{\"code\":200,\"status\":\"success\",\"items\":1,\"total\":\"4.99\",\"result\":[]}");
        page.findViewById(R.id.ll_cart).performClick();
        // The cart count is checked on the home screen's badge, and the second getCart reply
        // reports 1 item.
        TextView badge = home.findViewById(R.id.tv_cart);
        waitFor(() -> badge.getText().toString().equals("1"));
        // The message shown is the app's own text rather than the server's "Added.".
        assertEquals("Product Added Successfully", CartActivityTest.message());
        assertTrue(request("addToCart.php").getBody().readUtf8().contains("\"variantId\":\"101\""));
    }

    @Test
    public void aWishlistedHardcopyAtItsPriceFromTheFavouritesLeavesTheWishlistForTheCartIfTheServerAgrees() throws Exception {
        answer("productbyId.php", product("hardcopy", "6.99", "true"));
        // The server refuses the add with a 409 status, and its messages text is what gets shown.
        answer("addToCart.php", "{\"code\":409,\"status\":\"error\",\"messages\":\"This magazine is already in your cart.\"}");
        ProductActivity page = open(new Intent().putExtra("type", "Favourite"));
        waitFor(() -> text(page, R.id.tv_name).equals("Urban Style Monthly"));
        // For a hardcopy the stock line is shown and the file size is hidden; when the page is
        // opened from the favourites, the wishlist button is hidden.
        assertEquals("Category: Hardcopy", text(page, R.id.tv_category));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_stock).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_file_size).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_original_price).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_fav).getVisibility());
        page.findViewById(R.id.ll_cart).performClick();
        waitFor(() -> "This magazine is already in your cart.".equals(CartActivityTest.message()));
        // Opened from the favourites, the cart call carries wishlist id 9 from the reply.
        assertTrue(request("addToCart.php").getBody().readUtf8().contains("\"wishlistId\":\"9\""));
        // After the refused add, the cart stored on the device stays empty.
        assertEquals("", utility.getCart());
    }

    @Test
    public void aWholeRatingFillsItsStars() throws Exception {
        // Replacing 4.5 with 4 changes only the rating field, the one place that text appears in
        // the reply, which makes the rating a whole number.
        answer("productbyId.php", product("downloadable", "4.99", "false").replace("4.5", "4"));
        ProductActivity page = open(new Intent().putExtra("page", "list"));
        waitFor(() -> text(page, R.id.tv_name).equals("Urban Style Monthly"));
        assertEquals(4f, ((MaterialRatingBar) page.findViewById(R.id.mrb_rating)).getRating(), 0.01);
    }
}
