package kz.valrinix.qoltanba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.ocsp.CertificateID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class KNCAOCSPCheckerTest {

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
        new KNCAOCSPChecker(caCerts, CertificateID.HASH_SHA1, "POST", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "KALKAN").check(person);
    }

    @Test
    void reportsARevokedCertificateWithItsTime() throws Exception {
        KalkanException cause = refusal(HostFixture.certificate("revoked.p12", "revoked"));
        assertEquals(OCSPCode.STATUS_REVOKED, cause.getErrorCode());
        assertInstanceOf(Date.class, cause.get(KNCAOCSPChecker.REV_TIME));
    }

    @Test
    void reportsACertificateTheResponderDoesNotKnow() throws Exception {
        Path issued = Files.createTempFile("issued", ".txt");
        System.setProperty("standin.ocsp.issued", issued.toString());
        try {
            assertEquals(OCSPCode.STATUS_UNKNOWN, refusal(HostFixture.certificate("person.p12", "person")).getErrorCode());
        } finally {
            System.clearProperty("standin.ocsp.issued");
        }
    }

    private static KalkanException refusal(X509Certificate cert) {
        CertPathValidatorException e = assertThrows(CertPathValidatorException.class, () -> new KNCAOCSPChecker(caCerts).check(cert));
        return assertInstanceOf(KalkanException.class, e.getCause());
    }
}
