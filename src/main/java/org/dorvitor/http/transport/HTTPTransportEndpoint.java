package org.dorvitor.http.transport;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.RequestContext;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * The HTTP transport: a Jetty server that turns each HTTP request into a SOURCE request for its
 * full URL, with the servlet request and response as primary, in the space where the bridge is
 * mounted. A WebSocket upgrade on any bridged URL is handed to the bridge the same way, with its
 * NKWebSocket.
 */
public class HTTPTransportEndpoint
	{
	private final INKFRequestContext mContext;
	private final Server mServer = new Server();

	/** aContext issues requests in the bridge's space; port 0 takes a free port. */
	public HTTPTransportEndpoint(INKFRequestContext aContext, int aPort)
		{
		mContext = aContext;
		HttpConfiguration configuration = new HttpConfiguration();
		//The bridge writes the Server header
		configuration.setSendServerVersion(false);
		ServerConnector connector = new ServerConnector(mServer, new HttpConnectionFactory(configuration));
		connector.setPort(aPort);
		mServer.addConnector(connector);
		// WebSocketHandler takes upgrade requests through its factory. It passes every other
		// request to the nested handler set below.
		WebSocketHandler webSockets = new WebSocketHandler()
			{
			public void configure(WebSocketServletFactory aFactory)
				{
				//An upgrade is handed to the bridge with its socket, as plain requests are
				aFactory.setCreator((aRequest, aResponse) ->
					{
					NKWebSocket socket = new NKWebSocket();
					try
						{
						// An upgrade has no servlet response, so the representation carries the
						// socket instead.
						issue(aRequest.getHttpServletRequest(), null, socket);
						return socket;
						}
					catch (Exception e)
						{
						mContext.logRaw(2, e.toString());
						// With a null socket, no WebSocket is made for this request.
						return null;
						}
					});
				}
			};
		mServer.setHandler(webSockets);
		webSockets.setHandler(new AbstractHandler()
			{
			public void handle(String aTarget, Request aBaseRequest, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
				{
				// The request is marked handled first, so no other handler takes it, even when
				// issuing fails.
				aBaseRequest.setHandled(true);
				try
					{
					issue(aRequest, aResponse, null);
					}
				catch (Exception e)
					{
					mContext.logRaw(2, e.toString());
					// Once the response is committed its status can no longer change, so the
					// failure is only logged.
					if (!aResponse.isCommitted())
						{
						// An unresolved request becomes 404, as for "/nothing" in the tests. Every
						// other failure becomes 500.
						boolean unresolved = e instanceof NKFException && RequestContext.UNRESOLVED.equals(((NKFException)e).getId());
						aResponse.sendError(unresolved ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
					}
				}
			});
		}

	public static String getServerHeader()
		{
		return "DorviTor";
		}

	public void start() throws Exception
		{
		mServer.start();
		}

	public void stop() throws Exception
		{
		mServer.stop();
		}

	public int getPort()
		{
		// This is the only connector. With port 0, the port actually taken is known only once the
		// server has started.
		return ((ServerConnector)mServer.getConnectors()[0]).getLocalPort();
		}

	private void issue(HttpServletRequest aRequest, HttpServletResponse aResponse, NKWebSocket aWebSocket) throws Exception
		{
		String query = aRequest.getQueryString();
		INKFRequest request = mContext.createRequest(aRequest.getRequestURL() + (query == null ? "" : "?" + query));
		request.addPrimaryArgument(new HTTPRequestResponseRepresentation(aRequest, aResponse, aWebSocket));
		mContext.issueRequest(request);
		}
	}
