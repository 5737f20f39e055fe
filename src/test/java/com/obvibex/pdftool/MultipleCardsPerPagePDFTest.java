/*
 * Tests the layout step that places card-sized PDF pages onto Letter or A4 sheets, or writes each
 * card as an image. Two helpers build a PDF of labelled card pages and read back one sheet's text,
 * so the tests can locate each card by its label. The main test feeds a folder path through
 * standard input, while the other calls processFile directly with each page-size option.
 * RPGCardCreatorTest reuses both helpers.
 */
package com.obvibex.pdftool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipleCardsPerPagePDFTest {
    @TempDir
    Path dir;

    /** A PDF of card-sized pages, page i showing the text "P" + i. */
    static File cards(Path file, int count) throws Exception {
        // Each page is 180 by 252 points, with its label drawn in 12-point Helvetica at (20, 200)
        // so text extraction can find it.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < count; i++) {
                PDPage page = new PDPage(new PDRectangle(180, 252));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(20, 200);
                    content.showText("P" + i);
                    content.endText();
                }
            }
            document.save(file.toFile());
        }
        return file.toFile();
    }

    /**
     * Returns the text of one 1-based page, sorted by position and with whitespace runs collapsed
     * to single spaces. For example, two cards side by side on one row read "P0 P1".
     */
    static String sheetText(File file, int sheet) throws Exception {
        try (PDDocument document = Loader.loadPDF(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            stripper.setStartPage(sheet);
            stripper.setEndPage(sheet);
            return stripper.getText(document).replaceAll("\\s+", " ").trim();
        }
    }

    @Test
    void mainLaysOutEachPdfOfAFolderOverItselfWithBacksMirrored() throws Exception {
        File pdf = cards(dir.resolve("spells.pdf"), 5);
        Files.writeString(dir.resolve("notes.txt"), "not a pdf");
        InputStream in = System.in;
        // main reads the folder from standard input, so the path plus a newline is fed in, and the
        // real stream is restored afterwards.
        System.setIn(new ByteArrayInputStream((dir + "\n").getBytes()));
        try {
            MultipleCardsPerPagePDF.main(new String[0]);
        } finally {
            System.setIn(in);
        }

        try (PDDocument sheets = Loader.loadPDF(pdf)) {
            assertEquals(2, sheets.getNumberOfPages());
            assertEquals(PDRectangle.LETTER.getHeight(), sheets.getPage(0).getMediaBox().getHeight());
        }
        // The five cards fill two sheets. P0, P2 and P4 go on the first, and P1 and P3 go on the
        // second, which reads P3 before P1 as the mirrored back. The text file in the same folder
        // must be left unchanged.
        assertEquals("P0 P2 P4", sheetText(pdf, 1));
        assertEquals("P3 P1", sheetText(pdf, 2));
        assertEquals("not a pdf", Files.readString(dir.resolve("notes.txt")));
    }

    @Test
    void createPdfPageSizesGiveLetterOrA4SheetsOrAFolderOfImages() throws Exception {
        File cards = cards(dir.resolve("cards.tmp"), 10);
        // The identity ordering keeps cards in input order. A letter sheet then holds nine cards,
        // P0 to P8, so the tenth starts the second sheet.
        int[] ordering = IntStream.range(0, 18).toArray();

        MultipleCardsPerPagePDF.processFile(dir.resolve("letter.pdf").toString(), cards, "Letter", ordering);
        MultipleCardsPerPagePDF.processFile(dir.resolve("a4.pdf").toString(), cards, "A4", ordering);
        MultipleCardsPerPagePDF.processFile(dir.resolve("images").toString(), cards, "Images", ordering);

        try (PDDocument letter = Loader.loadPDF(dir.resolve("letter.pdf").toFile());
             PDDocument a4 = Loader.loadPDF(dir.resolve("a4.pdf").toFile())) {
            assertEquals(2, letter.getNumberOfPages());
            assertEquals(PDRectangle.LETTER.getWidth(), letter.getPage(1).getMediaBox().getWidth());
            assertEquals(PDRectangle.A4.getHeight(), a4.getPage(0).getMediaBox().getHeight());
        }
        assertEquals("P0 P1 P2 P3 P4 P5 P6 P7 P8", sheetText(dir.resolve("letter.pdf").toFile(), 1));
        // The Images option writes one PNG per card: ten here, named card_0 to card_9.
        assertEquals(10, dir.resolve("images").toFile().list().length);
        assertEquals(750, ImageIO.read(dir.resolve("images/card_9.png").toFile()).getWidth());
        assertTrue(dir.resolve("images/card_0.png").toFile().exists());
    }
}
