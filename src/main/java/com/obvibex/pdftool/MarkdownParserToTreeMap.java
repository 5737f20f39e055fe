/*
 * Parses Markdown with commonmark and folds the document's top-level nodes into nested
 * LinkedHashMaps keyed by heading text. Each heading's map stores its rendered body as a
 * StringBuilder under CONTENT_KEY. parse walks the direct children once, keeping a stack of
 * LevelContext entries whose levels increase from bottom to top. parseToHTML and
 * parseToMarkdownWithStructure only choose the renderer. convertMarkdownToHtml renders the whole
 * text to HTML with table support.
 */
package com.obvibex.pdftool;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Block;
import org.commonmark.node.Heading;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.Renderer;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.markdown.MarkdownRenderer;

public class MarkdownParserToTreeMap {
	/**
	 * Key for the StringBuilder that holds a section's rendered body, stored beside its subsection
	 * maps.
	 */
	public static final String CONTENT_KEY = "*content*";
	
	public static void main(String[] args) {
		String markdown = "# Level 1\nSome text for _L1_.\n## Level 2\nText for L2.\n# Level 1 Part B";
        LinkedHashMap<String,Object> root = new LinkedHashMap<>();
        parseToHTML(root, markdown);
		System.out.println(root);
		String myHTML = convertMarkdownToHtml(markdown);
		System.out.println(myHTML);
	}

    public static String convertMarkdownToHtml(String markdown) {
        List<Extension> extensions = Collections.singletonList(TablesExtension.create());
        Parser parser = Parser.builder().extensions(extensions).build();
        Node document = parser.parse(markdown);
        HtmlRenderer renderer = HtmlRenderer.builder().extensions(extensions).build();
        return renderer.render(document);
    }
	
	public static void parseToHTML(LinkedHashMap<String,Object> root, String markdown) {
		HtmlRenderer renderer = HtmlRenderer.builder().omitSingleParagraphP(true).build();
		parse(root, markdown, renderer);
	}
	
	public static void parseToMarkdownWithStructure(LinkedHashMap<String,Object> root, String markdown) {
		MarkdownRenderer renderer = MarkdownRenderer.builder().build();
		parse(root, markdown, renderer);
	}
	
	public static void parse(LinkedHashMap<String,Object> root, String markdown, Renderer renderer) {	
		Parser parser = Parser.builder().build();
		Node document = parser.parse(markdown);
		Deque<LevelContext> stack = new ArrayDeque<>();
		stack.push(new LevelContext(0, root));
	
		Node node = document.getFirstChild();
		while (node != null ) {
			if (node instanceof Heading) {
				Heading h = (Heading) node;
				String title = extractHeadingText(h);
				int level = h.getLevel();
				// Pop stack until parent level
				while (stack.peek().level >= level) stack.pop();
				LinkedHashMap<String,Object> newMap = new LinkedHashMap<>();
				newMap.put(CONTENT_KEY, new StringBuilder());
				// A repeated title under the same parent replaces the earlier section map.
				stack.peek().map.put(title, newMap);
				stack.push(new LevelContext(level, newMap));
			} else {
				// Content before the first heading is dropped, because only the root entry (level
				// 0) is on the stack then.
				if (!stack.isEmpty() && stack.peek().level > 0) { // skip root level
					StringBuilder content = (StringBuilder) stack.peek().map.get(CONTENT_KEY);
					String renderedNode = renderer.render(node);
					content.append(renderedNode);
					// A blank line follows each block, so paragraphs stay separate once
					// concatenated.
					if (node instanceof Block && !(node instanceof Heading)) {
						content.append("\n\n");
					}
				}
			}
			node = node.getNext();
		}	
	}
	
	/**
	 * Only direct Text children count, so "## A _b_ c" yields "A  c".
	 */
	private static String extractHeadingText(Heading heading) {
		Node child = heading.getFirstChild();
		StringBuilder sb = new StringBuilder();
		while (child != null) {
			if (child instanceof Text) {
				sb.append(((Text) child).getLiteral());
			}
			child = child.getNext();
		}
		return sb.toString();
	}
	
	/**
	 * Pairs a heading level with the map that receives its subsections and content.
	 */
	private static class LevelContext {
		int level;
		LinkedHashMap<String,Object> map;
		
		LevelContext(int l, LinkedHashMap<String,Object> m) {
			this.level = l;
			this.map = m;
		}
	}

}
