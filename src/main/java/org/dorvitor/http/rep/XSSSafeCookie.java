package org.dorvitor.http.rep;

import javax.servlet.http.Cookie;

/**
 * A cookie the bridge sends HttpOnly, out of reach of scripts.
 */
public class XSSSafeCookie extends Cookie
	{
	public XSSSafeCookie(String aName, String aValue)
		{
		super(aName, aValue);
		// Set in the constructor, so every instance is HttpOnly from the start.
		setHttpOnly(true);
		}
	}
