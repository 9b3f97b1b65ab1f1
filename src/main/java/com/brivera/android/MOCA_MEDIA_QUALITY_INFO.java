/*
 * Holds one media-quality event of a call as immutable values. Audio and video flags are worked
 * out once in the constructor by comparing what, ignoring case, with "audio" and "video". The
 * argument what must be non-null, and any other value leaves both flags false.
 */
package com.brivera.android;

public class MOCA_MEDIA_QUALITY_INFO
{
    private final String mWhat;
    private final String mCallId;
    private final String mEvent;
    private final int mData;
    private final boolean mIsAudio;
    private final boolean mIsVideo;

    public MOCA_MEDIA_QUALITY_INFO(String what, String callId, String event, int data)
    {
        mWhat=what;

        mCallId=callId;
        mEvent=event;
        mData=data;
        mIsAudio=what.equalsIgnoreCase("audio");
        mIsVideo=what.equalsIgnoreCase("video");
    }

    public boolean isAudio()
    {
        return mIsAudio;
    }

    public boolean isVideo()
    {
        return mIsVideo;
    }

    public String getWhat()
    {
        return mWhat;
    }

    public String getCallId()
    {
        return mCallId;
    }

    public String getEvent()
    {
        return mEvent;
    }

    public int getData()
    {
        return mData;
    }

    @Override
    public String toString() {
        return "";
    }
}
