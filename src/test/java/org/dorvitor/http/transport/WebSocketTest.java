/*
 * Checks that the bridge's config counts open WebSocket connections. Two clients upgrade on
 * /wiki/home, which a bridge rule rewrites, and the count rises to two; closing one drops it to
 * one. Decommissioning the fulcrum space closes the other and brings the count to zero.
 */
package org.dorvitor.http.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dorvitor.container.Kernel;
import org.dorvitor.example.Start;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.Test;

public class WebSocketTest {
	/**
	 * Polls up to 100 times at 50 ms, about five seconds, since the count changes asynchronously,
	 * then asserts whatever count it last saw.
	 */
	private static void await(HTTPBridgeOverlayConfig aConfig, int aCount) throws InterruptedException {
		for (int i = 0; i < 100 && aConfig.getWSConnectionCount() != aCount; i++) {
			Thread.sleep(50);
		}
		assertEquals(aCount, aConfig.getWSConnectionCount());
	}

	@Test
	public void connectionsAreCountedUntilClosed() throws Exception {
		Kernel kernel = Start.createKernel();
		HTTPBridgeOverlayConfig config = (HTTPBridgeOverlayConfig) Start.mountBridge(kernel, Map.of("config", Start.BRIDGE_CONFIG)).getConfig();
		HTTPTransportEndpoint transport = Start.startHTTPTransport(kernel, 0);
		WebSocketClient client = new WebSocketClient();
		client.start();
		try {
			URI uri = URI.create("ws://localhost:" + transport.getPort() + "/wiki/home");
			Session first = client.connect(new WebSocketAdapter(), uri).get(5, TimeUnit.SECONDS);
			await(config, 1);
			// The latch shows when the server side closes the second socket.
			CountDownLatch closed = new CountDownLatch(1);
			client.connect(new WebSocketAdapter() {
				public void onWebSocketClose(int aStatusCode, String aReason) {
					closed.countDown();
				}
			}, uri).get(5, TimeUnit.SECONDS);
			await(config, 2);
			first.close();
			await(config, 1);

			// decommissioning the overlay closes the other
			kernel.getSpace(Start.FULCRUM, Start.VERSION).onDecommissionSpace();
			assertTrue(closed.await(5, TimeUnit.SECONDS));
			await(config, 0);
		} finally {
			client.stop();
			transport.stop();
		}
	}
}
