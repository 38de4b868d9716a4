/*
 * Turns each product object of a JSON array into a search result tile. getView reuses a recycled
 * tile or inflates item_search, sizes the image box from the screen width and loads the image with
 * Picasso. It then writes the name, price and rating, and sets a click listener that opens
 * ProductActivity with the product's id. Count, item and id all come straight from the array
 * position.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.ProductActivity;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid tiles of SearchActivity: the matching products' image, name, price and rating. A tile
 * opens ProductActivity for that product (no "page": nothing needs a refresh when it closes).
 */
public class SearchAdapter extends BaseAdapter
{
    Context context;
    JSONArray jsonArray;
    Utility utility;

    public SearchAdapter(Context context, JSONArray jsonArray)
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
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.item_search, null);
        }

        // Final so the click listener below can read it; a new listener is set on every bind, so
        // tapping a recycled tile opens the product it shows now.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        LinearLayout llProduct = (LinearLayout) holder.findViewById(R.id.ll_product);
        RelativeLayout rlImage = (RelativeLayout) holder.findViewById(R.id.rl_image);
        ImageView ivImage = (ImageView) holder.findViewById(R.id.iv_image);
        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvPrice = (TextView) holder.findViewById(R.id.tv_price);
        MaterialRatingBar mrbRating = (MaterialRatingBar) holder.findViewById(R.id.mrb_rating);
        utility.setFonts(new View[]{tvTitle, tvPrice});

        // Image height as in SlideAdapter: a third of the screen width minus 20 px, times 1.3.
        int width = (utility.getScreenRes().get(KeyWord.SCREEN_WIDTH) / 3) - 20;
        // Worked example: on a 1080 px wide screen, 1080 / 3 = 360, minus 20 is 340, and 340 × 1.3
        // gives a 442 px image box.
        ViewGroup.LayoutParams layoutParams = rlImage.getLayoutParams();
        layoutParams.height = (int) (width * 1.3);
        rlImage.setLayoutParams(layoutParams);

        // Picasso replaces any earlier request on this recycled ImageView, and the placeholder
        // shows until the new image arrives.
        Picasso.with(context).load(jsonObject.optString("images")).placeholder(R.drawable.default_image_3).into(ivImage);
        tvTitle.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("name")));
        tvPrice.setText("Price: " + jsonObject.optString("price"));

        // Rating such as "4.5" becomes progress 45 (first two digits, dot removed); a whole "4"
        // is read as "4.0", so it gives 40.
        mrbRating.setStepSize(0.1f);
        String rating = jsonObject.optString("rating");
        // More cases: "4.75" becomes "475", cut to 47; a missing rating "" becomes ".0", then "0",
        // so progress is 0.
        if (!rating.contains("."))
            rating = rating + ".0";
        rating = rating.replace(".", "");
        if (rating.length() > 2)
            rating = rating.substring(0, 2);
        // The length check guards parseInt against an empty string.
        mrbRating.setProgress(rating.length() > 0 ? Integer.parseInt(rating) : 0);

        llProduct.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, ProductActivity.class);
                // optString sends the id as text even when the JSON holds a number.
                intent.putExtra("productId", jsonObject.optString("id"));
                context.startActivity(intent);
            }
        });
        return holder;
    }
}
