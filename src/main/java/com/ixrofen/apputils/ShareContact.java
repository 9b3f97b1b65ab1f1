/*
 * Builds and recognizes chat messages that share a contact. getSendMsg wraps the name, number and
 * invite flag in a small XML block, Base64-encodes it through AppUtils and adds a tag prefix
 * unless AppConfig enables the new exchange format. On receipt, isContactMsg and get accept either
 * prefixed text or an exchange message. They hand it to parse, which reads the fields with
 * MyUtils.getValue and decodes Base64 when the plain text has no name. The display methods render
 * a parsed contact as HTML or as plain text.
 */
package com.ixrofen.apputils;

import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.MainActivity;

public class ShareContact
{
	private static final String TAG = "ShareContact";
	/**
	 * Built once at class load from the app name, and shared by sending and recognition.
	 */
	private static final String PREFIX_MSG = "["+MainActivity.getAppName(1)+"_app_contact]";

	public String name;
	public String number;
	public boolean isInvite;
	/**
	 * Decoded message text stored by parse; it stays null for contacts made with the public
	 * constructor.
	 */
	private String contactMsg = null;

	public ShareContact(String name, String number, boolean isInvite)
	{
		this.name = name;
		this.number = number;
		this.isInvite = isInvite;
	}

	public String getDisplayMsg()
	{
		// Both fields are required; otherwise a fixed notice is shown in place of the contact.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
		{
			return "<b>Contact Share</b>" + "<br/>" + "This message not supported in this version";
		}

		StringBuilder buff = new StringBuilder();
		// Values are HTML-escaped because the result is markup with bold and line-break tags.
		buff.append("<b>").append(TextUtils.htmlEncode(name)).append("</b>");
		buff.append("<br/>").append(TextUtils.htmlEncode(number));
		return buff.toString();
	}

	public String getDisplayPushMsg()
	{
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
		{
			return "Contact Share" + " - " + "This message not supported in this version";
		}

		return name + " - " + number;
	}

	public String getSendMsg()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<contact>");
		xml.append("<name>").append(name).append("</name>");
		xml.append("<number>").append(number).append("</number>");
		xml.append("<ismocainvite>").append(isInvite).append("</ismocainvite>");
		xml.append("</contact>");
		String contactMsg = AppUtils.base64Encode(xml.toString(), true);
		if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX)
		{
			return contactMsg;
		}
		else
		{
			return PREFIX_MSG + contactMsg;
		}
	}

	public static boolean isContactMsg(String message)
	{
		return isContactMsg(null, message);
	}
	
	public static boolean isContactMsg(AppCommon.ChatMsg chatMessage, String message)
	{
		if (TextUtils.isEmpty(message))
			return false;

		// A prefixed message is accepted without being parsed.
		if ((message.startsWith(PREFIX_MSG)))
			return true;

		if (ChatUtils.isExchangeMsg(message))
		{
			// A check-only parse needs just a name, so a message without a number still counts as
			// a contact here.
			ShareContact tempContact = parse(chatMessage, message, true);
			if (tempContact != null)
			{
				return true;
			}
		}

		return false;
	}

	public static ShareContact get(String message)
	{
		return get(false, message);
	}
	
	public static ShareContact get(boolean force, String message)
	{
		if (TextUtils.isEmpty(message))
			return null;

		if (message.startsWith(PREFIX_MSG))
		{
			// replace strips every occurrence of the prefix, not only the leading one.
			message = message.replace(PREFIX_MSG, "");
			return parse(message, false);
		}
		else
		if (force || ChatUtils.isExchangeMsg(message))
		{
			// force skips the exchange-format test and parses any non-empty text.
			return parse(message, false);
		}

		return null;
	}

	private static ShareContact parse(String contactMsg, boolean thisIsCheckOnly)
	{
		return parse(null, contactMsg, thisIsCheckOnly);
	}
	
	private static ShareContact parse(AppCommon.ChatMsg chatMsg, String contactMsg, boolean thisIsCheckOnly)
	{
		try
		{
			// The raw text is tried first; a missing or empty name means the text is taken as
			// Base64 and decoded with the chat message as context.
			String name = MyUtils.getValue(contactMsg, "name");
			if (TextUtils.isEmpty(name))
			{
				contactMsg = AppUtils.base64Decode(chatMsg, contactMsg);
				name = MyUtils.getValue(contactMsg, "name");
			}
			
			if (thisIsCheckOnly)
			{
				if (name != null)
				{
					// The "-" number is a placeholder; callers of the check only test the result
					// for null.
					return new ShareContact(name, "-", false);
				}
				return null;
			}
			
			String number = MyUtils.getValue(contactMsg, "number");
			// The name and number tags are both required; the invite flag falls back to false when
			// its tag is absent or unreadable.
			if (name == null || number == null)
			{
				return null;
			}
			String ismocainvite = MyUtils.getValue(contactMsg, "ismocainvite");
			boolean isInvite = MyUtils.getBoolean(ismocainvite, false);
			ShareContact contact = new ShareContact(name, number, isInvite);
			contact.contactMsg = contactMsg;
			return contact;
		}
		catch (Exception e)	{}

		// Any exception while decoding or reading fields yields null, the same as a rejected
		// message.
		return null;
	}

	public String toString()
	{
		return "";
	}
}
