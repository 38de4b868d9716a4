/*
 * Shows a list of order objects from a JSONArray, one row each with order number, capitalised
 * shipping status, total price and order date, each prefixed with a label. Tapping a row opens
 * OrderActivity and sends the row's whole JSON object as a string in the "data" extra. Any
 * exception while starting that screen is caught and shown as a "Content not found" dialog.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortarel.app.Activity.OrderActivity;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter
{
    Context context;
    JSONArray jsonArray;
    Utility utility;

    public OrderAdapter(Context context, JSONArray jsonArray)
    {
        this.context = context;
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount()
    {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        // org.json's optJSONObject returns null when the element is not a JSON object.
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A recycled row is reused, so text and the click listener are set again on every call and
        // never show a previous order's data.
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.view_order, null);
        }

        // Captured by the click listener, so a tap sends the order bound at this position.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);

        final LinearLayout llOrder = (LinearLayout) holder.findViewById(R.id.ll_order);
        final ImageView ivImage = (ImageView) holder.findViewById(R.id.iv_image);
        final TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        final TextView tvQty = (TextView) holder.findViewById(R.id.tv_qty);
        final TextView tvPrice = (TextView) holder.findViewById(R.id.tv_price);
        final TextView tvOrder = (TextView) holder.findViewById(R.id.tv_order);
        utility.setFonts(new View[]{tvTitle, tvQty, tvPrice, tvOrder});

        // optString returns "" for a missing key, so an absent order_id shows just "Order No: ".
        tvTitle.setText("Order No: " + jsonObject.optString("order_id"));
        // Capitalises the first letter of the status, so "shipped" becomes "Shipped"; a missing or
        // empty status stays empty.
        tvQty.setText("Status: " + utility.makeFirstLetterUpperCase(jsonObject.optString("shipping_status")));
        // The total is shown as the raw string after "$", without number formatting, so "25.5"
        // appears as "Price: $25.5".
        tvPrice.setText("Price: $" + jsonObject.optString("total"));
        tvOrder.setText("Order Date: " + jsonObject.optString("order_placed"));

        llOrder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent(context, OrderActivity.class);
                    // The whole order object is serialized to one string so the next screen gets
                    // every field, not only the four shown here.
                    intent.putExtra("data", jsonObject.toString());
                    context.startActivity(intent);
                }
                catch (Exception e)
                {
                    // Any exception from building the intent or starting the activity ends here
                    // and shows this dialog, not a crash.
                    utility.showDialog("Content not found");
                }
            }
        });
        return holder;
    }
}
