package com.ixrofen;

public class DomainConfig {

    public static String getTermsAndConditionsUrl(){
        final String POLICY_TERMS_CONDITION_URL =  "https://app-site.example/terms.php";
        return POLICY_TERMS_CONDITION_URL;
    }

    public static String getPrivacyPolicyUrl(){
        final String POLICY_TERMS_CONDITION_URL =  "https://app-site.example/privacy.php";
        return POLICY_TERMS_CONDITION_URL;
    }

    public static String getFAQUrl(){
        final String FAQ_URL =  "https://app-site.example/faq.php";
        return FAQ_URL;
    }
}
