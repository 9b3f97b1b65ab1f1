package com.brivera.android;

// video codec list (or media formats) of Server
enum MocaVideoCodec {
    /**
     * The ordinal is the codec number sent to the server, so entries must keep this order; add new
     * ones only at the end.
     */
    NOCODEC,    // 0   No codec
    G729,       // 1   G.729
    PCMU,       // 2   G.711 ulaw
    PCMA,       // 3   G.711 alaw
    ILBC,       // 4   iLBC
    SPEEX,      // 5   Speex
    L16,        // 6   Linear PCM
    GSMFR,      // 7   GSM-FR (GSM 06.10)
    AMRNB,      // 8   AMR-NB
    V263,       // 9   H.263
    V263P,      // 10  H.263+
    V264,       // 11  H.264
    MPEG4,      // 12  MPEG-4
    APPSH,      // 13  Application sharing
    FTRAN,      // 14  MOCA File transfer
    V261,       // 15  MOCA V261 Video codec
    DSKSH,      // 16  MOCA DeskShare
    ASTRM,      // 17  MOCA AudioStreaming
    VSTRM,      // 18  MOCA Sync. VideoStreaming. (Local Album Share)
    ALBUM,      // 19  MOCA Async. VideoStreaming. --> Use Async Video (Remote Album Share)
}
