package com.obvibex.pdftool;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

/**
 * Converts the provided HTML to a card-sized PDF, shrinking the font until the content fits on a single page.
 */
public class HtmlToPdfConverter {

    public static void main(String[] args) throws Exception {
        String html = "<html><body><h1>Hello, 2026-!</h1>"
                + "<p>Text goes <em>here</em> and maybe this will wrap the text.</p>"
                + "<p>And now we need more text just to see if this will span a page.</p>"
                + "<ul>"
                + "<li>How about a list too</li>"
                + "<li>2nd item</li>"
                + "<li>3rd item here</li>"
                + "</ul>"
                + "</body></html>";

        HashMap<String, Object> map = new HashMap<>();
        map.put("fontSize", 8.0);
        map.put("fontMinSize", 6.5);
        map.put("fontTitleSize", 14.0);
        map.put("borderColor", Color.GRAY);

        writeHtmlToPDF(Files.createTempFile("test", ".tmp"), html, map);
    }

    /**
     *
     * @param fullPathAndFile : The full path and filename for the PDF to write
     * @param html : The HTML string to turn into the PDF
     * @param settings : A map containing the following: (All sizes are in "pt").
     *                 <p>font size ("fontSize", type Double (ex 8.5)): the starting body font size.
     *                 <p>min font size ("fontMinSize", type Double (ex 5.0)): the smallest size that should be tried.  If the text will not fit at this size, then the PDF will have more than 1 page.
     *                 <p>border color ("borderColor", type {@link Color}): the page background shown around the body.
     *                 <p>font title size ("fontTitleSize", type Double): The size for h1, h2 and h3 headings.
     * @return true if the page was laid out in landscape orientation
     * @throws Exception
     */
    public static boolean writeHtmlToPDF(Path fullPathAndFile, String html, Map<String, Object> settings) throws Exception {
        boolean landscape = false;
        // Each of the four settings must be present and hold the stated type; unboxing a missing
        // key throws NullPointerException, and an Integer value throws ClassCastException.
        double fontSize = (Double) settings.get("fontSize");
        double minFontSize = (Double) settings.get("fontMinSize");
        double fontTitleSize = (Double) settings.get("fontTitleSize");
        Color borderColor = (Color) settings.get("borderColor");
        // Alpha is dropped, so Color(255, 128, 0) becomes "#ff8000".
        String borderColorString = String.format("#%02x%02x%02x", borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue());


        PdfRendererBuilder builder = new PdfRendererBuilder();
        // Load the custom fonts
        embedFont("fonts/damase_v2.ttf", builder, "Damase v2");
        embedFont("fonts/BLKCHCRY.ttf", builder, "Black Chancery");

        /* While the page count is more than 1, reduce the font size by 0.25pt and try again.
         * Documents with very many table headings are laid out in landscape orientation.
         */
        int pageCount = 2;
        // Only exact lowercase "<th>" tags are counted, so headings with attributes do not add to
        // the landscape threshold.
        int count = countTableHeadings(html);
        if (count > 4000) {
        	landscape = true;
        }
        
        // Stops once the layout fits on one page or the size drops below the minimum. For example,
        // starting at 8.0 with a minimum of 5.0 gives at most 13 passes (8.0, 7.75, ... 5.0).
        while (pageCount > 1 && fontSize >= minFontSize) {
            // The HTML is re-parsed on every pass so each pass gets a single style block built
            // from the current font size, not one more block per pass.
            Document jsoupDoc = Jsoup.parse(html);

            //Setting the jsoup output to XML mode makes the markup XML compliant for the W3C conversion
            jsoupDoc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
            // List and paragraph spacing follows the font size: at 8pt the bottom margin is 8/3 ≈
            // 2.67pt.
            jsoupDoc.head()
                    .append("<style> @page { margin: 0.1in; background-color: " + borderColorString + "; } " +
                            "body { background-color: white; margin: 0.025in; font-size: " + fontSize + "pt; line-height: 1;} " +
                            "ul,ol { padding-left: 1em; margin-left: 0; margin-bottom: " + (fontSize/3) + "pt; } " +
                            "h1,h2,h3 {font-family: 'Black Chancery'; margin-top: 0; margin-bottom: 3pt; font-size: " + fontTitleSize + "pt; } " +
                            "p,li,h4,h5,h6 {font-family: 'Damase v2'; sans-serif; margin-top: 0; margin-bottom: " + (fontSize/3) + "pt; } " +
                            "li { margin-bottom: 0pt; } " +
                            "</style>");
            System.out.println("jsoup:" + jsoupDoc.head());

            // Convert Jsoup document to W3C document
            W3CDom w3cDom = new W3CDom();
            org.w3c.dom.Document doc = w3cDom.fromJsoup(jsoupDoc);

                // Card size is 2.5 x 3.5 inches; landscape swaps width and height.
                if (landscape) {
                    builder.useDefaultPageSize(3.5f, 2.5f, BaseRendererBuilder.PageSizeUnits.INCHES);
                } else {
                    builder.useDefaultPageSize(2.5f, 3.5f, BaseRendererBuilder.PageSizeUnits.INCHES);
                }
            // The same builder is reused, and each pass replaces its document and page size; the
            // output is rendered from the last document set here.
            builder.withW3cDocument(doc, null);

            PdfBoxRenderer renderer = builder.buildPdfRenderer();
            renderer.layout();

            pageCount = renderer.getRootBox().getLayer().getPages().size();
            renderer.close();
            System.out.println("pageCount:" + pageCount);
            // Decremented after layout, so on exit fontSize is 0.25 below the size that was
            // actually used.
            fontSize = fontSize - .25D;
        }

        // Writes the last laid-out document: the first size that fit on one page, or the minimum
        // size if none did.
        try (OutputStream os = new FileOutputStream(fullPathAndFile.toFile())) {
            builder.toStream(os);
            builder.run();
        }

        return landscape;
    }

    /**
     * A font missing from the classpath is skipped without error, and the CSS family then falls
     * back. The stream opens only when the renderer asks for the font.
     */
    private static void embedFont(String fontFilename, PdfRendererBuilder builder, String fontFamily) {
        URL fontUrl = HtmlToPdfConverter.class.getClassLoader().getResource(fontFilename);
        if (fontUrl != null) {
            builder.useFont(() -> {
                try {
                    return fontUrl.openStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException("Failed to load font from classpath", e);
                }
            }, fontFamily);
        }
    }

    private static int countTableHeadings(String html) {
        String subString = "<th>";
        int originalLength = html.length();
        int lengthWithoutSubstring = html.replace(subString, "").length();
        // Each match removes four characters: "<th><th>" has 8 characters and 0 are left, so the
        // count is 8 / 4 = 2.
        return (originalLength - lengthWithoutSubstring) / subString.length();
    }

}
