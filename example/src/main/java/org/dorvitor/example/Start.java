package org.dorvitor.example;

import java.net.URL;
import java.util.Map;

import org.dorvitor.container.Kernel;
import org.dorvitor.doc.content.examples.ToUpperAccessor;
import org.dorvitor.http.transport.HTTPBridgeOverlay;
import org.dorvitor.http.transport.HTTPTransportEndpoint;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.mod.cron.transport.CronTransport;
import org.dorvitor.urii.impl.Space;
import org.dorvitor.wiki.rm.endpoint.MarkupParserEndpoint;
import org.dorvitor.wiki.rm.endpoint.RelativeSVGEngine;
import org.dorvitor.wiki.rm.endpoint.TextileJParserEndpoint;
import org.teldafen.dorvitor.protocolhandler.nk.Handler;

/**
 * The start: does the host's part. It builds the kernel stand-in, registers the parts' endpoints in
 * the application space and keeps running until stopped.
 */
public class Start {
	/**
	 * Space identifier and version go together: every registerSpace, getSpace and createContext
	 * call here passes both, so changing VERSION moves all of them at once.
	 */
	public static final String APP_SPACE = "urn:org:dorvitor:example";
	public static final String VERSION = "1.0.0";
	/** The space the HTTP transport issues its requests in: the bridge, mounted over the application space. */
	public static final String FULCRUM = "urn:org:dorvitor:fulcrum:http";
	public static final String BRIDGE_CONFIG = "<config>"
			+ "<rewrite><match>http://[^/]+/upper\\?text=.*</match><to>active:toUpper+operand@httpRequest:/param/text</to></rewrite>"
			+ "<rewrite><match>http://[^/]+/wiki/([^/?]+)</match><to>active:wikiParser/XHTML+operand@res:/wiki/$1</to></rewrite>"
			+ "<rewrite><match>http://[^/]+/docbook/([^/?]+)</match><to>active:wikiParser/DOCBOOK+operand@res:/wiki/$1</to></rewrite>"
			+ "</config>";
	/**
	 * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
	 * second call. This flag, read under the method's lock, makes sure it is called once.
	 */
	private static boolean sNkRegistered;

	/** The kernel with the application space registered; tests build theirs here too. */
	public static Kernel createKernel() throws Exception {
		Kernel kernel = new Kernel();
		Space app = new Space();
		app.register("active:toUpper", new ToUpperAccessor());
		app.addResource("res:/greeting", "Hello from DorviTor", "text/plain");
		app.register("active:wikiParser/(XHTML|DOCBOOK)", new MarkupParserEndpoint());
		app.register("active:wikiParserEngine/(?<mode>[A-Z]+)/(?<syntax>[A-Z]+)", new TextileJParserEndpoint());
		app.register("active:wikiTemplateEngine/SVG/(XHTML|DOCBOOK)", new RelativeSVGEngine());
		app.addResource("res:/wiki/home", "#TEXTILE\nh1. Home\n\n* rendered by _TextileJ_\n\n{literal}a < b{/literal}\n\n{svg}res:/images/dot.xml{/svg}\n",
				"text/plain");
		app.addResource("res:/images/dot.xml", "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><circle cx=\"5\" cy=\"5\" r=\"4\"/></svg>",
				"text/xml");
		kernel.registerSpace(APP_SPACE, VERSION, app);
		// Must come after registerSpace, because mountBridge looks the application space up by
		// APP_SPACE and VERSION.
		mountBridge(kernel, Map.of("config", BRIDGE_CONFIG));
		return kernel;
	}

	/** Mounts the HTTP bridge, with these parameters, over the application space in the fulcrum. */
	public static HTTPBridgeOverlay mountBridge(Kernel aKernel, Map<String, Object> aParams) throws Exception {
		HTTPBridgeOverlay bridge = new HTTPBridgeOverlay();
		bridge.onCommission(aKernel, aKernel.getSpace(APP_SPACE, VERSION), aParams);
		aKernel.registerSpace(FULCRUM, VERSION, new Space().addOverlay(bridge));
		return bridge;
	}

	public static HTTPTransportEndpoint startHTTPTransport(Kernel aKernel, int aPort) throws Exception {
		// The transport issues its requests in the fulcrum, so HTTP reaches the application space
		// only through the bridge's rewrites.
		HTTPTransportEndpoint transport = new HTTPTransportEndpoint(aKernel.createContext(FULCRUM, VERSION), aPort);
		transport.start();
		return transport;
	}

	/** Starts the cron transport with one job that upper-cases the greeting every ten seconds. */
	public static CronTransport startCronTransport(Kernel aKernel) throws Exception {
		CronTransport cron = new CronTransport(aKernel);
		cron.start();
		// The job is issued in the application space itself, not through the bridge, so the HTTP
		// rewrites do not apply to it.
		cron.schedule("greeting", new RequestBuilder("active:toUpper").addArgument("operand", "res:/greeting"), APP_SPACE, VERSION, "0/10 * * * * ?");
		return cron;
	}

	/** Binds the nk: URL protocol to the application space, and registers it once for the JVM. */
	public static synchronized void bindNkProtocol(Kernel aKernel) throws Exception {
		// The context is bound on every call, even when the factory is already installed.
		Handler.bind(aKernel.createContext(APP_SPACE, VERSION));
		if (!sNkRegistered) {
			// Returning null for any other protocol leaves it to the JVM's built-in handlers.
			URL.setURLStreamHandlerFactory(aProtocol -> "nk".equals(aProtocol) ? new Handler() : null);
			sNkRegistered = true;
		}
	}

	public static void main(String[] aArgs) throws Exception {
		Kernel kernel = createKernel();
		System.out.println(kernel.createContext(APP_SPACE, VERSION).source("active:toUpper+operand@res:/greeting", String.class));
		// The port comes from the dorvitor.http.port system property and defaults to 8080.
		HTTPTransportEndpoint transport = startHTTPTransport(kernel, Integer.getInteger("dorvitor.http.port", 8080));
		System.out.println("HTTP on port " + transport.getPort());
		CronTransport cron = startCronTransport(kernel);
		bindNkProtocol(kernel);
		// Works only after bindNkProtocol. Before that, new URL rejects the nk: protocol with
		// MalformedURLException.
		System.out.println(new String(new URL("nk:res:/greeting").openStream().readAllBytes()));
		// Cron is stopped first, then the transport, and the fulcrum space is decommissioned last.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				cron.stop();
				transport.stop();
				kernel.getSpace(FULCRUM, VERSION).onDecommissionSpace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		// Joining the current thread never returns, so main blocks until the JVM exits and the
		// shutdown hook runs.
		Thread.currentThread().join();
	}
}
