package com.ixrofen.apputils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Maps an ISO 3166 country ("IN") to its phone country code with a leading "+" ("+91"), as
 * RegistrationFragment.setCountryCode expects. An unknown country gives null.
 */
public class Iso2Phone {
    public static String getPhone(String iso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase());
        return code == 0 ? null : "+" + code;
    }
}
