/*
 * Checks that the order detail screen renders an order passed as a JSON string in the data extra:
 * its number, billing and shipping addresses, item rows, totals and status. No server reply is set
 * up, so everything on screen comes from that extra.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;

public class OrderActivityTest extends TestSupport {
    /**
     * A single address is used for billing; the shipping address copies it with only the street
     * changed, so the two fields can be told apart.
     */
    private static final String ADDRESS = "{\"firstname\":\"Dana\",\"lastname\":\"Demo\",\"email\":\"demo@nortarel.test\",\"telephone\":\"447700900123\","
            + "\"street\":\"12 Paper Lane\",\"city\":\"London\",\"postcode\":\"N1 7AA\",\"country_id\":\"GB\"}";
    /**
     * The order has two items with quantities 1 and 2. The screen shows "Total Items: 2", so it
     * counts item lines rather than summing quantities, which would give 3. The money values are
     * the server's own strings, shown with a dollar sign in front.
     */
    private static final String ORDER = "{\"order_id\":\"100000231\",\"order_placed\":\"2026-12-17 08:00\",\"shipping_status\":\"processing\",\"items\":["
            + "{\"productId\":\"106\",\"name\":\"Word Play\",\"sku\":\"NRT-106\",\"type\":\"downloadable\",\"qty\":\"1\",\"price\":\"1.49\",\"image\":\"\"},"
            + "{\"productId\":\"121\",\"name\":\"Future Build\",\"sku\":\"NRT-121\",\"type\":\"downloadable\",\"qty\":\"2\",\"price\":\"10.00\",\"image\":\"\"}],"
            + "\"subtotal\":\"21.49\",\"total_shipping_cost\":\"3.50\",\"total\":\"24.99\",\"shipping_address\":" + ADDRESS.replace("12 Paper", "3 Dock") + ",\"billing_address\":" + ADDRESS + "}";

    /** The value shown in a totals row, checked against the label beside it. */
    private static String row(OrderActivity screen, int value, String label) {
        // The first child of the value's parent row is read as its label, so a value placed under
        // the wrong label fails here even when the text matches.
        TextView shown = screen.findViewById(value);
        assertEquals(label, ((TextView) ((ViewGroup) shown.getParent()).getChildAt(0)).getText().toString());
        return shown.getText().toString();
    }

    @Test
    public void anOrderShowsItsAddressItemsAndEachTotalUnderItsLabel() {
        OrderActivity screen = start(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("data", ORDER));
        assertEquals("Order No: 100000231", ((TextView) screen.findViewById(R.id.tv_order_id)).getText().toString());
        assertEquals("Dana Demo", ((TextView) screen.findViewById(R.id.tv_billing_name)).getText().toString());
        // Street, city, postcode and country are joined with single spaces.
        assertEquals("12 Paper Lane London N1 7AA GB", ((TextView) screen.findViewById(R.id.tv_bill_address)).getText().toString());
        TextView shipping = screen.findViewById(R.id.tv_ship_address);
        assertEquals("3 Dock Lane London N1 7AA GB", shipping.getText().toString());
        // isShown also requires every ancestor to be visible, so a hidden shipping section would
        // fail here.
        assertTrue(shipping.isShown());
        assertEquals("Total Items: 2", ((TextView) screen.findViewById(R.id.tv_item_count)).getText().toString());
        RecyclerView items = screen.findViewById(R.id.rv_items);
        // Child 1 is the second item, the one with quantity 2.
        assertEquals("Qty: 2", ((TextView) items.getChildAt(1).findViewById(R.id.tv_qty)).getText().toString());
        assertEquals("$21.49", row(screen, R.id.tv_subtotal, "Subtotal"));
        assertEquals("$3.50", row(screen, R.id.tv_shipping_cost, "Shipping Cost"));
        assertEquals("$24.99", row(screen, R.id.tv_total, "Total"));
        // The lower-case status from the server is shown with a capital first letter.
        assertEquals("Processing", ((TextView) screen.findViewById(R.id.tv_shipping_status)).getText().toString());
    }
}
