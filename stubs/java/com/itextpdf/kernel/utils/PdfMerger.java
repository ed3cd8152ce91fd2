/*
 * Stand-in for iText's com.itextpdf.kernel.utils.PdfMerger (iText is AGPL, so not used); pages are
 * copied with OpenPDF's PdfCopy (see PdfDocument.copyPages).
 */
package com.itextpdf.kernel.utils;

import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.IOException;

public class PdfMerger {
    private final PdfDocument dest;

    public PdfMerger(PdfDocument dest) {
        this.dest = dest;
    }

    public PdfMerger merge(PdfDocument from, int fromPage, int toPage) throws IOException {
        dest.copyPages(from, fromPage, toPage);
        return this;
    }
}
