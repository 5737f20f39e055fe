package com.obvibex.pdftool;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MultipleCardsPerPagePDF {

    /**
     * Asks for a PDF file or a directory of PDF files and lays out the pages of each one 3 x 3 on letter-size sheets,
     * interleaving front and back sheets.
     */
    public static void main(String[] args) {
        System.out.println("Enter full path and file name:");
        Scanner scanner = new Scanner(System.in);
        String filename = scanner.nextLine();

        File pdfFile = new File(filename);

        // Source pages alternate front, back per card. The front sheet takes the even pages in
        // reading order. The back sheet reverses the columns in each row (5,3,1) so each back
        // lines up behind its front when the sheet is flipped on its long edge.
        int[] up9 = {0,2,4,6,8,10,12,14,16, 5,3,1,11,9,7,17,15,13};

        if (pdfFile.isDirectory()) {
            for (File f : pdfFile.listFiles()) {
                if (f.getName().endsWith(".pdf")) {
                    // The output path is the input file's own path. Only names ending in lowercase
                    // ".pdf" are processed.
                    processFile(f.getAbsolutePath(), f, "letter", up9);
                }
            }
        } else {
            processFile(filename, pdfFile, "letter", up9);
        }

    }

    /**
     *
     * @param outputFilename
     * @param inputPDFFile
     * @param pageSize : "Images", anything containing "letter", otherwise A4
     * @param ordering
     */
    public static void processFile(String outputFilename, File inputPDFFile, String pageSize, int[] ordering) {
        PDRectangle pageRectangle = PDRectangle.A4;
        int marginX = 24;
        int marginY = 36;
        // "letter" matches in any case, but "Images" must match exactly.
        if (pageSize.toLowerCase().contains("letter")) {
            pageRectangle = PDRectangle.LETTER;
            marginX = 33;
            marginY = 15;
        }
        // Read into memory, as the output may be written over the input file.
        try (PDDocument document= Loader.loadPDF(Files.readAllBytes(inputPDFFile.toPath()))) {

            // fails early if the document has no pages
            document.getPage(0).getCropBox();

            if (pageSize.equals("Images")) {
                makeImagesOfEachPage(outputFilename, inputPDFFile);
            } else {
                makeXByYPages(document, pageRectangle, pageSize, 3, 3, ordering, marginX, marginY, outputFilename);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This may be used for card pages.
     * @param sourceDocument
     * @param pageSize
     * @param pagesPerRow
     * @param marginWidth
     * @param marginHeight
     * @param filename
     */
    private static void makeXByYPages(PDDocument sourceDocument, PDRectangle pageSize, String pageSizeString, int pagesPerRow, int pagesPerColumn, int[] pageOrdering, int marginWidth, int marginHeight, String filename) {
        try {
            //Capture current document info
            PDDocumentInformation info = sourceDocument.getDocumentInformation();
            String author = info.getAuthor();
            String title = info.getTitle();

            int numberOfSourcePages = sourceDocument.getNumberOfPages();
            PDDocument outputDocument = new PDDocument();
            outputDocument.getDocumentInformation().setAuthor(author);
            outputDocument.getDocumentInformation().setTitle(title);

            // Every card is placed using the first page's crop box size.
            PDRectangle cardFrame = sourceDocument.getPage(0).getCropBox();

            // Calculate the gaps between cards left over after the margins
            float widthGap = (pageSize.getWidth() - (pagesPerRow * cardFrame.getWidth()) - marginWidth * 2) / (pagesPerRow - 1);
            float heightGap = (pageSize.getHeight() - (pagesPerColumn * cardFrame.getHeight()) - marginHeight * 2) / (pagesPerColumn - 1);

            int pageCount = 0;
            PDFMergerUtility mergerUtility = new PDFMergerUtility();
                    
            // each pass lays out a front sheet and a back sheet
            while (pageCount < numberOfSourcePages) {

                for (int side = 0; side < 2; side++) {
                    PDDocument tempDocument = new PDDocument();
                    LayerUtility layerUtility = new LayerUtility(tempDocument); // must be inside loop

                    //Explicit page boxes for the output sheet
                    COSDictionary dict = new COSDictionary();
                    dict.setItem(COSName.TYPE, COSName.PAGE);
                    // The sheet boxes are the output page size, not the card size.
                    dict.setItem(COSName.MEDIA_BOX, pageSize);
                    dict.setItem(COSName.CROP_BOX, pageSize);
                    dict.setItem(COSName.ART_BOX, pageSize);
                    PDPage outPdfPage = new PDPage(dict);
                    tempDocument.addPage(outPdfPage);
                    
                    for (int row = 0; row < pagesPerRow; row++) {
                        for (int col = 0; col < pagesPerColumn; col++) {
                            int pageNumBase = pageCount;
                            // pageCount rises once per slot, so subtracting the slot position
                            // gives the group's first page. In the second group, back slot 9 has
                            // pageCount 27, base 18, ordering[9] = 5, so page 23. The ordering
                            // needs 2 * rows * columns entries.
                            int subPageNum = (side * pagesPerColumn * pagesPerRow) + (row * pagesPerColumn + col);
                            pageNumBase = pageNumBase - subPageNum;
                            subPageNum = pageOrdering[subPageNum];
                            // may run past the last source page
                            if (pageNumBase + subPageNum < sourceDocument.getNumberOfPages()) {
                                PDFormXObject cardForm = layerUtility.importPageAsForm(sourceDocument, pageNumBase + subPageNum);
                                //(0,0) is lower-left corner
                                AffineTransform af = AffineTransform.getTranslateInstance(marginWidth + (col * cardFrame.getWidth()) + (widthGap * col), //Go Right by moving over by 1 card width + gap width
                                        marginHeight + ((pagesPerRow - row - 1) * cardFrame.getHeight()) +  (heightGap * (pagesPerRow - row - 1))); //Go up by moving up by 1 card height + gap height
                                // Layer names combine pageCount, row and column, so no two slots
                                // share a name.
                                layerUtility.appendFormAsLayer(outPdfPage, cardForm, af, pageCount + "-" + row + "-" + col);
                            }
                            pageCount++;
                        }
                    }
                    // Each sheet is built in its own document and then appended, front before
                    // back.
                    mergerUtility.appendDocument(outputDocument, tempDocument);
                    tempDocument.close();
                }
            }

            outputDocument.save(filename);
            outputDocument.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void makeImagesOfEachPage(String filename, File pdfFile) {
        File outputDir = new File(filename);
        outputDir.mkdirs();

        try {
            PDDocument document= Loader.loadPDF(pdfFile);
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                // At 300 dpi a 2.5 inch wide card becomes 750 pixels wide.
                float dpi = 300;
                BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                // The path names a directory created above, which holds card_0.png, card_1.png and
                // so on.
                String outputPath = outputDir + "/card_" + pageIndex + ".png";
                // writes the image as PNG file
                ImageIO.write(bim, "PNG", new File(outputPath));
            }
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
