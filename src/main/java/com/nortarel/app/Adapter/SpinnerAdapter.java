/*
 * Supplies the rows of a quality spinner from a string array resource that is read once in the
 * constructor. getItem returns the string at a position, and getView writes that string into a
 * recycled or newly inflated row.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

/**
 * The video quality spinner of Playlist: one row per entry of R.array.quality_array, in that
 * order, so a spinner position indexes the same array Playlist reads.
 */
public class SpinnerAdapter extends BaseAdapter
{
    Context context;
    String[] qualities;
    Utility utility;

    public SpinnerAdapter(Context context)
    {
        this.context = context;
        utility = new Utility(this.context);
        // Loaded once, so the count and every row use the same array for as long as the adapter
        // lives.
        qualities = context.getResources().getStringArray(R.array.quality_array);
    }

    @Override
    public int getCount()
    {
        return qualities.length;
    }

    @Override
    public Object getItem(int position)
    {
        // The position must be between 0 and length minus 1, or the array access throws.
        return qualities[position];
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
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; the spinner adds the row itself.
            holder = LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
        }
        TextView tvQuality = (TextView) holder.findViewById(R.id.tv_quality);
        utility.setFonts(new View[]{tvQuality});
        tvQuality.setText(qualities[position]);
        return holder;
    }
}
