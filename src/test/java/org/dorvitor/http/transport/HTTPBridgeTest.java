/*
 * Runs the HTTP bridge end to end. Each test gets a kernel from Start with test endpoints added to
 * the application space, a bridge whose config carries an extra rewrite rule, and a Jetty
 * transport on a free port. Requests go out through HttpURLConnection and are rewritten to
 * active:test/... or active:toUpper. The tests check the status, headers and body the bridge
 * writes from each endpoint's response and its headers. Errors, an exception handler and the
 * transparent pass-through of a request issued inside the kernel are covered too.
 */
package org.dorvitor.http.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.dorvitor.container.Kernel;
import org.dorvitor.example.Start;
import org.dorvitor.http.rep.IHttpRedirect;
import org.dorvitor.http.rep.XSSSafeCookie;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.impl.Space;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPBridgeTest {
	/**
	 * Spliced in place of </config> in BRIDGE_CONFIG, so the three example rules stay and this
	 * rule and the post-parameter encoding follow them before a closing tag of its own; for
	 * example /test/echo rewrites to active:test/echo.
	 */
	private static final String TEST_RULE = "<rewrite><match>http://[^/]+/test/(\\w+)</match><to>active:test/$1</to></rewrite>"
			+ "<defaultPostParamEncoding>ISO-8859-1</defaultPostParamEncoding></config>";
	private Kernel mKernel;
	private HTTPTransportEndpoint mTransport;

	@Before
	public void start() throws Exception {
		mKernel = Start.createKernel();
		Space app = (Space) mKernel.getSpace(Start.APP_SPACE, Start.VERSION);
		// Sets one header of each kind the wrapper reads, plus a cache delta; the empty Server
		// value is expected to remove that header.
		app.register("active:test/meta", c -> {
			var r = c.createResponseFrom("meta");
			r.setHeader("httpResponse:/header/X-Test", "yes");
			r.setHeader("httpResponse:/header/Server", "");
			r.setHeader("httpResponse:/code", 201);
			r.setHeader("httpResponse:/cookie", List.of(new Cookie("plain", "1"), new XSSSafeCookie("safe", "2")));
			r.setHeader(HTTPBridgeOverlayConfig.HTTP_CACHE_EXPIRES_DELTA_SECONDS, "60");
		});
		app.register("active:test/echo", c -> c.createResponseFrom(c.source("httpRequest:/param/text", String.class)));
		app.register("active:test/moved", c -> c.createResponseFrom("moved").setHeader("httpResponse:/redirect", "/upper?text=moved"));
		app.register("active:test/expired", c -> c.createResponseFrom("expired").setExpiry(0));
		// The named group matches only 300 and 301; the endpoint reads it back as its type
		// argument and hands the bridge an IHttpRedirect with that status.
		app.register("active:test/(?<type>30[01])", c -> {
			int type = Integer.parseInt(c.getThisRequest().getArgumentValue("type"));
			c.createResponseFrom("redirect").setHeader("HTTP_REDIRECT_METADATA", new IHttpRedirect() {
				public int getType() {
					return type;
				}

				public String getURL() {
					return "http://example.org/a";
				}

				public String[] getChoices() {
					return new String[] { "http://example.org/a", "http://example.org/b" };
				}
			});
		});
		app.register("active:test/fail", c -> {
			throw new NKFException("EX_TEST", "broken on purpose", null);
		});
		// Used only once the bridge is mounted with exceptionHandler; it echoes arg:operand, which
		// the errors test expects to hold the failure's XML, and sets status 500.
		app.register("active:test/handler", c -> {
			var r = c.createResponseFrom("handled: " + c.source("arg:operand", String.class));
			r.setMimeType("text/plain");
			r.setHeader("httpResponse:/code", 500);
		});
		// Mounts a bridge carrying the test rule in the fulcrum; port 0 lets the transport take a
		// free port, read back through getPort.
		Start.mountBridge(mKernel, Map.of("config", Start.BRIDGE_CONFIG.replace("</config>", TEST_RULE)));
		mTransport = Start.startHTTPTransport(mKernel, 0);
	}

	@After
	public void stop() throws Exception {
		mTransport.stop();
	}

	/**
	 * aHeaders holds name and value pairs, so an odd count fails on the last name; redirects are
	 * not followed so 301, 302 and 300 stay visible.
	 */
	private HttpURLConnection get(String aPath, String aMethod, String... aHeaders) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + mTransport.getPort() + aPath).openConnection();
		c.setRequestMethod(aMethod);
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i < aHeaders.length; i += 2) {
			c.setRequestProperty(aHeaders[i], aHeaders[i + 1]);
		}
		return c;
	}

	private static String body(HttpURLConnection aConnection) throws Exception {
		// Statuses from 400 up carry their body in the error stream; a null stream counts as an
		// empty body.
		InputStream in = aConnection.getResponseCode() < 400 ? aConnection.getInputStream() : aConnection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void getThroughTheBridge() throws Exception {
		HttpURLConnection c = get("/upper?text=hello%20world", "GET");
		assertEquals(200, c.getResponseCode());
		assertEquals("HELLO WORLD", body(c));
		assertEquals("text/plain;charset=utf-8", c.getContentType().toLowerCase());
		// 11 is the byte length of HELLO WORLD in UTF-8.
		assertEquals("11", c.getHeaderField("Content-Length"));
		assertEquals("DorviTor", c.getHeaderField("Server"));
		assertTrue(c.getDate() > 0 && c.getLastModified() > 0);
		String etag = c.getHeaderField("ETag");
		assertTrue(etag, etag.matches("\"[0-9a-f]+\""));

		// Sending back the same ETag is expected to give 304 with no body.
		c = get("/upper?text=hello%20world", "GET", "If-None-Match", etag);
		assertEquals(304, c.getResponseCode());
		assertEquals("", body(c));

		c = get("/upper?text=hello%20world", "HEAD");
		assertEquals(200, c.getResponseCode());
		assertEquals(etag, c.getHeaderField("ETag"));
		assertEquals("", body(c));

		// a form parameter is decoded with the config's defaultPostParamEncoding
		c = get("/test/echo", "POST", "Content-Type", "application/x-www-form-urlencoded");
		// Writing the body sends the POST before the response is read; decoding with the
		// ISO-8859-1 from TEST_RULE turns each %E9 into é.
		c.setDoOutput(true);
		c.getOutputStream().write("text=%E9t%E9".getBytes(StandardCharsets.US_ASCII));
		assertEquals("\u00e9t\u00e9", body(c));
	}

	@Test
	public void responseMetadataFromInnerEndpoint() throws Exception {
		HttpURLConnection c = get("/test/meta", "GET");
		assertEquals(201, c.getResponseCode());
		assertEquals("yes", c.getHeaderField("X-Test"));
		// The empty Server header from the endpoint is expected to leave the response with none.
		assertNull(c.getHeaderField("Server"));
		List<String> cookies = c.getHeaderFields().get("Set-Cookie");
		assertTrue(cookies.toString(), cookies.contains("plain=1") && cookies.stream().anyMatch(s -> s.matches("safe=2;.*HttpOnly")));
		// The 60 second delta becomes a public max-age of 60 and an expiry at least 50 s ahead,
		// leaving ten seconds of slack.
		assertEquals("public, max-age=60", c.getHeaderField("Cache-Control"));
		assertTrue(c.getExpiration() > System.currentTimeMillis() + 50000);

		c = get("/test/moved", "GET");
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/upper?text=moved"));

		c = get("/test/expired", "GET");
		// An expiry of 0 is expected to give Expires -1 and no ETag.
		assertEquals("-1", c.getHeaderField("Expires"));
		assertNull(c.getHeaderField("ETag"));

		c = get("/test/301", "GET");
		assertEquals(301, c.getResponseCode());
		assertEquals("http://example.org/a", c.getHeaderField("Location"));
		c = get("/test/300", "GET");
		assertEquals(300, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/plain"));
		// A 300 lists each choice on its own newline-terminated line in a text/plain body.
		assertEquals("http://example.org/a\nhttp://example.org/b\n", body(c));
	}

	@Test
	public void errors() throws Exception {
		HttpURLConnection c = get("/test/fail", "GET");
		// Without an exceptionHandler the failure comes back as the exception's id and message in
		// XML.
		assertTrue(c.getContentType().startsWith("text/xml"));
		assertEquals("<ex><id>EX_TEST</id><message>broken on purpose</message></ex>", body(c));

		// No rewrite rule matches /nothing, so the request is unresolved and the transport answers
		// 404.
		assertEquals(404, get("/nothing", "GET").getResponseCode());

		// The transport is stopped first and a new one started on a fresh free port once the
		// bridge is mounted with exceptionHandler.
		mTransport.stop();
		Start.mountBridge(mKernel, Map.of("config", Start.BRIDGE_CONFIG.replace("</config>", TEST_RULE), "exceptionHandler", "active:test/handler"));
		mTransport = Start.startHTTPTransport(mKernel, 0);
		c = get("/test/fail", "GET");
		assertEquals(500, c.getResponseCode());
		// The handler's status 500 and its text body, wrapping the exception XML, replace the
		// default error body.
		String b = body(c); assertTrue(b, b.matches("(?s)handled: <ex>.*broken on purpose.*"));
	}

	@Test
	public void transparentPassThrough() throws Exception {
		// Issued inside the kernel, not over HTTP: the pass-through header and a scope of the
		// fulcrum over the application space are expected to return the rendered page as a binary
		// stream of text/xml.
		INKFRequestContext context = mKernel.createContext(Start.APP_SPACE, Start.VERSION);
		INKFRequest request = context.createRequest("http://localhost/wiki/home");
		request.setHeader(HTTPBridgeOverlayConfig.HTTPBRIDGE_TRANSPARENT_PASS_THROUGH, true);
		request.setRequestScope(RequestScopeLevelImpl.createDurableScopeLevel(mKernel.getSpace(Start.FULCRUM, Start.VERSION),
				RequestScopeLevelImpl.createDurableScopeLevel(mKernel.getSpace(Start.APP_SPACE, Start.VERSION), null)));
		INKFResponseReadOnly<Object> response = context.issueRequestForResponse(request);
		assertTrue(response.getRepresentation() instanceof IBinaryStreamRepresentation);
		assertEquals("text/xml", response.getMimeType());
		// The wiki page's h1. Home line is expected to render as an h1 with id Home inside a div.
		assertTrue(Kernel.transrept(response.getRepresentation(), String.class).toString().startsWith("<div><h1 id=\"Home\">Home</h1>"));
	}
}
