/*
 * Finds links in chat text and either underlines them for display or lists them for a choice
 * dialog. Text may hold HTML anchors: grabHTMLLinks pulls each anchor's href and inner text, and
 * addClickablePart turns the message into plain text and underlines, and optionally colours, the
 * anchor texts. When there are no anchors it marks every phone, web or email match instead.
 * getHyperlinks merges anchor links with plain matches into one list without repeats, which
 * showHyperLinkOptionDialog hands to a dialog held in a static field, so one dialog is referenced
 * at a time. The other methods judge a single string as a link, web link, email or phone, or pick
 * video URLs by extension.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.widget.TextView;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.dialogs.HyperlinkOptionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyperlinkUtil {
    private static final String TAG = "HyperlinkUtil";
    /**
     * Alternatives are tried left to right at each start position, so where a phone match and a
     * web or email match begin at the same place, the phone alternative is taken.
     */
    private static final Pattern PATTERN_HYPERLINK = Pattern.compile(android.util.Patterns.PHONE + "|" + android.util.Patterns.WEB_URL + "|" + android.util.Patterns.EMAIL_ADDRESS);
    private static final Pattern PATTERN_WEBLINK = android.util.Patterns.WEB_URL;
    /**
     * Group 1 is the raw attribute text after "<a" and group 2 the inner content. The lazy group
     * keeps two anchors on one line apart, and since '.' does not match a newline, an anchor whose
     * content spans lines is not found.
     */
    private static Pattern PATTERN_HTML_ANCHOR_TAG = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
    /**
     * Group 1 is the href value as written, quotes included; the quotes are removed when links
     * are taken from it.
     */
    private static Pattern PATTERN_HTML_HREF_LINK = Pattern.compile("\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))");

    /**
     * Replaced on each show and cleared by dismissHyperLinkOptionDialog.
     */
    private static HyperlinkOptionDialog mHyperlinkOptionDialog;
    /**
     * With no prefix, only the message is shown; a color of -1 adds no colour span, so links are
     * only underlined.
     */
    public static void setHyperlink(TextView tv, Object obj, int color) {
        tv.setText(addClickablePart(null, obj, color), TextView.BufferType.SPANNABLE);
        tv.setFocusable(false);
    }
    public static void setHyperlink(TextView tv, String str, Object obj, int color) {
        tv.setText(addClickablePart(str, obj, color), TextView.BufferType.SPANNABLE);
        tv.setFocusable(false);
    }
    /**
     * Parses prefix plus message as HTML and keeps only its plain text, so tags vanish and
     * entities are decoded. Anchors are looked for in the raw message only, but their texts are
     * searched in the whole displayed text, prefix included.
     */
    private static SpannableStringBuilder addClickablePart(String str, Object obj, int color) {
        String text = obj instanceof AppCommon.ChatMsg ? ((AppCommon.ChatMsg)obj).msg : obj.toString();
        String str_html = Html.fromHtml((str == null ? "" : str) + text).toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(str_html);
        String lastLinkText = null;
        List<AppCommon.HtmlLink> htmlLinkList = grabHTMLLinks(text);
        if(htmlLinkList.size() > 0) {
            for (AppCommon.HtmlLink htmlLink : htmlLinkList) {
                // Every occurrence of the anchor's text is marked, not only the one inside the
                // anchor: "see <a href='x'>here</a>, click here" shows as "see here, click here"
                // with both "here"s underlined.
                int ix = str_html.indexOf(lastLinkText = htmlLink.linkText, 0);
                while (ix != -1) {
                    spannable.setSpan(new UnderlineSpan(), ix, ix + htmlLink.linkText.length(), 0);
                    if(color != -1) {
                        // INCLUSIVE_INCLUSIVE lets the colour span grow over text inserted at
                        // either of its edges.
                        spannable.setSpan(new ForegroundColorSpan(color), ix, ix + htmlLink.linkText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    // Searching again from ix + 1 also finds occurrences that overlap the previous
                    // one.
                    ix = str_html.indexOf(lastLinkText, ix + 1);
                }
            }
        } else {
            // find hyperlinks
            Matcher htmlMatcher = PATTERN_HYPERLINK.matcher(str_html);
            // Matches are found in the displayed text, so their positions line up with the
            // spannable.
            while (htmlMatcher.find()) {
                spannable.setSpan(new UnderlineSpan(), htmlMatcher.start(),
                        htmlMatcher.end(), 0);
                if(color != -1) {
                    spannable.setSpan(new ForegroundColorSpan(color), htmlMatcher.start(), htmlMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        return spannable;
    }

    /**
     * True when a phone, web or email match occurs anywhere in the string, not only when the whole
     * string is a link; null or empty gives false.
     */
    public static boolean isHyperLink(String chatMsg) {
        if(TextUtils.isEmpty(chatMsg)) return false;
        Matcher matcher = PATTERN_HYPERLINK.matcher(chatMsg);
        return matcher.find();
    }

    /**
     * Email is tried before phone; either one found anywhere in the string returns true.
     */
    public static boolean isEmailPhoneLink(String chatMsg) {
        if(TextUtils.isEmpty(chatMsg)) return false;
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(chatMsg);
        if(matcher.find()) {
            return true;
        }

        matcher = Patterns.PHONE.matcher(chatMsg);
        return matcher.find();
    }

    /**
     * Returns anchor links first, then plain phone, web and email matches in the order found, each
     * link once. The first anchor with a given href wins; later anchors with that href but other
     * text are dropped.
     */
    public static List<AppCommon.HtmlLink> getHyperlinks(String msg) {
        List<AppCommon.HtmlLink> hyperlinks = new ArrayList<AppCommon.HtmlLink>();

        List<String> htmlLinks = null;
        List<AppCommon.HtmlLink> htmlLinkList = grabHTMLLinks(msg);

        for(AppCommon.HtmlLink htmlLink: htmlLinkList) {
            if(htmlLinks == null)
                htmlLinks = new ArrayList<String>();
            if(htmlLinks.contains(htmlLink.link)) continue;
            htmlLinks.add(htmlLink.link);
            hyperlinks.add(htmlLink);
        }
        // Plain matches are searched in the raw message, markup included, so an href written out
        // in full is matched again and skipped as a repeat of its anchor entry.
        Matcher matcher_non_html_web = PATTERN_HYPERLINK.matcher(msg);
        while(matcher_non_html_web.find()) {
            String url = msg.substring(matcher_non_html_web.start(), matcher_non_html_web.end());
            String link = url;
            // A match right after '@' gets "@" in front of its display text and of its
            // repeat-check key, while its link stays the bare match: a match "abc" preceded by '@'
            // gives link "abc" and text "@abc".
            if(matcher_non_html_web.start() > 0 && msg.charAt(matcher_non_html_web.start()-1) == '@') {
                link = "@" + url;
            }
            if(htmlLinks == null)
                htmlLinks = new ArrayList<String>();
            if(htmlLinks.contains(link)) continue;
            htmlLinks.add(link);
            AppCommon.HtmlLink htmlLink = new AppCommon.HtmlLink();
            htmlLink.setLink(url);
            htmlLink.setLinkText(link);
            hyperlinks.add(htmlLink);
        }
        return hyperlinks;
    }

    /**
     * Rejects null or empty strings, strings with any email or phone match, and lengths outside 5
     * to 128 before any web check. Then the web pattern is tried, with the scheme-based
     * extractUrls as a fallback.
     */
    public static boolean isChatUrlWebLink(String url) {
        if(TextUtils.isEmpty(url)) return false;
        if(isEmailPhoneLink(url)) return false;
        if(url.length() <= 4 || url.length() > 128) return false;
        Matcher matcher = PATTERN_WEBLINK.matcher(url);
        if(matcher.find()) return true;
        List<String> urls = extractUrls(url);
        return urls.size() > 0;
    }

    public static boolean isLink(String link){
        Pattern pattern = Pattern.compile("(http://|https://)?(www\\.)?([a-zA-Z0-9]+)\\.[a-zA-Z0-9]*\\.?[a-z]{3}\\.?([a-z]+)?");
        if(link==null){
            return false;
        }
        Matcher matcher = pattern.matcher(link);

        if(matcher.matches()){
            return  true;
        }else{
            return false;
        }
    }

    /**
     * Returns every match in the order found, repeats kept, or an empty list. A URL must start
     * with one of the listed schemes in any letter case, then ':' and one or more "//" or
     * single-backslash groups; the pattern is compiled on each call.
     */
    public static List<String> extractUrls(String text)
    {
        List<String> containedUrls = new ArrayList<>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(text);

        while (urlMatcher.find())
        {
            containedUrls.add(text.substring(urlMatcher.start(0), urlMatcher.end(0)));
        }

        return containedUrls;
    }

    public static List<String> getWebHyperlinks(String msg) {
        List<String> hyperlinks = new ArrayList<String>();
        Matcher matcher = PATTERN_WEBLINK.matcher(msg);
        while(matcher.find()) {
            String webUrl = msg.substring(matcher.start(), matcher.end());
            if(hyperlinks.contains(webUrl)) continue;
            String fileType = getFileTypeFromURL(webUrl);
            if (!TextUtils.isEmpty(fileType) && fileType.equalsIgnoreCase("video")) {
                hyperlinks.add(webUrl);
            }

        }

        return hyperlinks;
    }

    /**
     * Returns "video" or an empty string. split drops trailing empty pieces, so "a.mp4." is judged
     * by "mp4", and only a string made of dots gives length 0.
     */
    private static String getFileTypeFromURL(String mediaFile) {
        String[] type = mediaFile.split("\\.");
        if (type.length == 0) {
            return "";
        } else {
            String fileExt = type[type.length - 1];
            if (fileExt.equals("mp4") || fileExt.equals("flv") || fileExt.equals("m4a") || fileExt.equals("3gp") || fileExt.equals("mkv")) {
                return "video";
            }
        }
        return "";
    }

    /**
     * Adds one entry for each href found inside each anchor. Any quotes around each entry's link
     * are removed.
     */
    public static List<AppCommon.HtmlLink> grabHTMLLinks(final String html)
    {
        List<AppCommon.HtmlLink> result = new ArrayList<AppCommon.HtmlLink>();

        Matcher m = PATTERN_HTML_ANCHOR_TAG.matcher(html);

        while (m.find())
        {
            String href = m.group(1);
            // The link text is the raw inner content, so markup inside the anchor stays in it.
            String linkTxt = m.group(2);

            Matcher m2 = PATTERN_HTML_HREF_LINK.matcher(href);

            while (m2.find())
            {
                String link = m2.group(1);
                // Only the first character is checked, and one character is cut from each end:
                // "\"a.html\"" becomes a.html, while an unquoted a.html stays whole. The length
                // check guards the substring call.
                if (link.length() >= 2 && (link.charAt(0) == '"' || link.charAt(0) == '\'')) {
                    link = link.substring(1, link.length() - 1);
                }
                AppCommon.HtmlLink htmlLink = new AppCommon.HtmlLink();
                htmlLink.setLink(link);
                htmlLink.setLinkText(linkTxt);
                result.add(htmlLink);
            }
        }

        return result;
    }

    /**
     * When the message has no links nothing happens and any open dialog stays; otherwise the
     * previous dialog is closed before a new one on MainActivity.getThis() is shown.
     */
    public static void showHyperLinkOptionDialog(String msg) {
        List<AppCommon.HtmlLink> htmlLinkList = getHyperlinks(msg);
        if(htmlLinkList.size() == 0) return;
        dismissHyperLinkOptionDialog();
        mHyperlinkOptionDialog = new HyperlinkOptionDialog(MainActivity.getThis());
        mHyperlinkOptionDialog.setData(htmlLinkList);
        mHyperlinkOptionDialog.show();
    }

    /**
     * Same as the overload above, but the dialog is built on the caller's context.
     */
    public static void showHyperLinkOptionDialog(Context context, String msg) {
        List<AppCommon.HtmlLink> htmlLinkList = getHyperlinks(msg);
        if(htmlLinkList.size() == 0) return;
        dismissHyperLinkOptionDialog();
        mHyperlinkOptionDialog = new HyperlinkOptionDialog(context);
        mHyperlinkOptionDialog.setData(htmlLinkList);
        mHyperlinkOptionDialog.show();
    }

    /**
     * The reference is cleared even when the dialog was already hidden, so no stale dialog is
     * kept.
     */
    public static void dismissHyperLinkOptionDialog() {
        if(mHyperlinkOptionDialog != null) {
            if(mHyperlinkOptionDialog.isShowing()) {
                mHyperlinkOptionDialog.dismiss();
            }
            mHyperlinkOptionDialog = null;
        }
    }

}
