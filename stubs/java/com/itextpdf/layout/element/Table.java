/*
 * Stand-in for iText's com.itextpdf.layout.element.Table (iText is AGPL, so not used); becomes an
 * OpenPDF PdfPTable with the given relative column widths over the full text width.
 */
package com.itextpdf.layout.element;

import com.lowagie.text.pdf.PdfPTable;

public class Table {
    private final PdfPTable table;

    public Table(float[] columnWidths) {
        table = new PdfPTable(columnWidths);
        table.setWidthPercentage(100);
    }

    public Table addCell(Cell cell) {
        table.addCell(cell.toCell());
        return this;
    }

    /** Glue for layout.Document. */
    public PdfPTable toElement() {
        return table;
    }
}
