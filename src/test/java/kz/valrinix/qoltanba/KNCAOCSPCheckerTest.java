/*
 * Runs KNCAOCSPChecker against the host's OCSP responder and against responders built per test
 * with Bouncy Castle, and reads the KalkanException carried as the cause of each refusal. The
 * checker gets a map from CA subject to CA certificate, filled once before all tests. The refusal
 * tests differ only in what the responder answers: revoked, unknown because the issued list is
 * empty, good but without the responder certificate, or good but dated an hour back.
 */
package kz.valrinix.qoltanba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.ocsp.CertificateID;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class KNCAOCSPCheckerTest {

    /**
     * Map.of makes this map immutable; every test passes the same one to its checker.
     */
    private static Map<X500Principal, X509Certificate> caCerts;

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        X509Certificate ca = HostFixture.certificate("ca.p12", "ca");
        caCerts = Map.of(ca.getSubjectX500Principal(), ca);
    }

    @Test
    void passesAGoodCertificateByGetAndByPostWithNonce() throws Exception {
        X509Certificate person = HostFixture.certificate("person.p12", "person");
        new KNCAOCSPChecker(caCerts).check(person);
        // The second checker uses SHA-1 certificate IDs, POST and an eight-byte nonce; check
        // returning without an exception is the pass.
        new KNCAOCSPChecker(caCerts, CertificateID.HASH_SHA1, "POST", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "KALKAN").check(person);
    }

    @Test
    void reportsARevokedCertificateWithItsTime() throws Exception {
        KalkanException cause = refusal(HostFixture.certificate("revoked.p12", "revoked"));
        assertEquals(OCSPCode.STATUS_REVOKED, cause.getErrorCode());
        // The revocation time is stored under REV_TIME as a Date.
        assertInstanceOf(Date.class, cause.get(KNCAOCSPChecker.REV_TIME));
    }

    @Test
    void reportsACertificateTheResponderDoesNotKnow() throws Exception {
        // An empty issued list leaves the responder knowing no certificate, so even the good
        // person certificate comes back unknown.
        Path issued = Files.createTempFile("issued", ".txt");
        System.setProperty("standin.ocsp.issued", issued.toString());
        try {
            assertEquals(OCSPCode.STATUS_UNKNOWN, refusal(HostFixture.certificate("person.p12", "person")).getErrorCode());
        } finally {
            System.clearProperty("standin.ocsp.issued");
        }
    }

    @Test
    void refusesAResponseWithoutTheResponderCertificate() throws Exception {
        // The response is signed correctly, but it omits the responder certificate, and the
        // checker reports it as not verified.
        assertEquals(OCSPCode.OCSP_RESP_NOT_VERIFIED, refusalOfGood(new Date(), false).getErrorCode());
    }

    @Test
    void refusesAGoodResponseMadeAnHourAgo() throws Exception {
        // 3600000 ms is one hour; a good status as of then is refused for the allowed period.
        Date hourAgo = new Date(System.currentTimeMillis() - 3600000);
        assertEquals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED, refusalOfGood(hourAgo, true).getErrorCode());
    }

    /** The refusal of the person's certificate when the responder's key answers "good" as of THISUPDATE. */
    private static KalkanException refusalOfGood(Date thisUpdate, boolean withCert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/pki/ocsp.p12")) {
            store.load(in, HostFixture.PASSWORD.toCharArray());
        }
        PrivateKey key = (PrivateKey) store.getKey("ocsp", HostFixture.PASSWORD.toCharArray());
        X509Certificate cert = (X509Certificate) store.getCertificate("ocsp");
        // The lambda gets the DER OCSP request posted to the returned URL and returns the DER
        // response to send back.
        String url = Host.serve("application/ocsp-response", der -> {
            // The responder ID is the SHA-1 hash of the responder's public key.
            BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(cert.getPublicKey(),
                    new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
            // Answers good for the first requested certificate ID with no nextUpdate, so
            // thisUpdate alone dates the status.
            builder.addResponse(new OCSPReq(der).getRequestList()[0].getCertID(), CertificateStatus.GOOD, thisUpdate, (Date) null);
            // With withCert false the chain is null and the response carries no certificate.
            X509CertificateHolder[] chain = withCert ? new X509CertificateHolder[] {new JcaX509CertificateHolder(cert)} : null;
            // The basic response is signed with the responder key by SHA256withRSA and has
            // producedAt equal to thisUpdate.
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(key), chain, thisUpdate)).getEncoded();
        });
        // setProperty returns the earlier value, which finally puts back after the check.
        String responder = System.setProperty(KNCAOCSPChecker.OCSP_RESPONDER_URL_PROP, url);
        try {
            return refusal(HostFixture.certificate("person.p12", "person"));
        } finally {
            System.setProperty(KNCAOCSPChecker.OCSP_RESPONDER_URL_PROP, responder);
        }
    }

    private static KalkanException refusal(X509Certificate cert) {
        // Any other exception type, or another cause, fails the test.
        CertPathValidatorException e = assertThrows(CertPathValidatorException.class, () -> new KNCAOCSPChecker(caCerts).check(cert));
        return assertInstanceOf(KalkanException.class, e.getCause());
    }
}
