package org.dorvitor.example;

import org.dorvitor.container.Kernel;
import org.dorvitor.doc.content.examples.ToUpperAccessor;
import org.dorvitor.urii.impl.Space;
import org.dorvitor.wiki.rm.endpoint.MarkupParserEndpoint;
import org.dorvitor.wiki.rm.endpoint.RelativeSVGEngine;
import org.dorvitor.wiki.rm.endpoint.TextileJParserEndpoint;

/**
 * The start: does the host's part. It builds the kernel stand-in, registers the parts' endpoints in
 * the application space and keeps running until stopped.
 */
public class Start {
	public static final String APP_SPACE = "urn:org:dorvitor:example";
	public static final String VERSION = "1.0.0";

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
		return kernel;
	}

	public static void main(String[] aArgs) throws Exception {
		Kernel kernel = createKernel();
		System.out.println(kernel.createContext(APP_SPACE, VERSION).source("active:toUpper+operand@res:/greeting", String.class));
		Thread.currentThread().join();
	}
}
