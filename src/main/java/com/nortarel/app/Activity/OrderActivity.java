/*
 * Displays one order read from a JSON string in the "data" intent extra: order number, shipping
 * and billing contacts and addresses, and the items in a horizontal RecyclerView. It also shows
 * the order date, money totals and shipping status. The string is parsed first thing in onCreate;
 * if it is not valid JSON, the screen shows a toast and closes before any view is looked up. Text
 * values are read with optString, so a missing key inside a present object shows as empty text.
 */
package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortarel.app.Adapter.ItemAdapter;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity {
    ImageView ivBack;
    /**
     * tvShippingAddess and tvBillingAddress only get fonts, never text; the other views listed
     * here are filled in onCreate.
     */
    TextView tvOrderId,tvShippingAddess,tvShipName,tvShipEmail,tvShipContact,tvShipAddress,tvBillingAddress,tvBillName,tvBillEmail,tvBillContact,tvBillAddress,tvDateLabel,tvDate,tvShippingCostLabel,tvShippingCost,tvShippingStatusLabel,tvShippingStatus,tvSubtotalLabel,tvSubtotal,tvTotalLabel,tvTotal,tvOrderDetails;
    LinearLayout llShippingAddress;
    /**
     * The parsed order; every bound view below takes its text from this object.
     */
    JSONObject jsonObject;
    LinearLayoutManager layoutManager;
    RecyclerView rvItem;
    TextView tvItem,tvItemCount;
    Utility utility=new Utility(this);
    ItemAdapter itemAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        try {
            // Parsing comes before any view lookup, so a bad extra ends the screen early.
            jsonObject=new JSONObject(getIntent().getExtras().getString("data"));
        }
        catch (Exception e){
            utility.logger(e.toString());
            utility.showToast("Data process failed");
            finish();
            // The return stops the rest of onCreate from running after finish(), since jsonObject
            // would still be null.
            return;
        }

        tvOrderId=(TextView) findViewById(R.id.tv_order_id);
        ivBack=(ImageView) findViewById(R.id.iv_back);
        tvShippingAddess=(TextView) findViewById(R.id.tv_shipping_address);
        tvShipName=(TextView) findViewById(R.id.tv_ship_name);
        tvShipEmail=(TextView) findViewById(R.id.tv_ship_email);
        tvShipContact=(TextView) findViewById(R.id.tv_ship_contact);
        tvShipAddress=(TextView) findViewById(R.id.tv_ship_address);
        tvBillingAddress=(TextView) findViewById(R.id.tv_billing_address);
        tvBillName=(TextView) findViewById(R.id.tv_billing_name);
        tvBillEmail=(TextView) findViewById(R.id.tv_billing_email);
        tvBillContact=(TextView) findViewById(R.id.tv_billing_contact);
        tvBillAddress=(TextView) findViewById(R.id.tv_bill_address);
        tvItem=(TextView) findViewById(R.id.tv_item);
        tvItemCount=(TextView) findViewById(R.id.tv_item_count);
        rvItem=(RecyclerView) findViewById(R.id.rv_items);
        tvOrderDetails=(TextView) findViewById(R.id.tv_order_details);
        tvDateLabel=(TextView) findViewById(R.id.tv_date_label);
        tvDate=(TextView) findViewById(R.id.tv_date);
        tvTotalLabel=(TextView) findViewById(R.id.tv_total_label);
        tvTotal=(TextView) findViewById(R.id.tv_total);
        tvShippingCostLabel=(TextView) findViewById(R.id.tv_shipping_cost_label);
        tvShippingCost=(TextView) findViewById(R.id.tv_shipping_cost);
        tvSubtotalLabel=(TextView) findViewById(R.id.tv_subtotal_label);
        tvSubtotal=(TextView) findViewById(R.id.tv_subtotal);
        tvShippingStatusLabel=(TextView) findViewById(R.id.tv_shipping_status_label);
        tvShippingStatus=(TextView) findViewById(R.id.tv_shipping_status);
        llShippingAddress=(LinearLayout) findViewById(R.id.ll_shipping_address);

        // Items scroll sideways, left to right, not reversed.
        layoutManager=new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        rvItem.setLayoutManager(layoutManager);

        utility.setFonts(new View[]{tvSubtotalLabel,tvSubtotal,tvShippingStatusLabel,tvShippingStatus,tvShippingCostLabel,tvShippingCost,tvTotalLabel,tvTotal,tvOrderDetails,tvDateLabel,tvDate,tvOrderId,tvShippingAddess,tvShipName,tvShipEmail,tvShipContact,tvShipAddress,tvBillingAddress,tvBillEmail,tvBillName,tvBillContact,tvBillAddress,tvItem,tvItemCount});

        tvOrderId.setText("Order No: "+jsonObject.optString("order_id"));
        // The name joins first and last name with one space; a missing lastname leaves a trailing
        // space.
        tvShipName.setText(jsonObject.optJSONObject("shipping_address").optString("firstname")+" "+jsonObject.optJSONObject("shipping_address").optString("lastname"));
        tvShipEmail.setText(jsonObject.optJSONObject("shipping_address").optString("email"));
        tvShipContact.setText(jsonObject.optJSONObject("shipping_address").optString("telephone"));
        // The address is street, city, postcode and country_id, in that order, joined by single
        // spaces.
        tvShipAddress.setText(jsonObject.optJSONObject("shipping_address").optString("street")+" "+
                              jsonObject.optJSONObject("shipping_address").optString("city")+" "+
                              jsonObject.optJSONObject("shipping_address").optString("postcode")+" "+
                              jsonObject.optJSONObject("shipping_address").optString("country_id"));

        // Billing fields use the same keys as shipping, read from "billing_address".
        tvBillName.setText(jsonObject.optJSONObject("billing_address").optString("firstname")+" "+jsonObject.optJSONObject("billing_address").optString("lastname"));
        tvBillEmail.setText(jsonObject.optJSONObject("billing_address").optString("email"));
        tvBillContact.setText(jsonObject.optJSONObject("billing_address").optString("telephone"));
        tvBillAddress.setText(jsonObject.optJSONObject("billing_address").optString("street")+" "+
                jsonObject.optJSONObject("billing_address").optString("city")+" "+
                jsonObject.optJSONObject("billing_address").optString("postcode")+" "+
                jsonObject.optJSONObject("billing_address").optString("country_id"));

        // The count and the adapter both read the "items" array, so the label matches the number
        // of rows handed to the adapter.
        tvItemCount.setText("Total Items: "+String.valueOf(jsonObject.optJSONArray("items").length()));
        itemAdapter=new ItemAdapter(OrderActivity.this,jsonObject.optJSONArray("items"));
        rvItem.setAdapter(itemAdapter);

        tvDate.setText(jsonObject.optString("order_placed"));
        // Amounts show the raw string with a "$" prefix and no rounding or formatting: "12.5"
        // appears as "$12.5".
        tvTotal.setText("$"+jsonObject.optString("total"));
        tvShippingCost.setText("$"+jsonObject.optString("total_shipping_cost"));
        tvSubtotal.setText("$"+jsonObject.optString("subtotal"));
        tvShippingStatus.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("shipping_status")));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
