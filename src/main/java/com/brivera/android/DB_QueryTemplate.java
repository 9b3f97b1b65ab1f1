/*
 * Holds the table names and the CREATE TABLE IF NOT EXISTS statements for the engine's SQLCipher
 * tables. A table class runs its statement when it creates its table, as DB_ImTable.create does
 * with TBL_MOCA_IM_CREATE_QRY. moca_im and moca_recent_im share IM_COLUMNS, so a column edited
 * there changes both statements. Because of IF NOT EXISTS, the change only reaches tables created
 * after it.
 */
package com.brivera.android;

/**
 * Table names and CREATE statements of the engine tables. Each table class runs its statement in
 * create() at every login, so the statements keep existing tables (IF NOT EXISTS). Column names
 * are those of each table's Column enum. Flags, enum ordinals, counts and sizes are INTEGER; phone
 * numbers, ids, base64 text and times ("yyyy-MM-dd HH:mm:ss") are TEXT.
 */
final class DB_QueryTemplate {
    /**
     * Private constructor; the class only holds constants.
     */
    private DB_QueryTemplate() {
    }

    /**
     * Each name appears both in its CREATE statement below and in its table class's queries, for
     * example through DB_ImTable.TABLE_NAME.
     */
    protected static final String TBL_MOCA_ACCOUNT = "moca_account";
    protected static final String TBL_MOCA_ADDRESS_BOOK = "moca_address_book";
    protected static final String TBL_MOCA_NOTIFICATION = "moca_notification";
    protected static final String TBL_MOCA_GROUP = "moca_group";
    protected static final String TBL_MOCA_GROUP_CONTACT = "moca_group_contact";
    protected static final String TBL_MOCA_IM = "moca_im";
    protected static final String TBL_MOCA_RECENT_IM = "moca_recent_im";
    protected static final String TBL_MOCA_IM_MORE_INFO = "moca_im_more_info";
    protected static final String TBL_MOCA_MEDIA = "moca_media";
    protected static final String TBL_MOCA_PURCHASE = "moca_purchase";
    protected static final String TBL_MOCA_MYSTATUS = "moca_mystatus";
    protected static final String TBL_MOCA_MYSTATUS_MORE_INFO = "moca_mystatus_more_info";

    /**
     * Every part of these statements is a literal or a constant name, so each is a compile-time
     * constant that the compiler copies into the classes that read it. No column is declared
     * UNIQUE or PRIMARY KEY, so any duplicate check is up to the table classes, as
     * DB_ImTable.insert checks imid first.
     */
    protected static final String TBL_MOCA_ACCOUNT_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_ACCOUNT + " (" +
            "mobileno TEXT, ccode TEXT, udid TEXT, displayname TEXT, presence TEXT, statusmsg TEXT, " +
            "picture TEXT, email TEXT, devicename TEXT, state INTEGER, lastsynctime TEXT, time TEXT, " +
            "readreceipts INTEGER, hidecontacts INTEGER, devicetoken TEXT, authtimerstartat TEXT, " +
            "firstloginat TEXT, lastloginat TEXT, geo TEXT, extra1 TEXT, extra2 TEXT)";

    /**
     * mobileno holds the owner login and rmobileno the other party's number, the same split the
     * message tables use.
     */
    protected static final String TBL_MOCA_ADDRESS_BOOK_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_ADDRESS_BOOK + " (" +
            "mobileno TEXT, rmobileno TEXT, ccode TEXT, rawmobileno TEXT, rname TEXT, rtype TEXT, " +
            "presence TEXT, statusmsg TEXT, picture TEXT, downloadpath TEXT, email TEXT, state INTEGER, " +
            "hidden INTEGER, blocked INTEGER, deleted INTEGER, lastseen TEXT, isservercontact INTEGER, " +
            "ismuted INTEGER, iab INTEGER)";

    protected static final String TBL_MOCA_NOTIFICATION_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_NOTIFICATION + " (" +
            "mobileno TEXT, type INTEGER, rmobilenogid TEXT, gid TEXT, imfilepath TEXT, callfilepath TEXT, " +
            "groupfilepath TEXT, imvibratelevel INTEGER, impopup INTEGER, imnotificationcolor INTEGER, " +
            "groupvibratelevel INTEGER, grouppopup INTEGER, groupnotificationcolor INTEGER, " +
            "callvibratelevel INTEGER, playsoundsim INTEGER, customizationon INTEGER, muteon INTEGER, " +
            "notifyon INTEGER, mutetype INTEGER, muteexpireat TEXT)";

    protected static final String TBL_MOCA_GROUP_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_GROUP + " (" +
            "mobileno TEXT, omobileno TEXT, gid TEXT, gname TEXT, statusmsg TEXT, picture TEXT, " +
            "isenabled INTEGER, isdeleted INTEGER, createdat TEXT)";

    protected static final String TBL_MOCA_GROUP_CONTACT_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_GROUP_CONTACT + " (" +
            "mobileno TEXT, gid TEXT, rmobileno TEXT, rname TEXT, role INTEGER, historyon INTEGER, " +
            "state INTEGER, tid TEXT)";

    /**
     * Shared by the IM table and the recent IM table, which have the same columns.
     */
    private static final String IM_COLUMNS = " (" +
            "imid TEXT, mobileno TEXT, gid TEXT, isreceived INTEGER, rmobileno TEXT, iscompressed INTEGER, " +
            "message TEXT, type INTEGER, time TEXT, isedited INTEGER, lastedittime TEXT, localstatus INTEGER, " +
            "status INTEGER, readtime TEXT, isstarred INTEGER, isdeleted INTEGER, mark4delete INTEGER, " +
            "reviewstatus INTEGER, reviewby TEXT, trackid TEXT, ttl TEXT, expireat TEXT, extra1 TEXT, " +
            "extra2 TEXT)";

    /**
     * Built from the shared column list, so moca_im and moca_recent_im have identical columns in
     * the same order.
     */
    protected static final String TBL_MOCA_IM_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_IM + IM_COLUMNS;

    /**
     * Same columns as moca_im, so a row can be copied between the two tables column for column.
     */
    protected static final String TBL_MOCA_RECENT_IM_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_RECENT_IM + IM_COLUMNS;

    protected static final String TBL_MOCA_IM_MORE_INFO_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_IM_MORE_INFO + " (" +
            "mobileno TEXT, imid TEXT, gid TEXT, rmobileno TEXT, type INTEGER, time TEXT, extra1 TEXT, " +
            "extra2 TEXT)";

    /**
     * filesize and slidecount are INTEGER. SQLite integers take up to 8 bytes, so sizes beyond the
     * 32-bit range still fit.
     */
    protected static final String TBL_MOCA_MEDIA_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_MEDIA + " (" +
            "mobileno TEXT, fileid TEXT, rmobileno TEXT, gid TEXT, displayname TEXT, isupload INTEGER, " +
            "filepath TEXT, filename TEXT, filesize INTEGER, filetype INTEGER, url TEXT, slidecount INTEGER, " +
            "status INTEGER, time TEXT, isdeleted INTEGER, ttl TEXT, expireat TEXT)";

    protected static final String TBL_MOCA_PURCHASE_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_PURCHASE + " (" +
            "pid TEXT, mobileno TEXT, featuretype INTEGER, activatedate TEXT, expirydate TEXT, " +
            "validity INTEGER, status INTEGER, syncstatus INTEGER, localip TEXT, publicip TEXT, remark TEXT)";

    protected static final String TBL_MOCA_MYSTATUS_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_MYSTATUS + " (" +
            "mobileno TEXT, sid TEXT, rmobileno TEXT, caption TEXT, text TEXT, filepath TEXT, filename TEXT, " +
            "filesize INTEGER, type INTEGER, url TEXT, status INTEGER, time TEXT, ttl TEXT, expireat TEXT, " +
            "isviewed INTEGER, mutestartat TEXT, muteendat TEXT, viewcount INTEGER, likecount INTEGER, " +
            "dislikecount INTEGER, isdeleted INTEGER, extra1 TEXT, extra2 TEXT)";

    protected static final String TBL_MOCA_MYSTATUS_MORE_INFO_CREATE_QRY = "CREATE TABLE IF NOT EXISTS " + TBL_MOCA_MYSTATUS_MORE_INFO + " (" +
            "mobileno TEXT, sid TEXT, rmobileno TEXT, type INTEGER, time TEXT, extra1 TEXT, extra2 TEXT)";
}
