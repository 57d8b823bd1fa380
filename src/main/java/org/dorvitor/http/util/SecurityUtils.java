/*
 * Copies each field of a servlet cookie into a Jetty HttpCookie, with the HttpOnly flag forced on
 * whatever the cookie says.
 */
package org.dorvitor.http.util;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.http.HttpCookie;

public class SecurityUtils
	{
	/** The cookie as Jetty's, marked HttpOnly. */
	public static HttpCookie convertToHttpOnlyJettyCookie(Cookie aCookie)
		{
		return new HttpCookie(aCookie.getName(), aCookie.getValue(), aCookie.getDomain(), aCookie.getPath(), aCookie.getMaxAge(), true,
				aCookie.getSecure(), aCookie.getComment(), aCookie.getVersion());
		}
	}
