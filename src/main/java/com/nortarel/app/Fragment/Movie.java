package com.nortarel.app.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

/**
 * Only inflates the layout and applies the app font to its title; no data is loaded. utility comes
 * from the Context constructor, or from the activity when the system recreates the fragment.
 */
public class Movie extends Fragment {

    Context context;
    Utility utility;

    TextView tvTitle;

    public Movie(){}

    @SuppressLint("ValidFragment")
    public Movie(Context context){
        this.context = context;
        utility = new Utility(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity();
            utility = new Utility(context);
        }
        View view = inflater.inflate(R.layout.fragment_movie, null);
        tvTitle = view.findViewById(R.id.tv_title);

        utility.setFonts(new View[]{tvTitle});

        return view;
    }
}
