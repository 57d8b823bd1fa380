package org.dorvitor.http.transport.representation;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

/**
 * The WebSocket of an upgraded HTTP request.
 */
public class NKWebSocket extends WebSocketAdapter
	{
	/**
	 * This field is volatile, so a callback set on one thread is seen by the thread that reports
	 * the close.
	 */
	private volatile Runnable mOnClose;

	/** aOnClose runs when the socket closes. */
	public void setOnClose(Runnable aOnClose)
		{
		mOnClose = aOnClose;
		}

	public void onWebSocketClose(int aStatusCode, String aReason)
		{
		super.onWebSocketClose(aStatusCode, aReason);
		if (mOnClose != null)
			{
			mOnClose.run();
			}
		}

	public void close()
		{
		Session session = getSession();
		// There is no session until the socket connects, so closing an unconnected socket does
		// nothing.
		if (session != null)
			{
			session.close();
			}
		}
	}
