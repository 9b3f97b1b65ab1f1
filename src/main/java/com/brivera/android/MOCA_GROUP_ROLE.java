/*
 * Member roles, whose declaration order fixes the ordinals 0 to 2 that both parsers read.
 */
package com.brivera.android;

/**
 * Group admin roles.
 */
public  enum MOCA_GROUP_ROLE {
    MOCA_GROUP_ROLE_OWNER,
    MOCA_GROUP_ROLE_MODERATOR,
    MOCA_GROUP_ROLE_PARTICIPANT;

    /**
     * Concatenating with "" turns a null argument into "null", so the switch never sees null. Any
     * string other than "0" or "1" gives participant.
     */
    public static MOCA_GROUP_ROLE get(String ordinal) {
        switch ("" + ordinal) {
            case "0":
                return MOCA_GROUP_ROLE_OWNER;

            case "1":
                return MOCA_GROUP_ROLE_MODERATOR;

            default:
                return MOCA_GROUP_ROLE_PARTICIPANT;
        }
    }
}
