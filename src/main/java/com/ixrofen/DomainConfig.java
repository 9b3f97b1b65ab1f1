/*
 * Supplies fixed web addresses for the terms, privacy policy and FAQ pages, each returned as a
 * constant string by its own static getter.
 */
package com.ixrofen;

public class DomainConfig {

    public static String getTermsAndConditionsUrl(){
        return "https://app-site.example/terms.php";
    }

    public static String getPrivacyPolicyUrl(){
        return "https://app-site.example/privacy.php";
    }

    public static String getFAQUrl(){
        return "https://app-site.example/faq.php";
    }
}
