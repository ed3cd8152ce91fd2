/*
 * Checks the two ways a signed CMS turns back into a file: visualCMS returns the signed PDF
 * followed by a page listing its signers, and extractSignedFileBytes returns the signed bytes
 * unchanged. A second test loads PdfHelper through its own class loader from a folder whose name
 * has Cyrillic letters and a space, and checks that it still builds the signers page.
 */
package kz.valrinix.qoltanba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kz.valrinix.qoltanba.pdf.PdfHelper;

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
        // One signed page plus one signers page gives two.
        assertEquals(2, pdf.getNumberOfPages());
        assertTrue(text.getTextFromPage(1).contains("Signed page"));
        assertTrue(text.getTextFromPage(2).contains("1) ПОДПИСАНТ - ТЕСТОВ АЙДОС СЕРИКОВИЧ"));

        // Signs bytes that are not a PDF, so visualCMS gets a valid CMS it cannot render and
        // answers 500.
        CompletableFuture<JSONObject> signed = HostFixture.signOnToken("person.p12", "no pdf".getBytes());
        HostFixture.submitForm(HostFixture.PASSWORD);
        JSONObject notPdf = HostFixture.call("visualCMS", signed.get(60, TimeUnit.SECONDS).getString("responseObject"));
        assertEquals("500", notPdf.getString("code"));
        assertEquals("Внутренняя ошибка", notPdf.getString("message"));
    }

    @Test
    void makesTheSignersPageWhenInstalledInAFolderWithSpaces() throws Exception {
        // A name with Cyrillic letters and a trailing space gets percent-encoded in the folder's
        // file URL.
        Path installed = Files.createTempDirectory("Мои документы ");
        Path classFile = Path.of(PdfHelper.class.getName().replace('.', '/') + ".class");
        Files.createDirectories(installed.resolve(classFile).getParent());
        // Only the compiled PdfHelper class and its font are copied from target/classes, so a
        // build must have run first.
        Files.copy(Path.of("target/classes").resolve(classFile), installed.resolve(classFile));
        Files.copy(Path.of("target/classes/SourceSansPro-Light.ttf"), installed.resolve("SourceSansPro-Light.ttf"));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {installed.toUri().toURL()}, PdfHelper.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only PdfHelper is defined from the folder; other classes come from the parent,
                // so the copy still links to the shared libraries.
                return name.equals(PdfHelper.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                // Resources are looked up in the folder before the parent, so the font comes from
                // the folder.
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        }) {
            Class<?> helper = loader.loadClass(PdfHelper.class.getName());
            // The loaded class is not the PdfHelper the test compiled against, so createPdf is
            // called reflectively; an empty signer list still gives the header page.
            byte[] pdf = (byte[]) helper.getMethod("createPdf", List.class).invoke(helper.getConstructor().newInstance(), List.of());
            assertTrue(new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).contains("Информация об электронном документе"));
        }
    }

    @Test
    void extractsTheSignedFile() throws Exception {
        JSONObject answer = HostFixture.call("extractSignedFileBytes", HostFixture.personCms());
        assertEquals("200", answer.getString("code"));
        assertEquals("Файл успешно сохранен", answer.getString("message"));
        // The extracted bytes must equal the PDF that personCms signed.
        assertArrayEquals(HostFixture.personPdf(), Base64.getDecoder().decode(answer.getString("responseObject")));
    }
}
