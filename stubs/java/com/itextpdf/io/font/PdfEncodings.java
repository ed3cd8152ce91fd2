/*
 * Stand-in for iText's com.itextpdf.io.font.PdfEncodings (iText is AGPL, so not used); the value is
 * OpenPDF's BaseFont.IDENTITY_H.
 */
package com.itextpdf.io.font;

public final class PdfEncodings {
    public static final String IDENTITY_H = "Identity-H";

    private PdfEncodings() {
    }
}
