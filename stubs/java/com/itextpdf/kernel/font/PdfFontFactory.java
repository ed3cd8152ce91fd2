/*
 * Stand-in for iText's com.itextpdf.kernel.font.PdfFontFactory (iText is AGPL, so not used); embeds
 * the TrueType font with OpenPDF's BaseFont.
 */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;

public final class PdfFontFactory {

    private PdfFontFactory() {
    }

    /** fontProgram is the bytes of a TrueType font file. */
    public static PdfFont createFont(byte[] fontProgram, String encoding) throws IOException {
        return new PdfFont(BaseFont.createFont("font.ttf", encoding, BaseFont.EMBEDDED, false, fontProgram, null));
    }
}
