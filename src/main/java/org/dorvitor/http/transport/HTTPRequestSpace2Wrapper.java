package org.dorvitor.http.transport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.container.IKernel;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * The per-request space: binds one HTTP request to the bridge's HTTPRequestSpace2 and gathers the
 * response metadata that the inner response carries in its headers.
 */
public class HTTPRequestSpace2Wrapper implements ISpace
	{
	private static final String HEADER = "httpResponse:/header/";
	private final HTTPRequestSpace2 mSpace;
	private final HTTPBridgeOverlayConfig mConfig;
	private final NKWebSocket mWebSocket;
	private HTTPRequestResponseRepresentation mRepresentation;
	/**
	 * These maps keep insertion order, so headers and cookies come back in the order the inner
	 * response gave them.
	 */
	private final Map<String, Object> mHeaders = new LinkedHashMap<>();
	private final Map<String, Cookie> mCookies = new LinkedHashMap<>();
	private String mRedirect;
	/**
	 * The code stays 200 unless the inner response sets httpResponse:/code.
	 */
	private int mCode = HttpServletResponse.SC_OK;

	public HTTPRequestSpace2Wrapper(HTTPBridgeOverlay aOverlay, HTTPRequestSpace2 aSpace, HTTPRequestResponseRepresentation aRepresentation, HTTPBridgeOverlayConfig aConfig, NKWebSocket aWebSocket)
		{
		mSpace = aSpace;
		mRepresentation = aRepresentation;
		mConfig = aConfig;
		mWebSocket = aWebSocket;
		}

	/** A WebSocket's wrapper leaves the config when its socket closes. */
	public void onCommissionSpace(IKernel aKernel)
		{
		if (mWebSocket != null)
			{
			mWebSocket.setOnClose(() -> mConfig.remove(this));
			}
		}

	public IEndpoint resolve(INKFResolutionContext aContext, Map<String, String> aArguments)
		{
		// After releaseReferences nothing resolves here. The config's defaultPostParamEncoding
		// applies only when the request names no charset.
		return mRepresentation == null ? null : mSpace.resolve(aContext, mRepresentation.getHttpRequest(), mConfig.getDefaultPostParamEncoding());
		}

	/**
	 * Reads httpResponse:/header/NAME, httpResponse:/code, httpResponse:/redirect and
	 * httpResponse:/cookie (a Cookie or a list of them) from the inner response's headers.
	 */
	public void applyResponseMetadata(Map<String, Object> aHeaders, INKFRequestContext aContext)
		{
		for (Map.Entry<String, Object> header : aHeaders.entrySet())
			{
			String name = header.getKey();
			Object value = header.getValue();
			if (name.startsWith(HEADER))
				{
				// For example, "httpResponse:/header/X-Test" is stored as "X-Test". A later value
				// for the same name replaces the earlier one but keeps its position.
				mHeaders.put(name.substring(HEADER.length()), value);
				}
			else if (name.equals("httpResponse:/code"))
				{
				// This accepts an Integer or its text, such as 201 or "201". Anything else throws
				// NumberFormatException, and the remaining entries of aHeaders are not read.
				mCode = Integer.parseInt(value.toString());
				}
			else if (name.equals("httpResponse:/redirect"))
				{
				mRedirect = value.toString();
				}
			else if (name.equals("httpResponse:/cookie"))
				{
				// A single value becomes a one-element list. Cookies are keyed by name, so a later
				// cookie with the same name replaces the earlier one. A value that is not a Cookie
				// throws ClassCastException.
				for (Object cookie : value instanceof List ? (List<?>)value : List.of(value))
					{
					mCookies.put(((Cookie)cookie).getName(), (Cookie)cookie);
					}
				}
			}
		}

	public Map<String, Object> getResponseHeaders()
		{
		// The live maps are returned, not copies, so changes by the caller show in this wrapper.
		return mHeaders;
		}

	public Map<String, Cookie> getResponseCookies()
		{
		return mCookies;
		}

	public boolean shouldRedirect()
		{
		return mRedirect != null;
		}

	public String getResponseRedirect()
		{
		return mRedirect;
		}

	public int getResponseCode()
		{
		return mCode;
		}

	/** Drops the HTTP request once it is handled; a WebSocket's wrapper keeps its socket. */
	public void releaseReferences()
		{
		// The collected headers, cookies, code and redirect are kept.
		mRepresentation = null;
		}

	public void onDecommissionSpace()
		{
		if (mWebSocket != null)
			{
			mWebSocket.close();
			}
		}
	}
