/*
 * Shows a list of video items as tiles sized from the screen width, each with a thumbnail, size
 * and duration. Tapping a tile checks whether a playback position is stored for that item's id: if
 * none is, it opens the Playlist screen at once, and if one is, showDialog first asks the user to
 * choose. Every path that opens the Playlist screen first puts the full content list and the
 * tapped index into the shared ExoPlayerVideoHandler instance, then sends the item id as the
 * "videoId" extra.
 */
package com.nortarel.app.Adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.Playlist;
import com.nortarel.app.Library.ExoPlayerVideoHandler;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Content;
import com.nortarel.app.R;

import java.util.HashMap;
import java.util.List;

public class MovieAdapter extends BaseAdapter
{
    Context context;
    List<Content> contents;
    Utility utility;

    /**
     * Utility is built from the same context and reused for fonts, screen size and stored
     * positions on every bind and dialog.
     */
    public MovieAdapter(Context context, List<Content> contents)
    {
        this.context = context;
        utility = new Utility(this.context);
        this.contents = contents;
    }

    @Override
    public int getCount()
    {
        return contents.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // A recycled row is reused as it is, so each view below and its click listener are set
        // again on every call; otherwise a reused row would keep the previous item's data and
        // position.
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.view_movie, null);
        }

        final RelativeLayout rlContent = (RelativeLayout) holder.findViewById(R.id.rl_content);
        final ImageView ivImage = (ImageView) holder.findViewById(R.id.iv_image);
        final TextView tvSize = (TextView) holder.findViewById(R.id.tv_size);
        final TextView tvDuration = (TextView) holder.findViewById(R.id.tv_duration);
        utility.setFonts(new View[]{tvSize, tvDuration});

        // Tiles are one third of the screen width and 1.4 times as tall, so a 1080 px wide screen
        // gives 360 by 504; integer division drops any remainder first.
        int width = utility.getScreenRes().get(KeyWord.SCREEN_WIDTH) / 3;
        double height = width * 1.4;

        final ViewGroup.LayoutParams layoutParams = rlContent.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = (int)height;
        rlContent.setLayoutParams(layoutParams);

        // Picasso loads the thumbnail asynchronously into the reused ImageView for this position.
        Picasso.with(context).load(contents.get(position).getImages()).into(ivImage);
        tvSize.setText(contents.get(position).getFilesize());
        tvDuration.setText(contents.get(position).getDuration());

        rlContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A stored value above zero means a saved position exists and the user is asked
                // what to do; zero or below opens the player directly.
                long l = utility.getVideoPosition(contents.get(position).getId());
                if (l > 0)
                {
                    showDialog(position);
                }
                else
                {
                    Intent intent = new Intent(context, Playlist.class);
                    // The handler gets the list and index before startActivity, so they are in
                    // place before the Playlist screen starts.
                    ExoPlayerVideoHandler.getInstance().setContentList(contents);
                    ExoPlayerVideoHandler.getInstance().setIndex(position);
                    intent.putExtra("videoId", contents.get(position).getId());
                    context.startActivity(intent);
                }
            }
        });
        return holder;
    }

    /**
     * Precondition: the adapter's context must be an Activity, or the cast on the next line
     * throws.
     */
    public void showDialog(final int position)
    {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        HashMap<String, Integer> hashMap = utility.getScreenRes();
        int width = hashMap.get(KeyWord.SCREEN_WIDTH);
        int height = hashMap.get(KeyWord.SCREEN_HEIGHT);

        // The dialog is 70% of the screen width, computed as tenths then times seven, so 1080
        // gives 108 * 7 = 756.
        int changed_width = (width / 10) * 7;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_video);

        final TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        final Button btnYes = (Button) dialog.findViewById(R.id.tv_yes);
        final Button btnNo = (Button) dialog.findViewById(R.id.tv_no);
        utility.setFonts(new View[]{tvMessage, btnYes, btnNo});

        LinearLayout lLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams) lLayout.getLayoutParams();
        lLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lLayoutParams.width = changed_width;
        lLayout.setLayoutParams(lLayoutParams);

        // Yes keeps the stored position for this id and opens the player.
        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                Intent intent = new Intent(context, Playlist.class);
                ExoPlayerVideoHandler.getInstance().setContentList(contents);
                ExoPlayerVideoHandler.getInstance().setIndex(position);
                intent.putExtra("videoId", contents.get(position).getId());
                context.startActivity(intent);
            }
        });

        // No resets the stored position for this id to 0 before opening the player, so the next
        // tap goes straight to playback without the dialog.
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                utility.setVideoPosition(contents.get(position).getId(), 0L);
                Intent intent = new Intent(context, Playlist.class);
                ExoPlayerVideoHandler.getInstance().setContentList(contents);
                ExoPlayerVideoHandler.getInstance().setIndex(position);
                intent.putExtra("videoId", contents.get(position).getId());
                context.startActivity(intent);
            }
        });

        // The dialog can't be dismissed by back or an outside tap, so the user must pick one of
        // the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
