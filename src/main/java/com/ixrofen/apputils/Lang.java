/*
 * Loads a UI translation table from an XML asset under lang/ into a static id-to-text map, and
 * serves lookups that fall back to caller defaults. load maps an unsupported code to English;
 * English or NoLang clears the table, so every lookup returns its default. loadSystem matches the
 * device display language against the supported list, but only when forced or after
 * setLocaleChanged. getLangs builds a display list with decoded names. All state is static and
 * shared by these calls.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Lang
{
	private static final String TAG = "Lang";
	/**
	 * The active language; its fields are copied in only after a successful table load.
	 */
	private static LangCommon.Language mLanguage = new LangCommon.Language();
	private static boolean mIsSet = false;

	public static int DEFAULT_LANG_CODE;
	private static Map<String, String> mLanguageMap = new HashMap<>();
	private static Map<String, String> mLanguageMapHeavy = new HashMap<>();
	
	private static void reset()
	{
		mLanguageMap.clear();
		mLanguageMapHeavy.clear();
		mLanguage.reset();
		mIsSet = false;
	}

	private static boolean mIsLocaleChanged = false;

	/**
	 * Returns false without work unless force is true or a locale change was flagged; the flag is
	 * cleared before matching. defaultLanguage's entry is used when no supported language matches.
	 */
	public static boolean loadSystem(Context context, boolean force, int defaultLanguage)
	{
		try
		{
			if(!force && !mIsLocaleChanged)
				return false;
			else
				mIsLocaleChanged = false;

			LangCommon.Language language = LangCommon.get(defaultLanguage);

			String displayLanguage = Locale.getDefault().getDisplayLanguage();
			if(displayLanguage == null)
				displayLanguage = "";
			if(TextUtils.isEmpty(displayLanguage))
			{
				return false;
			}

			String lang = displayLanguage.toUpperCase();
			// An encoded form of the uppercased device language is compared against an encoded
			// form of each entry's displayBase64; the first equal entry wins.
			lang = Base64.encodeToString(lang.getBytes(), Base64.DEFAULT);
			for(LangCommon.Language lan : LangCommon.getSupportedLangs())
			{
				String langStr = Base64.encodeToString(lan.displayBase64.getBytes(), Base64.DEFAULT).toUpperCase();
				langStr = Base64.encodeToString(langStr.getBytes(), Base64.DEFAULT);
				if(langStr.equals(lang))
				{
					// device language found
					language = lan;
					break;
				}
			}

			if(language != null)
				return load(context, language.code);
		}
		catch (Exception ignored) {}

		return false;
	}
	
	/**
	 * An unsupported code becomes English, so for example load(ctx, 99) with 99 not listed resets
	 * and returns true. A failed parse leaves the map cleared and mIsSet false.
	 */
	public static boolean load(Context context, int code)
	{
		int langCode = getSupportedCode(code);
		if(langCode == LangCommon.NoLang || langCode == LangCommon.English)
		{
			reset();
			return true;
		}

		String langFile = LangCommon.getLangFile(context, langCode);
		if(TextUtils.isEmpty(langFile))
			return false;

		reset();

		boolean success = loadLang(context, langFile);
		if(success)
		{
			LangCommon.Language language = LangCommon.get(langCode);
			// If the table parsed but the code has no entry, the map stays filled while mIsSet
			// stays false, so lookups still return defaults.
			if(language == null)
				return false;

			mLanguage.displayBase64 = language.displayBase64;
			mLanguage.code = language.code;
			mLanguage.direction = language.direction;
			mIsSet = true;
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns code if some supported entry has it, otherwise English, including when the list is
	 * null or empty.
	 */
	private static int getSupportedCode(int code)
	{
		int langCode = LangCommon.English;
		List<LangCommon.Language> langList = LangCommon.getSupportedLangs();
		if(langList == null || langList.size() == 0)
			return langCode;

		for (LangCommon.Language lang : langList)
			if (lang.code == code)
			{
				langCode = code;
				break;
			}

		return langCode;
	}
	
	public static LangCommon.Language getLanguage()
	{
		return mLanguage;
	}

	public static boolean isSet()
	{
		return mIsSet;
	}

	public static boolean isSet(int langCode)
	{
		return mIsSet && mLanguage != null && mLanguage.code == langCode;
	}
	
	/**
	 * A missing key, an empty id, or no loaded language all yield defaultTxt.
	 */
	public static String getText(String id, String defaultTxt)
	{
		if (mIsSet && id != null && id.length() != 0)
		{
			String txt = mLanguageMap.get(id);
			if(txt != null)
				return txt;
		}
		
		return defaultTxt;
	}
	
	public static String getText(String id, String defaultTxt, String... values)
	{
		try
		{
			if (mIsSet)
			{
				String txt = mLanguageMap.get(id);
				if(txt != null)
				{
					if(id.equals("M761") || id.equals("M12"))
						txt = txt.replace("%d", "%s"); // values are passed as strings
					return String.format(txt, values);
				}
			}
		}
		catch (Exception ignored) {}

		// Reached when nothing is loaded, the key is missing, or formatting the translation threw.
		return String.format(defaultTxt, values);
	}

	private static boolean loadLang(Context context, String file)
	{
		try
		{
			mLanguageMap.clear();
			mLanguageMapHeavy.clear();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			
			String path = "lang/" + file;
			parser.setInput(context.getAssets().open(path), null);
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// Each start tag's name becomes a key and its immediate text the value; a
						// tag with no direct text is stored with an empty string.
						String key = parser.getName();
						String value = "";
						// The event read here is consumed, so the loop's next() at the bottom
						// moves past it.
						if (parser.next() == XmlPullParser.TEXT)
						{
							value = parser.getText();
							if(value != null && value.length() != 0)
							{
								// A value equal to this literal is not stored, so lookups for that
								// key fall back to the caller's default.
								if(value.equals("DQ=="))
								{
									eventType = parser.next();
									// eventType already holds the next event, so the loop
									// continues without calling next() again.
									continue;
								}
								value = AppUtils.base64Decode(value);
							}
						}
						mLanguageMap.put(key, value);
						break;
				}
				
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Entries are copied, so decoding display names never changes the shared supported list.
	 * NoLang is skipped, and the device-default entry is labelled with the current locale's
	 * language name.
	 */
	public static List<LangCommon.Language> getLangs(boolean sorted)
	{
		List<LangCommon.Language> languageList = new ArrayList<>();
		List<LangCommon.Language> languages = LangCommon.getSupportedLangs();
		if(languages == null || languages.size() == 0)
			return languageList;

		for(LangCommon.Language base64Language : languages)
		{
			if(base64Language.code == LangCommon.NoLang)
				continue;

			LangCommon.Language language = new LangCommon.Language(base64Language);

			if(language.code == LangCommon.DeviceDefaultLang)
			{
				String displayLanguage = Locale.getDefault().getDisplayLanguage();
				language.displayBase64 = "Device (" + displayLanguage + ")";
			}
			else
			{
				try
				{
					// convert from base64
					if(!TextUtils.isEmpty(base64Language.displayBase64))
						language.displayBase64 = new String(Base64.decode(base64Language.displayBase64.getBytes(), Base64.DEFAULT));
				}
				catch(Exception ignored){}
			}

			languageList.add(language);
		}

		if(sorted)
			Collections.sort(languageList, new Comparator<LangCommon.Language>()
			{
				@Override
				public int compare(LangCommon.Language lhs, LangCommon.Language rhs)
				{
					// Sorting uses the English name, so order does not depend on the decoded
					// native names.
					return lhs.englishDisplay.compareToIgnoreCase(rhs.englishDisplay); // sort by english text
				}
			});

		return languageList;
	}

	public static void setLocaleChanged()
	{
		mIsLocaleChanged = true;
	}
}
