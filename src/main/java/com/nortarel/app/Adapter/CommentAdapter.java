/*
 * Binds one comment per list row from a JSONArray the caller passes in: getCount and getItem read
 * the array directly, and getView reuses a recycled row when the ListView offers one, inflating
 * item_comment otherwise. Every text field comes from optString, so a missing key shows as an
 * empty string rather than failing.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a JSONArray of newsfeed comments: the commenter's picture and name, the date and
 * the comment text.
 */
public class CommentAdapter extends BaseAdapter
{
    Context context;
    /**
     * Kept by reference and read on every getCount and getView call, so changes the owner makes to
     * this array show once the owner calls notifyDataSetChanged.
     */
    JSONArray jsonArray;
    Utility utility;

    public CommentAdapter(Context context, JSONArray jsonArray)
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
        // Row ids are plain positions, so they change whenever the array changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View holder = view;
        // A recycled row already holds the item_comment views, so inflation happens only for new
        // rows; the image and all three texts are set again below, so no value stays from the
        // row's earlier comment.
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.item_comment, null);
        }

        JSONObject jsonObject = jsonArray.optJSONObject(position);
        CircleImageView civImage = (CircleImageView) holder.findViewById(R.id.civ_image);
        TextView tvName = (TextView) holder.findViewById(R.id.tv_name);
        TextView tvDate = (TextView) holder.findViewById(R.id.tv_date);
        TextView tvComment = (TextView) holder.findViewById(R.id.tv_comment);
        utility.setFonts(new View[]{tvName, tvDate, tvComment});

        // Picasso rejects an empty path, so a commenter without a picture keeps the placeholder.
        String image = jsonObject.optString("commentedByImage");
        if (image.length() > 0)
            Picasso.with(context).load(image).placeholder(R.drawable.default_image_3).into(civImage);
        else
            civImage.setImageResource(R.drawable.default_image_3);
        tvName.setText(jsonObject.optString("commentedByName"));
        tvDate.setText(jsonObject.optString("commentDate"));
        tvComment.setText(jsonObject.optString("comment"));
        return holder;
    }
}
