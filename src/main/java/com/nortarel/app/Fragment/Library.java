/*
 * Builds a menu of four banner images and wires each one to an action. onCreateView fills in
 * context and utility when they are unset, inflates the layout and looks up the four images. On
 * devices older than Lollipop it replaces each banner with utility's scaled bitmap, and then it
 * attaches the click listeners. Three banners start an activity through context, and the fourth
 * only shows a toast. Nothing is fetched, so the view depends only on the layout and the
 * drawables.
 */
package com.nortarel.app.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortarel.app.Activity.FavouriteListActivity;
import com.nortarel.app.Activity.MovieListActivity;
import com.nortarel.app.Activity.PurchasedActivity;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

/**
 * Menu of four banners that open the user's magazines, movies and favourites. context starts the
 * activities and utility scales the images; the Context constructor sets them, and a fragment the
 * system recreates through the no-argument constructor takes them from its activity.
 */
public class Library extends Fragment {

    Context context;
    Utility utility;


    ImageView ivMagazine, ivMovie, ivSubscription, ivFavourite;

    public Library(){}

    @SuppressLint("ValidFragment")
    public Library(Context context){
        this.context = context;
        utility = new Utility(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed after the no-argument constructor: the listeners below start activities through
        // context, and the pre-Lollipop branch uses utility.
        if (context == null) {
            context = getActivity();
            utility = new Utility(context);
        }
        // The layout inflated here is fragment_order. It must contain the four image ids looked up
        // below, or the setters that follow throw on a null view.
        View view = inflater.inflate(R.layout.fragment_order, null);
        ivMagazine = view.findViewById(R.id.iv_my_magazine);
        ivMovie = view.findViewById(R.id.iv_my_movies);
        ivSubscription = view.findViewById(R.id.iv_my_subscription);
        ivFavourite = view.findViewById(R.id.iv_my_fav);

        // Below API 21, each banner drawable is passed through utility.scaleBitmap before it is
        // set. On API 21 and up, nothing here sets the images, so whatever the layout provides is
        // shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            ivMagazine.setImageBitmap(utility.scaleBitmap(R.drawable.banner_magazine));
            ivMovie.setImageBitmap(utility.scaleBitmap(R.drawable.banner_movie));
            ivSubscription.setImageBitmap(utility.scaleBitmap(R.drawable.banner_subscription));
            ivFavourite.setImageBitmap(utility.scaleBitmap(R.drawable.banner_favourite));
        }

        ivMagazine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PurchasedActivity.class);
                // Started through the stored context rather than through the fragment's own
                // startActivity, so it uses whichever Context the constructor or onCreateView
                // supplied.
                context.startActivity(intent);
            }
        });
        ivMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MovieListActivity.class);
                context.startActivity(intent);
            }
        });
        ivSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This banner opens nothing; tapping it only shows a short message.
                utility.showToast("Coming Soon");
            }
        });
        ivFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, FavouriteListActivity.class);
                context.startActivity(intent);
            }
        });

        return view;
    }
}
