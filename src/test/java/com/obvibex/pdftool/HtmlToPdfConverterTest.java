/*
 * Tests the HTML-to-card step by rendering with a settings map and reopening the PDF to check page
 * count, size and rotation. One case contrasts a render that cannot lower its font with one that
 * may, one checks a wide table card after RPGCardCreator.rotatePDF, and one runs the sample main.
 */
package com.obvibex.pdftool;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlToPdfConverterTest {
    @TempDir
    Path dir;

    /**
     * Builds the map the converter reads. Only the start and minimum font sizes vary between
     * tests; the title size stays at 14.0 and the border is gray.
     */
    static Map<String, Object> settings(double fontSize, double fontMinSize) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("fontSize", fontSize);
        settings.put("fontMinSize", fontMinSize);
        settings.put("fontTitleSize", 14.0);
        settings.put("borderColor", Color.GRAY);
        return settings;
    }

    @Test
    void fontIsLoweredUntilTheCardFitsOnePage() throws Exception {
        String html = "<body><h3>Long</h3>" + "<p>Words that fill the card body line after line.</p>".repeat(30) + "</body>";
        Path atMinimum = dir.resolve("min.pdf");
        Path lowered = dir.resolve("card.pdf");

        // The minimum equals the start size, so there is no room to shrink. This render spills
        // past one page and serves as the baseline.
        HtmlToPdfConverter.writeHtmlToPDF(atMinimum, html, settings(8.0, 8.0));
        assertFalse(HtmlToPdfConverter.writeHtmlToPDF(lowered, html, settings(8.0, 4.0)));

        try (PDDocument tooBig = Loader.loadPDF(atMinimum.toFile()); PDDocument card = Loader.loadPDF(lowered.toFile())) {
            assertTrue(tooBig.getNumberOfPages() > 1);
            assertEquals(1, card.getNumberOfPages());
            PDRectangle box = card.getPage(0).getMediaBox();
            // The single card page measures 180 by 252 points. The return value is false for this
            // portrait card and true for the landscape card below.
            assertEquals(180f, box.getWidth(), 0.5f);
            assertEquals(252f, box.getHeight(), 0.5f);
        }
    }

    @Test
    void cardWithManyTableHeadingsIsLandscapeAndTurnedBeforeTheMerge() throws Exception {
        String html = "<body><table><tr>" + "<th>x</th>".repeat(4001) + "</tr></table></body>";
        Path card = dir.resolve("wide.pdf");

        assertTrue(HtmlToPdfConverter.writeHtmlToPDF(card, html, settings(8.0, 8.0)));
        RPGCardCreator.rotatePDF(card.toFile());

        try (PDDocument document = Loader.loadPDF(card.toFile())) {
            // The media box is already 252 wide, so the converter drew this card landscape, and
            // rotatePDF adds only the 270 rotation.
            assertEquals(252f, document.getPage(0).getMediaBox().getWidth(), 0.5f);
            assertEquals(270, document.getPage(0).getRotation());
        }
    }

    @Test
    void sampleMainWritesItsCard() {
        assertDoesNotThrow(() -> HtmlToPdfConverter.main(new String[0]));
    }
}
