/*
 * Stand-in for iText's com.itextpdf.layout.element.Cell (iText is AGPL, so not used); becomes an
 * OpenPDF PdfPCell (0.5 pt border).
 */
package com.itextpdf.layout.element;

import com.lowagie.text.pdf.PdfPCell;

public class Cell {
    private final PdfPCell cell = new PdfPCell();

    public Cell add(Paragraph paragraph) {
        com.lowagie.text.Paragraph p = paragraph.toElement();
        p.setSpacingBefore(0);
        cell.addElement(p);
        return this;
    }

    PdfPCell toCell() {
        return cell;
    }
}
