/*
 * Stand-in for iText's com.itextpdf.kernel.pdf.PdfDocument (iText is AGPL, so not used). Read side:
 * an OpenPDF PdfReader. Write side: an OpenPDF Document opened on the writer's stream at first use,
 * for layout (PdfWriter) or for copying pages (PdfCopy); close() completes the file.
 */
package com.itextpdf.kernel.pdf;

import com.lowagie.text.pdf.PdfCopy;

import java.io.IOException;
import java.io.OutputStream;

public class PdfDocument {
    private final OutputStream out;
    private final com.lowagie.text.pdf.PdfReader reader;
    private com.lowagie.text.Document doc;
    private PdfCopy copy;

    public PdfDocument(PdfWriter writer) {
        out = writer.out;
        reader = null;
    }

    public PdfDocument(PdfReader reader) {
        out = null;
        this.reader = reader.reader;
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    /** Glue for layout.Document: the OpenPDF document that writes this one. */
    public com.lowagie.text.Document layout() {
        if (doc == null) {
            doc = new com.lowagie.text.Document();
            com.lowagie.text.pdf.PdfWriter.getInstance(doc, out);
            doc.open();
        }
        return doc;
    }

    /** Glue for PdfMerger: appends pages fromPage..toPage of from. */
    public void copyPages(PdfDocument from, int fromPage, int toPage) throws IOException {
        if (copy == null) {
            doc = new com.lowagie.text.Document();
            copy = new PdfCopy(doc, out);
            doc.open();
        }
        for (int i = fromPage; i <= toPage; i++) {
            copy.addPage(copy.getImportedPage(from.reader, i));
        }
        copy.freeReader(from.reader);
    }

    public void close() {
        if (doc != null) {
            doc.close();
        }
        if (reader != null) {
            reader.close();
        }
    }
}
