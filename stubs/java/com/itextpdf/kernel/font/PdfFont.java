/*
 * Stand-in for iText's com.itextpdf.kernel.font.PdfFont (iText is AGPL, so not used); wraps an
 * OpenPDF BaseFont.
 */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfFont {
    private final BaseFont baseFont;

    PdfFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /** Glue for the layout stand-ins. */
    public BaseFont getBaseFont() {
        return baseFont;
    }
}
