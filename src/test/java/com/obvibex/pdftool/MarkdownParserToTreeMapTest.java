/*
 * Tests the Markdown parser that turns heading levels into nested LinkedHashMaps, with each
 * section's text under a content key, and the converter from Markdown to HTML.
 */
package com.obvibex.pdftool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MarkdownParserToTreeMapTest {

    @Test
    void sectionMapNestsHeadingsAndDropsTextBeforeTheFirst() {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        // The preamble comes before any heading and is expected to be dropped. Heading depth sets
        // the nesting, so Scaling lands inside Fire Bolt, which lands inside Spells.
        MarkdownParserToTreeMap.parseToMarkdownWithStructure(root,
                "Preamble\n# Spells\nAll spells.\n## Fire Bolt\n*Cantrip*\n### Scaling\nMore dice.\n# Items\n");

        assertEquals(List.of("Spells", "Items"), List.copyOf(root.keySet()));
        Map<?, ?> spells = (Map<?, ?>) root.get("Spells");
        // Section text is kept with a trailing blank line and compared through toString. The
        // literal "*content*" used below must equal CONTENT_KEY for these lookups to agree.
        assertEquals("All spells.\n\n", spells.get(MarkdownParserToTreeMap.CONTENT_KEY).toString());
        Map<?, ?> fireBolt = (Map<?, ?>) spells.get("Fire Bolt");
        assertEquals("*Cantrip*\n\n", fireBolt.get("*content*").toString());
        assertTrue(fireBolt.containsKey("Scaling"));
        // A heading with no text below it still gets a content entry, which is empty.
        assertEquals("", ((Map<?, ?>) root.get("Items")).get("*content*").toString());
    }

    @Test
    void tableInASectionIsRenderedAsAnHtmlTable() {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        MarkdownParserToTreeMap.parseToMarkdownWithStructure(root,
                "# Sneak Attack\n| Level | Dice |\n| --- | --- |\n| 1 | 1d6 |\n\n- one\n- two\n");
        String section = ((Map<?, ?>) root.get("Sneak Attack")).get("*content*").toString();

        String html = MarkdownParserToTreeMap.convertMarkdownToHtml(section);

        assertTrue(html.contains("<th>Level</th>") && html.contains("<td>1d6</td>"), html);
        assertTrue(html.contains("<li>two</li>"), html);
    }

    @Test
    void sampleMainPrintsTheMapAndTheHtml() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output. The finally block restores it even if main throws, so later
        // tests still print to the console.
        System.setOut(new PrintStream(printed));
        try {
            MarkdownParserToTreeMap.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Level 2={*content*=<p>Text for L2.</p>"), printed.toString());
        assertTrue(printed.toString().contains("<h1>Level 1 Part B</h1>"), printed.toString());
    }
}
