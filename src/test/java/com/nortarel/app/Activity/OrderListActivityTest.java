/*
 * Exercises the order history list. It loads orderHistory.php, checks the rows, filters by a range
 * picked through two date pickers inside a dialog, and opens a row's detail screen with that
 * order's JSON. A second test checks that an order with an empty shipping status still gets a row.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrderListActivityTest extends TestSupport {
    /**
     * The format arguments are order id, placed date and status, in that order; every order has
     * one item and empty address objects.
     */
    private static final String ORDER = "{\"order_id\":\"%s\",\"order_placed\":\"%s 08:00\",\"shipping_status\":\"%s\",\"items\":[{\"productId\":\"103\","
            + "\"name\":\"Kitchen Table\",\"sku\":\"NRT-103\",\"type\":\"downloadable\",\"qty\":\"1\",\"price\":\"2.99\",\"image\":\"\"}],\"subtotal\":\"2.99\","
            + "\"total_shipping_cost\":\"0.00\",\"total\":\"2.99\",\"shipping_address\":{},\"billing_address\":{}}";

    private static String orders(String... orders) {
        return "{\"code\":200,\"status\":\"success\",\"result\":[" + String.join(",", orders) + "]}";
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800 pixels; without a layout pass a
     * ListView creates no child views, so getChildCount would stay 0. It is called again inside
     * each wait so that rows arriving after a reply are laid out too.
     */
    private static ListView laidOut(OrderListActivity screen) {
        ListView list = screen.findViewById(R.id.listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Tapping a date field opens a DatePickerDialog. The month is zero-based as in the Android
     * picker, so 11 is the twelfth month. Idling the main looper lets the OK button's handler
     * finish before the next step.
     */
    private static void pick(Dialog range, int dateView, int year, int month, int day) {
        range.findViewById(dateView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyIsFilteredByAPickedRangeAndARowOpensItsOrder() throws Exception {
        // The first reply lists both orders; the second, holding only the earlier order, is what
        // the filtered reload receives.
        answer("orderHistory.php", orders(String.format(ORDER, "100000231", "2026-12-17", "processing"), String.format(ORDER, "100000198", "2026-12-08", "shipped")),
                orders(String.format(ORDER, "100000198", "2026-12-08", "shipped")));
        logIn();
        OrderListActivity screen = start(OrderListActivity.class);
        waitFor(() -> laidOut(screen).getChildCount() == 2);
        // The status is read from the row's tv_qty view, and "shipped" is shown as "Status:
        // Shipped".
        TextView status = laidOut(screen).getChildAt(1).findViewById(R.id.tv_qty);
        assertEquals("Status: Shipped", status.getText().toString());
        JSONObject first = new JSONObject(request("orderHistory.php").getBody().readUtf8());
        // With no range picked, the first request sends an empty fromDate.
        assertEquals("", first.getString("fromDate"));

        screen.findViewById(R.id.iv_calendar).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        pick(range, R.id.tv_start_date, 2026, 11, 1);
        pick(range, R.id.tv_end_date, 2026, 11, 10);
        // Picking days 1 and 10 of month index 11 is sent as month 12, with the day padded to two
        // digits, in both fromDate and toDate.
        range.findViewById(R.id.btn_sort).performClick();
        waitFor(() -> laidOut(screen).getChildCount() == 1);
        JSONObject filtered = new JSONObject(request("orderHistory.php").getBody().readUtf8());
        assertEquals("2026-12-01", filtered.getString("fromDate"));
        assertEquals("2026-12-10", filtered.getString("toDate"));

        // Only the earlier order is left, so tapping the single row must pass that order's JSON to
        // OrderActivity.
        laidOut(screen).getChildAt(0).performClick();
        Intent order = nextActivity(screen);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("100000198", new JSONObject(order.getStringExtra("data")).getString("order_id"));
    }

    @Test
    public void anOrderWithNoShippingStatusIsListed() throws Exception {
        answer("orderHistory.php", orders(String.format(ORDER, "100000232", "2026-12-17", "")));
        logIn();
        OrderListActivity screen = start(OrderListActivity.class);
        waitFor(() -> laidOut(screen).getChildCount() == 1);
        // An empty status gives "Status: " with nothing after it, and the row is still listed.
        assertEquals("Status: ", ((TextView) laidOut(screen).getChildAt(0).findViewById(R.id.tv_qty)).getText().toString());
    }
}
