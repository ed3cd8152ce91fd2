/*
 * Drives the host as a web page and a user would: request builds the JSON envelope for
 * Host.handle, call parses the answer, and the form helpers type into and read the JavaFX storage
 * form. signFileBytes blocks until the form is answered, so a test starts signOnToken, then
 * answers with submitForm or closeForm, then waits on the returned future. Every JavaFX access
 * goes through fx, which runs a task on the FX thread and waits for it; await repeats such a task
 * until it returns non-null. personCms and personPdf are made once per JVM under the class lock.
 */
package kz.valrinix.qoltanba;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Host;

/** Requests through the stand-in host, and a user's answers to the storage form on the JavaFX thread. */
final class HostFixture {

    /**
     * The page origin Host accepts; RequestHandlingTest shows another origin refused.
     */
    static final String ORIGIN = "https://signing-portal.example";
    /**
     * Opens the PKCS#12 files under stubs/pki and is the PIN the storage form accepts.
     */
    static final String PASSWORD = "Qwerty12";

    private static String personCms;
    private static byte[] personPdf;

    private HostFixture() {
    }

    static String request(String method, String lang, Object... args) throws Exception {
        // Each entry point starts the host first, so a test class needs no setup of its own to
        // send requests.
        Host.start();
        // The envelope names the CMSSignUtil module, the method, the arguments as a JSON array and
        // the message language.
        return Host.handle(new JSONObject().put("module", "kz.valrinix.qoltanba.CMSSignUtil").put("method", method)
                .put("args", new JSONArray(args)).put("lang", lang).toString(), ORIGIN);
    }

    static JSONObject call(String method, Object... args) throws Exception {
        // Always asks for Russian, which is why the tests compare Russian messages.
        return new JSONObject(request(method, "ru", args));
    }

    /** Starts signFileBytes on the token whose one slot is a copy of stubs/pki/FILE. */
    static CompletableFuture<JSONObject> signOnToken(String file, byte[] data) throws Exception {
        Host.start();
        Path key = Path.of("stubs/pki", file);
        Path dir = Files.createTempDirectory("token");
        Files.copy(key, dir.resolve(key.getFileName()));
        // The token sees one fresh directory holding a copy of the key, so it has exactly one
        // slot; the property stays set for later calls in the JVM.
        System.setProperty("knca.token.dir", dir.toString());
        // Returns at once while signing waits for the form on a pool thread; checked exceptions
        // are wrapped because a Supplier cannot throw them.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call("signFileBytes", Base64.getEncoder().encodeToString(data), "KAZTOKEN");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A CMS of a one-page PDF, signed with the person's key through the storage form. */
    static synchronized String personCms() throws Exception {
        // The first caller signs and caches; later callers reuse the same CMS, and synchronized
        // keeps two callers from opening two forms at once.
        if (personCms == null) {
            personPdf = onePagePdf("Signed page");
            CompletableFuture<JSONObject> answer = signOnToken("person.p12", personPdf);
            submitForm(PASSWORD);
            // responseObject holds the CMS as Base64; the wait is capped at 60 seconds.
            personCms = answer.get(60, TimeUnit.SECONDS).getString("responseObject");
        }
        return personCms;
    }

    /** The PDF that personCms() signs. */
    static synchronized byte[] personPdf() throws Exception {
        // Runs personCms first so that personPdf is filled.
        personCms();
        return personPdf;
    }

    /** A CMS of DATA signed with the key ALIAS of stubs/pki/ALIAS.p12, without a timestamp. */
    static String unstampedCms(String alias, byte[] data) throws Exception {
        Provider kalkan = Security.getProvider("KALKAN");
        char[] password = PASSWORD.toCharArray();
        // Signs with the KALKAN provider straight from the key file, with no storage form, so the
        // CMS has no timestamp.
        KeyStore store = KeyStoreUtil.getKeyStore(Storage.PKCS12, "stubs/pki/" + alias + ".p12", password, kalkan);
        return Base64.getEncoder().encodeToString(CMSUtil.createCAdES(KeyStoreUtil.getSigningEntity(store, alias, password),
                data, true, kalkan).getEncoded());
    }

    private static byte[] onePagePdf(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        // The writer must be attached before open so the page lands in out; close finishes the PDF
        // bytes.
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return out.toByteArray();
    }

    static X509Certificate certificate(String file, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/pki/" + file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        // KeyStore.getCertificate gives null for an alias not in the file, so the result is then
        // null.
        return (X509Certificate) store.getCertificate(alias);
    }

    /**
     * Types the PIN into the open storage form and presses its open button; returns the text of the
     * alert that this shows, or null when the form closed.
     */
    static String submitForm(String pin) throws Exception {
        // The form is the first showing window whose scene has a password-field node; returning
        // its root keeps later lookups inside that form.
        Node form = await(() -> {
            for (Window window : Window.getWindows()) {
                Node field = window.isShowing() ? window.getScene().lookup(".password-field") : null;
                if (field != null) {
                    return window.getScene().getRoot();
                }
            }
            return null;
        });
        fx(() -> {
            ((PasswordField) form.lookup(".password-field")).setText(pin);
            // Fires the default button, the one Enter would press; with none, nothing is pressed
            // and the next probe waits until it gives up.
            form.lookupAll(".button").stream().filter(b -> ((Button) b).isDefaultButton())
                    .findFirst().ifPresent(b -> ((Button) b).fire());
            return null;
        });
        // Ends when an alert (a DialogPane root) shows, which is hidden and its text returned, or
        // when the form has closed, which returns "" as a non-null marker; while the form stays
        // open with no alert, null keeps await polling.
        String alert = await(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                    window.hide();
                    return ((DialogPane) window.getScene().getRoot()).getContentText();
                }
            }
            return form.getScene().getWindow().isShowing() ? null : "";
        });
        // The "" marker becomes null, so null means the form closed without an alert.
        return alert.isEmpty() ? null : alert;
    }

    /** Closes the open storage form, as a user closing its window. */
    static void closeForm() throws Exception {
        fx(() -> {
            // Hides every window from a copied array, so the loop does not walk the live list
            // while hiding changes it.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                window.hide();
            }
            return null;
        });
    }

    private static <T> T await(Callable<T> probe) throws Exception {
        // 300 tries with 100 ms pauses give about 30 seconds, on top of up to 10 seconds for each
        // probe.
        for (int i = 0; i < 300; i++) {
            T found = fx(probe);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("The expected window did not show");
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Waits up to 10 seconds; a failing task surfaces as ExecutionException and a busy FX
        // thread as TimeoutException.
        return future.get(10, TimeUnit.SECONDS);
    }
}
