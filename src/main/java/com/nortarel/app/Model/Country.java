package com.nortarel.app.Model;

/**
 * An entry of the "country" asset. selected flags the entry the country picker shows as chosen.
 */
public class Country {
    private String countryCode;
    private String countryName;
    private String phoneCode;
    private boolean selected;

    public Country(String countryCode, String countryName, String phoneCode, boolean selected) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.phoneCode = phoneCode;
        this.selected = selected;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public boolean isSelected() {
        return selected;
    }
}
