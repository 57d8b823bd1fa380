package org.dorvitor.wiki.rm.endpoint;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.mylyn.wikitext.confluence.core.ConfluenceLanguage;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.builder.DocBookDocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;
import org.eclipse.mylyn.wikitext.markdown.core.MarkdownLanguage;
import org.eclipse.mylyn.wikitext.mediawiki.core.MediaWikiLanguage;
import org.eclipse.mylyn.wikitext.textile.core.TextileLanguage;
import org.eclipse.mylyn.wikitext.tracwiki.core.TracWikiLanguage;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Converts wiki markup to an XHTML fragment or to DocBook with WikiText, using the language named
 * by the syntax argument.
 */
public class TextileJParserEndpoint extends StandardAccessorImpl {
	/**
	 * <p>
	 * ResourceEndpoint concrete active endpoint for the Java parsing Endpoint
	 * URI definitions
	 * </p>
	 * 
	 * <p>
	 * This Endpoint allows us to resolve implementations of Textile and other
	 * wiki markup parsers.
	 * </p>
	 */

	private static final String XHTML_MODE = "XHTML";
	private static final String DOCBOOK_MODE = "DOCBOOK";

	/* it appears that the textile parser has a strange http:/ hack */
	private static Pattern sHTTPHack = Pattern.compile("http:/([^/])");

	/**
	 * <p>
	 * Once initialised, this Endpoint class will become a singleton. For this
	 * reason, do not include client or request-specific state in the initialise
	 * method below. Any other thread safety declarations should also be placed
	 * in this method.
	 * </p>
	 */
	public TextileJParserEndpoint() {
		declareThreadSafe();
	}

	/**
	 * <p>
	 * Declare what source(s) can be resolved by this Endpoint using the
	 * onSource method.
	 * </p>
	 * 
	 * see the Javadoc for StandardAccessorImpl for more information
	 */
	public void onSource(INKFRequestContext aContext) throws Exception {
		/* find the type of this request */
		String mode = aContext.getThisRequest().getArgumentValue("mode");

		/*
		 * deal with the operand: If this is an arg:operand work as the
		 * builtin-active:xslt ie. operand can be a URI or some other request
		 */
		String opd = (String) aContext.source("arg:operand", String.class);

		/* see if we are supposed to use the original name argument as the base */
		URI base = null;
		if (aContext.getThisRequest().argumentExists("base")) {
			base = URI.create(aContext.getThisRequest().getArgumentValue("base"));
			// An absolute base keeps only its path. Without a base argument setBase is never
			// called.
			if (base.isAbsolute()) {
				base = URI.create(base.getPath());
			}
		}

		String syntax = aContext.getThisRequest().getArgumentValue("syntax");

		MarkupLanguage language = null;
		// Only these five syntax names are mapped; any other leaves language null.
		if (syntax.equals("TEXTILE")) {
			language = new TextileLanguage();
		} else if (syntax.equals("MEDIAWIKI")) {
			language = new MediaWikiLanguage();
		}
		else if (syntax.equals("TRACWIKI")) {
			language = new TracWikiLanguage();
		}
		else if (syntax.equals("CONFLUENCE")) {
			language = new ConfluenceLanguage();
		}
		else if (syntax.equals("MARKDOWN")) {
			language = new MarkdownLanguage();
		}

		/* use the newly configured parser */
		MarkupParser parser = new MarkupParser(language);
		/* setup the locals that will hold the return values */
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		DocumentBuilder builder = null;
		// The writer and baos.toString() both use the platform default charset, so the bytes
		// decode back as written.
		OutputStreamWriter writer = new OutputStreamWriter(baos);

		/* is this an xhtml type we are transforming to? */
		boolean xhtml = true;

		/* create the required builder for this mode */
		if (mode.equals(XHTML_MODE)) {
			HtmlDocumentBuilder localbuilder = new HtmlDocumentBuilder(writer);
			// The builder emits a fragment with no document wrapper. The surrounding div gives the
			// text/xml response a single root element.
			localbuilder.setEmitAsDocument(false);
			// Written straight to baos before the builder writes anything, so it precedes all
			// output.
			baos.write("<div>".getBytes());
			if (base != null) {
				localbuilder.setBase(base);
			}
			builder = localbuilder;
		} else if (mode.equals(DOCBOOK_MODE)) {
			xhtml = false;
			DocBookDocumentBuilder localbuilder = new DocBookDocumentBuilder(writer);
			if (base != null) {
				localbuilder.setBase(base);
			}
			builder = localbuilder;
		} else {
			throw new Exception("Unsupported mode: " + mode);
		}

		/* do the transform */
		parser.setBuilder(builder);
		parser.parse(opd);

		/* output the response */
		writer.close();
		// close() flushes the writer's buffered output into baos first, so "</div>" lands after
		// it. Writing to a closed ByteArrayOutputStream still works.
		if (xhtml)
			baos.write("</div>".getBytes());
		baos.close();
		opd = baos.toString();

		/*
		 * quick hack to remove the http hack in the HTML caused by a
		 * limitation/bug in the parser
		 */
		Matcher m = sHTTPHack.matcher(opd);
		if (m.find()) {
			StringBuffer sb = new StringBuffer(opd.length());
			do {
				m.appendReplacement(sb, "/$1");
			} while (m.find());
			m.appendTail(sb);
			opd = sb.toString();
		} // else, don't bother - it is nasty to allocate it each time

		/* return the result */
		INKFResponse resp = aContext.createResponseFrom(opd);
		resp.setMimeType("text/xml");
	}
}
