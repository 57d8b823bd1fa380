package org.dorvitor.example;

import org.dorvitor.container.Kernel;
import org.dorvitor.doc.content.examples.ToUpperAccessor;
import org.dorvitor.urii.impl.Space;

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
		kernel.registerSpace(APP_SPACE, VERSION, app);
		return kernel;
	}

	public static void main(String[] aArgs) throws Exception {
		Kernel kernel = createKernel();
		System.out.println(kernel.createContext(APP_SPACE, VERSION).source("active:toUpper+operand@res:/greeting", String.class));
		Thread.currentThread().join();
	}
}
