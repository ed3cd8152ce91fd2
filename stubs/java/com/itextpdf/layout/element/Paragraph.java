/*
 * Stand-in for iText's com.itextpdf.layout.element.Paragraph (iText is AGPL, so not used); becomes
 * an OpenPDF Paragraph.
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.font.PdfFont;

public class Paragraph {
    private final Text text;
    private PdfFont font;

    public Paragraph(String text) {
        this(new Text(text));
    }

    public Paragraph(Text text) {
        this.text = text;
    }

    public Paragraph setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    /** Glue for layout.Document. */
    public com.lowagie.text.Paragraph toElement() {
        com.lowagie.text.Paragraph p = new com.lowagie.text.Paragraph(text.toChunk(font));
        p.setSpacingBefore(4);
        p.setSpacingAfter(4);
        return p;
    }
}
