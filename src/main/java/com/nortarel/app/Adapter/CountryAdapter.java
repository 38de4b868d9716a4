/*
 * Lists Country models for picking one, with the selection kept as a flag on each Country rather
 * than as an index in the adapter. getView draws that flag as the radio state, and a row tap
 * builds a fresh list in which only the tapped position is flagged, stores it in countries and
 * passes it with the position to CountryInterface.updateCountryList.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortarel.app.Interface.CountryInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Country;
import com.nortarel.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Country picker rows: name, phone code and a radio mark on the selected entry. A tap flags the
 * picked entry (and only it) and hands the list and position back through CountryInterface.
 */
public class CountryAdapter extends BaseAdapter
{
    Context context;
    /**
     * Replaced, not changed in place, by a tap; the Country objects the caller passed in are never
     * modified here.
     */
    List<Country> countries;
    CountryInterface countryInterface;
    Utility utility;

    public CountryAdapter(Context context, List<Country> countries, CountryInterface countryInterface)
    {
        this.context = context;
        utility = new Utility(this.context);
        this.countries = countries;
        this.countryInterface = countryInterface;
    }

    @Override
    public int getCount()
    {
        return countries.size();
    }

    @Override
    public Object getItem(int position)
    {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.item_country, null);
        }

        Country country = countries.get(position);
        LinearLayout llCountry = (LinearLayout) holder.findViewById(R.id.ll_country);
        TextView tvName = (TextView) holder.findViewById(R.id.tv_name);
        TextView tvCode = (TextView) holder.findViewById(R.id.tv_code);
        RadioButton rbSelected = (RadioButton) holder.findViewById(R.id.rb_selected);
        utility.setFonts(new View[]{tvName, tvCode});

        tvName.setText(country.getCountryName());
        tvCode.setText(country.getPhoneCode());
        rbSelected.setChecked(country.isSelected());

        // The listener sits on the whole row layout and captures position as final, so each tap
        // refers to the row it was bound for.
        llCountry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Rebuilds the list with only the picked entry flagged.
                List<Country> list = new ArrayList<>();
                for (int i = 0; i < countries.size(); i++)
                {
                    Country c = countries.get(i);
                    // Copies each entry with selected true only where i equals the tapped
                    // position: for three countries and a tap on row 1 the flags become false,
                    // true, false, which also clears any earlier pick.
                    list.add(new Country(c.getCountryCode(), c.getCountryName(), c.getPhoneCode(), i == position));
                }
                countries = list;
                countryInterface.updateCountryList(list, position);
            }
        });
        return holder;
    }
}
