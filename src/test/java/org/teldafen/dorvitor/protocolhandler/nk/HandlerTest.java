/*
 * Binds the nk: URL protocol to a fresh kernel, checks that nk:res:/greeting opens twice with the
 * same text, and checks that a missing resource throws IOException.
 */
package org.teldafen.dorvitor.protocolhandler.nk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dorvitor.example.Start;
import org.junit.Test;

public class HandlerTest {
	@Test
	public void readsKernelResources() throws Exception {
		Start.bindNkProtocol(Start.createKernel());
		URL url = new URL("nk:res:/greeting");
		assertEquals("Hello from DorviTor", new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("Hello from DorviTor", new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertThrows(IOException.class, () -> new URL("nk:res:/missing").openStream());
	}
}
