/*
 * Binds each review object of a JSON array to a review row in a list. getCount and getItem read
 * the array by position and the id is the position itself. getView reuses a recycled row or
 * inflates a new one, finds its views, applies the app fonts, fills the texts and sets a star bar
 * that ignores touches.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a product's "reviews" array: reviewer name, date, star rating (whole stars), title
 * and text.
 */
public class ReviewAdapter extends BaseAdapter
{
    Context context;
    JSONArray jsonArray;
    Utility utility;

    /**
     * The Utility is built once here and reused to set the fonts of every row.
     */
    public ReviewAdapter(Context context, JSONArray jsonArray)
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
        // A recycled row is reused as it is, and every field is set again below, so nothing from
        // the review it showed before stays.
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.item_review, null);
        }

        JSONObject jsonObject = jsonArray.optJSONObject(position);
        TextView tvName = (TextView) holder.findViewById(R.id.tv_name);
        TextView tvDate = (TextView) holder.findViewById(R.id.tv_date);
        MaterialRatingBar mrbRating = (MaterialRatingBar) holder.findViewById(R.id.mrb_rating);
        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvReview = (TextView) holder.findViewById(R.id.tv_review);
        utility.setFonts(new View[]{tvName, tvDate, tvTitle, tvReview});

        // optString gives an empty string for a missing key, so an absent field shows blank text
        // instead of failing.
        tvName.setText(jsonObject.optString("name"));
        tvDate.setText(jsonObject.optString("date"));
        tvTitle.setText(jsonObject.optString("title"));
        tvReview.setText(jsonObject.optString("review"));

        // Whole stars, as in the review screen: a rating of 4 shows four filled stars.
        mrbRating.setStepSize(1);
        // optInt gives 0 for a missing or non-numeric rating, leaving all stars empty; a numeric
        // string such as "4.7" is cut to its whole part, 4.
        mrbRating.setProgress(jsonObject.optInt("rating"));
        // Display-only
        mrbRating.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch keeps the user from changing the stars set above.
                return true;
            }
        });
        return holder;
    }
}
