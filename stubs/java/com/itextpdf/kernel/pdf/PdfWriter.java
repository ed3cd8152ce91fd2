/*
 * Stand-in for iText's com.itextpdf.kernel.pdf.PdfWriter (iText is AGPL, so not used); only holds
 * the stream that the PdfDocument stand-in writes with OpenPDF.
 */
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

public class PdfWriter {
    final OutputStream out;

    public PdfWriter(OutputStream out) {
        this.out = out;
    }
}
