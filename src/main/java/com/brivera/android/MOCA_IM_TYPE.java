/*
 * Instant message kinds; the five from File to DocShare carry files.
 */
package com.brivera.android;

/**
 * Im message type.
 * */
public enum MOCA_IM_TYPE {
    Text,
    File,
    Picture,
    Audio,
    Video,
    DocShare,
    UiInfo,
    UiError
}
