/*
 * Models a shared map location: coordinates, a zoom level and optional address parts. Sending and
 * receiving follow the same scheme as contact sharing: getSendMsg serializes to Base64-encoded
 * XML, and isLocationMsg, get and parse reverse it. updateAddress fills the address parts by
 * reverse geocoding. getDisplayMsg, getDisplayPushMsg and getAddress render them. A coordinate of
 * -1 marks an unknown value for parse, getStaticMapUrl and isValidLocation. A static slot passes
 * one location to the chat view.
 */
package com.ixrofen.apputils;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.MainActivity;

import java.util.List;

public class ShareLocation
{
	private static final String TAG = "ShareLocation";
	private static final String PREFIX_MSG = "["+MainActivity.getAppName(1)+"_app_location]";

	public double lat;
	public double lgn;
	/**
	 * Default zoom; parse and getStaticMapUrl also fall back to 15.
	 */
	public int zoomLevel = 15;
	public String user;
	public String displayName;
	private String local, city, state, country;
	private String locationMsg = null;

	/**
	 * Created lazily on first lookup and then shared by all instances.
	 */
	private static Geocoder mGeoCoder = null;

	public ShareLocation(double lat, double lgn)
	{
		this.lat = lat;
		this.lgn = lgn;
	}

	public void updateAddress()
	{
		try
		{
			if (mGeoCoder == null)
			{
				mGeoCoder = new Geocoder(MainActivity.getThis());
			}
			// Only the first match is used; any exception, or an empty result, leaves the address
			// fields unchanged.
			List<Address> addresses = mGeoCoder.getFromLocation(lat, lgn, 1);
			if (addresses != null && addresses.size() != 0)
			{
				Address address = addresses.get(0);
				local = address.getSubLocality();
				city = address.getLocality();
				state = address.getAdminArea();
				country = address.getCountryName();
			}
		}
		catch (Exception e)
		{}
	}
		
	public String getDisplayMsg()
	{
		StringBuilder buff = new StringBuilder();

		if (!TextUtils.isEmpty(local))
		{
			// For example, local "Soho" and city "London" give "<b>Soho, </b><b>London</b>".
			buff.append("<b>").append(TextUtils.htmlEncode(local)).append(", ").append("</b>");
		}

		if (!TextUtils.isEmpty(city))
		{
			buff.append("<b>").append(TextUtils.htmlEncode(city)).append("</b>");
		}

		if (!TextUtils.isEmpty(state))
		{
			buff.append("<br/>").append(TextUtils.htmlEncode(state)).append(", ");
		}

		// The country starts a new line only when there is no state; otherwise it follows "state,
		// ", e.g. "<br/>CA, USA".
		if (!TextUtils.isEmpty(country))
		{
			if (TextUtils.isEmpty(state))
			{
				buff.append("<br/>").append(TextUtils.htmlEncode(country));
			}
			else
			{
				buff.append(TextUtils.htmlEncode(country));
			}
		}

		return buff.toString();
	}

	public String getDisplayPushMsg()
	{
		StringBuilder buff = new StringBuilder();

		if (!TextUtils.isEmpty(local))
		{
			buff.append(local).append(", ");
		}

		if (!TextUtils.isEmpty(city))
		{
			buff.append(city);
		}
		return buff.toString();
	}

	public static boolean isLocationMsg(String message)
	{
		return isLocationMsg(null, message);
	}
	
	public static boolean isLocationMsg(AppCommon.ChatMsg chatMessage, String message)
	{
		if (TextUtils.isEmpty(message))
			return false;

		if (message.startsWith(PREFIX_MSG))
			return true;

		if (ChatUtils.isExchangeMsg(message))
		{
			ShareLocation checkLocation = parse(chatMessage, message, true);
			if (checkLocation != null)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static ShareLocation get(String message)
	{
		return get(false, message);
	}
	
	public static ShareLocation get(boolean force, String message)
	{
		if (TextUtils.isEmpty(message))
			return null;

		
		if (message.startsWith(PREFIX_MSG))
		{
			message = message.replace(PREFIX_MSG, "");
			return parse(message, false);
		}
		else
		if (force || ChatUtils.isExchangeMsg(message))
		{
			return parse(message, false);
		}

		return null;
	}

	private static ShareLocation parse(String locationMsg, boolean checkForLocation)
	{
		return parse(null, locationMsg, checkForLocation);
	}
	
	private static ShareLocation parse(AppCommon.ChatMsg chatMsg, String locationMsg, boolean checkForLocation)
	{
		ShareLocation newLocation = null;
		try
		{
			String tempLat = MyUtils.getValue(locationMsg, "lat");
			// A missing lat tag means the text is taken as Base64 and decoded first.
			if (TextUtils.isEmpty(tempLat))
			{
				locationMsg = AppUtils.base64Decode(chatMsg, locationMsg);
			}

			if (TextUtils.isEmpty(locationMsg))
			{
				return null;
			}
			
			if (checkForLocation)
			{
				// The check only looks for "<lat>" and the text "lgn"; the (-1, -1) result is a
				// marker that callers test for null.
				if (locationMsg.contains("<lat>")
				&&  locationMsg.contains("lgn"))
				{
					return new ShareLocation(-1, -1);
				}
				return null;
			}
			
			String lat = MyUtils.getValue(locationMsg, "lat");
			String lgn = MyUtils.getValue(locationMsg, "lgn");
			if (lat == null || lgn == null)
			{
				return null;
			}

			// Unparsable numbers become -1, the sentinel that isValidLocation and getStaticMapUrl
			// treat as unknown.
			double dblLat = MyUtils.getDouble(lat, -1);
			double dblLgn = MyUtils.getDouble(lgn, -1);

			// A missing or unreadable zoom tag gives 15.
			int zoomLevel = MyUtils.getInt(MyUtils.getValue(locationMsg, "zoom"), 15);

			newLocation = new ShareLocation(dblLat, dblLgn);
			newLocation.locationMsg = locationMsg;
			newLocation.zoomLevel = zoomLevel;

			newLocation.local = MyUtils.getValue(locationMsg, "local");
			newLocation.city = MyUtils.getValue(locationMsg, "city");
			newLocation.state = MyUtils.getValue(locationMsg, "state");
			newLocation.country = MyUtils.getValue(locationMsg, "country");
		}
		catch (Exception e)
		{}
		// An exception before construction yields null; one while reading the address tags returns
		// the location with those fields unset.
		return newLocation;
	}

	public String getSendMsg()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<location>");
		xml.append("<lat>").append(lat).append("</lat>");
		xml.append("<lgn>").append(lgn).append("</lgn>");
		// A zoom of 0 or less is left out, so the receiver falls back to 15.
		if (zoomLevel > 0)
		{
			xml.append("<zoom>").append(zoomLevel).append("</zoom>");
		}
		if (!TextUtils.isEmpty(local)) xml.append("<local>").append(local).append("</local>");
		if (!TextUtils.isEmpty(city)) xml.append("<city>").append(city).append("</city>");
		if (!TextUtils.isEmpty(state)) xml.append("<state>").append(state).append("</state>");
		if (!TextUtils.isEmpty(country)) xml.append("<country>").append(country).append("</country>");
		xml.append("</location>");
		String locationMsg = AppUtils.base64Encode(xml.toString(), true);
		if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX)
		{
			return locationMsg;
		}
		else
		{
			return PREFIX_MSG + locationMsg;
		}
	}

	/**
	 * level chooses how many address parts follow the heading: 1 adds local, 2 city, 3 state, 4
	 * country. For example, level 2 with "Soho" and "London" gives "Location shared\nSoho,
	 * London".
	 */
	public String getAddress(boolean includeLatLgn, int level)
	{
		StringBuilder buff = new StringBuilder();
		buff.append("Location shared");

		if (level >= 1 && !TextUtils.isEmpty(local))
		{
			buff.append("\n").append(local);
		}

		if (level >= 2 && !TextUtils.isEmpty(city))
		{
			if (buff.length() != 0)
			{
				buff.append(", ");
			}
			buff.append(city);
		}

		if (level >= 3 && !TextUtils.isEmpty(state))
		{
			if (buff.length() != 0)
			{
				buff.append(", ");
			}
			buff.append(state);
		}
		
		if (level >= 4 && !TextUtils.isEmpty(country))
		{
			if (buff.length() != 0)
			{
				buff.append(", ");
			}
			buff.append(country);
		}

		// Coordinates go on their own line when at least one is nonzero and includeLatLgn is set,
		// e.g. "\n51.5,-0.1".
		if ((lat != 0 || lgn != 0) 
		&& 	(includeLatLgn 
			|| (buff.length() == 0))
		)
		{
			if (buff.length() != 0)
			{
				buff.append("\n");
			}
			buff.append(lat).append(",").append(lgn);
		}
		return buff.toString();
	}

	public String getStaticMapUrl(double lat, double lgn, int zoom)
	{
		// Uses the parameters, not the fields; -1 in either one means there is no map.
		if (lat == -1 || lgn == -1)
		{
			return null;
		}

		if (zoom <= 0)
		{
			zoom = 15;
		}

		if (!TextUtils.isEmpty(MainActivity.mLoginInfo.staticMapUrl))
		{
			// The server-provided URL takes only the coordinates; zoom and size apply only to the
			// fallback.
			return MainActivity.mLoginInfo.staticMapUrl + "?latitude=" + lat + "&longitude=" + lgn;
		}

		// fall back to the Google static map
		return "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lgn + "&zoom=" + zoom + "&size=200x200&sensor=false";
	}
	
	/**
	 * A single app-wide slot that holds the location most recently set for the chat view.
	 */
	private static ShareLocation mLocation = null;
	public static void setChatViewSendLocation(ShareLocation location)
	{
		mLocation = location;
	}
	
	public static ShareLocation getChatViewSendLocation()
	{
		return mLocation;
	}
	
	public boolean isValidLocation()
	{
		// A location is invalid only when both coordinates are 0 or -1; (0, -1) is invalid but (0,
		// 12.3) is valid.
		if ((lat == -1 || lat == 0)
		&&	(lgn == -1 || lgn == 0)
			)
		{
			return false;
		}
		return true;
	}

	public String toString()
	{
		return "";
	}
}
