/*
 * Checks active:toUpper in a kernel built as the example builds it: an operand by value comes back
 * upper-cased, a missing operand throws NKFException, and the same context still serves later
 * requests.
 */
package org.dorvitor.doc.content.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.dorvitor.example.Start;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.junit.Test;

public class ToUpperAccessorTest {
	@Test
	public void upperCasesTheOperandByValueOrByReference() throws Exception {
		INKFRequestContext context = Start.createKernel().createContext(Start.APP_SPACE, Start.VERSION);
		INKFRequest request = context.createRequest("active:toUpper");
		request.addArgumentByValue("operand", "hello world");
		// issueRequestForResponse returns the whole response, so the mime type can be checked as
		// well as the representation.
		INKFResponseReadOnly<Object> response = context.issueRequestForResponse(request);
		assertEquals("HELLO WORLD", response.getRepresentation());
		assertEquals("text/plain", response.getMimeType());

		// a request with no operand fails for its caller, and the kernel goes on serving
		assertThrows(NKFException.class, () -> context.source("active:toUpper", String.class));
		// The operand is a reference here, so res:/greeting is sourced before being upper-cased.
		assertEquals("HELLO FROM DORVITOR", context.source("active:toUpper+operand@res:/greeting", String.class));
	}
}
