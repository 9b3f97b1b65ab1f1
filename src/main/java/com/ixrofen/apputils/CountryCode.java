/*
 * Builds both arrays once, when the class loads, from libphonenumber's supported regions. Each
 * region's English name is paired with its calling code, the pairs are sorted by name ignoring
 * case, and then they are split so that index i of both arrays describes the same region.
 */
package com.ixrofen.apputils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Calling codes ("+91") and English country names, in two arrays of the same order sorted by
 * name, for every region libphonenumber knows.
 */
public class CountryCode {
    public static final String[] COUNTRY_CODES;
    public static final String[] COUNTRY_NAMES;

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<String[]> countries = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            countries.add(new String[]{new Locale("", region).getDisplayCountry(Locale.ENGLISH),
                    "+" + util.getCountryCodeForRegion(region)});
        }
        // Sorting the pairs before splitting keeps each name aligned with its code.
        Collections.sort(countries, (a, b) -> a[0].compareToIgnoreCase(b[0]));

        COUNTRY_CODES = new String[countries.size()];
        COUNTRY_NAMES = new String[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            COUNTRY_NAMES[i] = countries.get(i)[0];
            COUNTRY_CODES[i] = countries.get(i)[1];
        }
    }
}
