package org.dorvitor.http.transport.representation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The primary of a request from the HTTP transport: the servlet request and response, and the
 * WebSocket of an upgraded request.
 */
public class HTTPRequestResponseRepresentation
	{
	private final HttpServletRequest mRequest;
	private final HttpServletResponse mResponse;
	private final NKWebSocket mWebSocket;

	/**
	 * For an upgraded request aResponse is null and aWebSocket is set. For a plain request it is
	 * the other way round.
	 */
	public HTTPRequestResponseRepresentation(HttpServletRequest aRequest, HttpServletResponse aResponse, NKWebSocket aWebSocket)
		{
		mRequest = aRequest;
		mResponse = aResponse;
		mWebSocket = aWebSocket;
		}

	public HttpServletRequest getHttpRequest()
		{
		return mRequest;
		}

	public HttpServletResponse getHttpResponse()
		{
		return mResponse;
		}

	public NKWebSocket getWebSocket()
		{
		return mWebSocket;
		}

	/** Whether the response is still the bridge's to write: not yet committed. */
	public boolean needsHandling()
		{
		return !mResponse.isCommitted();
		}
	}
