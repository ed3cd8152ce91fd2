/*
 * Stand-in for iText's com.itextpdf.layout.Document (iText is AGPL, so not used); adds the
 * elements to the OpenPDF document behind the PdfDocument stand-in (A4, 36 pt margins).
 */
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;

public class Document {
    private final PdfDocument pdf;
    private final com.lowagie.text.Document doc;

    public Document(PdfDocument pdf) {
        this.pdf = pdf;
        doc = pdf.layout();
    }

    public Document add(Paragraph paragraph) {
        doc.add(paragraph.toElement());
        return this;
    }

    public Document add(Table table) {
        doc.add(table.toElement());
        return this;
    }

    public void close() {
        pdf.close();
    }
}
