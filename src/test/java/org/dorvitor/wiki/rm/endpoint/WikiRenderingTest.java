/*
 * Renders wiki text through the wiki parser endpoints of the example kernel and checks the XHTML
 * and DocBook output against patterns. One test feeds one document written in five wiki syntaxes
 * to the engine for each syntax. One renders a stored page whose macros embed literal text and
 * SVG. One checks that failing macros fall back to their raw body.
 */
package org.dorvitor.wiki.rm.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dorvitor.example.Start;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.junit.Test;

public class WikiRenderingTest {
	/**
	 * Passes the source by value as the operand and asks for a String, failing unless the response
	 * is text/xml, so every render here also checks the MIME type.
	 */
	private static String render(INKFRequestContext aContext, String aIdentifier, String aOperand) throws Exception {
		INKFRequest request = aContext.createRequest(aIdentifier);
		request.addArgumentByValue("operand", aOperand);
		request.setRepresentationClass(String.class);
		INKFResponseReadOnly<String> response = aContext.issueRequestForResponse(request);
		assertEquals("text/xml", response.getMimeType());
		return response.getRepresentation();
	}

	@Test
	public void engineRendersEachSyntax() throws Exception {
		INKFRequestContext context = Start.createKernel().createContext(Start.APP_SPACE, Start.VERSION);
		// Each pair is an engine name and the same heading with a two-item list written in that
		// syntax, so one pattern per output format checks all five.
		String[][] sources = { { "TEXTILE", "h1. Title\n\n* one\n* two" }, { "MEDIAWIKI", "= Title =\n* one\n* two" },
				{ "TRACWIKI", "= Title =\n * one\n * two" }, { "CONFLUENCE", "h1. Title\n\n* one\n* two" },
				{ "MARKDOWN", "# Title\n\n* one\n* two" } };
		for (String[] source : sources) {
			String xhtml = render(context, "active:wikiParserEngine/XHTML/" + source[0], source[1]);
			assertTrue(source[0] + ": " + xhtml, xhtml.startsWith("<div>") && xhtml.endsWith("</div>"));
			// The pattern allows attributes on h1 and an optional p around each item, but requires
			// both items in order inside one ul.
			assertTrue(source[0] + ": " + xhtml, xhtml.matches("(?s).*<h1[^>]*>Title</h1>.*<ul>\\s*<li>(<p>)?one(</p>)?</li>\\s*<li>(<p>)?two(</p>)?</li>\\s*</ul>.*"));
			String docbook = render(context, "active:wikiParserEngine/DOCBOOK/" + source[0], source[1]);
			assertTrue(source[0] + ": " + docbook, docbook.matches("(?s).*<title>Title</title>.*<itemizedlist>\\s*<listitem>.*one.*two.*"));
		}
	}

	@Test
	public void parserRendersPageWithMacros() throws Exception {
		INKFRequestContext context = Start.createKernel().createContext(Start.APP_SPACE, Start.VERSION);
		// The operand is given inside the identifier, as a reference to res:/wiki/home rather than
		// by value.
		String xhtml = (String) context.source("active:wikiParser/XHTML+operand@res:/wiki/home", String.class);
		assertTrue(xhtml, xhtml.matches("(?s)<div>.*<h1[^>]*>Home</h1>.*<em>TextileJ</em>.*"));
		assertTrue(xhtml, xhtml.contains("<pre class=\"literal\">a &lt; b</pre>"));
		assertTrue(xhtml, xhtml.contains("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><circle cx=\"5\" cy=\"5\" r=\"4\"/></svg></p>"));
		assertTrue(xhtml, !xhtml.contains("wikiSubstitutionPoint") && !xhtml.contains("#TEXTILE"));

		String docbook = (String) context.source("active:wikiParser/DOCBOOK+operand@res:/wiki/home", String.class);
		assertTrue(docbook, docbook.contains("<literallayout>a &lt; b</literallayout>"));
		assertTrue(docbook, docbook.contains("<mediaobject><imageobject><svg xmlns=\"http://www.w3.org/2000/svg\""));

		// a macro inside a literal is shown as written, not expanded
		xhtml = render(context, "active:wikiParser/XHTML", "{literal}{svg}res:/images/dot.xml{/svg}{/literal}");
		assertTrue(xhtml, xhtml.contains("<pre class=\"literal\">{svg}res:/images/dot.xml{/svg}</pre>"));
	}

	@Test
	public void failingMacroShowsItsRawBody() throws Exception {
		INKFRequestContext context = Start.createKernel().createContext(Start.APP_SPACE, Start.VERSION);
		// no shebang: MEDIAWIKI; res:/greeting holds no <svg>, and no engine renders {chart}
		String xhtml = render(context, "active:wikiParser/XHTML", "== Sub ==\n{svg}res:/greeting{/svg} {chart}1]]>2{/chart}");
		assertTrue(xhtml, xhtml.contains("<h2"));
		assertTrue(xhtml, xhtml.contains("<div class=\"error\"><pre><![CDATA[res:/greeting]]></pre></div>"));
		// The body 1]]>2 holds the CDATA end marker, so it comes out split into two sections, 1]]
		// and >2, which together read back as the raw body.
		assertTrue(xhtml, xhtml.contains("<div class=\"error\"><pre><![CDATA[1]]]]><![CDATA[>2]]></pre></div>"));
	}
}
