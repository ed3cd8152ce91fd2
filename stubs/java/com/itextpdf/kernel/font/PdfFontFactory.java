/*
 * Stand-in for iText's com.itextpdf.kernel.font.PdfFontFactory (iText is AGPL, so not used); embeds
 * the TrueType font with OpenPDF's BaseFont.
 */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public final class PdfFontFactory {

    private PdfFontFactory() {
    }

    /** path is a file, or else a class path resource (inside a bundle getResource().getPath() is "/x.ttf"). */
    public static PdfFont createFont(String path, String encoding) throws IOException {
        byte[] ttf;
        File file = new File(path);
        if (file.isFile() && file.canRead()) {
            ttf = Files.readAllBytes(file.toPath());
        } else {
            InputStream in = PdfFontFactory.class.getResourceAsStream(path);
            if (in == null) {
                in = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
            }
            if (in == null) {
                // the caller's own loader (the bundle's, as com.itextpdf is delegated to the host)
                in = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass()
                        .getResourceAsStream(path);
            }
            if (in == null) {
                throw new IOException("Font not found: " + path);
            }
            try (InputStream s = in) {
                ttf = s.readAllBytes();
            }
        }
        return new PdfFont(BaseFont.createFont(path, encoding, BaseFont.EMBEDDED, true, ttf, null));
    }
}
