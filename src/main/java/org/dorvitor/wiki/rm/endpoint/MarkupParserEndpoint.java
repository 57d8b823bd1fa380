package org.dorvitor.wiki.rm.endpoint;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Splits wiki source into macro blocks and plain markup. Macros become numbered placeholders, and
 * the markup goes to the wiki parser engine. Each placeholder in the engine's output is then
 * replaced by its macro's rendered content. Macro syntax is {name+args}body{/name}: the closing
 * name must repeat the opening one, and the first such close ends the block.
 */
public class MarkupParserEndpoint extends StandardAccessorImpl {
	private static final String SUBSTITUTIONKEY = "wikiSubstitutionPoint";

	/*
	 * to match this we need to include start and end names
	 */
	Pattern mMacroPattern = Pattern.compile("\\{([a-zA-Z0-9]*)([\\+]*?.*?)\\}(.*?)\\{/\\1\\}",
			Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Placeholders are resolved in the order they appear, not by their numeric suffix, so the
	 * engine output must keep them in the same order.
	 */
	Pattern mSubPattern = Pattern.compile(SUBSTITUTIONKEY + "\\d*x", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Each "+name@value" pair becomes one request argument. A value runs up to the next '+', so
	 * "+width@200+height@80" gives width=200 and height=80.
	 */
	Pattern mActiveArgsPattern = Pattern.compile("\\+([a-zA-Z][0-9a-zA-Z\\-\\._]*)@([^\\+]*)",
			Pattern.DOTALL);

	private static final String WIKI_PARSER_BASE = "wikiParser";
	private static final String WIKI_ENGINE_XHTML_MODE = "/XHTML";
	private static final String WIKI_ENGINE_DOCBOOK_MODE = "/DOCBOOK";
	private static final String WIKI_PARSER_XHTML = WIKI_PARSER_BASE + WIKI_ENGINE_XHTML_MODE;

	/**
	 * <p>
	 * Once initialised, this Endpoint class will become a singleton. For this
	 * reason, do not include client or request-specific state in the initialise
	 * method below. Any other thread safety declarations should also be placed
	 * in this method.
	 * </p>
	 */
	public MarkupParserEndpoint() {
		declareThreadSafe();
		declareSourceRepresentation(String.class);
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
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		// Any activeType other than "wikiParser/XHTML" renders DocBook.
		boolean xhtml = type.equals(WIKI_PARSER_XHTML);

		String cwu = aContext.getCWU();

		if (cwu == null) {
			aContext.setCWU(aContext.getThisRequest().getArgumentValue("operand"));
		}

		String opd = (String) aContext.source("arg:operand", String.class);

		/* If we have a shebang, use a regex to split the '#SYNTAX\n' */
		LineNumberReader lr = new LineNumberReader(new StringReader(opd));
		String firstline = lr.readLine();

		/* identify the syntax */
		String syntax = null;
		boolean replace = true;
		// A first line such as "#TEXTILE" selects the syntax. Without one the source is parsed as
		// MEDIAWIKI and kept whole.
		if (firstline != null && firstline.startsWith("#")) {
			syntax = firstline.substring(1);
		} else {
			syntax = "MEDIAWIKI";
			replace = false;
		}

		/*
		 * search for any extended syntax, and hand off to extension engines
		 * perform extended syntax detection either here or in the engine? This
		 * detects the blocks and assigns them to variables before relying on
		 * the engine to actually mark them as replaceable. the empty value
		 * points between macros will be used to insert the processed values.
		 */

		if (replace) {
			// '.' does not match line breaks, so only the leading "#SYNTAX" text is removed and
			// its newline stays.
			opd = opd.replaceFirst("#.*", "");
		}

		/*
		 * now, extract the macros
		 */
		PairList pl = new PairList(4);
		// Macros are taken out before parsing so the wiki engine sees only placeholders, never
		// macro bodies.
		opd = findMacros(opd, pl);

		URI base = null;
		if (aContext.getThisRequest().argumentExists("base")) {
			base = URI.create(aContext.getThisRequest().getArgumentValue("base"));
			if (base.isAbsolute()) {
				base = URI.create(base.getPath());
			}
		} else {
			base = URI.create("");
		}

		// The engine request runs with no CWU, and the previous CWU is restored once it returns.
		String tempCWU = aContext.getCWU();
		aContext.setCWU(null);

		/* invoke the engine */
		INKFRequest req = aContext.createRequest("active:wikiParserEngine/" + (xhtml ? "XHTML" : "DOCBOOK") + "/"
				+ syntax);
		req.addArgumentByValue("operand", opd);
		req.addArgument("base", base.toString());
		req.setRepresentationClass(String.class);
		opd = (String) aContext.issueRequest(req);

		aContext.setCWU(tempCWU);

		/* process each of the matched snippets */
		/*
		 * for each snippet marked in the engine's reply, for each group, detect
		 * recursively detect inner nodes for snippets process according to type
		 */

		boolean recurse = true;
		opd = recurseMacros(opd, pl, base.toString(), xhtml, aContext, recurse);

		INKFResponse resp = aContext.createResponseFrom(opd);
		resp.setMimeType("text/xml");
	}

	/**
	 * The i-th placeholder found takes the i-th pair of pl. Image indexes start at 1 in every
	 * call, so each nesting level numbers its images on its own.
	 */
	private String recurseMacros(String source, PairList pl, String base, boolean xhtml, INKFRequestContext aContext,
			boolean recurse) {
		int i = 0;
		int start = 0;
		Matcher m = mSubPattern.matcher(source);
		int imgidx = 1;
		while (m.find(start)) {
			/* detected a substitution point */
			String engineType = (String) pl.getValue1(i);
			MacroContent value = (MacroContent) pl.getValue2(i);

			/* run the engine for this content, generate intermediate content to be returned */
			boolean[] recurseInto = { recurse };
			String intermediateContent = runMacros(engineType, value, base, xhtml, imgidx, aContext, recurseInto);
			
			if (engineType.equals("image")) {
				imgidx++;
			}

			/*
			 * search in the intermediate content for any sub-macros
			 */
			PairList pl2 = new PairList(2);
			if (recurseInto[0]) {
				intermediateContent = findMacros(intermediateContent, pl2);
			}

			/* recurse for each sub-macro and substitute the results of the engines' transformations */
			if (recurse) {
				for (int j = 0; j < pl2.size(); j++) {
					intermediateContent = recurseMacros(intermediateContent, pl2, base, xhtml, aContext, recurse);
				}
			}

			// replaceFirst treats '$' in the replacement as a group reference, so any '$' left
			// unescaped would be misread.
			intermediateContent = escapeForMatcherReplace(intermediateContent);

			source = m.replaceFirst(intermediateContent);
			// replaceFirst replaces the first placeholder in the whole string. That is the one
			// just found only because every earlier one is already replaced. The next search
			// starts where the inserted content begins, so that content is scanned too.
			start = m.start();
			m.reset(source);

			/* continue */
			i++;
		}

		return source;
	}

	/**
	 * Renders one macro body. Both branches return text quoted for use as a replaceFirst
	 * replacement. recurse[0] is cleared when the result must not be searched for inner macros.
	 */
	private String runMacros(String engineType, MacroContent aValue, String base, boolean xhtml, int imgidx,
			INKFRequestContext aContext, boolean[] recurse) {
		/* else, perform the engine transformation */

		String value = aValue.content;

		if (engineType.equals("literal")) {
			recurse[0] = false; // no recursion!
			/*
			 * literal type requirement. purpose is to escape all contents and
			 * treat it as a literal no point running through a regex since it
			 * will be escaped.
			 */
			if (xhtml) {
				// Quoting comes before XML escaping, so replaceFirst later strips the added
				// backslashes and the original characters remain inside the escaped text.
				value = "<pre class=\"literal\">" + XMLUtils.escape(Matcher.quoteReplacement(value)) + "</pre>";
			} else {
				value = "<literallayout>" + XMLUtils.escape(Matcher.quoteReplacement(value)) + "</literallayout>";
			}
		} else {
			/* first level recurse for the engine transformations */
			String mode = xhtml ? WIKI_ENGINE_XHTML_MODE : WIKI_ENGINE_DOCBOOK_MODE;
			try {
				String cwu = aContext.getCWU();
				if (cwu != null) {
					// The CWU is cleared for the template request and put back in the finally
					// block, even when the request fails.
					aContext.setCWU(null);
				}

				// e.g. engine type "chart" in XHTML mode requests
				// "active:wikiTemplateEngine/CHART/XHTML".
				INKFRequest req = aContext.createRequest("active:wikiTemplateEngine/" + engineType.toUpperCase() + mode);

				req.addArgumentByValue("operand", value);

				if (!"".equals(aValue.argument)) {
					Matcher m = mActiveArgsPattern.matcher(aValue.argument);
					while (m.find()) {
						String n = m.group(1);
						String v = m.group(2);
						req.addArgument(n, v);
					}
				}

				if (engineType.equals("image")) {
					/* hacked up special case! */
					req.addArgument("index", "i:" + imgidx);
					req.addArgumentByValue("base", base);
					req.addArgument("entry", aContext.getThisRequest().getArgumentValue("operand"));
					recurse[0] = false;
				}

				req.setRepresentationClass(String.class);
				try {
					value = (String) aContext.issueRequest(req);
				} finally {
					aContext.setCWU(cwu);
				}
			} catch (Exception e) {
				// A failing macro shows its raw body instead of failing the page; value still
				// holds the body because it is only reassigned on success. Splitting "]]>" keeps
				// the CDATA section from ending early: "a]]>b" becomes "a]]]]><![CDATA[>b".
				if (xhtml) {
					value = "<div class=\"error\"><pre><![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]></pre></div>";
				} else {
					value = "<error>" + XMLUtils.escape(value) + "</error>";
				}
			}

			if (xhtml) {
				value = Matcher.quoteReplacement(value);
			} else {
				/* should be escaped for matcher */
				value = Matcher.quoteReplacement(value);
			}

		}
		return value;
	}

	/**
	 * Replaces each macro with "wikiSubstitutionPoint1x", "wikiSubstitutionPoint2x", ... and records
	 * name and MacroContent in the same order. recurseMacros reads them back by position. The closing
	 * "x" keeps digits that follow a macro out of its placeholder.
	 */
	private String findMacros(String source, PairList pl) {
		Matcher m = mMacroPattern.matcher(source);
		int i = 1;
		int start = 0;
		while (m.find(start)) {
			/* detected a substitution point */

			pl.put(m.group(1), new MacroContent(m.group(2), m.group(3)));
			/* substitute a temporary value */
			source = m.replaceFirst(SUBSTITUTIONKEY + i + "x");
			// Searching resumes at the inserted placeholder, which never matches the macro
			// pattern, so the next macro to the right is found next. A macro nested inside another
			// stays in the outer body.
			start = m.start();
			m.reset(source);

			/* continue */
			i++;
		}

		return source;
	}

	/**
	 * <p>
	 * Transform a string to work for Matcher.appendReplacement
	 * </p>
	 * 
	 * @param in
	 *            the input string
	 * @return the string with every '$' not already preceded by '\' escaped
	 */
	private String escapeForMatcherReplace(String in) {
		char[] cs = in.toCharArray();
		StringWriter sw = new StringWriter();
		for (int i = 0; i < cs.length; i++) {
			char p = 0;
			char c = cs[i];
			// A '$' at index 0 has no preceding character and is always escaped.
			if (cs[i] == '$') { // $ is only case that causes false escaping
				if (i > 0) {
					p = cs[i - 1];
				}
				if (p != '\\') { // if preceded by '\', no need to escape
									// again
					sw.append('\\');
				}
			}

			sw.append(c);
		}

		return sw.toString();
	}

	/**
	 * <p>
	 * An inner class for storing macro content
	 * </p>
	 */
	class MacroContent {
		/**
		 * argument is group 2 of the macro pattern, e.g. "+width@200". It is empty, not null, when
		 * a macro has no arguments.
		 */
		public String argument;
		public String content;

		/**
		 * <p>
		 * constructor sets the fields of the macro content
		 * </p>
		 * 
		 * @param aArgument
		 *            argument
		 * @param aContent
		 *            content
		 */
		public MacroContent(String aArgument, String aContent) {
			argument = aArgument;
			content = aContent;
		}

		/**
		 * 
		 * <p>
		 * provide a string representation of the Macro Content
		 * </p>
		 */
		@Override
		public String toString() {
			return argument + ":" + content;
		}
	}
}
