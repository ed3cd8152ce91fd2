/*
 * Stand-in for the signing-layer host (a desktop program that embeds an OSGi framework): installs
 * the KALKAN provider, starts the stand-in OCSP responder and TSA, JavaFX and Apache Felix, offers
 * the provider and a LogService to the module bundle, and passes each JSON request read from stdin
 * (one a line) to the module's ModuleService, printing each answer on one line of stdout.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;
import org.osgi.service.log.Logger;

public class Host {

    private static final char[] PASSWORD = "Qwerty12".toCharArray();

    private static Framework framework;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err); // stdout carries only the answers
        String origin = args.length > 0 ? args[0] : "https://signing-portal.example";
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            out.println(handle(line, origin));
        }
        framework.stop();
        framework.waitForStop(10000);
        Platform.exit();
        System.exit(0);
    }

    /** Does the host's part once (later calls return the same context): provider, servers, JavaFX, Felix, bundle. */
    public static synchronized BundleContext start() throws Exception {
        if (framework != null) {
            return framework.getBundleContext();
        }
        if (Security.getProvider(KalkanProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new KalkanProvider());
        }
        System.setProperty("knca.ocspresponderURL", OcspResponder.start());
        System.setProperty("knca.tsaURL", TimeStampServer.start());
        if (System.getProperty("knca.token.dir") == null) {
            System.setProperty("knca.token.dir", "stubs/pki/token");
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", "target/felix-cache");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.framework.bundle.parent", "framework");
        config.put("org.osgi.framework.bootdelegation", "javafx.*,com.sun.javafx.*,javax.*,kz.gov.pki.*,"
                + "com.itextpdf.*,org.json,org.json.*,org.osgi.service.log,org.bouncycastle.*,com.lowagie.*");
        Framework felix = new FrameworkFactory().newFramework(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        Hashtable<String, String> props = new Hashtable<>();
        props.put("provider", KalkanProvider.PROVIDER_NAME);
        context.registerService(Provider.class, Security.getProvider(KalkanProvider.PROVIDER_NAME), props);
        context.registerService(LogService.class, new StderrLog(), null);
        context.installBundle(System.getProperty("qoltanba.bundle", "reference:file:target/classes/")).start();
        framework = felix;
        return context;
    }

    /** Routes one request line to the ModuleService named by its "module" and returns the answer. */
    public static String handle(String requestLine, String origin) {
        String module;
        try {
            module = new JSONObject(requestLine).getString("module");
        } catch (Exception e) {
            return error("BAD_REQUEST", e.getMessage());
        }
        try {
            BundleContext context = start();
            Collection<ServiceReference<ModuleService>> refs = context.getServiceReferences(ModuleService.class,
                    "(module=" + module.replaceAll("([\\\\*()])", "\\\\$1") + ")");
            if (refs.isEmpty()) {
                return error("MODULE_NOT_FOUND", "Module not found: " + module);
            }
            ServiceReference<ModuleService> ref = refs.iterator().next();
            try {
                return context.getService(ref).handle(requestLine, Map.of("origin", origin));
            } finally {
                context.ungetService(ref);
            }
        } catch (Exception e) {
            return error("MODULE_ERROR", String.valueOf(e));
        }
    }

    private static String error(String code, String message) {
        return new JSONObject().put("success", false).put("errorCode", code).put("message", message).toString();
    }

    /** The key entry ALIAS of stubs/pki/FILE (password Qwerty12). */
    static KeyStore.PrivateKeyEntry key(String file, String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/pki/" + file)) {
            store.load(in, PASSWORD);
        }
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
    }

    public interface Answer {
        byte[] answer(byte[] request) throws Exception;
    }

    /** Serves DER requests (POST body, or GET /<url-encoded base64>) on a free loopback port; returns the URL. */
    public static String serve(String contentType, Answer answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            try {
                byte[] request = exchange.getRequestBody().readAllBytes();
                if ("GET".equals(exchange.getRequestMethod())) {
                    String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
                    try {
                        request = Base64.getMimeDecoder().decode(
                                URLDecoder.decode(path, StandardCharsets.UTF_8).replace(' ', '+'));
                    } catch (IllegalArgumentException notBase64) {
                        // an empty request: the server's answer to a bad one
                    }
                }
                reply = answer.answer(request);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        InetSocketAddress bound = server.getAddress();
        return "http://" + bound.getAddress().getHostAddress() + ":" + bound.getPort() + "/";
    }

    /** The host's LogService: prints to System.err (no Logger objects of OSGi log 1.4 are offered). */
    @SuppressWarnings("deprecation")
    static class StderrLog implements LogService {

        public void log(int level, String message) {
            log(null, level, message, null);
        }

        public void log(int level, String message, Throwable exception) {
            log(null, level, message, exception);
        }

        public void log(ServiceReference<?> sr, int level, String message) {
            log(sr, level, message, null);
        }

        /**
         * The ServiceReference argument is ignored and the level is printed as a bare number. An
         * OSGi Log Service keeps both in the LogEntry it hands to its readers, so nothing here can
         * filter or route entries by level or by service.
         */
        public void log(ServiceReference<?> sr, int level, String message, Throwable exception) {
            System.err.println("[log " + level + "] " + message);
            if (exception != null) {
                exception.printStackTrace();
            }
        }

        /**
         * Every getLogger overload returns null here. An OSGi Log Service 1.4 returns a Logger for
         * the given name, class or bundle. Module code that logs through a Logger instead of the
         * deprecated log methods would hit a NullPointerException under this host.
         */
        public Logger getLogger(String name) {
            return null;
        }

        public Logger getLogger(Class<?> clazz) {
            return null;
        }

        public <L extends Logger> L getLogger(String name, Class<L> loggerType) {
            return null;
        }

        public <L extends Logger> L getLogger(Class<?> clazz, Class<L> loggerType) {
            return null;
        }

        public <L extends Logger> L getLogger(Bundle bundle, String name, Class<L> loggerType) {
            return null;
        }
    }
}
