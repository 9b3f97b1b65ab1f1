/*
 * Restricts what can be typed or pasted into an Android text field to ASCII letters, digits and a
 * chosen set of extra characters. The constructors set which of these classes are allowed, and
 * filter picks one mode from those flags: domain-name (email-like) input, letters with digits,
 * letters only, or digits only. filter either returns "" to drop the whole inserted range or null
 * to keep it as typed. The nested AllSmall filter instead rewrites uppercase ASCII input to
 * lowercase and keeps its spans.
 */
package com.ixrofen.apputils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class CustomInputFilter implements InputFilter {

	/**
	 * Extra characters for the shared instance below, covering the printable ASCII punctuation
	 * plus space, newline and carriage return.
	 */
	public static final String DESKTOP_KEYBOARD_SP_CHARS = " ~`!@#$%^&*()_+-={[}]|\\:;\"'<,>.?/\n\r";
	public static final String EMAIL_SP_CHARS = "_-.@";
	/**
	 * Shared instance that accepts upper and lower case ASCII letters, digits and every character
	 * of DESKTOP_KEYBOARD_SP_CHARS.
	 */
	public final static CustomInputFilter INPUTFILTER_DESKTOP_KEYBOARD_SP_CHARS = new CustomInputFilter(
			DESKTOP_KEYBOARD_SP_CHARS, true, true);
	/**
	 * Null means no extra characters are allowed; the letter and digit branches of filter check
	 * for null before calling contains.
	 */
	private String mAdditionalChars = null;
	private boolean mEnabledDomainName = false;
	private boolean mEnabledCapsLetters = false, mEnabledSmallLetters = false, mEnabledDigits = false;

	/**
	 * Both letter cases follow enableCaps here, so true allows 'a'..'z' and 'A'..'Z' and false
	 * allows neither; a null or empty string leaves mAdditionalChars null.
	 */
	public CustomInputFilter(String additionalChars, boolean enableCaps, boolean enableDigits) {
		if (!TextUtils.isEmpty(additionalChars))
			mAdditionalChars = additionalChars;

		mEnabledSmallLetters = enableCaps;
		mEnabledCapsLetters = enableCaps;
		mEnabledDigits = enableDigits;
	}

	public CustomInputFilter(String additionalChars, boolean enableCaps, boolean enableSmalls, boolean enableDigits) {
		if (!TextUtils.isEmpty(additionalChars))
			mAdditionalChars = additionalChars;

		mEnabledCapsLetters = enableCaps;
		mEnabledSmallLetters = enableSmalls;
		mEnabledDigits = enableDigits;
	}

	/**
	 * Fixes the extras to ".-_@"; with false no class flag is set, so filter falls through and
	 * accepts any input.
	 */
	public CustomInputFilter(boolean enableDomainName) {
		mAdditionalChars = ".-_@";
		mEnabledDomainName = enableDomainName;
	}

	public CustomInputFilter(boolean enableCaps, boolean enableDigits) {
		mEnabledSmallLetters = enableCaps;
		mEnabledCapsLetters = enableCaps;
		mEnabledDigits = enableDigits;
	}

	/**
	 * Rejection is all-or-nothing: pasting "ab#1" into a letters-and-digits filter whose extras
	 * lack '#' inserts nothing, not "ab1".
	 */
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		if (mEnabledDomainName) {
			// Blocks an '@' typed at the very start of the field.
			if ((dstart == 0) && (source.length() > 0) && (source.toString().charAt(0) == '@')) {
				return "";
			}

			// Once the existing text holds an '@', any further '@' in the inserted range rejects
			// the whole insert.
			boolean isDomainEntered = dest.toString().contains("@");

			for (int i = start; i < end; i++) {

				if (isLetterOrDigit(source.charAt(i))) {
					// Ok..
				} else if (source.charAt(i) == '@') {
					if (isDomainEntered) {
						// Not OK as Domain entered already and @ is blocked.
						return "";
					}
				} else {
					// Only reached in domain-name mode, where the extras are ".-_@", so '.', '-'
					// and '_' pass and anything else rejects the insert.
					if (mAdditionalChars.contains("" + source.charAt(i))) {
						continue;
					} else {
						return "";
					}
				}
			}
			return null;
		}

		// Non-alphanumeric characters must be listed in the extras; a letter of a disabled case is
		// rejected, e.g. 'b' when only capitals are on.
		if ((mEnabledCapsLetters || mEnabledSmallLetters) && mEnabledDigits) {
			for (int i = start; i < end; i++) {

				if (!isLetterOrDigit(source.charAt(i))) {

					if (mAdditionalChars == null || !mAdditionalChars.contains("" + source.charAt(i))) {
						return "";
					}
				} else {
					if (!mEnabledCapsLetters && isUpperCase(source.charAt(i))) {
						return "";
					}

					if (!mEnabledSmallLetters && isLowerCase(source.charAt(i))) {
						return "";
					}
				}
			}
		} else if (mEnabledCapsLetters || mEnabledSmallLetters) {
			// Letters-only branch: digits go through the extras check, so '7' is rejected unless
			// the extras contain it.
			for (int i = start; i < end; i++) {

				if (!isLetter(source.charAt(i))) {

					if (mAdditionalChars == null || !mAdditionalChars.contains("" + source.charAt(i))) {
						return "";
					}
				} else {
					if (!mEnabledCapsLetters && isUpperCase(source.charAt(i))) {
						return "";
					}

					if (!mEnabledSmallLetters && isLowerCase(source.charAt(i))) {
						return "";
					}
				}
			}
		} else if (mEnabledDigits) {
			// Digits-only branch: letters count as other characters and must be in the extras.
			for (int i = start; i < end; i++) {

				if (!isDigit(source.charAt(i))) {

					if (mAdditionalChars == null || !mAdditionalChars.contains("" + source.charAt(i))) {
						return "";
					}
				}
			}
		}

		// Also reached when no class flag is set, which accepts any input.
		return null;
	}

	/**
	 * Checks ASCII ranges only, so accented letters and other scripts count as neither letter nor
	 * digit.
	 */
	private static boolean isLetterOrDigit(char ch) {
		if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) {
			return true;
		}
		if ('0' <= ch && ch <= '9') {
			return true;
		}
		return false;
	}

	private static boolean isLetter(char ch) {
		if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) {
			return true;
		}
		return false;
	}

	private static boolean isDigit(char ch) {
		if ('0' <= ch && ch <= '9') {
			return true;
		}
		return false;
	}

	private static boolean isLowerCase(char ch) {
		if ('a' <= ch && ch <= 'z')
			return true;
		return false;
	}

	private static boolean isUpperCase(char ch) {
		if ('A' <= ch && ch <= 'Z')
			return true;
		return false;
	}

	public static class AllSmall implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				// On the first uppercase character, the whole range is copied and lowercased; if
				// none is found the loop ends and null keeps the input.
				if (isUpperCase(source.charAt(i))) {
					char[] v = new char[end - start];
					TextUtils.getChars(source, start, end, v, 0);
					String s = new String(v).toLowerCase();

					// Spanned sources get their spans copied onto the lowercased text so styling
					// carries over.
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(s);
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
						return sp;
					} else {
						return s;
					}
				}
			}
			return null; // keep original
		}
	}
}
