/*
 * Stand-in for iText's com.itextpdf.kernel.pdf.PdfReader (iText is AGPL, so not used); reads the
 * PDF with OpenPDF's PdfReader.
 */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(InputStream in) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(in);
    }
}
