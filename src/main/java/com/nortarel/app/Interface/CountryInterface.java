package com.nortarel.app.Interface;

import com.nortarel.app.Model.Country;

import java.util.List;

/**
 * Implemented by the screens that show the country picker. CountryAdapter calls it when a row is
 * picked, with the list (the picked entry now flagged) and the picked position.
 */
public interface CountryInterface {
    void updateCountryList(List<Country> countries, int position);
}
