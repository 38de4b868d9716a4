/*
 * Inflates a layout holding one title view and applies utility's fonts to it, making sure context
 * and utility exist before setFonts uses them.
 */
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
 * Screen with only a title, inflated from fragment_movie. utility comes from the Context
 * constructor, or from the activity when the system recreates the fragment.
 */
public class Premium extends Fragment {

    Utility utility;
    Context context;

    TextView tvTitle;

    public Premium() {

    }

    @SuppressLint("ValidFragment")
    public Premium(Context context) {
        this.context = context;
        this.utility = new Utility(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null context means the no-argument constructor ran, so both fields are built here from
        // the activity and utility is ready for setFonts below.
        if (context == null) {
            this.context = getActivity();
            this.utility = new Utility(this.context);
        }
        View view;
        // The layout is inflated without a parent, so its root's layout parameters are not
        // resolved against the fragment's container.
        view = inflater.inflate(R.layout.fragment_movie, null);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);

        utility.setFonts(new View[]{tvTitle});

        return view;
    }
}
