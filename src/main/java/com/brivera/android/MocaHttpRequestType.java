/*
 * Lists the request kinds that MocaHttpBuilder handles, each with a numeric code.
 */
package com.brivera.android;

enum MocaHttpRequestType {

    DEFAULT_NONE(0),

    CANCEL_REGISTER(101),

    LOGIN(0x6e),

    PRIORITY_USER(115),

    SERVER_NOTIFY_PAGE(0x78),

    GET_ALL_CONTACTS(200),

    SYNC_ALL_CONTACTS(210),

    GET_CUSTOM_PICTURE(400),

    GET_GROUP_PICTURE(410),

    DOWNLOAD_FILE_EXIST(411),

    GET_CONTACTS_PRESENCE_REST(420),

    GET_CONTACTS_LOCATION_REST(430),

    Last(10000);


    public final int requestCode;


    private MocaHttpRequestType(int requestCode) { this.requestCode = requestCode; }


    /**
     * valueOf throws for an unknown name or null, and both map to DEFAULT_NONE, so "LOGIN" gives
     * LOGIN but "login" gives DEFAULT_NONE.
     */
    public static MocaHttpRequestType get(String type) {
        MocaHttpRequestType status;

        try {
            status = valueOf(type);
        } catch (Exception e) {
            status = DEFAULT_NONE;
        }

        return status;
    }

}
