/*
 * Stand-in for iText's com.itextpdf.layout.element.Text (iText is AGPL, so not used); becomes an
 * OpenPDF Chunk, 12 pt; bold is simulated by stroking the glyph outlines (the font has no bold face).
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.font.PdfFont;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfContentByte;

public class Text {
    private final String text;
    private PdfFont font;
    private boolean bold;

    public Text(String text) {
        this.text = text;
    }

    public Text setBold() {
        bold = true;
        return this;
    }

    public Text setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    Chunk toChunk(PdfFont fallback) {
        PdfFont f = font != null ? font : fallback;
        Chunk chunk = new Chunk(text, f == null ? new Font(Font.HELVETICA, 12) : new Font(f.getBaseFont(), 12));
        if (bold) {
            chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE, 12 / 30f, null);
        }
        return chunk;
    }
}
