package kz.valrinix.qoltanba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignedContentTest {

    @Test
    void showsTheSignedPdfFollowedByItsSigners() throws Exception {
        JSONObject answer = HostFixture.call("visualCMS", HostFixture.personCms());
        assertEquals("200", answer.getString("code"));
        assertEquals("Файл успешно сохранен", answer.getString("message"));
        PdfReader pdf = new PdfReader(Base64.getDecoder().decode(answer.getString("responseObject")));
        PdfTextExtractor text = new PdfTextExtractor(pdf);
        assertEquals(2, pdf.getNumberOfPages());
        assertTrue(text.getTextFromPage(1).contains("Signed page"));
        assertTrue(text.getTextFromPage(2).contains("1) ПОДПИСАНТ - ТЕСТОВ АЙДОС СЕРИКОВИЧ"));

        CompletableFuture<JSONObject> signed = HostFixture.signOnToken("person.p12", "no pdf".getBytes());
        HostFixture.submitForm(HostFixture.PASSWORD);
        JSONObject notPdf = HostFixture.call("visualCMS", signed.get(60, TimeUnit.SECONDS).getString("responseObject"));
        assertEquals("500", notPdf.getString("code"));
        assertEquals("Внутренняя ошибка", notPdf.getString("message"));
    }

    @Test
    void extractsTheSignedFile() throws Exception {
        JSONObject answer = HostFixture.call("extractSignedFileBytes", HostFixture.personCms());
        assertEquals("200", answer.getString("code"));
        assertEquals("Файл успешно сохранен", answer.getString("message"));
        assertArrayEquals(HostFixture.personPdf(), Base64.getDecoder().decode(answer.getString("responseObject")));
    }
}
