package org.dorvitor.http.transport.representation;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;

/**
 * The WebSocket of an upgraded HTTP request.
 */
public class NKWebSocket extends WebSocketAdapter
	{
	}
