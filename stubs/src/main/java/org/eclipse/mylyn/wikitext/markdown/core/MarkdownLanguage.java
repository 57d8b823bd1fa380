/*
 * Stand-in for WikiText's Markdown language, which no served jar holds: it hands the parsing on to
 * commonmark and emits the DocumentBuilder events of the nodes.
 */
package org.eclipse.mylyn.wikitext.markdown.core;

import java.util.Collections;
import java.util.List;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.eclipse.mylyn.wikitext.core.parser.Attributes;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder.BlockType;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder.SpanType;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.markup.Block;
import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;

public class MarkdownLanguage extends MarkupLanguage {
	public MarkdownLanguage() {
		setName("Markdown");
	}

	@Override
	public void processContent(MarkupParser aParser, String aMarkupContent, boolean aAsDocument) {
		DocumentBuilder builder = aParser.getBuilder();
		if (aAsDocument) {
			builder.beginDocument();
		}
		Parser.builder().build().parse(aMarkupContent).accept(new AbstractVisitor() {
			private void block(BlockType aType, Node aNode) {
				builder.beginBlock(aType, new Attributes());
				visitChildren(aNode);
				builder.endBlock();
			}

			private void span(SpanType aType, Node aNode) {
				builder.beginSpan(aType, new Attributes());
				visitChildren(aNode);
				builder.endSpan();
			}

			public void visit(Heading aNode) {
				builder.beginHeading(aNode.getLevel(), new Attributes());
				visitChildren(aNode);
				builder.endHeading();
			}

			public void visit(Paragraph aNode) {
				// the items of a tight list hold their text without a paragraph
				Node list = aNode.getParent() instanceof ListItem ? aNode.getParent().getParent() : null;
				if (list instanceof ListBlock && ((ListBlock) list).isTight()) {
					visitChildren(aNode);
				} else {
					block(BlockType.PARAGRAPH, aNode);
				}
			}

			public void visit(BulletList aNode) {
				block(BlockType.BULLETED_LIST, aNode);
			}

			public void visit(OrderedList aNode) {
				block(BlockType.NUMERIC_LIST, aNode);
			}

			public void visit(ListItem aNode) {
				block(BlockType.LIST_ITEM, aNode);
			}

			public void visit(BlockQuote aNode) {
				block(BlockType.QUOTE, aNode);
			}

			private void code(String aLiteral) {
				builder.beginBlock(BlockType.CODE, new Attributes());
				builder.characters(aLiteral);
				builder.endBlock();
			}

			public void visit(FencedCodeBlock aNode) {
				code(aNode.getLiteral());
			}

			public void visit(IndentedCodeBlock aNode) {
				code(aNode.getLiteral());
			}

			public void visit(Emphasis aNode) {
				span(SpanType.EMPHASIS, aNode);
			}

			public void visit(StrongEmphasis aNode) {
				span(SpanType.STRONG, aNode);
			}

			public void visit(Code aNode) {
				builder.beginSpan(SpanType.CODE, new Attributes());
				builder.characters(aNode.getLiteral());
				builder.endSpan();
			}

			public void visit(Link aNode) {
				builder.beginLink(new Attributes(), aNode.getDestination());
				visitChildren(aNode);
				builder.endLink();
			}

			public void visit(ThematicBreak aNode) {
				builder.charactersUnescaped("<hr/>");
			}

			public void visit(HardLineBreak aNode) {
				builder.lineBreak();
			}

			public void visit(SoftLineBreak aNode) {
				builder.characters("\n");
			}

			public void visit(Text aNode) {
				builder.characters(aNode.getLiteral());
			}
		});
		if (aAsDocument) {
			builder.endDocument();
		}
	}

	@Override
	public List<Block> getBlocks() {
		// This stub returns no blocks, because commonmark does all the parsing in processContent;
		// WikiText's own Markdown language instead parses through a non-empty list of its own
		// blocks.
		return Collections.emptyList();
	}

	@Override
	protected void initializeSyntax() {
	}

	@Override
	protected PatternBasedSyntax getPhraseModifierSyntax() {
		return null;
	}

	@Override
	protected PatternBasedSyntax getReplacementTokenSyntax() {
		return null;
	}
}
