/*
 * Binds a JSON array of stores to view_store rows, each showing an image, a title and the rating
 * as plain text. Unlike SlideAdapter it keeps the array unfiltered, makes no network calls and
 * sets no click handlers.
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

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {
    JSONArray jsonArray;
    Context context;
    Utility utility;

    public StoreAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        utility = new Utility(this.context);
        // The caller's array is kept as given, so positions map straight onto its entries.
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_store, parent, false);
        return new ViewHolder(v1);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Fields are read with opt* calls, so a missing title or rating shows as empty text
        // instead of throwing.
        JSONObject jsonObject = jsonArray.optJSONObject(position);
        utility.setFonts(new View[]{holder.tvTitle, holder.tvRating});
        Picasso.with(context).load(jsonObject.optString("image")).into(holder.ivImage);
        holder.tvTitle.setText(jsonObject.optString("title"));
        // The rating is shown as its raw string, with no conversion to a rating bar.
        holder.tvRating.setText(jsonObject.optString("rating"));
    }

    @Override
    public int getItemCount() {
        // Row count is the length of the unfiltered array.
        return jsonArray.length();
    }

    /**
     * Caches the image and both text views once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvTitle, tvRating;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvRating = itemView.findViewById(R.id.tv_rating);
        }
    }

    @Override
    public long getItemId(int position) {
        // The item id is the adapter position.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
