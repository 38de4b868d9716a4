/*
 * Drives the cart flow end to end against scripted server replies. The home badge counts the
 * items, and tapping it opens the cart. Deleting a row posts that line's itemId and refreshes both
 * the list and the badge. Checkout shows the server's unpaid message and leaves the cart as it
 * was. The cart helper builds each reply from single-quoted JSON so fixtures stay readable, and
 * text and message read labels back out of views and dialogs. The second test covers a zero-item
 * cart, where neither the badge nor the checkout button goes anywhere.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CartActivityTest extends TestSupport {
    /**
     * These two lines give the totals used below: 5.49 + 2 × 3.99 = 13.47, and 7.98 once the first
     * line is removed.
     */
    static final String GREEN = "{'itemId':'1','productId':'105','name':'Green Rooms','type':'downloadable','price':'5.49','quantity':'1'}";
    static final String TRAIL = "{'itemId':'5001','productId':'102','name':'Trail & Summit','type':'downloadable','price':'3.99','quantity':'2'}";

    static String cart(int items, String total, String... lines) {
        // Single quotes become double quotes only at the end, so no name inside a line may hold an
        // apostrophe. Called with no lines, the result array is empty.
        return ("{'code':200,'status':'success','items':" + items + ",'total':'" + total + "','result':["
                + String.join(",", lines) + "]}").replace('\'', '"');
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest app message dialog (the spinner may show again after it). */
    static String message() {
        // Walks from newest to oldest because a progress spinner may be shown after the message
        // dialog. The first dialog that has a tv_message view wins, and null means no message has
        // appeared yet.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(R.id.tv_message) != null) return text(dialogs.get(i).getWindow().getDecorView(), R.id.tv_message);
        }
        return null;
    }

    @Test
    public void theBadgeOpensTheCartWhichRemovesAnItemAndChecksOutUnpaid() throws Exception {
        logIn();
        answer("getCart.php", cart(3, "13.47", GREEN, TRAIL));
        HomeActivity home = start(HomeActivity.class);
        TextView badge = home.findViewById(R.id.tv_cart);
        // The badge fills in asynchronously from the getCart reply, so the test waits for the
        // count rather than reading it at once.
        waitFor(() -> badge.getText().toString().equals("3"));
        home.findViewById(R.id.rl_cart).performClick();
        CartActivity cart = start(CartActivity.class, nextActivity(home));
        RecyclerView rows = cart.findViewById(R.id.rv_cart);
        waitFor(() -> rows.getChildCount() == 2);
        // Row 1 holds the second fixture line, so rows keep the order of the result array.
        assertEquals("Trail & Summit", text(rows.getChildAt(1), R.id.tv_name));
        assertEquals("Quantity: 2", text(rows.getChildAt(1), R.id.tv_quantity));
        assertEquals("Price: $3.99", text(rows.getChildAt(1), R.id.tv_price));
        assertEquals("$13.47", text(cart.getWindow().getDecorView(), R.id.tv_total));

        // The delete reply is a cart reply with a message field spliced in, done by replacing the
        // closing tail of the result array.
        answer("deleteItemFromCart.php", cart(2, "7.98", TRAIL).replace("}]}", "}],\"message\":\"Item removed.\"}"));
        // This reply serves the reload that follows the delete, which is what brings the badge
        // down to 2.
        answer("getCart.php", cart(2, "7.98", TRAIL));
        rows.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        // The row count and the badge are updated by separate requests, so the wait covers both.
        waitFor(() -> rows.getChildCount() == 1 && badge.getText().toString().equals("2"));
        assertEquals("Item Removed", toast());
        // The delete body names the cart line by its itemId, not by its productId.
        assertTrue(request("deleteItemFromCart.php").getBody().readUtf8().contains("\"itemId\":\"1\""));
        assertEquals("Trail & Summit", text(rows.getChildAt(0), R.id.tv_name));
        assertEquals("$7.98", text(cart.getWindow().getDecorView(), R.id.tv_total));

        String unpaid = "Payment not completed: this test server takes no payments.";
        // A 402 reply with paid false, carrying the same text in both message and messages.
        answer("webCheckout.php", ("{'code':402,'status':'unpaid','message':'" + unpaid + "','messages':'" + unpaid
                + "','paid':false,'items':2,'total':'7.98'}").replace('\'', '"'));
        cart.findViewById(R.id.btn_checkout).performClick();
        waitFor(() -> unpaid.equals(message()));
        // custId 1 comes from the logged-in user and travels in the query string, not the body.
        assertEquals("1", request("webCheckout.php").getRequestUrl().queryParameter("custId"));
        // An unpaid checkout leaves the one remaining row and the badge count of 2 untouched.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void anEmptyCartNeitherOpensFromHomeNorChecksOut() throws Exception {
        logIn();
        answer("getCart.php", cart(0, "0.00"));
        HomeActivity home = start(HomeActivity.class);
        waitForRequest("getCart.php");
        home.findViewById(R.id.rl_cart).performClick();
        // A null result means the badge started no activity while the cart holds zero items.
        assertNull(nextActivity(home));

        CartActivity cart = start(CartActivity.class);
        waitFor(() -> cart.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cart.findViewById(R.id.rv_cart).getVisibility());
        assertEquals("$0.00", text(cart.getWindow().getDecorView(), R.id.tv_total));
        cart.findViewById(R.id.btn_checkout).performClick();
        assertEquals("Cart is Empty", toast());
        // No recorded request shows that the empty-cart check stopped checkout before any network
        // call.
        assertNull(request("webCheckout.php"));
    }
}
