/*
 * Gives the server base URL, host name, FAQ page and privacy policy page, picking the production
 * or staging value of each from GhostMailApplication.IS_RELEASE at each call.
 */
package com.vellemex.ghostapp.controllers;

import com.vellemex.ghostapp.GhostMailApplication;

public class UrlStorage {
    private static final String SERVER_URL = "https://www.securemail.example";
    private static final String SERVER_URL_STAGING = "https://staging.securemail.example";

    /**
     * Bare host names without a scheme, returned by getServerHost.
     */
    private static final String SERVER_HOST_STAGING = "staging.securemail.example";
    public static final String SERVER_HOST = "securemail.example";


    /**
     * Page addresses are built from the base URL of the same environment, so both pages of a build
     * point at one server.
     */
    private static final String PRIVACY_POLICY_URL = SERVER_URL + "/app-privacy-policy";
    private static final String PRIVACY_POLICY_URL_STAGING = SERVER_URL_STAGING + "/app-privacy-policy";

    private static final String FAQ_URL = SERVER_URL + "/app-faq";
    private static final String FAQ_URL_STAGING = SERVER_URL_STAGING + "/app-faq";

    public static String getFAQUrl(){
        return GhostMailApplication.IS_RELEASE ? FAQ_URL : FAQ_URL_STAGING;
    }

    public static String getPrivacyPolicyUrl(){
        return GhostMailApplication.IS_RELEASE ? PRIVACY_POLICY_URL : PRIVACY_POLICY_URL_STAGING;
    }

    public static String getConnectionServerUrl(){
        return GhostMailApplication.IS_RELEASE ? SERVER_URL : SERVER_URL_STAGING;
    }

    public static String getServerHost(){
        return GhostMailApplication.IS_RELEASE ? SERVER_HOST : SERVER_HOST_STAGING;
    }


}
