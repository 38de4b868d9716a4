/*
 * Binds an order's item array to item_item tiles in a RecyclerView. Each ViewHolder finds its
 * image and three labels once; onBindViewHolder sets all four again on every bind, so recycled
 * tiles show only the current item, loading the image with Picasso only when a path is present.
 * Labels are built from optString, so missing values leave bare prefixes such as "Qty: ".
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows an order's items (the "items" array of an order) as tiles: image, name, quantity and
 * price.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    Context context;
    /**
     * Held by reference and read on each bind; the adapter never changes it.
     */
    JSONArray jsonArray;
    Utility utility;

    public ItemAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_item, parent, false);
        return new ViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject jsonObject = jsonArray.optJSONObject(position);
        utility.setFonts(new View[]{holder.tvName, holder.tvQty, holder.tvPrice});

        // Picasso rejects an empty path, so an item without an image keeps the placeholder.
        String image = jsonObject.optString("image");
        if (image.length() > 0)
            Picasso.with(context).load(image).placeholder(R.drawable.default_image_3).into(holder.ivImage);
        else
            holder.ivImage.setImageResource(R.drawable.default_image_3);
        holder.tvName.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("name")));
        // Quantity and price are shown as the server's strings, unformatted: qty "2" and price
        // "12.5" read "Qty: 2" and "Price: $12.5".
        holder.tvQty.setText("Qty: " + jsonObject.optString("qty"));
        holder.tvPrice.setText("Price: $" + jsonObject.optString("price"));
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Caches the tile's views so binding does no view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName, tvQty, tvPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvName = itemView.findViewById(R.id.tv_name);
            tvQty = itemView.findViewById(R.id.tv_qty);
            tvPrice = itemView.findViewById(R.id.tv_price);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the array.
        return position;
    }
}
