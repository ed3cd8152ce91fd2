/*
 * Stand-in for the certification authority's OCSP responder: answers RFC 6960 requests (GET and
 * POST) from stubs/pki's list of issued certificates, signed by the responder key in ocsp.p12.
 */
package standin;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Answers OCSP requests: unparsable bytes get a malformedRequest reply; otherwise each requested
 * serial, matched by serial alone, is looked up in the issued list, which is reread on each
 * request, and the reply, echoing any nonce, is signed with SHA256withRSA by the key that start
 * loads, so start must run first.
 */
public class OcspResponder {

    private static PrivateKeyEntry responder;

    /** Starts the responder on a free loopback port and returns its URL. */
    public static String start() throws Exception {
        responder = Host.key("ocsp.p12", "ocsp");
        return Host.serve("application/ocsp-response", OcspResponder::answer);
    }

    static byte[] answer(byte[] der) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(der);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        X509Certificate cert = (X509Certificate) responder.getCertificate();
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(cert.getPublicKey(),
                new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
        for (Req one : request.getRequestList()) {
            builder.addResponse(one.getCertID(), status(one.getCertID().getSerialNumber()));
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        X509CertificateHolder[] chain = {new JcaX509CertificateHolder(cert)};
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(responder.getPrivateKey()), chain, new Date()))
                .getEncoded();
    }

    private static CertificateStatus status(BigInteger serial) throws Exception {
        Path issued = Path.of(System.getProperty("standin.ocsp.issued", "stubs/pki/issued.txt"));
        for (String line : Files.readAllLines(issued)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && new BigInteger(f[0], 16).equals(serial)) {
                return "revoked".equals(f[1])
                        ? new RevokedStatus(Date.from(Instant.parse(f[2])), CRLReason.unspecified)
                        : CertificateStatus.GOOD;
            }
        }
        return new UnknownStatus();
    }
}
