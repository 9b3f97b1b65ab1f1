/*
 * Defines integer language codes, a fixed list of supported languages and a lookup from a code to
 * an asset file name. The static block fills SUPPORTED_LANGS once at class load, ending with an
 * empty NoLang entry, and getSupportedLangs and get both read that one shared list. getLangFile
 * maps a code to a name through its switch, then checks that name against the asset names in the
 * "lang" folder, listing the folder once and caching the result in a static field. Callers get
 * back either a name backed by an asset or null.
 */
package com.ixrofen.apputils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LangCommon {

    /**
     * Special codes below the language range: NoLang is the code of the closing list entry and of
     * a Language after reset.
     */
    public static final int NoLang = 0;
    public static final int DeviceDefaultLang = 1;

    /**
     * Codes in this block run from 100 to 149 and are compared only by value, in getLangFile's
     * switch and in get, so each value must differ from every other; a repeated value would not
     * compile as a switch case.
     */
    public static final int English = 100;
    public static final int Afrikaans = 101;
    public static final int Albanian = 102;
    public static final int Arabic = 103;
    public static final int Armenian = 104;
    public static final int Bosnian = 105;
    public static final int Bulgarian = 106;
    public static final int Cantonese = 107;
    public static final int Croatian = 108;
    public static final int Czech = 109; // Cestina
    public static final int Dutch = 110; // Nederlands
    public static final int Estonian = 111; // Eesti
    public static final int Filipino = 112; // Pilipinas
    public static final int Finnish = 113; // Suomi
    public static final int French = 114; // Français
    public static final int Georgian = 115; // Kartuli
    public static final int German = 116; // Deutsch
    public static final int Greek = 117; // Ellinika
    public static final int Hebrew = 118; // Ivrit
    public static final int Hindi = 119; // हिंदी
    public static final int Hungarian = 120; // Magyar
    public static final int Indonesian = 121; // Bahasa Indonesia
    public static final int Italian = 122; // Italiano
    public static final int Japanese = 123; // 日本語
    public static final int Kannada = 124; // ಕನ್ನಡ
    public static final int Korean = 125; // 한국어 [Hangukeo]
    public static final int Latin = 126; // Latine
    public static final int Malay = 127; // Bahasa Melayu
    public static final int Malayalam = 128; // മലയാളം
    public static final int Mandarin = 129; // 简体
    public static final int Norwegian = 130; // Norsk
    public static final int Oriya = 131; // also called "Odia"
    public static final int Persian = 132; // Farsi
    public static final int Polish = 133; // Jezyk polski
    public static final int Portuguese = 134; // Português
    public static final int Romanian = 135;
    public static final int Russian = 136; // Russkij jazyk
    public static final int Sanskrit = 137;
    public static final int Spanish = 138; // Español
    public static final int Sinhalese = 139; // Sinhala
    public static final int Swahili = 140; // Kiswahili
    public static final int Swedish = 141;
    public static final int Tamil = 142;
    public static final int Telugu = 143;
    public static final int Thai = 144;
    public static final int Turkish = 145; // Turkce
    public static final int Ukrainian = 146;
    public static final int Urdu = 147;
    public static final int Uzbek = 148; // Ozbek
    public static final int Vietnamese = 149;

    /**
     * A second code range, 501 to 507, declared out of numeric order; the declaration order does
     * not matter because only the values are compared.
     */
    public static final int Bhojpuri = 503;
    public static final int Odiya = 502;
    public static final int Marathi = 501;
    public static final int Assamese = 504;
    public static final int Bengali = 505;
    public static final int Gujarati = 506;
    public static final int Punjabi = 507;

    /**
     * Ordered list returned by getSupportedLangs and scanned by get; the static block below can
     * fill it because static initializers run in textual order, so this list already exists when
     * the block runs.
     */
    private static final List<Language> SUPPORTED_LANGS = new ArrayList<>();

    static {
        // Entries reach callers of getSupportedLangs in this order; the second argument is stored
        // as given and is not decoded anywhere in this class.
        SUPPORTED_LANGS.add(new Language("English", "RW5nbGlzaA==",
                English, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Hindi", "4KS54KS/4KSo4KWN4KSm4KWA",
                Hindi, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Tamil", "4K6k4K6u4K6/4K604K+N",
                Tamil, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Marathi", "4KSu4KSw4KS+4KSg4KWA",
                Marathi, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Telugu", "4LCk4LGG4LCy4LGB4LCX4LGB",
                Telugu, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Bengali", "4Kas4Ka+4KaZ4Ka+4Kay4Ka/",
                Bengali, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Kannada", "4LKV4LKo4LON4LKo4LKh",
                Kannada, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Malayalam",
                "4LSu4LSy4LSv4LS+4LSz4LSC", Malayalam, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Sanskrit",
                "4KS44KSC4KS44KWN4KSV4KWD4KSk4KSu4KWN", Sanskrit,
                LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Gujarati", "4KqX4KuB4Kqc4Kqw4Kq+4Kqk4KuA",
                Gujarati, LANG_DIR.LANG_LTR));
        SUPPORTED_LANGS.add(new Language("Punjabi", "4Kiq4Kmw4Kic4Ki+4Kis4KmA",
                Punjabi, LANG_DIR.LANG_LTR));
        // empty entry with NoLang as the last item of the list
        SUPPORTED_LANGS.add(new Language("", "", NoLang,
                LANG_DIR.LANG_UNK));
    }

    /**
     * Text direction values a Language can carry; reset sets LANG_LTR.
     */
    public static enum LANG_DIR {LANG_LTR, LANG_RTL, LANG_UNK}

    /**
     * Plain record of one language with public, mutable fields; get and getSupportedLangs hand out
     * the shared list instances, so writing to their fields changes them for every later caller.
     */
    public static class Language {
        public String englishDisplay;
        public String displayBase64;
        public int code;
        public LANG_DIR direction;

        /**
         * Starts from the reset state, so no field is null.
         */
        public Language() {
            reset();
        }

        /**
         * Field-by-field copy; strings and the enum are immutable, so sharing their references
         * gives an independent record that a caller can change without touching the list entry.
         */
        public Language(Language l) {
            this.englishDisplay = l.englishDisplay;
            this.displayBase64 = l.displayBase64;
            this.code = l.code;
            this.direction = l.direction;
        }

        /**
         * Stores the names and code exactly as passed, with no checks; every list entry in the
         * static block is built through this constructor.
         */
        public Language(String english, String display, int code, LANG_DIR dir) {
            this.englishDisplay = english;
            this.displayBase64 = display;
            this.code = code;
            this.direction = LANG_DIR.LANG_LTR;
        }

        /**
         * Returns the record to the empty state of empty strings, code NoLang and left-to-right
         * direction.
         */
        public void reset() {
            this.englishDisplay = "";
            this.displayBase64 = "";
            this.code = NoLang;
            this.direction = LANG_DIR.LANG_LTR;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Asset names under "lang", filled by the first getLangFile call that lists a non-empty folder
     * and reused by later calls.
     */
    private static String[] mAvailableLangFiles;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private LangCommon() {
    }

    /**
     * Returns the language file name for the given language code if such a
     * file exists in the "lang" assets folder, otherwise null.
     */
    public static String getLangFile(Context context, int lang) {
        String _langFile = "";

        // Each known code maps to its English name, which is also the expected asset name; for
        // example Tamil (142) gives "Tamil". NoLang, DeviceDefaultLang and any unlisted value take
        // the default branch.
        switch (lang) {
            case Afrikaans:
                _langFile = "Afrikaans";
                break;
            case Albanian:
                _langFile = "Albanian";
                break;
            case Arabic:
                _langFile = "Arabic";
                break;
            case Armenian:
                _langFile = "Armenian";
                break;
            case Bosnian:
                _langFile = "Bosnian";
                break;
            case Bulgarian:
                _langFile = "Bulgarian";
                break;
            case Cantonese:
                _langFile = "Cantonese";
                break;
            case Croatian:
                _langFile = "Croatian";
                break;
            case Czech: // Cestina
                _langFile = "Czech";
                break;
            case Dutch: // Nederlands
                _langFile = "Dutch";
                break;
            case English:
                _langFile = "English";
                break;
            case Estonian: // Eesti
                _langFile = "Estonian";
                break;
            case Filipino: // Pilipinas
                _langFile = "Filipino";
                break;
            case Finnish: // Suomi
                _langFile = "Finnish";
                break;
            case French:
                _langFile = "French";
                break;
            case Georgian:
                _langFile = "Georgian";
                break;
            case German:
                _langFile = "German";
                break;
            case Greek:
                _langFile = "Greek";
                break;
            case Hebrew:
                _langFile = "Hebrew";
                break;
            case Hindi:
                _langFile = "Hindi";
                break;
            case Hungarian:
                _langFile = "Hungarian";
                break;
            case Indonesian:
                _langFile = "Indonesian";
                break;
            case Italian:
                _langFile = "Italian";
                break;
            case Japanese:
                _langFile = "Japanese";
                break;
            case Kannada:
                _langFile = "Kannada";
                break;
            case Korean:
                _langFile = "Korean";
                break;
            case Latin:
                _langFile = "Latin";
                break;
            case Malay:
                _langFile = "Malay";
                break;
            case Malayalam:
                _langFile = "Malayalam";
                break;
            case Mandarin:
                _langFile = "Mandarin";
                break;
            case Norwegian:
                _langFile = "Norwegian";
                break;
            case Oriya:
                _langFile = "Oriya";
                break;
            case Persian:
                _langFile = "Persian";
                break;
            case Polish:
                _langFile = "Polish";
                break;
            case Portuguese:
                _langFile = "Portuguese";
                break;
            case Romanian:
                _langFile = "Romanian";
                break;
            case Russian:
                _langFile = "Russian";
                break;
            case Sanskrit:
                _langFile = "Sanskrit";
                break;
            case Spanish:
                _langFile = "Spanish";
                break;
            case Sinhalese:
                _langFile = "Sinhalese";
                break;
            case Swahili:
                _langFile = "Swahili";
                break;
            case Swedish:
                _langFile = "Swedish";
                break;
            case Tamil:
                _langFile = "Tamil";
                break;
            case Telugu:
                _langFile = "Telugu";
                break;
            case Thai:
                _langFile = "Thai";
                break;
            case Turkish:
                _langFile = "Turkish";
                break;
            case Ukrainian:
                _langFile = "Ukrainian";
                break;
            case Urdu:
                _langFile = "Urdu";
                break;
            case Uzbek:
                _langFile = "Uzbek";
                break;
            case Vietnamese:
                _langFile = "Vietnamese";
                break;
            case Assamese:
                _langFile = "Assamese";
                break;
            case Bengali:
                _langFile = "Bengali";
                break;
            case Bhojpuri:
                _langFile = "Bhojpuri";
                break;
            case Marathi:
                _langFile = "Marathi";
                break;
            case Odiya:
                _langFile = "Odiya";
                break;
            case Gujarati:
                _langFile = "Gujarati";
                break;
            case Punjabi:
                _langFile = "Punjabi";
                break;
            default:
                _langFile = "";
                break;
        }

        try {
            // The folder is listed only while the cache is null or empty, so a folder that lists
            // no names is listed again on every call.
            if (mAvailableLangFiles == null || mAvailableLangFiles.length == 0) {
                mAvailableLangFiles = context.getAssets().list("lang");
            }
            if (mAvailableLangFiles != null && mAvailableLangFiles.length != 0) {
                for (String f : mAvailableLangFiles) {
                    // Names are compared ignoring case, but the switch's own spelling is returned:
                    // an asset listed as "hindi" makes code 119 return "Hindi". The whole name
                    // must match, so a listed name carrying an extension would not match.
                    if (f.equalsIgnoreCase(_langFile)) {
                        return _langFile;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no asset name matches and also when listing throws; the exception is
        // dropped, so the caller cannot tell the two cases apart.
        return null;
    }

    /**
     * Returns the shared list itself rather than a copy, so changes made by a caller also change
     * what get searches.
     */
    public static List<Language> getSupportedLangs() {
        return SUPPORTED_LANGS;
    }

    /**
     * Linear scan in list order returning the first entry with the code, or null; get(NoLang)
     * returns the closing empty entry, while a code absent from the list, such as French, returns
     * null.
     */
    public static Language get(int lang) {
        for (Language l : SUPPORTED_LANGS) {
            if (l.code == lang) {
                return l;
            }
        }

        return null;
    }

}
