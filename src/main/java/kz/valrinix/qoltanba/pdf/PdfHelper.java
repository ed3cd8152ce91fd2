/*
 * Produces PDF bytes in memory with iText. manipulatePdf concatenates two existing PDFs into one.
 * createPdf renders a list of SignerInfo records as a titled report, with a numbered heading and a
 * two-column table for each signer. Neither method keeps state between calls: each writes into its
 * own byte stream and reads that stream only after closing the iText document, because closing is
 * what writes the finished file into the stream.
 */
package kz.valrinix.qoltanba.pdf;

import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.utils.PdfMerger;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kz.valrinix.qoltanba.type.SignerInfo;

public class PdfHelper {

    /**
     * Pages of src come first, followed by every page of cov; for a 3-page src and a 1-page cov,
     * the result has 4 pages with the cov page last.
     */
    public byte[] manipulatePdf(ByteArrayInputStream cov, ByteArrayInputStream src) throws IOException {
        ByteArrayOutputStream dest = new ByteArrayOutputStream();
        PdfDocument pdfDoc = new PdfDocument(new PdfWriter(dest));
        PdfMerger merger = new PdfMerger(pdfDoc);

        //Add pages from the source document
        PdfDocument cover = new PdfDocument(new PdfReader(cov));
        PdfDocument source = new PdfDocument(new PdfReader(src));
        merger.merge(source, 1, source.getNumberOfPages());

        //Append pages from the cover document

        merger.merge(cover, 1, cover.getNumberOfPages());
        cover.close();
        source.close();
        // Closing the output document finalizes it into dest, so toByteArray must come after this
        // call; the two input documents are closed before it.
        pdfDoc.close();
        return dest.toByteArray();
    }

    /**
     * An empty list yields a PDF that contains only the title paragraph.
     */
    public byte[] createPdf(List<SignerInfo> signerInfos) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PdfWriter writer = new PdfWriter(byteArrayOutputStream);
        PdfDocument pdf = new PdfDocument(writer);
        Document doc = new Document(pdf);

        // Point widths for the label and value columns, giving the value column 682 of the
        // combined 1154 points, about 59 percent.
        float[] pointColumnWidths = {472F, 682F};

        byte[] fontProgram;
        // getResourceAsStream returns null when the font is not on the classpath, and readAllBytes
        // then throws NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/SourceSansPro-Light.ttf")) {
            fontProgram = in.readAllBytes();
        }
        // Identity-H addresses glyphs by ID, so the Cyrillic title, labels and names render from
        // this font; each text element below sets the font explicitly.
        PdfFont font = PdfFontFactory.createFont(fontProgram, PdfEncodings.IDENTITY_H);

        Text title = new Text("Информация об электронном документе").setBold().setFont(font);
        doc.add(new Paragraph(title));
        int number = 1;
        for (SignerInfo s : signerInfos) {

            // The post-increment prints the current count before advancing it, so signers are
            // labelled 1), 2) and so on in list order, regardless of SignerInfo.getNumber.
            Text signer = new Text(number++ + ") ПОДПИСАНТ - " + s.getName()).setBold().setFont(font);
            doc.add(new Paragraph(signer));

            Table table = new Table(pointColumnWidths);
            table.addCell(new Cell().add(new Paragraph("ИИН\t").setFont(font)));
            table.addCell(new Cell().add(new Paragraph(s.getIin()).setFont(font)));
            table.addCell(new Cell().add(new Paragraph("ФИО\t").setFont(font)));
            table.addCell(new Cell().add(new Paragraph(s.getName()).setFont(font)));
            table.addCell(new Cell().add(new Paragraph("Серийный номер сертификата\t").setFont(font)));
            table.addCell(new Cell().add(new Paragraph(s.getSerialNumber()).setFont(font)));
            table.addCell(new Cell().add(new Paragraph("Срок действия сертификата\t").setFont(font)));
            table.addCell(new Cell().add(new Paragraph(s.getCertificateValidityPeriod()).setFont(font)));
            table.addCell(new Cell().add(new Paragraph("Дата подписания\t").setFont(font)));
            table.addCell(new Cell().add(new Paragraph(s.getTspDate()).setFont(font)));
            doc.add(table);
        }
        doc.close();
        return byteArrayOutputStream.toByteArray();
    }
}
